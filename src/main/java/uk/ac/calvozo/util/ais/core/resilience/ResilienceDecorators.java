package uk.ac.calvozo.util.ais.core.resilience;

import io.github.resilience4j.decorators.Decorators;

import java.util.function.Function;

/**
 * Decorates calls with the resilience patterns of {@link ResilienceConfig}; each decorator added
 * wraps the ones added before it, so a retry added after a circuit breaker retries through it.
 */
public final class ResilienceDecorators {

    private ResilienceDecorators() {
        throw new UnsupportedOperationException("This class should not be instantiated.");
    }

    public static <T, R> Decorators.DecorateFunction<T, R> ofFunction(final Function<T, R> function) {
        return Decorators.ofFunction(function);
    }

}
