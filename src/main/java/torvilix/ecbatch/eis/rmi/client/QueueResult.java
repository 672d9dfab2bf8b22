/*
 * Carries one queue's settings and its job count per status from server to client over RMI, as a
 * serializable bean whose setters store and getters return each field unchanged. A new result is
 * inactive and every count is 0.
 */
package torvilix.ecbatch.eis.rmi.client;

import java.io.Serializable;

/**
 * A queue jobs are submitted to: its batch system and host, and how many of its jobs are in each
 * status.
 */
public class QueueResult implements Serializable {
  /**
   * Fixed so that both ends of the RMI call accept the same serialized form while the fields
   * match.
   */
  private static final long serialVersionUID = 1L;
  private String _name;
  private String _host;
  private String _comment;
  private String _system;
  private boolean _active = false;
  /**
   * The five counts are stored one by one and never summed here, so a reader who needs a total
   * adds them up.
   */
  private int _inInit = 0;
  private int _inWait = 0;
  private int _inExec = 0;
  private int _inDone = 0;
  private int _inStop = 0;

  public String getName() {
    return _name;
  }

  public void setName(String name) {
    _name = name;
  }

  public String getHost() {
    return _host;
  }

  public void setHost(String host) {
    _host = host;
  }

  public String getComment() {
    return _comment;
  }

  public void setComment(String comment) {
    _comment = comment;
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

  public boolean isActive() {
    return _active;
  }

  public void setActive(boolean active) {
    _active = active;
  }

  public int getInInit() {
    return _inInit;
  }

  public void setInInit(int count) {
    _inInit = count;
  }

  public int getInWait() {
    return _inWait;
  }

  public void setInWait(int count) {
    _inWait = count;
  }

  public int getInExec() {
    return _inExec;
  }

  public void setInExec(int count) {
    _inExec = count;
  }

  public int getInDone() {
    return _inDone;
  }

  public void setInDone(int count) {
    _inDone = count;
  }

  public int getInStop() {
    return _inStop;
  }

  public void setInStop(int count) {
    _inStop = count;
  }
}
