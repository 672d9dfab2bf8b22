package torvilix.common.technical;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.apache.logging.log4j.ThreadContext;

/**
 * Work run on threads of their own: a subclass gives the body, the caller names the thread and
 * starts it.
 */
public final class ThreadService {
  private static final Logger _log = LogManager.getLogger(ThreadService.class);

  private ThreadService() {}

  /**
   * One run of configurableRun() on a new thread. The thread carries the user and a cookie in its
   * log context ("user", "cookie"); a thread started from a thread that already has a cookie keeps
   * the caller's cookie unless the cookie is forced.
   */
  public abstract static class ConfigurableRunnable {
    private String _name = null;
    private String _user = null;
    private String _cookie = null;
    private String _comment = null;
    private boolean _forceCookie = false;
    private volatile Thread _thread = null;

    public abstract void configurableRun();

    /**
     * The thread's name is the name (the class name when null), then the user, cookie and comment
     * that are not null.
     */
    public void setThreadNameAndCookie(final String name, final String user, final String cookie, final String comment) {
      _name = name;
      _user = user;
      _cookie = cookie;
      _comment = comment;
    }

    public void setForceCookie(final boolean force) {
      _forceCookie = force;
    }

    public void execute() {
      execute(false);
    }

    /**
     * Starts the thread, a daemon one if asked; a runnable is started once.
     */
    public synchronized void execute(final boolean daemon) {
      if (_thread != null) {
        throw new IllegalStateException("Already started: " + _thread.getName());
      }
      final String callerCookie = ThreadContext.get("cookie");
      final String cookie = _forceCookie || callerCookie == null ? _cookie : callerCookie;
      final StringBuilder name = new StringBuilder(_name != null ? _name : getClass().getName());
      for (String part : new String[] { _user, cookie, _comment }) {
        if (part != null) {
          name.append('-').append(part);
        }
      }
      final Thread thread = new Thread(() -> {
        if (_user != null) {
          ThreadContext.put("user", _user);
        }
        if (cookie != null) {
          ThreadContext.put("cookie", cookie);
        }
        try {
          configurableRun();
        } catch (Throwable t) {
          _log.warn("Thread " + Thread.currentThread().getName() + " ended", t);
        } finally {
          ThreadContext.clearMap();
        }
      }, name.toString());
      thread.setDaemon(daemon);
      _thread = thread;
      thread.start();
    }

    /**
     * Interrupts the running thread; false when it is not started or already ended.
     */
    public boolean interrupt() {
      final Thread thread = _thread;
      if (thread != null && thread.isAlive()) {
        thread.interrupt();
        return true;
      }
      return false;
    }

    public boolean isAlive() {
      final Thread thread = _thread;
      return thread != null && thread.isAlive();
    }

    public void join(final long millis) throws InterruptedException {
      final Thread thread = _thread;
      if (thread != null) {
        thread.join(millis);
      }
    }
  }

  /**
   * configurableLoopRun() again and again, with a pause between two runs, until the thread is
   * interrupted. A failing run is logged and the loop goes on.
   */
  public abstract static class ConfigurableLoopRunnable extends ConfigurableRunnable {
    private volatile long _pause = 1000L;

    public abstract void configurableLoopRun();

    public void setPause(final long pause) {
      _pause = pause;
    }

    public final void configurableRun() {
      while (!Thread.currentThread().isInterrupted()) {
        try {
          configurableLoopRun();
        } catch (Exception e) {
          _log.warn("Loop of " + Thread.currentThread().getName(), e);
        }
        try {
          Thread.sleep(_pause);
        } catch (InterruptedException e) {
          return;
        }
      }
    }
  }
}
