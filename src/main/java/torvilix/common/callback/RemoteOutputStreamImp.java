package torvilix.common.callback;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.nio.channels.Channels;

/**
 * A local file written from an offset by a remote client: the bytes before the offset stay, the
 * rest is replaced. Exported when created; RMI hands the client a RemoteOutputStreamImp_Stub.
 * Closing it unexports it.
 */
public final class RemoteOutputStreamImp extends CallBackObject implements RemoteOutputStream {
  private static final long serialVersionUID = 1L;
  private final transient OutputStream _out;

  public RemoteOutputStreamImp(File file, long offset) throws IOException {
    this(_open(file, offset));
  }

  private RemoteOutputStreamImp(OutputStream out) throws IOException {
    super();
    _out = out;
  }

  private static OutputStream _open(File file, long offset) throws IOException {
    final RandomAccessFile raf = new RandomAccessFile(file, "rw");
    try {
      raf.setLength(offset);
      raf.seek(offset);
    } catch (IOException | RuntimeException e) {
      raf.close();
      throw e;
    }
    return new BufferedOutputStream(Channels.newOutputStream(raf.getChannel()));
  }

  @Override
  public void close() throws IOException {
    try {
      _out.close();
    } finally {
      unexport();
    }
  }

  @Override
  public void flush() throws IOException {
    _out.flush();
  }

  @Override
  public void write(int value) throws IOException {
    _out.write(value);
  }

  @Override
  public void write(byte[] data) throws IOException {
    _out.write(data);
  }

  @Override
  public void write(byte[] data, int offset, int length) throws IOException {
    _out.write(data, offset, length);
  }
}
