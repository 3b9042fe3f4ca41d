package com.daltedex.telecom.utils.consts;

/**
 * 定义内核返回的动作的返回码
 * <p>
 * 成功、超时、失败
 */

public class ResultCodeConsts {
    /**
     * Only these four values come out of ResultCodeConvertUtil, so callers can compare against
     * them.
     */
    public static final int RESULT_CODE_SUCCESS = 0; //内核返回200
    public static final int RESULT_CODE_FAILED = 1; //内核返回非200
    public static final int RESULT_CODE_TIMEOUT = 2; //内核返回408
    public static final int RESULT_CODE_EXPIRATION = 3; //内核返回404
}
