/*
 * Stand-in for the Alipay SDK's PayTask, a billing service that is not rebuilt here. It answers
 * unpaid (resultStatus 6001, cancelled by the user); only a test's own call to setResultStatus
 * makes it answer otherwise.
 */
package com.alipay.sdk.app;

import android.app.Activity;

import java.util.HashMap;
import java.util.Map;

public class PayTask {
    private static String sResultStatus = "6001";

    public PayTask(Activity activity) {
    }

    public static void setResultStatus(String resultStatus) {
        sResultStatus = resultStatus;
    }

    /**
     * Answers the set status without paying; Alipay's SDK runs the payment.
     */
    public synchronized Map<String, String> payV2(String orderInfo, boolean showPayLoading) {
        Map<String, String> result = new HashMap<>();
        result.put("resultStatus", sResultStatus);
        result.put("result", "9000".equals(sResultStatus) ? orderInfo : "");
        result.put("memo", "9000".equals(sResultStatus) ? "" : "用户中途取消");
        return result;
    }
}
