/*
 * Holds update-check results: msg, a T payload, and tags for request success, request failure and
 * an opinion start.
 */
package com.meltetor.dolly.Message;

//更新
public class VersionMessage<T> {
    /**
     * 返回数据
     * */
    public String msg ;
    public T data ;
    /**
     * 页面跳转
     * */
    public static final String VERSION_SUCCESS = "version_success";//请求成功
    public static final String VERSION_ERROR = "version_error";//请求失败
    public static final String OPINION_START = "opinion_start";//开始


}
