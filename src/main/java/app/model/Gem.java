package app.model;

import org.json.JSONObject;

/**
 * One row of a room's gem history from rooms/gem_list.
 */
public class Gem {
    private int count;
    private int newFlag;
    private String date = "0";
    private String dateFormat = "";

    /**
     * Absent keys keep the defaults: a date of "0" is not shown.
     */
    public void populate(JSONObject param) {
        count = param.optInt("count");
        newFlag = param.optInt("is_new");
        date = param.optString("date", date);
        dateFormat = param.optString("date_format", dateFormat);
    }

    public int getCount() {
        return count;
    }

    public int getNewFlag() {
        return newFlag;
    }

    public String getDate() {
        return date;
    }

    /** A localization key whose {…} placeholder takes the date, e.g. "{days} days ago". */
    public String getDateFormat() {
        return dateFormat;
    }
}
