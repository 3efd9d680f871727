/*
 * Keys for the intent extras passed between the login screens, and int codes for the flow they
 * run: login, register or modify password.
 */
package com.dratavia.album.user;

public class FlowType {

    public static final String flag_mobile = "mobile";

    public static final String flag_flowtype = "flowtype";

    /**
     * ActivityInputVCode defaults the flow to 0, which matches none of these codes.
     */
    public static final int flow_login = 1;
    public static final int flow_register = 2;

    public static final int flow_modify_pwd =3;



}
