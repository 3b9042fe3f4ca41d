/*
 * Holds points-shop order results: msg, a T payload, and tags that separate pending and handled
 * order lists from a failure.
 */
package com.meltetor.dolly.Message;

//积分商城
public class IntegraIMessage<T> {
    /**
     * 返回数据
     * */
    public String msg ;
    public T data ;
    /**
     * 页面跳转
     * */
    public static final String GOODS_ORDER_LEFT_SUCCESS = "goods_order_left_success";//商品订单待处理
    public static final String GOODS_ORDER_RIGHT_SUCCESS = "goods_order_right_success";//商品订单已处理
    public static final String GOODS_ORDER_ERROR = "goods_order_error";//商品订单失败

}
