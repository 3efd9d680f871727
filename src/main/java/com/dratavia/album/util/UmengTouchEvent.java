package com.dratavia.album.util;

/**
 * Defines the string identifiers for user actions on the home toolbar, the register and password
 * pages, photo and album labelling, baby creation and relation, and invitations, as the comment
 * above each field says. The class has only public static final String fields, so other code reads
 * them directly and the compiler copies each value into the classes that use it. Callers receive
 * the string value, not the field name, so changing a value changes the identifier they pass on.
 * Every value except CLICK_PASSWORD's is its field name in lower case; that one is
 * click_password-recovery.
 */
public class UmengTouchEvent {
    //首页：道具栏---添加标签
    public  static  final String HOME_ADDLABEL="home_addlabel";
    //首页：道具栏---取消挑选
    public  static  final String CANCEL_CHOICENESS="cancel_choiceness";
    //首页：道具栏---删除
    public  static  final String REMOVE_LABEL="remove_label";
    //首页：道具栏--分享相册
    public  static  final String SHARE_ALBUM="share_album";
    //首页：道具栏---分享照片
    public  static  final String SHARE_PHOTO="share_photo";
    //首页：道具栏---给相册点赞
    public  static  final String KISS_ALBUM="kiss_album";
    //首页：道具栏---给照片点赞
    public  static  final String KISS_PHOTO="kiss_photo";
    //首页：道具栏---挑选照片
    public  static  final String CHOICENESS="choiceness";
    //首页：道具栏---全选
    public  static  final String CLICK_SELECTALL="click_selectall";
    //首页：道具栏---查看他人相册
    public  static  final String SELECT_OTHERALBUM="select_otheralbum";
    //首页：注册页---提交注册
    public  static  final String CLICK_REGISTER="click_register";
    //首页：注册页---获取验证码
    public  static  final String CLICK_CAPTCHA="click_captcha";
    //首页：密码找回页---提交密码
    public  static  final String CLICK_PASSWORD="click_password-recovery";
    //首页：照片添加描述
    public  static  final String ADD_DESCRIPTION="add_description";
    //首页：海报页 入口点击
    public  static  final String CLICK_CAMERA="click_camera";
    //首页：海报页 直接添加标签
    public  static  final String ADD_LABELPHOTO="add_labelphoto";
    //首页：相册添加标签
    public  static  final String ALBUM_ADDLABEL="album_addlabel";
    //创建宝宝
    public  static  final String CREATE_BABY="create_baby";
    //关联宝宝
    public  static  final String RELATE_BABY="relate_baby";
    //取消创建宝宝
    public  static  final String CANCEL_CREATEBABY="cancel_createbaby";
    //资料填写：邀请他人填写父亲信息
    public  static  final String INVITE_FATHER="invite_father";
    //资料填写：邀请他人填写母亲信息
    public  static  final String INVITE_MOTHER="invite_mother";
    //资料填写：邀请他人填写爷爷信息
    public  static  final String INVITE_GRANDFATHER="invite_grandfather";
    //资料填写：邀请他人填写奶奶信息
    public  static  final String INVITE_GRANDMOTHER="invite_grandmother";
    //资料填写：邀请他人填写自定义信息
    public  static  final String INVITE_FRIEND="invite_friend";
    //资料填写：邀请他人-短信
    public  static  final String INVITE_MESSAGE="invite_message";
    //资料填写：邀请他人-微信
    public  static  final String INVITE_WECHAT="invite_wechat";

    }
