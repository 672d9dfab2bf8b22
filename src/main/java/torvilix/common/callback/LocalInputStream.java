/*
 * Adapts a RemoteInputStream to java.io so local code can read it like any stream; each call here
 * makes one remote call.
 */
package torvilix.common.callback;

import java.io.IOException;
import java.io.InputStream;

/**
 * A java.io stream over a remote input stream.
 */
public final class LocalInputStream extends InputStream {
  private final RemoteInputStream _remote;

  public LocalInputStream(RemoteInputStream remote) {
    _remote = remote;
  }

  @Override
  public int read() throws IOException {
    return _remote.read();
  }

  @Override
  public int read(byte[] buffer, int offset, int length) throws IOException {
    // A zero length returns 0 without a remote call, as the InputStream contract requires.
    if (length == 0) {
      return 0;
    }
    final ByteStream bytes = _remote.read(length);
    final int count = bytes.getCount();
    // Copies only on a positive count; the -1 that marks the end passes through unchanged.
    if (count > 0) {
      System.arraycopy(bytes.getBuffer(), 0, buffer, offset, count);
    }
    return count;
  }

  @Override
  public int available() throws IOException {
    return _remote.available();
  }

  @Override
  public long skip(long count) throws IOException {
    return _remote.skip(count);
  }

  @Override
  public void close() throws IOException {
    _remote.close();
  }
}
