/*
 * Carries one batch job as a serializable bean: its ids, the input, output and error file names,
 * the queue and spool it belongs to, the batch system's id, its flags and its retry settings. Each
 * linked record appears twice, as a key (spool id, queue name) and as an optional loaded object.
 * The setters keep no link between the two, so a caller that changes one must update the other
 * itself.
 */
package torvilix.common.database;

import java.io.Serializable;

/**
 * A batch job: its files, queue, batch system id and its Spool.
 */
public class Job implements Serializable {
  private static final long serialVersionUID = 1L;
  private int _id;
  private String _name;
  private String _input;
  private String _output;
  private String _error;
  private int _spoolId;
  /**
   * Null until set; getSpool returns whatever was last stored, whether or not it matches _spoolId.
   */
  private Spool _spool;
  private String _jobQueueName;
  /**
   * Set apart from _jobQueueName, so a loaded queue object may be absent while the name is known.
   */
  private JobQueue _jobQueue;
  /**
   * Kept as text, unlike the int _id, because it holds the identifier the batch system gave the
   * job.
   */
  private String _realId;
  private boolean _errToOut;
  private boolean _directives;
  private boolean _manage;
  private boolean _complete;
  private String _manPage;
  /**
   * Boxed so it can be null, unlike the int ids; callers that unbox it must check for null first.
   */
  private Integer _initialJobId;
  /**
   * Both retry values start at 0 and are stored without any range check.
   */
  private int _retryCount;
  private int _retryFrequency;

  public int getId() {
    return _id;
  }

  public void setId(int value) {
    _id = value;
  }

  public String getName() {
    return _name;
  }

  public void setName(String value) {
    _name = value;
  }

  public String getInput() {
    return _input;
  }

  public void setInput(String value) {
    _input = value;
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

  public int getSpoolId() {
    return _spoolId;
  }

  public void setSpoolId(int value) {
    _spoolId = value;
  }

  public Spool getSpool() {
    return _spool;
  }

  public void setSpool(Spool value) {
    _spool = value;
  }

  public String getJobQueueName() {
    return _jobQueueName;
  }

  public void setJobQueueName(String value) {
    _jobQueueName = value;
  }

  public JobQueue getJobQueue() {
    return _jobQueue;
  }

  public void setJobQueue(JobQueue value) {
    _jobQueue = value;
  }

  public String getRealId() {
    return _realId;
  }

  public void setRealId(String value) {
    _realId = value;
  }

  public boolean getErrToOut() {
    return _errToOut;
  }

  public void setErrToOut(boolean value) {
    _errToOut = value;
  }

  public boolean getDirectives() {
    return _directives;
  }

  public void setDirectives(boolean value) {
    _directives = value;
  }

  public boolean getManage() {
    return _manage;
  }

  public void setManage(boolean value) {
    _manage = value;
  }

  public boolean getComplete() {
    return _complete;
  }

  public void setComplete(boolean value) {
    _complete = value;
  }

  public String getManPage() {
    return _manPage;
  }

  public void setManPage(String value) {
    _manPage = value;
  }

  public Integer getInitialJobId() {
    return _initialJobId;
  }

  public void setInitialJobId(Integer value) {
    _initialJobId = value;
  }

  public int getRetryCount() {
    return _retryCount;
  }

  public void setRetryCount(int value) {
    _retryCount = value;
  }

  public int getRetryFrequency() {
    return _retryFrequency;
  }

  public void setRetryFrequency(int value) {
    _retryFrequency = value;
  }
}
