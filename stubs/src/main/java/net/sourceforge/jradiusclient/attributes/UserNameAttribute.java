package net.sourceforge.jradiusclient.attributes;

import net.sourceforge.jradiusclient.RadiusAttribute;

/**
 * Stand-in for the jradiusclient API (not served by Maven Central): the User-Name attribute (1).
 * The protocol is handed on to the served library (org.tinyradius) by RadiusClient.
 */
public class UserNameAttribute extends RadiusAttribute {
  public UserNameAttribute(String name) {
    super(1, name.getBytes());
  }
}
