/*
 * Holds order, payment and address results: msg and a T payload, with tags for order submission,
 * payment channels, and address list, default, delete, save and edit outcomes. It has fields and
 * constants only.
 */
package com.meltetor.dolly.Message;

//订单页面消息
public class OrderMessage<T> {
    /**
     * 返回数据
     * */
    public String msg;
    public T data ;


/**
 * 消息跳转
 * */

    public static final String ORDER_SUCCESS = "order_success";//提交订单成功
    public static final String CARGO_ORDER_SUCCESS = "cargo_order_success";//提交商品订单成功
    public static final String CARGO_ORDER_TO_SUCCESS = "cargo_order_to_success";//提交商品订单待处理
    /**
     * Also has the same value as DollMessage.ORDER_ERROR.
     */
    public static final String ORDER_ERROR = "order_error";//提交商品订单失败
    public static final String CARGO_ORDER_ERROR = "cargo_order_error";//提交商品订单失败
    public static final String PAY_OTHER_SUCCESS = "pay_other_success";//其他支付success
    public static final String PAY_WEIXIN_SUCCESS = "pay_weixin_success";//微信支付success
    public static final String PAY_ZHIFUBAO_SUCCESS = "pay_zhifubao_success";//支付宝支付
    public static final String ADDRESS_ERROR = "address_error";//地址管理
    public static final String ADDRESS_LIST_SUCCESS = "address_list_success";//地址列表
    public static final String DEFAULT_ADDRESS_SUCCESS = "default_address_success";//默认地址
    public static final String DELETE_SUCCESS = "delete_success";//删除
    public static final String SAVE_ADDRESS_SUCCESS = "save_address_success";//保存地址
    public static final String SAVE_ADDRESS_ERROR = "save_address_error";//保存地址
    /**
     * The value does not follow the constant's name, so code must compare against this constant
     * and not against a string built from the name.
     */
    public static final String EDIT_ADDRESS_SUCCESS = "notice_save_address_success";//编辑地址
    /**
     * Its value is upper-case, unlike the others, so a case-sensitive match with a lower-case
     * string fails.
     */
    public static final String PAY_NO_SUCCESS = "PAY_NO_SUCCESS";//支付方式有问题
    public static final String PAY_NOTICE_SUCCESS = "pay_notice_success";//订单状态
}
