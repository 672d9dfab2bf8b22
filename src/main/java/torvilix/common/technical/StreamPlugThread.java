package torvilix.common.technical;

import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Copies one stream into another on a thread of its own; two of them plug two sockets together.
 * Also the stream and socket helpers that go with it.
 */
public final class StreamPlugThread extends Thread {
  private static final Logger _log = LogManager.getLogger(StreamPlugThread.class);
  private final Socket _from;
  private final Socket _to;
  private final Runnable _onEnd;

  private StreamPlugThread(final Socket from, final Socket to, final Runnable onEnd) {
    super("StreamPlug-" + from.getRemoteSocketAddress() + ">" + to.getRemoteSocketAddress());
    setDaemon(true);
    _from = from;
    _to = to;
    _onEnd = onEnd;
  }

  public void run() {
    try {
      final InputStream in = _from.getInputStream();
      final OutputStream out = _to.getOutputStream();
      final byte[] buf = new byte[8192];
      int read;
      while ((read = in.read(buf)) != -1) {
        out.write(buf, 0, read);
        out.flush();
      }
    } catch (IOException e) {
      _log.debug("Plug " + getName() + " ended: " + e.getMessage());
    } finally {
      _onEnd.run();
    }
  }

  /**
   * Plugs the two sockets together, one thread each way, and returns at once. When one way ends,
   * both sockets are closed; when both ways have ended, the closeables are closed.
   */
  public static void plugTogether(final Socket first, final Socket second, final Closeable[] closeables) {
    final AtomicInteger running = new AtomicInteger(2);
    final Runnable onEnd = () -> {
      closeQuietly(first);
      closeQuietly(second);
      if (running.decrementAndGet() == 0 && closeables != null) {
        for (Closeable closeable : closeables) {
          try {
            if (closeable != null) {
              closeable.close();
            }
          } catch (Exception e) {
            _log.warn("Closing after plug", e);
          }
        }
      }
    };
    new StreamPlugThread(first, second, onEnd).start();
    new StreamPlugThread(second, first, onEnd).start();
  }

  /**
   * Closes the socket if there is one, ignoring failures.
   */
  public static void closeQuietly(final Socket socket) {
    if (socket != null) {
      try {
        socket.close();
      } catch (IOException e) {
        _log.debug("Closing socket: " + e.getMessage());
      }
    }
  }

  /**
   * Reads until len bytes are read or the stream ends; returns the number read (0 at the end).
   */
  public static int readFully(final InputStream in, final byte[] buf, final int off, final int len) throws IOException {
    return in.readNBytes(buf, off, len);
  }
}
