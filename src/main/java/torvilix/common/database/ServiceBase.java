/*
 * Maps the daemon's database tables to the common beans and back. Each read builds SQL from fixed
 * text and passes it, with its bound values and a row mapper, to DataBase's _first or _query. Each
 * write goes through _insert, _updateOne or _execute. The static _to* mappers read columns by name
 * from the current row into a new bean. The only instance state is the DataBase given at
 * construction, and every method returning a List orders it by key columns.
 */
package torvilix.common.database;

import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Time;
import java.util.Hashtable;
import java.util.List;
import java.util.Vector;

/**
 * The queries and writes of the remote database service, on the daemon's database: the web users,
 * web resources (urls) and their categories, the users, their activities, the receptions, and the
 * named requests of the settings. A get of one row gives null when there is none.
 */
public final class ServiceBase {
  /**
   * Ends in a space so WHERE, JOIN or ORDER BY text can be appended directly; the joined queries
   * refer to the alias C.
   */
  private static final String _CATEGORIES = "SELECT C.* FROM CATEGORY C ";
  private final DataBase _db;

  /**
   * Every method goes through this DataBase, so it must be non-null before any call.
   */
  public ServiceBase(DataBase db) {
    _db = db;
  }

  /**
   * Reads columns by name, so it fits any query that selects CAT_ID and CAT_NAME, including the
   * joined ones that select C.*.
   */
  private static Category _toCategory(ResultSet rs) throws SQLException {
    final Category category = new Category();
    category.setId(rs.getLong("CAT_ID"));
    category.setName(rs.getString("CAT_NAME"));
    return category;
  }

  private static Url _toUrl(ResultSet rs) throws SQLException {
    final Url url = new Url();
    url.setId(rs.getString("URL_ID"));
    url.setName(rs.getString("URL_NAME"));
    return url;
  }

  private static WebUser _toWebUser(ResultSet rs) throws SQLException {
    final WebUser user = new WebUser();
    user.setId(rs.getString("WEU_ID"));
    user.setName(rs.getString("WEU_NAME"));
    return user;
  }

  /**
   * Package-visible, unlike the other mappers here, so other classes in this package can reuse it.
   */
  static Reception _toReception(ResultSet rs) throws SQLException {
    final Reception reception = new Reception();
    reception.setId(rs.getString("REC_ID"));
    reception.setEnvironment(rs.getString("REC_ENVIRONMENT"));
    return reception;
  }

  private static Activity _toActivity(ResultSet rs) throws SQLException {
    final Activity activity = new Activity();
    activity.setECUserName(rs.getString("ECU_NAME"));
    activity.setGatewayName(rs.getString("GAT_NAME"));
    activity.setService(rs.getString("ACT_SERVICE"));
    activity.setSource(rs.getString("ACT_SOURCE"));
    // getObject keeps SQL NULL as null, which getBoolean would turn into false; the column's
    // object must be a Boolean for the cast to hold.
    activity.setInput((Boolean) rs.getObject("ACT_INPUT"));
    // Likewise NULL stays null here, while getLong reads a NULL duration on the next line as 0.
    activity.setSize((Long) rs.getObject("ACT_SIZE"));
    activity.setDuration(rs.getLong("ACT_DURATION"));
    activity.setComment(rs.getString("ACT_COMMENT"));
    activity.setDate(rs.getDate("ACT_DATE"));
    activity.setTime(rs.getTime("ACT_TIME"));
    return activity;
  }

  // Categories, urls, web users and the links between them.

  public Category getCategory(long id) throws DataBaseException {
    return _db._first(ServiceBase::_toCategory, _CATEGORIES + "WHERE C.CAT_ID = ?", id);
  }

  public List<Category> getCategories() throws DataBaseException {
    return _db._query(ServiceBase::_toCategory, _CATEGORIES + "ORDER BY C.CAT_ID");
  }

  /**
   * The categories of a url.
   */
  public List<Category> getCategoriesPerResourceId(String urlId) throws DataBaseException {
    // The join keeps only the categories linked to the url in CAT_URL, so a url with no links
    // gives an empty list.
    return _db._query(ServiceBase::_toCategory, _CATEGORIES + "JOIN CAT_URL L ON C.CAT_ID = L.CAT_ID WHERE L.URL_ID = ? ORDER BY C.CAT_ID", urlId);
  }

  /**
   * The categories granted to a web user.
   */
  public List<Category> getCategoriesPerUserId(String userId) throws DataBaseException {
    return _db._query(ServiceBase::_toCategory, _CATEGORIES + "JOIN WEU_CAT L ON C.CAT_ID = L.CAT_ID WHERE L.WEU_ID = ? ORDER BY C.CAT_ID", userId);
  }

  public Url getUrl(String id) throws DataBaseException {
    return _db._first(ServiceBase::_toUrl, "SELECT * FROM URL WHERE URL_ID = ?", id);
  }

  public List<Url> getUrls() throws DataBaseException {
    return _db._query(ServiceBase::_toUrl, "SELECT * FROM URL ORDER BY URL_ID");
  }

  public List<Url> getUrlsPerCategoryId(long categoryId) throws DataBaseException {
    return _db._query(ServiceBase::_toUrl, "SELECT U.* FROM URL U JOIN CAT_URL L ON U.URL_ID = L.URL_ID WHERE L.CAT_ID = ? ORDER BY U.URL_ID",
        categoryId);
  }

  public CatUrl getCatUrl(long categoryId, String urlId) throws DataBaseException {
    // Matches both keys, so a non-null result means that category and url are linked.
    return _db._first(rs -> {
      final CatUrl link = new CatUrl();
      link.setCategoryId(rs.getLong("CAT_ID"));
      link.setUrlId(rs.getString("URL_ID"));
      return link;
    }, "SELECT * FROM CAT_URL WHERE CAT_ID = ? AND URL_ID = ?", categoryId, urlId);
  }

  public WebUser getWebUser(String id) throws DataBaseException {
    return _db._first(ServiceBase::_toWebUser, "SELECT * FROM WEB_USER WHERE WEU_ID = ?", id);
  }

  public List<WebUser> getWebUsers() throws DataBaseException {
    return _db._query(ServiceBase::_toWebUser, "SELECT * FROM WEB_USER ORDER BY WEU_ID");
  }

  public WeuCat getWeuCat(long categoryId, String userId) throws DataBaseException {
    return _db._first(rs -> {
      final WeuCat link = new WeuCat();
      link.setCategoryId(rs.getLong("CAT_ID"));
      link.setUserId(rs.getString("WEU_ID"));
      return link;
    }, "SELECT * FROM WEU_CAT WHERE CAT_ID = ? AND WEU_ID = ?", categoryId, userId);
  }

  /**
   * Inserts a category; with generate, under a new id set in it.
   */
  public void insert(Category category, boolean generate) throws DataBaseException {
    // With generate, CAT_ID is left out of the insert and the value _insert returns becomes the
    // category's id. For example, if that value is 7, later update and remove calls use CAT_ID 7.
    if (generate) {
      category.setId(_db._insert("CATEGORY", new String[] { "CAT_NAME" }, new Object[] { category.getName() }));
    } else {
      // Without generate, the caller's id is written as it stands.
      _db._insert("CATEGORY", new String[] { "CAT_ID", "CAT_NAME" }, new Object[] { category.getId(), category.getName() });
    }
  }

  public void update(Category category) throws DataBaseException {
    // Only the name changes; CAT_ID just picks the row.
    _db._updateOne("CATEGORY", new String[] { "CAT_NAME" }, new Object[] { category.getName() }, "CAT_ID", category.getId());
  }

  public void remove(Category category) throws DataBaseException {
    _db._execute("DELETE FROM CATEGORY WHERE CAT_ID = ?", category.getId());
  }

  public void insert(Url url, boolean generate) throws DataBaseException {
    // generate is not read: URL_ID always comes from the url, so it must be set before the call.
    _db._insert("URL", new String[] { "URL_ID", "URL_NAME" }, new Object[] { url.getId(), url.getName() });
  }

  public void update(Url url) throws DataBaseException {
    _db._updateOne("URL", new String[] { "URL_NAME" }, new Object[] { url.getName() }, "URL_ID", url.getId());
  }

  public void remove(Url url) throws DataBaseException {
    _db._execute("DELETE FROM URL WHERE URL_ID = ?", url.getId());
  }

  public void insert(WebUser user, boolean generate) throws DataBaseException {
    // As for urls, generate is ignored and WEU_ID comes from the user.
    _db._insert("WEB_USER", new String[] { "WEU_ID", "WEU_NAME" }, new Object[] { user.getId(), user.getName() });
  }

  public void update(WebUser user) throws DataBaseException {
    _db._updateOne("WEB_USER", new String[] { "WEU_NAME" }, new Object[] { user.getName() }, "WEU_ID", user.getId());
  }

  public void remove(WebUser user) throws DataBaseException {
    _db._execute("DELETE FROM WEB_USER WHERE WEU_ID = ?", user.getId());
  }

  public void insert(CatUrl link, boolean generate) throws DataBaseException {
    // Link inserts also ignore generate, writing both keys from the link.
    _db._insert("CAT_URL", new String[] { "CAT_ID", "URL_ID" }, new Object[] { link.getCategoryId(), link.getUrlId() });
  }

  public void remove(CatUrl link) throws DataBaseException {
    // Both keys are matched, so only this link is deleted; the category and url rows remain.
    _db._execute("DELETE FROM CAT_URL WHERE CAT_ID = ? AND URL_ID = ?", link.getCategoryId(), link.getUrlId());
  }

  public void insert(WeuCat link, boolean generate) throws DataBaseException {
    _db._insert("WEU_CAT", new String[] { "CAT_ID", "WEU_ID" }, new Object[] { link.getCategoryId(), link.getUserId() });
  }

  public void remove(WeuCat link) throws DataBaseException {
    _db._execute("DELETE FROM WEU_CAT WHERE CAT_ID = ? AND WEU_ID = ?", link.getCategoryId(), link.getUserId());
  }

  // Users, their activities and the receptions.

  public List<ECUser> getECUsers() throws DataBaseException {
    // Reuses DataBase's own ECUSER mapper rather than a mapper of this class.
    return _db._query(DataBase::_toECUser, "SELECT * FROM ECUSER ORDER BY ECU_NAME");
  }

  /**
   * The activities recorded since the date, of one user (all users for null), oldest first.
   */
  public List<Activity> getActivities(String user, java.util.Date since) throws DataBaseException {
    // since must be non-null, since getTime is called on it here.
    final java.sql.Date day = new java.sql.Date(since.getTime());
    // AND binds tighter than OR, so a row matches when its day is after since's day, or is the
    // same day at or after since's time. The outer parentheses keep the appended user filter
    // applying to both branches. For since at 10:30 on day D, a row at 10:29 on D is left out,
    // while a row at 10:30 on D and any row on a later day are kept.
    final String sql = "SELECT * FROM ACTIVITY WHERE (ACT_DATE > ? OR ACT_DATE = ? AND ACT_TIME >= ?)";
    // ACT_ID breaks ties between activities with the same date and time, so the order is
    // repeatable.
    final String order = " ORDER BY ACT_DATE, ACT_TIME, ACT_ID";
    final Time time = new Time(since.getTime());
    // The user value goes last to match the appended ECU_NAME placeholder after the three time
    // bounds.
    return user == null ? _db._query(ServiceBase::_toActivity, sql + order, day, day, time)
        : _db._query(ServiceBase::_toActivity, sql + " AND ECU_NAME = ?" + order, day, day, time, user);
  }

  public Reception getReception(String id) throws DataBaseException {
    return _db._first(ServiceBase::_toReception, "SELECT * FROM RECEPTION WHERE REC_ID = ?", id);
  }

  public List<Reception> getReceptions() throws DataBaseException {
    return _db._query(ServiceBase::_toReception, "SELECT * FROM RECEPTION ORDER BY REC_ID");
  }

  /**
   * The ids of the jobs subscribed with a reception.
   */
  public List<Integer> getJobIdsPerReception(String receptionId) throws DataBaseException {
    // DISTINCT collapses several subscriptions of one job to a single id; getInt(1) reads that
    // only column by position.
    return _db._query(rs -> rs.getInt(1), "SELECT DISTINCT JOB_ID FROM SUBSCRIPTION WHERE REC_ID = ? ORDER BY JOB_ID", receptionId);
  }

  /**
   * The rows of a query, each a table of its column labels to its values (a null left out).
   */
  public Vector<Hashtable<String, Object>> query(String sql, Object... values) throws SQLException {
    try {
      return new Vector<>(_db._query(rs -> {
        final ResultSetMetaData meta = rs.getMetaData();
        final Hashtable<String, Object> row = new Hashtable<>();
        for (int i = 1; i <= meta.getColumnCount(); i++) {
          // Hashtable rejects null values, so NULL columns are skipped: a row (A=1, B=NULL) gives
          // just {A=1}. Labels include column aliases, and when two columns share a label the
          // later one wins.
          if (rs.getObject(i) != null) {
            row.put(meta.getColumnLabel(i), rs.getObject(i));
          }
        }
        return row;
      }, sql, values));
    } catch (DataBaseException e) {
      // A DataBaseException caused by an SQLException is unwrapped so callers get the driver's own
      // error. Any other cause is wrapped in a new SQLException that keeps the message and the
      // original as cause.
      throw e.getCause() instanceof SQLException ? (SQLException) e.getCause() : new SQLException(e.getMessage(), e);
    }
  }
}
