package torvilix.common.ecaccess;

import java.io.Closeable;
import java.io.IOException;
import java.io.Serializable;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * A ticket of the data socket: a number handed to the party that connects, and what the server
 * keeps about the connection it stands for (completed, error, closed). The id and the time are set
 * when the ticket enters the repository; -1 until then. Closing the ticket closes the closeable
 * given, once.
 */
public abstract class AbstractTicket implements Serializable {
  private static final long serialVersionUID = 1L;
  private static final Logger _log = LogManager.getLogger(AbstractTicket.class);
  private final transient Closeable _closeable;
  private long _id = -1;
  private long _time = -1;
  private long _completionTime = -1;
  private long _closeTime = -1;
  private String _error = null;

  public AbstractTicket(final Closeable closeable) {
    _closeable = closeable;
  }

  public abstract String getStatus();

  public long getId() {
    return _id;
  }

  /**
   * The time the ticket entered the repository.
   */
  public long getTime() {
    return _time;
  }

  void setIdAndTime(final long id, final long time) {
    _id = id;
    _time = time;
  }

  public synchronized void completed() {
    if (_completionTime == -1) {
      _completionTime = System.currentTimeMillis();
    }
  }

  public boolean isCompleted() {
    return _completionTime != -1;
  }

  public long getCompletionTime() {
    return _completionTime;
  }

  public boolean hasError() {
    return _error != null;
  }

  public String getError() {
    return _error;
  }

  public void setError(final String message) {
    _error = message;
  }

  /**
   * The message, then the cause's message.
   */
  public void setError(final String message, final Throwable cause) {
    _error = message + (cause != null && cause.getMessage() != null ? ": " + cause.getMessage() : "");
  }

  /**
   * Closes the ticket: the closeable given is closed the first time only.
   */
  public void close() {
    synchronized (this) {
      if (_closeTime != -1) {
        return;
      }
      _closeTime = System.currentTimeMillis();
    }
    if (_closeable != null) {
      try {
        _closeable.close();
      } catch (IOException e) {
        _log.warn("Closing ticket " + _id, e);
      }
    }
  }

  public boolean isClosed() {
    return _closeTime != -1;
  }

  public long getCloseTime() {
    return _closeTime;
  }
}
