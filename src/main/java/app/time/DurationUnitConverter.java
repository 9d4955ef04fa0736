/*
 * Converts a long between two units by calling convert on the target unit's getTimeUnit result,
 * passing the source unit's result.
 */
package app.time;

class DurationUnitConverter {
    public static final long convertUnit(long value, TimeUnit sourceUnit, TimeUnit targetUnit) {
        return targetUnit.getTimeUnit().convert(value, sourceUnit.getTimeUnit());
    }

    public static final long convertUnitChecked(long value, TimeUnit sourceUnit, TimeUnit targetUnit) {
        return targetUnit.getTimeUnit().convert(value, sourceUnit.getTimeUnit());
    }
}
