/*
 * Maps a kernel HTTP-style status code onto one of the four ResultCodeConsts values.
 */
package com.daltedex.telecom.utils.consts;

/**
 * 将内核的返回值进行简单的转化
 * <p>
 *     当前只做精简，把200、408、404以外的值全部转化为统一的错误码
 * </p>
 */

public class ResultCodeConvertUtil {

    public static int convertFromHttpRetCode(int httpRetCode){
        // Starts as FAILED, so any status other than 200, 408 or 404 (for example 500 or 0) gives
        // 1.
        int resultCode = ResultCodeConsts.RESULT_CODE_FAILED;
        if (httpRetCode == 200){
            resultCode = ResultCodeConsts.RESULT_CODE_SUCCESS;
        } else if (httpRetCode == 408){
            resultCode = ResultCodeConsts.RESULT_CODE_TIMEOUT;
        } else if (httpRetCode == 404){
            resultCode = ResultCodeConsts.RESULT_CODE_EXPIRATION;
        }
        return resultCode;
    }

}
