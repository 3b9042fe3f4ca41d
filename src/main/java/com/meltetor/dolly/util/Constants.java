package com.meltetor.dolly.util;

// 第三方平台参数 (placeholders: the real keys are not in the sources)
public class Constants {
    public static final String WEIXIN_APPID = "YOUR_WEIXIN_APP_ID";
    public static final String WEIXIN_SECRET = "YOUR_WEIXIN_APP_SECRET";
    public static final String CID = "1058";   // 渠道号 (as BuildConfig.FLAVOR)
    public static final String IM = "YOUR_IM";
}
