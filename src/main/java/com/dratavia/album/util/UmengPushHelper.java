/*
 * Wraps the push library's PushAgent in one shared instance that switches push delivery on and
 * off. initPushAgent must run first: it creates the agent once, applies the quiet hours and the
 * two default handlers, then enables delivery. The other public methods use the agent without a
 * null check. Incoming notifications pass through umengMessageHandler, which builds a custom
 * layout for builder id 1, while custom messages go to InMessageUtil on the main thread. A
 * successful registration stores the device's registration id in preferences.
 */
package com.dratavia.album.util;

import android.app.Notification;
import android.content.Context;
import android.os.Handler;
import android.support.v4.app.NotificationCompat;
import android.widget.RemoteViews;

import com.dratavia.album.R;
import com.dratavia.album.application.GlobalApplication;
import com.dratavia.album.message.InMessageUtil;
import com.umeng.message.IUmengRegisterCallback;
import com.umeng.message.IUmengUnregisterCallback;
import com.umeng.message.PushAgent;
import com.umeng.message.UmengMessageHandler;
import com.umeng.message.UmengNotificationClickHandler;
import com.umeng.message.UmengRegistrar;
import com.umeng.message.entity.UMessage;

/**
 * Umeng帮助类，直接控制启动和关闭推送
 * <p/>
 */
public class UmengPushHelper {

   /**
    * Created on the first getInstance call and kept for the life of the process.
    */
   private static UmengPushHelper instance = null;
    private PushAgent pushAgent;

    private UmengPushHelper() {
    }

    public static UmengPushHelper getInstance() {
        if (instance == null) {
            instance = new UmengPushHelper();
        }

        return instance;

    }

    /**
     * Repeat calls skip creation and configuration and only call enablePushAgent again, so
     * handlers set later through the setters are not overwritten.
     */
    public void initPushAgent() {
        if (pushAgent == null) {
            pushAgent = PushAgent.getInstance(GlobalApplication.getInstance());
            //设置默认配置
            setCommonConfig();
        }
        enablePushAgent();
    }

    private void setCommonConfig() {
        if (pushAgent != null) {
            Loger.d("PUSH SET CONFIG");
            pushAgent.setDebugMode(false);
            //设置免打扰时段
            pushAgent.setNoDisturbMode(23, 0, 7, 0);
            //设置默认message处理类
            setMessageHandler(umengMessageHandler);
            //设置默认通知点击处理类
            setNotificationClickHandler(umengNotificationClickHandler);
        }
    }

    /**
     * A null handler is ignored and the current one stays. Calling either setter before
     * initPushAgent throws NullPointerException because pushAgent is still null.
     */
    public void setNotificationClickHandler(UmengNotificationClickHandler umNCH) {
        if (umNCH != null) {
            pushAgent.setNotificationClickHandler(umNCH);
        }
    }

    public void setMessageHandler(UmengMessageHandler umMH) {
        if (umMH != null) {
            pushAgent.setMessageHandler(umMH);
        }
    }

    public void enablePushAgent() {
        pushAgent.onAppStart();
        pushAgent.enable(iUmengRegisterCallback);
    }

    public void disablePushAgent() {
        // Unregistration is reported to iUmengUnregisterCallback, which only logs it.
        pushAgent.disable(iUmengUnregisterCallback);
    }

    private UmengMessageHandler umengMessageHandler=new UmengMessageHandler() {

        @Override
        public Notification getNotification(Context context, UMessage msg) {
            Notification mNotification;
            // Only builder_id 1 gets the custom layout with title, text and both icons; any other
            // id uses the library's own notification.
            switch (msg.builder_id) {
                case 1:
                    NotificationCompat.Builder builder = new NotificationCompat.Builder(context);
                    builder.setSmallIcon(getSmallIconId(context, msg));
                    RemoteViews myNotificationView = new RemoteViews(context.getPackageName(),
                            R.layout.layout_custom_notification);
                    myNotificationView.setTextViewText(R.id.notification_title, msg.title);
                    myNotificationView.setTextViewText(R.id.notification_text, msg.text);
                    myNotificationView.setImageViewBitmap(R.id.notification_large_icon, getLargeIcon(context, msg));
                    myNotificationView.setImageViewResource(R.id.notification_small_icon, getSmallIconId(context, msg));
                    builder.setContent(myNotificationView);
                    mNotification = builder.build();
                    mNotification.contentView = myNotificationView;
                    break;
                default:
                    //借助友盟自带的通知样式来实现
                    mNotification = super.getNotification(context, msg);
                    break;
            }
            return mNotification;
        }

        @Override
        public void dealWithNotificationMessage(Context context, UMessage msg) {
            super.dealWithNotificationMessage(context, msg);
            doVibrator(context);
        }

        @Override
        public void dealWithCustomMessage(final Context context, final UMessage msg) {
            // Posting to a Handler on the main looper makes InMessageUtil.dealMessage run on the
            // main thread, whichever thread delivered the message.
            new Handler(GlobalApplication.getInstance().getMainLooper()).post(new Runnable() {

                @Override
                public void run() {
                    doVibrator(context);
                    Loger.d("msg---->"+msg.custom);

                    InMessageUtil.dealMessage(msg.custom);
                }

            });

        }
    };


    private UmengNotificationClickHandler umengNotificationClickHandler = new UmengNotificationClickHandler() {
        @Override
        public void dealWithCustomAction(Context context, UMessage msg) {
            doVibrator(context);
        }

        // These three overrides only call super, so these clicks behave as the library defaults;
        // only custom actions differ.
        @Override
        public void launchApp(Context context, UMessage msg) {
            super.launchApp(context, msg);
        }

        @Override
        public void openActivity(Context context, UMessage msg) {
            super.openActivity(context, msg);
        }

        @Override
        public void openUrl(Context context, UMessage msg) {
            super.openUrl(context, msg);
        }
    };

    private IUmengRegisterCallback iUmengRegisterCallback = new IUmengRegisterCallback() {

        @Override
        public void onRegistered(String registrationId) {
            Loger.d("Umeng推送开启！");
            saveUmengDeviceToken();
        }
    };

    private IUmengUnregisterCallback iUmengUnregisterCallback = new IUmengUnregisterCallback() {
        @Override
        public void onUnregistered(String registrationId) {
            Loger.d("Umeng推送关闭！");
        }
    };

    void doVibrator(Context context) {
    }

    void saveUmengDeviceToken(){
        // The id is read again from UmengRegistrar rather than taken from the registrationId
        // passed to onRegistered.
        String device_token = UmengRegistrar.getRegistrationId(GlobalApplication.getInstance());
        Loger.d("Umeng DeviceToken------->" + device_token);
        SharedPreferencesHelper.saveStringValue(GlobalApplication.getInstance(), DrataViaConstants.PREFERENCE_KEY_UMENG_DEVICE_TOKEN,device_token);
    }

}
