/*
 * Holds a shop result: text in msg, a payload of type T in data, a count, and string tags for
 * list, detail, points, doll and address outcomes; there is no logic here.
 */
package com.meltetor.dolly.Message;

//商城
public class GoodsMessage<T> {
    /**
     * 返回数据
     * */
    public String msg ;
    public T data ;
    /**
     * An int field, so it reads 0 until a caller assigns it; nothing in this class sets or checks
     * it.
     */
    public int count;
    /**
     * 页面跳转
     * */
    public static final String GOODS_LIST_SUCCESS = "goods_list_success";//商品列表
    public static final String GOODS_DETAIL_SUCCESS = "goods_detail_success";//商品详情
    public static final String GOODS_ERROR = "goods_error";//失败
    public static final String GOODS_JIFEN_ERROR = "goods_jifen_error";//失败
    public static final String GOODS_JIFEN_SUCCESS = "goods_jifen_success";//成功
    public static final String GOODS_WAWA_SUCCESS = "goods_wawa_success";//成功
    public static final String GOODS_WAWA_ERROR = "goods_wawa_error";//失败
    public static final String GOODS_ADDRESS_ERROR = "goods_address_error";//地址失败
    public static final String GOODS_ADDRESS_SUCCESS = "goods_address_success";//地址成功




}
