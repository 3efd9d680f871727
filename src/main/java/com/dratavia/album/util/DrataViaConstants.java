/*
 * Collects the app's fixed values in one place: four base hosts, endpoint URLs built by appending
 * a path to one of them, key names for saved preferences, integer event codes, app identifiers and
 * folder names. The class has only public static final fields and no methods, so other classes
 * read the fields directly. Every String field here is built only from literals and other
 * constants, which makes it a compile-time constant. The compiler therefore copies each value into
 * every class that uses it, and a changed value reaches those classes only when they are compiled
 * again. UmengPushHelper below reads PREFERENCE_KEY_UMENG_DEVICE_TOKEN from this class.
 */
package com.dratavia.album.util;

public class DrataViaConstants {

    /**
     * As a compile-time constant false, any if (isDebug) block is left out of the compiled code by
     * javac; switching it to true needs a rebuild of every class that reads it.
     */
    public final static boolean isDebug = false;

    /**
     * Every URL below starts from one of these four hosts. Passport endpoints for login, register,
     * password and mobile use Passport_API_Domain, file transfer uses UPLOAD_API_Domain, and share
     * and invite pages use Photo_API_Domain. The remaining API_ endpoints use Server_API_Domain,
     * so changing one host moves its whole group. Hosts carry no trailing slash and every path
     * begins with one, so plain concatenation gives a single slash.
     */
    public final static String Server_API_Domain = "https://api.gallery.example";
    public final static String Passport_API_Domain = "https://account.gallery.example";
    public final static String Photo_API_Domain = "http://www.gallery.example";
    public final static String UPLOAD_API_Domain = "https://upload.filecloud.example";

    /**
     * The three share links end in '=' so the caller appends the id: SHARE_PHOTO_URL + "42" ends
     * in photoView?photo_id=42. An id containing & or # would have to be URL-encoded by the caller
     * first.
     */
    public final static String SHARE_PHOTO_URL = Photo_API_Domain + "/album/album/photoView?photo_id=";
    public final static String SHARE_APP_URL = Photo_API_Domain + "/baby/baby/shareApp?baby_id=";
    public final static String SHARE_WEB_APP_URL = Photo_API_Domain + "/baby/baby/showBabyAlbum?baby_id=";
    public final static String QQ_INVITE_URL = Photo_API_Domain + "/app.html";
    public final static String API_TAG_ALBUM_LIST = Server_API_Domain + "/tag/tag/tagAlbumList";
    public final static String API_GET_PHONENUM_COLLECTION = Server_API_Domain + "/baby/baby/getBabyRpUserMobiles";
    public final static String API_LOGIN = Passport_API_Domain + "/passport/user/nosdkLogin";
    public final static String API_REGISTER = Passport_API_Domain + "/passport/user/nosdkRegister";
    public final static String API_GET_INVITATION_RELATIONSHIP = Server_API_Domain + "/baby/baby/getInvitationRpList";
    public final static String API_SEND_INVITATION = Server_API_Domain + "/baby/baby/sendInvitation";
    public final static String API_GET_BABY_PHOTO_LIST = Server_API_Domain + "/album/album/getBabyPhotoList";
    public final static String API_GET_SIDE_MORE_INFO = Server_API_Domain + "/baby/baby/getSideMoreInfo";
    public final static String API_GET_BABY_RELATIONS = Server_API_Domain + "/baby/baby/getRelationshipList";
    public final static String API_GET_BABY_DETAIL = Server_API_Domain + "/baby/baby/getBabyDetailInfo";
    public final static String API_GET_SHARE_CONTENT = Server_API_Domain + "/baby/baby/getShareContent";
    public final static String API_MODIFY_PASSWD = Passport_API_Domain + "/passport/user/nosdkPassword";
    public final static String API_GET_PHOTO_DETAIL = Server_API_Domain + "/album/album/photoDetail";
    public final static String API_POST_PHOTO_PRAISE = Server_API_Domain + "/album/album/photoPraise";
    public final static String API_GET_PhotoPraiseUse = Server_API_Domain + "/album/album/getPhotoPraiseUser";
    public final static String API_POST_ALBUM_KISS = Server_API_Domain + "/album/album/albumPraise";
    public final static String API_GET_BABY_SIMPLE_INFO = Server_API_Domain + "/baby/baby/getBabySimpleInfo";
    public final static String API_RESET_PASSWD = Passport_API_Domain + "/passport/user/nosdkResetPassword";
    public final static String API_MOBILE_BIND = Passport_API_Domain + "/passport/mobile/bind";
    public final static String API_MOBILE_VCODE = Passport_API_Domain + "/passport/mobile/vcode";
    public final static String API_GET_NEW_PHOTOS = Server_API_Domain + "/baby/baby/getBabyLatelyPhoto";

    /**
     * The check and upload constants go to the upload host, but the upload token itself comes from
     * API_GET_TOKEN on the main server host.
     */
    public final static String API_UPLOAD_CHECK = UPLOAD_API_Domain + "/fileinfo";
    public final static String API_UPLOAD_UPLOAD_UPLOAD = UPLOAD_API_Domain + "/upload";
    /**
     * Same string as API_UPLOAD_UPLOAD_UPLOAD, so both names reach one endpoint; editing one of
     * them leaves the other unchanged.
     */
    public final static String API_UPLOAD_UPLOAD_NOFILEUUPLOAD = UPLOAD_API_Domain + "/upload";

    // 获取用户宝宝信息
    public final static String API_GET_USER_BABYLIST = Server_API_Domain + "/baby/baby/getUserBabyList";
    // 获取图片tag
    public final static String API_GET_PHOTO_TAG = Server_API_Domain + "/tag/tag/getPhotoTagList";
    // 获取用户中tag
    public final static String API_GET_USER_TAG = Server_API_Domain + "/tag/tag/getUserTag";
    // 添加相册tag
    public final static String API_ADD_ALBUM_TAG = Server_API_Domain + "/tag/tag/addAlbumTag";
    // 添加用户tag
    public final static String API_ADD_USER_TAG = Server_API_Domain + "/tag/tag/addUserTag";
    // Tag相册列表
    public final static String API_GET_ALBUM_TAG = Server_API_Domain + "/tag/tag/getAlbumTag";


    /**
     * Equal in value to API_ADD_ALBUM_TAG above; the names differ only in letter case, so if the
     * path changes both must be edited.
     */
    public final static String API_Add_ALBUM_TAG = Server_API_Domain + "/tag/tag/addAlbumTag";
    public final static String API_DEL_USER_TAG = Server_API_Domain + "/tag/tag/delUserTag";

    //    AlbumPhotos接口
    public final static String API_GET_AlbumPhotosNew = Server_API_Domain + "/baby/baby/getAlbumPhotosNew";
    public final static String API_GET_ALBUM_LIST = Server_API_Domain + "/baby/baby/albumList";
    public final static String API_GET_ALBUM_LIST_NEW = Server_API_Domain + "/baby/baby/albumListNew";
    public final static String API_POST_BABY_EDIT = Server_API_Domain + "/baby/baby/edit";
    //    Album_IsExist
    public final static String API_GET_Album_IsExist = Server_API_Domain + "/album/album/getAlbumStatus";
    public final static String API_POST_MODIFY_PHOTO_TIME = Server_API_Domain+"/album/album/modifyPhotoShoottime";
    //    分享取消连接
    public final static String API_GET_ALBUM_SHARE_URL = Server_API_Domain + "/album/album/getBabyAlbumListUrl";
    public final static String API_POST_BABY_CANCEL = Server_API_Domain + "/baby/baby/cancelBabyRp";

    //    批量操作相册
    public final static String API_POST_PHOTOS_DELETE = Server_API_Domain + "/album/album/batchDelPhoto";

    public final static String API_BATCH_ADD_PHOTO_TAG = Server_API_Domain + "/tag/tag/batchAddPhotoTag";
    public final static String API_BATCH_DELTAG_PHOTO_List = Server_API_Domain + "/tag/tag/batchDelPhotoTag";
    public final static String API_GET_NEW_UPLOAD_PHOTO_LIST = Server_API_Domain + "/baby/baby/getBabyNewUploadPhotoList";

    public final static String API_GET_TINY_PHOTOLIST = Server_API_Domain + "/baby/baby/getPhotosList";
    public final static String API_GET_CHOICENESS_PHOTOLIST = Server_API_Domain + "/album/album/choicenessPhotoList";

    public final static String API_POST_ALBUM_STORY = Server_API_Domain + "/album/album/saveAlbumStory";
    public final static String API_CHECK_MOBILE = Passport_API_Domain + "/passport/mobile/checkMobile";

    public final static String API_GET_USER_AVATAR = Server_API_Domain + "/user/user/getAvatar";
    //    获取标签接口
    public final static String API_TAG_PHOTO_LIST = Server_API_Domain + "/tag/tag/tagPhotoList";
    public final static String API_POST_Add_PHOTO_TAG = Server_API_Domain + "/tag/tag/addPhotoTag";

    public final static String API_POST_SEND_INVITATION_BY_SMS = Server_API_Domain + "/baby/baby/sendInvitationMsg";
    //    清空最近上传
    public final static String API_POST_CLEAR_LATELY_UPLOAD = Server_API_Domain + "/baby/baby/clearBabyLatelyUpload";
    public final static String API_DELTAG_PHOTO_List = Server_API_Domain + "/tag/tag/delTagPhotoList";
    // 举报图片
    public final static String API_POST_PHOTO_REPORT = Server_API_Domain + "/album/album/photoReport";
    //    挑选照片接口
    public final static String API_POST_PHOTO_ADD_CHOICENESS = Server_API_Domain + "/album/album/addChoicenessPhoto";
    public final static String API_POST_PHOTO_DEL_CHOICENESS = Server_API_Domain + "/album/album/delChoicenessPhoto";
    public final static String API_POST_BABY_CONNECT = Server_API_Domain + "/baby/baby/verifyInvitation";
    public final static String API_POST_PHOTO_DELETE = Server_API_Domain + "/album/album/photoDel";
    /**
     * Although it serves uploads, the token request goes to Server_API_Domain, not
     * UPLOAD_API_Domain.
     */
    public final static String API_GET_TOKEN = Server_API_Domain + "/policy/policy/getUploadToken";
    public final static String API_POST_UPLOAD_AFTER_CALLBACK = Server_API_Domain + "/baby/baby/uploadAfterCallBack";
    public final static String API_REGISTER_SUCESS_CALLBACK = Server_API_Domain + "/baby/baby/registerSucessCallBack";
    //    PreferenceHelper Key
    public final static String PREFERENCE_KEY_BABY_ID = "KEY_BABY_ID";
    /**
     * These strings are the stored names. Renaming a constant is harmless, but changing its string
     * leaves values saved under the old string unread on devices that already hold them.
     */
    public final static String PREFERENCE_KEY_BABY_NAME = "KEY_BABY_NAME";
    public final static String PREFERENCE_KEY_BABY_BIRTHDAY = "KEY_BABY_BIRTHDAY";
    public final static String PREFERENCE_KEY_BABY_ICON_URL = "KEY_BABY_ICON_URL";
    public final static String PREFERENCE_KEY_TOKEN = "KEY_TOKEN";
    public final static String PREFERENCE_KEY_UID = "KEY_UID";
    public final static String PREFERENCE_KEY_MOBILE = "KEY_MOBILE";
    public final static String PREFERENCE_KEY_NICKNAME = "KEY_NICKNAME";
    /**
     * The stored key is KEY_PWD, not KEY_PASSWORD; saved data follows the string value, not the
     * field name.
     */
    public final static String PREFERENCE_KEY_PASSWORD = "KEY_PWD";
    public final static String PREFERENCE_KEY_RELATIONSHIP = "KEY_RELATIONSHIP";
    public final static String PREFERENCE_KEY_FIRST_LAUNCH = "KEY_FIRST_LAUNCH";
    public final static String PREFERENCE_KEY_USER_IS_BABY_ADMIN = "KEY_USER_IS_BABY_ADMIN";
    public final static String PREFERENCE_KEY_EXIST_NEW_PHOTO_TIPS = "KEY_EXIST_NEW_PHOTO_TIPS";
    public final static String PREFERENCE_KEY_UP_DOWN_ONLY_WIFI = "KEY_UP_DOWN_ONLY_WIFI";
    /**
     * Likewise stored as KEY_VERSION, not KEY_VERSIONCODE.
     */
    public final static String PREFERENCE_KEY_VERSIONCODE = "KEY_VERSION";
    public final static String PREFERENCE_KEY_FLAG_NEW_MESSAGE="KEY_FLAG_NEW_MESSAGE";
    /**
     * UmengPushHelper.saveUmengDeviceToken writes the push registration id under this key each
     * time registration succeeds.
     */
    public final static String PREFERENCE_KEY_UMENG_DEVICE_TOKEN="KEY_UMENG_DEVICE_TOKEN";
//     是否显示第一次上传照片的提示tips
    public  final  static String PREFERENCE_KEY_FLAG_SHOW_UPLOAD_PHOTO_FIRST_TIPS="KEY_FLAG_SHOW_UPLOAD_PHOTO_FIRST_TIPS";
    public final static String PREFERENCE_KEY_COUNTINUTE_UPLOAD_BACKGROUND = "KEY_COUNTINUTE_UPLOAD_BACKGROUND";

    /**
     * Event codes are compared by int value, so a new code must not reuse any number here. The
     * shown values are unique: 1 to 24, plus 101, 102, 201 to 203, 301, 401, 501 and 601.
     */
    public final static int FINISH_TO_MENU_PAGE = 2;
    /**
     * Codes are declared out of numeric order; 18 sits between 2 and 1, and 201 to 203 come after
     * 601. Check the whole list, not the neighbouring lines, before picking a new number.
     */
    public final static int EVENTBUS_KISS_PHOTO = 18;
    public final static int EVENTBUS_LOGIN_SUCCESS = 1;
    public final static int EVENTBUS_FINISH_RELATION_SELECT = 3;
    public final static int EVENTBUS_FINISH_PHOTO_SELECT = 4;
    public final static int EVENTBUS_UPLOAD_PHOTOS = 5;
    public final static int EVENTBUS_UPLOAD_LOCAL_PHOTOS = 13;
    public final static int EVENTBUS_ADD_CHILD_SUCCESS = 6;
    public final static int EVENTBUS_MODIFY_CHILD_SUCCESS = 8;
    public final static int EVENTBUS_SELECT_CHILD_SUCCESS = 7;
    public final static int EVENTBUS_ADD_TAG_SUCCESS = 9;
    public final static int EVENTBUS_DELETE_OR_ADD_TAG_SUCCESS = 10;
    public final static int EVENTBUS_RELATE_BABY_SUCCESS = 11;
    public final static int EVENTBUS_PHOTO_DELETED = 12;
    public final static int EVENTBUS_ADD_OR_REMOVE_COLLECTION = 14;
    public final static int EVENTBUS_REFRESH_ALBUM = 15;
    public final static int EVENTBUS_DELETE_CHILD = 16;
    public final static int EVENTBUS_DELETE_LAST_CHILD = 17;
    public final static int EVENTBUS_SAVEUPLOAD_PHOTO_SUCCESS = 19;
    public final static int EVENTBUS_UPDATE_NEW_MESSAGE_FLAG=20;
    public final static int EVENTBUS_DELETE_RELATION=21;
    public final static int EVENTBUS_FINISH_CUSTOM_RELATION_INPUT=22;
    public final static int EVENTBUS_REFRESH_LEFT_FRAGMENT=23;
    public final static int EVENTBUS_CLOSE_RELATION_SELECT=24;
    public final static int EVENTBUS_BATCH_REMOVE_TAG_PHOTO=101;
    public final static int EVENTBUS_BATCH_ADD_TAG_PHOTO=102;
    public final static int EVENTBUS_RECEIVE_MESSAGE=301;
    public final static int EVENTBUS_SCAN_QR_CODE=401;
    public final static int EVENTBUS_RECEIVE_NOTIFY=501;
    public final static int EVENTBUS_NETWORK_DISCONNECTED=601;
    public final static int EVENTBUS_LOGIN_OUT=201;
    public final static int EVENTBUS_USER_LOGIN_OTHER=202;
    public final static int EVENTBUS_PHONENUM_SELECTED=203;
    /**
     * These identifiers, like DEFAULT_BABY_ID below, are digit strings rather than ints, so
     * compare them with equals, not with == or against int values.
     */
    public final static String APP_ID = "11";
    public final static String PLATFORM_ID = "1";
    public final static String DEFAULT_BABY_ID = "-1";
    public final static String CLIENT_TYPE = "2";

    public final static String ORG_WEBSITE_URL = "http://www.company.example/";


    /**
     * The folder names are relative, with no leading slash, so a caller must join them to a base
     * directory.
     */
    public final static String APP_FOLDER = "DrataviaAlbum";
    public final static String SYSTEM_CAMERA_FOLDER = "DCIM/CAMERA";
    public final static String PAIAPI_PHOTOS_FOLDER = "DrataviaCamera";

    public final static String QQ_APP_ID = "YOUR_QQ_APP_ID";


    public final static String WEIXIN_APP_KEY = "YOUR_WEIXIN_APP_KEY";
    public final static String WEIBO_APP_KEY = "YOUR_WEIBO_APP_KEY";
    public final static String UPLOAD_APP_ID = "1001";

}
