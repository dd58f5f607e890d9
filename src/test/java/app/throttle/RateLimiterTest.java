/*
 * Checks that a limiter grants one call, refuses an immediate second, and grants again at once
 * after its interval is set to 0.
 */
package app.throttle;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class RateLimiterTest {
   @Test
   public void grantsFirstCallThenRefusesUntilIntervalHasPassed() {
      RateLimiter limiter = new RateLimiter(60_000L);
      assertTrue(limiter.tryAcquire());
      assertFalse(limiter.tryAcquire());
      limiter.setInterval(0L);
      assertTrue(limiter.tryAcquire());
   }
}
