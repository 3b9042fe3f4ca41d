/*
 * Holds task results: msg, a T payload, and tags for request success, request failure and a failed
 * claim; there is no logic.
 */
package com.meltetor.dolly.Message;

//任务
public class TaskMessage<T> {
    /**
     * 返回数据
     * */
    public String msg ;
    public T data ;
    /**
     * 页面跳转
     * */
    public static final String TASK_SUCCESS = "task_success";//请求成功
    public static final String TASK_ERROR = "task_error";//请求失败
    public static final String TASK_RECEIVE_ERROR = "task_receive_error";//领取失败


}
