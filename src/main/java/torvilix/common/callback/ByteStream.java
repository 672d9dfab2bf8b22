package torvilix.common.callback;

import java.io.Serializable;

/**
 * The bytes of one remote read: the first count bytes of the buffer, or a count of -1 at the end
 * of the stream.
 */
public final class ByteStream implements Serializable {
  private static final long serialVersionUID = 1L;
  private final byte[] _buffer;
  private final int _count;

  public ByteStream(byte[] buffer, int count) {
    _buffer = buffer;
    _count = count;
  }

  public byte[] getBuffer() {
    return _buffer;
  }

  public int getCount() {
    return _count;
  }
}
