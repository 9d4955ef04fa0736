/*
 * Pins the encoding that toDuration and durationOfMillis produce. A count that fits in
 * nanoseconds, up to MAX_NANOS, is stored shifted left one bit with the low bit clear; a larger
 * count is stored as whole milliseconds, shifted left, with the low bit set. For example, 5 ns
 * gives 10, while MAX_NANOS + 1 ns is 4611686018427 ms and gives twice that plus one.
 */
package app.time;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import org.junit.Test;

public class DurationKtTest {
    private static final long MAX_NANOS = 4611686018426999999L;

    @Test
    public void toDurationKeepsNanosWhileTheyFitAndClampsMillisBeyond() {
        assertEquals(10, DurationKt.toDuration(5, TimeUnit.NANOSECONDS));
        assertEquals(MAX_NANOS << 1, DurationKt.toDuration(MAX_NANOS, TimeUnit.NANOSECONDS));
        assertEquals((4611686018427L << 1) + 1, DurationKt.toDuration(MAX_NANOS + 1, TimeUnit.NANOSECONDS));
        // 53375 days is the most whose nanoseconds fit.
        assertEquals(53375 * 86_400_000_000_000L << 1, DurationKt.toDuration(53375, TimeUnit.DAYS));
        assertEquals((53376 * 86_400_000L << 1) + 1, DurationKt.toDuration(53376, TimeUnit.DAYS));
        assertEquals(Long.MAX_VALUE, DurationKt.toDuration(Long.MAX_VALUE, TimeUnit.DAYS));
        // Both extremes come out odd, so both are in the millisecond form.
        assertEquals(-9223372036854775805L, DurationKt.toDuration(Long.MIN_VALUE, TimeUnit.DAYS));
    }

    @Test
    public void durationOfMillisRejectsMillisThatNanosCouldHold() {
        assertEquals((4611686018427L << 1) + 1, DurationKt.durationOfMillis(4611686018427L));
        // A millisecond count small enough for the nanosecond form is refused.
        AssertionError e = assertThrows(AssertionError.class, () -> DurationKt.durationOfMillis(5));
        assertEquals("5 ms is denormalized", e.getMessage());
    }
}
