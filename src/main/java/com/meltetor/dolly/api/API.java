/*
 * Collects the server endpoint addresses the app requests as public string constants. Nearly all
 * of them are built by appending a path to one private base address; the two WeChat ones are
 * complete addresses of their own. Every field is a static final String formed only from literals,
 * so each is a compile-time constant that Java copies into the classes that use it. After changing
 * the base or a path, those classes must be recompiled as well. The class has no methods and no
 * state beyond these constants.
 */
package com.meltetor.dolly.api;

/**
 * 存放网络请求api
 *
 */

public class API {

    /**
     * The base for every endpoint below except the two WeChat ones; changing it moves all of those
     * endpoints at once.
     */
    private static final String TEXT_API ="http://api.clawgame.example:8989";
    /**
     * 数据请求
     * */
    public static final String LOADING_API =TEXT_API+"/index.php/zww/user/login.html";

    /**
     * A full WeChat address that is not joined to the base, so changing the base leaves this one
     * and the user-info endpoint untouched.
     */
    public static final String WEIXIN_LOADING = "https://api.weixin.qq.com/sns/oauth2/access_token";//验证

    public static final String WEIXIN_USERINFO_API = "https://api.weixin.qq.com/sns/userinfo";//完善信息

    public static final String HOME_PAGE_API =TEXT_API +"/index.php/zww/index/index.html";//首页

    public static final String TITLE_API =TEXT_API +"/index.php/zww/index/label.html";//标题

    public static final String IMAGE_API =TEXT_API +"/index.php/zww/index/banner.html";//首页图片轮播

    public static final String TOP_ENTRANCE_API =TEXT_API +"/index.php/zww/pay/recharge.html";//充值入口

    public static final String TOP_SHOW_API =TEXT_API +"/index.php/zww/pay/payinfo.html";//充值显示信息

    public static final String WEIXIN_APPID_API =TEXT_API +"/index.php/zww/user/wxpay_config.html";//请求appid

    public static final String VERSION_API =TEXT_API +"/index.php/zww/user/versions.html";//更新

    public static final String SIGNIN_DETAIL_API =TEXT_API +"/index.php/zww/user/usersign_info.html";//签到信息

    public static final String SIGNIN_API =TEXT_API +"/index.php/zww/user/usersign_do.html";//签到

    public static final String TREASURE_CHEST_API =TEXT_API +"/index.php/zww/user/usersign.html";//宝箱

    public static final String TASK_API =TEXT_API +"/index.php/zww/user/user_date_task.html";//任务

    public static final String TASK_RECEIVE_API =TEXT_API +"/index.php/zww/user/user_date_task_do.html";//任务领取

    public static final String DOOLY_SHOW_API =TEXT_API +"/index.php/zww/Instruct/addroom.html";//布偶信息


    public static final String LINE_UP_API =TEXT_API +"/index.php/zww/Instruct/addqueue.html";//加入队列

    public static final String REMOVE_LINE_UP_API =TEXT_API +"/index.php/zww/Instruct/down_query.html";//退出队列

    public static final String STRONG_POWER_API =TEXT_API +"/index.php/zww/Room/set_force.html";//加快力度

    public static final String DEDUCT_API =TEXT_API +"/index.php/zww/Instruct/start_game.html";//即将进行游戏

    public static final String END_OF_THE_GAME_API =TEXT_API +"/index.php/zww/Instruct/over_game.html";//游戏结束


    public static final String CATCH_API =TEXT_API +"/index.php/zww/Room/grad_recode.html";//抓取成功

    public static final String LIST_API =TEXT_API +"/index.php/zww/Room/grab_list.html";//查询队列

    public static final String MONEY_API =TEXT_API +"/index.php/zww/user/gold_detail.html";//娃娃币

    public static final String GOLD_COINS_API =TEXT_API +"/index.php/zww/childorder/converts_info.html";//兑换娃娃币

    public static final String EXCHANGE_API =TEXT_API +"/index.php/zww/childorder/converts_list.html";//兑换

    /**
     * These points-shop paths end without the .html suffix that most others carry, so keep each
     * string exactly as it is when editing.
     */
    public static final String GOODS_LIST_API =TEXT_API +"/index.php/zww/IntegralGoods/get_list";//商品列表

    public static final String GOODS_DETAIL_API =TEXT_API +"/index.php/zww/IntegralGoods/goods_info";//积分商城商品详情


    public static final String GOODS_JIFEN_API =TEXT_API +"/index.php/zww/IntegralGoods/good_convert";//积分

    public static final String GOODS_JIFEN_ONE =TEXT_API +"/index.php/zww/IntegralGoods/goods_order_list";

    public static final String GOODS_JIFEN_DETAIL =TEXT_API +"/index.php/zww/user/goal_detail";//积分明细

    public static final String GOODS_WAWA_INFO =TEXT_API +"/index.php/zww/room/wawa_info";//娃娃信息



    public static final String IS_ORDER_API =TEXT_API +"/index.php/zww/childorder/grab_isexceed.html";//抓取次数

    public static final String OPINION_API =TEXT_API +"/index.php/zww/user/opinion.html";

    public static final String ORDER_API =TEXT_API +"/index.php/zww/childorder/set_grab.html";//排队抓

    public static final String ORDER_TO_API =TEXT_API +"/index.php/zww/user/order_list.html";//订单列表

    public static final String USER_API =TEXT_API +"/index.php/zww/user/user_info.html";

    /**
     * This path lacks the /index.php prefix that the other base-relative paths have, so the
     * resulting address differs in that part.
     */
    public static final String ACTIVATION_API =TEXT_API +"/zww/user/user_install.html";//激活接口
    public static final String TO_DILL_API =TEXT_API +"/index.php/zww/childorder/get_list.html";//到达出币


    public static final String CONFIRM_THE_CHANGE_API =TEXT_API +"/index.php/zww/childorder/converts.html";//确认兑换

    public static final String CLEAN_ORDER_API =TEXT_API +"/index.php/zww/childorder/unset_grab.html";//取消提单

    public static final String PAY_API =TEXT_API +"/index.php/zww/pay/pay.html";//支付


    public static final String PAID_API =TEXT_API +"/index.php/zww/pay/replace_pay.html";

    public static final String SHARE_API =TEXT_API +"/index.php/zww/user/get_share_image.html";//分享

    public static final String SHARE_CODE_API =TEXT_API +"/index.php/zww/user/user_invite.html";//邀请码

    public static final String SHARE_CODE_RECEIVE_API =TEXT_API +"/index.php/zww/user/setTnvite.html";//邀请码活动领取按钮

    /**
     * 地址管理
     */
    public static final String ADDRESS_LIST_API =TEXT_API +"/index.php/zww/user/get_address.html";//地址列表

    /**
     * The default-address lookup is under the IntegralGoods group without .html, while the list
     * above and the set, delete, save and edit calls below are under user.
     */
    public static final String ADDRESS_DEFAULT_API =TEXT_API +"/index.php/zww/IntegralGoods/get_user_address";//默认地址

    public static final String DEFAULT_ADDRESS_API =TEXT_API +"/index.php/zww/user/set_address.html";//默认设置

    public static final String DELETE_ADDRESS_API =TEXT_API +"/index.php/zww/user/del_address.html";//删除地址

    public static final String SAVE_ADDRESS_API =TEXT_API +"/index.php/zww/user/add_address.html";//保存地址

    public static final String EDIT_ADDRESS_API =TEXT_API +"/index.php/zww/user/edit_address.html";//编辑地址

    /**
     * 内购订单
     * */
    public static final String ORDER_ADDRESS_API =TEXT_API +"/index.php/zww/childorder/order_info.html";//订单地址








}
