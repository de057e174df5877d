package driveline;

import java.time.Duration;
import java.time.temporal.TemporalUnit;

/**
 * Collects optional store settings: a time-to-live in milliseconds, 0 by default, and a record id
 * for compare-and-set, null by default.
 */
public final class StoreOptions {
    long ttl = 0;
    byte[] casID = null;

    public StoreOptions withTTL(final long durationInMillisecond) {
        ttl = durationInMillisecond;
        return this;
    }

    public StoreOptions withTTL(final long value, final TemporalUnit unit) {
        // Duration.of throws for units with an estimated length such as months, and toMillis
        // throws ArithmeticException when the result overflows a long.
        ttl = Duration.of(value, unit).toMillis();
        return this;
    }

    public StoreOptions withTTL(final Duration value) {
        ttl = value.toMillis();
        return this;
    }

    public StoreOptions withCasId(final byte[] recordId) {
        casID = recordId;
        return this;
    }
}
