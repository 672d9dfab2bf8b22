package torvilix.common.technical;

/**
 * The lock of one key of a Synchronized table.
 */
public final class Mutex {
  private final Synchronized _table;
  final Object _key;
  int _holders = 0;

  Mutex(final Synchronized table, final Object key) {
    _table = table;
    _key = key;
  }

  /**
   * The object to synchronise on.
   */
  public Object lock() {
    return this;
  }

  /**
   * Gives the mutex back to its table.
   */
  public void free() {
    _table.free(this);
  }
}
