/*
 * Holds one rank tier read from JSON. populate copies only the keys that are present, so absent
 * keys leave earlier values in place (null or 0 on a new object) and repeated calls merge data. A
 * failing read stops the remaining copies and is reported to the crash log.
 */
package app.model;

import com.google.firebase.crash.FirebaseCrash;

import org.json.JSONObject;

public class RankTier {
    private String textColor;
    private String color;
    private String name;
    private int ranking;
    private String contents;
    private String yearMinAmount;
    private String monthMinAmount;

    public String getColor() {
        return color;
    }

    public String getMonthMinAmount() {
        return monthMinAmount;
    }

    public String getName() {
        return name;
    }

    public int getRanking() {
        return ranking;
    }

    public String getTextColor() {
        return textColor;
    }

    public String getYearMinAmount() {
        return yearMinAmount;
    }

    public void populate(JSONObject param) {

        try {
            // ranking is read first, so a non-integer ranking leaves every other field unset.
            if (param.has("ranking")) {
                this.ranking = param.getInt("ranking");
            }
            if (param.has("name")) {
                this.name = param.getString("name");
            }
            if (param.has("text_color")) {
                this.textColor = param.getString("text_color");
            }
            if (param.has("color")) {
                this.color = param.getString("color");
            }
            if (param.has("contents")) {
                this.contents = param.getString("contents");
            }
            if (param.has("month_min_amount")) {
                this.monthMinAmount = param.getString("month_min_amount");
            }
            if (param.has("year_min_amount")) {
                this.yearMinAmount = param.getString("year_min_amount");
            }
        } catch (Exception e) {
            FirebaseCrash.report(e);
        }
    }
}
