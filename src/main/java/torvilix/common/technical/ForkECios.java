package torvilix.common.technical;

import torvilix.common.rmi.SocketConfig;
import torvilix.common.text.Format;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Runs an outside command and keeps what it prints. The command runs as the named user when this
 * process runs as root and that user exists here (through runuser), else as the current user; in
 * the given working directory; and is killed when it outlasts the timeout.
 */
public final class ForkECios implements AutoCloseable {
  private static final Logger _log = LogManager.getLogger(ForkECios.class);
  /**
   * How long the output is still read once the command has ended: a child left in the background
   * may keep the pipes open.
   */
  private static final long _DRAIN_TIME = 2000L;
  private final String _user;
  private final String _workDir;
  private final String[] _args;
  private final ByteArrayOutputStream _out = new ByteArrayOutputStream();
  private final ByteArrayOutputStream _err = new ByteArrayOutputStream();
  private Process _process = null;
  private int _exitCode = -1;
  private String _error = null;

  public ForkECios(final String[] args) {
    this(null, null, args);
  }

  public ForkECios(final String user, final String[] args) {
    this(user, null, args);
  }

  public ForkECios(final String user, final String workDir, final String[] args) {
    _user = user;
    _workDir = workDir;
    _args = args == null ? new String[0] : args.clone();
  }

  /**
   * The address of the helper daemon (account lookups, password and passcode checks).
   */
  public static SocketConfig getSocketConfig() {
    return new SocketConfig("ECios");
  }

  /**
   * Runs the command to its end; throws when it can't start or outlasts the timeout (it is then
   * killed).
   */
  public void start(final long timeout) throws IOException {
    if (_process != null) {
      throw new IOException("Command already started: " + _args[0]);
    }
    if (_args.length == 0 || _args[0] == null) {
      throw new IOException("No command given: " + Arrays.toString(_args));
    }
    final List<String> command = new ArrayList<String>();
    if (isOtherUser(_user)) {
      command.addAll(Arrays.asList("runuser", "-u", _user, "--"));
    }
    // A relative path names a file from here, not from the working directory
    final File program = new File(_args[0]);
    command.add(_args[0].indexOf('/') > 0 && program.exists() ? program.getAbsolutePath() : _args[0]);
    command.addAll(Arrays.asList(_args).subList(1, _args.length));
    final ProcessBuilder builder = new ProcessBuilder(command);
    if (_workDir != null) {
      builder.directory(new File(_workDir));
    }
    _log.debug("Start " + command + (_workDir != null ? " in " + _workDir : ""));
    _process = builder.start();
    _process.getOutputStream().close();
    final Thread out = _copy(_process.getInputStream(), _out);
    final Thread err = _copy(_process.getErrorStream(), _err);
    try {
      if (!_process.waitFor(timeout, TimeUnit.MILLISECONDS)) {
        _kill();
        throw new IOException("Command " + _args[0] + " killed after " + Format.formatDuration(timeout));
      }
      _exitCode = _process.exitValue();
      out.join(_DRAIN_TIME);
      err.join(_DRAIN_TIME);
    } catch (InterruptedException e) {
      _kill();
      throw new InterruptedIOException("Command " + _args[0] + " interrupted");
    }
  }

  /**
   * True when the command ended with exit code 0; else getError() tells why.
   */
  public boolean check() {
    if (_exitCode != 0) {
      final String err = _text(_err).trim();
      _error = err.length() > 0 ? err : "Command " + _args[0] + " ended with exit code " + _exitCode;
      return false;
    }
    return true;
  }

  /**
   * True when no error pattern shows in the output, the command ended with exit code 0 and every
   * pattern of one of the required rows shows in its standard output. errorMap rows are {pattern,
   * message}: a pattern found in either output makes getError() give its message.
   */
  public boolean check(final String[][] required, final String[][] errorMap) {
    final String out = getMessage();
    final String err = _text(_err);
    if (errorMap != null) {
      for (String[] row : errorMap) {
        if (out.contains(row[0]) || err.contains(row[0])) {
          _error = row.length > 1 ? row[1] : row[0];
          return false;
        }
      }
    }
    if (!check()) {
      return false;
    }
    if (required == null || required.length == 0) {
      return true;
    }
    for (String[] row : required) {
      boolean found = true;
      for (String pattern : row) {
        found &= out.contains(pattern);
      }
      if (found) {
        return true;
      }
    }
    _error = "Unexpected output from " + _args[0] + ": " + out.trim();
    return false;
  }

  /**
   * The standard output.
   */
  public String getMessage() {
    return _text(_out);
  }

  /**
   * The reason of the last failed check, else the error output.
   */
  public String getError() {
    return _error != null ? _error : _text(_err).trim();
  }

  public void writeInto(final OutputStream out) throws IOException {
    _out.writeTo(out);
  }

  /**
   * Kills the command if it still runs; what it printed stays readable.
   */
  public void close() {
    if (_process != null && _process.isAlive()) {
      _kill();
    }
  }

  /**
   * Whether a command for the user runs through runuser: this process runs as root and the user is
   * another one that exists here.
   */
  public static boolean isOtherUser(final String user) {
    final String current = System.getProperty("user.name");
    if (user == null || user.equals(current) || !"root".equals(current)) {
      return false;
    }
    try {
      final Process id = new ProcessBuilder("id", "-u", user).redirectErrorStream(true).start();
      id.getInputStream().readAllBytes();
      return id.waitFor() == 0;
    } catch (IOException | InterruptedException e) {
      _log.debug("Can't look up " + user + ": " + e.getMessage());
      return false;
    }
  }

  /**
   * Kills the command before its children, so that it runs nothing after a child killed.
   */
  private void _kill() {
    final List<ProcessHandle> children = _process.descendants().toList();
    _process.destroyForcibly();
    children.forEach(ProcessHandle::destroyForcibly);
  }

  private static Thread _copy(final InputStream in, final ByteArrayOutputStream out) {
    final Thread thread = new Thread(() -> {
      try (in) {
        in.transferTo(out);
      } catch (IOException e) {
        _log.debug("Reading command output: " + e.getMessage());
      }
    }, "ForkECios-output");
    thread.setDaemon(true);
    thread.start();
    return thread;
  }

  private static String _text(final ByteArrayOutputStream out) {
    return new String(out.toByteArray());
  }
}
