package torvilix.common.callback;

import java.io.IOException;
import java.rmi.Remote;
import java.rmi.RemoteException;

/**
 * An input stream read over RMI (RemoteInputStreamImp_Stub on the client side).
 */
public interface RemoteInputStream extends Remote {
  int available() throws IOException, RemoteException;

  void close() throws IOException, RemoteException;

  void mark(int readLimit) throws RemoteException;

  boolean markSupported() throws RemoteException;

  int read() throws IOException, RemoteException;

  /**
   * At most length bytes; a count of -1 at the end of the stream.
   */
  ByteStream read(int length) throws IOException, RemoteException;

  void reset() throws IOException, RemoteException;

  long skip(long count) throws IOException, RemoteException;
}
