/*
 * Home screen that hosts a three-pane sliding menu with left, right and home fragments, and
 * handles launch-time work and bus events. On start it consumes a saved invite code, forwards
 * launch extras to the new-photo or notification screens, starts push services and posts a
 * registration callback. Each resume shows queued in-app messages from the local store, and
 * EventBus events refresh the fragments, log out, connect a child or open notifications. Back must
 * be pressed twice within two seconds to leave.
 */
package com.dratavia.album.main;

import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.Toast;

import cn.jpush.android.api.JPushInterface;

import com.loopj.android.http.RequestParams;
import com.dratavia.album.R;
import com.dratavia.album.application.GlobalApplication;
import com.dratavia.album.base.BaseActivity;
import com.dratavia.album.cache.CacheManager;
import com.dratavia.album.child.ChildConnectTask;
import com.dratavia.album.db.MessageHelper;
import com.dratavia.album.db.tables.InMessage;
import com.dratavia.album.dialog.ConfirmDialogBuilder;
import com.dratavia.album.dialog.MessageDialogBuilder;
import com.dratavia.album.eventbus.BasePostEvent;
import com.dratavia.album.fileupload.FileUploadManager;
import com.dratavia.album.jpush.JPushUtil;
import com.dratavia.album.main.bean.NewPhotoItem;
import com.dratavia.album.main.request.RequestNewPhotos;
import com.dratavia.album.main.url.SlidingMenu;
import com.dratavia.album.main.url.ToggleListener;
import com.dratavia.album.message.InMessageUtil;
import com.dratavia.album.photodetail.ActivityPhotoDetail;
import com.dratavia.album.tinyalbum.ActivityTinyAlbum;
import com.dratavia.album.util.ActivityHelper;
import com.dratavia.album.util.AppHelper;
import com.dratavia.album.util.BabyInfoUtil;
import com.dratavia.album.util.CommonUtils;
import com.dratavia.album.util.DrataViaConstants;
import com.dratavia.album.util.HttpRequestUtil;
import com.dratavia.album.util.Loger;
import com.dratavia.album.util.NetUtil;
import com.dratavia.album.util.StringHelper;
import com.dratavia.album.util.UmengPushHelper;
import com.dratavia.album.util.UmengUpdateHelper;
import com.dratavia.album.util.UserUtil;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class ActivityAlbumHome extends BaseActivity implements ToggleListener {
    private LeftFragment leftFragment;
    private RightFragment rightFragment;
    private HomeFragment centerFragment;
    /**
     * Used only once in doInitSubViews; a FragmentTransaction cannot be committed a second time.
     */
    private FragmentTransaction transaction;
    private long clickTime = 0;
    private SlidingMenu mSlidingMenu;

    @Override
    public void doBefore() {
        super.doBefore();
        // An invite code and relationship left in the wxapi preferences are consumed here once: a
        // nonempty code starts a ChildConnectTask, then both keys are removed so the next launch
        // does not connect again.
        SharedPreferences sp = getSharedPreferences("wxapi", Context.MODE_PRIVATE);
        String inviteCode = sp.getString("code", null);
        String relation = sp.getString("relationship", "");
        if (!StringHelper.isEmpty(inviteCode)) {
            new ChildConnectTask(ActivityAlbumHome.this, inviteCode, relation);
            sp.edit().remove("code").commit();
            sp.edit().remove("relationship").commit();
        }

        Bundle bundle = getIntent().getExtras();
        if (bundle != null) {
            // New photos in the launch extras take precedence: the whole bundle goes to
            // ActivityNewPhotos and any msg is ignored; only without photos is a nonempty msg
            // handled as a notification.
            ArrayList<NewPhotoItem> newPhotos = (ArrayList<NewPhotoItem>) bundle.getSerializable("mDates");
            String msg = bundle.getString("msg", "");
            if (newPhotos != null && newPhotos.size() > 0) {
                ActivityHelper.startActivity(mActivity, ActivityNewPhotos.class, bundle);
            } else if (!StringHelper.isEmpty(msg)) {
                openNotifyActivity(bundle);
            }
        }
        // requestWindowFeature takes effect only if called before the content view is set.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
    }

    @Override
    public int doGetContentViewId() {
        return R.layout.activity_album_home;
    }

    @Override
    public void doInitSubViews(View parentView) {
        mSlidingMenu = (SlidingMenu) findViewById(R.id.slidingMenu);
        mSlidingMenu.setLeftView(getLayoutInflater().inflate(R.layout.left_frame,
                null));
        mSlidingMenu.setRightView(getLayoutInflater().inflate(R.layout.right_frame,
                null));
        mSlidingMenu.setCenterView(getLayoutInflater().inflate(R.layout.center_frame,
                null));
        // This activity is the toggle listener, so opening or closing a side pane reaches
        // isToggleOpen.
        mSlidingMenu.setToggleListener(this);
        // All three fragments are placed in one transaction that is committed once; centerFragment
        // is kept for getHomeFragment, onEvent and isToggleOpen.
        transaction = getSupportFragmentManager().beginTransaction();
        leftFragment = new LeftFragment();
        rightFragment = new RightFragment();
        transaction.replace(R.id.left_frame, leftFragment);
        transaction.replace(R.id.right_frame, rightFragment);
        centerFragment = new HomeFragment();
        transaction.replace(R.id.center_frame, centerFragment);
        transaction.commit();
        // Registered here and unregistered in onDestroy; onEvent receives BasePostEvent posts only
        // while registered.
        EventBus.getDefault().register(this);
    }

    @Override
    public void doInitData() {
        postSucessCallback();
        initJPush();
        UmengUpdateHelper.getInstance().autoUpdate(GlobalApplication.getInstance());
        UmengPushHelper.getInstance().initPushAgent();
        // msghelp is created here and read by checkMessage on every resume, so this must run
        // before the first onResume.
        msghelp = new MessageHelper(mContext);
        // The data warning appears when Wi-Fi is off and the network type is anything other than
        // -1; its only button just dismisses it.
        if (!NetUtil.isWifiEnable(mContext) && NetUtil.getNetworkType(mContext) != -1) {
            new ConfirmDialogBuilder(mContext).setMessage(
                    "当前未连接WIFI,继续浏览\n可能会耗费大量数据流量!").setNegativeButton("我知道了",
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    }).Create().show();
        }
    }

    /**
     * Starts push with debug off and the alias set to the device id; no alias callback is passed,
     * so the alias result is not observed.
     */
    void initJPush() {
        JPushInterface.setDebugMode(false);
        JPushInterface.init(getApplicationContext());
        JPushUtil.setStyleCustom(getApplicationContext());
        JPushInterface.setAlias(getApplicationContext(), AppHelper.getDeviceId(),
                null);
    }

    /**
     * Adds the device token, current baby id and mobile to the base parameters built from an empty
     * map; the listener is null, so the response is not handled.
     */
    private void postSucessCallback() {
        String baby_id = BabyInfoUtil.getCurBabyId();
        HashMap<String,String> param = new HashMap<String, String>();
        RequestParams params = new RequestParams(HttpRequestUtil.buildHttpRequestParams(param));
        params.put("umeng_device_token",AppHelper.getDeviceId());
        params.put("baby_id",baby_id);
        params.put("mobile", UserUtil.getUserMobile());
        HttpRequestUtil.doHttpPostRequest(mContext, "https://api.photo.example/baby/baby/registerSucessCallBack",
                params, null);
    }

    /**
     * Local message store, created in doInitData; checkMessage reads from it and showMessageDialog
     * deletes the records it shows.
     */
    MessageHelper msghelp;

    /**
     * Runs on every resume. Collects stored messages of type TYPE_FRIENDS_JOIN, then
     * TYPE_ROLE_MANAGER, for the current baby and shows each one in that order.
     */
    void checkMessage() {
        List<InMessage> tList = new ArrayList<InMessage>();
        List<InMessage> joinMessages = getInMessages(InMessageUtil.TYPE_FRIENDS_JOIN);
        List<InMessage> roleMessages = getInMessages(InMessageUtil.TYPE_ROLE_MANAGER);
        if (joinMessages != null) {
            tList.addAll(joinMessages);
        }
        if (roleMessages != null) {
            tList.addAll(roleMessages);
        }
        for (int i = 0; i < tList.size(); i++) {
            showMessageDialog(tList.get(i), tList.get(i).getType());
        }
    }

    /**
     * Queries by the current baby id and the type as a string, filling the map in an anonymous
     * subclass initializer; checkMessage skips a null result.
     */
    private List<InMessage> getInMessages(int type) {
        return msghelp.getInMessageByWhere(new HashMap<String, String>() {
            {
                put("baby_id", BabyInfoUtil.getCurBabyId());
                put("type", String.valueOf(type));
            }
        });
    }


	private void showMessageDialog(final InMessage message, int type) {
		// TYPE_NEW_PHOTO opens the new-photo screen only when the request returns items. This branch
		// keeps the stored record.
		if (type == InMessageUtil.TYPE_NEW_PHOTO) {
			new RequestNewPhotos(this, new RequestNewPhotos.Callback() {
				@Override
				public void callback(ArrayList<NewPhotoItem> dataes) {
					if (dataes != null && dataes.size() > 0) {
						Bundle bundle = new Bundle();
						bundle.putSerializable("mDates", dataes);
						ActivityHelper.startActivity(mActivity, ActivityNewPhotos.class,
								bundle);
					}
				}
			}).start();

		} else {
			MessageDialogBuilder builder = new MessageDialogBuilder(mContext)
					.setMessage(message.getMessage_content()).setMessageType(type);
			// Only family-join-success messages get the joined icon; no icon is set here for other
			// types.
			if (type == InMessageUtil.TYPE_FAMILY_JOIN_SUCCESS) {
				builder.setMessageImageIcon(R.drawable.prompt_joined);
			}
			builder.Create().show();
			// Deleting the record by id after its dialog is shown keeps it from being shown again
			// when checkMessage runs on the next resume.
			msghelp.deleteInMessage(new HashMap<String, String>() {
				{
					put("id", "" + message.getId());
				}
			});
		}
    }

    @Override
    public void onResume() {
        super.onResume();
        checkMessage();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        EventBus.getDefault().unregister(this);
        // The upload manager is stopped only when background upload is off, so with it on, uploads
        // are left running; the cache manager is stopped every time.
        if (!CommonUtils.isBackgroundUploadOpen()) {
            FileUploadManager.getIntance().stop();
        }
        CacheManager.getInstance().stop();
    }

    @Override
    public void onClick(View view) {

    }

    /**
     * Returns the fragment created in doInitSubViews; null before that method has run.
     */
    public HomeFragment getHomeFragment() {
        return centerFragment;
    }

    /**
     * Tag and collection changes refresh the side info. A deleted baby or relation refreshes both
     * the side info and the baby data. Deleting the last baby reloads the left data. Logging out
     * closes, a login elsewhere logs out, a pushed message is shown, a scanned code connects a child
     * and a notification is opened. EVENTBUS_RECEIVE_MESSAGE and EVENTBUS_SCAN_QR_CODE read from
     * the bundle, so their events must carry one.
     */
    public void onEvent(BasePostEvent event) {
        Bundle bundle = event.bundle;
        switch (event.eventCode) {
            case DrataViaConstants.EVENTBUS_DELETE_OR_ADD_TAG_SUCCESS:
            case DrataViaConstants.EVENTBUS_ADD_OR_REMOVE_COLLECTION:
                if (leftFragment != null)
                    leftFragment.querySideInfo();
                break;
            case DrataViaConstants.EVENTBUS_DELETE_CHILD:
            case DrataViaConstants.EVENTBUS_DELETE_RELATION:
                if (leftFragment != null)
                    leftFragment.querySideInfo();
                if (centerFragment != null)
                    centerFragment.initBabyDataes();
                break;
            case DrataViaConstants.EVENTBUS_DELETE_LAST_CHILD:
                if (leftFragment != null)
                    leftFragment.querySideInfo();
                break;
            case DrataViaConstants.EVENTBUS_LOGIN_OUT:
                finish();
                break;
            case DrataViaConstants.EVENTBUS_USER_LOGIN_OTHER:
                showToast("您的帐号在其他手机登录");
                AppHelper.AppLoginOut(mActivity);
                break;
            case DrataViaConstants.EVENTBUS_RECEIVE_MESSAGE:
                InMessage msg = (InMessage) bundle.getSerializable("message");
                // The type defaults to TYPE_FRIENDS_JOIN when the event does not set it.
                int type = bundle.getInt("type", InMessageUtil.TYPE_FRIENDS_JOIN);
                Loger.d("message type::" + type);
                // A missing message skips the dialog, but the home fragment still reloads baby
                // data and the album list.
                if (msg != null) {
                    showMessageDialog(msg, type);
                }
                if (centerFragment != null) {
                    centerFragment.initBabyDataes();
                    centerFragment.refreshAlbumList();
                }
                break;
            case DrataViaConstants.EVENTBUS_SCAN_QR_CODE:
                String vcode = bundle.getString("vcode", "");
                String relation = bundle.getString("relation", "");
                new ChildConnectTask(mActivity, vcode, relation);
                break;
            case DrataViaConstants.EVENTBUS_RECEIVE_NOTIFY:
                // Passes the event bundle as it is; openNotifyActivity ignores a null bundle.
                openNotifyActivity(event.bundle);
                break;
        }
    }

	/**
	 * msg holds JSON whose msg field is itself a JSON string, parsed a second time for album_id
	 * and photo_id. For an outer object whose msg is the string {"album_id":"7","photo_id":"9"},
	 * it opens ActivityTinyAlbum with albumId 7 and then ActivityPhotoDetail with ids [9] at
	 * position 0. A missing id gives an empty string from optString and skips its screen.
	 * Malformed JSON is caught and only printed.
	 */
	void openNotifyActivity(Bundle bundle) {
		if (bundle != null) {
			String msg = bundle.getString("msg", "");
			if (!StringHelper.isEmpty(msg)) {
				try {
					String message = new JSONObject(msg).optString("msg");
					if (!StringHelper.isEmpty(message)) {
						JSONObject msgobj = new JSONObject(message);
						String photo_id = msgobj.optString("photo_id");
						String album_id = msgobj.optString("album_id");
						// 相册
						if (!StringHelper.isEmpty(album_id)) {
							Bundle b = new Bundle();
							b.putString("albumId", album_id);
							ActivityHelper.startActivity(mActivity,
									ActivityTinyAlbum.class, b);
						}
						// 照片详情
						if (!StringHelper.isEmpty(photo_id)) {
							Bundle b = new Bundle();
							// The single photo id is wrapped in a one-item list and opened at
							// position 0.
							b.putStringArrayList("ids", new ArrayList<String>() {
								{
									add(photo_id);
								}
							});
							b.putInt("position", 0);
							ActivityHelper.startActivity(mActivity,
									ActivityPhotoDetail.class, b);
						}
					}

				} catch (JSONException e) {
					e.printStackTrace();
				}
            }
        }
    }

    /**
     * Opens or closes the left pane; mSlidingMenu must already have been found in doInitSubViews.
     */
    public void showLeft(boolean bShow) {
        mSlidingMenu.showLeftView(bShow);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back is always consumed and routed to exit, so the default back handling never runs.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            exit();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    private void exit() {
        // Example: a press at time t shows the toast and stores t; a press at t+1500 ms finishes,
        // while one at t+2500 ms shows the toast again and restarts the window. Because clickTime
        // starts at 0, the first press always shows the toast.
        if ((System.currentTimeMillis() - clickTime) > 2000) {
            Toast.makeText(getApplicationContext(), "再按一次返回键退出", Toast.LENGTH_SHORT).show();
            clickTime = System.currentTimeMillis();
        } else {
            finish();
        }
    }

    @Override
    public void isToggleOpen(boolean bToggle) {
        // Called by the sliding menu when a side pane toggles; the home fragment's cover panel
        // follows the open state, which needs centerFragment, set once doInitSubViews has
        // returned.
        centerFragment.showCoverPanel(bToggle);
    }

}
