package torvilix.ecbatch.eis.rmi.eccmd;

import torvilix.common.ecaccess.AbstractTicket;
import torvilix.common.ecaccess.TicketRepository;
import torvilix.common.technical.Cnf;
import torvilix.common.technical.StreamPlugThread;
import torvilix.ecbatch.eis.rmi.file.ECauthTicket;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.channels.Channels;
import java.security.SecureRandom;
import java.util.Hashtable;
import java.util.Map;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * The data socket of the engine on [EciosPlugin] host and port. A connection starts with one byte:
 * 'T' and a ticket (8 bytes) for a data connection: the file ticket of the repository is served
 * over it (its file sent from the offset, or written from what comes), a module ticket gets its
 * streams, and any other ticket waits (up to [EciosPlugin] plugTimeout) for the other end opened
 * with the same ticket, to be plugged to it; 'G', a ticket and an address asks for a second ticket
 * standing for the first, answered with it; 'C', a second ticket and an address withdraws it,
 * answered with it, or -1 when it was not there. A second ticket serves one connection.
 */
final class DataSocket extends Thread {
  private static final Logger _log = LogManager.getLogger(DataSocket.class);
  private static final SecureRandom _random = new SecureRandom();
  private final TicketRepository _tickets;
  private final ServerSocket _server;
  private final Map<Long, Long> _grants = new Hashtable<>();
  private final Map<Long, Socket> _waiting = new Hashtable<>();

  DataSocket(final TicketRepository tickets) throws IOException {
    super("DataSocket");
    setDaemon(true);
    _tickets = tickets;
    final String host = Cnf.at("EciosPlugin", "host");
    _server = new ServerSocket(Cnf.at("EciosPlugin", "port", 9646), 50, host != null ? InetAddress.getByName(host) : null);
  }

  @Override
  public void run() {
    _log.info("Data socket on " + _server.getLocalSocketAddress());
    while (!_server.isClosed()) {
      try {
        final Socket socket = _server.accept();
        final Thread thread = new Thread(() -> _serve(socket), "DataSocket-" + socket.getRemoteSocketAddress());
        thread.setDaemon(true);
        thread.start();
      } catch (IOException e) {
        _log.warn("Data socket", e);
      }
    }
  }

  private void _serve(final Socket socket) {
    try {
      final DataInputStream in = new DataInputStream(socket.getInputStream());
      final DataOutputStream out = new DataOutputStream(socket.getOutputStream());
      final int command = in.readByte();
      final long ticket = in.readLong();
      if (command == 'G') {
        final String address = in.readUTF();
        long granted;
        do {
          granted = _random.nextLong() & Long.MAX_VALUE;
        } while (granted == 0 || _grants.putIfAbsent(granted, ticket) != null);
        _log.debug("Ticket " + ticket + " granted as " + granted + " for " + address);
        out.writeLong(granted);
        socket.close();
      } else if (command == 'C') {
        in.readUTF();
        out.writeLong(_grants.remove(ticket) != null ? ticket : -1);
        socket.close();
      } else if (command == 'T') {
        final Long original = _grants.remove(ticket);
        _connect(original != null ? original : ticket, socket);
      } else {
        throw new IOException("Unknown request " + command);
      }
    } catch (IOException e) {
      _log.warn("Data connection from " + socket.getRemoteSocketAddress() + ": " + e.getMessage());
      StreamPlugThread.closeQuietly(socket);
    }
  }

  private void _connect(final long ticket, final Socket socket) throws IOException {
    final AbstractTicket holder = _tickets.get(ticket);
    if (holder instanceof FileTicket) {
      _transfer((FileTicket) holder, socket);
    } else if (holder instanceof ECauthTicket) {
      final ECauthTicket module = (ECauthTicket) holder;
      if (module.getMode() == ECauthTicket.OUTPUT) {
        module.setOutputStream(socket.getOutputStream());
      } else {
        module.setInputStream(socket.getInputStream());
      }
    } else {
      final Socket other;
      synchronized (_waiting) {
        other = _waiting.remove(ticket);
        if (other == null) {
          _waiting.put(ticket, socket);
        }
      }
      if (other != null) {
        _log.debug("Ticket " + ticket + " plugged");
        StreamPlugThread.plugTogether(other, socket, null);
        synchronized (other) {
          other.notifyAll();
        }
      } else {
        synchronized (socket) {
          try {
            socket.wait(Cnf.durationAt("EciosPlugin", "plugTimeout", 300000L));
          } catch (InterruptedException e) {
            _log.debug("Wait for ticket " + ticket + " interrupted");
          }
        }
        if (_waiting.remove(ticket, socket)) {
          _log.warn("No other end for ticket " + ticket);
          StreamPlugThread.closeQuietly(socket);
        }
      }
    }
  }

  /**
   * Sends the ticket's file from its offset, or writes what comes at the end of its file; the ticket
   * is then closed and completed with its rate, or completed with the error.
   */
  private void _transfer(final FileTicket ticket, final Socket socket) {
    final long start = System.currentTimeMillis();
    try (socket) {
      long size;
      if (ticket.getMode() == FileTicket.INPUT) {
        try (RandomAccessFile file = new RandomAccessFile(ticket.getFile(), "r"); OutputStream out = socket.getOutputStream()) {
          file.seek(ticket.getOffset());
          size = Channels.newInputStream(file.getChannel()).transferTo(out);
        }
      } else {
        try (InputStream in = socket.getInputStream(); OutputStream out = new FileOutputStream(ticket.getFile(), true)) {
          size = in.transferTo(out);
        }
      }
      ticket.setRate(size, System.currentTimeMillis() - start);
      _log.info("Ticket " + ticket.getId() + " done: " + ticket.getName() + " (" + size + " bytes)");
      ticket.close();
      ticket.completed();
    } catch (IOException e) {
      ticket.setError("Transfer of " + ticket.getName() + " failed", e);
      ticket.completed();
      _log.warn(ticket.getError());
    }
  }
}
