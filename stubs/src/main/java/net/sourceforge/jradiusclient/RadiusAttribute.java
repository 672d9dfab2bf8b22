package net.sourceforge.jradiusclient;

/**
 * Stand-in for the jradiusclient API (not served by Maven Central): one attribute of a packet, its
 * type and its raw value. The protocol is handed on to the served library (org.tinyradius) by
 * RadiusClient.
 */
public class RadiusAttribute {
  private final int _type;
  private final byte[] _value;

  public RadiusAttribute(int type, byte[] value) {
    _type = type;
    _value = value;
  }

  public int getType() {
    return _type;
  }

  public byte[] getValue() {
    return _value;
  }
}
