package torvilix.ecbatch.eis.ectrans;

/**
 * Notify listeners of transfer state
 */
public interface EctransMonitorCallback {
  /**
   * Notification of a change in the transfer state.
   * Callers polling the monitor may also invoke it with an argument
   * of -1 as a heartbeat.
   * @param monitor EctransMonitor
   * @param newTransferState int
   */
  void ectransMonitorCallback(EctransMonitor monitor, int newTransferState);
}
