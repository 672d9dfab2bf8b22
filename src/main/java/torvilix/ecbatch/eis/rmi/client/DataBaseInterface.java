/*
 * Declares the queries and updates the remote database service offers: single records looked up by
 * id or name, whole tables as arrays, related records as raw Collections, and inserts, removals
 * and updates made under an EccmdSession. The raw types carry no element type, so callers cast
 * what they take out.
 */
package torvilix.ecbatch.eis.rmi.client;

import torvilix.common.database.CatUrl;
import torvilix.common.database.Category;
import torvilix.common.database.DataBaseException;
import torvilix.common.database.ECUser;
import torvilix.common.database.Job;
import torvilix.common.database.JobQueue;
import torvilix.common.database.Reception;
import torvilix.common.database.Url;
import torvilix.common.database.WebUser;
import torvilix.common.database.WeuCat;
import torvilix.ecbatch.eis.rmi.eccmd.EccmdSession;

import java.io.IOException;
import java.rmi.Remote;
import java.rmi.RemoteException;
import java.sql.SQLException;
import java.util.Collection;
import java.util.Date;
import java.util.Hashtable;
import java.util.Map;
import java.util.Vector;

/**
 * The remote database service (DataBaseImpl_Stub on the client side).
 */
@SuppressWarnings("rawtypes")
public interface DataBaseInterface extends Remote {
  /**
   * Declares IOException rather than RemoteException, which RMI accepts because RemoteException
   * extends IOException; SQLException is passed through as declared.
   */
  Vector executeRequest(Map parameters, String request) throws IOException, SQLException;

  CatUrl getCatUrl(long categoryId, String urlId) throws DataBaseException, RemoteException;

  Collection getCategoriesPerResourceId(String resourceId) throws DataBaseException, RemoteException;

  Collection getCategoriesPerUserId(String userId) throws DataBaseException, RemoteException;

  Category getCategory(long id) throws DataBaseException, RemoteException;

  /**
   * The array getters declare no DataBaseException, only RemoteException.
   */
  Category[] getCategoryArray() throws RemoteException;

  ECUser getECUser(String name) throws DataBaseException, RemoteException;

  ECUser[] getECUserArray() throws RemoteException;

  Collection getECuserEvents(String user, Date date) throws DataBaseException, RemoteException;

  Collection getECuserEvents(Date date) throws DataBaseException, RemoteException;

  Job getJob(String id) throws DataBaseException, RemoteException;

  JobQueue[] getJobQueues() throws DataBaseException, RemoteException;

  Collection getJobsPerReception(String receptionId) throws DataBaseException, RemoteException;

  Reception getReception(String id) throws DataBaseException, RemoteException;

  Collection getReceptionExts() throws DataBaseException, RemoteException;

  Hashtable getSqlParameters() throws RemoteException;

  Url getUrl(String id) throws DataBaseException, RemoteException;

  Url[] getUrlArray() throws RemoteException;

  Collection getUrlsPerCategoryId(String categoryId) throws DataBaseException, RemoteException;

  WebUser getWebUser(String id) throws DataBaseException, RemoteException;

  WebUser[] getWebUserArray() throws RemoteException;

  /**
   * A WeuCat is keyed here by two values, a numeric category id and a string user id, just as
   * CatUrl is keyed by category id and url id.
   */
  WeuCat getWeuCat(long categoryId, String userId) throws DataBaseException, RemoteException;

  /**
   * object is a plain Object and must be serializable to cross RMI; generateId is an insert-only
   * flag, absent from remove and update.
   */
  void insert(EccmdSession session, Object object, boolean generateId) throws DataBaseException, EccmdException, RemoteException;

  void remove(EccmdSession session, Object object) throws DataBaseException, EccmdException, RemoteException;

  void update(EccmdSession session, Object object) throws DataBaseException, EccmdException, RemoteException;
}
