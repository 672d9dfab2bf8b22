package torvilix.common.callback;

import java.io.IOException;
import java.rmi.Remote;
import java.rmi.RemoteException;

/**
 * An output stream written over RMI (RemoteOutputStreamImp_Stub on the client side).
 */
public interface RemoteOutputStream extends Remote {
  void close() throws IOException, RemoteException;

  void flush() throws IOException, RemoteException;

  void write(int value) throws IOException, RemoteException;

  void write(byte[] data) throws IOException, RemoteException;

  void write(byte[] data, int offset, int length) throws IOException, RemoteException;
}
