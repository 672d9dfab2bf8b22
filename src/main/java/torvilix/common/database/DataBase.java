package torvilix.common.database;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.Date;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Time;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import torvilix.common.technical.Cnf;

/**
 * JDBC access to the embedded database at [DataBase] url (user and password from the same
 * section). The schema and its starting rows (resource schema.sql) are applied when it opens. One
 * connection is shared: every statement runs under its lock, so any thread may call.
 */
public class DataBase {
  private static final Logger _log = LogManager.getLogger(DataBase.class);
  private final Connection _connection;

  /**
   * Maps the current row of a result to an object.
   */
  interface Row<T> {
    T get(ResultSet rs) throws SQLException;
  }

  public DataBase() throws DataBaseException {
    final String url = Cnf.at("DataBase", "url", "jdbc:h2:./var/db/torvilix");
    try {
      _connection = DriverManager.getConnection(url, Cnf.at("DataBase", "user", "sa"), Cnf.at("DataBase", "password", ""));
      try (InputStream in = DataBase.class.getResourceAsStream("schema.sql"); Statement statement = _connection.createStatement()) {
        for (final String sql : new String(in.readAllBytes(), StandardCharsets.UTF_8).split(";\\s*(\\n|$)")) {
          if (sql.replaceAll("(?m)^--.*$", "").trim().length() > 0) {
            statement.execute(sql);
          }
        }
      }
    } catch (SQLException | IOException e) {
      throw new DataBaseException("Opening " + url + ": " + e.getMessage(), e);
    }
    _log.info("Database " + url + " open");
  }

  /**
   * The current time (ms).
   */
  public static long getTime() {
    return System.currentTimeMillis();
  }

  /**
   * The time (ms) of the day of date at the hour of time, both read in the local time zone.
   */
  public static long getTime(Date date, Time time) throws ParseException {
    if (date == null || time == null) {
      throw new ParseException("No date or time", 0);
    }
    return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse(date + " " + time).getTime();
  }

  private PreparedStatement _prepare(String sql, int keys, Object... values) throws SQLException {
    final PreparedStatement statement = _connection.prepareStatement(sql, keys);
    for (int i = 0; i < values.length; i++) {
      statement.setObject(i + 1, values[i]);
    }
    return statement;
  }

  /**
   * The rows of a query, each mapped by row.
   */
  <T> List<T> _query(Row<T> row, String sql, Object... values) throws DataBaseException {
    synchronized (_connection) {
      try (PreparedStatement statement = _prepare(sql, Statement.NO_GENERATED_KEYS, values); ResultSet rs = statement.executeQuery()) {
        final List<T> result = new ArrayList<>();
        while (rs.next()) {
          result.add(row.get(rs));
        }
        return result;
      } catch (SQLException e) {
        throw new DataBaseException(e.getMessage(), e);
      }
    }
  }

  /**
   * The first row of a query, or null.
   */
  <T> T _first(Row<T> row, String sql, Object... values) throws DataBaseException {
    final List<T> result = _query(row, sql, values);
    return result.isEmpty() ? null : result.get(0);
  }

  /**
   * Runs an update and gives the count of rows changed.
   */
  int _execute(String sql, Object... values) throws DataBaseException {
    synchronized (_connection) {
      try (PreparedStatement statement = _prepare(sql, Statement.NO_GENERATED_KEYS, values)) {
        return statement.executeUpdate();
      } catch (SQLException e) {
        throw new DataBaseException(e.getMessage(), e);
      }
    }
  }

  /**
   * Inserts a row and gives its generated number key (0 if none).
   */
  int _insert(String table, String[] columns, Object[] values) throws DataBaseException {
    final String sql = "INSERT INTO " + table + " (" + String.join(", ", columns) + ") VALUES (" + "?, ".repeat(columns.length - 1) + "?)";
    synchronized (_connection) {
      try (PreparedStatement statement = _prepare(sql, Statement.RETURN_GENERATED_KEYS, values)) {
        statement.executeUpdate();
        try (ResultSet rs = statement.getGeneratedKeys()) {
          return rs.next() && rs.getObject(1) instanceof Number ? rs.getInt(1) : 0;
        }
      } catch (SQLException e) {
        throw new DataBaseException(e.getMessage(), e);
      }
    }
  }

  /**
   * Sets the columns of the row whose key column holds key; gives the count of rows changed.
   */
  int _update(String table, String[] columns, Object[] values, String key, Object id) throws DataBaseException {
    final Object[] all = Arrays.copyOf(values, values.length + 1);
    all[values.length] = id;
    return _execute("UPDATE " + table + " SET " + String.join(" = ?, ", columns) + " = ? WHERE " + key + " = ?", all);
  }

  /**
   * Like _update, but a missing row is an error.
   */
  void _updateOne(String table, String[] columns, Object[] values, String key, Object id) throws DataBaseException {
    if (_update(table, columns, values, key, id) == 0) {
      throw new DataBaseException(table + " " + id + " not found");
    }
  }

  static ECUser _toECUser(ResultSet rs) throws SQLException {
    final ECUser user = new ECUser();
    user.setName(rs.getString("ECU_NAME"));
    user.setUid(rs.getLong("ECU_UID"));
    user.setGid(rs.getLong("ECU_GID"));
    user.setDir(rs.getString("ECU_DIR"));
    user.setShell(rs.getString("ECU_SHELL"));
    user.setComment(rs.getString("ECU_COMMENT"));
    return user;
  }

  static ECSession _toECSession(ResultSet rs) throws SQLException {
    final ECSession session = new ECSession();
    session.setToken(rs.getString("ECS_TOKEN"));
    session.setECUserName(rs.getString("ECU_NAME"));
    session.setECUser(rs.getObject("ECU_UID") == null ? null : _toECUser(rs));
    session.setDate(rs.getDate("ECS_DATE"));
    session.setTime(rs.getTime("ECS_TIME"));
    session.setProfile(rs.getString("ECS_PROFILE"));
    session.setRoot(rs.getString("ECS_ROOT"));
    session.setComment(rs.getString("ECS_COMMENT"));
    return session;
  }

  private static Gateway _toGateway(ResultSet rs) throws SQLException {
    final Gateway gateway = new Gateway();
    gateway.setName(rs.getString("GAT_NAME"));
    gateway.setHost(rs.getString("GAT_HOST"));
    gateway.setVersion(rs.getString("GAT_VERSION"));
    gateway.setComment(rs.getString("GAT_COMMENT"));
    return gateway;
  }

  /**
   * The session of a token, with its user.
   */
  public ECSession getECSession(String token) throws DataBaseException {
    final ECSession session = _first(DataBase::_toECSession,
        "SELECT * FROM ECSESSION S LEFT JOIN ECUSER U ON S.ECU_NAME = U.ECU_NAME WHERE S.ECS_TOKEN = ?", token);
    if (session == null) {
      throw new DataBaseException("ECSession not found");
    }
    return session;
  }

  /**
   * The user of a login, or null.
   */
  public ECUser getECUser(String name) throws DataBaseException {
    return _first(DataBase::_toECUser, "SELECT * FROM ECUSER WHERE ECU_NAME = ?", name);
  }

  /**
   * Records a user: inserted when new, else updated.
   */
  public void update(ECUser user) throws DataBaseException {
    _execute("MERGE INTO ECUSER KEY (ECU_NAME) VALUES (?, ?, ?, ?, ?, ?)", user.getName(), user.getUid(), user.getGid(),
        user.getDir(), user.getShell(), user.getComment());
  }

  /**
   * The gateway of a name, or null.
   */
  public Gateway getGateway(String name) throws DataBaseException {
    return _first(DataBase::_toGateway, "SELECT * FROM GATEWAY WHERE GAT_NAME = ?", name);
  }

  /**
   * The gateway of a name; an unknown one is an error.
   */
  public Gateway getGatewayObject(String name) throws DataBaseException {
    final Gateway gateway = getGateway(name);
    if (gateway == null) {
      throw new DataBaseException("Gateway " + name + " not found");
    }
    return gateway;
  }

  public Gateway[] getGatewayArray() throws DataBaseException {
    return _query(DataBase::_toGateway, "SELECT * FROM GATEWAY ORDER BY GAT_NAME").toArray(new Gateway[0]);
  }

  /**
   * Records a gateway that registers: inserted when new, else updated.
   */
  public void update(Gateway gateway) throws DataBaseException {
    _execute("MERGE INTO GATEWAY KEY (GAT_NAME) VALUES (?, ?, ?, ?)", gateway.getName(), gateway.getHost(), gateway.getVersion(),
        gateway.getComment());
  }

  /**
   * Records a file transfer made through a gateway (input: towards the server).
   */
  public void newTransfer(ECUser user, Gateway gateway, String service, String source, boolean input, long size, long duration,
      String comment) throws DataBaseException {
    _newActivity(user, gateway, service, source, input, size, duration, comment);
  }

  /**
   * Records a service used through a gateway.
   */
  public void newActivity(ECUser user, Gateway gateway, String service, long duration, String comment) throws DataBaseException {
    _newActivity(user, gateway, service, null, null, null, duration, comment);
  }

  private void _newActivity(ECUser user, Gateway gateway, String service, String source, Boolean input, Long size, long duration,
      String comment) throws DataBaseException {
    final long now = getTime();
    _insert("ACTIVITY", new String[] { "ECU_NAME", "GAT_NAME", "ACT_SERVICE", "ACT_SOURCE", "ACT_INPUT", "ACT_SIZE", "ACT_DURATION",
        "ACT_COMMENT", "ACT_DATE", "ACT_TIME" }, new Object[] { user == null ? null : user.getName(),
        gateway == null ? null : gateway.getName(), service, source, input, size, duration, comment, new Date(now), new Time(now) });
  }
}
