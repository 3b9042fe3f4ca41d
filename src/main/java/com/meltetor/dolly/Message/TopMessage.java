/*
 * Holds recharge results: msg, a T payload and an int type, with tags for the entrance request,
 * WeChat payment parameters, display info and error cases. It declares data only.
 */
package com.meltetor.dolly.Message;

/**
 * 充值页面消息
 */

public class TopMessage<T> {
    /**
     * 返回数据
     * */
    public String msg ;
    public T data ;
    /**
     * Reads 0 until a caller assigns it.
     */
    public int type;
   /**
     * 页面跳转
     * */
    public static final String TOP_ENTRANCE_SUCCESS = "top_entrance_success";//请求成功
    public static final String TOP_WX_ENTRANCE_SUCCESS = "top_wx_entrance_success";//请求微信支付参数成功
    public static final String TOP_SHOW_SUCCESS = "top_show_success";////请求展示信息成功
    public static final String TOP_ENTRANCE_ERROR = "top_entrance_error";//请求失败
    public static final String TOP_ERROR = "top_error";//异常情况
    public static final String TOP_OTHER = "top_other";//异常情况





}
