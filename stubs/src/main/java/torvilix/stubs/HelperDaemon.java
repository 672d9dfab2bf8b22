/*
 * Stand-in for the helper daemon behind ForkECios.getSocketConfig(): account lookups ('A'),
 * password checks ('P') and SecurID passcode checks ('S', with the next-token-code and new-PIN
 * follow-ups) against a users file of its own.
 */
package torvilix.stubs;

import torvilix.common.technical.Cnf;
import torvilix.common.technical.ForkECios;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Listens on [ECios] host and port. A request is one letter, "0000000000", the payload length in 4
 * digits, then the payload. The users file ([ECios] users, copied from [ECios] sample on first
 * use) has one line per user: name:uid:gid:home:shell:comment:password:passcode:next:pin. The
 * passcode accepted is the PIN followed by the passcode field; with an empty PIN the passcode field
 * alone asks for a new PIN (4 to 8 digits, then saved); with a next code set, the passcode asks for
 * that next code.
 */
public final class HelperDaemon {
  private static final Logger _log = LogManager.getLogger(HelperDaemon.class);
  private static final int _NAME = 0, _UID = 1, _GID = 2, _HOME = 3, _SHELL = 4, _COMMENT = 5, _PASSWORD = 6, _PASSCODE = 7, _NEXT = 8, _PIN = 9;
  private static File _users;

  private HelperDaemon() {}

  public static void main(String[] args) throws IOException {
    _users = new File(Cnf.at("ECios", "users", "var/ecios/users"));
    final File sample = new File(Cnf.at("ECios", "sample", "stubs/ecios-users.sample"));
    if (!_users.exists() && sample.exists()) {
      _users.getAbsoluteFile().getParentFile().mkdirs();
      Files.copy(sample.toPath(), _users.toPath(), StandardCopyOption.COPY_ATTRIBUTES);
    }
    final int port = ForkECios.getSocketConfig().getPort();
    try (ServerSocket server = new ServerSocket(port, 50, InetAddress.getByName(Cnf.at("ECios", "host")))) {
      _log.info("Helper daemon on " + server.getLocalSocketAddress() + ", users in " + _users);
      while (true) {
        final Socket socket = server.accept();
        new Thread(() -> _serve(socket), "helper-" + socket.getPort()).start();
      }
    }
  }

  private static void _serve(final Socket socket) {
    try (socket) {
      final InputStream in = socket.getInputStream();
      final OutputStream out = socket.getOutputStream();
      final String header = new String(in.readNBytes(15), StandardCharsets.ISO_8859_1);
      if (header.length() != 15 || !header.substring(1, 11).equals("0000000000")) {
        _log.warn("Bad request header: " + header);
        return;
      }
      final String payload = new String(in.readNBytes(Integer.parseInt(header.substring(11))), StandardCharsets.ISO_8859_1);
      final int bar = payload.lastIndexOf('|');
      final String[] user = _find(bar == -1 ? payload : payload.substring(bar + 1));
      final String secret = bar == -1 ? "" : payload.substring(0, bar);
      char reply;
      switch (header.charAt(0)) {
      case 'A':
        _log.info("Account lookup of " + payload + ": " + (user != null));
        if (user != null) {
          out.write((String.join("|", user[_UID], user[_GID], user[_NAME], user[_HOME], user[_SHELL], user[_COMMENT]) + "\n").getBytes(StandardCharsets.ISO_8859_1));
        }
        return;
      case 'P':
        reply = user != null && user[_PASSWORD].length() > 0 && user[_PASSWORD].equals(secret) ? '0' : '1';
        break;
      case 'S':
        reply = _securid(user, secret, in, out);
        break;
      default:
        _log.warn("Unknown request " + header.charAt(0));
        return;
      }
      _log.info("Request " + header.charAt(0) + " for " + payload.substring(bar + 1) + ": " + reply);
      out.write(reply);
    } catch (Exception e) {
      _log.warn("Request failed", e);
    }
  }

  /**
   * The final code of a passcode check, after the follow-up when one is needed.
   */
  private static char _securid(final String[] user, final String passcode, final InputStream in, final OutputStream out) throws IOException {
    if (user == null || user[_PASSCODE].length() == 0) {
      return '1';
    }
    if (user[_PIN].length() == 0 && passcode.equals(user[_PASSCODE])) {
      final String pin = _followUp(out, '5', in).replaceAll("X+$", "");
      if (!pin.matches("[0-9]{4,8}")) {
        return '7';
      }
      _savePin(user[_NAME], pin);
      return '6';
    }
    if (!passcode.equals(user[_PIN] + user[_PASSCODE])) {
      return '1';
    }
    if (user[_NEXT].length() == 0) {
      return '0';
    }
    return _followUp(out, '2', in).equals(user[_NEXT]) ? '0' : '1';
  }

  /**
   * Sends the code that asks for more, then reads the follow-up: 6 characters or more (the client
   * pads shorter ones with X), sent in one write.
   */
  private static String _followUp(final OutputStream out, final char code, final InputStream in) throws IOException {
    out.write(code);
    out.flush();
    final StringBuilder text = new StringBuilder(new String(in.readNBytes(6), StandardCharsets.ISO_8859_1));
    while (in.available() > 0) {
      text.append((char) in.read());
    }
    return text.toString();
  }

  private static synchronized String[] _find(final String name) throws IOException {
    for (String line : Files.readAllLines(_users.toPath(), StandardCharsets.ISO_8859_1)) {
      final String[] fields = _fields(line, name);
      if (fields != null) {
        return fields;
      }
    }
    return null;
  }

  private static synchronized void _savePin(final String name, final String pin) throws IOException {
    final List<String> lines = new ArrayList<String>();
    for (String line : Files.readAllLines(_users.toPath(), StandardCharsets.ISO_8859_1)) {
      final String[] fields = _fields(line, name);
      if (fields != null) {
        fields[_PIN] = pin;
        line = String.join(":", fields);
      }
      lines.add(line);
    }
    Files.write(_users.toPath(), lines, StandardCharsets.ISO_8859_1);
  }

  /**
   * The fields of the line when it is the named user's, else null.
   */
  private static String[] _fields(final String line, final String name) {
    final String[] fields = line.split(":", -1);
    return !line.startsWith("#") && fields.length == 10 && fields[_NAME].equals(name) ? fields : null;
  }
}
