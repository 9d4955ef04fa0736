/*
 * Packs a time quantity into one long. Nanoseconds are shifted left with the low bit clear, and
 * milliseconds are shifted left with the low bit set. Each packed value is checked by
 * Duration.validate.
 */
package app.time;

import kotlin.ranges.LongRange;
import kotlin.ranges.RangesKt;

public final class DurationKt {
    static final long MAX_MILLIS = 4611686018427387903L;

    public static final long toDuration(long value, TimeUnit unit) {
        long maxNanos = DurationUnitConverter.convertUnitChecked(4611686018426999999L, TimeUnit.NANOSECONDS, unit);
        // Values beyond the nanosecond limit, expressed in the caller's unit, fall back to
        // milliseconds, clamped to plus or minus MAX_MILLIS.
        return new LongRange(-maxNanos, maxNanos).contains(value) ? durationOfNanosRaw(DurationUnitConverter.convertUnitChecked(value, unit, TimeUnit.NANOSECONDS)) : durationOfMillisRaw(RangesKt.coerceIn(DurationUnitConverter.convertUnit(value, unit, TimeUnit.MILLISECONDS), -MAX_MILLIS, MAX_MILLIS));
    }

    public static final long durationOfMillis(long value) {
        return durationOfMillisRaw(value);
    }

    private static final long durationOfMillisRaw(long value) {
        return Duration.validate((value << 1) + 1);
    }

    private static final long durationOfNanosRaw(long value) {
        return Duration.validate(value << 1);
    }
}
