/*
 * Holds banner and sharing results: msg, a T payload and an int state, with tags for banner,
 * share, invite-code and reward-claim outcomes; the class has no logic.
 */
package com.meltetor.dolly.Message;

//首页图片轮播
public class ImageMessage<T> {

    /**
     * 页面跳转
     * */
    public static final String BANNER_SUCCESS = "banner_success";//请求banner成功
    public static final String BANNER_ERROR = "banner_error";//请求banner失败
    public static final String SHARE_SUCCESS = "share_success";//请求分享成功
    public static final String SHARE_ERROE = "share_erroe";//请求分享失败
    public static final String SHARE_CODE_SUCCESS = "share_code_success";//拿到邀请码
    public static final String SHARE_CODE_ERROR = "share_code_error";//邀请码失败
    public static final String SHARE_CODE_RECEIVE_SUCCESS = "share_code_receive_success";//领取奖励
    public static final String SHARE_CODE_RECEIVE_ERROE = "share_code_receive_erroe";//领取奖励失败
    /**
     * 返回数据
     * */
    public String msg ;
    public T data ;
    /**
     * Starts at 0 until assigned; nothing in this class reads it.
     */
    public int state;
}
