/*
 * Holds user-centre results: msg, a T payload, and one success tag and one error tag.
 */
package com.meltetor.dolly.Message;

//个人中心添加的
public class UserMessage<T> {
    /**
     * 返回数据
     * */
   public String msg ;
    public T data ;
    /**
     * 页面跳转
     * */
    public static final String USER_SUCCESS = "user_success";//拿到最新数据
    public static final String USER_ERROR = "user_error";//异常情况



}
