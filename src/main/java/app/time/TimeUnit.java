package app.time;

/** The units a duration can be given in, each matching the java.util.concurrent unit of its name. */
public enum TimeUnit {
    NANOSECONDS, MICROSECONDS, MILLISECONDS, SECONDS, MINUTES, HOURS, DAYS;

    java.util.concurrent.TimeUnit getTimeUnit() {
        return java.util.concurrent.TimeUnit.valueOf(name());
    }
}
