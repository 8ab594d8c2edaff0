/*
 * Builds Resilience4j circuit breakers and retries for calls to external services, either from
 * fixed defaults or from a caller-supplied config. The default factories assemble a config from
 * the private constants and pass it to the overloads that take a config, so every instance is
 * created through CircuitBreaker.of or Retry.of. Each call yields a new, independent instance that
 * is not held in any registry. State such as failure counts is therefore shared only by callers
 * that reuse the same returned object. The noop factories give permissive instances for callers
 * that must supply one but want little or no protection.
 */
package uk.ac.calvozo.util.ais.core.resilience;

import io.github.resilience4j.circuitbreaker.CircuitBreaker;
import io.github.resilience4j.circuitbreaker.CircuitBreakerConfig;
import io.github.resilience4j.core.IntervalFunction;
import io.github.resilience4j.retry.Retry;
import io.github.resilience4j.retry.RetryConfig;

import java.time.Duration;
import java.util.function.Predicate;

/**
 * Centralised Circuit Breaker and Retry configurations that implement a sensible, default configuration in order to help
 * achieve resilience against external services.
 *
 */
public final class ResilienceConfig {

    /**
     * At 50%, with the 10-call window below, the breaker opens once at least 5 of the recorded
     * calls have failed.
     */
    private static final float CB_FAILURE_RATE_THRESHOLD = 50.0f; // percentage from 0 to 100, open the circuit after this failure rate
    /**
     * Once open, calls are rejected for 60 seconds before the breaker moves to half-open.
     */
    private static final long CB_OPEN_STATE_DURATION = 60L; // time to wait (in seconds) before going from open to half-open state
    private static final int CB_SLIDING_WINDOW_SIZE = 10; // amount of calls
    /**
     * In half-open, 2 trial calls are let through, and their failure rate measured against the
     * same threshold decides whether the breaker closes again or reopens.
     */
    private static final int CB_HALF_OPEN_STATE_PERMITTED_CALLS = 2; // trial calls when waiting for external service to become available again

    /**
     * Counts the first call, so at most two retries follow it.
     */
    private static final int RETRY_MAX_ATTEMPTS = 3;
    /**
     * With the multiplier below, exponential backoff waits 5000 ms before the second attempt and
     * 10000 ms before the third. A call that fails every time therefore waits about 15 seconds in
     * total before the last error is thrown.
     */
    private static final long RETRY_WAITING_INTERVAL = 5000L; // milliseconds
    private static final double RETRY_WAITING_INTERVAL_MULTIPLIER = 2.0D;

    /**
     * Throwing here also stops reflective instantiation of this holder of static factories.
     */
    private ResilienceConfig() {
        throw new UnsupportedOperationException("This class should not be instantiated.");
    }

    /**
     * Create a default CircuitBreaker instance against the given name.
     *
     * @param name : the name of this CircuitBreaker.
     * @return CircuitBreaker instance.
     */
    public static CircuitBreaker createCircuitBreaker(final String name) {
        // Settings not named here, such as the sliding window type, keep their Resilience4j
        // defaults.
        final var config = CircuitBreakerConfig.custom()
                                               .failureRateThreshold(CB_FAILURE_RATE_THRESHOLD)
                                               .waitDurationInOpenState(Duration.ofSeconds(CB_OPEN_STATE_DURATION))
                                               .permittedNumberOfCallsInHalfOpenState(CB_HALF_OPEN_STATE_PERMITTED_CALLS)
                                               .slidingWindowSize(CB_SLIDING_WINDOW_SIZE)
                                               .build();

        return createCircuitBreaker(name, config);
    }

    /**
     * Create a custom CircuitBreaker instance against the given name and CircuitBreaker configuration.
     *
     * @param name   : the name of this CircuitBreaker.
     * @param config : the CircuitBreaker configuration used to create CircuitBreaker instance.
     * @return CircuitBreaker instance.
     */
    public static CircuitBreaker createCircuitBreaker(final String name, final CircuitBreakerConfig config) {
        return CircuitBreaker.of(name, config);
    }

    /**
     * Create a "noop" CircuitBreaker that only opens when every call in a window of one call fails.
     *
     * @return CircuitBreaker instance.
     */
    public static CircuitBreaker noopCircuitBreaker() {
        // With a window of one call and a 100% threshold, the single most recent recorded outcome
        // alone sets the failure rate. Everything else, including the wait in open state, uses
        // library defaults.
        final var config = CircuitBreakerConfig.custom()
                                               .slidingWindowSize(1)
                                               .failureRateThreshold(100.0f)
                                               .build();

        // Each call builds a fresh breaker, so several instances that share the name "noop" still
        // keep separate state.
        return createCircuitBreaker("noop", config);
    }

    /**
     * Create a default Retry instance against the given name.
     *
     * @param name   : the name of this Retry.
     * @param retryOnException : a Predicate which evaluates if a retry should be performed for a certain Throwable.
     * @return Retry instance.
     */
    public static Retry createRetry(final String name, final Predicate<Throwable> retryOnException) {
        // The predicate decides for each thrown exception whether another attempt is made;
        // exceptions it rejects are thrown at once, with no wait.
        final var config = RetryConfig.custom()
                                      .maxAttempts(RETRY_MAX_ATTEMPTS)
                                      .intervalFunction(IntervalFunction.ofExponentialBackoff(
                                          RETRY_WAITING_INTERVAL, RETRY_WAITING_INTERVAL_MULTIPLIER))
                                      .retryOnException(retryOnException)
                                      .build();

        return createRetry(name, config);
    }

    /**
     * Create a custom Retry instance against the given name and Retry configuration.
     *
     * @param name   : the name of this Retry.
     * @param config : the Retry configuration used to create Retry instance.
     * @return Retry instance.
     */
    public static Retry createRetry(final String name, final RetryConfig config) {
        return Retry.of(name, config);
    }

    /**
     * Create a "noop" Retry that makes a single attempt only, so no retries are performed.
     *
     * @return Retry instance.
     */
    public static Retry noopRetry() {
        // With a single attempt, the first outcome is returned or thrown directly and no backoff
        // wait ever occurs.
        final var config = RetryConfig.custom()
                                      .maxAttempts(1)
                                      .build();

        return createRetry("noop", config);
    }

}
