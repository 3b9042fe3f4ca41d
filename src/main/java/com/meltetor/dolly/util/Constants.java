package com.meltetor.dolly.util;

// 第三方平台参数 (placeholders: the real keys are not in the sources)
public class Constants {
    /**
     * Both wxapi activities create their API with WEIXIN_APPID; WXEntryActivity also sends
     * WEIXIN_SECRET along with the login code.
     */
    public static final String WEIXIN_APPID = "YOUR_WEIXIN_APP_ID";
    public static final String WEIXIN_SECRET = "YOUR_WEIXIN_APP_SECRET";
    public static final String CID = "1058";   // 渠道号 (as BuildConfig.FLAVOR)
    public static final String IM = "YOUR_IM";
    // the crane SDK (DaltedexCrane.initialize): app id, api key and channel code
    public static final String CRANE_APP_ID = "YOUR_CRANE_APP_ID";
    public static final String CRANE_API_KEY = "YOUR_CRANE_API_KEY";
    public static final String CRANE_CHANNEL_CODE = "YOUR_CRANE_CHANNEL_CODE";
}
