/*
 * Describes one file transfer to a gateway, held as a serializable bean. It points to its Spool
 * both by spoolId and by the Spool object, which are set independently. Each setter stores its
 * argument with no check.
 */
package torvilix.common.database;

import java.io.Serializable;

/**
 * A spooled file transfer to a gateway, with its Spool.
 */
public class Transfer implements Serializable {
  private static final long serialVersionUID = 1L;
  private int _id;
  /**
   * setSpoolId does not fetch the Spool, and setSpool does not update spoolId; a caller that
   * changes one must change the other to keep them matching.
   */
  private int _spoolId;
  private Spool _spool;
  private String _gateway;
  private String _remote;
  private String _source;
  private String _target;
  private String _original;
  /**
   * An int whose meaning is not set in this class; it is stored as given and defaults to 0.
   */
  private int _ifTargetExist;
  /**
   * Stored as a flag only; this class deletes no file.
   */
  private boolean _deleteOriginal;
  private int _keepInSpool;
  /**
   * Distinct from the Spool's own maximumDuration; the two are read and written separately.
   */
  private long _maximumDuration;

  public int getId() {
    return _id;
  }

  public void setId(int value) {
    _id = value;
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

  public String getGateway() {
    return _gateway;
  }

  public void setGateway(String value) {
    _gateway = value;
  }

  public String getRemote() {
    return _remote;
  }

  public void setRemote(String value) {
    _remote = value;
  }

  public String getSource() {
    return _source;
  }

  public void setSource(String value) {
    _source = value;
  }

  public String getTarget() {
    return _target;
  }

  public void setTarget(String value) {
    _target = value;
  }

  public String getOriginal() {
    return _original;
  }

  public void setOriginal(String value) {
    _original = value;
  }

  public int getIfTargetExist() {
    return _ifTargetExist;
  }

  public void setIfTargetExist(int value) {
    _ifTargetExist = value;
  }

  public boolean getDeleteOriginal() {
    return _deleteOriginal;
  }

  public void setDeleteOriginal(boolean value) {
    _deleteOriginal = value;
  }

  public int getKeepInSpool() {
    return _keepInSpool;
  }

  public void setKeepInSpool(int value) {
    _keepInSpool = value;
  }

  public long getMaximumDuration() {
    return _maximumDuration;
  }

  public void setMaximumDuration(long value) {
    _maximumDuration = value;
  }
}
