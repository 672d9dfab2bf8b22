/*
 * Serves the batch daemon's remote calls. The constructor opens the database, builds the data
 * socket on the shared ticket repository and binds the engine in the registry, then hands the rest
 * of the start-up to a separate thread that starts the background parts and schedules the periodic
 * work on one scheduler thread. Every client call first checks the session or token through
 * UserManagement. It then works in one of four places: a per-user ECcmdFile, JobManagement or
 * TransferManagement kept in the repository map, the database itself (for notifications),
 * JobManagement's static methods, or the gateways' DataAccess fetched from the registry. Failures
 * other than EccmdException are turned by _failure into an EccmdException that carries the cause's
 * message.
 */
package torvilix.ecbatch.eis.rmi.eccmd;

import torvilix.common.callback.RemoteInputStream;
import torvilix.common.callback.RemoteInputStreamImp;
import torvilix.common.callback.RemoteOutputStream;
import torvilix.common.callback.RemoteOutputStreamImp;
import torvilix.common.database.DataBase;
import torvilix.common.database.DataBaseException;
import torvilix.common.database.ECSession;
import torvilix.common.database.ECUser;
import torvilix.common.database.ECcmdBase;
import torvilix.common.database.ECtransDestination;
import torvilix.common.database.Gateway;
import torvilix.common.database.JobQueue;
import torvilix.common.database.MSUser;
import torvilix.common.database.Notification;
import torvilix.common.database.Operation;
import torvilix.common.database.Privileged;
import torvilix.common.ecaccess.StarterServer;
import torvilix.common.ecaccess.TicketRepository;
import torvilix.common.security.SecretWriting;
import torvilix.common.technical.Cnf;
import torvilix.common.technical.ForkECios;
import torvilix.common.technical.ProxySocket;
import torvilix.common.version.Version;
import torvilix.ecbatch.eis.rmi.client.DataAccess;
import torvilix.ecbatch.eis.rmi.client.ECauthToken;
import torvilix.ecbatch.eis.rmi.client.EccmdException;
import torvilix.ecbatch.eis.rmi.client.EccmdInterface;
import torvilix.ecbatch.eis.rmi.client.FileListElement;
import torvilix.ecbatch.eis.rmi.client.JobRequest;
import torvilix.ecbatch.eis.rmi.client.JobResult;
import torvilix.ecbatch.eis.rmi.client.QueueListElement;
import torvilix.ecbatch.eis.rmi.client.QueueResult;
import torvilix.ecbatch.eis.rmi.client.TransferRequest;
import torvilix.ecbatch.eis.rmi.client.TransferResult;
import torvilix.ecbatch.eis.rmi.file.ECcmdFile;
import torvilix.ecbatch.eis.rmi.job.JobListener;
import torvilix.ecbatch.eis.rmi.job.JobManagement;
import torvilix.ecbatch.eis.rmi.job.JobStatsThread;
import torvilix.ecbatch.eis.rmi.job.module.JobAction;
import torvilix.ecbatch.eis.rmi.transfer.TransferManagement;
import torvilix.ecbatch.eis.rmi.user.UserManagement;

import java.io.File;
import java.io.IOException;
import java.lang.management.ManagementFactory;
import java.lang.reflect.InvocationTargetException;
import java.rmi.NotBoundException;
import java.rmi.server.UnicastRemoteObject;
import java.util.Arrays;
import java.util.Date;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import javax.management.ObjectName;
import javax.management.StandardMBean;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * The batch daemon, a [Starter] module: opens the database, exports itself over RMI under [Server]
 * eccmdName, and serves the sessions, files, jobs, queues, notifications and transfers of the
 * users. It keeps one ECcmdFile, JobManagement and TransferManagement per user, and the tickets
 * of its data socket ([EciosPlugin]). Once created it starts the job statistics, the job listener,
 * the periodic work on jobs and drop folders, and offers the maintenance report on the platform
 * MBean server. The classes that read the engine in their static initialisers are loaded only
 * after it is created.
 */
public final class EccmdEngine implements EccmdInterface {
  private static final Logger _log = LogManager.getLogger(EccmdEngine.class);
  /**
   * One object serves as both the ECcmdBase and the DataBase getters. Users, notifications and
   * grants are read and written through it.
   */
  private final ECcmdBase _dataBase;
  private final Date _startDate = new Date();
  /**
   * The keep duration comes from [EciosPlugin] keep, defaulting to 600000 ms (ten minutes). The
   * same repository is given to the data socket, which fills it, and is read by check.
   */
  private final TicketRepository _tickets = new TicketRepository(Cnf.durationAt("EciosPlugin", "keep", 600000L));
  /**
   * Keys are "login/class name", for example "alice/torvilix.ecbatch.eis.rmi.file.ECcmdFile". The
   * map is concurrent because RMI calls for the same user can arrive on several threads at once.
   */
  private final Map<String, Object> _repository = new ConcurrentHashMap<>();
  private final JobStatsThread _jobStats = new JobStatsThread();
  private final JobListener _jobListener = new JobListener();
  private final DataSocket _dataSocket;
  /**
   * With a single thread, the drop scan and the hourly maintenance never overlap; each waits for
   * the other to finish. A daemon thread does not keep the JVM alive. A task that throws is no
   * longer rescheduled by a ScheduledExecutorService, so the periodic bodies must handle their own
   * failures.
   */
  private final ScheduledExecutorService _periodic = Executors.newSingleThreadScheduledExecutor(r -> {
    final Thread thread = new Thread(r, "EccmdEngine-periodic");
    thread.setDaemon(true);
    return thread;
  });

  /**
   * The administrator's operation on the platform MBean server.
   */
  public interface Maintenance {
    /**
     * The report of the differences between a user's directory and the database; a cleanup script
     * is written to the path given (appended to with append), none for an empty path.
     */
    String maintenance(String user, String script, boolean append) throws Exception;
  }

  /**
   * The order matters. The database and the data socket exist before the engine is exported, so no
   * remote call can reach a half-built engine.
   */
  public EccmdEngine() throws DataBaseException, IOException {
    _dataBase = new ECcmdBase();
    // Creates the temporary folder [Other] tmp and any missing parents. Its default is var/tmp,
    // relative to the working directory.
    new File(Cnf.at("Other", "tmp", "var/tmp")).mkdirs();
    _dataSocket = new DataSocket(_tickets);
    // Port 0 lets RMI choose any free port for the exported object.
    UnicastRemoteObject.exportObject(this, 0);
    // rebind replaces any object already bound under the name, so a restarted daemon takes the
    // name over.
    StarterServer.getRegistry().rebind(Cnf.at("Server", "eccmdName", "Eccmd"), this);
    // _start must not run on the constructing thread. Its first call waits for the creation to
    // end, which would never happen if it ran inside the constructor.
    final Thread start = new Thread(this::_start, "EccmdEngine-start");
    start.setDaemon(true);
    start.start();
    _log.info("Batch daemon " + Cnf.at("Server", "eccmdName", "Eccmd") + " started");
  }

  /**
   * What runs once the engine is created (this thread waits for its creation to end).
   */
  private void _start() {
    // Per the method comment, this returns only once the engine's creation is over. Everything
    // below, and the classes it loads, can therefore read the engine.
    StarterServer.getInstance(EccmdEngine.class);
    _dataSocket.start();
    _jobStats.execute(true);
    _jobListener.execute(true);
    // The initial delay of 0 gives one pass at start-up. After that, each pass begins [Scheduler]
    // jobScheduler seconds (5 by default) after the previous one ends, not after it begins.
    _periodic.scheduleWithFixedDelay(this::_renewAndDrop, 0, Cnf.at("Scheduler", "jobScheduler", 5), TimeUnit.SECONDS);
    // The default period of 3600000 ms is one hour.
    final long period = Cnf.durationAt("JobManagement", "maintenance", 3600000L);
    // Backup runs before expiry. The first run comes one full period after start, not at start.
    _periodic.scheduleWithFixedDelay(() -> {
      JobManagement.backupJobsToBackup();
      JobManagement.removeExpiredJobs();
    }, period, period, TimeUnit.MILLISECONDS);
    try {
      // Resolves the login through getECUser, which may import and record a user not yet in the
      // database. A login that is not a user gets an EccmdException instead of a report.
      final Maintenance maintenance = (user, script, append) -> {
        final ECUser ecuser = getECUser(user);
        if (ecuser == null) {
          throw new EccmdException("User " + user + " not registered");
        }
        return new MaintenanceTask(ecuser).maintenance(script, append);
      };
      // StandardMBean exposes the lambda's single operation under the Maintenance interface, named
      // in the torvilix domain with type MaintenanceTask.
      ManagementFactory.getPlatformMBeanServer().registerMBean(new StandardMBean(maintenance, Maintenance.class),
          new ObjectName("torvilix:type=MaintenanceTask"));
    } catch (Exception e) {
      // A failed registration, such as a name already registered, is only logged. The engine keeps
      // serving without the report.
      _log.warn("Maintenance not offered on the MBean server", e);
    }
  }

  /**
   * Renews the jobs whose notification came, and turns the files dropped in the users' drop folders
   * into jobs: the drop folders are the sub-folders, one per queue, of the domain named by
   * [ECcmdFile] drop (none when not set).
   */
  private void _renewAndDrop() {
    // Catching Throwable keeps this task scheduled. An escaping error would stop all later passes.
    try {
      JobManagement.renewJobsToRenew();
      // When [ECcmdFile] drop is unset, domain is null and users stays null, so the loop below
      // does nothing.
      final String domain = Cnf.at("ECcmdFile", "drop");
      // Each sub-folder of the domain's folder is taken as a login. listFiles gives null when the
      // folder is missing or unreadable, which also skips the loop.
      final File[] users = domain == null ? null : new File(Cnf.at("ECcmdFile", domain, "var/" + domain)).listFiles(File::isDirectory);
      for (int i = 0; users != null && i < users.length; i++) {
        // The database is read directly here rather than through getECUser. A folder named after a
        // login not yet recorded is therefore skipped and never imports a user.
        final ECUser user = _dataBase.getECUser(users[i].getName());
        // An unknown login gets an empty array, so its folder is skipped. Otherwise every queue's
        // sub-folder is scanned, whether it exists or not.
        for (JobQueue queue : user == null ? new JobQueue[0] : JobManagement.getJobQueues()) {
          // Hidden names starting with "." are left alone. So are names that end in a dot, one of
          // i, o or e, and digits, optionally followed by ".orig", ".temp" or "_digits". For
          // example "run.sh.o123", "run.sh.e45.orig" and "run.sh.i7_2" are skipped, while "run.sh"
          // is submitted.
          final File[] files = new File(users[i], queue.getName()).listFiles(f -> f.isFile() && !f.getName().startsWith(".")
              && !f.getName().matches(".*\\.[ioe]\\d+(\\.orig|\\.temp|_\\d+)?"));
          // Files of an inactive queue are not touched and are seen again on the next pass. A
          // missing queue folder gives null files.
          for (int j = 0; queue.getActive() && files != null && j < files.length; j++) {
            // Each file is submitted on its own. One failure is logged and the remaining files
            // still go through.
            try {
              new JobAction().process(user, domain, queue.getName(), files[j]);
            } catch (Exception e) {
              _log.warn("Dropped file " + files[j] + " not submitted", e);
            }
          }
        }
      }
    } catch (Throwable t) {
      _log.warn("Periodic job work", t);
    }
  }

  // The engine's parts.

  public ECcmdBase getECcmdBase() {
    return _dataBase;
  }

  public DataBase getDataBase() {
    return _dataBase;
  }

  public Date getStartDate() {
    return _startDate;
  }

  public TicketRepository getTicketRepository() {
    return _tickets;
  }

  public JobStatsThread getJobStats() {
    return _jobStats;
  }

  public JobListener getJobListener() {
    return _jobListener;
  }

  /**
   * The object of the class (made with its constructor taking the user) kept for the user.
   */
  public <T> T getFromRepository(final ECUser user, final Class<T> type) throws EccmdException {
    // The key joins the login and the full class name, so each user gets at most one object of
    // each class.
    final String key = user.getName() + "/" + type.getName();
    Object object = _repository.get(key);
    // Fast path: an object already kept is returned without creating anything.
    if (object == null) {
      try {
        // The class needs a public constructor taking an ECUser. getConstructor finds only public
        // ones, and its absence ends up in the ReflectiveOperationException branch.
        object = type.getConstructor(ECUser.class).newInstance(user);
      } catch (InvocationTargetException e) {
        // An EccmdException thrown by the constructor reaches the caller unchanged. Any other
        // cause is wrapped with the class's simple name as the message.
        throw e.getCause() instanceof EccmdException ? (EccmdException) e.getCause() : new EccmdException("Can't create " + type.getSimpleName(), e.getCause());
      } catch (ReflectiveOperationException e) {
        throw new EccmdException("Can't create " + type.getSimpleName(), e);
      }
      // Two threads may both build an object for the same key. putIfAbsent keeps whichever was
      // stored first, and the other one is dropped, so every caller sees the same instance.
      final Object kept = _repository.putIfAbsent(key, object);
      object = kept != null ? kept : object;
    }
    // The cast cannot fail, because a key is only ever stored with an instance of the class named
    // in it.
    return type.cast(object);
  }

  /**
   * The user of a login, from the database, else imported from the system and recorded; null when
   * the login is not a user.
   */
  public ECUser getECUser(final String name) {
    // The database is tried first. Only an unknown login is imported and then stored with update,
    // so the next call finds it in the database.
    try {
      ECUser user = _dataBase.getECUser(name);
      if (user == null) {
        user = UserManagement.importECUser(name);
        _dataBase.update(user);
      }
      return user;
    } catch (EccmdException | DataBaseException e) {
      _log.debug("No user " + name + ": " + e.getMessage());
      return null;
    }
  }

  /**
   * Like getECUser, this can import and record a login as a side effect of the check.
   */
  public boolean isRegistredUser(final String name) {
    return getECUser(name) != null;
  }

  /**
   * The DataAccess of the gateways, looked up under [Server] gatewayProxyName in the registry.
   */
  public DataAccess getDataAccess() throws IOException {
    // The proxy is looked up on every call instead of kept. A gateway proxy bound again later is
    // therefore found without restarting the engine.
    final String name = Cnf.at("Server", "gatewayProxyName", "GatewayProxy");
    try {
      return (DataAccess) StarterServer.getRegistry().lookup(name);
    } catch (NotBoundException e) {
      // Only a missing binding is turned into an IOException here. RemoteException is itself an
      // IOException and passes through unchanged.
      throw new IOException("No " + name + " in the registry", e);
    }
  }

  public String getCosInfo() {
    return "Batch daemon " + Version.getFullVersion() + " started " + _startDate;
  }

  // Sessions.

  @Override
  public long currentTimeMillis() {
    // Gives clients the server's clock.
    return System.currentTimeMillis();
  }

  @Override
  public ECSession getECSession(final byte[] certificate, final String root, final String profile, final String remoteHost) throws EccmdException {
    return UserManagement.getECSession(certificate, root, profile, remoteHost);
  }

  @Override
  public ECSession getECSession(final String login, final String password, final String root, final String profile, final String remoteHost)
      throws EccmdException {
    // Among the engine's calls to UserManagement.getECSession, only this password login passes
    // true as the final flag. The token login and computePreAuth pass false.
    return UserManagement.getECSession(login, password, root, profile, remoteHost, true);
  }

  @Override
  public ECSession getECSession(final String login, final ECauthToken token, final String root, final String profile, final String remoteHost)
      throws EccmdException, IOException {
    return UserManagement.getECSession(login, token, root, profile, remoteHost, false);
  }

  @Override
  public void removeECSession(final ECSession session) {
    UserManagement.removeECSession(session);
  }

  @Override
  public byte[] createCertificate(final ECSession session) throws EccmdException {
    // The session is checked for createCertificate first, and what the check gives is what the
    // certificate is made from. A failed check throws before any certificate is built.
    return UserManagement.createCertificate(UserManagement.checkECSession(session, "createCertificate", null));
  }

  @Override
  public ECauthToken getECauthToken(final String login, final String passcode) throws EccmdException, IOException {
    return UserManagement.getECauthToken(login, passcode);
  }

  @Override
  public ECauthToken completeECauthToken(final ECauthToken token, final String nextPasscode) throws EccmdException, IOException {
    return UserManagement.completeECauthToken(token, nextPasscode);
  }

  /**
   * Logs in with the passcode and gives the session's token sealed by SecretWriting, which
   * getECSession(byte[] ...) takes for 5 minutes.
   */
  @Override
  public String computePreAuth(final String user, final String passcode, final String root, final String profile) throws EccmdException {
    // Passes no remote host. Any failure of the login reaches the caller unchanged.
    final ECSession session = UserManagement.getECSession(user, passcode, root, profile, null, false);
    try {
      // Any failure to seal the token becomes an EccmdException, with the original failure as its
      // cause.
      return SecretWriting.encrypt(session.getToken());
    } catch (Exception e) {
      throw new EccmdException("Token not sealed", e);
    }
  }

  /**
   * Runs the command of [Service] name as the token's user, with the arguments, for at most the
   * timeout (ms).
   */
  @Override
  public void service(final ECauthToken token, final String name, final String[] args, final int timeout) throws EccmdException, IOException {
    // The token is checked against the service name before the configuration is read. An invalid
    // token fails even for an unknown service.
    final ECUser user = UserManagement.checkECauthToken(token, name);
    final String command = Cnf.at("Service", name);
    if (command == null) {
      throw new EccmdException("Unknown service " + name);
    }
    // The configured words come first and the caller's arguments follow. If Util.getArgs gives
    // ["a", "b"] and args is ["c"], then all is ["a", "b", "c"].
    final String[] words = Util.getArgs(command);
    final String[] all = new String[words.length + args.length];
    System.arraycopy(words, 0, all, 0, words.length);
    System.arraycopy(args, 0, all, words.length, args.length);
    // The command runs under the token user's name. try-with-resources closes the fork even when
    // the check below throws.
    try (ForkECios exec = new ForkECios(user.getName(), all)) {
      exec.start(timeout);
      // A failed run is reported with the fork's own error text as the message.
      if (!exec.check()) {
        throw new EccmdException(exec.getError());
      }
    }
  }

  public Operation[] getOperations(final ECSession session) throws EccmdException, IOException {
    // EccmdException and IOException reach the caller unchanged. Any other exception is wrapped,
    // with the operation name as its message.
    try {
      return UserManagement.getOperations(UserManagement.checkECSession(session, "getOperations", null));
    } catch (EccmdException | IOException e) {
      throw e;
    } catch (Exception e) {
      throw new EccmdException("getOperations", e);
    }
  }

  // Files.

  private ECcmdFile _files(final ECSession session, final String operation, final String comment) throws EccmdException {
    // The session is checked for the named operation, with the path as comment, before the user's
    // ECcmdFile is fetched or created.
    return getFromRepository(UserManagement.checkECUser(session, operation, comment), ECcmdFile.class);
  }

  /**
   * The ticket of the data socket, once its transfer is done (waiting for it a while); an error of
   * the transfer is thrown; null for an unknown ticket.
   */
  @Override
  public FileTicket check(final long ticket) throws EccmdException {
    // An unknown ticket gives null, which skips the wait and the error check and is returned as it
    // is.
    final FileTicket fileTicket = _tickets.get(ticket, FileTicket.class);
    // The deadline is [EciosPlugin] checkTimeout, 10000 ms by default. Polling every 50 ms gives
    // about 200 checks before the wait gives up.
    final long end = System.currentTimeMillis() + Cnf.durationAt("EciosPlugin", "checkTimeout", 10000L);
    while (fileTicket != null && !fileTicket.isCompleted() && System.currentTimeMillis() < end) {
      try {
        Thread.sleep(50);
      } catch (InterruptedException e) {
        // An interrupt ends the wait early, and the ticket is judged as it stands.
        break;
      }
    }
    // The error is checked even when the deadline passed first. A ticket neither completed nor
    // failed is returned as is, so the caller must look at isCompleted.
    if (fileTicket != null && fileTicket.hasError()) {
      throw new EccmdException(fileTicket.getError());
    }
    return fileTicket;
  }

  @Override
  public String getTempFile(final ECSession session) throws EccmdException, IOException {
    return _files(session, "getTempFile", null).createTemp();
  }

  @Override
  public RemoteInputStream getFile(final ECSession session, final String source, final long offset) throws EccmdException, IOException {
    final ECcmdFile files = _files(session, "readFile", source);
    // The stream opens the first real path that toRealPath gives and starts at offset.
    return new RemoteInputStreamImp(new File(files.toRealPath(source, false)[0]), offset);
  }

  @Override
  public RemoteOutputStream putFile(final ECSession session, final String target, final long offset) throws EccmdException, IOException {
    final ECcmdFile files = _files(session, "writeFile", target);
    // The write stream is built on the first real path of the target, starting at offset, after a
    // check for writeFile.
    return new RemoteOutputStreamImp(new File(files.toRealPath(target, false)[0]), offset);
  }

  @Override
  public long getFileSize(final ECSession session, final String source) throws EccmdException, IOException {
    return _files(session, "getFileSize", source).size(source);
  }

  public long getFileLastModified(final ECSession session, final String source) throws EccmdException, IOException {
    return _files(session, "getFileLastModified", source).lastModified(source);
  }

  @Override
  public FileListElement[] getFileList(final ECSession session, final String directory) throws EccmdException, IOException {
    // A null pattern lists every file of the folder.
    return getFileList(session, directory, null);
  }

  /**
   * The files of a folder whose names match the pattern (a regular expression; all for null).
   */
  public FileListElement[] getFileList(final ECSession session, final String directory, final String pattern) throws EccmdException, IOException {
    return _files(session, "getFileList", directory).list(directory, pattern);
  }

  public FileListElement getFileListElement(final ECSession session, final String source) throws EccmdException, IOException {
    // The check uses the getFileList operation, so reading one entry needs the same right as
    // listing.
    return _files(session, "getFileList", source).stat(source);
  }

  @Override
  public void copyFile(final ECSession session, final String source, final String target) throws EccmdException, IOException {
    // Without an explicit flag, a copy overwrites an existing target. The two-argument moveFile
    // behaves the same way.
    copyFile(session, source, target, true);
  }

  public void copyFile(final ECSession session, final String source, final String target, final boolean overWrite) throws EccmdException, IOException {
    // Both paths, joined by a space, are the comment given to the session check.
    _copy(_files(session, "copyFile", source + " " + target), source, target, overWrite, false);
  }

  @Override
  public void moveFile(final ECSession session, final String source, final String target, final boolean overwrite) throws EccmdException, IOException {
    _copy(_files(session, "moveFile", source + " " + target), source, target, overwrite, true);
  }

  public void moveFile(final ECSession session, final String source, final String target) throws EccmdException, IOException {
    moveFile(session, source, target, true);
  }

  private static void _copy(final ECcmdFile files, final String source, final String target, final boolean overwrite, final boolean move)
      throws EccmdException, IOException {
    // Only an existing regular file counts as a clash. A folder at the target path does not raise
    // the error and is left for files.copy to handle.
    final File to = new File(files.toRealPath(target, false)[0]);
    if (!overwrite && to.isFile()) {
      throw new EccmdException("Target file already exists: " + target);
    }
    // The same ECcmdFile call does both copy and move; only the move flag differs.
    files.copy(source, target, move);
  }

  /**
   * Deletes a file, or a folder: a recursive delete goes on in the background.
   */
  @Override
  public void deleteFile(final ECSession session, final String source, final boolean force) throws EccmdException, IOException {
    final ECcmdFile files = _files(session, "deleteFile", source);
    // Only a forced delete of a folder goes to the background, so the call returns before the
    // folder is gone. A file, or a delete without force, is done right away with the force flag
    // passed on.
    if (force && new File(files.toRealPath(source, false)[0]).isDirectory()) {
      files.deleteLater(source);
    } else {
      files.delete(source, force);
    }
  }

  public void chmod(final ECSession session, final int mode, final String source) throws EccmdException, IOException {
    // Each of these three calls checks the session under its own operation name before acting
    // through the user's ECcmdFile.
    _files(session, "chmod", source).chmod(mode, source);
  }

  public void mkdir(final ECSession session, final String directory) throws EccmdException, IOException {
    _files(session, "mkdir", directory).mkdir(directory);
  }

  public void rmdir(final ECSession session, final String directory) throws EccmdException, IOException {
    _files(session, "rmdir", directory).rmdir(directory);
  }

  public ProxySocket getProxySocketInput(final ECSession session, final String source, final long offset) throws EccmdException, IOException {
    // The proxy sockets are checked under the same readFile and writeFile operations as getFile
    // and putFile, so they need the same rights.
    return _files(session, "readFile", source).getProxySocketInput(source, offset);
  }

  public ProxySocket getProxySocketOutput(final ECSession session, final String target, final long offset, final int permission)
      throws EccmdException, IOException {
    return _files(session, "writeFile", target).getProxySocketOutput(target, offset, permission);
  }

  // Queues and jobs.

  private JobManagement _jobs(final ECSession session, final String operation, final String comment) throws EccmdException {
    // Same pattern as _files, but yields the user's JobManagement.
    return getFromRepository(UserManagement.checkECUser(session, operation, comment), JobManagement.class);
  }

  /**
   * The failure of an operation as the caller gets it: with the cause's message.
   */
  private static EccmdException _failure(final String operation, final Exception e) {
    // An EccmdException is returned as it is and is not logged.
    if (e instanceof EccmdException) {
      return (EccmdException) e;
    }
    // Other failures are logged at debug level with their stack trace, since the caller sees only
    // the message.
    _log.debug(operation, e);
    // The message of the cause becomes the message of the new exception. initCause attaches the
    // cause because the constructor used here takes only a message.
    final EccmdException failure = new EccmdException(e.getMessage());
    failure.initCause(e);
    return failure;
  }

  @Override
  public QueueResult[] getQueueList(final ECSession session) throws EccmdException {
    // The session check sits outside the try, so its EccmdException reaches the caller directly.
    UserManagement.checkECSession(session, "getQueueList", null);
    try {
      // Queue results come from JobManagement's static methods, not from a per-user object, so
      // every user gets the same list.
      return JobManagement.getQueueResults();
    } catch (DataBaseException e) {
      throw _failure("getQueueList", e);
    }
  }

  @Override
  public QueueResult getQueueResult(final ECSession session, final String name) throws EccmdException {
    UserManagement.checkECSession(session, "getQueueResult", name);
    try {
      return JobManagement.getQueueResult(name);
    } catch (DataBaseException e) {
      throw _failure("getQueueResult", e);
    }
  }

  @Override
  public QueueListElement[] getQueueListElements(final ECSession session, final QueueResult queue) throws EccmdException, IOException {
    return _jobs(session, "getQueueListElements", queue.getName()).getQueueList(queue);
  }

  @Override
  public String submitJob(final ECSession session, final JobRequest request) throws EccmdException, IOException {
    try {
      // The request's script is the comment of the session check.
      return _jobs(session, "submitJob", request.getScript()).submit(request);
    } catch (DataBaseException e) {
      throw _failure("submitJob", e);
    }
  }

  @Override
  public JobResult getJobResult(final ECSession session, final String jobId) throws EccmdException, IOException {
    try {
      final JobManagement jobs = _jobs(session, "getJobResult", jobId);
      // Existence is checked through the static lookup first, so an unknown id gets a clear "not
      // found" message before the per-user object is asked.
      if (JobManagement.getJob(jobId) == null) {
        throw new EccmdException("Job " + jobId + " not found");
      }
      return jobs.get(jobId);
    } catch (EccmdException | IOException e) {
      throw e;
    } catch (Exception e) {
      throw _failure("getJobResult", e);
    }
  }

  @Override
  public JobResult[] getJobList(final ECSession session) throws EccmdException {
    return _jobs(session, "getJobList", null).listJobs();
  }

  @Override
  public void deleteJobs(final ECSession session, final String[] jobIds) throws EccmdException, IOException {
    // Deletes in the given order, and the first failure stops the loop. Jobs deleted before it
    // stay deleted.
    for (String jobId : jobIds) {
      deleteJob(session, jobId);
    }
  }

  public void deleteJob(final ECSession session, final String jobId) throws EccmdException, IOException {
    try {
      final JobManagement jobs = _jobs(session, "deleteJob", jobId);
      // An unknown id is refused with the same "not found" message as in getJobResult.
      if (JobManagement.getJob(jobId) == null) {
        throw new EccmdException("Job " + jobId + " not found");
      }
      jobs.delete(jobId);
    } catch (DataBaseException e) {
      throw _failure("deleteJob", e);
    }
  }

  // Notifications.

  @Override
  public Notification[] getNotificationList(final ECSession session) throws EccmdException {
    try {
      return _jobs(session, "getNotificationList", null).listNotifications();
    } catch (DataBaseException e) {
      throw _failure("getNotificationList", e);
    }
  }

  private Notification _ownNotification(final ECUser user, final String id) throws EccmdException, DataBaseException {
    // A missing notification and one owned by another user get the same "not found" message. A
    // caller therefore cannot tell another user's notification from one that does not exist.
    final Notification notification = _dataBase.getNotification(id);
    if (notification == null || !user.getName().equals(notification.getECUserName())) {
      throw new EccmdException("Notification " + id + " not found");
    }
    return notification;
  }

  /**
   * Sends notification nid (one of the user's, or granted to the user with notify): the jobs that
   * wait for it get the environment NOTIFICATION_COMMENT, _SERVER, _OID and _DUID and start; gives
   * their count.
   */
  public int sendNotification(final ECSession session, final String comment, final int nid, final String server, final long oid, final long duid)
      throws EccmdException {
    final ECUser user = UserManagement.checkECUser(session, "sendNotification", String.valueOf(nid));
    try {
      // The caller may send when any grant on the notification names them and allows notify.
      final boolean granted = Arrays.stream(_dataBase.getPrivileged(String.valueOf(nid)))
          .anyMatch(p -> p.getNotify() && user.getName().equals(p.getECUserName()));
      // A granted sender skips the ownership check. Anyone else must own the notification.
      final Notification notification = granted ? _dataBase.getNotification(String.valueOf(nid)) : _ownNotification(user, String.valueOf(nid));
      // Entries are separated by ";", so a ";" in the comment is turned into "," to keep it inside
      // one entry, and a null comment becomes empty. A comment "a;b", server "s", oid 1 and duid 2
      // give
      // "NOTIFICATION_COMMENT=a,b;NOTIFICATION_SERVER=s;NOTIFICATION_OID=1;NOTIFICATION_DUID=2".
      return _dataBase.notify(notification.getId(), "NOTIFICATION_COMMENT=" + (comment != null ? comment.replace(';', ',') : "") + ";NOTIFICATION_SERVER="
          + server + ";NOTIFICATION_OID=" + oid + ";NOTIFICATION_DUID=" + duid);
    } catch (DataBaseException e) {
      throw _failure("sendNotification", e);
    }
  }

  /**
   * A new notification of the user (public when defaultNotification); the type and event id are
   * kept in its comment.
   */
  public Notification createNotification(final ECSession session, final String name, final boolean defaultNotification, final String type,
      final String comment, final String eventId) throws EccmdException {
    // The session check gets the notification's name as comment. The new notification is owned by
    // the checked user.
    final ECUser user = UserManagement.checkECUser(session, "createNotification", name);
    final Notification notification = new Notification();
    notification.setName(name);
    notification.setPublic(defaultNotification);
    // Comment "c", type "t" and event id "e" give "c (t e)". With a null event id this becomes "c
    // (t)". With a null type, the comment is kept alone even when an event id is set.
    notification.setComment(comment + (type != null ? " (" + type + (eventId != null ? " " + eventId : "") + ")" : ""));
    notification.setECUserName(user.getName());
    try {
      _dataBase.insert(notification);
      return notification;
    } catch (DataBaseException e) {
      throw _failure("createNotification", e);
    }
  }

  /**
   * Grants a notification of the user's to other users: with subscribers they may subscribe their
   * jobs to it, with notify send it; granting again replaces a user's rights.
   */
  public void grantNotification(final ECSession session, final String notificationId, final ECUser[] privilegeds, final boolean subscribers,
      final boolean notify) throws EccmdException {
    final ECUser user = UserManagement.checkECUser(session, "grantNotification", notificationId);
    try {
      // Only the ownership check matters here: its result is dropped, and a failure stops the call
      // before any grant is written.
      _ownNotification(user, notificationId);
      // Each listed user gets one Privileged row with the same two rights. A database failure
      // partway leaves the rows already inserted in place.
      for (ECUser privileged : privilegeds) {
        final Privileged granted = new Privileged();
        granted.setNotificationId(notificationId);
        granted.setECUserName(privileged.getName());
        granted.setSubscribers(subscribers);
        granted.setNotify(notify);
        _dataBase.insert(granted);
      }
    } catch (DataBaseException e) {
      throw _failure("grantNotification", e);
    }
  }

  /**
   * The users granted a notification of the user's, with their rights.
   */
  public Privileged[] getPrivileged(final ECSession session, final String notificationId) throws EccmdException {
    final ECUser user = UserManagement.checkECUser(session, "getPrivileged", notificationId);
    try {
      // Only the owner of the notification may see who it is granted to.
      _ownNotification(user, notificationId);
      return _dataBase.getPrivileged(notificationId);
    } catch (DataBaseException e) {
      throw _failure("getPrivileged", e);
    }
  }

  /**
   * The jobs that still wait for the user's notification lose it (they show as cleared).
   */
  public void clearNotification(final ECSession session, final String notificationId) throws EccmdException {
    final ECUser user = UserManagement.checkECUser(session, "clearNotification", notificationId);
    try {
      // Subscriptions are cleared by the id of the notification found, after the ownership check.
      _dataBase.clearSubscriptions(_ownNotification(user, notificationId).getId());
    } catch (DataBaseException e) {
      throw _failure("clearNotification", e);
    }
  }

  public void deleteNotification(final ECSession session, final String notificationId) throws EccmdException {
    final ECUser user = UserManagement.checkECUser(session, "deleteNotification", notificationId);
    try {
      // The owner check runs first, and the object it returns is what gets removed.
      _dataBase.remove(_ownNotification(user, notificationId));
    } catch (DataBaseException e) {
      throw _failure("deleteNotification", e);
    }
  }

  // Transfers.

  private TransferManagement _transfers(final ECSession session, final String operation, final String comment) throws EccmdException {
    // Same pattern as _files, but yields the user's TransferManagement.
    return getFromRepository(UserManagement.checkECUser(session, operation, comment), TransferManagement.class);
  }

  @Override
  public String spoolTransfer(final ECSession session, final TransferRequest request) throws EccmdException, IOException {
    try {
      // The request's source path is the comment of the session check.
      return _transfers(session, "spoolTransfer", request.getSource()).spool(request);
    } catch (DataBaseException e) {
      throw _failure("spoolTransfer", e);
    }
  }

  @Override
  public TransferResult getTransferResult(final ECSession session, final String copyId) throws EccmdException {
    try {
      // Every exception is caught here, including a failed session check. _failure still returns
      // an EccmdException unchanged.
      return _transfers(session, "getTransferResult", copyId).get(copyId);
    } catch (Exception e) {
      throw _failure("getTransferResult", e);
    }
  }

  @Override
  public TransferResult[] getTransferList(final ECSession session) throws EccmdException {
    try {
      return _transfers(session, "getTransferList", null).list();
    } catch (Exception e) {
      throw _failure("getTransferList", e);
    }
  }

  @Override
  public void deleteTransfers(final ECSession session, final String[] copyIds) throws EccmdException, IOException {
    // Deletes in order and stops at the first failure. Transfers already deleted stay deleted.
    for (String copyId : copyIds) {
      deleteTransfer(session, copyId);
    }
  }

  public void deleteTransfer(final ECSession session, final String copyId) throws EccmdException, IOException {
    try {
      _transfers(session, "deleteTransfer", copyId).delete(copyId);
    } catch (DataBaseException e) {
      throw _failure("deleteTransfer", e);
    }
  }

  @Override
  public void retryTransfers(final ECSession session, final String[] copyIds, final String remote, final String gateway, final String target,
      final Boolean keep, final Long notBefore, final String options) throws EccmdException, IOException {
    // The session is checked once, with no comment, and the same user's TransferManagement serves
    // every id.
    final TransferManagement transfers = _transfers(session, "retryTransfer", null);
    try {
      for (String copyId : copyIds) {
        // Each transfer keeps its own source (null is passed). The remote argument fills the same
        // slot that retryTransfer fills with its destination.
        transfers.retry(copyId, null, target, remote, keep, notBefore, gateway, options);
      }
    } catch (DataBaseException e) {
      throw _failure("retryTransfer", e);
    }
  }

  /**
   * Spools a transfer again; null arguments keep the transfer's settings.
   */
  public void retryTransfer(final ECSession session, final String copyId, final String source, final String target, final String destination,
      final Boolean keep, final Long notBefore, final String gateway) throws EccmdException, IOException {
    try {
      // No options are passed, unlike retryTransfers.
      _transfers(session, "retryTransfer", copyId).retry(copyId, source, target, destination, keep, notBefore, gateway, null);
    } catch (DataBaseException e) {
      throw _failure("retryTransfer", e);
    }
  }

  // The gateways' data, through the DataAccess.

  private DataAccess _access(final ECSession session, final String operation) throws EccmdException, IOException {
    // Only the session is checked. The call then goes to the gateways' DataAccess, which is looked
    // up afresh each time.
    UserManagement.checkECSession(session, operation, null);
    return getDataAccess();
  }

  public boolean removeSocketHandler(final ECSession session, final String system, final String host, final int port) throws EccmdException, IOException {
    // The user given to the gateways is always the session's own login, never one named by the
    // caller.
    return _access(session, "removeSocketHandler").removeSocketHandler(system, session.getECUserName(), host, port);
  }

  public MSUser getAssociation(final ECSession session, final String requester, final String name) throws EccmdException, DataBaseException, IOException {
    return _access(session, "getAssociation").getAssociation(requester, name);
  }

  public void deleteAssociation(final ECSession session, final String requester, final String name) throws EccmdException, DataBaseException, IOException {
    _access(session, "deleteAssociation").deleteAssociation(requester, name);
  }

  public MSUser[] getAssociationList(final ECSession session, final String requester, final String system)
      throws EccmdException, DataBaseException, IOException {
    return _access(session, "getAssociationList").getAssociationList(requester, system);
  }

  public ECUser[] getECUserDetails(final ECSession session, final String requester, final String name) throws EccmdException, DataBaseException, IOException {
    return _access(session, "getECUserDetails").getECUserDetails(requester, name);
  }

  public void updateAssociation(final ECSession session, final String requester, final MSUser user, final String name)
      throws EccmdException, DataBaseException, IOException {
    _access(session, "updateAssociation").updateAssociation(requester, user, name);
  }

  public void insertAssociation(final ECSession session, final String requester, final MSUser user, final String name)
      throws EccmdException, DataBaseException, IOException {
    _access(session, "insertAssociation").insertAssociation(requester, user, name);
  }

  public ECtransDestination getECtransDestination(final ECSession session, final String requester, final String name)
      throws EccmdException, DataBaseException, IOException {
    return _access(session, "getECtransDestination").getECtransDestination(requester, name);
  }

  public ECtransDestination[] getECtransDestinationList(final ECSession session, final String requester)
      throws EccmdException, DataBaseException, IOException {
    return _access(session, "getECtransDestinationList").getECtransDestinationList(requester);
  }

  public Gateway[] getGatewayList(final ECSession session) throws EccmdException, DataBaseException {
    // A failed lookup or remote call is turned by _failure into an EccmdException carrying its
    // message. A DataBaseException passes unchanged.
    try {
      return _access(session, "getGatewayList").getGatewayList();
    } catch (IOException e) {
      throw _failure("getGatewayList", e);
    }
  }

  public Gateway getGateway(final ECSession session, final String name) throws EccmdException, DataBaseException {
    // As in getGatewayList, an IOException becomes an EccmdException while a DataBaseException
    // passes through.
    try {
      return _access(session, "getGateway").getGateway(name);
    } catch (IOException e) {
      throw _failure("getGateway", e);
    }
  }
}
