/*
 * Parses a transfer option string once, in the constructor, into fields that update then copies
 * onto a TransferRequest; the getters expose the same fields. Each ';'-separated part is either a
 * mode word or a key=value pair, and a later part overrides an earlier one for the same key or
 * mode.
 */
package torvilix.ecbatch.eis.rmi.client;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * The options of a transfer as one string:
 * "[reject|append|resume|overwrite;]mailto=x;onstart=b;onsuccess=b;onfailure=b;onretry=b;lifeTime=n;retryFrequency=n;retryCount=n;priority=n[;source=...]".
 * Any value may be the word "null" (not given); unknown words are ignored.
 */
public class ECtransOptions {
  private static final Logger _log = LogManager.getLogger(ECtransOptions.class);
  /**
   * The words, each at the index of its code (TransferRequest.REJECT to OVERWRITE).
   */
  private static final String[] _MODES = { "reject", "append", "resume", "overwrite" };

  /**
   * REJECT until a mode word is seen; with several mode words the last one wins.
   */
  private int _ifTargetExist = TransferRequest.REJECT;
  private String _mailTo;
  private boolean _onStart = false;
  private boolean _onSuccess = false;
  private boolean _onFailure = false;
  private boolean _onRetry = false;
  private Integer _lifeTime;
  private Integer _retryFrequency;
  private Integer _retryCount;
  private Integer _priority;
  private String _original;
  private Boolean _remove;

  public ECtransOptions(String options) {
    if (options == null) {
      return;
    }
    // For "append;lifeTime=7;priority=x": append sets _ifTargetExist to 1, lifeTime becomes 7, and
    // x is not a number, so priority stays null. Parts are trimmed one by one, and keys match
    // case-sensitively.
    for (String option : options.split(";")) {
      // Only the first '=' splits, so "source=a=b" keeps "a=b" as the value.
      final int index = option.indexOf('=');
      if (index == -1) {
        _setMode(option.trim());
        continue;
      }
      final String key = option.substring(0, index).trim();
      String value = option.substring(index + 1).trim();
      // An empty value is treated the same as the word null.
      value = "null".equals(value) || value.length() == 0 ? null : value;
      if ("mailto".equals(key)) {
        _mailTo = value;
      } else if ("onstart".equals(key)) {
        // parseBoolean gives false for null and for any word but "true" in any case, so
        // onstart=yes leaves the flag off.
        _onStart = Boolean.parseBoolean(value);
      } else if ("onsuccess".equals(key)) {
        _onSuccess = Boolean.parseBoolean(value);
      } else if ("onfailure".equals(key)) {
        _onFailure = Boolean.parseBoolean(value);
      } else if ("onretry".equals(key)) {
        _onRetry = Boolean.parseBoolean(value);
      } else if ("lifeTime".equals(key)) {
        _lifeTime = _toInteger(key, value);
      } else if ("retryFrequency".equals(key)) {
        _retryFrequency = _toInteger(key, value);
      } else if ("retryCount".equals(key)) {
        _retryCount = _toInteger(key, value);
      } else if ("priority".equals(key)) {
        _priority = _toInteger(key, value);
      } else if ("source".equals(key)) {
        _original = value;
      } else if ("remove".equals(key)) {
        // Unlike the mail flags, Boolean.valueOf keeps null here, so update can tell a missing
        // remove from remove=false.
        _remove = value == null ? null : Boolean.valueOf(value);
      } else {
        _log.debug("Option ignored: " + option);
      }
    }
  }

  /**
   * Matches the words ignoring case; an empty part, as between two ';', matches nothing and is
   * skipped without a log line.
   */
  private void _setMode(String mode) {
    for (int i = 0; i < _MODES.length; i++) {
      if (_MODES[i].equalsIgnoreCase(mode)) {
        _ifTargetExist = i;
        return;
      }
    }
    if (mode.length() > 0) {
      _log.debug("Option ignored: " + mode);
    }
  }

  /**
   * A value that is not a decimal int, or that overflows one such as "3000000000", is logged at
   * debug and becomes null, so update keeps the request's own value.
   */
  private static Integer _toInteger(String key, String value) {
    try {
      return value == null ? null : Integer.valueOf(value);
    } catch (NumberFormatException e) {
      _log.debug("Not a number for " + key + ": " + value);
      return null;
    }
  }

  /**
   * Copies the options into the request; values not given leave the request's own.
   */
  public void update(TransferRequest request) {
    // The mode and the four mail flags are set on every call, to REJECT or false when the string
    // lacked them; only the nullable fields below are skipped when null.
    request.setIfTargetExist(_ifTargetExist);
    request.setMailOnStart(_onStart);
    request.setMailOnEnd(_onSuccess);
    request.setMailOnError(_onFailure);
    request.setMailOnRetry(_onRetry);
    if (_mailTo != null) {
      request.setUserMail(_mailTo);
    }
    if (_lifeTime != null) {
      request.setLifeTime(_lifeTime);
    }
    if (_retryFrequency != null) {
      request.setRetryFrequency(_retryFrequency);
    }
    if (_retryCount != null) {
      request.setRetryCount(_retryCount);
    }
    if (_priority != null) {
      request.setPriority(_priority);
    }
    if (_original != null) {
      request.setOriginal(_original);
    }
    if (_remove != null) {
      request.setDeleteOriginal(_remove);
    }
  }

  public int getIfTargetExist() {
    return _ifTargetExist;
  }

  public String getMailTo() {
    return _mailTo;
  }

  public boolean isOnStart() {
    return _onStart;
  }

  public boolean isOnSuccess() {
    return _onSuccess;
  }

  public boolean isOnFailure() {
    return _onFailure;
  }

  public boolean isOnRetry() {
    return _onRetry;
  }

  public Integer getLifeTime() {
    return _lifeTime;
  }

  public Integer getRetryFrequency() {
    return _retryFrequency;
  }

  public Integer getRetryCount() {
    return _retryCount;
  }

  public Integer getPriority() {
    return _priority;
  }

  /**
   * The source name the user gave ("source="), null when not given.
   */
  public String getOriginal() {
    return _original;
  }
}
