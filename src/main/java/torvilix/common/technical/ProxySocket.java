package torvilix.common.technical;

import java.io.DataOutputStream;
import java.io.IOException;
import java.io.Serializable;
import java.net.Socket;

/**
 * A connection through the data socket of the server, named by a ticket: whoever opens it
 * connects to the data host and port and sends 'T' and the ticket; the data socket hands the
 * connection to the ticket's holder, or joins it to the other end opened with the same ticket.
 * Source and target are the gateways at each end (null for the server itself).
 */
public class ProxySocket implements Serializable {
  private static final long serialVersionUID = 1L;
  private final long _ticket;
  private final String _dataHost;
  private final int _dataPort;
  private String _source = null;
  private String _target = null;
  private transient Socket _socket = null;

  /**
   * @param direct true when the ticket is held by the server (a file or plug-in ticket), false
   *          when it was granted for a gateway (not kept: the data socket tells them apart by
   *          the ticket)
   */
  public ProxySocket(long ticket, String dataHost, int dataPort, boolean direct) {
    _ticket = ticket;
    _dataHost = dataHost;
    _dataPort = dataPort;
  }

  public long getTicket() {
    return _ticket;
  }

  public String getDataHost() {
    return _dataHost;
  }

  public int getDataPort() {
    return _dataPort;
  }

  public String getSource() {
    return _source;
  }

  public void setSource(String source) {
    _source = source;
  }

  public String getTarget() {
    return _target;
  }

  public void setTarget(String target) {
    _target = target;
  }

  public String getName() {
    return _ticket + "@" + _dataHost + ":" + _dataPort;
  }

  /**
   * Connects this end to the data socket.
   */
  public synchronized void open() throws IOException {
    if (_socket == null) {
      final Socket socket = new Socket(_dataHost, _dataPort);
      final DataOutputStream out = new DataOutputStream(socket.getOutputStream());
      out.writeByte('T');
      out.writeLong(_ticket);
      out.flush();
      _socket = socket;
    }
  }

  public synchronized Socket getSocket() throws IOException {
    open();
    return _socket;
  }

  /**
   * Opens this end and joins it to a connection to the host and port, both ways.
   */
  public void tunnel(String host, int port) throws IOException {
    StreamPlugThread.plugTogether(getSocket(), new Socket(host, port), null);
  }

  public synchronized void close() {
    if (_socket != null) {
      StreamPlugThread.closeQuietly(_socket);
      _socket = null;
    }
  }
}
