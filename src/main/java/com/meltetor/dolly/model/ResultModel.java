package com.meltetor.dolly.model;

// 所有接口返回的外层: {"state":1,"data":...}
public class ResultModel<T> {
    /**
     * Public fields with no getters; any member absent from the reply keeps 0 or null.
     */
    public int state;
    public T data;
    public int cont;   // 总数(分页)
    public String url; // 代付分享链接
    public int price;  // 金币
    public int goal;   // 积分
    public int type;   // 充值套餐类型 (1: 特价套餐)
}
