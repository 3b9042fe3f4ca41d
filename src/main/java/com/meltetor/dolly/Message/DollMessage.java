/*
 * Holds a doll-related result: text in msg, a payload of type T in data, and string tags for
 * arrival, order submission, coin and exchange outcomes. The class has no methods, and both fields
 * stay null until a caller sets them.
 */
package com.meltetor.dolly.Message;

/**
 * 布偶消息
 */

public class DollMessage<T> {

    /**
     * 返回数据
     * */
    public String msg;
    public T data;


    /**
    * 页面跳转
    * */
    public static final String TO_DOLL_SUCCESS = "to_doll_success";//到达成功
    public static final String TO_DOLL_ERROR = "to_doll_error";//到达失败
    public static final String IS_ORDER_SUCCESS = "is_order_success";//提单成功
    public static final String IS_ORDER_ERROR = "is_order_error";//提单验证失败
    /**
     * Has the same value as OrderMessage.ORDER_SUCCESS, and ORDER_ERROR below has the same value
     * as OrderMessage.ORDER_ERROR, so a check by string value alone cannot tell which class a tag
     * came from.
     */
    public static final String ORDER_SUCCESS = "order_success";//提单成功
    public static final String ORDER_ERROR = "order_error";//提单验证失败
    public static final String GOLD_COINS_SUCCESS = "gold_coins_success";//娃娃币中
    public static final String GOLD_COINS_ERROR = "gold_coins_error";//娃娃币失败
    public static final String EXCHANGE_SUCCESS = "exchange_success";//兑换成功
    public static final String CLEAN_ORDER_SUCCESS = "clean_order_success";//取消提单结果
    public static final String NOTICE_SUCCESS = "notice_success";//提单结果
    public static final String TOBEPAID_SUCCESS = "tobepaid_success";//待支付
    public static final String CONFIRM_THE_CHANGE_SUCCESS = "confirm_the_change_success";//确认兑换







}
