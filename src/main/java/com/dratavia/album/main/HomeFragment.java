/*
 * Drives the album home screen: a pull-to-zoom list whose header shows the current baby's name,
 * gender and avatar, with album rows below it. A floating copy of the header fades in once the
 * list scrolls past its first row. When no baby is selected, an overlay with add, invite and scan
 * actions covers the list. doInitDataes builds a fresh adapter, seeds it with placeholder rows,
 * then either shows that overlay or loads baby info, family relations and the locally stored album
 * list; an empty local list starts a server sync whose answer reloads the local list. EventBus
 * events from other screens re-run parts of that setup, refresh the albums, or update upload
 * progress and unread-message dots, while isRefresh and isSyncing are shared between the pull
 * gesture, the sync request and click handling.
 */
package com.dratavia.album.main;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.LinearInterpolator;
import android.widget.AbsListView;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.loopj.android.http.RequestParams;
import com.nineoldandroids.animation.ObjectAnimator;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.dratavia.album.R;
import com.dratavia.album.album.ActivityAlbumPhotoSelect;
import com.dratavia.album.base.BaseFragment;
import com.dratavia.album.child.ActivityChildAdd;
import com.dratavia.album.child.ActivityChildDetail;
import com.dratavia.album.child.ActivityChildSelectRelation;
import com.dratavia.album.child.ChildDetailHelper;
import com.dratavia.album.child.bean.FamilyItem;
import com.dratavia.album.child.bean.RelationItem;
import com.dratavia.album.db.TinyAlbumHelper;
import com.dratavia.album.db.tables.ChildInfo;
import com.dratavia.album.db.tables.FileInfo;
import com.dratavia.album.dialog.MessageDialogBuilder;
import com.dratavia.album.eventbus.BasePostEvent;
import com.dratavia.album.fileupload.FileUploadManager;
import com.dratavia.album.main.bean.AlbumListItem;
import com.dratavia.album.main.request.RequestBabyRelations;
import com.dratavia.album.main.request.RequestSyncAlbumList;
import com.dratavia.album.message.InMessageUtil;
import com.dratavia.album.util.ActivityHelper;
import com.dratavia.album.util.BabyInfoUtil;
import com.dratavia.album.util.BitmapHelper;
import com.dratavia.album.util.DrataViaConstants;
import com.dratavia.album.util.HttpRequestUtil;
import com.dratavia.album.util.Loger;
import com.dratavia.album.util.NetUtil;
import com.dratavia.album.util.SharedPreferencesHelper;
import com.dratavia.album.widget.pulltozoomview.PullToZoomBase;
import com.dratavia.album.widget.pulltozoomview.PullToZoomListViewEx;
import com.dratavia.album.zbar.CaptureActivity;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Acts as the click listener for its own header buttons, the no-baby overlay and the adapter's
 * rows, so every tap in this screen is routed through onClick by view id.
 */
public class HomeFragment extends BaseFragment implements View.OnClickListener {

    private static final String TAG = "HomeFragment------>";

    private HomeFragmentListAdapter mAdapter;

    private View mFooterView, mListHeader;
    /**
     * Last offset reported by onPullZooming; onPullZoomEnd compares it with -200 to decide whether
     * the pull was long enough to refresh.
     */
    private int mScrollValue;

    private PullToZoomListViewEx mListView;
    private PullToZoomBase.OnPullZoomListener onPullZoomListener;

    private Button home_page_header_left_btn, home_page_header_left2_btn, home_page_header_right_btn, home_page_header_right2_btn, home_page_header_left3_btn, home_page_header_right3_btn;

    private ImageView home_page_cover_panel;
    private ImageView home_page_header_icon_iv, home_page_header_icon2_iv, home_page_header_circle_border, home_page_header_gender_iv;
    private TextView home_page_header_name_tv;
    private ProgressBar home_page_header_loading_pb;
    private RelativeLayout home_page_header2_rl;

    private LinearLayout ll_upload_first_tip;
    private TextView first_tip_desc_tv;

    private ImageView new_message_flag, new_message_flag2;

    private FrameLayout root_fl;
    private View emptyView;
    private LinearLayout empty_add_baby_btn, empty_invite_baby_btn, empty_scan_baby_btn;

    /**
     * Starts as the no-baby id and is replaced from BabyInfoUtil on each doInitDataes run; the
     * overlay decision reads it.
     */
    private String baby_id = DrataViaConstants.DEFAULT_BABY_ID;

    private LinearLayout upload_status_ll;
    private ProgressBar upload_status_pb;
    private TextView upload_status_tv;
    private TextView tv_show_upload_process;
    /**
     * Makes the list scroll to the top only on the first "start" upload status of a round; reset
     * when a finishing status arrives.
     */
    private boolean scrollTofirst = false;

    /**
     * Tracks whether the floating header is faded in, so the fade animations start only on a
     * change and not on every onScroll call.
     */
    private boolean bFloatHeaderShow = false;
    //当前孩子信息
    private ChildInfo curChild = new ChildInfo();
    /**
     * Set by refreshAlbumList and cleared in the sync response callback; while true, further
     * refresh requests are ignored.
     */
    private boolean isRefresh = false;
    /**
     * True from the start of syncAlbumList until its UI runnable runs; exposed through isSyncData
     * and checked before opening photo selection from the empty row.
     */
    private boolean isSyncing = false;

    @Override
    public int doGetContentViewId() {
        return R.layout.fragment_load_more_list_view;
    }

    @Override
    public void doInitSubViews(View rootView) {
        super.doInitSubViews(rootView);

        // Inflated once with no parent, so it is not attached anywhere until doInitDataes adds it
        // to the list; the same instance is reused on every re-run.
        mFooterView = LayoutInflater.from(mActivity).inflate(R.layout.layout_home_fragment_list_footer, null);

        mListView = (PullToZoomListViewEx) rootView.findViewById(R.id.listview);

        onPullZoomListener = new PullToZoomBase.OnPullZoomListener() {

            @Override
            public void onPullZooming(int newScrollValue) {
                // Each pull step stores the offset and shows the header spinner, so the spinner is
                // visible for the whole gesture.
                mScrollValue = newScrollValue;
                showLoading();
            }

            @Override
            public void onPullZoomEnd() {

                // A pull ending at -250 passes the threshold and starts a refresh, which leaves
                // the spinner up until the sync answers; one ending at -150 only swaps the spinner
                // back for the circle border.
                if (mScrollValue < -200) {
                    refreshAlbumList();
                } else {
                    hideLoading();
                }
            }
        };

        mListView.setOnPullZoomListener(onPullZoomListener);
        mListView.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView absListView, int scrollState) {

            }

            @Override
            public void onScroll(AbsListView absListView, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                // Called on every scroll callback; showFloatHeader itself filters out calls that
                // would not change the header's state.
                showFloatHeader(firstVisibleItem);
            }

        });

        // Views in the scrolling header are looked up in mListHeader, while the floating header's
        // "2" views and the cover panel come from rootView.
        mListHeader = mListView.getHeaderView();

        home_page_header_left_btn = (Button) mListHeader.findViewById(R.id.home_page_header_left_btn);
        home_page_header_right_btn = (Button) mListHeader.findViewById(R.id.home_page_header_right_btn);
        home_page_header_left2_btn = (Button) rootView.findViewById(R.id.home_page_header_left2_btn);
        home_page_header_right2_btn = (Button) rootView.findViewById(R.id.home_page_header_right2_btn);
        tv_show_upload_process = (TextView) mListHeader.findViewById(R.id.tv_show_upload_process);

        home_page_header_left_btn.setOnClickListener(this);
        home_page_header_right_btn.setOnClickListener(this);
        home_page_header_left2_btn.setOnClickListener(this);
        home_page_header_right2_btn.setOnClickListener(this);
        tv_show_upload_process.setOnClickListener(this);

        upload_status_ll = (LinearLayout) mListHeader.findViewById(R.id.upload_status_ll);
        upload_status_pb = (ProgressBar) mListHeader.findViewById(R.id.upload_status_pb);
        upload_status_tv = (TextView) mListHeader.findViewById(R.id.upload_status_tv);

        home_page_header_loading_pb = (ProgressBar) mListHeader.findViewById(R.id.home_page_header_loading_pb);
        home_page_header_circle_border = (ImageView) mListHeader.findViewById(R.id.home_page_header_circle_border);

        home_page_cover_panel = (ImageView) rootView.findViewById(R.id.home_page_cover_panel);
        home_page_cover_panel.setOnClickListener(this);
        home_page_header2_rl = (RelativeLayout)rootView.findViewById(R.id.home_page_header2_rl);
        home_page_header_icon_iv = (ImageView) mListHeader.findViewById(R.id.home_page_header_icon_iv);
        home_page_header_icon_iv.setOnClickListener(this);
        home_page_header_icon2_iv = (ImageView) rootView.findViewById(R.id.home_page_header_icon2_iv);
        home_page_header_name_tv = (TextView) mListHeader.findViewById(R.id.home_page_header_name_tv);
        home_page_header_gender_iv = (ImageView) mListHeader.findViewById(R.id.home_page_header_gender_iv);

        root_fl = (FrameLayout) rootView.findViewById(R.id.root_fl);

        new_message_flag = queryViewById(R.id.new_message_flag);
        new_message_flag2 = queryViewById(R.id.new_message_flag2);

        ll_upload_first_tip = queryViewById(R.id.ll_upload_first_tip);
        first_tip_desc_tv = queryViewById(R.id.first_tip_desc_tv);
        TextView tv_share_to_family = queryViewById(R.id.tv_share_to_family);
        // The tip text is built by inserting the current baby's name into a string resource and
        // parsing its markup with Html.fromHtml; showFirstUploadTips repeats this so the name is
        // current when the tip appears.
        first_tip_desc_tv.setText(Html.fromHtml(String.format(getString(R.string.home_first_tip_shear_text), BabyInfoUtil.getCurBabyName())));
        tv_share_to_family.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Bundle bundle = new Bundle();
                bundle.putBoolean("isInvited", true);
                ActivityHelper.startActivity(mActivity, ActivityChildSelectRelation.class, bundle);
            }
        });
        ImageView btn_tips_close = queryViewById(R.id.btn_tips_close);
        btn_tips_close.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Closing only hides the tip for this view; whether it reappears is governed by
                // the preference flag in showFirstUploadTips.
                ll_upload_first_tip.setVisibility(View.GONE);
            }
        });

        InMessageUtil.checkUnreadFlag(mActivity);
        // Registered once per view setup and unregistered in onDestroy.
        // EVENTBUS_DELETE_LAST_CHILD re-runs doInitDataes, not this method, so it does not register
        // twice.
        EventBus.getDefault().register(this);
    }

    void showFloatHeader(int firstVisibleItem) {
        // With firstVisibleItem 3 and the header hidden, a 500 ms alpha 0→1 fade starts; later
        // calls with 3, 4 and so on do nothing until the list is back at item 0, which starts the
        // 600 ms fade back to 0.
        if (firstVisibleItem >= 1&&!bFloatHeaderShow){
            bFloatHeaderShow = true;
            ObjectAnimator alphaAnim = ObjectAnimator.ofFloat(home_page_header2_rl,"alpha",0,1).setDuration(500);
            alphaAnim.setInterpolator(new LinearInterpolator());
            alphaAnim.start();
        }
        if (firstVisibleItem == 0&&bFloatHeaderShow){
            ObjectAnimator alphaAnim = ObjectAnimator.ofFloat(home_page_header2_rl,"alpha",1,0).setDuration(600);
            alphaAnim.start();
            bFloatHeaderShow = false;
        }
    }

    @Override
    public void doInitDataes() {
        super.doInitDataes();
        // Read once here; later methods call BabyInfoUtil.getCurBabyId() again rather than this
        // field.
        baby_id = BabyInfoUtil.getCurBabyId();

        // EVENTBUS_DELETE_LAST_CHILD runs this again on the same list, which must keep a single
        // footer.
        mListView.getPullRootView().removeFooterView(mFooterView);
        mListView.getPullRootView().addFooterView(mFooterView);

        // A new adapter each run drops all rows from the previous baby, which is what lets
        // EVENTBUS_DELETE_LAST_CHILD rebuild the screen from scratch.
        mAdapter = new HomeFragmentListAdapter(mActivity);
        mAdapter.setItemClickListener(this);
        mListView.setAdapter(mAdapter);

        // Seeds the fresh adapter with the family row and the empty-album row so the list has
        // content before any data arrives.
        showEmptyView();

        // "-1" means no current baby. An overlay with add, invite and scan actions is laid over
        // the list, and EVENTBUS_ADD_CHILD_SUCCESS, EVENTBUS_SELECT_CHILD_SUCCESS and
        // EVENTBUS_RELATE_BABY_SUCCESS remove it.
        if (baby_id.equals(DrataViaConstants.DEFAULT_BABY_ID)) {
            // Removes an overlay left from an earlier run so repeated calls never stack two
            // overlays in root_fl.
            if (emptyView != null) {
                root_fl.removeView(emptyView);
            }
            emptyView = LayoutInflater.from(mActivity).inflate(R.layout.layout_home_page_baby_empty, null);
            ViewGroup.LayoutParams emptyParams = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
            emptyView.setLayoutParams(emptyParams);
            root_fl.addView(emptyView);

            home_page_header_left3_btn = (Button) emptyView.findViewById(R.id.home_page_header_left3_btn);
            home_page_header_right3_btn = (Button) emptyView.findViewById(R.id.home_page_header_right3_btn);
            empty_add_baby_btn = (LinearLayout) emptyView.findViewById(R.id.empty_add_baby_btn);
            empty_invite_baby_btn = (LinearLayout) emptyView.findViewById(R.id.empty_invite_baby_btn);
            empty_scan_baby_btn = (LinearLayout) emptyView.findViewById(R.id.empty_scan_baby_btn);

            home_page_header_left3_btn.setOnClickListener(this);
            home_page_header_right3_btn.setOnClickListener(this);
            empty_add_baby_btn.setOnClickListener(this);
            empty_invite_baby_btn.setOnClickListener(this);
            empty_scan_baby_btn.setOnClickListener(this);

        } else {
            initBabyDataes();
        }

        // Runs for both branches, so the pending-upload label and the resumed uploads also apply
        // when no baby is selected.
        checkUnUploadFiles();

        FileUploadManager.getIntance().startUploadUnfinishedFile(BabyInfoUtil.getCurBabyId());

    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        EventBus.getDefault().unregister(this);
    }

    void checkUnUploadFiles() {
        List<FileInfo> unUploadedFiles = FileUploadManager.getIntance().getUnUploadedPhoto();
        // A null or empty list hides the label; with 4 pending files it shows "4" followed by the
        // waiting-for-WiFi text.
        if (unUploadedFiles != null && unUploadedFiles.size() > 0) {
            tv_show_upload_process.setText(unUploadedFiles.size() + "张照片等待WIFI上传");
            tv_show_upload_process.setVisibility(View.VISIBLE);
        } else {
            tv_show_upload_process.setVisibility(View.GONE);
        }
    }

    /**
     * 获取家庭关系, 默认添加爸爸妈妈项
     */
    void LoadBabyRelationShip() {
        HashMap<String, String> params = new HashMap<String, String>();
        String babyId = BabyInfoUtil.getCurBabyId();
        // With no current baby no request is sent, and the adapter keeps whatever family items it
        // already had.
        if (!babyId.equals(DrataViaConstants.DEFAULT_BABY_ID)) {
            params.put("baby_id", babyId);
            new RequestBabyRelations(mActivity, new RequestParams(HttpRequestUtil.buildHttpRequestParams(params))) {
                @Override
                public void response(ArrayList<FamilyItem> response) {
                    // The server list may lack father or mother entries; the placeholders are
                    // added before the adapter sees the list.
                    response = addDefaultFatherMother(response);

                    mAdapter.setFamilyItems(response);
                    mAdapter.notifyDataSetChanged();
                }
            }.request();
        }

    }

    /**
     * Scans the list for a FATHER tag and then a MATHER tag, inserting a placeholder item at the
     * front for each one missing, and returns the same list it was given. Because both go to index
     * 0, a response of [grandma] becomes [mother, father, grandma]. The loops do not stop early,
     * which does not change the result.
     */
    private ArrayList<FamilyItem> addDefaultFatherMother(ArrayList<FamilyItem> familyItems) {
        boolean isConnected = false;
        for (int i = 0; i < familyItems.size(); i++) {
            if (RelationItem.Tag.FATHER.equals(familyItems.get(i).getTag())) {
                isConnected = true;
            }
        }

        if (!isConnected) {
            FamilyItem item = new FamilyItem(RelationItem.Tag.FATHER, "爸爸", false);
            familyItems.add(0, item);
        }

        isConnected = false;
        for (int i = 0; i < familyItems.size(); i++) {
            if (RelationItem.Tag.MATHER.equals(familyItems.get(i).getTag())) {
                isConnected = true;
            }
        }

        if (!isConnected) {
            FamilyItem item = new FamilyItem(RelationItem.Tag.MATHER, "妈妈", false);
            familyItems.add(0, item);
        }

        return familyItems;
    }

    /**
     * Delivered through EventBus to the left fragment, which is expected to reload before the
     * drawer opens.
     */
    private void refreshLeftFragment() {
        EventBus.getDefault().post(new BasePostEvent(DrataViaConstants.EVENTBUS_REFRESH_LEFT_FRAGMENT));
    }

    /**
     * Starts three independent loads: baby details, family relations and the local album list,
     * each updating the UI when its own result arrives.
     */
    public void initBabyDataes() {
        queryBabyInfo();
        LoadBabyRelationShip();
        getLocalAlbumThread(false);
    }

    public void refreshAlbumList() {
        Loger.d(TAG, "refreshAlbumList");
        // A second pull or refresh event while a sync is pending is dropped, since isRefresh is
        // cleared only in the sync response.
        if (!isRefresh) {
            showLoading();
            isRefresh = true;
            syncAlbumList();
        }
    }

    private void updateBabyInfoUI(ChildInfo child) {
        home_page_header_name_tv.setText(child.getName());
        // "M" picks the boy icon, "F" the girl icon, and anything else, including null, the
        // unknown icon.
        if ("M".equals(child.getSex())) {
            home_page_header_gender_iv.setImageResource(R.drawable.all_icon_boy_border);
        } else if ("F".equals(child.getSex())) {
            home_page_header_gender_iv.setImageResource(R.drawable.all_icon_girl_border);
        } else {
            home_page_header_gender_iv.setImageResource(R.drawable.all_icon_unknow_border);
        }

        // The loading drawable serves both as placeholder and failure image, and RGB_565 stores
        // pixels without alpha at half the memory of ARGB_8888.
        DisplayImageOptions options = new DisplayImageOptions.Builder()
                .showImageOnLoading(BitmapHelper.getLoadingDrawable())
                .showImageOnFail(BitmapHelper.getLoadingDrawable())
                .cacheInMemory(true)
                .cacheOnDisc(true)
                .considerExifParams(true)
                .bitmapConfig(Bitmap.Config.RGB_565)
                .build();

        // The same avatar goes into the scrolling header and the floating header so both stay in
        // sync.
        ImageLoader.getInstance().displayImage(child.getAvatar(), home_page_header_icon_iv, options);
        ImageLoader.getInstance().displayImage(child.getAvatar(), home_page_header_icon2_iv, options);
    }

    private void queryBabyInfo() {
        HashMap<String, String> params = new HashMap<String, String>();
        String babyId = BabyInfoUtil.getCurBabyId();
        params.put("baby_id", babyId);
        // No lookup for the no-baby id; the header keeps its current content.
        if (!DrataViaConstants.DEFAULT_BABY_ID.equals(babyId)) {
            new ChildDetailHelper(mActivity, babyId, new ChildDetailHelper.DetailResultListener() {
                @Override
                public void result(ChildInfo child) {
                    if (child != null) {
                        // Slashes in the birthday are replaced by dashes before the child is kept
                        // in curChild and saved, which requires a non-null birthday from the
                        // helper.
                        child.setBirthday(child.getBirthday().replace("/", "-"));
                        curChild = child;
                        updateBabyInfoUI(child);
                        BabyInfoUtil.saveChild(child);
                    }
                }
            }

            ).get();


        }
    }

    /**
     * INVISIBLE keeps the circle border's space, so swapping it with the spinner does not shift
     * the header layout.
     */
    private void showLoading() {
        home_page_header_loading_pb.setVisibility(View.VISIBLE);
        home_page_header_circle_border.setVisibility(View.INVISIBLE);
    }

    private void hideLoading() {
        home_page_header_loading_pb.setVisibility(View.INVISIBLE);
        home_page_header_circle_border.setVisibility(View.VISIBLE);
    }

    /**
     * Clears the adapter and rebuilds it from the given list: an empty list goes back to the
     * placeholder rows, otherwise the family row comes first and the albums follow in list order.
     */
    private void updateAlbumListView(ArrayList<AlbumListItem> list) {
        mAdapter.clearData();
        if (list.size() == 0) {
            showEmptyView();
        } else {
            addAlbumOtherItem(MainAlbumConstants.HomePageFamilyItem);

            for (int i = 0; i < list.size(); i++) {
                mAdapter.addData(list.get(i));
            }

            // The footer image appears only when real album rows exist; showEmptyView hides it
            // again.
            mFooterView.findViewById(R.id.no_data_iv).setVisibility(View.VISIBLE);
            mAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Adds rows without clearing, so callers must start from an empty adapter, as doInitDataes and
     * updateAlbumListView do.
     */
    private void showEmptyView() {
        addAlbumOtherItem(MainAlbumConstants.HomePageFamilyItem);

        addAlbumOtherItem(MainAlbumConstants.HomePageEmptyItem);
        mFooterView.findViewById(R.id.no_data_iv).setVisibility(View.GONE);
        mAdapter.notifyDataSetChanged();
    }

    /**
     * Builds a row that carries only a special album id and appends it straight to the adapter's
     * data list without notifying; callers call notifyDataSetChanged afterwards.
     */
    private void addAlbumOtherItem(String albumId) {
        AlbumListItem item = new AlbumListItem();
        item.album_id = albumId;
        mAdapter.getData().add(item);
    }

    @Override
    public void onClick(View view) {
        // Only the header-icon case below puts anything into this bundle.
        Bundle bundle = new Bundle();
        switch (view.getId()) {
            case R.id.home_page_cover_panel:
                hideLeft();
                break;
            // child_icon and baby_icon_nophoto_ll are not bound in this class. This fragment is
            // handed to the adapter as its click listener in doInitDataes.
            case R.id.child_icon:
            case R.id.home_page_header_left3_btn:
            case R.id.home_page_header_left_btn:
            case R.id.home_page_header_right3_btn:
            case R.id.home_page_header_left2_btn:
            case R.id.home_page_header_right_btn:
            case R.id.home_page_header_right2_btn:
                // The outer case groups ids that share one exit. Left buttons ask the left
                // fragment to refresh (EVENTBUS_REFRESH_LEFT_FRAGMENT) before opening the drawer;
                // right buttons and child_icon open photo selection.
                switch (view.getId()) {
                    case R.id.home_page_header_left_btn:
                    case R.id.home_page_header_left2_btn:
                    case R.id.home_page_header_left3_btn:
                        refreshLeftFragment();
                        showLeft();
                        break;
                    case R.id.child_icon:
                    case R.id.home_page_header_right3_btn:
                    case R.id.home_page_header_right_btn:
                    case R.id.home_page_header_right2_btn:
                        ActivityHelper.startActivity(mActivity, ActivityAlbumPhotoSelect.class);
                        break;
                }

                break;
            case R.id.empty_add_baby_btn:
                //添加宝贝
                ActivityHelper.startActivity(mActivity, ActivityChildAdd.class);
                return;
            case R.id.empty_scan_baby_btn:
                //扫一扫
                ActivityHelper.startActivity(mActivity, CaptureActivity.class);
                return;
            case R.id.empty_invite_baby_btn:
                //让家人帮我添加

                new MessageDialogBuilder(getActivity())
                        .setMessage(getString(R.string.lookfor_invite_book))
                        .setMessageImageIcon(R.drawable.prompt_invitation)
                        .setMessageType(InMessageUtil.TYPE_HAS_INVITATION_LETTER)
                        .Create()
                        .show();

                return;
            case R.id.baby_icon_nophoto_ll:
                // While a sync is running this tap is ignored, so photo selection cannot be opened
                // from the empty row mid-sync.
                if (!isSyncing)
                    ActivityHelper.startActivity(mActivity, ActivityAlbumPhotoSelect.class);
                break;
            case R.id.tv_show_upload_process:
                ActivityHelper.startActivity(mActivity, ActivityUploadQueue.class);
                break;
            case R.id.home_page_header_icon_iv:
                // curChild is non-null from construction, so the detail screen receives an empty
                // ChildInfo if no lookup has finished yet.
                bundle.putSerializable("child", curChild);
                ActivityHelper.startActivity(mActivity, ActivityChildDetail.class, bundle);
                break;

        }
    }

    /**
     * Showing always resets the shadow background before making the panel visible; hiding just
     * removes it from layout.
     */
    public void showCoverPanel(boolean bShow) {
        if (bShow) {
            home_page_cover_panel.setBackgroundResource(R.drawable.sidepage_shadow);
            home_page_cover_panel.setVisibility(View.VISIBLE);
        } else {
            home_page_cover_panel.setVisibility(View.GONE);
        }
    }

    /**
     * Requires the host activity to be ActivityAlbumHome; any other host makes this cast throw
     * ClassCastException.
     */
    private void hideLeft() {
        ((ActivityAlbumHome) mActivity).showLeft(false);
    }

    /**
     * Same host requirement as hideLeft.
     */
    private void showLeft() {
        ((ActivityAlbumHome) mActivity).showLeft(true);
    }

    /**
     * EventBus calls onEvent on the posting thread. Only EVENTBUS_UPLOAD_PHOTOS hops to the UI
     * thread; the other cases touch views directly and rely on being posted from the UI thread.
     */
    public void onEvent(final BasePostEvent event) {
        final Bundle bundle = event.bundle;
        switch (event.eventCode) {
            case DrataViaConstants.EVENTBUS_ADD_CHILD_SUCCESS:
            case DrataViaConstants.EVENTBUS_SELECT_CHILD_SUCCESS:
                // Adding or selecting a child closes the drawer, removes the no-baby overlay,
                // reloads the baby data and resumes that baby's pending uploads.
                hideLeft();
                if (emptyView != null) {
                    root_fl.removeView(emptyView);
                }
                initBabyDataes();
                checkUnUploadFiles();
                FileUploadManager.getIntance().startUploadUnfinishedFile(BabyInfoUtil.getCurBabyId());
                break;
            case DrataViaConstants.EVENTBUS_MODIFY_CHILD_SUCCESS:
                queryBabyInfo();
                break;
            // Unlike the add and select cases, relating to a baby leaves the drawer and the upload
            // queue as they are.
            case DrataViaConstants.EVENTBUS_RELATE_BABY_SUCCESS:
                if (emptyView != null) {
                    root_fl.removeView(emptyView);
                }
                initBabyDataes();
                break;
            case DrataViaConstants.EVENTBUS_ADD_TAG_SUCCESS:
                refreshAlbumList();
                break;
            case DrataViaConstants.EVENTBUS_PHOTO_DELETED:
                refreshAlbumList();
                break;
            case DrataViaConstants.EVENTBUS_REFRESH_ALBUM:
                refreshAlbumList();
                break;
            case DrataViaConstants.EVENTBUS_DELETE_LAST_CHILD:
                // Rebuilds the whole screen, which shows the overlay again if the current baby id
                // is now the no-baby id.
                doInitDataes();
                break;
            case DrataViaConstants.EVENTBUS_UPDATE_NEW_MESSAGE_FLAG:
                // The event's bundle must be non-null for this case and for EVENTBUS_UPLOAD_PHOTOS.
                Boolean haveUnRead = bundle.getBoolean("haveUnRead", false);
                if (haveUnRead) {
                    // Both the scrolling and the floating header get the same red dot, and the
                    // else branch draws a transparent one of the same size to clear it.
                    new_message_flag2.setImageBitmap(BitmapHelper.getCircleBitmap(Color.RED, 30));
                    new_message_flag.setImageBitmap(BitmapHelper.getCircleBitmap(Color.RED, 30));
                } else {
                    new_message_flag2.setImageBitmap(BitmapHelper.getCircleBitmap(Color.TRANSPARENT, 30));
                    new_message_flag.setImageBitmap(BitmapHelper.getCircleBitmap(Color.TRANSPARENT, 30));
                }
                break;
            case DrataViaConstants.EVENTBUS_UPLOAD_PHOTOS:
                runOnUI(new Runnable() {
                    @Override
                    public void run() {
                        updateUploadUI(bundle);
                    }
                });

                break;
            default:
                break;
        }
    }

    /**
     * Handles three phases by the "status" string: "start", "uploading", and anything else,
     * including null, as the end of the round.
     */
    private void updateUploadUI(Bundle bundle) {
        String status = bundle.getString("status");
        int total = bundle.getInt("total");
        int success = bundle.getInt("success");
        // The progress bar's maximum is total × 100, so with total 3 it becomes 300; this method
        // sets only the maximum.
        final int max = total * 100;
        if ("start".equals(status)) {
            upload_status_pb.setMax(max);
            // The right-hand header buttons open photo selection, and they stop responding until a
            // finishing status turns them back on.
            home_page_header_right_btn.setClickable(false);
            home_page_header_right2_btn.setClickable(false);

            if (!scrollTofirst) {
                mListView.getPullRootView().smoothScrollToPosition(0);
                scrollTofirst = true;
            }
        } else if ("uploading".equals(status)) {
            tv_show_upload_process.setVisibility(View.VISIBLE);
            // With 2 of 5 done the label reads the uploading text followed by "2/5".
            tv_show_upload_process.setText("上传中..." + success + "/" + total);
        } else {
            home_page_header_right_btn.setClickable(true);
            home_page_header_right2_btn.setClickable(true);
            upload_status_ll.setVisibility(View.GONE);
            // When every file succeeded the label is hidden; otherwise, off WiFi,
            // checkUnUploadFiles replaces it with the count of files still waiting.
            if (success >= total)
                tv_show_upload_process.setVisibility(View.GONE);
            else {
                if (!NetUtil.isWifiEnable(mActivity))
                    checkUnUploadFiles();
            }
            // The first-upload tip and an album refresh follow each finished round, whether or not
            // every file succeeded.
            showFirstUploadTips();
            refreshAlbumList();
            scrollTofirst = false;
        }

    }

    private void showFirstUploadTips() {
        boolean flag = SharedPreferencesHelper.readBooleanValue(getActivity(), DrataViaConstants.PREFERENCE_KEY_FLAG_SHOW_UPLOAD_PHOTO_FIRST_TIPS, false);
        // The flag is written true right after the tip is shown, so the tip appears only while the
        // stored preference is still false.
        if (!flag) {
            ll_upload_first_tip.setVisibility(View.VISIBLE);
            first_tip_desc_tv.setText(Html.fromHtml(String.format(getString(R.string.home_first_tip_shear_text), BabyInfoUtil.getCurBabyName())));
            SharedPreferencesHelper.saveBooleanValue(getActivity(), DrataViaConstants.PREFERENCE_KEY_FLAG_SHOW_UPLOAD_PHOTO_FIRST_TIPS, true);
        }
    }

    /**
     * Loads the album list from the local database off the UI thread and applies it in
     * onPostExecute; isSync tells whether this load follows a server sync.
     */
    private void getLocalAlbumThread(final boolean isSync) {
        new AsyncTask<Void, Void, ArrayList<AlbumListItem>>() {
            @Override
            protected ArrayList<AlbumListItem> doInBackground(Void... voids) {
                return TinyAlbumHelper.getInstance().queryLoacalAlbumList();
            }

            @Override
            protected void onPostExecute(ArrayList<AlbumListItem> albumListItems) {
                // A null result leaves the list and the spinner unchanged.
                if (albumListItems != null) {
                    updateAlbumListView(albumListItems);
                    // An empty local list on a first load starts a server sync; after a sync the
                    // flag is true, so an empty result stops here instead of syncing again in a
                    // loop.
                    if (albumListItems.size() == 0 && !isSync) {
                        showLoading();
                        syncAlbumList();
                    } else {
                        hideLoading();
                    }
                }
            };
        }.execute();
    }

    /**
     * The response reloads from the local store whatever Boolean it carries. isSyncing stays true
     * until that UI runnable runs, which blocks the empty-album photo button in onClick.
     */
    private void syncAlbumList() {
        isSyncing = true;
        // The adapter shows the syncing message while the request runs; the UI runnable resets it
        // to an empty string.
        mAdapter.setPhotoSyncTips("宝宝照片正在同步中...请稍候");
        new RequestSyncAlbumList(mActivity) {
            @Override
            public void response(Boolean response) {
                // The response may arrive off the UI thread, so the reload, spinner and adapter
                // updates are posted to it.
                runOnUI(new Runnable() {
                    @Override
                    public void run() {
                        getLocalAlbumThread(true);
                        hideLoading();
                        mAdapter.setPhotoSyncTips("");
                        isSyncing = false;
                    }
                });

                // Cleared right away on the response thread, before the posted runnable runs, so a
                // new refresh may start while the reload is still pending.
                isRefresh = false;
            }
        }.request();
    }

    /**
     * Reports whether a sync started here is still waiting for its UI runnable.
     */
    public boolean isSyncData() {

        return isSyncing;
    }

    void runOnUI(Runnable runnable) {
        // Activity.runOnUiThread runs the runnable at once when already on the UI thread and posts
        // it otherwise.
        mActivity.runOnUiThread(runnable);
    }
}
