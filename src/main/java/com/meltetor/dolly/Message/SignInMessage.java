/*
 * Holds sign-in results: msg, a T payload, and tags for the sign-in request, the sign-in action
 * and treasure-chest outcomes; it has declarations only.
 */
package com.meltetor.dolly.Message;

//签到
public class SignInMessage<T> {
    /**
     * 返回数据
     * */
    public String msg ;
    public T data ;
    /**
     * 页面跳转
     * */
    public static final String TREASURE_CHEST_SUCCESS = "treasure_chest_success";//宝箱成功
    public static final String TREASURE_CHEST_ERROR = "treasure_chest_error";//宝箱失败
    /**
     * A third chest outcome next to success and error, so handlers can treat a no-reward result on
     * its own.
     */
    public static final String TREASURE_CHEST_NO_SUCCESS = "treasure_chest_no_success";//宝箱失败无奖励
    public static final String SIGNIN_ACTION_SUCCESS = "signin_action_success";//签到成功
    public static final String SIGNIN_SUCCESS = "signin_success";//请求成功
    public static final String SIGNIN_ERROR = "signin_error";//请求


}
