/*
 * Holds home-page results: msg, a T payload and an int cont, with numbered success and error tags,
 * per-page success tags and title-load tags. It has declarations only and no methods.
 */
package com.meltetor.dolly.Message;

//首页
public class HomeMessage<T> {

    /**
     * 页面跳转
     * */
    public static final String ONE_SUCCESS = "one_success";
    public static final String TWO_SUCCESS = "two_success";
    public static final String THREE_SUCCESS = "three_success";
    public static final String FOUR_SUCCESS = "four_success";
    public static final String FIVE_SUCCESS = "five_success";
    public static final String ONE_ERROR = "one_error";
    public static final String TWO_ERROR = "two_error";
    public static final String THREE_ERROR = "three_error";
    public static final String FOUR_ERROR = "four_error";
    public static final String FIVE_ERROR = "five_error";
    /**
     * The page tags have values distinct from the plain ONE_SUCCESS to FIVE_SUCCESS tags, so the
     * two sets never match each other by value.
     */
    public static final String ONE_PAGE_SUCCESS = "one_page_success";
    public static final String TWO_PAGE_SUCCESS = "two_page_success";
    public static final String THREE_PAGE_SUCCESS = "three_page_success";
    public static final String FOUR_PAGE_SUCCESS = "four_page_success";
    public static final String FIVE_PAGE_SUCCESS = "five_page_success";
    /**
     * 上线拉取判定
     * */
    public static final String TITLE_ERROR = "title_error";
    public static final String TITLE_SUCCESS = "title_success";
    /**
     * 返回数据
     * */
    public String msg ;
    public T data ;
    /**
     * As an int field this reads 0 until a caller sets it.
     */
    public int cont;




}
