/*
 * Carries one spooled transfer's details from server to client over RMI as a serializable bean;
 * setters store and getters return each field unchanged. The strings start null, the date and both
 * try counts start at 0, keep starts false and the size starts at -1, so an unset size reads as
 * unknown rather than as an empty file.
 */
package torvilix.ecbatch.eis.rmi.client;

import java.io.Serializable;

/**
 * A spooled transfer as the user sees it.
 */
public class TransferResult implements Serializable {
  /**
   * Fixed so that both ends of the RMI call accept the same serialized form while the fields
   * match.
   */
  private static final long serialVersionUID = 1L;
  private String _copyId;
  private String _uid;
  private String _host;
  private String _status;
  private String _option;
  /**
   * Stays 0 until the server sets it.
   */
  private long _dateTime = 0;
  private String _source;
  private String _target;
  private long _size = -1;
  private String _err;
  private String _comment;
  /**
   * Starts false, so a result with no setter called reads as a file that leaves the spool.
   */
  private boolean _keep = false;
  /**
   * Stored independently of the count below; neither setter compares the two.
   */
  private int _tryDone = 0;
  private int _tryCount = 0;

  public String getCopyId() {
    return _copyId;
  }

  public void setCopyId(String copyId) {
    _copyId = copyId;
  }

  /**
   * The remote identifier, as "id[:x][@gateway]".
   */
  public String getUid() {
    return _uid;
  }

  public void setUid(String uid) {
    _uid = uid;
  }

  /**
   * The gateway, as "host[:i|:d]".
   */
  public String getHost() {
    return _host;
  }

  public void setHost(String host) {
    _host = host;
  }

  public String getStatus() {
    return _status;
  }

  public void setStatus(String status) {
    _status = status;
  }

  /**
   * The options, in the form ECtransOptions reads.
   */
  public String getOption() {
    return _option;
  }

  public void setOption(String option) {
    _option = option;
  }

  public long getDateTime() {
    return _dateTime;
  }

  public void setDateTime(long dateTime) {
    _dateTime = dateTime;
  }

  public String getSource() {
    return _source;
  }

  public void setSource(String source) {
    _source = source;
  }

  public String getTarget() {
    return _target;
  }

  public void setTarget(String target) {
    _target = target;
  }

  /**
   * Bytes, -1 when unknown.
   */
  public long getSize() {
    return _size;
  }

  /**
   * Stores any long; only -1 carries the unknown meaning described above.
   */
  public void setSize(long size) {
    _size = size;
  }

  /**
   * The last error, if any.
   */
  public String getErr() {
    return _err;
  }

  public void setErr(String err) {
    _err = err;
  }

  public String getComment() {
    return _comment;
  }

  public void setComment(String comment) {
    _comment = comment;
  }

  /**
   * True when the file stays in the spool after the transfer.
   */
  public boolean getKeep() {
    return _keep;
  }

  public void setKeep(boolean keep) {
    _keep = keep;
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
}
