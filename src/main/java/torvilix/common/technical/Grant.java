package torvilix.common.technical;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.Socket;

/**
 * A second ticket for a ticket of the data socket, for a party that connects from the given
 * address: the data socket at host and port answers a 'G' request with the new ticket, and a
 * 'C' request withdraws it.
 */
public class Grant {
  private final long _ticket;
  private final String _address;
  private final String _dataHost;
  private final int _dataPort;
  private long _granted = -1;

  public Grant(long ticket, String address, String dataHost, int dataPort) {
    _ticket = ticket;
    _address = address;
    _dataHost = dataHost;
    _dataPort = dataPort;
  }

  /**
   * The ticket to hand to the other party.
   */
  public long grant() throws IOException {
    _granted = _request('G', _ticket);
    return _granted;
  }

  public void cancel() throws IOException {
    if (_granted != -1) {
      _request('C', _granted);
      _granted = -1;
    }
  }

  private long _request(char command, long ticket) throws IOException {
    try (Socket socket = new Socket(_dataHost, _dataPort)) {
      final DataOutputStream out = new DataOutputStream(socket.getOutputStream());
      out.writeByte(command);
      out.writeLong(ticket);
      out.writeUTF(_address);
      out.flush();
      final long result = new DataInputStream(socket.getInputStream()).readLong();
      if (result == -1) {
        throw new IOException("Ticket " + ticket + " refused by the data socket");
      }
      return result;
    }
  }
}
