/*
 * Serves a file over RMI from a byte offset. The constructor opens the file, positions it and then
 * exports the object, and each remote read goes through a local buffer.
 */
package torvilix.common.callback;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * A local file read from an offset by a remote client. Exported when created; RMI hands the client
 * a RemoteInputStreamImp_Stub. Closing it unexports it.
 */
public final class RemoteInputStreamImp extends CallBackObject implements RemoteInputStream {
  private static final long serialVersionUID = 1L;
  /**
   * Transient because the open stream stays in this JVM; clients hold only the stub.
   */
  private final transient InputStream _in;

  public RemoteInputStreamImp(File file, long offset) throws IOException {
    // _open runs before super(), so a failed open leaves nothing exported.
    this(_open(file, offset));
  }

  private RemoteInputStreamImp(InputStream in) throws IOException {
    super();
    _in = in;
  }

  private static InputStream _open(File file, long offset) throws IOException {
    final FileInputStream in = new FileInputStream(file);
    try {
      in.getChannel().position(offset);
    } catch (IOException | RuntimeException e) {
      in.close();
      throw e;
    }
    return new BufferedInputStream(in);
  }

  @Override
  public int available() throws IOException {
    return _in.available();
  }

  @Override
  public void close() throws IOException {
    try {
      _in.close();
    } finally {
      unexport();
    }
  }

  @Override
  public void mark(int readLimit) {
    _in.mark(readLimit);
  }

  @Override
  public boolean markSupported() {
    return _in.markSupported();
  }

  @Override
  public int read() throws IOException {
    return _in.read();
  }

  @Override
  public ByteStream read(int length) throws IOException {
    // Sends a fresh buffer of the full length asked for: asking for 8192 bytes with 100 left gives
    // a count of 100 in an 8192-byte buffer.
    final byte[] buffer = new byte[length];
    return new ByteStream(buffer, _in.read(buffer, 0, length));
  }

  @Override
  public void reset() throws IOException {
    _in.reset();
  }

  @Override
  public long skip(long count) throws IOException {
    return _in.skip(count);
  }
}
