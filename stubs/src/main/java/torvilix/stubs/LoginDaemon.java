/*
 * Stand-in for the login daemon a host runs on the [ECauthSession] port: it takes the handshake of
 * torvilix.common.security.Tools.login (or ecauth), checks the token with the [Command] ecauth
 * program, then runs a shell for the token's user on the connection, whose bytes are telnet's.
 */
package torvilix.stubs;

import torvilix.common.rmi.SocketConfig;
import torvilix.common.technical.Cnf;
import torvilix.common.technical.ForkECios;
import torvilix.common.technical.StreamPlugThread;
import torvilix.ecbatch.eis.rmi.eccmd.Util;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Listens on [ECauthSession] host and port. A "login" handshake must name the account of
 * [ECSession] ecauthUser and ecauthPass; the token's user is what [Command] ecauth prints for it.
 * The shell (bash under script(1), for a terminal) runs as that user when this process runs as root
 * and the user exists here, else as the current user, with the handshake's environment, TERM, and
 * the window size of the handshake or of the client's first NAWS (waited for half a second).
 * Telnet commands from the client are taken out of what the shell reads, and a return is a return.
 */
public final class LoginDaemon {
  private static final Logger _log = LogManager.getLogger(LoginDaemon.class);
  private final Socket _socket;
  private final ByteArrayOutputStream _sub = new ByteArrayOutputStream();
  private int _state = 0;
  private int _columns;
  private int _rows;

  private LoginDaemon(Socket socket) {
    _socket = socket;
  }

  public static void main(String[] args) throws IOException {
    if (args.length > 0) {
      System.setProperty("torvilix.cnf", args[0]);
      Cnf.reload();
    }
    final SocketConfig config = new SocketConfig("ECauthSession");
    try (ServerSocket server = new ServerSocket(config.getPort(), 50, InetAddress.getByName(Cnf.at("ECauthSession", "host")))) {
      _log.info("Login daemon on " + server.getLocalSocketAddress());
      while (true) {
        final Socket socket = server.accept();
        new Thread(() -> new LoginDaemon(socket)._serve(), "login-" + socket.getPort()).start();
      }
    }
  }

  private void _serve() {
    Process process = null;
    try {
      final DataInputStream in = new DataInputStream(_socket.getInputStream());
      final DataOutputStream out = new DataOutputStream(_socket.getOutputStream());
      final String[] words = new String[in.readInt()];
      for (int i = 0; i < words.length; i++) {
        words[i] = in.readUTF();
      }
      final String[] env = new String[2 * in.readInt()];
      for (int i = 0; i < env.length; i++) {
        env[i] = in.readUTF();
      }
      final boolean login = words[0].equals("login") && words.length == 7;
      if (!login && !(words[0].equals("ecauth") && words.length == 2)) {
        throw new IOException("Unknown handshake " + words[0]);
      }
      final String user = login && !(words[1].equals(Cnf.at("ECSession", "ecauthUser", "ecauth")) && words[2].equals(Cnf.at("ECSession", "ecauthPass", "ecauth")))
          ? null : _user(login ? words[3] : words[1]);
      out.writeUTF(user == null ? "invalid account or token" : "");
      out.flush();
      if (user == null) {
        return;
      }
      _columns = login ? Integer.parseInt(words[5]) : 0;
      _rows = login ? Integer.parseInt(words[6]) : 0;
      final ByteArrayOutputStream early = new ByteArrayOutputStream();
      _socket.setSoTimeout(500);
      try {
        for (int c; _columns == 0;) {
          if (_filter(c = in.read())) {
            early.write(c);
          }
        }
      } catch (SocketTimeoutException e) {
        _log.debug("No window size from the client");
      }
      _socket.setSoTimeout(0);
      final List<String> command = new ArrayList<>(List.of("script", "-qfec", (_columns > 0 ? "stty cols " + _columns + " rows " + _rows + "; " : "")
          + "exec bash -i", "/dev/null"));
      if (ForkECios.isOtherUser(user)) {
        command.addAll(0, List.of("runuser", "-u", user, "--"));
      }
      final ProcessBuilder builder = new ProcessBuilder(command);
      final Map<String, String> environment = builder.environment();
      for (int i = 0; i < env.length; i += 2) {
        environment.put(env[i], env[i + 1]);
      }
      environment.put("TERM", login ? words[4] : "dumb");
      environment.put("USER", user);
      environment.put("LOGNAME", user);
      process = builder.redirectErrorStream(true).start();
      _log.info("Shell of " + user + " for " + _socket.getRemoteSocketAddress() + " (" + environment.get("TERM") + " " + _columns + "x" + _rows + ")");
      final Process shell = process;
      final Thread output = new Thread(() -> {
        try {
          shell.getInputStream().transferTo(out);
        } catch (IOException e) {
          _log.debug("Shell output: " + e.getMessage());
        }
        StreamPlugThread.closeQuietly(_socket);
      }, "login-out-" + _socket.getPort());
      output.start();
      final OutputStream stdin = process.getOutputStream();
      stdin.write(early.toByteArray());
      stdin.flush();
      for (int c; (c = in.read()) != -1;) {
        if (_filter(c)) {
          stdin.write(c);
          stdin.flush();
        }
      }
    } catch (IOException e) {
      _log.debug("Session " + _socket.getRemoteSocketAddress() + ": " + e.getMessage());
    } finally {
      if (process != null) {
        process.destroy();
      }
      StreamPlugThread.closeQuietly(_socket);
    }
  }

  /**
   * The user that [Command] ecauth prints for the token, or null.
   */
  private static String _user(String token) throws IOException {
    try (ForkECios exec = new ForkECios(Util.getArgs(Cnf.at("Command", "ecauth") + " " + token))) {
      exec.start(10000);
      final String user = exec.getMessage().trim();
      return exec.check() && user.length() > 0 ? user : null;
    }
  }

  /**
   * Whether the byte from the client is for the shell: telnet commands are taken out (a window
   * size kept), and so is the line feed or null after a return.
   */
  private boolean _filter(int c) throws IOException {
    if (c == -1) {
      throw new IOException("Client gone");
    }
    final int state = _state;
    _state = 0;
    switch (state) {
      case 1: // after a return
        if (c == '\n' || c == 0) {
          return false;
        }
        break;
      case 2: // after IAC: IAC again is data, SB starts a subnegotiation, WILL to DONT take an option
        _state = c == 250 ? 4 : c >= 251 && c <= 254 ? 3 : 0;
        if (c != 255) {
          return false;
        }
        break;
      case 3: // the option
        return false;
      case 4: // in a subnegotiation
        _state = c == 255 ? 5 : 4;
        if (c != 255) {
          _sub.write(c);
        }
        return false;
      case 5: // IAC in a subnegotiation: IAC again is data, else its end
        _state = c == 255 ? 4 : 0;
        if (c == 255) {
          _sub.write(c);
        } else {
          final byte[] sub = _sub.toByteArray();
          _sub.reset();
          if (sub.length == 5 && sub[0] == 31) {
            _columns = (sub[1] & 0xff) << 8 | sub[2] & 0xff;
            _rows = (sub[3] & 0xff) << 8 | sub[4] & 0xff;
          }
        }
        return false;
      default:
        if (c == 255) {
          _state = 2;
          return false;
        }
    }
    _state = c == '\r' ? 1 : 0;
    return true;
  }
}
