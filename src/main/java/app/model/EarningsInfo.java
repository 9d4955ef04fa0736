package app.model;

import java.io.Serializable;

import org.json.JSONObject;

/**
 * The user's earnings and withdrawal state from get_point_info, handed to the withdrawal screen.
 */
public class EarningsInfo implements Serializable {
    private double earnings;
    private boolean requested;
    private int withdrawId;
    private boolean cancelable;
    private String paypalId;

    /**
     * Absent keys give 0, false and "", as does a JSON null PayPal id.
     */
    public void parse(JSONObject param) {
        earnings = param.optDouble("remaining_amount", 0);
        requested = param.optBoolean("is_withdrawing");
        withdrawId = param.optInt("withdraw_id");
        cancelable = param.optBoolean("can_cancel");
        paypalId = param.isNull("paypal_id") ? "" : param.optString("paypal_id");
    }

    public double getEarnings() {
        return earnings;
    }

    public boolean isRequested() {
        return requested;
    }

    public void setRequested(boolean requested) {
        this.requested = requested;
    }

    public int getWithdrawId() {
        return withdrawId;
    }

    public void setWithdrawId(int withdrawId) {
        this.withdrawId = withdrawId;
    }

    public boolean canCancel() {
        return cancelable;
    }

    public String getPaypalId() {
        return paypalId;
    }
}
