package net.sourceforge.jradiusclient;

import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;

import net.sourceforge.jradiusclient.exception.RadiusException;

/**
 * Stand-in for the jradiusclient API (not served by Maven Central): a packet as the caller builds
 * and reads it, its type, identifier and attributes (one per type). The protocol (encoding,
 * authenticators, password hiding) is handed on to the served library (org.tinyradius) by
 * RadiusClient.
 */
public class RadiusPacket {
  public static final int ACCESS_REQUEST = 1;
  public static final int ACCESS_ACCEPT = 2;
  public static final int ACCESS_REJECT = 3;
  public static final int ACCESS_CHALLENGE = 11;
  private final int _type;
  private final byte _identifier;
  private final Map<Integer, RadiusAttribute> _attributes = new LinkedHashMap<>();

  public RadiusPacket(int type, byte identifier) {
    _type = type;
    _identifier = identifier;
  }

  public int getPacketType() {
    return _type;
  }

  byte getIdentifier() {
    return _identifier;
  }

  /**
   * Sets the attribute, in place of any other of its type.
   */
  public void setAttribute(RadiusAttribute attribute) {
    _attributes.put(attribute.getType(), attribute);
  }

  public Collection<RadiusAttribute> getAttributes() {
    return _attributes.values();
  }

  public RadiusAttribute getAttribute(int type) throws RadiusException {
    final RadiusAttribute attribute = _attributes.get(type);
    if (attribute == null) {
      throw new RadiusException("No attribute " + type + " in the packet", null);
    }
    return attribute;
  }
}
