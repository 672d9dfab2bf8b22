package net.sourceforge.jradiusclient;

import java.io.IOException;

import org.tinyradius.packet.AccessRequest;

import net.sourceforge.jradiusclient.exception.RadiusException;

/**
 * Stand-in for the jradiusclient API (not served by Maven Central): sends an Access-Request to one
 * RADIUS server and returns its answer. The protocol is handed on to the served library
 * (org.tinyradius): it encodes the request, hides User-Password with the shared secret, waits for
 * the answer within the timeout and checks its authenticator.
 */
public class RadiusClient {
  private final org.tinyradius.util.RadiusClient _client;
  private final int _timeout;

  public RadiusClient(String host, int authPort, int acctPort, String secret, int timeout) {
    _client = new org.tinyradius.util.RadiusClient(host, secret);
    _client.setAuthPort(authPort);
    _client.setAcctPort(acctPort);
    _timeout = timeout;
  }

  /**
   * Sends the request (at most retries times, at least once) and returns the answer: its type,
   * identifier and attributes. A failed exchange (no answer, bad answer) is a RadiusException.
   */
  public RadiusPacket authenticate(RadiusPacket request, int retries) throws RadiusException {
    final AccessRequest access = new AccessRequest();
    access.setPacketIdentifier(request.getIdentifier() & 0xff);
    for (RadiusAttribute attribute : request.getAttributes()) {
      if (attribute.getType() == 1) {
        access.setUserName(new String(attribute.getValue()));
      } else if (attribute.getType() == 2) {
        access.setUserPassword(new String(attribute.getValue()));
      } else {
        access.addAttribute(new org.tinyradius.attribute.RadiusAttribute(attribute.getType(), attribute.getValue()));
      }
    }
    try {
      _client.setSocketTimeout(_timeout);
      _client.setRetryCount(Math.max(1, retries));
      final org.tinyradius.packet.RadiusPacket answer = _client.authenticate(access);
      final RadiusPacket response = new RadiusPacket(answer.getPacketType(), (byte) answer.getPacketIdentifier());
      for (Object attribute : answer.getAttributes()) {
        final org.tinyradius.attribute.RadiusAttribute received = (org.tinyradius.attribute.RadiusAttribute) attribute;
        response.setAttribute(new RadiusAttribute(received.getAttributeType(), received.getAttributeData()));
      }
      return response;
    } catch (IOException | org.tinyradius.util.RadiusException e) {
      throw new RadiusException("RADIUS exchange with " + _client.getHostName() + ":" + _client.getAuthPort() + " failed: " + e.getMessage(), e);
    } finally {
      _client.close();
    }
  }
}
