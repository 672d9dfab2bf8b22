/*
 * Starts DataBaseImpl through StarterServer with alice logged in. It looks up the service named
 * DataBase in the registry on the configured rmiPort and calls it through its stub. The test reads
 * a user, the user list and the job queues, and runs the named request "queue" with and without
 * its parameter. It also checks that an insert with a session built from a WebUser is refused and
 * writes nothing, while a no-argument EccmdSession inserts.
 */
package torvilix.ecbatch.eis.rmi.eccmd;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import torvilix.common.database.Category;
import torvilix.common.database.WebUser;
import torvilix.common.ecaccess.StarterServer;
import torvilix.common.technical.Cnf;
import torvilix.ecbatch.eis.rmi.client.DataBaseInterface;
import torvilix.ecbatch.eis.rmi.client.EccmdException;

import java.rmi.registry.LocateRegistry;
import java.sql.SQLException;
import java.util.Arrays;
import java.util.Map;

import org.junit.jupiter.api.Test;

/**
 * The database service looked up in the registry, called through DataBaseImpl_Stub.
 */
class DataBaseImplTest {
  @Test
  void readsRunsRequestsAndWritesForAnAdministratorOnly() throws Exception {
    EngineFixture.login("alice");
    StarterServer.getInstance(DataBaseImpl.class);
    final DataBaseInterface db = (DataBaseInterface) LocateRegistry.getRegistry("127.0.0.1", Cnf.at("Server", "rmiPort", 0)).lookup("DataBase");
    assertEquals(DataBaseImpl_Stub.class, db.getClass());
    assertEquals(10001, db.getECUser("alice").getUid());
    assertTrue(Arrays.stream(db.getECUserArray()).anyMatch(u -> u.getName().equals("alice")));
    assertEquals("normal", db.getJobQueues()[0].getName());
    // Each row of executeRequest is a map from column name to value.
    assertEquals(Map.of("JQU_NAME", "normal", "JQU_ACTIVE", true), db.executeRequest(Map.of("name", "normal"), "queue").get(0));
    // A missing request parameter becomes an SQLException that names the request and the
    // parameter.
    assertEquals("Request queue needs the parameter name", assertThrows(SQLException.class, () -> db.executeRequest(Map.of(), "queue")).getMessage());
    final Category category = new Category();
    category.setName("docs");
    final WebUser user = new WebUser();
    user.setId("web");
    assertThrows(EccmdException.class, () -> db.insert(new EccmdSession(user, null, null), category, true));
    // The refused insert wrote nothing: the category list is still empty.
    assertEquals(0, db.getCategoryArray().length);
    db.insert(new EccmdSession(), category, true);
    assertEquals("docs", db.getCategoryArray()[0].getName());
  }
}
