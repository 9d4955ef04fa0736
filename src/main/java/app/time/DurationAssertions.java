package app.time;

final class DurationAssertions {
    private DurationAssertions() {}

    /** True when the JVM runs with assertions enabled for this package (-ea). */
    static boolean isEnabled() {
        return Duration.class.desiredAssertionStatus();
    }
}
