/*
 * Serves the daemon's database to remote clients. The constructor takes the ECcmdBase from the
 * running EccmdEngine, wraps it in a ServiceBase, then exports and binds itself, so it needs the
 * engine to be registered with StarterServer first. The read methods pass straight to one of the
 * two bases, and _array turns lists into typed arrays. executeRequest turns a configured named
 * request into a parameterized query. The three write methods share _write, which checks the
 * session's administrator rights and then uses reflection to call the first base that has a
 * matching method.
 */
package torvilix.ecbatch.eis.rmi.eccmd;

import torvilix.common.database.CatUrl;
import torvilix.common.database.Category;
import torvilix.common.database.DataBaseException;
import torvilix.common.database.ECUser;
import torvilix.common.database.ECcmdBase;
import torvilix.common.database.Job;
import torvilix.common.database.JobQueue;
import torvilix.common.database.Reception;
import torvilix.common.database.ServiceBase;
import torvilix.common.database.Url;
import torvilix.common.database.WebUser;
import torvilix.common.database.WeuCat;
import torvilix.common.ecaccess.StarterServer;
import torvilix.common.technical.Cnf;
import torvilix.ecbatch.eis.rmi.client.DataBaseInterface;
import torvilix.ecbatch.eis.rmi.client.EccmdException;

import java.lang.reflect.InvocationTargetException;
import java.rmi.RemoteException;
import java.rmi.server.UnicastRemoteObject;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.Vector;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * The remote database service, a [Starter] module on the batch daemon's database: exported over
 * RMI (its clients hold a DataBaseImpl_Stub) and bound in the server's registry under
 * [DataBaseImpl] name. executeRequest runs one of the queries named in [DataBaseImpl] requests
 * (each a key of the section: SQL in which ":word" takes the value of the map's key word). insert,
 * update and remove write the entities the database knows, for an administrator's EccmdSession
 * only.
 */
@SuppressWarnings("rawtypes")
public final class DataBaseImpl implements DataBaseInterface {
  private static final Logger _log = LogManager.getLogger(DataBaseImpl.class);
  /**
   * Group 1 is the word after the colon; for example ":user_id" captures "user_id".
   */
  private static final Pattern _PARAMETER = Pattern.compile(":(\\w+)");
  private final ECcmdBase _dataBase;
  /**
   * Wraps _dataBase, so both fields reach the same database; _write tries this one first.
   */
  private final ServiceBase _service;

  /**
   * A query of the service base.
   */
  private interface Query<T> {
    List<T> get() throws DataBaseException;
  }

  public DataBaseImpl() throws RemoteException {
    // The cast assumes StarterServer returns the EccmdEngine instance; the engine must exist
    // before this module starts.
    _dataBase = ((EccmdEngine) StarterServer.getInstance(EccmdEngine.class)).getECcmdBase();
    _service = new ServiceBase(_dataBase);
    // Port 0 lets RMI pick any free port. The object is exported before it is bound, so the
    // registry never holds an unexported object.
    UnicastRemoteObject.exportObject(this, 0);
    // rebind replaces any object already bound under that name (by default "DataBase"), so a
    // restart takes over the name without an AlreadyBoundException.
    StarterServer.getRegistry().rebind(Cnf.at("DataBaseImpl", "name", "DataBase"), this);
    _log.info("Database service " + Cnf.at("DataBaseImpl", "name", "DataBase") + " started");
  }

  /**
   * Passing a typed empty array gives the result its element type. A DataBaseException becomes a
   * RemoteException that keeps the message and cause, so the client sees a remote failure.
   */
  private static <T> T[] _array(final Query<T> query, final T[] empty) throws RemoteException {
    try {
      return query.get().toArray(empty);
    } catch (DataBaseException e) {
      throw new RemoteException(e.getMessage(), e);
    }
  }

  /**
   * Runs the request of the name with the values of the parameters; a request is a query.
   */
  @Override
  public Vector executeRequest(final Map parameters, final String request) throws SQLException {
    // A name gets SQL only if it is in the requests list and also has its own key. A key that is
    // not listed, or a listed name with no key, gives null and fails below.
    final String sql = Cnf.listAt("DataBaseImpl", "requests").contains(request) ? Cnf.at("DataBaseImpl", request) : null;
    if (sql == null) {
      throw new SQLException("Unknown request " + request);
    }
    final List<Object> values = new ArrayList<>();
    final StringBuilder text = new StringBuilder();
    final Matcher matcher = _PARAMETER.matcher(sql);
    // Each match adds one value and one "?" in order. For example, "select * from job where owner
    // = :user and queue = :queue" with user=u1 and queue=q becomes "... owner = ? and queue = ?"
    // with values [u1, q]. A name used twice is added twice. The values travel as bound parameters
    // and are never pasted into the SQL.
    while (matcher.find()) {
      // A null map fails only if the SQL has a parameter; SQL without parameters runs with
      // parameters null. A key that is present but mapped to null passes as a null value.
      if (parameters == null || !parameters.containsKey(matcher.group(1))) {
        throw new SQLException("Request " + request + " needs the parameter " + matcher.group(1));
      }
      values.add(parameters.get(matcher.group(1)));
      // Copies the text before the match and then "?"; the replacement has no $ or backslash, so
      // it needs no quoting.
      matcher.appendReplacement(text, "?");
    }
    // Without this, the SQL after the last parameter would be lost.
    matcher.appendTail(text);
    return _service.query(text.toString(), values.toArray());
  }

  /**
   * The requests executeRequest runs: the SQL of each name.
   */
  @Override
  public Hashtable getSqlParameters() {
    // Unlike executeRequest, this skips listed names that have no SQL; Hashtable throws on a null
    // value, so the check is needed.
    final Hashtable<String, String> requests = new Hashtable<>();
    for (String name : Cnf.listAt("DataBaseImpl", "requests")) {
      if (Cnf.at("DataBaseImpl", name) != null) {
        requests.put(name, Cnf.at("DataBaseImpl", name));
      }
    }
    return requests;
  }

  @Override
  public CatUrl getCatUrl(final long categoryId, final String urlId) throws DataBaseException {
    return _service.getCatUrl(categoryId, urlId);
  }

  @Override
  public Collection getCategoriesPerResourceId(final String resourceId) throws DataBaseException {
    return _service.getCategoriesPerResourceId(resourceId);
  }

  @Override
  public Collection getCategoriesPerUserId(final String userId) throws DataBaseException {
    return _service.getCategoriesPerUserId(userId);
  }

  @Override
  public Category getCategory(final long id) throws DataBaseException {
    return _service.getCategory(id);
  }

  @Override
  public Category[] getCategoryArray() throws RemoteException {
    return _array(_service::getCategories, new Category[0]);
  }

  @Override
  public ECUser getECUser(final String name) throws DataBaseException {
    return _dataBase.getECUser(name);
  }

  @Override
  public ECUser[] getECUserArray() throws RemoteException {
    return _array(_service::getECUsers, new ECUser[0]);
  }

  @Override
  public Collection getECuserEvents(final String user, final Date date) throws DataBaseException {
    return _service.getActivities(user, date);
  }

  @Override
  public Collection getECuserEvents(final Date date) throws DataBaseException {
    return _service.getActivities(null, date);
  }

  @Override
  public Job getJob(final String id) throws DataBaseException {
    return _dataBase.getJob(id);
  }

  @Override
  public JobQueue[] getJobQueues() throws DataBaseException {
    return _dataBase.getJobQueues();
  }

  @Override
  public Collection getJobsPerReception(final String receptionId) throws DataBaseException {
    // Makes one getJob call per id, in the order the service base returns them. The int overload
    // is used here, and the first failing lookup aborts the whole call.
    final List<Job> jobs = new ArrayList<>();
    for (int id : _service.getJobIdsPerReception(receptionId)) {
      jobs.add(_dataBase.getJob(id));
    }
    return jobs;
  }

  @Override
  public Reception getReception(final String id) throws DataBaseException {
    return _service.getReception(id);
  }

  @Override
  public Collection getReceptionExts() throws DataBaseException {
    return _service.getReceptions();
  }

  @Override
  public Url getUrl(final String id) throws DataBaseException {
    return _service.getUrl(id);
  }

  @Override
  public Url[] getUrlArray() throws RemoteException {
    return _array(_service::getUrls, new Url[0]);
  }

  @Override
  public Collection getUrlsPerCategoryId(final String categoryId) throws DataBaseException {
    try {
      // A non-numeric id such as "abc" becomes the DataBaseException "No category abc" instead of
      // a NumberFormatException reaching the client.
      return _service.getUrlsPerCategoryId(Long.parseLong(categoryId));
    } catch (NumberFormatException e) {
      throw new DataBaseException("No category " + categoryId);
    }
  }

  @Override
  public WebUser getWebUser(final String id) throws DataBaseException {
    return _service.getWebUser(id);
  }

  @Override
  public WebUser[] getWebUserArray() throws RemoteException {
    return _array(_service::getWebUsers, new WebUser[0]);
  }

  @Override
  public WeuCat getWeuCat(final long categoryId, final String userId) throws DataBaseException {
    return _service.getWeuCat(categoryId, userId);
  }

  @Override
  public void insert(final EccmdSession session, final Object object, final boolean generateId) throws DataBaseException, EccmdException {
    // The flag goes in as the single vararg, which makes _write look for the two-parameter method,
    // for example insert(WebUser, boolean).
    _write(session, "insert", object, generateId);
  }

  @Override
  public void remove(final EccmdSession session, final Object object) throws DataBaseException, EccmdException {
    // No vararg, so _write looks for remove with the object's class as its only parameter.
    _write(session, "remove", object);
  }

  @Override
  public void update(final EccmdSession session, final Object object) throws DataBaseException, EccmdException {
    _write(session, "update", object);
  }

  /**
   * Calls the service base's write of the operation for the object's class, else the daemon
   * base's (with generateId for an insert).
   */
  private void _write(final EccmdSession session, final String operation, final Object object, final Object... generateId)
      throws DataBaseException, EccmdException {
    // Checked before any reflection, so a null or non-administrator session writes nothing and
    // touches neither base.
    if (session == null || !session.isAdminUser()) {
      throw new EccmdException("Not allowed to " + operation + ": administrator rights needed");
    }
    // getMethod needs public methods whose parameter types match exactly. The runtime class of the
    // object is used, so a method declared for a supertype, or for Boolean instead of boolean, is
    // not found and counts as absent.
    final Class<?>[] types = generateId.length == 0 ? new Class<?>[] { object.getClass() } : new Class<?>[] { object.getClass(), boolean.class };
    // The flag is boxed in the varargs array; invoke unboxes it for the boolean parameter.
    final Object[] args = generateId.length == 0 ? new Object[] { object } : new Object[] { object, generateId[0] };
    // The service base is tried first, so when both bases declare the method, only the service
    // base's runs.
    for (Object base : new Object[] { _service, _dataBase }) {
      try {
        base.getClass().getMethod(operation, types).invoke(base, args);
        _log.info(operation + " of a " + object.getClass().getSimpleName() + " done");
        return;
      } catch (NoSuchMethodException e) {
        // Not one this base writes: the next one.
      } catch (InvocationTargetException e) {
        // A DataBaseException from the called method is rethrown unchanged; any other cause is
        // wrapped with its toString as the message.
        throw e.getCause() instanceof DataBaseException ? (DataBaseException) e.getCause() : new DataBaseException(e.getCause().toString(), e.getCause());
      } catch (ReflectiveOperationException e) {
        // Any other reflection failure, such as an access error, ends the loop without trying the
        // next base.
        throw new DataBaseException(e.toString(), e);
      }
    }
    // Reached only when neither base declares a matching method.
    throw new DataBaseException("Cannot " + operation + " a " + object.getClass().getSimpleName());
  }
}
