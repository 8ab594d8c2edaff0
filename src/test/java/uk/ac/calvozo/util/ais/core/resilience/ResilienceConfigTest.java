/*
 * Pins down two objects ResilienceConfig builds: the circuit breaker's opening threshold, and a
 * retry policy that never repeats a call.
 */
package uk.ac.calvozo.util.ais.core.resilience;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import io.github.resilience4j.circuitbreaker.CircuitBreaker;
import io.github.resilience4j.retry.Retry;

import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Supplier;

import org.junit.Test;

public class ResilienceConfigTest {

    @Test
    public void createCircuitBreaker_opensAfterFiveFailuresInTenCalls() {
        // Arrange
        final CircuitBreaker breaker = ResilienceConfig.createCircuitBreaker("test");

        // Act & Assert
        for (int i = 0; i < 5; i++) {
            breaker.onSuccess(0, TimeUnit.MILLISECONDS);
        }
        for (int i = 0; i < 4; i++) {
            breaker.onError(0, TimeUnit.MILLISECONDS, new IllegalStateException());
        }
        assertEquals(CircuitBreaker.State.CLOSED, breaker.getState());
        // After five successes and four failures, 4 of 9 recorded calls have failed and the
        // breaker stays closed. This fifth failure makes 5 of 10, which must open it.
        breaker.onError(0, TimeUnit.MILLISECONDS, new IllegalStateException());
        assertEquals(CircuitBreaker.State.OPEN, breaker.getState());
    }

    @Test
    public void noopRetry_makesOneAttempt() {
        // Arrange
        final AtomicInteger attempts = new AtomicInteger();
        // decorateSupplier runs the lambda under the retry policy; a count above 1 would mean the
        // policy retried.
        final Supplier<String> failing = Retry.decorateSupplier(ResilienceConfig.noopRetry(), () -> {
            attempts.incrementAndGet();
            throw new IllegalStateException();
        });

        // Act & Assert
        assertThrows(IllegalStateException.class, failing::get);
        assertEquals(1, attempts.get());
    }

}
