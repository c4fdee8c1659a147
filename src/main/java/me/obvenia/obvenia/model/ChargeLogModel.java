/*
 * Charge record built from a JSON object: times and money as strings via the inherited
 * getJsonValue, and channel and payment_id via optInt.
 */
package me.obvenia.obvenia.model;

import org.json.JSONObject;

public class ChargeLogModel extends PPBaseModel {

    public String update_time;

    public String money;

    public int channel;

    public int payment_id;

    public ChargeLogModel(JSONObject js) {
        update_time = getJsonValue(js, "update_time");
        money = getJsonValue(js, "money");
        // optInt yields 0 when the key is missing or not numeric.
        channel = js.optInt("channel");
        payment_id = js.optInt("payment_id");
    };
}
