/*
 * Shows one album of the current baby as a two-column photo grid, with its title, story and kiss
 * count. It reads the album first from the local database, then syncs with the server and reads it
 * again. Every screen refresh rebuilds mTinyAlbumItem and copies its photos into mDatalist, the
 * list the grid adapter draws from. Photo taps either open the photo detail screen or, in delete
 * mode, toggle a selection that the batch delete request uses. Story edits, kisses, shares and
 * deletes go to the server over HTTP, and EventBus events from other screens trigger a fresh sync.
 */
package com.dratavia.album.tinyalbum;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.ScaleAnimation;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.loopj.android.http.RequestParams;
import com.dratavia.album.R;
import com.dratavia.album.album.ActivityAlbumPhotoSelect;
import com.dratavia.album.base.BaseActivity;
import com.dratavia.album.cache.CacheAlbumUtil;
import com.dratavia.album.db.ChildInfoDbHelper;
import com.dratavia.album.db.FileUploadDBHelper;
import com.dratavia.album.db.TinyAlbumHelper;
import com.dratavia.album.db.tables.ChildInfo;
import com.dratavia.album.db.tables.FileInfo;
import com.dratavia.album.dialog.ConfirmDialogBuilder;
import com.dratavia.album.dialog.DialogBuilderFactory;
import com.dratavia.album.dialog.LoadingDialogBuilder;
import com.dratavia.album.dialog.WriteStoryDialog;
import com.dratavia.album.eventbus.BasePostEvent;
import com.dratavia.album.photodetail.ActivityPhotoDetail;
import com.dratavia.album.popupwindow.PtThirdSharePopupWindow;
import com.dratavia.album.tinyalbum.adapter.TinyAblumAdapter;
import com.dratavia.album.tinyalbum.bean.TinyAlbumItem;
import com.dratavia.album.tinyalbum.request.RequestSyncAlbumPhotoList;
import com.dratavia.album.tinyalbum.view.ExpandableTextView;
import com.dratavia.album.util.ActivityHelper;
import com.dratavia.album.util.BabyInfoUtil;
import com.dratavia.album.util.DrataViaConstants;
import com.dratavia.album.util.HttpRequestUtil;
import com.dratavia.album.util.Loger;
import com.dratavia.album.util.NetUtil;
import com.dratavia.album.util.StringHelper;
import com.dratavia.album.util.UmengTouchEvent;
import com.dratavia.album.util.UserUtil;
import com.dratavia.album.widget.pullrefresh.PullToRefreshBase;
import com.dratavia.album.widget.pullrefresh.PullToRefreshGridView;
import com.umeng.analytics.MobclickAgent;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ActivityTinyAlbum extends BaseActivity {
    private Button back_btn, right_btn, btn_delete;
    private PullToRefreshGridView gv_album;
    private TextView title_tv;
    private ExpandableTextView story_tv;
    private TextView story_tv_operate;
    private ImageView tips_kiss;
    private LinearLayout story_view;
    private TinyAblumAdapter mTinyAblumAdapter;
    /**
     * Rows the grid shows. It is cleared and refilled in place, never replaced, so the list handed
     * to the adapter stays the same instance; each item's selected flag holds the delete-mode
     * selection.
     */
    private List<TinyAlbumItem.AlbumItem> mDatalist = new ArrayList<TinyAlbumItem.AlbumItem>();
    /**
     * Sent as the page parameter by kiss_album and passed on to the detail screen; nothing in this
     * class changes it from "1".
     */
    private String nextPage = "1";

    /**
     * Replaced by the "albumId" extra in doInitData whenever the intent carries extras; it is the
     * key for the local database lookup and for every server request.
     */
    private String album_id = "1";
    private ImageView no_photos;
    private PopupWindow mPopupWindow;
    private TextView kiss_num;
    private LinearLayout operate_btn;
    /**
     * Screen model built by getLocalTinyAlbum. It becomes null when the album row is missing, so
     * the readers below check for null before using it.
     */
    private TinyAlbumItem mTinyAlbumItem = new TinyAlbumItem();

    /**
     * Come from the intent; when empty, getLocalTinyAlbum derives them from the stored album time
     * for that call only, without writing them back here.
     */
    private String time, time_name;
    /**
     * True while photos are being picked for deletion; change it only through setDeleteMode so the
     * buttons, story view and selection flags follow.
     */
    private boolean deleteMode;

    @Override
    public int doGetContentViewId() {
        return R.layout.activity_tiny_album;
    }

    @Override
    public void doInitSubViews(View rootView) {
        back_btn = queryViewById(R.id.back_btn);
        title_tv = queryViewById(R.id.title_tv);
        // The right title button is never used on this screen, so it is hidden straight away.
        right_btn = queryViewById(R.id.right_btn, true);
        right_btn.setVisibility(View.INVISIBLE);
        story_view = queryViewById(R.id.story_view);
        story_tv = queryViewById(R.id.story_tv);
        story_tv_operate = queryViewById(R.id.story_tv_operate);
        tips_kiss = queryViewById(R.id.tips_kiss);
        kiss_num = queryViewById(R.id.kiss_num);
        operate_btn = queryViewById(R.id.operate_btn);
        btn_delete = queryViewById(R.id.btn_delete);
        no_photos = queryViewById(R.id.no_photos);
        // All these ids are routed to onClick below.
        addOnClickListener(R.id.back_btn, R.id.kiss_layout, R.id.share_layout, R.id.btn_delete
                , R.id.no_photos, R.id.story_view, R.id.go_delete, R.id.story_tv_operate);
        gv_album = queryViewById(R.id.gv_album);
        gv_album.setOnItemClickListener(onItemClickListener);
        // The listener is set on both the pull-to-refresh wrapper and its inner GridView, so taps
        // reach onItemClickListener whichever view delivers them.
        gv_album.getRefreshableView().setOnItemClickListener(onItemClickListener);
        gv_album.getRefreshableView().setNumColumns(2);
        gv_album.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<GridView>() {
            @Override
            public void onPullDownToRefresh(PullToRefreshBase<GridView> pullToRefreshBase) {
                // A pull is ignored while picking photos or when there is no album id;
                // onRefreshComplete is still called so the pull indicator does not stay stuck.
                if (!StringHelper.isEmpty(album_id) && !isDeleteMode()) refreshData();
                else gv_album.onRefreshComplete();
            }

            @Override
            public void onPullUpToRefresh(PullToRefreshBase<GridView> pullToRefreshBase) {

            }
        });
        // Placeholder title; updateAllUI overwrites it with the album's name and time once data is
        // loaded.
        updateTitle("宝宝相册");
    }

    /**
     * Handles grid taps. The position indexes mDatalist, which matches the adapter's order because
     * both use the same list.
     */
    AdapterView.OnItemClickListener onItemClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            // In delete mode a tap only flips the item's selection, then refreshes the delete
            // button count and the grid.
            if (isDeleteMode()) {
                TinyAlbumItem.AlbumItem item = mDatalist.get(position);
                item.setSelected(!item.isSelected());
                updateDeleteBtnText();
                mTinyAblumAdapter.notifyDataSetChanged();
            } else {
                // Collects every photo id in grid order so the detail screen can page through the
                // album starting at position; with an empty album id the list is sent empty.
                ArrayList<String> ids = new ArrayList<String>();
                if (!StringHelper.isEmpty(album_id)) {
                    for (int i = 0; i < mDatalist.size(); i++) {
                        ids.add(mDatalist.get(i).getPhoto_id());
                    }
                }
                Bundle bundle = new Bundle();
                bundle.putStringArrayList("ids", ids);
                bundle.putInt("position", position);
                bundle.putString("nextPage", nextPage);
                bundle.putString("album_id", album_id);
                bundle.putString("typeAlbum", ActivityPhotoDetail.TYPE_TINY_ALBUM);
                // The whole album model goes along as a Serializable extra, so the detail screen
                // gets a copy of the album state, not a live link.
                bundle.putSerializable("mTinyAlbumItem", mTinyAlbumItem);
                ActivityHelper.startActivity(mActivity, ActivityPhotoDetail.class, bundle);
            }
        }
    };

    @Override
    public void doInitData() {
        // Any missing extra leaves the related field null, and getLocalTinyAlbum then fills time
        // and name from the database.
        if (getIntent() != null) {
            Bundle bundle = getIntent().getExtras();
            if (bundle != null) {
                album_id = bundle.getString("albumId");
                time = bundle.getString("album_date");
                time_name = bundle.getString("time_name");
            }
        }
        mTinyAblumAdapter = new TinyAblumAdapter(mContext, mDatalist);
        gv_album.setAdapter(mTinyAblumAdapter);
        // Registered before any loading so events posted during the first sync are delivered to
        // onEvent; onDestroy unregisters.
        EventBus.getDefault().register(this);
        // Shows the cached album at once; false keeps the screen open even if the album row is
        // missing, so the sync below can still run.
        loadLocalData(false);
        refreshData();
    }

    /**
     * Shows a loading dialog, asks RequestSyncAlbumPhotoList to sync this album's photos, then
     * reloads from the database. The response callback is moved onto the UI thread before any view
     * is touched.
     */
    void refreshData() {
        final Dialog loadingDialog = new DialogBuilderFactory<LoadingDialogBuilder>(mContext,
                DialogBuilderFactory.DialogType.LOADING).Builder().Create();
        loadingDialog.show();
        new RequestSyncAlbumPhotoList(mActivity, album_id) {
            @Override
            public void response(final Boolean response) {
                runOnUI(new Runnable() {
                    @Override
                    public void run() {
                        // Reloads only after a successful sync, and with true, so an album that
                        // vanished from the database during the sync closes the screen.
                        if (response) loadLocalData(true);
                        // Dialog.dismiss can throw when the dialog's window is no longer attached,
                        // for example if the activity went away during the request; the error is
                        // only printed.
                        try {
                            loadingDialog.dismiss();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        // Always ends the pull animation, whether the refresh came from a pull,
                        // the first load or an event.
                        gv_album.onRefreshComplete();
                    }
                });

            }
        }.request();
    }

    /**
     * Rebuilds the model from the database and redraws everything; isfinish is passed on so a
     * missing album closes the activity only when the caller asks.
     */
    void loadLocalData(boolean isfinish) {
        mTinyAlbumItem = getLocalTinyAlbum(time_name, time, isfinish);
        updateAllUI();
    }

    /**
     * Label is the base delete text plus the selected count, e.g. three selected photos give the
     * base text, a space and "3"; with none selected only the base text shows.
     */
    private void updateDeleteBtnText() {
        int chooseNum = getChoosePhotosNum();
        String btnText = getString(R.string.btn_delete);
        if (chooseNum > 0) btnText += " " + chooseNum;
        btn_delete.setText(btnText);
    }

    private int getChoosePhotosNum() {
        int chooseNum = 0;
        for (int i = 0; i < mDatalist.size(); i++) {
            if (mDatalist.get(i).isSelected()) {
                chooseNum++;
            }
        }
        return chooseNum;
    }

    /**
     * Unregisters from EventBus, matching the register call in doInitData.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        EventBus.getDefault().unregister(this);
    }

    /**
     * Back leaves delete mode first and closes the screen only on a second press.
     */
    @Override
    public void onBackPressed() {
        if (isDeleteMode()) setDeleteMode(false);
        else super.onBackPressed();
    }

    /**
     * EventBus callback for events posted by other screens. Collection and kiss changes resync the
     * album; a photo deletion either closes the screen when the bundle says every photo was
     * deleted, or resyncs. Other event codes are ignored.
     */
    public void onEvent(BasePostEvent event) {
        switch (event.eventCode) {
            case DrataViaConstants.EVENTBUS_ADD_OR_REMOVE_COLLECTION:
            case DrataViaConstants.EVENTBUS_KISS_PHOTO:
                forceUpdate();
                break;
            case DrataViaConstants.EVENTBUS_PHOTO_DELETED:
                // Defaults to false, so a deletion event without the flag only triggers a resync.
                boolean deleteAll = event.bundle.getBoolean("deleteAll", false);
                if (deleteAll) {
                    showToast("已经全部删除");
                    mActivity.finish();
                } else {
                    forceUpdate();
                }
                break;
        }
    }

    private void forceUpdate() {
        refreshData();
    }

    /**
     * Posts the current story in mTinyAlbumItem for this album. The local model and view were
     * already updated by the caller, so a failed request is only logged and the screen keeps the
     * edited text.
     */
    private void saveStory() {
        HashMap<String, String> params = new HashMap<String, String>();
        params.put("album_id", album_id);
        params.put("story", mTinyAlbumItem.getStory());
        HttpRequestUtil.doHttpPostRequest(mContext, "http://api.gallery.example/album/album/saveAlbumStory", new RequestParams(HttpRequestUtil.buildHttpRequestParams
                (params)), new HttpRequestUtil.RequestResponseListener() {
            @Override
            public void success(int statuscode, String response) {
                try {
                    JSONObject json = new JSONObject(response);
                    // The server's msg field is shown as a toast; a reply that is not JSON or has
                    // no msg is only printed.
                    String msg = json.getString("msg");
                    showToast(msg);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void failed(int statuscode, String response) {
                Loger.d("response:::" + response);
            }
        });
    }

    /**
     * Delete mode has to be turned off and on through setDeleteMode.
     */
    private boolean isDeleteMode() {
        return deleteMode;
    }

    /**
     * Swaps the back icon and the delete or operate buttons. Leaving the mode clears every
     * selection, so a later delete mode starts with nothing picked. updateStoryView then hides or
     * shows the story for the new mode.
     */
    private void setDeleteMode(boolean deleteMode) {
        this.deleteMode = deleteMode;
        if (isDeleteMode()) {
            back_btn.setBackgroundResource(R.drawable.all_button_close);
            btn_delete.setVisibility(View.VISIBLE);
            operate_btn.setVisibility(View.INVISIBLE);
        } else {
            back_btn.setBackgroundResource(R.drawable.all_button_back);
            for (int i = 0; i < mDatalist.size(); i++) {
                mDatalist.get(i).setSelected(false);
            }
            mTinyAblumAdapter.notifyDataSetChanged();
            btn_delete.setVisibility(View.INVISIBLE);
            operate_btn.setVisibility(View.VISIBLE);
        }
        updateStoryView();
    }

    /**
     * Reads the album row whose album_remote_id equals album_id and uses the first match. It fills
     * in the time and name when empty, copies kiss count, story and creator, then attaches the
     * photos and tags. When no row exists it returns null, posts EVENTBUS_REFRESH_ALBUM so album
     * lists reload, shows a toast, and finishes only if isfinish is true.
     */
    private TinyAlbumItem getLocalTinyAlbum(String timeName, String time, boolean isfinish) {
        List<com.dratavia.album.db.tables.TinyAlbumItem> list = TinyAlbumHelper.getInstance().getTinyAlbumItemByWhere(new HashMap<String, String>() {
            {
                put("album_remote_id", album_id);
            }
        });
        TinyAlbumItem albumItem = null;
        if (list != null && list.size() > 0) {
            com.dratavia.album.db.tables.TinyAlbumItem tinyAlbumItem = list.get(0);
            // timeName and time are parameters here, so filling them in does not change the
            // fields; every later load derives them again.
            if (StringHelper.isEmpty(time)) time = CacheAlbumUtil.getAlbumTime(tinyAlbumItem.getTime());
            if (StringHelper.isEmpty(timeName)) timeName = CacheAlbumUtil.getAlbumName(tinyAlbumItem.getTime());
            albumItem = new TinyAlbumItem(timeName, time);
            albumItem.setPraiseNums(tinyAlbumItem.getKissNum());
            albumItem.setStory(tinyAlbumItem.getAlbum_story());
            albumItem.setUid(tinyAlbumItem.getCreate_uid());
            albumItem.setOwner(tinyAlbumItem.getCreate_uname());
            // Admin rights come from the current baby's child record, not from the album; with no
            // record the user counts as a non-admin, "0".
            ChildInfo ci = ChildInfoDbHelper.getInstance().getChildInfoFromDatabase(BabyInfoUtil.getCurBabyId());
            albumItem.setIs_admin(ci != null ? ci.getIs_admin() : "0");
            // Photos are matched by the album's time, the current baby and the album's creator,
            // not by album id.
            albumItem.setList(getLocalTinyAlbumItems(tinyAlbumItem.getTime(), tinyAlbumItem.getCreate_uid()));
            albumItem.setTagList(getLocalTinyAlbumTags(tinyAlbumItem.getLabel()));
        } else {
            EventBus.getDefault().post(new BasePostEvent(DrataViaConstants.EVENTBUS_REFRESH_ALBUM));
            showToast("该宝宝相册已被移除");
            if (isfinish) mActivity.finish();
        }
        return albumItem;
    }

    private ArrayList<TinyAlbumItem.AlbumItem> getLocalTinyAlbumItems(String date, String create_uid) {
        List<FileInfo> fileInfos = TinyAlbumHelper.getInstance().queryLocalAlbumPhotos(date, BabyInfoUtil.getCurBabyId(), create_uid);
        ArrayList<TinyAlbumItem.AlbumItem> items = new ArrayList<TinyAlbumItem.AlbumItem>();
        for (FileInfo fileInfo : fileInfos) {
            TinyAlbumItem.AlbumItem item = new TinyAlbumItem.AlbumItem();
            item.setSelected(false);
            item.setIs_choiceness(fileInfo.getIs_choiceness());
            item.setIs_praise(fileInfo.getPraise_nums());
            item.setPhoto_id(fileInfo.getPhotoId());
            String path = fileInfo.getFilePath();
            if (!path.startsWith("http")) path = "file://" + path;
            item.setPhoto(path);
            items.add(item);
        }
        return items;
    }

    /**
     * The label column holds a JSON array of strings, e.g. ["a","b"] gives two TagItems. An empty
     * value gives an empty list, and on malformed JSON the tags read before the error are kept.
     */
    private ArrayList<TinyAlbumItem.TagItem> getLocalTinyAlbumTags(String tags) {
        ArrayList<TinyAlbumItem.TagItem> tagItems = new ArrayList<TinyAlbumItem.TagItem>();
        if (!StringHelper.isEmpty(tags)) {
            JSONArray array;
            try {
                array = new JSONArray(tags);
                for (int n = 0; n < array.length(); n++) {
                    tagItems.add(new TinyAlbumItem.TagItem(array.getString(n)));
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return tagItems;
    }

    /**
     * Does nothing when no album is loaded. Otherwise it sets the title as name, "·", then time,
     * refreshes story and kiss views, copies the model's photos into mDatalist, and shows either
     * the grid or the empty placeholder.
     */
    private void updateAllUI() {
        if (mTinyAlbumItem != null) {
            updateTitle(mTinyAlbumItem.getTimeName() + "·" + mTinyAlbumItem.getTime());
            updateStoryView();
            updateKissView();
            mDatalist.clear();
            mDatalist.addAll(mTinyAlbumItem.getList());
            mTinyAblumAdapter.notifyDataSetChanged();

            if (mDatalist.size() > 0) {
                gv_album.setVisibility(View.VISIBLE);
                no_photos.setVisibility(View.INVISIBLE);
            } else {
                no_photos.setVisibility(View.VISIBLE);
                gv_album.setVisibility(View.INVISIBLE);
            }
        }
    }

    /**
     * The fold toggle appears only when the story is longer than the fold trim length resource and
     * delete mode is off; the whole story area is hidden in delete mode.
     */
    private void updateStoryView() {
        if (mTinyAlbumItem != null) {
            String storyString = mTinyAlbumItem.getStory();
            story_tv.setText(storyString);
            if (story_tv.getText().length() > getResources().getInteger(R.integer.activity_tiny_album_story_fold_trim_length)) {
                if (isDeleteMode()) {
                    story_tv_operate.setVisibility(View.INVISIBLE);
                } else {
                    story_tv_operate.setVisibility(View.VISIBLE);
                }
            } else {
                story_tv_operate.setVisibility(View.INVISIBLE);
            }
            if (isDeleteMode()) {
                story_view.setVisibility(View.INVISIBLE);
            } else {
                story_view.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Kiss count is parsed with StringHelper.stringToInt; above zero the icon is shown as selected
     * with the count, otherwise a prompt text is shown.
     */
    private void updateKissView() {
        String praiseNums = mTinyAlbumItem.getPraiseNums();
        int kissNum = StringHelper.stringToInt(praiseNums);
        if (kissNum > 0) {
            tips_kiss.setSelected(true);
            kiss_num.setText("亲 " + praiseNums);
        } else {
            tips_kiss.setSelected(false);
            kiss_num.setText("亲一下");
        }
    }

    private void updateTitle(String title) {
        title_tv.setText(title);
    }

    /**
     * Central click handler for the ids registered in doInitSubViews.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.back_btn:
                if (isDeleteMode()) setDeleteMode(false);
                else finish();
                break;
            case R.id.kiss_layout:
                kiss_album();
                break;
            case R.id.share_layout:
                // A second tap on share closes the open popup; otherwise a new share request is
                // made.
                if (mPopupWindow != null && mPopupWindow.isShowing()) {
                    mPopupWindow.dismiss();
                    mPopupWindow = null;
                } else {
                    queryShare(v);
                }
                break;
            case R.id.btn_delete:
                if (!StringHelper.isEmpty(album_id)) showDeletePhotoDialog();
                break;
            case R.id.no_photos:
                ActivityHelper.startActivity(mActivity, ActivityAlbumPhotoSelect.class);
                break;
            case R.id.story_view:
                showStoryEditDialog();
                break;
            case R.id.story_tv_operate:
                // Toggles the ExpandableTextView fold state and sets the button text to the action
                // that comes next.
                if (story_tv.isFold()) {
                    story_tv.setFold(false);
                    story_tv_operate.setText(getString(R.string.fold));
                } else {
                    story_tv_operate.setText(getString(R.string.unfold));
                    story_tv.setFold(true);
                }
                break;
            case R.id.go_delete:
                // A network type of -1 stops the switch to delete mode with a toast.
                if (NetUtil.getNetworkType(mContext) == -1) {
                    showToast("网络不可用,不能删除!");
                    break;
                }
                if (!StringHelper.isEmpty(album_id)) {
                    // Only the album's creator or a baby admin may enter delete mode; the same
                    // check guards story editing.
                    if (isCreateUser() || isAdmin()) {
                        setDeleteMode(!isDeleteMode());
                    } else {
                        showToast("不是您上传,您也不是管理员,不能删除!");
                    }
                }
                break;
        }
    }

    /**
     * True only when the current user id equals the album's creator uid; false while no album is
     * loaded.
     */
    private boolean isCreateUser() {
        boolean isCreateUser = false;
        if (mTinyAlbumItem != null) {
            isCreateUser = UserUtil.getUserId().equals(mTinyAlbumItem.getUid());
        }
        return isCreateUser;
    }

    /**
     * Admin is stored as the string "1"; any other value or no album counts as not admin.
     */
    private boolean isAdmin() {
        boolean isAdmin = false;
        if (mTinyAlbumItem != null) {
            isAdmin = "1".equals(mTinyAlbumItem.getIs_admin());
        }
        return isAdmin;
    }

    /**
     * Asks the server for share content for this baby and album. On success it builds the album's
     * web link and opens the share popup at the bottom of the view that was tapped.
     */
    public void queryShare(final View v) {
        MobclickAgent.onEvent(mContext, UmengTouchEvent.SHARE_ALBUM);
        HashMap<String, String> params = new HashMap<String, String>();
        params.put("baby_id", BabyInfoUtil.getCurBabyId());
        params.put("album_id", album_id);
        HttpRequestUtil.doHttpGetRequest(mActivity, "http://api.gallery.example/baby/baby/getShareContent", new RequestParams(HttpRequestUtil.buildHttpRequestParams(params)), new HttpRequestUtil.RequestResponseListener() {
            @Override
            public void success(int statuscode, String response) {
                try {
                    JSONObject json = new JSONObject(response);
                    // Only data.title from the reply is used; a reply without it ends in the
                    // JSONException branch and no popup appears.
                    String data_title = json.getJSONObject("data").getString("title");
                    String webUrl = "http://www.gallery.example/album/album/albumView?album_id=" + album_id;
                    // An album left without photos is shared without a picture.
                    String photoUrl = mDatalist.isEmpty() ? "" : mDatalist.get(0).getPhoto();
                    // The popup is kept in mPopupWindow so the next share tap can close it.
                    mPopupWindow = PtThirdSharePopupWindow.Create(mActivity, webUrl, photoUrl, data_title, PtThirdSharePopupWindow.SHARE_WEB);
                    mPopupWindow.showAtLocation(v, Gravity.BOTTOM, 0, 0);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void failed(int statuscode, String response) {
                Loger.d("response:::" + response);
            }
        });
    }

    /**
     * Opens the story editor for the creator or an admin; others get a toast.
     */
    void showStoryEditDialog() {
        MobclickAgent.onEvent(mContext, UmengTouchEvent.ADD_DESCRIPTION);
        if (isCreateUser() || isAdmin()) {
            String story_content = "";
            // Uses the full story text, not the folded text, so the editor never starts from a
            // shortened copy.
            if (story_tv.getOriginalText() != null)
                story_content = story_tv.getOriginalText().toString();
            // Input is capped at 100 characters.
            new WriteStoryDialog(mContext).setInputLimit(100).setInputText(story_content)
                    .setDialogButtonOnClickListener(new WriteStoryDialog.DialogButtonOnClickListener() {
                        @Override
                        public void positiveOnClick(Dialog dialog, String importText) {
                            dialog.dismiss();
                            // The model and view are updated before saveStory runs, so saveStory
                            // sends the new text.
                            mTinyAlbumItem.setStory(importText);
                            updateStoryView();
                            saveStory();
                        }

                        @Override
                        public void negativeOnClick(Dialog dialog, String importText) {
                            dialog.dismiss();
                        }
                    }).setMessage(getString(R.string.tiny_album_write_story_hint)).Create()
                    .show();
        } else {
            showToast("不是您上传,您也不是管理员,不能写故事");
        }
    }

    /**
     * Requires at least one selected photo; the confirm dialog's positive button is labeled cancel
     * and only dismisses, while its negative button is labeled OK and deletes.
     */
    private void showDeletePhotoDialog() {
        if (getChoosedPhotos().size() < 1) {
            showToast("请选择照片");
        } else {
            new ConfirmDialogBuilder(mContext).setMessage("真的需要删除照片吗？").setPositiveButton(getString(R.string.btn_cancle), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            }).setNegativeButton(getString(R.string.btn_ok), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                    deleteChoosePhoto();
                }
            }).Create().show();
        }
    }

    /**
     * Ids of the selected items, in grid order.
     */
    private ArrayList<String> getChoosedPhotos() {
        ArrayList<String> photo_ids = new ArrayList<String>();
        for (int i = 0; i < mDatalist.size(); i++) {
            if (mDatalist.get(i).isSelected()) {
                photo_ids.add(mDatalist.get(i).getPhoto_id());
            }
        }
        return photo_ids;
    }

    /**
     * Sends the selected ids to the batch delete endpoint. On a 200 status it removes them from
     * the local database, the model and the grid, posts EVENTBUS_REFRESH_ALBUM, and closes the
     * screen when no photos are left. The server's msg is shown for any status.
     */
    private void deleteChoosePhoto() {
        // Captured before the request; the local database delete uses this list, while grid
        // removal uses the items' selection flags at reply time.
        final ArrayList<String> photo_ids = getChoosedPhotos();
        HashMap<String, String> params = new HashMap<String, String>();
        // ArrayList.toString gives the bracketed form, e.g. ids "11" and "12" are sent as "[11,
        // 12]".
        params.put("photo_ids", photo_ids.toString());
        params.put("baby_id", BabyInfoUtil.getCurBabyId());
        HttpRequestUtil.doHttpPostRequest(mContext, "http://api.gallery.example/album/album/batchDelPhoto", new RequestParams(HttpRequestUtil.buildHttpRequestParams
                (params)), true, new HttpRequestUtil.RequestResponseListener() {
            @Override
            public void success(int statuscode, String response) {
                try {
                    JSONObject json = new JSONObject(response);
                    String status = json.getString("status");
                    String msg = json.getString("msg");
                    if (status.equals(HttpRequestUtil.ResponseCode.api_code_200)) {
                        String[] ids = new String[photo_ids.size()];
                        for (int i = 0; i < photo_ids.size(); i++) {
                            ids[i] = photo_ids.get(i);
                        }
                        FileUploadDBHelper.getInstance().deletePhotoById(ids);
                        // Walks backwards so removing index i does not shift items not yet
                        // visited; walking forward would skip the item after each removal.
                        for (int i = mDatalist.size() - 1; i >= 0; i--) {
                            TinyAlbumItem.AlbumItem item = mDatalist.get(i);
                            if (item.isSelected()) {
                                mDatalist.remove(i);
                                mTinyAlbumItem.getList().remove(item);
                            }
                        }
                        // Resets the button label to the bare delete text, since the selected
                        // items are gone.
                        updateDeleteBtnText();
                        mTinyAblumAdapter.notifyDataSetChanged();
                        EventBus.getDefault().post(new BasePostEvent(DrataViaConstants.EVENTBUS_REFRESH_ALBUM));
                        if (mDatalist.size() > 0) {
                            no_photos.setVisibility(View.INVISIBLE);
                        } else {
                            no_photos.setVisibility(View.VISIBLE);
                            mActivity.finish();
                        }
                    }
                    showToast(msg);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void failed(int statuscode, String response) {

            }
        });
    }

    /**
     * Shrinks the kiss icon to 20% around its centre in 100 ms, then pops it from 20% to 120% in
     * another 100 ms; the second animation has no fill setting, so the icon returns to its normal
     * size when it ends.
     */
    private void startKissAnimation() {
        ScaleAnimation animation = new ScaleAnimation(1, 0.2f, 1, 0.2f, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
        animation.setDuration(100);
        animation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                ScaleAnimation scaleUp = new ScaleAnimation(0.2f, 1.2f, 0.2f, 1.2f, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
                scaleUp.setDuration(100);
                tips_kiss.startAnimation(scaleUp);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }
        });
        tips_kiss.startAnimation(animation);
    }

    /**
     * 亲一下功能
     */
    private void kiss_album() {
        // Posts a kiss for this album. On a 200 code it stores the new count from data.praiseNums,
        // redraws the kiss view and posts EVENTBUS_REFRESH_ALBUM.
        MobclickAgent.onEvent(mContext, UmengTouchEvent.KISS_ALBUM);
        HashMap<String, String> params = new HashMap<String, String>();
        params.put("page", "" + nextPage);
        params.put("album_id", album_id);
        HttpRequestUtil.doHttpPostRequest(mContext, "http://api.gallery.example/album/album/albumPraise", new RequestParams(HttpRequestUtil.buildHttpRequestParams
                (params)), false, false, new HttpRequestUtil.RequestResponseListener() {
            @Override
            public void success(int statuscode, String response) {
                try {
                    JSONObject json = new JSONObject(response);
                    String msg = json.getString("msg");
                    // The status is read by HttpRequestUtil.getResponseCode on the raw reply, not
                    // from the parsed JSON.
                    String api_code = HttpRequestUtil.getResponseCode(response);
                    if (api_code.equals(HttpRequestUtil.ResponseCode.api_code_200)) {
                        // data is read as a string and parsed again, which works whether the
                        // server sends an object or a JSON string.
                        String data = json.getString("data");
                        JSONObject jo = new JSONObject(data);
                        String praiseNums = jo.getString("praiseNums");
                        mTinyAlbumItem.setPraiseNums(praiseNums);
                        updateKissView();
                        EventBus.getDefault().post(new BasePostEvent(DrataViaConstants.EVENTBUS_REFRESH_ALBUM));
                    }
                    // The animation and the msg toast run for any status, so a rejected kiss still
                    // animates; any parse error skips both.
                    startKissAnimation();
                    showToast(msg);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void failed(int statuscode, String response) {
                Loger.d("response:::" + response);
            }
        });
    }
}
