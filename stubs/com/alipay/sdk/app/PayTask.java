/*
 * Stand-in for the Alipay SDK (com.alipay.sdk.app.PayTask), which is not served. There is no
 * Alipay client or server here, so no payment is made: every order answers unpaid
 * (resultStatus 4000, "订单支付失败").
 */
package com.alipay.sdk.app;

import android.app.Activity;

import java.util.HashMap;
import java.util.Map;

public class PayTask {

    public PayTask(Activity activity) {
    }

    public Map<String, String> payV2(String orderInfo, boolean showLoading) {
        Map<String, String> result = new HashMap<>();
        result.put("resultStatus", "4000");
        result.put("result", "");
        result.put("memo", "Alipay is not available");
        return result;
    }
}
