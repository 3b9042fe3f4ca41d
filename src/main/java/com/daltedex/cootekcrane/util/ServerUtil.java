/*
 * Holds the backend base addresses, the endpoint URLs built by adding a path to them, a separate
 * TEST_URI and one integer result code. Every value is a compile-time constant.
 */
package com.daltedex.cootekcrane.util;

public class ServerUtil {
    public static final String TEST_URI = "http://203.0.113.10:40728";

    public static final String WS2_SERVER_ADDR = "http://voice.backend.example";
    /**
     * WS2_SERVER_URI is identical to its base address, as WAWAJI_SERVER_URI is to its own, so
     * either name gives the same string.
     */
    public static final String WS2_SERVER_URI = WS2_SERVER_ADDR;
    public static final String ACTIVATE_URI = WS2_SERVER_ADDR + "/auth/activate";

    public static final String WAWAJI_SERVER_ADDR = "http://crane.backend.example";
    public static final String WAWAJI_SERVER_URI = WAWAJI_SERVER_ADDR;
    public static final String DOLL_ADDRESS = WAWAJI_SERVER_ADDR + "/doll_oem/doll/address";
    public static final String DOLL_WEB_ADDRESS = WAWAJI_SERVER_ADDR + "/doll/management/get_doll_mach";
    public static final String TRADE_URI = WAWAJI_SERVER_ADDR + "/doll_oem/trade_request";
    public static final String GET_CHANNEL_CODE = WAWAJI_SERVER_ADDR + "/doll/management/get_channel_code";
    public static final String WECHAT_LOGIN = WAWAJI_SERVER_ADDR + "/doll_oem/wechat_login";
    public static final String COIN_INFO = WAWAJI_SERVER_ADDR + "/doll_oem/virtual_coin/index";

    public static final int RESULT_CODE_OK = 2000;
}
