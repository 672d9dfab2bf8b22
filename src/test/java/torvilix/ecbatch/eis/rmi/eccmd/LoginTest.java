/*
 * Logs in through the engine by password, by securid and radius token codes, by certificate and by
 * sealed session token, and checks the refusal message each path gives. Tests switch the shared
 * auth setting through EngineFixture.auth, and securid is restored after all of them so later test
 * classes see it again. Sessions are made for alice and bob from the users file that EngineFixture
 * writes.
 */
package torvilix.ecbatch.eis.rmi.eccmd;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import torvilix.common.database.ECSession;
import torvilix.common.database.DataBaseException;
import torvilix.common.security.SecretWriting;
import torvilix.ecbatch.eis.rmi.client.ECauthToken;
import torvilix.ecbatch.eis.rmi.client.EccmdException;

import java.sql.Date;
import java.sql.Time;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * Each way to log in through the engine, and the refusals they rest on.
 */
class LoginTest {
  private static EccmdEngine _engine;

  @BeforeAll
  static void start() throws Exception {
    _engine = EngineFixture.engine();
  }

  @AfterAll
  static void securid() throws Exception {
    EngineFixture.auth("securid");
  }

  @Test
  void passwordLoginOpensASessionAndRemoveEndsIt() throws Exception {
    final ECSession session = EngineFixture.login("alice");
    // The session's token finds it in the database; after removeECSession the same lookup throws
    // DataBaseException.
    assertEquals("alice", _engine.getECcmdBase().getECSession(session.getToken()).getECUserName());
    // 10001 is alice's uid in the users file written by EngineFixture.
    assertEquals(10001, session.getECUser().getUid());
    assertEquals("Invalid password for alice", assertThrows(EccmdException.class,
        () -> _engine.getECSession("alice", "bob-pw", "gw1", null, null)).getMessage());
    _engine.removeECSession(session);
    assertThrows(DataBaseException.class, () -> _engine.getECcmdBase().getECSession(session.getToken()));
  }

  @Test
  void unknownUserAndRootAreRefused() {
    // An unknown user and root both get the same message as a bad passcode.
    assertEquals("Passcode rejected", assertThrows(EccmdException.class, () -> _engine.getECSession("nobody", "x", "gw1", null, null)).getMessage());
    assertEquals("Passcode rejected", assertThrows(EccmdException.class, () -> _engine.getECSession("root", "x", "gw1", null, null)).getMessage());
    assertFalse(_engine.isRegistredUser("nobody"));
  }

  private static void _tokenLogin(String passcode, String next) throws Exception {
    final ECauthToken incomplete = _engine.getECauthToken("bob", passcode);
    // The first step gives status 1 and a token that is not yet complete; completing it with the
    // next code makes isComplete true.
    assertEquals(1, incomplete.getStatus());
    final ECauthToken token = _engine.completeECauthToken(incomplete, next);
    assertTrue(token.isComplete());
    assertEquals("bob", _engine.getECSession("bob", token, "gw1", null, null).getECUserName());
    // A completed token is bound to bob, so logging in as alice with it is refused.
    assertEquals("Invalid ECauthToken", assertThrows(EccmdException.class, () -> _engine.getECSession("alice", token, "gw1", null, null)).getMessage());
  }

  @Test
  void securidLoginNeedsTheNextTokenCode() throws Exception {
    EngineFixture.auth("securid");
    _tokenLogin("4321654321", "111222");
  }

  @Test
  void radiusLoginNeedsTheNextTokenCode() throws Exception {
    EngineFixture.auth("radius");
    _tokenLogin("23456789", "345678");
  }

  @Test
  void certificateOfASessionOpensOneForItsGatewayOnly() throws Exception {
    final byte[] certificate = _engine.createCertificate(EngineFixture.login("alice"));
    // The certificate names gw1; any other gateway is refused with a message that names both
    // gateways.
    final ECSession session = _engine.getECSession(certificate, "gw1", "ecbatch", "test");
    assertEquals("alice", session.getECUserName());
    assertEquals("Credentials were issued for gw1 (not gw2)", assertThrows(EccmdException.class,
        () -> _engine.getECSession(certificate, "gw2", "ecbatch", "test")).getMessage());
    // Bytes that are not a certificate give a message starting with Invalid certificate.
    assertTrue(assertThrows(EccmdException.class, () -> _engine.getECSession("garbage".getBytes(), "gw1", null, null)).getMessage()
        .startsWith("Invalid certificate"));
  }

  @Test
  void sealedSessionTokenOpensOnlyAYoungSession() throws Exception {
    final ECSession session = new ECSession();
    session.setECUserName("alice");
    session.setRoot("gw1");
    _engine.getECcmdBase().insert(session, true);
    // The session's token, encrypted by SecretWriting, is accepted in place of certificate bytes.
    assertEquals("alice", _engine.getECSession(SecretWriting.encrypt(session.getToken()).getBytes(), "gw1", null, null).getECUserName());
    // Six minutes ago: a session this old is refused with a message containing expired, while the
    // fresh one above was accepted.
    final long old = System.currentTimeMillis() - 6 * 60000L;
    session.setDate(new Date(old));
    session.setTime(new Time(old));
    // Inserting again stores the older date and time on the same session.
    _engine.getECcmdBase().insert(session, true);
    assertTrue(assertThrows(EccmdException.class, () -> _engine.getECSession(SecretWriting.encrypt(session.getToken()).getBytes(), "gw1", null, null))
        .getMessage().contains("expired"));
  }
}
