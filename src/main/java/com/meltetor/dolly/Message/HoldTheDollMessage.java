/*
 * Holds results for the catching screen: msg, a T payload, a numeric state and a string type, with
 * tags for start, deduction, next-round deduction and query outcomes. It declares fields and
 * constants only, with no behaviour.
 */
package com.meltetor.dolly.Message;

/**
 *****************************************
 *
 *抓人页面消息
 *
 *****************************************
 */

public class HoldTheDollMessage<T> {

    /**
     * 返回数据
     * */
    public String msg;
    public T data;
    /**
     * Starts at 0, and type starts at null, until a caller sets them; neither is read or written
     * in this class.
     */
    public int state;
    public String type;

    /**
     * 页面跳转
     * */
    public static final String HOLDTHEDOLL_SUCCESS = "holdthedoll_success";//成功
    public static final String HOLDTHEDOLL_ERROR = "holdthedoll_error";//失败
    public static final String DEDUCT_SUCCESS = "deduct_success";//扣款成功
    public static final String DEDUCT_ERROR = "deduct_error";//扣款失败
    public static final String DEDUCT_NEXT_SUCCESS = "deduct_next_success";//下一局扣款成功
    public static final String DEDUCT_NEXT_ERROR = "deduct_next_error";//下一局扣款失败
    public static final String QUERY_SUCCESS = "query_success";//查询成功
    public static final String QUERY_ERROR = "query_error";//查询失败
    /**
     * A failure tag separate from QUERY_ERROR with its own value, so handlers can tell the two
     * query failures apart.
     */
    public static final String QUERY_SOCKET_ERROR = "query_socket_error";//查询失败
    public static final String START_SUCCESS ="start_success";//开始游戏成功









}
