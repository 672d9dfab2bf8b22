/*
 * Client for a line-based transfer server. The setters validate and store options, connect opens a
 * socket, and send writes a fixed command sequence and reads one reply line. Options are checked
 * when set, not when sent, so the constructor applies valid defaults through ifExistingTarget,
 * setMailTo and setRemote. connect must come before send. close drops the socket, after which
 * connect can be called again. Both hold the instance lock, so an instance runs one transfer at a
 * time. Socket and streams are transient, so a deserialized instance starts unconnected.
 */
package torvilix.ecbatch.eis.ectrans;

import torvilix.common.version.Version;

import java.io.BufferedReader;
import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Serializable;
import java.net.Socket;

/**
 * Ectrans client library
 */
public class EctransManager
    implements
    Serializable,
    Closeable {
  private final static long serialVersionUID = 5387760985897177029L;
  /**
   * Sent as the first command of every transfer.
   */
  private final static String _VERSION = Version.getFullVersion();

  /**
   * Accepted values for ifExistingTarget, matched ignoring case; the value is stored as the caller
   * wrote it.
   */
  public final static String OVERWRITE = "overwrite";
  public final static String APPEND = "append";
  public final static String RESUME = "resume";
  public final static String REJECT = "reject";

  protected String _user = null;
  protected String _remote = null;
  protected String _gateway = null;
  protected String _target = null;
  protected String _mailto = null;
  protected boolean _onSuccess = false;
  protected boolean _onFailure = false;
  protected boolean _useScratch = false;
  protected boolean _remove = false;
  protected String _ifExistingTarget = null;
  protected String _copyId = null;
  protected String _rate = null;

  /**
   * Set together by connect and cleared together by close; send checks _socket and _in before
   * writing anything.
   */
  protected transient Socket _socket = null;
  protected transient BufferedReader _in = null;
  protected transient OutputStream _out = null;

  protected String _echost = null;
  protected int _ecport = -1;

  public EctransManager() {}

  public EctransManager(String user, String remote, String gateway)
      throws EctransException {
    _user = user;
    _gateway = gateway;
    ifExistingTarget(OVERWRITE);
    setMailTo(user + "@mailhost.example");
    setRemote(remote);
  }

  public void setMailTo(String mailto) throws EctransException {
    // The '@' must have at least one character before it: 'a@b' passes, while '@b' (index 0) and
    // 'ab' (index -1) are rejected; a null argument throws NullPointerException.
    if (mailto.indexOf('@') <= 0) {
      throw new EctransException("Invalid email address: " + mailto);
    }
    _mailto = mailto;
  }

  public void setTarget(String target) {
    _target = target;
  }

  public void setGateway(String gateway) {
    _gateway = gateway;
  }

  public void setUser(String user) {
    _user = user;
  }

  public void emailOnSuccess(boolean onSuccess) {
    _onSuccess = onSuccess;
  }

  public void emailOnFailure(boolean onFailure) {
    _onFailure = onFailure;
  }

  public void useScratchForTransfer(boolean useScratch) {
    _useScratch = useScratch;
  }

  public void removeAfterTransfer(boolean remove) {
    _remove = remove;
  }

  public void setRemote(String remote) throws EctransException {
    // Same rule as setMailTo: at least one character before the first '@'.
    if (remote.indexOf('@') <= 0) {
      throw new EctransException("Invalid remote parameter: " + remote);
    }
    _remote = remote;
  }

  public void ifExistingTarget(String option) throws EctransException {
    if (!OVERWRITE.equalsIgnoreCase(option) &&
        !APPEND.equalsIgnoreCase(option) &&
        !RESUME.equalsIgnoreCase(option) &&
        !REJECT.equalsIgnoreCase(option)) {
      throw new EctransException("Invalid option: " + option);
    }
    _ifExistingTarget = option;
  }

  public String getUser() {
    return _user;
  }

  public String getRemote() {
    return _remote;
  }

  public String getGateway() {
    return _gateway;
  }

  public String getTarget() {
    return _target;
  }

  public String getMailto() {
    return _mailto;
  }

  public String getCopyId() {
    return _copyId;
  }

  public String getTransferRate() {
    return _rate;
  }

  @Override
  public String toString() {
    return "User[" + getUser() +
        "] Remote[" + getRemote() +
        "] Gateway [" + getGateway() + "]";
  }

  /**
   * Connect to ECtrans server
   * @param echost ECtrans host name
   * @param ecport ECtrans port number
   * @throws IOException
   * @throws EctransException if already connected
   */
  synchronized public void connect(String echost, int ecport) throws
      IOException, EctransException {
    // A second connect is refused until close resets _socket; the message shows this call's
    // arguments.
    if (_socket != null) {
      throw new EctransException("Already connected to " + echost + ':' + ecport);
    }
    //
    //  log on
    //
    _socket = new Socket(echost, ecport);
    // Replies are read as lines in the platform default charset, while commands are written as raw
    // bytes on _out.
    _in = new BufferedReader(new InputStreamReader(_socket.getInputStream()));
    _out = _socket.getOutputStream();

    // _echost is used later in send's message for a file the server cannot reach.
    _echost = echost;
    _ecport = ecport;
  }

  /**
   * Spool a file through the EcTrans client
   * @param file File to be spooled
   * @throws IOException
   * @throws EctransException
   */
  public void spool(File file) throws IOException, EctransException {
    send(true, file);
  }

  /**
   * Put a file through the EcTrans client
   * @param file File to be sent
   * @throws IOException
   * @throws EctransException
   */
  public void put(File file) throws IOException, EctransException {
    send(false, file);
  }

  /**
   * Send a file through the EcTrans client using spool or put command
   * @param spool true to spool the file or false to put it
   * @param file File to be sent
   * @throws IOException
   * @throws EctransException
   */
  public void send(boolean spool, File file) throws IOException,
      EctransException {
    // The whole exchange runs under the lock so the commands and reply of one transfer cannot
    // interleave with another thread's.
    synchronized (this) {
      if (_socket == null ||
          _in == null) {
        throw new EctransException("Not connected");
      }
      // Command order is VERSION, USER, REMOTE, LOCAL (inside _isLocal), OPTION, HOST, TARGET,
      // SIZE, then SPOOL or PUT; a reply line is read only after LOCAL and after the last step.
      _issueCommand("VERSION", _VERSION);
      _issueCommand("USER", getUser());
      _issueCommand("REMOTE", getRemote());
      boolean local = _isLocal(file);
      // A file the server cannot read itself must be streamed over the socket, which is allowed
      // only when scratch use is enabled.
      if (!local && !_useScratch) {
        throw new EctransException(file.getAbsoluteFile() + " not accessible from " + _echost);
      }
      // Example with defaults:
      // 'overwrite;mailto=u@h;onsuccess=false;onfailure=false;source=local:/data/f;remove=false',
      // where the 'local:' prefix appears only for a file the server reads itself.
      StringBuilder option = new StringBuilder();
      option.append(_ifExistingTarget).append(';');
      option.append("mailto=").append(_mailto).append(';');
      option.append("onsuccess=").append(_onSuccess).append(';');
      option.append("onfailure=").append(_onFailure).append(';');
      option.append("source=").append(local ? "local:" : "").append(file.getAbsolutePath()).append(';');
      option.append("remove=").append(_remove);
      _issueCommand("OPTION", option.toString());
      _issueCommand("HOST", getGateway());
      // Without an explicit target, the file's own name, not its full path, is used.
      _issueCommand("TARGET", getTarget() == null ? file.getName() : getTarget());
      // 0 when the server reads the file itself; otherwise the byte count that follows on the
      // socket.
      _issueCommand("SIZE", local ? "0" : String.valueOf(file.length()));
      // An empty value makes _issueCommand send the bare command word.
      _issueCommand( (spool ? "SPOOL" : "PUT"), "");
      if (!local) {
        FileInputStream in = new FileInputStream(file);
        byte[] buf = new byte[65536];
        int size;
        // length counts down per written chunk; if the file changes size while being read (say it
        // is 100 bytes at the start and ends at 120, giving -20), the remainder is non-zero and
        // the transfer is reported interrupted.
        long length = file.length();
        try {
          while ( (size = in.read(buf)) >= 0) {
            _out.write(buf, 0, size);
            length -= size;
          }
        }
        finally {
          // Close errors are ignored so they cannot replace an exception thrown by the copy loop.
          try {
            in.close();
          }
          catch (Exception e) {}
        }
        if (length != 0) {
          throw new EctransException("Transfer interrupted");
        }
      }
      // A reply starting with '+' means success; otherwise its first character is dropped and the
      // rest becomes the exception message, and end of stream becomes 'Transfer interrupted'.
      String readLine = _in.readLine();
      if (readLine == null ||
          !readLine.startsWith("+")) {
        throw new EctransException( (readLine != null ? readLine.substring(1) :
                                   "Transfer interrupted"));
      }
      // For spool the text after '+' is the copy id ('+1234' gives '1234'); for put the text
      // between the first '(' and the last ')' is the rate ('+ok (2 MB/s)' gives '2 MB/s').
      if (spool) {
        _copyId = readLine.substring(1);
      }
      else {
        _rate = readLine.substring(readLine.indexOf('(') + 1,
                                   readLine.lastIndexOf(')'));
      }
    }
  }

  /**
   * Writes 'CMD value\n', or 'CMD\n' when value is empty; a null value throws
   * NullPointerException.
   */
  private void _issueCommand(String cmd, String value) throws IOException {
    _out.write( (cmd + (value.length() > 0 ? ' ' + value : "") + '\n').
               getBytes());
  }

  /**
   * Only a reply starting with '+' counts as yes; end of stream counts as no.
   */
  private boolean _isLocal(File file) throws IOException {
    _issueCommand("LOCAL", file.getAbsolutePath());
    String readLine = _in.readLine();
    return (readLine != null && readLine.startsWith("+"));
  }

  @Override
  synchronized public void close() {
    // Does nothing when not connected; the fields are cleared in finally, so even a failed close
    // leaves the instance ready for a new connect.
    if (_socket != null) {
      try {
        _socket.close();
      }
      catch (IOException e) {}
      finally {
        _socket = null;
        _out = null;
        _in = null;
      }
    }
  }
}
