/*
 * Accepts connections on the loopback address and serves each on its own thread. A connection
 * sends newline-ended lines "COMMAND value", and only the last value for each command is kept.
 * LOCAL is answered with +local or -not accessible, depending on whether that path can be read.
 * SPOOL or PUT writes the file under dir/HOST/REMOTE/TARGET, using the first OPTION field as the
 * mode (reject, resume or append), from either a local: source or SIZE bytes that follow. The
 * answer is + with a copy id or a byte count, or - with the error, and the kept commands are then
 * cleared.
 */
package torvilix.stubs;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import torvilix.common.technical.Cnf;

/**
 * Stand-in for the transfer line server that the EctransManager client talks to. It speaks the
 * line protocol (VERSION, USER, REMOTE, LOCAL, OPTION, HOST, TARGET, SIZE, then SPOOL or PUT) and
 * writes each file into a folder of its own per gateway and remote: [EctransServer] dir, port and
 * the known gateways.
 */
public class EctransLineServer extends Thread {
  private static final Logger _log = LogManager.getLogger(EctransLineServer.class);
  private final AtomicLong _copyIds = new AtomicLong(System.currentTimeMillis() / 1000);
  private final ServerSocket _server;
  private final File _dir;
  private final List<String> _gateways;

  public EctransLineServer(int port, File dir, List<String> gateways) throws IOException {
    _server = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
    _dir = dir;
    _gateways = gateways;
    setDaemon(true);
  }

  public int getPort() {
    return _server.getLocalPort();
  }

  @Override
  public void run() {
    while (!_server.isClosed()) {
      try {
        final Socket socket = _server.accept();
        new Thread(() -> _serve(socket)).start();
      } catch (IOException e) {
        _log.debug("Server closed: " + e.getMessage());
      }
    }
  }

  public void close() throws IOException {
    _server.close();
  }

  private void _serve(Socket socket) {
    try (socket) {
      final DataInputStream in = new DataInputStream(new BufferedInputStream(socket.getInputStream()));
      final OutputStream out = socket.getOutputStream();
      final Map<String, String> commands = new HashMap<>();
      String line;
      while ((line = _readLine(in)) != null) {
        final int space = line.indexOf(' ');
        final String cmd = space < 0 ? line : line.substring(0, space);
        final String value = space < 0 ? "" : line.substring(space + 1);
        commands.put(cmd, value);
        if ("LOCAL".equals(cmd)) {
          _reply(out, new File(value).canRead() ? "+local" : "-not accessible");
        } else if ("SPOOL".equals(cmd) || "PUT".equals(cmd)) {
          String reply;
          try {
            final long start = System.currentTimeMillis();
            final long size = _transfer(commands, in);
            final long duration = Math.max(1, System.currentTimeMillis() - start);
            reply = "SPOOL".equals(cmd) ? "+" + _copyIds.incrementAndGet() : "+" + size + " bytes transferred (" + (size * 1000 / duration / 1024) + " KB/s)";
          } catch (IOException e) {
            reply = "-" + e.getMessage();
          }
          _reply(out, reply);
          commands.clear();
        }
      }
    } catch (IOException e) {
      _log.warn("Connection ended: " + e.getMessage());
    }
  }

  /**
   * Writes the target from the local source or from the bytes that follow, by the option's rule.
   */
  private long _transfer(Map<String, String> commands, DataInputStream in) throws IOException {
    final String remote = commands.getOrDefault("REMOTE", "");
    final String gateway = commands.get("HOST");
    final long size = Long.parseLong(commands.getOrDefault("SIZE", "0"));
    final Map<String, String> options = new HashMap<>();
    final String[] parts = commands.getOrDefault("OPTION", "").split(";");
    for (String part : parts) {
      final int index = part.indexOf('=');
      if (index > 0) {
        options.put(part.substring(0, index), part.substring(index + 1));
      }
    }
    final String mode = parts[0].toLowerCase();
    final String source = options.getOrDefault("source", "");
    final boolean local = source.startsWith("local:");
    final byte[] bytes = local ? null : new byte[(int) size];
    if (!local) {
      in.readFully(bytes);
    }
    if (remote.indexOf('@') <= 0) {
      throw new IOException("Invalid remote: " + remote);
    }
    if (gateway == null || !_gateways.contains(gateway)) {
      throw new IOException("Unknown gateway: " + gateway);
    }
    final String name = commands.get("TARGET");
    if (name == null || name.contains("..") || name.contains("/")) {
      throw new IOException("Invalid target: " + name);
    }
    final File target = new File(new File(new File(_dir, gateway), remote), name);
    target.getParentFile().mkdirs();
    if (target.exists() && "reject".equals(mode)) {
      throw new IOException("Target exists: " + name);
    }
    final long skip = "resume".equals(mode) && target.exists() ? target.length() : 0;
    long written = 0;
    try (OutputStream out = new FileOutputStream(target, "append".equals(mode) || skip > 0);
        InputStream from = local ? new FileInputStream(source.substring(6)) : new java.io.ByteArrayInputStream(bytes)) {
      from.skip(skip);
      written = from.transferTo(out);
    }
    if (local && "true".equals(options.get("remove"))) {
      new File(source.substring(6)).delete();
    }
    _log.info("Wrote " + target + " (" + written + " bytes, " + mode + ")");
    return written;
  }

  private static String _readLine(InputStream in) throws IOException {
    final StringBuilder sb = new StringBuilder();
    int c;
    while ((c = in.read()) >= 0 && c != '\n') {
      sb.append((char) c);
    }
    return c < 0 && sb.length() == 0 ? null : sb.toString();
  }

  private static void _reply(OutputStream out, String line) throws IOException {
    out.write((line + "\n").getBytes());
    out.flush();
  }

  public static void main(String[] args) throws IOException, InterruptedException {
    final EctransLineServer server = new EctransLineServer(Cnf.at("EctransServer", "port", 9645),
        new File(Cnf.at("EctransServer", "dir", "var/ectrans")), Cnf.listAt("EctransServer", "gateways"));
    _log.info("Listening on port " + server.getPort());
    server.start();
    server.join();
  }
}
