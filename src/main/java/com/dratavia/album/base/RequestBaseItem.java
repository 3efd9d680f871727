package com.dratavia.album.base;

/**
 * 接口返回值的基类
 * 
 */
public class RequestBaseItem extends BaseItem {
    /** 请求状态 */
    public String status;
    /** 消息提示 */
    public String msg;
}
