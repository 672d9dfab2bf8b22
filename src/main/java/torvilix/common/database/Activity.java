package torvilix.common.database;

import java.io.Serializable;

/**
 * A service use recorded for a gateway.
 */
public class Activity implements Serializable {
  private static final long serialVersionUID = 1L;
  private String _ECUserName;
  private String _gatewayName;
  private String _service;
  private String _source;
  private Boolean _input;
  private Long _size;
  private long _duration;
  private String _comment;
  private java.sql.Date _date;
  private java.sql.Time _time;

  public String getECUserName() {
    return _ECUserName;
  }

  public void setECUserName(String value) {
    _ECUserName = value;
  }

  public String getGatewayName() {
    return _gatewayName;
  }

  public void setGatewayName(String value) {
    _gatewayName = value;
  }

  public String getService() {
    return _service;
  }

  public void setService(String value) {
    _service = value;
  }

  public String getSource() {
    return _source;
  }

  public void setSource(String value) {
    _source = value;
  }

  public Boolean getInput() {
    return _input;
  }

  public void setInput(Boolean value) {
    _input = value;
  }

  public Long getSize() {
    return _size;
  }

  public void setSize(Long value) {
    _size = value;
  }

  public long getDuration() {
    return _duration;
  }

  public void setDuration(long value) {
    _duration = value;
  }

  public String getComment() {
    return _comment;
  }

  public void setComment(String value) {
    _comment = value;
  }

  public java.sql.Date getDate() {
    return _date;
  }

  public void setDate(java.sql.Date value) {
    _date = value;
  }

  public java.sql.Time getTime() {
    return _time;
  }

  public void setTime(java.sql.Time value) {
    _time = value;
  }
}
