/*
 * Adapts a RemoteOutputStream to java.io: every write, flush and close goes straight to the remote
 * side with no local buffer, so small writes each cost a round trip.
 */
package torvilix.common.callback;

import java.io.IOException;
import java.io.OutputStream;

/**
 * A java.io stream over a remote output stream.
 */
public final class LocalOutputStream extends OutputStream {
  private final RemoteOutputStream _remote;

  public LocalOutputStream(RemoteOutputStream remote) {
    _remote = remote;
  }

  @Override
  public void write(int value) throws IOException {
    _remote.write(value);
  }

  @Override
  public void write(byte[] data) throws IOException {
    _remote.write(data);
  }

  @Override
  public void write(byte[] data, int offset, int length) throws IOException {
    _remote.write(data, offset, length);
  }

  @Override
  public void flush() throws IOException {
    _remote.flush();
  }

  /**
   * When the remote side is a RemoteOutputStreamImp, closing also ends its export.
   */
  @Override
  public void close() throws IOException {
    _remote.close();
  }
}
