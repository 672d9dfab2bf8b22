/*
 * Tests SessionCache with a subclass that records each disconnect and treats any session starting
 * with "lost" as not connected. Entries are put per key with a lifetime in milliseconds. exists
 * checks the key, the session, and whether that session is still live.
 */
package torvilix.common.technical;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import org.junit.jupiter.api.Test;

class SessionCacheTest {
  private final List<String> _disconnected = new ArrayList<String>();
  private final SessionCache<String, String> _cache = new SessionCache<String, String>() {
    public void disconnect(String session) {
      _disconnected.add(session);
    }

    public boolean isConnected(String session) {
      return !session.startsWith("lost");
    }
  };

  @Test
  void sessionsExpire() throws InterruptedException {
    _cache.put("u(0-49)", "12", 500);
    _cache.put("u(0-49)", "13", 60000);
    _cache.put("u(0-49)", "lost", 60000);
    assertTrue(_cache.exists("u(0-49)", "12", Comparator.naturalOrder()));
    assertFalse(_cache.exists("u(50-99)", "12", Comparator.naturalOrder()));
    // A session that isConnected rejects is not found, and it is disconnected right away, which is
    // why "lost" comes first below.
    assertFalse(_cache.exists("u(0-49)", "lost", Comparator.naturalOrder()));
    Thread.sleep(700);
    assertFalse(_cache.exists("u(0-49)", "12", Comparator.naturalOrder()));
    assertTrue(_cache.exists("u(0-49)", "13", Comparator.naturalOrder()));
    // After 700 ms, session 12 with its 500 ms lifetime has expired and is disconnected second.
    // Session 13, with 60000 ms, stays.
    assertEquals(List.of("lost", "12"), _disconnected);
  }
}
