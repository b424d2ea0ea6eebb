package com.alipay.sdk.app;

import android.app.Activity;

import java.util.HashMap;
import java.util.Map;

/**
 * Billing stand-in for Alipay's PayTask, which needs the Alipay app or gateway. It answers
 * unpaid: "4000" (failed) for an empty order string, "6001" (cancelled) otherwise.
 */
public class PayTask {
    // Set to true by test code alone, so that a test can take the paid path ("9000").
    private static boolean paid = false;

    public PayTask(Activity activity) {
    }

    public Map<String, String> payV2(String orderInfo, boolean showLoading) {
        Map<String, String> result = new HashMap<>();
        String status = orderInfo == null || orderInfo.isEmpty() ? "4000" : paid ? "9000" : "6001";
        result.put("resultStatus", status);
        result.put("result", "");
        result.put("memo", "");
        return result;
    }
}
