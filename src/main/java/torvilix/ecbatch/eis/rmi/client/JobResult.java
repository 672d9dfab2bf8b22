/*
 * Carries one job's details from server to client over RMI as a serializable bean. Each setter
 * stores its value and each getter returns it, except that setSubscriptions turns null into an
 * empty array. The strings start null, the date, expiry and tries start at 0, and the three sizes
 * start at -1, so a result with no setters called reads as no date, no tries and no files.
 */
package torvilix.ecbatch.eis.rmi.client;

import torvilix.common.database.Subscription;

import java.io.Serializable;

/**
 * A submitted job as the user sees it: queue, status, schedule, tries and its files.
 */
public class JobResult implements Serializable {
  /**
   * Fixed at 1 so that client and server builds with the same fields agree on the class when it
   * crosses RMI; change it only when the serialized form must break.
   */
  private static final long serialVersionUID = 1L;
  private String _jobId;
  private String _name;
  private String _queue;
  private String _host;
  private String _system;
  private String _status;
  private String _realId;
  private String _comment;
  /**
   * Both times stay 0 until the server sets them, so 0 can stand for a time that was never filled
   * in.
   */
  private long _dateTime = 0;
  private long _expiryDateTime = 0;
  private String _input;
  private String _output;
  private String _error;
  /**
   * Starting at -1 rather than 0 lets an unset size read as an absent file instead of an empty
   * one.
   */
  private long _iSize = -1;
  private long _oSize = -1;
  private long _eSize = -1;
  /**
   * Set independently of the count below, so the bean holds whatever pair the server reports.
   */
  private int _tryDone = 0;
  private int _tryCount = 0;
  /**
   * Starts as an empty array so getSubscriptions holds its never-null promise even before the
   * setter is called.
   */
  private Subscription[] _subscriptions = new Subscription[0];

  public String getJobId() {
    return _jobId;
  }

  public void setJobId(String jobId) {
    _jobId = jobId;
  }

  public String getName() {
    return _name;
  }

  public void setName(String name) {
    _name = name;
  }

  public String getQueue() {
    return _queue;
  }

  public void setQueue(String queue) {
    _queue = queue;
  }

  /**
   * Where the job is: its queue.
   */
  public String getLocation() {
    // Reads the same field as getQueue, so setQueue changes both results.
    return _queue;
  }

  public void setHost(String host) {
    _host = host;
  }

  /**
   * The name of the job module.
   */
  public String getSystem() {
    return _system;
  }

  public void setSystem(String system) {
    _system = system;
  }

  public String getStatus() {
    return _status;
  }

  public void setStatus(String status) {
    _status = status;
  }

  public String getRealId() {
    return _realId;
  }

  public void setRealId(String realId) {
    _realId = realId;
  }

  public String getComment() {
    return _comment;
  }

  public void setComment(String comment) {
    _comment = comment;
  }

  public long getDateTime() {
    return _dateTime;
  }

  public void setDateTime(long dateTime) {
    _dateTime = dateTime;
  }

  public long getExpiryDateTime() {
    return _expiryDateTime;
  }

  public void setExpiryDateTime(long expiryDateTime) {
    _expiryDateTime = expiryDateTime;
  }

  public String getInput() {
    return _input;
  }

  public void setInput(String input) {
    _input = input;
  }

  public String getOutput() {
    return _output;
  }

  public void setOutput(String output) {
    _output = output;
  }

  public String getError() {
    return _error;
  }

  public void setError(String error) {
    _error = error;
  }

  /**
   * Bytes, -1 when the file is absent (as the next two).
   */
  public long getISize() {
    return _iSize;
  }

  public void setISize(long size) {
    _iSize = size;
  }

  public long getOSize() {
    return _oSize;
  }

  public void setOSize(long size) {
    _oSize = size;
  }

  public long getESize() {
    return _eSize;
  }

  public void setESize(long size) {
    _eSize = size;
  }

  public int getTryDone() {
    return _tryDone;
  }

  public void setTryDone(int tryDone) {
    _tryDone = tryDone;
  }

  public int getTryCount() {
    return _tryCount;
  }

  public void setTryCount(int tryCount) {
    _tryCount = tryCount;
  }

  /**
   * Never null.
   */
  public Subscription[] getSubscriptions() {
    return _subscriptions;
  }

  public void setSubscriptions(Subscription[] subscriptions) {
    // Null becomes a fresh empty array. A non-null array is stored by reference, so later changes
    // the caller makes to that array show through the getter.
    _subscriptions = subscriptions == null ? new Subscription[0] : subscriptions;
  }
}
