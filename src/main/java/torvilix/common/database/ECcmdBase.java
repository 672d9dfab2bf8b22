package torvilix.common.database;

import java.security.SecureRandom;
import java.sql.Date;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Time;
import java.text.ParseException;
import java.util.Arrays;
import java.util.HexFormat;
import java.util.Hashtable;
import java.util.List;
import java.util.Vector;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * The daemon's queries and writes: sessions, operations and permissions, jobs with their spools,
 * steps, queues, modules and subscriptions, and transfers. insert(x, true) lets the database
 * choose the id (a random token for a session) and sets it in x; insert(x, false) keeps the one x
 * holds. The methods that declare no exception log a database error and give nothing.
 */
public class ECcmdBase extends DataBase {
  private static final Logger _log = LogManager.getLogger(ECcmdBase.class);
  private static final SecureRandom _random = new SecureRandom();

  private static final String _JOBS = "SELECT * FROM JOB J JOIN SPOOL S ON J.SPO_ID = S.SPO_ID LEFT JOIN ECUSER U ON S.ECU_NAME = U.ECU_NAME"
      + " LEFT JOIN JOB_QUEUE Q ON J.JQU_NAME = Q.JQU_NAME LEFT JOIN JOB_MODULE M ON Q.JMO_NAME = M.JMO_NAME ";
  private static final String _TRANSFERS = "SELECT * FROM TRANSFER T JOIN SPOOL S ON T.SPO_ID = S.SPO_ID LEFT JOIN ECUSER U ON S.ECU_NAME = U.ECU_NAME ";
  private static final String _QUEUES = "SELECT * FROM JOB_QUEUE Q LEFT JOIN JOB_MODULE M ON Q.JMO_NAME = M.JMO_NAME ";
  private static final String _SUBSCRIPTIONS = "SELECT * FROM SUBSCRIPTION B LEFT JOIN NOTIFICATION N ON B.NOT_ID = N.NOT_ID"
      + " LEFT JOIN RECEPTION R ON B.REC_ID = R.REC_ID ";

  private static final String[] _SPOOL = { "SPO_STATUS", "SPO_COMMENT", "SPO_START_DATE", "SPO_START_TIME", "SPO_EXPIRY_DATE",
      "SPO_EXPIRY_TIME", "SPO_DELETED", "SPO_RETRY_DONE", "SPO_RETRY_COUNT", "SPO_RETRY_FREQUENCY", "SPO_MAXIMUM_DURATION", "ECU_NAME",
      "SPO_USER_MAIL", "SPO_MAIL_ON_START", "SPO_MAIL_ON_END", "SPO_MAIL_ON_ERROR", "SPO_MAIL_ON_RETRY", "SPO_PRIORITY" };
  private static final String[] _JOB = { "JOB_NAME", "JOB_INPUT", "JOB_OUTPUT", "JOB_ERROR", "SPO_ID", "JQU_NAME", "JOB_REAL_ID",
      "JOB_ERR_TO_OUT", "JOB_DIRECTIVES", "JOB_MANAGE", "JOB_COMPLETE", "JOB_MAN_PAGE", "JOB_INITIAL_JOB_ID", "JOB_RETRY_COUNT",
      "JOB_RETRY_FREQUENCY" };
  private static final String[] _STEP = { "JOB_ID", "JST_REAL_ID", "JST_STATUS", "JST_MAIL_ON_START", "JST_MAIL_ON_END",
      "JST_MAIL_ON_ERROR", "JST_USER_MAIL", "JST_OUTPUT", "JST_ERROR" };
  private static final String[] _TRANSFER = { "SPO_ID", "TRA_GATEWAY", "TRA_REMOTE", "TRA_SOURCE", "TRA_TARGET", "TRA_ORIGINAL",
      "TRA_IF_TARGET_EXIST", "TRA_DELETE_ORIGINAL", "TRA_KEEP_IN_SPOOL", "TRA_MAXIMUM_DURATION" };
  private static final String[] _SUBSCRIPTION = { "JOB_ID", "NOT_ID", "REC_ID", "SUB_PERIODIC", "SUB_RENEWED" };
  private static final String[] _SESSION = { "ECU_NAME", "ECS_DATE", "ECS_TIME", "ECS_PROFILE", "ECS_ROOT", "ECS_COMMENT" };

  public ECcmdBase() throws DataBaseException {
    super();
  }

  // Row values, in the order of the column lists above.

  private static Object[] _values(Spool s) {
    return new Object[] { s.getStatus(), s.getComment(), s.getStartDate(), s.getStartTime(), s.getExpiryDate(), s.getExpiryTime(),
        s.getDeleted(), s.getRetryDone(), s.getRetryCount(), s.getRetryFrequency(), s.getMaximumDuration(),
        s.getECUserName() != null || s.getECUser() == null ? s.getECUserName() : s.getECUser().getName(), s.getUserMail(),
        s.getMailOnStart(), s.getMailOnEnd(), s.getMailOnError(), s.getMailOnRetry(), s.getPriority() };
  }

  private static Object[] _values(Job j) {
    return new Object[] { j.getName(), j.getInput(), j.getOutput(), j.getError(), j.getSpool() != null ? j.getSpool().getId() : j.getSpoolId(),
        j.getJobQueueName() != null || j.getJobQueue() == null ? j.getJobQueueName() : j.getJobQueue().getName(), j.getRealId(),
        j.getErrToOut(), j.getDirectives(), j.getManage(), j.getComplete(), j.getManPage(), j.getInitialJobId(), j.getRetryCount(),
        j.getRetryFrequency() };
  }

  private static Object[] _values(JobStep s) {
    return new Object[] { s.getJob() != null ? s.getJob().getId() : s.getJobId(), s.getRealId(), s.getStatus(), s.getMailOnStart(),
        s.getMailOnEnd(), s.getMailOnError(), s.getUserMail(), s.getOutput(), s.getError() };
  }

  private static Object[] _values(Transfer t) {
    return new Object[] { t.getSpool() != null ? t.getSpool().getId() : t.getSpoolId(), t.getGateway(), t.getRemote(), t.getSource(),
        t.getTarget(), t.getOriginal(), t.getIfTargetExist(), t.getDeleteOriginal(), t.getKeepInSpool(), t.getMaximumDuration() };
  }

  private static Object[] _values(Subscription s) {
    return new Object[] { s.getJob() != null ? s.getJob().getId() : s.getJobId(), s.getNotificationId(), s.getReceptionId(),
        s.getPeriodic(), s.getRenewed() };
  }

  private static Object[] _values(ECSession s) {
    final long now = getTime();
    return new Object[] { s.getECUserName(), s.getDate() == null ? new Date(now) : s.getDate(),
        s.getTime() == null ? new Time(now) : s.getTime(), s.getProfile(), s.getRoot(), s.getComment() };
  }

  /**
   * The key column or value first (insert(x, false)).
   */
  private static <T> T[] _with(T first, T[] rest) {
    final T[] all = Arrays.copyOf(rest, rest.length + 1);
    System.arraycopy(rest, 0, all, 1, rest.length);
    all[0] = first;
    return all;
  }

  /**
   * Inserts a row under a generated id, or under id; gives the id.
   */
  private int _insert(String table, String key, String[] columns, Object[] values, boolean generate, int id) throws DataBaseException {
    if (generate) {
      return _insert(table, columns, values);
    }
    _insert(table, _with(key, columns), _with(id, values));
    return id;
  }

  // Row mappers.

  private static Spool _toSpool(ResultSet rs) throws SQLException {
    final Spool s = new Spool();
    s.setId(rs.getInt("SPO_ID"));
    s.setStatus(rs.getString("SPO_STATUS"));
    s.setComment(rs.getString("SPO_COMMENT"));
    s.setStartDate(rs.getDate("SPO_START_DATE"));
    s.setStartTime(rs.getTime("SPO_START_TIME"));
    s.setExpiryDate(rs.getDate("SPO_EXPIRY_DATE"));
    s.setExpiryTime(rs.getTime("SPO_EXPIRY_TIME"));
    s.setDeleted(rs.getBoolean("SPO_DELETED"));
    s.setRetryDone(rs.getInt("SPO_RETRY_DONE"));
    s.setRetryCount(rs.getInt("SPO_RETRY_COUNT"));
    s.setRetryFrequency(rs.getInt("SPO_RETRY_FREQUENCY"));
    s.setMaximumDuration(rs.getLong("SPO_MAXIMUM_DURATION"));
    s.setECUserName(rs.getString("ECU_NAME"));
    s.setECUser(rs.getObject("ECU_UID") == null ? null : _toECUser(rs));
    s.setUserMail(rs.getString("SPO_USER_MAIL"));
    s.setMailOnStart(rs.getBoolean("SPO_MAIL_ON_START"));
    s.setMailOnEnd(rs.getBoolean("SPO_MAIL_ON_END"));
    s.setMailOnError(rs.getBoolean("SPO_MAIL_ON_ERROR"));
    s.setMailOnRetry(rs.getBoolean("SPO_MAIL_ON_RETRY"));
    s.setPriority(rs.getInt("SPO_PRIORITY"));
    return s;
  }

  private static JobQueue _toJobQueue(ResultSet rs) throws SQLException {
    final JobQueue q = new JobQueue();
    q.setName(rs.getString("JQU_NAME"));
    q.setHost(rs.getString("JQU_HOST"));
    q.setComment(rs.getString("JQU_COMMENT"));
    q.setActive(rs.getBoolean("JQU_ACTIVE"));
    q.setMail(rs.getString("JQU_MAIL"));
    q.setJobModuleName(rs.getString("JMO_NAME"));
    q.setJobModule(rs.getString("JMO_CLASSE") == null ? null : _toJobModule(rs));
    return q;
  }

  private static JobModule _toJobModule(ResultSet rs) throws SQLException {
    final JobModule m = new JobModule();
    m.setName(rs.getString("JMO_NAME"));
    m.setClasse(rs.getString("JMO_CLASSE"));
    m.setArchive(rs.getString("JMO_ARCHIVE"));
    return m;
  }

  private static Job _toJob(ResultSet rs) throws SQLException {
    final Job j = new Job();
    j.setId(rs.getInt("JOB_ID"));
    j.setName(rs.getString("JOB_NAME"));
    j.setInput(rs.getString("JOB_INPUT"));
    j.setOutput(rs.getString("JOB_OUTPUT"));
    j.setError(rs.getString("JOB_ERROR"));
    j.setSpoolId(rs.getInt("SPO_ID"));
    j.setSpool(_toSpool(rs));
    j.setJobQueueName(rs.getString("JQU_NAME"));
    j.setJobQueue(rs.getObject("JQU_ACTIVE") == null ? null : _toJobQueue(rs));
    j.setRealId(rs.getString("JOB_REAL_ID"));
    j.setErrToOut(rs.getBoolean("JOB_ERR_TO_OUT"));
    j.setDirectives(rs.getBoolean("JOB_DIRECTIVES"));
    j.setManage(rs.getBoolean("JOB_MANAGE"));
    j.setComplete(rs.getBoolean("JOB_COMPLETE"));
    j.setManPage(rs.getString("JOB_MAN_PAGE"));
    j.setInitialJobId((Integer) rs.getObject("JOB_INITIAL_JOB_ID"));
    j.setRetryCount(rs.getInt("JOB_RETRY_COUNT"));
    j.setRetryFrequency(rs.getInt("JOB_RETRY_FREQUENCY"));
    return j;
  }

  private static JobStep _toJobStep(ResultSet rs) throws SQLException {
    final JobStep s = new JobStep();
    s.setId(rs.getInt("JST_ID"));
    s.setJobId(rs.getInt("JOB_ID"));
    s.setRealId(rs.getString("JST_REAL_ID"));
    s.setStatus(rs.getString("JST_STATUS"));
    s.setMailOnStart(rs.getBoolean("JST_MAIL_ON_START"));
    s.setMailOnEnd(rs.getBoolean("JST_MAIL_ON_END"));
    s.setMailOnError(rs.getBoolean("JST_MAIL_ON_ERROR"));
    s.setUserMail(rs.getString("JST_USER_MAIL"));
    s.setOutput(rs.getString("JST_OUTPUT"));
    s.setError(rs.getString("JST_ERROR"));
    return s;
  }

  private static Transfer _toTransfer(ResultSet rs) throws SQLException {
    final Transfer t = new Transfer();
    t.setId(rs.getInt("TRA_ID"));
    t.setSpoolId(rs.getInt("SPO_ID"));
    t.setSpool(_toSpool(rs));
    t.setGateway(rs.getString("TRA_GATEWAY"));
    t.setRemote(rs.getString("TRA_REMOTE"));
    t.setSource(rs.getString("TRA_SOURCE"));
    t.setTarget(rs.getString("TRA_TARGET"));
    t.setOriginal(rs.getString("TRA_ORIGINAL"));
    t.setIfTargetExist(rs.getInt("TRA_IF_TARGET_EXIST"));
    t.setDeleteOriginal(rs.getBoolean("TRA_DELETE_ORIGINAL"));
    t.setKeepInSpool(rs.getInt("TRA_KEEP_IN_SPOOL"));
    t.setMaximumDuration(rs.getLong("TRA_MAXIMUM_DURATION"));
    return t;
  }

  private static Notification _toNotification(ResultSet rs) throws SQLException {
    final Notification n = new Notification();
    n.setId(rs.getString("NOT_ID"));
    n.setName(rs.getString("NOT_NAME"));
    n.setComment(rs.getString("NOT_COMMENT"));
    n.setPublic(rs.getBoolean("NOT_PUBLIC"));
    n.setECUserName(rs.getString("ECU_NAME"));
    return n;
  }

  private static Privileged _toPrivileged(ResultSet rs) throws SQLException {
    final Privileged p = new Privileged();
    p.setNotificationId(rs.getString("NOT_ID"));
    p.setECUserName(rs.getString("ECU_NAME"));
    p.setSubscribers(rs.getBoolean("PRI_SUBSCRIBERS"));
    p.setNotify(rs.getBoolean("PRI_NOTIFY"));
    return p;
  }

  private static Subscription _toSubscription(ResultSet rs) throws SQLException {
    final Subscription s = new Subscription();
    s.setId(rs.getInt("SUB_ID"));
    s.setJobId(rs.getInt("JOB_ID"));
    s.setNotificationId(rs.getString("NOT_ID"));
    s.setNotification(rs.getObject("NOT_PUBLIC") == null ? null : _toNotification(rs));
    s.setReceptionId(rs.getString("REC_ID"));
    s.setReception(rs.getObject("REC_ENVIRONMENT") == null ? null : ServiceBase._toReception(rs));
    s.setPeriodic(rs.getBoolean("SUB_PERIODIC"));
    s.setRenewed(rs.getBoolean("SUB_RENEWED"));
    return s;
  }

  private static Operation _toOperation(ResultSet rs) throws SQLException {
    final Operation o = new Operation();
    o.setName(rs.getString("OPE_NAME"));
    o.setValidity(rs.getInt("OPE_VALIDITY"));
    o.setComment(rs.getString("OPE_COMMENT"));
    return o;
  }

  private static Permission _toPermission(ResultSet rs) throws SQLException {
    final Permission p = new Permission();
    p.setECUserName(rs.getString("ECU_NAME"));
    p.setOperationName(rs.getString("OPE_NAME"));
    p.setValidity(rs.getInt("PER_VALIDITY"));
    return p;
  }

  private static String _id(ResultSet rs) throws SQLException {
    return rs.getString(1);
  }

  /**
   * A query whose failure is logged and gives the empty value.
   */
  private interface Quiet<T> {
    T get() throws DataBaseException;
  }

  private static <T> T _quiet(Quiet<T> query, T empty) {
    try {
      return query.get();
    } catch (DataBaseException e) {
      _log.warn("Database", e);
      return empty;
    }
  }

  /**
   * Whether the spool of a job or transfer has started (its start date is past).
   */
  private static boolean _isDue(Spool spool) {
    try {
      return getTime(spool.getStartDate(), spool.getStartTime()) <= getTime();
    } catch (ParseException e) {
      return true;
    }
  }

  // Sessions, operations and permissions.

  /**
   * Inserts a session; with generate, under a new random token set in the session.
   */
  public void insert(ECSession session, boolean generate) throws DataBaseException {
    if (generate) {
      final byte[] token = new byte[24];
      _random.nextBytes(token);
      session.setToken(HexFormat.of().formatHex(token));
    }
    _insert("ECSESSION", _with("ECS_TOKEN", _SESSION), _with(session.getToken(), _values(session)));
  }

  public void remove(ECSession session) throws DataBaseException {
    _execute("DELETE FROM ECSESSION WHERE ECS_TOKEN = ?", session.getToken());
  }

  /**
   * The operation of a name, or null.
   */
  public Operation getOperationObject(String name) {
    return _quiet(() -> _first(ECcmdBase::_toOperation, "SELECT * FROM OPERATION WHERE OPE_NAME = ?", name), null);
  }

  /**
   * Every operation, new objects at each call.
   */
  public Operation[] getOperationArray() throws DataBaseException {
    return _query(ECcmdBase::_toOperation, "SELECT * FROM OPERATION ORDER BY OPE_NAME").toArray(new Operation[0]);
  }

  /**
   * The permission of a user for an operation, or null.
   */
  public Permission getPermissionObject(String user, String operation) {
    return _quiet(() -> _first(ECcmdBase::_toPermission, "SELECT * FROM PERMISSION WHERE ECU_NAME = ? AND OPE_NAME = ?", user, operation),
        null);
  }

  public Permission[] getPermissions(ECUser user) throws DataBaseException {
    return _query(ECcmdBase::_toPermission, "SELECT * FROM PERMISSION WHERE ECU_NAME = ?", user.getName()).toArray(new Permission[0]);
  }

  // Jobs.

  /**
   * The job of an id, with its spool, queue and module, or null.
   */
  public Job getJob(String id) throws DataBaseException {
    return _first(ECcmdBase::_toJob, _JOBS + "WHERE J.JOB_ID = ?", id);
  }

  public Job getJob(int id) throws DataBaseException {
    return getJob(String.valueOf(id));
  }

  /**
   * The job a batch module (an instance of the class of its queue's module) knows under realId,
   * or null.
   */
  public Job getJob(Object jobInterface, String realId) throws DataBaseException {
    return _first(ECcmdBase::_toJob, _JOBS + "WHERE J.JOB_REAL_ID = ? AND M.JMO_CLASSE = ? ORDER BY J.JOB_ID DESC", realId,
        jobInterface.getClass().getName());
  }

  /**
   * The jobs of a user, the deleted ones left out.
   */
  public Job[] getJobs(String user) throws DataBaseException {
    return _query(ECcmdBase::_toJob, _JOBS + "WHERE S.ECU_NAME = ? AND NOT S.SPO_DELETED ORDER BY J.JOB_ID", user).toArray(new Job[0]);
  }

  /**
   * Every job of a user, the deleted ones included.
   */
  public Job[] getJobsWithExceptions(String user) throws DataBaseException {
    return _query(ECcmdBase::_toJob, _JOBS + "WHERE S.ECU_NAME = ? ORDER BY J.JOB_ID", user).toArray(new Job[0]);
  }

  /**
   * The jobs to submit or follow: not deleted, and either WAIT or EXEC, or INIT or RETR once their
   * start is past and no subscription still waits for its notification.
   */
  public Job[] getActiveJobs() {
    return _quiet(() -> _query(ECcmdBase::_toJob, _JOBS + "WHERE NOT S.SPO_DELETED AND (S.SPO_STATUS IN ('WAIT', 'EXEC') OR"
        + " (S.SPO_STATUS IN ('INIT', 'RETR') AND NOT EXISTS (SELECT 1 FROM SUBSCRIPTION B WHERE B.JOB_ID = J.JOB_ID AND B.REC_ID IS NULL)))"
        + " ORDER BY J.JOB_ID").stream().filter(j -> !j.getSpool().getStatus().matches("INIT|RETR") || _isDue(j.getSpool()))
        .toArray(Job[]::new), new Job[0]);
  }

  /**
   * The count of jobs (not deleted) of a queue in a status.
   */
  public int getJobsCountInState(String queue, String status) {
    return _quiet(() -> _first(rs -> rs.getInt(1), "SELECT COUNT(*) FROM JOB J JOIN SPOOL S ON J.SPO_ID = S.SPO_ID"
        + " WHERE J.JQU_NAME = ? AND S.SPO_STATUS = ? AND NOT S.SPO_DELETED", queue, status), 0);
  }

  /**
   * The ids of the jobs (not deleted) whose expiry date is past.
   */
  public String[] getExpiredJobIds() {
    return _quiet(() -> _query(ECcmdBase::_toJob, _JOBS + "WHERE NOT S.SPO_DELETED AND S.SPO_EXPIRY_DATE IS NOT NULL ORDER BY J.JOB_ID")
        .stream().filter(j -> {
          try {
            return getTime(j.getSpool().getExpiryDate(), j.getSpool().getExpiryTime()) < getTime();
          } catch (ParseException e) {
            return false;
          }
        }).map(j -> String.valueOf(j.getId())).toArray(String[]::new), new String[0]);
  }

  /**
   * The ids of the jobs (not deleted) with a periodic subscription whose notification has come and
   * that is not renewed yet.
   */
  public String[] getJobsToRenew() {
    return _ids("B.REC_ID IS NOT NULL");
  }

  /**
   * The ids of the jobs (not deleted) with a periodic subscription, not renewed, to a public
   * notification.
   */
  public String[] getJobsToBackup() {
    return _ids("EXISTS (SELECT 1 FROM NOTIFICATION N WHERE N.NOT_ID = B.NOT_ID AND N.NOT_PUBLIC)");
  }

  private String[] _ids(String condition) {
    return _quiet(() -> _query(ECcmdBase::_id, "SELECT DISTINCT J.JOB_ID FROM JOB J JOIN SPOOL S ON J.SPO_ID = S.SPO_ID"
        + " JOIN SUBSCRIPTION B ON B.JOB_ID = J.JOB_ID WHERE NOT S.SPO_DELETED AND B.SUB_PERIODIC AND NOT B.SUB_RENEWED AND " + condition
        + " ORDER BY J.JOB_ID").toArray(new String[0]), new String[0]);
  }

  public void insert(Job job, boolean generate) throws DataBaseException {
    job.setId(_insert("JOB", "JOB_ID", _JOB, _values(job), generate, job.getId()));
  }

  /**
   * Saves a job and its spool.
   */
  public void update(Job job) throws DataBaseException {
    _updateOne("JOB", _JOB, _values(job), "JOB_ID", job.getId());
    if (job.getSpool() != null) {
      update(job.getSpool());
    }
  }

  /**
   * Removes a job with its steps and subscriptions (not its spool).
   */
  public void remove(Job job) throws DataBaseException {
    removeSteps(job.getId());
    _execute("DELETE FROM SUBSCRIPTION WHERE JOB_ID = ?", job.getId());
    _execute("DELETE FROM JOB WHERE JOB_ID = ?", job.getId());
  }

  // Spools.

  /**
   * The spool of an id, or null.
   */
  public Spool getSpool(int id) throws DataBaseException {
    return _first(ECcmdBase::_toSpool, "SELECT * FROM SPOOL S LEFT JOIN ECUSER U ON S.ECU_NAME = U.ECU_NAME WHERE S.SPO_ID = ?", id);
  }

  public void insert(Spool spool, boolean generate) throws DataBaseException {
    spool.setId(_insert("SPOOL", "SPO_ID", _SPOOL, _values(spool), generate, spool.getId()));
  }

  public void update(Spool spool) throws DataBaseException {
    _updateOne("SPOOL", _SPOOL, _values(spool), "SPO_ID", spool.getId());
  }

  /**
   * Saves a spool if its row is still there; tells whether it was.
   */
  public boolean tryUpdate(Spool spool) throws DataBaseException {
    return _update("SPOOL", _SPOOL, _values(spool), "SPO_ID", spool.getId()) > 0;
  }

  public void remove(Spool spool) throws DataBaseException {
    _execute("DELETE FROM SPOOL WHERE SPO_ID = ?", spool.getId());
  }

  // Steps.

  /**
   * The steps of a job, by their real id.
   */
  public JobStep[] getJobSteps(Job job) throws DataBaseException {
    final List<JobStep> steps = _query(ECcmdBase::_toJobStep, "SELECT * FROM JOB_STEP WHERE JOB_ID = ? ORDER BY JST_REAL_ID, JST_ID",
        job.getId());
    steps.forEach(s -> s.setJob(job));
    return steps.toArray(new JobStep[0]);
  }

  /**
   * The step of an id, with its job, or null.
   */
  public JobStep getJobStep(String id) throws DataBaseException {
    final JobStep step = _first(ECcmdBase::_toJobStep, "SELECT * FROM JOB_STEP WHERE JST_ID = ?", id);
    if (step != null) {
      step.setJob(getJob(step.getJobId()));
    }
    return step;
  }

  /**
   * The step of a job with a real id, or null.
   */
  public JobStep getJobStep(Job job, int realId) throws DataBaseException {
    final JobStep step = _first(ECcmdBase::_toJobStep, "SELECT * FROM JOB_STEP WHERE JOB_ID = ? AND JST_REAL_ID = ? ORDER BY JST_ID",
        job.getId(), realId);
    if (step != null) {
      step.setJob(job);
    }
    return step;
  }

  public int getJobStepCount(Job job) {
    return _quiet(() -> _first(rs -> rs.getInt(1), "SELECT COUNT(*) FROM JOB_STEP WHERE JOB_ID = ?", job.getId()), 0);
  }

  /**
   * Whether every step of a job is DONE or STOP.
   */
  public boolean allJobStepCompleted(Job job) {
    return _quiet(() -> _first(rs -> rs.getInt(1), "SELECT COUNT(*) FROM JOB_STEP WHERE JOB_ID = ? AND"
        + " (JST_STATUS IS NULL OR JST_STATUS NOT IN ('DONE', 'STOP'))", job.getId()), 1) == 0;
  }

  public void insert(JobStep step, boolean generate) throws DataBaseException {
    step.setId(_insert("JOB_STEP", "JST_ID", _STEP, _values(step), generate, step.getId()));
  }

  public void update(JobStep step) throws DataBaseException {
    _updateOne("JOB_STEP", _STEP, _values(step), "JST_ID", step.getId());
  }

  public void remove(JobStep step) throws DataBaseException {
    _execute("DELETE FROM JOB_STEP WHERE JST_ID = ?", step.getId());
  }

  public void removeSteps(int jobId) throws DataBaseException {
    _execute("DELETE FROM JOB_STEP WHERE JOB_ID = ?", jobId);
  }

  // Queues and modules.

  /**
   * The queue of a name, with its module; an unknown one is an error.
   */
  public JobQueue getJobQueue(String name) throws DataBaseException {
    final JobQueue queue = _first(ECcmdBase::_toJobQueue, _QUEUES + "WHERE Q.JQU_NAME = ?", name);
    if (queue == null) {
      throw new DataBaseException("Queue " + name + " not found");
    }
    return queue;
  }

  public JobQueue[] getJobQueues() throws DataBaseException {
    return _query(ECcmdBase::_toJobQueue, _QUEUES + "ORDER BY Q.JQU_NAME").toArray(new JobQueue[0]);
  }

  public JobQueue[] getJobQueueArray() {
    return _quiet(this::getJobQueues, new JobQueue[0]);
  }

  public JobModule[] getJobModuleArray() {
    return _quiet(() -> _query(ECcmdBase::_toJobModule, "SELECT * FROM JOB_MODULE ORDER BY JMO_NAME").toArray(new JobModule[0]),
        new JobModule[0]);
  }

  // Notifications and subscriptions.

  /**
   * The notification of an id, or null.
   */
  public Notification getNotification(String id) throws DataBaseException {
    return _first(ECcmdBase::_toNotification, "SELECT * FROM NOTIFICATION WHERE NOT_ID = ?", id);
  }

  /**
   * The notifications a user may subscribe to: the public ones, the user's own and those granted to
   * the user with subscribers.
   */
  public Notification[] getNotifications(ECUser user) throws DataBaseException {
    return _query(ECcmdBase::_toNotification, "SELECT * FROM NOTIFICATION WHERE NOT_PUBLIC OR ECU_NAME = ? OR NOT_ID IN"
        + " (SELECT NOT_ID FROM PRIVILEGED WHERE ECU_NAME = ? AND PRI_SUBSCRIBERS) ORDER BY NOT_NAME", user.getName(), user.getName())
        .toArray(new Notification[0]);
  }

  /**
   * The subscriptions of a job, with their notification and reception.
   */
  public Subscription[] getSubscriptions(Job job) throws DataBaseException {
    final List<Subscription> list = _query(ECcmdBase::_toSubscription, _SUBSCRIPTIONS + "WHERE B.JOB_ID = ? ORDER BY B.SUB_ID", job.getId());
    list.forEach(s -> s.setJob(job));
    return list.toArray(new Subscription[0]);
  }

  /**
   * The subscriptions of a user's jobs, by job id.
   */
  public Hashtable<String, Vector<Subscription>> getSubscriptions(String user) throws DataBaseException {
    final Hashtable<String, Vector<Subscription>> result = new Hashtable<>();
    for (final Subscription s : _query(ECcmdBase::_toSubscription, _SUBSCRIPTIONS + "WHERE B.JOB_ID IN (SELECT J.JOB_ID FROM JOB J"
        + " JOIN SPOOL S ON J.SPO_ID = S.SPO_ID WHERE S.ECU_NAME = ?) ORDER BY B.SUB_ID", user)) {
      result.computeIfAbsent(String.valueOf(s.getJobId()), k -> new Vector<>()).add(s);
    }
    return result;
  }

  public void insert(Subscription subscription, boolean generate) throws DataBaseException {
    subscription.setId(_insert("SUBSCRIPTION", "SUB_ID", _SUBSCRIPTION, _values(subscription), generate, subscription.getId()));
  }

  public void update(Subscription subscription) throws DataBaseException {
    _updateOne("SUBSCRIPTION", _SUBSCRIPTION, _values(subscription), "SUB_ID", subscription.getId());
  }

  // Transfers.

  /**
   * The transfer of an id, with its spool, or null.
   */
  public Transfer getTransfer(String id) throws DataBaseException {
    return _first(ECcmdBase::_toTransfer, _TRANSFERS + "WHERE T.TRA_ID = ?", id);
  }

  /**
   * Every transfer of a user, the deleted ones included.
   */
  public Transfer[] getTransfersWithExceptions(String user) throws DataBaseException {
    return _query(ECcmdBase::_toTransfer, _TRANSFERS + "WHERE S.ECU_NAME = ? ORDER BY T.TRA_ID", user).toArray(new Transfer[0]);
  }

  /**
   * The ids of a user's transfers (not deleted) of the input, output or error of a job (source
   * ending with /job.i, .o or .e and the job id).
   */
  public String[] getTransferIdsForJob(String jobId, String user) throws DataBaseException {
    return _query(ECcmdBase::_id, "SELECT T.TRA_ID FROM TRANSFER T JOIN SPOOL S ON T.SPO_ID = S.SPO_ID WHERE S.ECU_NAME = ?"
        + " AND NOT S.SPO_DELETED AND (T.TRA_SOURCE LIKE ? OR T.TRA_SOURCE LIKE ? OR T.TRA_SOURCE LIKE ?) ORDER BY T.TRA_ID", user,
        "%/job.i" + jobId, "%/job.o" + jobId, "%/job.e" + jobId).toArray(new String[0]);
  }

  public void insert(Transfer transfer, boolean generate) throws DataBaseException {
    transfer.setId(_insert("TRANSFER", "TRA_ID", _TRANSFER, _values(transfer), generate, transfer.getId()));
  }

  /**
   * Saves a transfer and its spool.
   */
  public void update(Transfer transfer) throws DataBaseException {
    _updateOne("TRANSFER", _TRANSFER, _values(transfer), "TRA_ID", transfer.getId());
    update(transfer.getSpool());
  }

  /**
   * The transfers of a user, the deleted ones left out.
   */
  public Transfer[] getTransfers(String user) throws DataBaseException {
    return _query(ECcmdBase::_toTransfer, _TRANSFERS + "WHERE S.ECU_NAME = ? AND NOT S.SPO_DELETED ORDER BY T.TRA_ID", user)
        .toArray(new Transfer[0]);
  }

  /**
   * At most count transfers (not deleted) to init or send: INIT, WAIT and RETR whose start is past;
   * the highest priority (0, the lowest number) first.
   */
  public Transfer[] getInitOrWaitTransfers(int count) {
    return _quiet(() -> _query(ECcmdBase::_toTransfer, _TRANSFERS + "WHERE NOT S.SPO_DELETED AND S.SPO_STATUS IN ('INIT', 'WAIT', 'RETR')"
        + " ORDER BY S.SPO_PRIORITY, T.TRA_ID").stream().filter(t -> _isDue(t.getSpool()))
        .limit(count).toArray(Transfer[]::new), new Transfer[0]);
  }

  /**
   * Transfers left sending (EXEC) are made WAIT again; gives their count.
   */
  public int markInterruptedTransfers() {
    return _quiet(() -> _execute("UPDATE SPOOL SET SPO_STATUS = 'WAIT' WHERE SPO_STATUS = 'EXEC' AND SPO_ID IN (SELECT SPO_ID FROM TRANSFER)"), 0);
  }

  // Notifications (continued).

  /**
   * Inserts a notification under a new number id, set in it.
   */
  public void insert(Notification notification) throws DataBaseException {
    notification.setId(_first(ECcmdBase::_id, "SELECT NEXT VALUE FOR NOTIFICATION_SEQ"));
    _insert("NOTIFICATION", new String[] { "NOT_ID", "NOT_NAME", "NOT_COMMENT", "NOT_PUBLIC", "ECU_NAME" }, new Object[] {
        notification.getId(), notification.getName(), notification.getComment(), notification.getPublic(), notification.getECUserName() });
  }

  /**
   * Removes a notification; the subscriptions to it lose it, its granted users their rights.
   */
  public void remove(Notification notification) throws DataBaseException {
    _execute("UPDATE SUBSCRIPTION SET NOT_ID = NULL WHERE NOT_ID = ?", notification.getId());
    _execute("DELETE FROM PRIVILEGED WHERE NOT_ID = ?", notification.getId());
    _execute("DELETE FROM NOTIFICATION WHERE NOT_ID = ?", notification.getId());
  }

  /**
   * The subscriptions to a notification that still wait for it lose it; gives their count.
   */
  public int clearSubscriptions(String notificationId) throws DataBaseException {
    return _execute("UPDATE SUBSCRIPTION SET NOT_ID = NULL WHERE NOT_ID = ? AND REC_ID IS NULL", notificationId);
  }

  /**
   * A reception of a notification with its environment ("A=1;B=2"), given to each subscription that
   * waits for it; gives their count.
   */
  public int notify(String notificationId, String environment) throws DataBaseException {
    final byte[] id = new byte[16];
    _random.nextBytes(id);
    final String receptionId = HexFormat.of().formatHex(id);
    _insert("RECEPTION", new String[] { "REC_ID", "REC_ENVIRONMENT" }, new Object[] { receptionId, environment });
    return _execute("UPDATE SUBSCRIPTION SET REC_ID = ? WHERE NOT_ID = ? AND REC_ID IS NULL", receptionId, notificationId);
  }

  /**
   * The users granted a notification, with their rights.
   */
  public Privileged[] getPrivileged(String notificationId) throws DataBaseException {
    return _query(ECcmdBase::_toPrivileged, "SELECT * FROM PRIVILEGED WHERE NOT_ID = ? ORDER BY ECU_NAME", notificationId)
        .toArray(new Privileged[0]);
  }

  /**
   * Grants a notification to a user; the user's former rights on it are replaced.
   */
  public void insert(Privileged privileged) throws DataBaseException {
    _execute("DELETE FROM PRIVILEGED WHERE NOT_ID = ? AND ECU_NAME = ?", privileged.getNotificationId(), privileged.getECUserName());
    _insert("PRIVILEGED", new String[] { "NOT_ID", "ECU_NAME", "PRI_SUBSCRIBERS", "PRI_NOTIFY" }, new Object[] {
        privileged.getNotificationId(), privileged.getECUserName(), privileged.getSubscribers(), privileged.getNotify() });
  }
}
