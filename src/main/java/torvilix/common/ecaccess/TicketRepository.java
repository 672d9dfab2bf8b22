package torvilix.common.ecaccess;

import java.security.SecureRandom;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;

/**
 * The tickets of the data socket, by id. A ticket gets a random id when added; a ticket completed
 * or closed for longer than the keep time goes at the next add.
 */
public final class TicketRepository {
  private static final SecureRandom _random = new SecureRandom();
  private final Map<Long, AbstractTicket> _tickets = new Hashtable<>();
  private final long _keep;

  /**
   * @param keep how long (ms) a completed or closed ticket stays
   */
  public TicketRepository(final long keep) {
    _keep = keep;
  }

  /**
   * Adds the ticket under a new id, set in it, and gives it back.
   */
  public synchronized AbstractTicket add(final AbstractTicket ticket) {
    final long now = System.currentTimeMillis();
    for (Iterator<AbstractTicket> i = _tickets.values().iterator(); i.hasNext();) {
      final AbstractTicket old = i.next();
      final long end = Math.max(old.getCompletionTime(), old.getCloseTime());
      if (end != -1 && now - end > _keep) {
        i.remove();
      }
    }
    long id;
    do {
      id = _random.nextLong() & Long.MAX_VALUE;
    } while (id == 0 || _tickets.containsKey(id));
    ticket.setIdAndTime(id, now);
    _tickets.put(id, ticket);
    return ticket;
  }

  /**
   * The ticket of an id, or null.
   */
  public AbstractTicket get(final long id) {
    return _tickets.get(id);
  }

  /**
   * The ticket of an id if it is of the type, else null.
   */
  public <T extends AbstractTicket> T get(final long id, final Class<T> type) {
    final AbstractTicket ticket = _tickets.get(id);
    return type.isInstance(ticket) ? type.cast(ticket) : null;
  }

  /**
   * Takes the ticket out; null when there was none.
   */
  public AbstractTicket remove(final long id) {
    return _tickets.remove(id);
  }
}
