/*
 * Covers gateway registration and the login and certificate pages, against a batch daemon built
 * here as a dynamic proxy of EccmdInterface and bound as Eccmd. The proxy hands out sessions,
 * certificates and temporary files, and records each removed session token in _removed so tests
 * can check that sessions were closed. Pages go through the gateway stub, whose login carries over
 * from one call to the next within a test, so a login must come before Certificates/Download and
 * logout.
 */
package torvilix.server;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import torvilix.common.callback.RemoteOutputStreamImp;
import torvilix.common.database.ECSession;
import torvilix.common.ecaccess.StarterServer;
import torvilix.ecbatch.eis.rmi.client.EccmdException;
import torvilix.ecbatch.eis.rmi.client.EccmdInterface;
import torvilix.ecbatch.eis.rmi.eccmd.EngineFixture;
import torvilix.server.ejb.eccmd.EccmdRepository;
import torvilix.server.ejb.gateway.GatewayContext;
import torvilix.server.ejb.gateway.GatewayEJB;
import torvilix.stubs.GatewayStub;
import torvilix.stubs.ejb.EjbContainer;

import java.io.File;
import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.rmi.Remote;
import java.rmi.server.UnicastRemoteObject;
import java.sql.Date;
import java.sql.Time;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.ejb.CreateException;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The login and certificate pages through the container, called by the gateway stand-in, with a
 * batch daemon of the test's own: password "secret" logs in (user "old" with a session 8 days old),
 * a certificate is "CERT <user>".
 */
class SessionBeansTest {
  /**
   * Tokens passed to removeECSession; a concurrent set, because the proxy may be called on RMI
   * threads while a test reads it.
   */
  private static final Set<String> _removed = ConcurrentHashMap.newKeySet();
  private static GatewayStub _gateway;

  @BeforeAll
  static void start() throws Exception {
    EngineFixture.engine();
    final Remote daemon = (Remote) Proxy.newProxyInstance(SessionBeansTest.class.getClassLoader(), new Class<?>[] { EccmdInterface.class }, (proxy, method, args) -> {
      switch (method.getName()) {
        case "getECSession":
          // A byte[] first argument means a certificate login; otherwise args[0] is the user and
          // args[1] the passcode.
          final boolean cert = args[0] instanceof byte[];
          final String given = cert ? new String((byte[]) args[0]) : (String) args[1];
          if (cert ? !given.startsWith("CERT ") : !"secret".equals(given)) {
            throw new EccmdException("Wrong passcode");
          }
          // substring(5) drops CERT and the space, so CERT alice gives alice.
          final String user = cert ? given.substring(5) : (String) args[0];
          final ECSession session = new ECSession();
          // User old gets a time 8 days back, past the seven days the restricted bean accepts.
          final long time = System.currentTimeMillis() - (user.equals("old") ? 8 * 86400000L : 0);
          session.setToken(user + time);
          session.setECUserName(user);
          // Root and profile are read from the third-last and second-last arguments, the same for
          // either login form.
          session.setRoot((String) args[args.length - 3]);
          session.setProfile((String) args[args.length - 2]);
          session.setDate(new Date(time));
          session.setTime(new Time(time));
          return session;
        case "createCertificate":
          return ("CERT " + ((ECSession) args[0]).getECUserName()).getBytes();
        case "removeECSession":
          _removed.add(((ECSession) args[0]).getToken());
          return null;
        case "getTempFile":
          // Certificate downloads go into a real temporary file, whose path the Download page
          // reports.
          return File.createTempFile("cert", ".tmp").getPath();
        case "putFile":
          return new RemoteOutputStreamImp(new File((String) args[1]), (Long) args[2]);
        default:
          return null;
      }
    });
    // Exported on an anonymous port, so the registry holds a remote stub of the proxy.
    StarterServer.getRegistry().rebind("Eccmd", UnicastRemoteObject.exportObject(daemon, 0));
    StarterServer.getInstance(EjbContainer.class);
    _gateway = new GatewayStub();
  }

  private static String _token(String page) {
    final Matcher matcher = Pattern.compile("<Param name=\"token\" value=\"([^\"]*)\"").matcher(page);
    // Returns null when the page has no token parameter.
    return matcher.find() ? matcher.group(1) : null;
  }

  @Test
  void registration() throws Exception {
    final GatewayContext context = GatewayEJB.getContext("testgw");
    assertEquals("4.2.0", context.getVersion());
    assertEquals("1024", context.getConfig().get("HttpPlugin").get("maxUpload"));
    assertEquals("[HttpPlugin (running)]", GatewayEJB.getRemoteGatewayInfosByHost(context.getHost()));
    assertEquals("testgw", GatewayEJB.getRemoteGatewayByRoot("testgw").getRoot());
    assertEquals("4.2.0", GatewayEJB.getDataBase().getGatewayObject("testgw").getVersion());
    // An unknown root must raise EccmdException with exactly this message.
    assertEquals("Remote gateway nogw not registered", assertThrows(EccmdException.class, () -> GatewayEJB.getRemoteGatewayByRoot("nogw")).getMessage());
  }

  @Test
  void loginPages() throws Exception {
    final String form = _gateway.page("account/Login/Create");
    assertTrue(form.contains("<Dat label=\"And select the service you want to access\" name=\"profile\" type=\"select\""), form);
    assertTrue(form.contains("<Opt value=\"other\" label=\"other\" selected=\"false\"/>"), form);

    assertTrue(_gateway.page("account/Login/Create userid=alice passcode=bad profile=ecbatch").contains("<Param name=\"exception\" value=\"Wrong passcode\"/>"));

    // create=true returns a certificate, CERT alice from createCertificate, and the session used
    // to make it must already have been removed.
    final String created = _gateway.page("account/Login/Create userid=alice passcode=secret profile=ecbatch create=true");
    assertTrue(created.contains("<Param name=\"cert\" value=\"CERT alice\"/>"), created);
    assertTrue(_removed.contains(_token(created)));

    final File cert = File.createTempFile("alice", ".crt");
    Files.write(cert.toPath(), "CERT alice".getBytes());
    // A certificate login sends alice to the TorvilixList files page with her user and profile,
    // and opens a context for her.
    final String ref = _gateway.page("account/Login/Create certfile=" + cert + " profile=ecbatch");
    assertTrue(ref.startsWith("<Ref>\n  <Serv service=\"ecaccess/Files/TorvilixList\">\n    <Param name=\"user\" value=\"alice\"/>"), ref);
    assertTrue(ref.contains("<Param name=\"profile\" value=\"ecbatch\"/>\n  </Serv>\n  <Context user=\"alice\">"), ref);
    final String token = _token(ref);

    final String download = _gateway.page("account/Certificates/Download");
    // Size 10 is the length of CERT alice, the certificate the Download page serves for the
    // logged-in token.
    final Matcher data = Pattern.compile("<Data user=\"alice\" token=\"" + token + "\" file=\"([^\"]*)\" name=\".eccert.crt\" mode=\"DS\" .* size=\"10\"/>").matcher(download);
    assertTrue(data.find(), download);
    assertEquals("CERT alice", Files.readString(new File(data.group(1)).toPath()));
    assertEquals(token, GatewayEJB.getContext("testgw").getTokens()[0]);

    // Logout must drop the token from the repository, remove the session in the daemon and leave
    // no beans in the context.
    _gateway.page("logout");
    assertNull(EccmdRepository.get(token));
    assertTrue(_removed.contains(token));
    assertEquals(0, GatewayEJB.getContext("testgw").getEjbs().length);
  }

  @Test
  void restrictedBeanRefusesSessionOlderThanSevenDays() throws Exception {
    _gateway.page("account/Login/Create userid=old passcode=secret profile=ecbatch");
    // User old logs in with an 8-day-old session, and Download must then refuse it with a
    // CreateException.
    assertEquals("Certificate expired for that purpose", assertThrows(CreateException.class, () -> _gateway.page("account/Certificates/Download")).getMessage());
  }
}
