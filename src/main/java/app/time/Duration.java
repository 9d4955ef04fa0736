package app.time;

import kotlin.ranges.LongRange;

public final class Duration implements Comparable<Duration> {
    public static final Companion Companion = new Companion();
    private static final long ZERO = validate(0L);
    /**
     * The largest millisecond value, stored in millisecond form.
     */
    private static final long INFINITE = DurationKt.durationOfMillis(DurationKt.MAX_MILLIS);
    private static final long NEG_INFINITE = DurationKt.durationOfMillis(-DurationKt.MAX_MILLIS);

    /**
     * Checks the encoding rules only when assertions are enabled and returns the input unchanged.
     * A nanosecond value must lie in the nanosecond range. A millisecond value must lie outside
     * the range nanoseconds could hold, so each duration has exactly one encoding.
     */
    public static long validate(long rawValue) {
        if (DurationAssertions.isEnabled()) {
            if (isInNanos(rawValue)) {
                if (!new LongRange(-4611686018426999999L, 4611686018426999999L).contains(storedValue(rawValue))) {
                    throw new AssertionError(storedValue(rawValue) + " ns is out of nanoseconds range");
                }
            } else if (new LongRange(-DurationKt.MAX_MILLIS, DurationKt.MAX_MILLIS).contains(storedValue(rawValue))) {
                if (new LongRange(-4611686018426L, 4611686018426L).contains(storedValue(rawValue))) {
                    throw new AssertionError(storedValue(rawValue) + " ms is denormalized");
                }
            } else {
                throw new AssertionError(storedValue(rawValue) + " ms is out of milliseconds range");
            }
        }
        return rawValue;
    }

    // A Duration instance holds no value, so any two compare equal.
    @Override
    public int compareTo(Duration other) {
        return 0;
    }

    // The lowest bit marks the unit, the remaining bits hold the value.
    private static final long storedValue(long rawValue) {
        // The arithmetic shift keeps the sign of negative values.
        return rawValue >> 1;
    }

    // A cleared lowest bit means the value is stored in nanoseconds.
    private static final boolean isInNanos(long rawValue) {
        return (rawValue & 1) == 0;
    }

    public static final class Companion {
        private Companion() {}
    }
}
