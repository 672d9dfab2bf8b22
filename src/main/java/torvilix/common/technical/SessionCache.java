package torvilix.common.technical;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Sessions kept under a key for a while: each entry expires after its own time to live, or as soon
 * as the subclass says it is no longer connected; an entry that goes is disconnected.
 */
public abstract class SessionCache<K, V> {
  private final Map<K, List<Entry<V>>> _sessions = new Hashtable<K, List<Entry<V>>>();

  private static final class Entry<V> {
    private final V _session;
    private final long _expiry;

    private Entry(final V session, final long expiry) {
      _session = session;
      _expiry = expiry;
    }
  }

  public abstract void disconnect(V session);

  public abstract boolean isConnected(V session);

  /**
   * Keeps the session under the key for timeout milliseconds; an equal session already kept there
   * is replaced, so its time starts again.
   */
  public synchronized void put(final K key, final V session, final long timeout) {
    _purge();
    final List<Entry<V>> entries = _sessions.computeIfAbsent(key, k -> new ArrayList<Entry<V>>());
    entries.removeIf(entry -> entry._session.equals(session));
    entries.add(new Entry<V>(session, System.currentTimeMillis() + timeout));
  }

  /**
   * True when a live session that the comparator finds equal to the given one is kept under the
   * key.
   */
  public synchronized boolean exists(final K key, final V session, final Comparator<V> comparator) {
    _purge();
    final List<Entry<V>> entries = _sessions.get(key);
    if (entries != null) {
      for (Entry<V> entry : entries) {
        if (comparator.compare(entry._session, session) == 0) {
          return true;
        }
      }
    }
    return false;
  }

  private void _purge() {
    final long now = System.currentTimeMillis();
    for (Iterator<List<Entry<V>>> lists = _sessions.values().iterator(); lists.hasNext();) {
      final List<Entry<V>> entries = lists.next();
      for (Iterator<Entry<V>> i = entries.iterator(); i.hasNext();) {
        final Entry<V> entry = i.next();
        if (entry._expiry <= now || !isConnected(entry._session)) {
          i.remove();
          disconnect(entry._session);
        }
      }
      if (entries.isEmpty()) {
        lists.remove();
      }
    }
  }
}
