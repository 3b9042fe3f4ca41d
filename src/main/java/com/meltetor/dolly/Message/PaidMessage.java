/*
 * Holds a paid-on-behalf result: msg, a T payload and a url string, with one success tag and one
 * error tag.
 */
package com.meltetor.dolly.Message;

//代付
public class PaidMessage<T> {
    /**
     * 返回数据
     * */
    public String msg ;
    public T data ;
    public String url ;
    /**
     * 页面跳转
     * */
    public static final String PAID_SUCCESS = "paid_success";//支付成功
    public static final String PAID_ERROR = "paid_error";//支付查询失败



}
