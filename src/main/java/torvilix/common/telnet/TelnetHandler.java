package torvilix.common.telnet;

import java.awt.Dimension;
import java.io.EOFException;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * The server side of a telnet client's connection: it echoes (the client in character mode) and
 * asks the terminal type; the client's window size comes when it offers it (NAWS) or once asked
 * with sendOptionRequest. Input is read one byte at a time, so the socket can be handed on after
 * the prompts with nothing of the client's held back.
 */
public class TelnetHandler {
  private static final Logger _log = LogManager.getLogger(TelnetHandler.class);
  public static final String ECHO_LETTER_AND_DIGIT_ONLY = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789";
  private static final int _IAC = 255, _DONT = 254, _DO = 253, _WONT = 252, _WILL = 251, _SB = 250, _SE = 240;
  private static final int _ECHO = 1, _SGA = 3, _TTYPE = 24, _NAWS = 31;
  private final Socket _socket;
  private final InputStream _in;
  private final OutputStream _out;
  private final boolean[] _asked = new boolean[256];
  private String _terminal = null;
  private Dimension _windowSize = null;
  private int _next = -1;
  private boolean _afterReturn = false;

  public TelnetHandler(Socket socket) throws IOException {
    _socket = socket;
    _in = socket.getInputStream();
    _out = socket.getOutputStream();
    _asked[_TTYPE] = true;
    // the terminal type is asked at once: a client that agreed before answers no new DO
    _out.write(new byte[] { (byte) _IAC, (byte) _WILL, _ECHO, (byte) _IAC, (byte) _WILL, _SGA, (byte) _IAC, (byte) _DO, _TTYPE, (byte) _IAC, (byte) _SB, _TTYPE, 1,
        (byte) _IAC, (byte) _SE });
    _out.flush();
  }

  public Socket getSocket() {
    return _socket;
  }

  /**
   * The window size the client told (columns, rows), or null.
   */
  public Dimension getWindowSize() {
    return _windowSize;
  }

  /**
   * The terminal type the client told, else "UNKNOWN".
   */
  public String getTerminal() {
    return _terminal != null ? _terminal : "UNKNOWN";
  }

  /**
   * Asks the client to start (DO) or stop (DONT) using the option.
   */
  public void sendOptionRequest(char option, boolean on) throws IOException {
    _asked[option] = on;
    _out.write(new byte[] { (byte) _IAC, (byte) (on ? _DO : _DONT), (byte) option });
    _out.flush();
  }

  public void println(String text) throws IOException {
    _print(text + "\r\n");
  }

  /**
   * Shows the lines of the file; a missing file is an error only when required.
   */
  public void display(File file, boolean required) throws IOException {
    if (!file.isFile() && !required) {
      _log.debug("No file " + file + " to display");
      return;
    }
    for (String line : Files.readAllLines(file.toPath())) {
      println(line);
    }
  }

  /**
   * A line of at most maxLen (-1: any length) of the allowed characters; an empty answer takes
   * the first default (the defaults are shown), and is asked again when there is none.
   */
  public String readString(String prompt, int maxLen, String allowed, String[] defaults) throws IOException {
    final boolean hasDefaults = defaults != null && defaults.length > 0;
    while (true) {
      _print(prompt + (hasDefaults ? " [" + String.join(", ", defaults) + "]" : "") + ": ");
      final String line = _readLine(maxLen, allowed, true);
      if (line.length() > 0 || hasDefaults) {
        return line.length() > 0 ? line : defaults[0];
      }
    }
  }

  /**
   * One of the choices (any case), the one of defaultIndex for an empty answer.
   */
  public String readString(String prompt, int maxLen, String[] choices, int defaultIndex) throws IOException {
    while (true) {
      _print(prompt + " (" + String.join(", ", choices) + ") [" + choices[defaultIndex] + "]: ");
      final String line = _readLine(maxLen, null, true);
      if (line.length() == 0) {
        return choices[defaultIndex];
      }
      for (String choice : choices) {
        if (choice.equalsIgnoreCase(line)) {
          return choice;
        }
      }
      println("Please answer one of " + String.join(", ", choices));
    }
  }

  /**
   * The key pressed, once it is the first letter (any case) of one of the choices.
   */
  public char readChar(String prompt, String[] choices) throws IOException {
    _print(prompt + " (" + String.join(", ", choices) + "): ");
    while (true) {
      final char c = (char) _read();
      for (String choice : choices) {
        if (Character.toUpperCase(choice.charAt(0)) == Character.toUpperCase(c)) {
          println(String.valueOf(c));
          return c;
        }
      }
    }
  }

  /**
   * A secret line (not echoed) of at most maxLen of the allowed characters; the help file, when
   * there is one, is shown first.
   */
  public String getPassword(int maxLen, String allowed, String prompt, File help) throws IOException {
    if (help != null) {
      display(help, false);
    }
    _print(prompt + ": ");
    return _readLine(maxLen, allowed, false);
  }

  /**
   * As getPassword, asked again under the verify prompt until both answers are the same.
   */
  public String getPassword(int maxLen, String allowed, String prompt, String verify, File help) throws IOException {
    while (true) {
      final String first = getPassword(maxLen, allowed, prompt, help);
      if (first.equals(getPassword(maxLen, allowed, verify, null))) {
        return first;
      }
      println("They differ, please try again");
    }
  }

  private void _print(String text) throws IOException {
    _out.write(text.getBytes(StandardCharsets.UTF_8));
    _out.flush();
  }

  /**
   * A line ended by the return key; other characters than the allowed ones (printable ones when
   * null) ring the bell, backspace and delete take the last one back.
   */
  private String _readLine(int maxLen, String allowed, boolean echo) throws IOException {
    final StringBuilder line = new StringBuilder();
    while (true) {
      final int c = _read();
      if (c == '\r' || c == '\n') {
        // the line feed or null that follows a return is taken now when already there
        _next = c == '\r' && _in.available() > 0 ? _in.read() : -1;
        _print("\r\n");
        return line.toString();
      } else if (c == 8 || c == 127) {
        if (line.length() > 0) {
          line.setLength(line.length() - 1);
          _print(echo ? "\b \b" : "");
        }
      } else if ((allowed == null ? c >= ' ' && c < 127 : allowed.indexOf(c) != -1) && (maxLen < 0 || line.length() < maxLen)) {
        line.append((char) c);
        _print(echo ? String.valueOf((char) c) : "");
      } else {
        _print("\007");
      }
    }
  }

  /**
   * The next byte of data; the commands met on the way are answered.
   */
  private int _read() throws IOException {
    while (true) {
      int c = _next != -1 ? _next : _in.read();
      _next = -1;
      if (c != _IAC) {
        if (c == -1) {
          throw new EOFException("Telnet client gone");
        }
        final boolean pair = _afterReturn && (c == '\n' || c == 0);
        _afterReturn = c == '\r';
        if (!pair) {
          return c;
        }
      } else if ((c = _in.read()) == _IAC) {
        return c;
      } else if (c == _SB) {
        _subnegotiation();
      } else if (c >= _WILL && c <= _DONT) {
        _option(c, _in.read());
      }
    }
  }

  /**
   * Accepts the terminal type and window size offered, refuses other options of the client and
   * all but echo and suppress-go-ahead of its own.
   */
  private void _option(int command, int option) throws IOException {
    if (command == _WILL && option == _NAWS && !_asked[option]) {
      _asked[option] = true;
      _out.write(new byte[] { (byte) _IAC, (byte) _DO, (byte) option });
    } else if (command == _WILL && option != _TTYPE && option != _NAWS) {
      _out.write(new byte[] { (byte) _IAC, (byte) _DONT, (byte) option });
    } else if (command == _DO && option != _ECHO && option != _SGA) {
      _out.write(new byte[] { (byte) _IAC, (byte) _WONT, (byte) option });
    }
    _out.flush();
  }

  private void _subnegotiation() throws IOException {
    final byte[] data = new byte[64];
    int length = 0;
    int c;
    while ((c = _in.read()) != -1) {
      if (c == _IAC && (c = _in.read()) != _IAC) {
        break;
      }
      if (length < data.length) {
        data[length++] = (byte) c;
      }
    }
    if (length > 2 && data[0] == _TTYPE && data[1] == 0) {
      _terminal = new String(data, 2, length - 2, StandardCharsets.US_ASCII).toLowerCase();
    } else if (length == 5 && data[0] == _NAWS) {
      _windowSize = new Dimension((data[1] & 0xff) << 8 | data[2] & 0xff, (data[3] & 0xff) << 8 | data[4] & 0xff);
    }
  }
}
