package torvilix.common.technical;

import java.util.HashMap;
import java.util.Map;

/**
 * One lock per key: callers that get the mutex of the same key synchronise on the same object. A
 * mutex stays in the table while someone holds it, and goes when the last holder frees it.
 */
public final class Synchronized {
  private final Map<Object, Mutex> _mutexes = new HashMap<Object, Mutex>();

  /**
   * The mutex of the key, counted as held until free() is called on it.
   */
  public synchronized Mutex getMutex(final Object key) {
    final Mutex mutex = _mutexes.computeIfAbsent(key, k -> new Mutex(this, k));
    mutex._holders++;
    return mutex;
  }

  synchronized void free(final Mutex mutex) {
    if (--mutex._holders <= 0) {
      _mutexes.remove(mutex._key);
    }
  }
}
