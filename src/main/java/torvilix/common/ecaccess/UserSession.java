package torvilix.common.ecaccess;

import torvilix.common.technical.ProxySocket;
import torvilix.ecbatch.eis.rmi.client.EccmdException;
import torvilix.ecbatch.eis.rmi.client.FileListElement;
import torvilix.ecbatch.eis.rmi.client.JobRequest;
import torvilix.ecbatch.eis.rmi.client.JobResult;

import java.io.IOException;

/**
 * What a native access front end does for a user it logged in through its
 * NativeAuthenticationProvider: the user's files (their content goes through the data socket: the
 * front end opens the ProxySocket given, then checks it), jobs and transfers. After close every
 * call but check fails.
 */
public interface UserSession {
  FileListElement[] getFileList(String source) throws EccmdException, IOException;

  ProxySocket getProxySocketInput(String source, long offset) throws EccmdException, IOException;

  ProxySocket getProxySocketOutput(String target, long offset, int permission) throws EccmdException, IOException;

  /**
   * Waits for the transfer of the ticket to end; its error is thrown.
   */
  void check(ProxySocket ticket) throws IOException, EccmdException;

  void deleteFile(String source, boolean recursive) throws EccmdException, IOException;

  String submitJob(JobRequest request) throws EccmdException, IOException;

  JobResult[] getJobList() throws EccmdException, IOException;

  String spoolTransfer(String destination, String gateway, String source, String target, boolean keepTransfer, String options)
      throws EccmdException, IOException;

  /**
   * Ends the session; removeSpaceWhenError asks to end the server's session as well.
   */
  void close(boolean removeSpaceWhenError);
}
