/*
 * Carries one service use to be recorded; the class has setters but no getters.
 */
package torvilix.common.database;

import java.io.Serializable;

/**
 * A service use recorded for a gateway.
 */
public class Activity implements Serializable {
  private static final long serialVersionUID = 1L;
  /**
   * Keeps only the user's name, not an ECUser.
   */
  private String _ECUserName;
  private String _gatewayName;
  private String _service;
  private String _source;
  /**
   * Input and size are boxed and may stay null; duration is a primitive long and starts at 0.
   */
  private Boolean _input;
  private Long _size;
  private long _duration;
  private String _comment;
  /**
   * Date and time are kept as separate java.sql values, the same split that ECSession uses.
   */
  private java.sql.Date _date;
  private java.sql.Time _time;

  public void setECUserName(String value) {
    _ECUserName = value;
  }

  public void setGatewayName(String value) {
    _gatewayName = value;
  }

  public void setService(String value) {
    _service = value;
  }

  public void setSource(String value) {
    _source = value;
  }

  public void setInput(Boolean value) {
    _input = value;
  }

  public void setSize(Long value) {
    _size = value;
  }

  public void setDuration(long value) {
    _duration = value;
  }

  public void setComment(String value) {
    _comment = value;
  }

  public void setDate(java.sql.Date value) {
    _date = value;
  }

  public void setTime(java.sql.Time value) {
    _time = value;
  }
}
