/*
 * Keeps only the trade number from the order JSON; optString returns an empty string when the key
 * is absent.
 */
package garmevik.jedigames.platform;

import org.json.JSONObject;

/**
 * The order that /api/pay/create returns.
 */
public class GarmeVikOrderInfo {
    private String trade_no;

    public GarmeVikOrderInfo(JSONObject data) {
        trade_no = data.optString(GarmeVikConst.PAY_TRADE_NO);
    }

    public String getTrade_no() {
        return trade_no;
    }
}
