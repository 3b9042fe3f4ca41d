/*
 * Holds balance results for the settings area: msg, a T payload and three int values, with tags
 * for coin and points data and for their page requests.
 */
package com.meltetor.dolly.Message;

//设置
public class SettingMessage<T> {
    /**
     * 返回数据
     * */
    public String msg ;
    public T data ;
    /**
     * cont, goal and price are ints, so each reads 0 until a caller sets it; nothing here checks
     * their range.
     */
    public int cont ;
    public int goal ;
    public int price ;
    /**
     * 页面跳转
     * */
    public static final String MONEY_SUCCESS = "money_success";//娃娃币
    public static final String MONEY_ERROR = "money_error";//娃娃币
    public static final String JIFEN_SUCCESS = "jifen_success";//积分
    public static final String JIFEN_ERROR = "jifen_error";//积分
    public static final String MONEY_PAGE_SUCCESS = "money_page_success";//请求页数
    public static final String JIFEN_PAGE_SUCCESS = "jifen_page_success";//请求页数


}
