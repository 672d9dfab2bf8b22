package torvilix.stubs;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.tinyradius.attribute.RadiusAttribute;
import org.tinyradius.attribute.StringAttribute;
import org.tinyradius.packet.AccessRequest;
import org.tinyradius.packet.RadiusPacket;
import org.tinyradius.util.RadiusException;
import org.tinyradius.util.RadiusServer;

import torvilix.common.technical.Cnf;

/**
 * Stand-in for the RADIUS server that UserManagement asks when [Security] auth = radius. Built on
 * the served library's RadiusServer, it listens on loopback ([Radius] port, secret) and checks the
 * users of a file of its own ([Radius] users; lines "user passcode [next code]"). A right passcode
 * gets an Access-Accept, a wrong one or an unknown user an Access-Reject. A user with a next code
 * gets an Access-Challenge instead, with Reply-Message "Wait for token to change" and a State; the
 * follow-up carrying that State and the next code is accepted, anything else rejected.
 */
public class RadiusServerStub extends RadiusServer {
  private static final Logger _log = LogManager.getLogger(RadiusServerStub.class);
  private final Map<String, String[]> _users = new HashMap<>();
  private final Map<String, String> _states = new ConcurrentHashMap<>();
  private final String _secret;

  public RadiusServerStub(File users, String secret) throws IOException {
    for (String line : Files.readAllLines(users.toPath())) {
      final String[] fields = line.trim().split("\\s+");
      if (fields.length >= 2 && !fields[0].startsWith("#")) {
        _users.put(fields[0], fields);
      }
    }
    _secret = secret;
  }

  @Override
  public String getSharedSecret(InetSocketAddress client) {
    return _secret;
  }

  @Override
  public String getUserPassword(String user) {
    final String[] fields = _users.get(user);
    return fields == null ? null : fields[1];
  }

  @Override
  public RadiusPacket accessRequestReceived(AccessRequest request, InetSocketAddress client) throws RadiusException {
    final String user = request.getUserName();
    final String[] fields = _users.get(user);
    final RadiusAttribute state = request.getAttribute(24);
    final RadiusPacket answer = new RadiusPacket(RadiusPacket.ACCESS_REJECT, request.getPacketIdentifier());
    if (fields == null) {
      _log.info("Unknown user " + user);
    } else if (state != null) {
      // Follow-up of a challenge: the State given to this user, and the next code
      if (user.equals(_states.remove(new String(state.getAttributeData()))) && fields.length > 2 && request.verifyPassword(fields[2])) {
        answer.setPacketType(RadiusPacket.ACCESS_ACCEPT);
      }
    } else if (request.verifyPassword(fields[1])) {
      if (fields.length > 2) {
        final String id = UUID.randomUUID().toString();
        _states.put(id, user);
        answer.setPacketType(RadiusPacket.ACCESS_CHALLENGE);
        answer.addAttribute(new StringAttribute(18, "Wait for token to change"));
        answer.addAttribute(new RadiusAttribute(24, id.getBytes()));
      } else {
        answer.setPacketType(RadiusPacket.ACCESS_ACCEPT);
      }
    }
    _log.info(user + (state == null ? "" : " (next code)") + ": " + answer.getPacketTypeName());
    return answer;
  }

  public static void main(String[] args) throws IOException {
    final RadiusServerStub server = new RadiusServerStub(new File(Cnf.at("Radius", "users", "stubs/radius.users")),
        Cnf.at("Radius", "secret"));
    server.setListenAddress(InetAddress.getLoopbackAddress());
    server.setAuthPort(Cnf.at("Radius", "port", 1645));
    server.start(true, false);
    _log.info("Listening on port " + server.getAuthPort());
  }
}
