package app.model;

import java.io.Serializable;

/**
 * A country: its display name and its code. The code "any" stands for every country, and an
 * empty code marks a row that can't be chosen. Items are equal by code, so a lookup item needs
 * only its code, and they sort by name.
 */
public class CountryItem implements Serializable, Comparable<CountryItem> {
    private String name;
    private String code;

    public String getName() {
        return name;
    }

    public String getCode() {
        return code;
    }

    public void setCode(String code) {
        this.code = code;
    }

    public void setValues(String name, String code) {
        this.name = name;
        this.code = code;
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof CountryItem && String.valueOf(code).equals(String.valueOf(((CountryItem) other).code));
    }

    @Override
    public int hashCode() {
        return String.valueOf(code).hashCode();
    }

    @Override
    public int compareTo(CountryItem other) {
        return String.valueOf(name).compareTo(String.valueOf(other.name));
    }
}
