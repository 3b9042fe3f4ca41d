/*
 * Holds the result of a WeChat app-id request: msg, a T payload, and success and error tags.
 */
package com.meltetor.dolly.Message;

//微信
public class WxMessage<T> {
    /**
     * 返回数据
     * */
    public String msg ;
    public T data ;
    /**
     * 页面跳转
     * */
    public static final String WX_APPID_SUCCESS = "wx_appid_success";//请求成功
    public static final String WX_APPID_ERROR = "wx_appid_error";//请求失败




}
