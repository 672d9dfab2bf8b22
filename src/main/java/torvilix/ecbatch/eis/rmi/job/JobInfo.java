package torvilix.ecbatch.eis.rmi.job;

/**
 * What a batch module tells of a job step: its real id, the step and a status code: 2 scheduled
 * (WAIT), 0 running (EXEC), 1 completed (DONE), -1 aborted (STOP), -2 not handled, 3 to be skipped.
 */
public final class JobInfo {
  private final String _realId;
  private final int _stepRealId;
  private final int _status;
  private String _message = null;

  public JobInfo(final String realId, final int stepRealId, final int status) {
    _realId = realId;
    _stepRealId = stepRealId;
    _status = status;
  }

  /**
   * The spool status of a code, null for a code that has none.
   */
  public static String getStatus(final int status) {
    switch (status) {
    case 2:
      return "WAIT";
    case 0:
      return "EXEC";
    case 1:
      return "DONE";
    case -1:
      return "STOP";
    default:
      return null;
    }
  }

  public String getRealId() {
    return _realId;
  }

  public int getStepRealId() {
    return _stepRealId;
  }

  public String getStatus() {
    return getStatus(_status);
  }

  public boolean isStatus(final int status) {
    return _status == status;
  }

  /**
   * Whether the spool status is the one of this code.
   */
  public boolean isStatus(final String spoolStatus) {
    final String status = getStatus();
    return status != null && spoolStatus != null && spoolStatus.startsWith(status);
  }

  public String getMessage() {
    return _message;
  }

  public void setMessage(final String message) {
    _message = message;
  }

  @Override
  public String toString() {
    return _realId + "." + _stepRealId + ":" + _status + (_message != null ? " (" + _message + ")" : "");
  }
}
