package net.sourceforge.jradiusclient.attributes;

import net.sourceforge.jradiusclient.RadiusAttribute;

/**
 * Stand-in for the jradiusclient API (not served by Maven Central): the User-Password attribute
 * (2), held in clear here. The protocol is handed on to the served library (org.tinyradius): it
 * hides the password with the shared secret when RadiusClient sends the request.
 */
public class UserPasswordAttribute extends RadiusAttribute {
  public UserPasswordAttribute(String password) {
    super(2, password.getBytes());
  }
}
