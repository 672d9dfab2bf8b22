/*
 * Declares the batch daemon's remote calls, grouped as sessions and tokens, files, queues and
 * jobs, and transfers. Most calls take the ECSession that one of the getECSession forms returns
 * and declare IOException, which also covers RemoteException. Only currentTimeMillis,
 * removeECSession, createCertificate, computePreAuth and check declare RemoteException alone.
 */
package torvilix.ecbatch.eis.rmi.client;

import torvilix.common.callback.RemoteInputStream;
import torvilix.common.callback.RemoteOutputStream;
import torvilix.common.database.ECSession;
import torvilix.common.database.Notification;
import torvilix.ecbatch.eis.rmi.eccmd.FileTicket;

import java.io.IOException;
import java.rmi.Remote;
import java.rmi.RemoteException;

/**
 * The batch daemon as the session beans call it over RMI. Paths take a domain prefix: "" (home),
 * "ec:", "ectmp:", "scr:" or "job:".
 */
public interface EccmdInterface extends Remote {
  // The daemon

  long currentTimeMillis() throws RemoteException;

  // Sessions and tokens

  ECSession getECSession(byte[] certificate, String root, String profile, String remoteHost) throws EccmdException, IOException;

  /**
   * There are three ways to open a session: a certificate as bytes, a login with a password, or a
   * login with an ECauthToken; root, profile and remoteHost are passed the same way in each.
   */
  ECSession getECSession(String login, String password, String root, String profile, String remoteHost) throws EccmdException, IOException;

  ECSession getECSession(String login, ECauthToken token, String root, String profile, String remoteHost) throws EccmdException, IOException;

  void removeECSession(ECSession session) throws EccmdException, RemoteException;

  /**
   * Returns certificate bytes for a session, the same type the byte[] form of getECSession takes.
   */
  byte[] createCertificate(ECSession session) throws EccmdException, RemoteException;

  ECauthToken getECauthToken(String login, String passcode) throws EccmdException, IOException;

  /**
   * Takes a token back with the next passcode and returns an ECauthToken whose status says whether
   * the login is now complete.
   */
  ECauthToken completeECauthToken(ECauthToken token, String nextPasscode) throws EccmdException, IOException;

  String computePreAuth(String user, String passcode, String root, String profile) throws EccmdException, RemoteException;

  /**
   * Runs the daemon service name as the token's user.
   */
  void service(ECauthToken token, String name, String[] args, int timeout) throws EccmdException, IOException;

  // Files

  String getTempFile(ECSession session) throws EccmdException, IOException;

  /**
   * getFile and putFile start at offset and hand back a remote stream rather than the bytes.
   */
  RemoteInputStream getFile(ECSession session, String source, long offset) throws EccmdException, IOException;

  RemoteOutputStream putFile(ECSession session, String target, long offset) throws EccmdException, IOException;

  long getFileSize(ECSession session, String source) throws EccmdException, IOException;

  FileListElement[] getFileList(ECSession session, String directory) throws EccmdException, IOException;

  void copyFile(ECSession session, String source, String target) throws EccmdException, IOException;

  /**
   * overwrite and force are explicit flags here, unlike copyFile, which has neither.
   */
  void moveFile(ECSession session, String source, String target, boolean overwrite) throws EccmdException, IOException;

  void deleteFile(ECSession session, String source, boolean force) throws EccmdException, IOException;

  /**
   * The ticket of the data socket once its transfer is done; its error is thrown; null for an
   * unknown ticket.
   */
  FileTicket check(long ticket) throws EccmdException, RemoteException;

  // Queues and jobs

  QueueResult[] getQueueList(ECSession session) throws EccmdException, IOException;

  QueueResult getQueueResult(ECSession session, String name) throws EccmdException, IOException;

  /**
   * Takes a QueueResult, as getQueueList or getQueueResult return it, not a queue name.
   */
  QueueListElement[] getQueueListElements(ECSession session, QueueResult queue) throws EccmdException, IOException;

  String submitJob(ECSession session, JobRequest request) throws EccmdException, IOException;

  JobResult getJobResult(ECSession session, String jobId) throws EccmdException, IOException;

  JobResult[] getJobList(ECSession session) throws EccmdException, IOException;

  /**
   * Job ids go as a String array, so one call can delete several jobs.
   */
  void deleteJobs(ECSession session, String[] jobIds) throws EccmdException, IOException;

  Notification[] getNotificationList(ECSession session) throws EccmdException, IOException;

  // Transfers

  String spoolTransfer(ECSession session, TransferRequest request) throws EccmdException, IOException;

  /**
   * The copy ids taken here and by deleteTransfers are Strings, the type spoolTransfer returns.
   */
  TransferResult getTransferResult(ECSession session, String copyId) throws EccmdException, IOException;

  TransferResult[] getTransferList(ECSession session) throws EccmdException, IOException;

  void deleteTransfers(ECSession session, String[] copyIds) throws EccmdException, IOException;

  /**
   * A null argument leaves that setting of the transfer as it was.
   */
  void retryTransfers(ECSession session, String[] copyIds, String remote, String gateway, String target, Boolean keep, Long notBefore, String options) throws EccmdException, IOException;
}
