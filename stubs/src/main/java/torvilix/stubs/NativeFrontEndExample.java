/*
 * Example of the host program of a native authentication provider: the native access front end
 * (an FTP-like service) that loads the provider is outside the project. This one loads the
 * provider class of [NativeFrontEnd] provider, logs users in through it and runs the operations
 * read from standard input on the UserSession it gets.
 */
package torvilix.stubs;

import torvilix.common.ecaccess.ECaccessSession;
import torvilix.common.ecaccess.NativeAuthenticationProvider;
import torvilix.common.ecaccess.UserSession;
import torvilix.common.technical.Cnf;
import torvilix.common.technical.ProxySocket;
import torvilix.ecbatch.eis.rmi.client.ECauthToken;
import torvilix.ecbatch.eis.rmi.client.EccmdConnection;
import torvilix.ecbatch.eis.rmi.client.EccmdInterface;
import torvilix.ecbatch.eis.rmi.client.FileListElement;
import torvilix.ecbatch.eis.rmi.client.JobRequest;
import torvilix.ecbatch.eis.rmi.client.JobResult;

import java.io.BufferedReader;
import java.io.Closeable;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.nio.charset.StandardCharsets;

/**
 * One line per operation, its words separated by blanks:
 * <pre>
 * login user password             log in by password
 * token                           log in again with the sealed token of the last session
 * certificate user password       log in with a certificate the batch daemon issues for the user
 * ecauth user passcode [next]     log in with an ECauthToken (two passcodes for a two-step token)
 * list dir | read file | write file text (\n for a new line) | delete file
 * submit queue script | jobs | spool destination source target [options]
 * close
 * </pre>
 * Each line is echoed after "> ", then its result, or "error: " and the message.
 */
public final class NativeFrontEndExample implements Closeable {
  private final NativeAuthenticationProvider _provider;
  private final String _host = InetAddress.getLocalHost().getHostName();
  private UserSession _session = null;
  private String _token = null;

  private NativeFrontEndExample() throws Exception {
    _provider = (NativeAuthenticationProvider) Class.forName(Cnf.at("NativeFrontEnd", "provider")).getConstructor().newInstance();
  }

  /**
   * The user's connection: nothing to close here.
   */
  @Override
  public void close() {
  }

  private void _login(UserSession session) {
    _session = session;
    _token = ((ECaccessSession) session).getToken();
    System.out.println("logged in: " + ((ECaccessSession) session).getUser());
  }

  private void _run(String[] w) throws Exception {
    final String gateway = _provider.getRoot();
    switch (w[0]) {
      case "login":
        _login(_provider.getUserSession(_host, w[1], w[2], gateway, this));
        break;
      case "token":
        _login(_provider.getUserSession(_host, _token, gateway, this));
        break;
      case "certificate":
        // The provider logs users in for the gateway named as this machine.
        final EccmdInterface daemon = EccmdConnection.getInstance().getEccmdConnection();
        final byte[] pem = daemon.createCertificate(daemon.getECSession(w[1], w[2], _host, null, _host));
        _login(_provider.getUserSession(_host, new String(pem, StandardCharsets.US_ASCII), gateway, this));
        break;
      case "ecauth":
        final EccmdInterface eccmd = EccmdConnection.getInstance().getEccmdConnection();
        ECauthToken token = eccmd.getECauthToken(w[1], w[2]);
        token = token.isComplete() ? token : eccmd.completeECauthToken(token, w[3]);
        _login(_provider.getUserSession(_host, w[1], token, gateway, this));
        break;
      case "list":
        for (FileListElement file : _session.getFileList(w[1])) {
          System.out.println(file.getRight() + " " + file.getSize() + " " + file.getName());
        }
        break;
      case "read":
        final ProxySocket input = _session.getProxySocketInput(w[1], 0);
        System.out.print(new String(input.getSocket().getInputStream().readAllBytes(), StandardCharsets.UTF_8));
        input.close();
        _session.check(input);
        break;
      case "write":
        // The rights as chmod's digits.
        final ProxySocket output = _session.getProxySocketOutput(w[1], 0, 644);
        try (OutputStream out = output.getSocket().getOutputStream()) {
          out.write(w[2].replace("\\n", "\n").getBytes(StandardCharsets.UTF_8));
        }
        _session.check(output);
        System.out.println("written: " + w[1]);
        break;
      case "delete":
        _session.deleteFile(w[1], false);
        System.out.println("deleted: " + w[1]);
        break;
      case "submit":
        final JobRequest request = new JobRequest();
        request.setQueue(w[1]);
        request.setScript(w[2]);
        System.out.println("job: " + _session.submitJob(request));
        break;
      case "jobs":
        for (JobResult job : _session.getJobList()) {
          System.out.println(job.getJobId() + " " + job.getStatus() + " " + job.getQueue());
        }
        break;
      case "spool":
        System.out.println("transfer: " + _session.spoolTransfer(w[1], gateway, w[2], w[3], false, w.length > 4 ? w[4] : ""));
        break;
      case "close":
        _session.close(false);
        System.out.println("closed");
        break;
      default:
        throw new IllegalArgumentException("Unknown operation " + w[0]);
    }
  }

  /**
   * The argument, if any, names the settings file.
   */
  public static void main(String[] args) throws Exception {
    if (args.length > 0) {
      System.setProperty("torvilix.cnf", args[0]);
      Cnf.reload();
    }
    final NativeFrontEndExample frontEnd = new NativeFrontEndExample();
    final BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
    String line;
    while ((line = in.readLine()) != null) {
      if (line.trim().length() == 0 || line.startsWith("#")) {
        continue;
      }
      System.out.println("> " + line);
      try {
        frontEnd._run(line.trim().split("\\s+", line.startsWith("write") ? 3 : 0));
      } catch (Exception e) {
        System.out.println("error: " + e.getMessage());
      }
    }
    System.exit(0);
  }
}
