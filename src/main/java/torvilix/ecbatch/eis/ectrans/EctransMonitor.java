/*
 * Runs one transfer of an EctransManager on its own thread and reports state changes to an
 * optional callback. The callback gets INIT on construction, START when send is called, then DONE
 * or EXCEPTION from run. send starts the thread, and run forwards to the manager's send and always
 * closes the manager afterwards. A failure is kept in _exception, so the starting thread can
 * rethrow it through checkForException once the thread has ended. main builds a command-line
 * client on this that polls the thread each second and prints progress dots.
 */
package torvilix.ecbatch.eis.ectrans;

import java.io.Closeable;
import java.io.File;
import java.io.IOException;
import java.io.Serializable;

/**
 * Notify listeners of transfer state
 */
public class EctransMonitor
    extends Thread
    implements
    Serializable,
    Closeable {
  private final static long serialVersionUID = -6234658783724620154L;
  /**
   * State codes stored in _transferState and passed to the callback; main also passes -1 straight
   * to its callback, which never becomes a stored state.
   */
  public final static int INIT = 0;
  public final static int START = 1;
  public final static int EXCEPTION = 2;
  public final static int DONE = 3;

  /**
   * _callback and _exception are transient, so a deserialized monitor has no listener and no
   * recorded failure.
   */
  protected transient EctransMonitorCallback _callback = null;
  protected EctransManager _ectrans = null;
  protected int _transferState = INIT;
  protected transient Exception _exception = null;
  protected File _file = null;
  protected boolean _spool = false;

  public EctransMonitor() {}

  public EctransMonitor(EctransManager ectrans, EctransMonitorCallback callback) {
    _ectrans = ectrans;
    _callback = callback;
    // The callback hears INIT from inside the constructor, while the monitor is still being built.
    _ectransMonitorCallback(INIT);
  }

  public EctransMonitor(EctransManager ectrans) {
    _ectrans = ectrans;
    _ectransMonitorCallback(INIT);
  }

  /**
   * Rethrows a stored failure with its own type and returns normally when none is stored; call it
   * after the thread has ended, as main does after join, since run records the failure only at its
   * end.
   */
  public void checkForException() throws EctransException, IOException {
    if (_exception != null) {
      if (_exception instanceof EctransException) {
        throw (EctransException) _exception;
      }
      if (_exception instanceof IOException) {
        throw (IOException) _exception;
      }
      if (_exception instanceof RuntimeException) {
        throw (RuntimeException) _exception;
      }
    }
  }
  public int getTransferState() {
    return _transferState;
  }

  public EctransManager getEctransManager() {
    return _ectrans;
  }

  private void _ectransMonitorCallback(int newTransferState) {
    // The state is updated before notifying, so a callback that reads getTransferState sees the
    // new value.
    _transferState = newTransferState;
    if (_callback != null) {
      _callback.ectransMonitorCallback(this, newTransferState);
    }
  }

  /**
   * Send a file through the EcTrans client using spool or put command
   * @param spool true to spool the file or false to put it
   * @param file File to be sent
   * @throws EctransException
   */
  public synchronized void send(boolean spool, File file) throws
      EctransException {
    // Only this method leaves INIT, so a second send on the same monitor is rejected before
    // Thread.start, which cannot run twice.
    if (getTransferState() != INIT) {
      throw new EctransException("The file has already been sent");
    }
    _spool = spool;
    _file = file;
    // START is reported on the calling thread before the worker starts, so the listener always
    // hears it before DONE or EXCEPTION.
    _ectransMonitorCallback(START);
    start();
  }

  /**
   * Put a file through the EcTrans client
   * @param file File to be sent
   * @throws EctransException
   */
  public void put(File file) throws EctransException {
    send(false, file);
  }

  /**
   * Spool a file through the EcTrans client
   * @param file File to be spooled
   * @throws EctransException
   */
  public void spool(File file) throws EctransException {
    send(true, file);
  }

  @Override
  public void close() {
    // EctransManager.close and send both lock the manager, so this waits until a running transfer
    // has ended.
    _ectrans.close();
  }

  @Override
  public void run() {
    try {
      // Runs on the worker thread; an unconnected manager fails with 'Not connected', which is
      // reported as EXCEPTION.
      _ectrans.send(_spool, _file);
      _ectransMonitorCallback(DONE);
    }
    catch (EctransException e) {
      _exception = e;
      _ectransMonitorCallback(EXCEPTION);
    }
    catch (IOException | RuntimeException e) {
      _exception = e;
      _ectransMonitorCallback(EXCEPTION);
    }
    finally {
      // The connection is closed whatever the outcome, so a manager serves one transfer unless
      // connect is called again.
      _ectrans.close();
    }
  }

  public static void main(String[] args) {
    // Arguments in order: mode, host, port, user, remote, gateway, file; a non-numeric port fails
    // in parseInt and ends in the catch below.
    if (args.length != 7) {
      System.err.println("usage: java -jar ectrans-client.jar " +
                         " put|spool {echost} {ecport} {user} {remote} {gateway} {filename}");
      return;
    }
    try {
      final EctransManager manager = new EctransManager(args[3],
          args[4],
          args[5]);
      manager.connect(args[1], Integer.parseInt(args[2]));

      // Local listener that prints progress; transferring turns the heartbeat dots on between
      // START and DONE or EXCEPTION.
      class Callback
          implements
          EctransMonitorCallback {
        boolean transferring = false;
        boolean spooled = false;

        @Override
        public synchronized void ectransMonitorCallback(EctransMonitor monitor,
            int newTransferState) {
          EctransManager manager = monitor.getEctransManager();
          switch (newTransferState) {
            case START:
              transferring = true;
              System.out.print("Sending file ");
              break;
            case DONE:
              transferring = false;
              // spooled chooses whether the copy id or the rate from the manager's last send is
              // shown.
              System.out.println("\nTransfer successful (" +
                                 (spooled ? ("copyid=" + manager.getCopyId()) :
                                  manager.getTransferRate()) + ')');
              break;
            case EXCEPTION:
              transferring = false;
              System.out.println();
            // Falls through to the heartbeat case. transferring is already false, so no dot is
            // printed.
            case -1:
              // heartbeat: show progress while transferring
              if (transferring) {
                System.out.print('.');
                System.out.flush();
              }
              break;
            default:
              break;
          }
        }
      }

      Callback callback = new Callback();

      EctransMonitor monitor = new EctransMonitor(manager, callback);

      // spooled is assigned inside the argument list, before send reports START; any mode other
      // than 'spool', ignoring case, means put.
      monitor.send(callback.spooled = "spool".equalsIgnoreCase(args[0]),
                   new File(args[6]));
      // Waits at most one second per round and sends a -1 heartbeat after each, giving about one
      // dot per second while the worker runs.
      while (monitor.isAlive()) {
        monitor.join(1000);
        callback.ectransMonitorCallback(monitor, -1);
      }
      // Rethrows the worker's failure here so the catch prints it and exits with status -1.
      monitor.checkForException();
    }
    catch (Exception e) {
      e.printStackTrace(System.err);
      System.exit( -1); //ensure the client exits after an exception
    }
    System.exit(0); //ensure the client exits normally
  }
}
