package app.model;

import org.json.JSONObject;

/**
 * One entry of the notice list from fcm/fcm_notice: a server notice or one of the user's own
 * events.
 */
public class NoticeItem {
    private String title = "";
    private String date = "";
    private String dateFormat = "";

    public void parseJson(JSONObject param) {
        title = param.optString("title", title);
        date = param.optString("date", date);
        dateFormat = param.optString("date_format", dateFormat);
    }

    public String getTitle() {
        return title;
    }

    public String getDate() {
        return date;
    }

    /** A localization key whose {…} placeholder takes the date, e.g. "{days} days ago". */
    public String getDateFormat() {
        return dateFormat;
    }
}
