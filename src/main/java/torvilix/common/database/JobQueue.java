/*
 * Describes one batch queue as a serializable bean: its name, host, comment, active flag, mail
 * address and the module it uses. The module, like the links in Job, is kept both by name and as
 * an optional loaded JobModule, and the setters keep the two apart.
 */
package torvilix.common.database;

import java.io.Serializable;

/**
 * A batch queue: its host, module and the address its batch system mails from.
 */
public class JobQueue implements Serializable {
  private static final long serialVersionUID = 1L;
  private String _name;
  private String _host;
  private String _comment;
  /**
   * A new queue starts inactive, since a boolean field defaults to false until setActive(true).
   */
  private boolean _active;
  private String _mail;
  private String _jobModuleName;
  /**
   * May stay null while _jobModuleName is set; setting one does not update the other.
   */
  private JobModule _jobModule;

  public String getName() {
    return _name;
  }

  public void setName(String value) {
    _name = value;
  }

  public String getHost() {
    return _host;
  }

  public void setHost(String value) {
    _host = value;
  }

  public String getComment() {
    return _comment;
  }

  public void setComment(String value) {
    _comment = value;
  }

  public boolean getActive() {
    return _active;
  }

  public void setActive(boolean value) {
    _active = value;
  }

  public String getMail() {
    return _mail;
  }

  public void setMail(String value) {
    _mail = value;
  }

  public String getJobModuleName() {
    return _jobModuleName;
  }

  public void setJobModuleName(String value) {
    _jobModuleName = value;
  }

  public JobModule getJobModule() {
    return _jobModule;
  }

  public void setJobModule(JobModule value) {
    _jobModule = value;
  }
}
