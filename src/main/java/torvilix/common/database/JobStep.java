/*
 * Holds one step of a batch job as a serializable bean: its own id, the owning job as an id and an
 * optional Job object, the step number, status, mail flags and file names. Only setRealId does any
 * work, turning the batch system's text into an int.
 */
package torvilix.common.database;

import java.io.Serializable;

/**
 * One step of a batch job: the step number in the batch system (its real id), status, files and
 * mail options.
 */
public class JobStep implements Serializable {
  private static final long serialVersionUID = 1L;
  private int _id;
  private int _jobId;
  private Job _job;
  /**
   * Stored as an int, though it is set from text and read back as an int; it is 0 until setRealId
   * runs.
   */
  private int _realId;
  private String _status;
  private boolean _mailOnStart;
  private boolean _mailOnEnd;
  private boolean _mailOnError;
  private String _userMail;
  private String _output;
  private String _error;

  public int getId() {
    return _id;
  }

  public void setId(int value) {
    _id = value;
  }

  public int getJobId() {
    return _jobId;
  }

  public void setJobId(int value) {
    _jobId = value;
  }

  public Job getJob() {
    return _job;
  }

  public void setJob(Job value) {
    _job = value;
  }

  public int getRealId() {
    return _realId;
  }

  /**
   * The step number, given as text by the batch system.
   */
  public void setRealId(String value) {
    // Trims before parsing, so " 12 " becomes 12. Text that is not a whole int throws
    // NumberFormatException, and a null value throws NullPointerException before parsing.
    _realId = Integer.parseInt(value.trim());
  }

  public String getStatus() {
    return _status;
  }

  public void setStatus(String value) {
    _status = value;
  }

  public boolean getMailOnStart() {
    return _mailOnStart;
  }

  public void setMailOnStart(boolean value) {
    _mailOnStart = value;
  }

  public boolean getMailOnEnd() {
    return _mailOnEnd;
  }

  public void setMailOnEnd(boolean value) {
    _mailOnEnd = value;
  }

  public boolean getMailOnError() {
    return _mailOnError;
  }

  public void setMailOnError(boolean value) {
    _mailOnError = value;
  }

  public String getUserMail() {
    return _userMail;
  }

  public void setUserMail(String value) {
    _userMail = value;
  }

  public String getOutput() {
    return _output;
  }

  public void setOutput(String value) {
    _output = value;
  }

  public String getError() {
    return _error;
  }

  public void setError(String value) {
    _error = value;
  }
}
