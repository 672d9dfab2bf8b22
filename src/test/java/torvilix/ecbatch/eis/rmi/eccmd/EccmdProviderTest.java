/*
 * Tests the provider's logins by password, by session token, by web-session token, by PEM
 * certificate and by completed ECauthToken, and what each kind of close leaves on the server. All
 * tests share one engine and one provider, set up once in start. The password tests read the token
 * back from the returned session and log in again with it, so the assertions depend on the order
 * of login, close and relogin inside each test.
 */
package torvilix.ecbatch.eis.rmi.eccmd;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import torvilix.common.database.ECSession;
import torvilix.common.ecaccess.ECaccessSession;
import torvilix.common.ecaccess.UserSession;
import torvilix.ecbatch.eis.rmi.client.ECauthToken;
import torvilix.ecbatch.eis.rmi.client.EccmdException;

import java.net.InetAddress;
import java.nio.charset.StandardCharsets;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * Each way the provider logs in, and what close leaves of the server's session.
 */
class EccmdProviderTest {
  private static EccmdEngine _engine;
  private static EccmdProvider _provider;
  private static String _host;

  @BeforeAll
  static void start() throws Exception {
    _engine = EngineFixture.engine();
    // Set again here because LoginTest switches auth to radius; the ECauthToken in the last test
    // is completed with the same codes LoginTest uses under securid.
    EngineFixture.auth("securid");
    _provider = new EccmdProvider();
    _host = InetAddress.getLocalHost().getHostName();
  }

  /**
   * The cast is needed because the user name is read from ECaccessSession; any other UserSession
   * type fails here with ClassCastException.
   */
  private static String _user(UserSession session) {
    return ((ECaccessSession) session).getUser();
  }

  @Test
  void passwordSessionOutlivesCloseAndItsTokenSessionEndsIt() throws Exception {
    assertEquals("Invalid password for alice", assertThrows(EccmdException.class,
        () -> _provider.getUserSession(_host, "alice", "bob-pw", "gw1", null)).getMessage());
    final UserSession password = _provider.getUserSession(_host, "alice", "alice-pw", "gw1", null);
    final String token = ((ECaccessSession) password).getToken();
    // close(false) ends only this handle: the next call on it is refused, yet its token still logs
    // in below.
    password.close(false);
    assertEquals("User session is closed", assertThrows(EccmdException.class, () -> password.getJobList()).getMessage());
    // The four-argument overload takes the token alone as the credential.
    final UserSession again = _provider.getUserSession(_host, token, "gw1", null);
    assertEquals("alice", _user(again));
    again.close(false);
    // Once the token session is closed with false as well, the token no longer logs in.
    assertThrows(EccmdException.class, () -> _provider.getUserSession(_host, token, "gw1", null));
  }

  @Test
  void passwordSessionClosedOnErrorIsRemoved() throws Exception {
    final UserSession password = _provider.getUserSession(_host, "alice", "alice-pw", "gw1", null);
    // close(true) removes the server session at once, so its token is refused straight away.
    password.close(true);
    assertThrows(EccmdException.class, () -> _provider.getUserSession(_host, ((ECaccessSession) password).getToken(), "gw1", null));
  }

  @Test
  void webSessionTokenLogsIn() throws Exception {
    final ECSession session = EngineFixture.login("bob");
    // The web session's token is passed with the prefix WSD in front of it.
    assertEquals("bob", _user(_provider.getUserSession(_host, "WSD" + session.getToken(), "gw1", null)));
    assertEquals("Token expired or already releasead", assertThrows(EccmdException.class,
        () -> _provider.getUserSession(_host, "WSDnone", "gw1", null)).getMessage());
    // A string shorter than the prefix gives a different message than an unknown token after it.
    assertEquals("Invalid token", assertThrows(EccmdException.class, () -> _provider.getUserSession(_host, "WS", "gw1", null)).getMessage());
  }

  @Test
  void certificateAndECauthTokenLogIn() throws Exception {
    final byte[] pem = _engine.createCertificate(_engine.getECSession("alice", "alice-pw", _host, null, null));
    assertEquals("alice", _user(_provider.getUserSession(_host, new String(pem, StandardCharsets.US_ASCII), "gw1", null)));
    final ECauthToken token = _engine.completeECauthToken(_engine.getECauthToken("bob", "4321654321"), "111222");
    assertEquals("bob", _user(_provider.getUserSession(_host, "bob", token, "gw1", null)));
  }
}
