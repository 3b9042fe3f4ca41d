/*
 * Holds login results: msg, a T payload and four string login fields, with tags for plain, WeChat
 * and QQ login, token activation and user info. It only declares data.
 */
package com.meltetor.dolly.Message;

//加载
public class LoadMessage<T> {

    /**
     * 返回数据
     * */
    public String msg ;
    public T data ;
    /**
     * 授权参数
     */
    public String openid;
    public String nickname;
    public String headimgurl;
    public String access_token;
    /**
     * 页面跳转
     * */
    public static final String LOAD_SUCCESS = "load_success";//登陆成功
    public static final String LOAD_ERROR = "load_error";//登陆失败
    public static final String LOAD_WX_SUCCESS = "load_wx_success";//微信登录
    public static final String LOAD_WX_ERROR = "load_wx_error";//微信登录失败
    public static final String LOAD_QQ_SUCCESS = "load_qq_success";//qq登录登录
    public static final String LOAD_TOKEN_SUCCESS = "load_token_success";//token激活
    public static final String WEIXIN_USERINFO_SUCCESS = "weixin_userinfo_success";//微信信息
    /**
     * Unlike the other tags, this one has no success or error suffix.
     */
    public static final String TIAOZUANG_ZERO = "tiaozuang_zero";


}
