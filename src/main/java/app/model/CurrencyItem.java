package app.model;

import org.json.JSONObject;

/**
 * One entry of the currency asset: a currency's name and code.
 */
public class CurrencyItem {
    private String name;
    private String code;

    public void fromJson(JSONObject param) {
        name = param.optString("name");
        code = param.optString("code");
    }

    public String getName() {
        return name;
    }

    public String getCode() {
        return code;
    }
}
