package app.model;

import java.io.Serializable;

/**
 * A language: its display name and its code. Items are equal by code, so a lookup item needs
 * only its code, and they sort by name.
 */
public class LocaleItem implements Serializable, Comparable<LocaleItem> {
    private final String name;
    private final String code;

    public LocaleItem(String name, String code) {
        this.name = name;
        this.code = code;
    }

    public String getName() {
        return name;
    }

    public String getCode() {
        return code;
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof LocaleItem && String.valueOf(code).equals(String.valueOf(((LocaleItem) other).code));
    }

    @Override
    public int hashCode() {
        return String.valueOf(code).hashCode();
    }

    @Override
    public int compareTo(LocaleItem other) {
        return String.valueOf(name).compareTo(String.valueOf(other.name));
    }
}
