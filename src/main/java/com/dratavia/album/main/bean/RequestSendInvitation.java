/*
 * Response that adds invite_code, send_msg and share_url strings to RequestBaseItem, with no
 * behaviour of its own.
 */
package com.dratavia.album.main.bean;

import com.dratavia.album.base.RequestBaseItem;

public class RequestSendInvitation extends RequestBaseItem {
    public String invite_code;
    public String send_msg;
    public String share_url;

}
