/*
 * Tests interrupt on both runnable kinds of ThreadService. A one-shot run blocked in a long sleep
 * is interrupted. A looping run keeps going after a failed pass and is stopped by interrupt.
 * Latches and polling make each wait deterministic, with short upper limits.
 */
package torvilix.common.technical;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.jupiter.api.Test;

class ThreadServiceTest {
  @Test
  void interruptEndsARun() throws InterruptedException {
    final CountDownLatch started = new CountDownLatch(1);
    final CountDownLatch interrupted = new CountDownLatch(1);
    final ThreadService.ConfigurableRunnable run = new ThreadService.ConfigurableRunnable() {
      public void configurableRun() {
        started.countDown();
        try {
          Thread.sleep(30000);
        } catch (InterruptedException e) {
          interrupted.countDown();
        }
      }
    };
    run.setThreadNameAndCookie(null, "user", "Job-1", null);
    run.execute(true);
    assertTrue(started.await(5, TimeUnit.SECONDS));
    // interrupt gives true while the thread is running. After the thread has ended, the call below
    // gives false.
    assertTrue(run.interrupt());
    assertTrue(interrupted.await(5, TimeUnit.SECONDS));
    run.join(5000);
    assertFalse(run.isAlive());
    assertFalse(run.interrupt());
  }

  @Test
  void interruptEndsALoop() throws InterruptedException {
    final AtomicInteger runs = new AtomicInteger();
    final ThreadService.ConfigurableLoopRunnable loop = new ThreadService.ConfigurableLoopRunnable() {
      public void configurableLoopRun() {
        // Only the first pass throws. The loop must still reach three passes, so an exception in
        // one pass does not stop the loop.
        if (runs.incrementAndGet() == 1) {
          throw new IllegalStateException("a failing run");
        }
      }
    };
    loop.setPause(20);
    loop.execute(true);
    while (runs.get() < 3) {
      Thread.sleep(10);
    }
    // The pause is raised to 30 s, so ending within the 5 s join has to come from the interrupt.
    loop.setPause(30000);
    assertTrue(loop.interrupt());
    loop.join(5000);
    assertFalse(loop.isAlive());
  }
}
