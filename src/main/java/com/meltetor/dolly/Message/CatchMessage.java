/*
 * Holds the result of a catch: a text msg, a payload of type T in data, and fixed string tags that
 * name each outcome; the class has no logic.
 */
package com.meltetor.dolly.Message;

//抓取
public class CatchMessage<T> {
    /**
    * 返回数据
    * */
    public String msg ;
    public T data ;
    /**
    * 页面跳转
    * */
    public static final String CATCH_SUCCESS = "catch_success";//抓成功
    public static final String LIST_CATCH_SUCCESS = "list_catch_success";//排队抓成功
    public static final String WAWA_ERROR = "wawa_error";//抓取出错
    public static final String LIST_CATCH_ERROE = "list_catch_erroe";//抓取出错



}
