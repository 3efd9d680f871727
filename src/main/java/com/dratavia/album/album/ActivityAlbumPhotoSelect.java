/*
 * Shows device photos in a sticky-header grid so the user can either pick one photo to crop
 * (single-select) or mark up to MAX_SELECTED photos for upload (multi-select), switch albums from
 * a sliding side panel, and take new photos with the camera. doInitData loads the current baby's
 * stored photo records and calls getGallery, which queries albums on a worker thread, posts
 * SetGalleryList to mHandler, picks the camera-folder bucket and then runs reSetAlbumData on the
 * UI thread. reSetAlbumData requeries photos on another worker thread, restores earlier selections
 * and posts SetAlbumPhotos, whose handler step LoadAlbumData builds a fresh grid adapter.
 * mGirdList, mGalleryList, bucket_id and photoTakes are written from those worker threads or
 * callbacks and read on the main thread after a handler message. Upload turns the selected items
 * into FileInfo records, hands them to the cache, posts them on EventBus and closes the screen.
 */
package com.dratavia.album.album;

import android.animation.ObjectAnimator;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.dratavia.album.R;
import com.dratavia.album.album.bean.GalleryEntity;
import com.dratavia.album.album.bean.PhotoGridItem;
import com.dratavia.album.album.util.PhotoSelectUtil;
import com.dratavia.album.album.view.LoadingDialog;
import com.dratavia.album.base.BaseActivity;
import com.dratavia.album.cache.CacheManager;
import com.dratavia.album.crop.ActivityCropImage;
import com.dratavia.album.db.FileUploadDBHelper;
import com.dratavia.album.db.tables.FileInfo;
import com.dratavia.album.eventbus.BasePostEvent;
import com.dratavia.album.util.ActivityHelper;
import com.dratavia.album.util.BabyInfoUtil;
import com.dratavia.album.util.CommonUtils;
import com.dratavia.album.util.DateUtil;
import com.dratavia.album.util.DrataViaConstants;
import com.dratavia.album.util.FastBlur;
import com.dratavia.album.util.StringHelper;
import com.dratavia.album.util.UmengTouchEvent;
import com.dratavia.album.util.UserUtil;
import com.dratavia.album.widget.stickygridheaders.StickyGridHeadersGridView;
import com.umeng.analytics.MobclickAgent;

import de.greenrobot.event.EventBus;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;

public class ActivityAlbumPhotoSelect extends BaseActivity implements View.OnClickListener, AlbumGridAdapter.UpdateCallback {
    /**
     * Sentinel path for the camera tile that addCameraItem puts at grid position 0; the grid click
     * listener compares paths against it to launch the camera instead of selecting.
     */
    public static final String IS_CAMERA_ICON = "isCameraIcon";

    private Button back_btn, upload_btn, right_btn;
    private LinearLayout upload_ll, sl_gallery_list, nonePhotoView;
    private ImageView body_iv_none_camera;
    private StickyGridHeadersGridView mGridView;
    /**
     * Replaced as a whole on each reSetAlbumData run; grid click positions index straight into it,
     * including the camera tile when present.
     */
    private List<PhotoGridItem> mGirdList = new ArrayList<PhotoGridItem>();
    private RelativeLayout grid_rl, gallery_list_panel;
    private ListView layout_gallery_list;
    private TextView title_tv;
    private boolean mGalleryShow = false;
    /**
     * Filled by the worker thread in getGallery; its positions match the rows of the album list
     * adapter built in loadGalleryList.
     */
    ArrayList<GalleryEntity> mGalleryList;
    private AlbumGridAdapter mAlbumGridAdapter;

    /**
     * Message codes dispatched by mHandler to LoadAlbumData, loadGalleryList and reSetAlbumData
     * respectively.
     */
    private static final int SetAlbumPhotos = 1;
    private static final int SetGalleryList = 2;
    private static final int reloadNewData = 3;

    /**
     * Upload-database records for the current baby, passed unchanged to every AlbumGridAdapter
     * that LoadAlbumData creates.
     */
    private List<FileInfo> localBabyPhotos;

    @Override
    public int doGetContentViewId() {
        return R.layout.activity_album_photo_select;
    }

    private static final int REQUEST_CODE = 1;
    /**
     * MediaStore row inserted before the camera starts; it is the fallback result URI when the
     * returned intent carries none, and it is deleted when the capture does not come back OK.
     */
    Uri mPhotoUri;

    /**
     * Launches the capture only when external storage is mounted and some activity resolves the
     * capture intent; the analytics event is logged even when no camera app resolves, and a toast
     * is shown when storage is unavailable.
     */
    private void startCameraApp() {
        if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
            Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);

            if (intent.resolveActivity(getPackageManager()) != null) {
                ContentValues values = new ContentValues(2);
                values.put(MediaStore.Images.Media.DATA, CommonUtils.getOutputMediaFile().getPath());
                values.put(MediaStore.Images.Media.MIME_TYPE, "image/jpeg");
                // Inserting the row first gives the camera a known output URI whose DATA path
                // points at a fresh file from CommonUtils.getOutputMediaFile.
                mPhotoUri = getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
                intent.putExtra(MediaStore.EXTRA_OUTPUT, mPhotoUri);

                startActivityForResult(intent, REQUEST_CODE);
            }
            MobclickAgent.onEvent(mContext, UmengTouchEvent.CLICK_CAMERA);
        } else {
            showToast("存储卡不可用");
        }

    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == REQUEST_CODE && resultCode == RESULT_OK) {
            Uri uri = null;
            // A returned data URI takes priority; otherwise the row inserted in startCameraApp is
            // used.
            if (data != null && data.getData() != null) {
                uri = data.getData();
            }

            if (uri == null && mPhotoUri != null) {
                uri = mPhotoUri;
            }

            Cursor c = null;
            try {
                String[] projection = new String[]{
                        MediaStore.Images.ImageColumns._ID,
                        MediaStore.Images.ImageColumns.ORIENTATION,
                        MediaStore.Images.ImageColumns.DATA,
                };

                // Looks up the DATA column to get the file path behind the URI; any exception from
                // the query, the move or the scan setup is caught and printed below, and the
                // cursor is closed in finally either way.
                c = getContentResolver().query(uri, projection, null, null, null);
                c.moveToFirst();
                String photoFileName = c.getString(c.getColumnIndexOrThrow(MediaStore.Images.Media.DATA));
                File file = new File(photoFileName);
                File destDir = CommonUtils.getOutputMediaDir();

                // Moves the captured file into the app's media directory under the same name.
                file.renameTo(new File(destDir, file.getName()));

                // Path is rebuilt from the destination directory so the scan below targets the
                // moved file.
                String photo_path = destDir.getPath() + File.separator + file.getName();
                final String[] SCAN_TYPES = new String[]{"image/jpeg"};
                SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HHmmss");
                sdf.format(new Date(new File(photo_path).lastModified()));
                // Scanning the moved file lets MediaStore index it; the callback records the path
                // in photoTakes and posts reloadNewData so reSetAlbumData runs via mHandler and
                // marks the new photo selected in multi-select mode.
                MediaScannerConnection.scanFile(mContext, new String[]{photo_path}, SCAN_TYPES, new MediaScannerConnection.OnScanCompletedListener() {
                    @Override
                    public void onScanCompleted(String path, Uri uri) {
                        photoTakes.add(path);
                        sendHandleMessage(reloadNewData);
                    }
                });
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                if (c != null) {
                    c.close();
                }
            }
        } else if (mPhotoUri != null) {
            getContentResolver().delete(mPhotoUri, null, null);
        }
    }

    /**
     * Created on the thread that constructs the activity, so worker-thread results posted through
     * sendHandleMessage are applied there, one message code per step.
     */
    Handler mHandler = new Handler() {

        public void handleMessage(Message msg) {
            switch (msg.what) {
                case SetAlbumPhotos:
                    LoadAlbumData();
                    break;
                case SetGalleryList:
                    loadGalleryList();
                    break;
                case reloadNewData:
                    reSetAlbumData();
                    break;
                default:
                    break;
            }
        }
    };
    /**
     * -1 means "query all photos"; getGallery sets it to the camera-folder album and an album tap
     * sets it to that album.
     */
    private int bucket_id = -1;

    @Override
    public void doInitSubViews(View view) {
        nonePhotoView = (LinearLayout) findViewById(R.id.body_iv_none);

        body_iv_none_camera = (ImageView) findViewById(R.id.body_iv_none_camera);


        body_iv_none_camera.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startCameraApp();
            }
        });

        mGridView = (StickyGridHeadersGridView) findViewById(R.id.asset_grid);

        back_btn = (Button) findViewById(R.id.back_btn);
        title_tv = (TextView) findViewById(R.id.title_tv);
        title_tv.setText(getString(R.string.photo_select_title));
        right_btn = (Button) findViewById(R.id.right_btn);
        right_btn.setBackgroundColor(getResources().getColor(R.color.transparent));
        right_btn.setText(getString(R.string.photo_select_others));
        right_btn.setTextColor(getResources().getColor(R.color.blue));
        upload_ll = (LinearLayout) findViewById(R.id.upload_ll);
        upload_btn = (Button) findViewById(R.id.upload_btn);
        grid_rl = (RelativeLayout) findViewById(R.id.grid_rl);
        layout_gallery_list = (ListView) findViewById(R.id.layout_gallery_list);
        sl_gallery_list = (LinearLayout) findViewById(R.id.sl_gallery_list);
        gallery_list_panel = (RelativeLayout) findViewById(R.id.gallery_list_panel);
        // Tapping the dimmed area around the album list closes it.
        gallery_list_panel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mGalleryShow) {
                    hideGalleryLsit();
                }

            }
        });
        gallery_list_panel.setVisibility(View.GONE);
        addOnClickListener(back_btn, right_btn, upload_btn);

        // Grid taps have three outcomes: the camera tile opens the camera, single-select mode
        // opens the crop screen with the path and finishes, and multi-select mode toggles
        // selection for items the adapter does not report as uploaded.
        onItemClickListener = new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                String path = mGirdList.get(position).getPath();
                if (IS_CAMERA_ICON.equals(path)) {
                    startCameraApp();
                } else if (!isMultiSelectState()) {
                    Bundle bundle = new Bundle();
                    bundle.putString("photo_path", path);
                    ActivityHelper.startActivity(mActivity, ActivityCropImage.class, bundle);

                    finish();
                } else if (isMultiSelectState() && mAlbumGridAdapter.checkIsUploaded(path) == false) {

                    PhotoGridItem item = mGirdList.get(position);
                    if (item.isSelected()) {
                        item.setSelected(false);
                    } else {
                        // Deselecting is always allowed, but selecting stops at the cap: with 100
                        // items already selected, the next tap only shows the limit toast.
                        if (getSelectNum() >= MAX_SELECTED) {
                            showToast(getString(R.string.select_all_to_max));
                        } else {
                            item.setSelected(true);
                        }
                    }

                    mAlbumGridAdapter.notifyDataSetChanged();
                    updateTextView();
                }
            }
        };

        mGridView.setOnItemClickListener(onItemClickListener);

        mGridView.setHeadersIgnorePadding(true);

        // Registration lets onEvent receive FINISH_TO_MENU_PAGE; it is undone in onDestroy.
        EventBus.getDefault().register(this);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        EventBus.getDefault().unregister(this);
    }

    private static final String MULTI_SELECT_STATE = "multiSelectState";
    public static final int MAX_SELECTED = 100;

    @Override
    public void doInitData() {
        Bundle bundle = getIntent().getExtras();
        if (bundle != null) {
            boolean state = bundle.getBoolean(MULTI_SELECT_STATE, true);
            setMultiSelectState(state);
            if (!isMultiSelectState()) {
                // 如果不是多选模式，隐藏上传按钮
                upload_ll.setVisibility(View.GONE);
            }
        }
        // Loaded before getGallery starts so the adapter built later in LoadAlbumData already has
        // these records.
        localBabyPhotos = FileUploadDBHelper.getInstance().getAllPhotoByBabyId(BabyInfoUtil.getCurBabyId());
        getGallery();
    }

    @Override
    protected void onRestart() {
        super.onRestart();
    }

    void getGallery() {
        final LoadingDialog dialog = new LoadingDialog(mContext);
        dialog.show();
        new Thread(new Runnable() {
            @Override
            public void run() {
                mGalleryList = PhotoSelectUtil.QueryALLGalleryList(mContext);
                // The album list is posted before the bucket scan below, so the side panel can be
                // filled while the scan runs.
                sendHandleMessage(SetGalleryList);

                for (int i = 0; i < mGalleryList.size(); i++) {
                    GalleryEntity entity = mGalleryList.get(i);
                    // If several albums match the camera folder, the last one in the list sets
                    // bucket_id; if none match, bucket_id keeps its value and all photos are
                    // queried.
                    if (entity.getImage_path().toUpperCase().contains(DrataViaConstants.SYSTEM_CAMERA_FOLDER)) {
                        bucket_id = entity.getBucket_id();
                    }
                }
                dialog.dismiss();
                // The photo reload is started on the UI thread because reSetAlbumData creates and
                // shows a dialog.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        reSetAlbumData();
                    }
                });

            }
        }).start();
    }

    /**
     * Adds the camera tile only when the first photo lies in the camera folder; its section is 1
     * when today's date string equals that photo's time and 0 otherwise, and the tile is then
     * inserted ahead of all photos.
     */
    private void addCameraItem() {
        if (mGirdList.size() > 0 && mGirdList.get(0).getPath().toUpperCase().contains(DrataViaConstants.SYSTEM_CAMERA_FOLDER)) {
            String curdate = DateUtil.getStringDateShort();
            PhotoGridItem item = new PhotoGridItem(IS_CAMERA_ICON, curdate, null, 0);
            if (curdate.equals(mGirdList.get(0).getTime())) {
                item.setSection(1);
            } else {
                item.setSection(0);
            }
            mGirdList.add(0, item);
        }
    }

    /**
     * Snapshots the paths selected in the current list before it is replaced, requeries photos,
     * adds the camera tile and, in multi-select mode, re-marks every item whose path is in
     * photoTakes or in the snapshot. For example, with A and B selected and a new photo C taken,
     * all three appear selected after the reload if the new query still contains them.
     */
    void reSetAlbumData() {

        final LoadingDialog dialog = new LoadingDialog(mContext);
        dialog.show();
        new Thread(new Runnable() {
            @Override
            public void run() {
                ArrayList<String> select_paths = new ArrayList<String>();
                if (mGirdList.size() > 0) {
                    for (int m = 0; m < mGirdList.size(); m++) {
                        PhotoGridItem item = mGirdList.get(m);
                        if (item.isSelected()) {
                            select_paths.add(item.getPath());
                        }
                    }
                }

                // A chosen bucket limits the query to one album; -1 loads every photo.
                if (bucket_id != -1) {
                    mGirdList = PhotoSelectUtil.QueryPhotoByBUCKET_ID(mContext, bucket_id);
                } else {
                    mGirdList = PhotoSelectUtil.QueryALLPhoto(mContext);
                }

                addCameraItem();

                if (isMultiSelectState()) {
                    for (int i = 0; i < mGirdList.size(); i++) {
                        PhotoGridItem item = mGirdList.get(i);
                        for (int j = 0; j < photoTakes.size(); j++) {
                            if (photoTakes.get(j).equals(item.getPath())) {
                                item.setSelected(true);
                                break;
                            }
                        }

                        for (int index = 0; index < select_paths.size(); index++) {
                            if (select_paths.get(index).equals(item.getPath())) {
                                item.setSelected(true);
                                break;
                            }
                        }

                    }
                }

                // Building the adapter touches views, so it is handed to the main thread through
                // mHandler.
                sendHandleMessage(SetAlbumPhotos);
                dialog.dismiss();
            }
        }).start();
    }

    /**
     * Each album tap sets bucket_id, reloads the grid, titles the screen with the album name (or
     * the default title for the camera folder) and slides the panel away.
     */
    void loadGalleryList() {
        GalleryListAdapter galleryAdapter = new GalleryListAdapter(mContext, mGalleryList);
        layout_gallery_list.setAdapter(galleryAdapter);
        layout_gallery_list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                MobclickAgent.onEvent(mContext, UmengTouchEvent.SELECT_OTHERALBUM);
                GalleryEntity entity = mGalleryList.get(position);
                bucket_id = entity.getBucket_id();
                // Paths selected in the previous album stay selected only if they also appear in
                // the newly loaded one.
                reSetAlbumData();
                String name = entity.getBucket_name();
                if (entity.getImage_path().toUpperCase().contains(DrataViaConstants.SYSTEM_CAMERA_FOLDER)) {
                    name = getString(R.string.photo_select_title);
                }
                title_tv.setText(name);
                hideGalleryLsit();
            }
        });
    }

    private AdapterView.OnItemClickListener onItemClickListener;
    /**
     * Paths of photos captured during this screen's lifetime; reSetAlbumData re-marks them as
     * selected on every reload, and nothing here clears the list.
     */
    private ArrayList<String> photoTakes = new ArrayList<String>();

    /**
     * Creates a new adapter over the current list on each call; an empty list shows the
     * placeholder with its camera button instead of the grid, while a list holding only the camera
     * tile still shows the grid.
     */
    void LoadAlbumData() {

        mAlbumGridAdapter = new AlbumGridAdapter(mActivity, mGirdList, mGridView,
                this, localBabyPhotos);
        mGridView.setAdapter(mAlbumGridAdapter);

        mAlbumGridAdapter.setMultiSelect(isMultiSelectState());
        if (mGirdList.size() > 0) {
            nonePhotoView.setVisibility(View.INVISIBLE);
            mGridView.setVisibility(View.VISIBLE);
        } else {
            nonePhotoView.setVisibility(View.VISIBLE);
            mGridView.setVisibility(View.INVISIBLE);
        }
        updateTextView();
    }

    private void sendHandleMessage(int messagecode) {
        mHandler.sendMessage(mHandler.obtainMessage(messagecode));
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.upload_btn:
                uploadBtnOnClick();
                break;
            case R.id.back_btn:
                finish();
                break;
            case R.id.right_btn:
                if (mGalleryShow) {
                    hideGalleryLsit();
                } else {
                    showGalleryList();
                }
                break;

            default:
                break;
        }
    }

    /**
     * Blurs the grid behind the panel, dims the surroundings, snaps the list off-screen to the
     * right by its own width in 10 ms and then slides it in over 300 ms.
     */
    void showGalleryList() {
        new FastBlur(mActivity, 16f, 4f, 0x77ffffff, grid_rl, sl_gallery_list, 0, 0).applyBlur();
        gallery_list_panel.setBackgroundColor(0x66000000);

        ObjectAnimator.ofFloat(sl_gallery_list, "translationX", 0, sl_gallery_list.getWidth()).setDuration(10).start();
        sl_gallery_list.setVisibility(View.VISIBLE);
        gallery_list_panel.setVisibility(View.VISIBLE);
        ObjectAnimator.ofFloat(sl_gallery_list, "translationX", sl_gallery_list.getWidth(), 0).setDuration(300).start();
        mGalleryShow = true;
    }

    /**
     * Slides the list out over 300 ms and hides the panel only after 550 ms, so the animation
     * finishes before the view disappears.
     */
    void hideGalleryLsit() {
        gallery_list_panel.setBackgroundColor(0x00000000);
        ObjectAnimator.ofFloat(sl_gallery_list, "translationX", 0, sl_gallery_list.getWidth()).setDuration(300).start();
        mGalleryShow = false;
        gallery_list_panel.postDelayed(new Runnable() {
            @Override
            public void run() {
                gallery_list_panel.setVisibility(View.GONE);
            }
        }, 300 + 250);
    }

    public boolean isMultiSelectState() {
        return multiSelectState;
    }

    public void setMultiSelectState(boolean multiSelectState) {
        this.multiSelectState = multiSelectState;
    }

    /**
     * True unless doInitData reads an explicit false from the launch extras.
     */
    private boolean multiSelectState = true;

    /**
     * Uploading needs at least one selected item; otherwise only a prompt toast is shown.
     */
    private void uploadBtnOnClick() {
        final int select_count = getSelectNum();
        if (select_count <= 0) {
            showToast("请选择选择照片");
        } else {
            uploadSelectedAlbumPhotos();
        }
    }

    /**
     * Each selected item becomes a FileInfo whose take time comes from the shoot time that
     * CommonUtils reports, or from the file's last-modified time when that is empty.
     */
    private void uploadSelectedAlbumPhotos() {
        LinkedList<FileInfo> mFilelist = new LinkedList<FileInfo>();
        SimpleDateFormat simpleFormat = new SimpleDateFormat(getResources().getString(R.string.time_format_ymd_hms));
        for (int i = 0; i < mGirdList.size(); i++) {
            PhotoGridItem item = mGirdList.get(i);
            if (item.isSelected()) {
                String filePath = item.getPath();
                File file = new File(filePath);

                String takeTime = CommonUtils.getImageFileShootTime(file.getPath());
                if (StringHelper.isEmpty(takeTime)) {
                    // Fallback uses the resource time pattern applied to the file's modification
                    // time.
                    takeTime = simpleFormat.format(file.lastModified());
                } else {
                    String[] times = takeTime.split(" ");
                    // A shoot time shaped like "YYYY:MM:DD hh:mm:ss" becomes "YYYY-MM-DD
                    // hh:mm:ss"; values without a time part or without colons in the date part are
                    // kept as returned.
                    if (times.length > 1 && times[0].contains(":")) {
                        takeTime = times[0].replace(":", "-") + " " + times[1];
                    }
                }
                mFilelist.add(makeNewFileInfo(filePath, takeTime));
            }
        }
        // Selected photos are handed to the cache and posted as EVENTBUS_UPLOAD_LOCAL_PHOTOS under
        // "local_photo", then the screen closes.
        CacheManager.getInstance().addCacheSelectPhotoTask(mFilelist);
        Bundle bundle = new Bundle();
        bundle.putSerializable("local_photo", mFilelist);
        EventBus.getDefault().post(new BasePostEvent(DrataViaConstants.EVENTBUS_UPLOAD_LOCAL_PHOTOS, bundle));
        mActivity.finish();
    }

    /**
     * Builds an upload record for the current baby and user; label, choiceness and praise fields
     * start as empty strings.
     */
    FileInfo makeNewFileInfo(String filePath, String takeTime) {

        FileInfo info = new FileInfo(filePath, null, takeTime);
        info.setBabyId(BabyInfoUtil.getCurBabyId());
        info.setUpload_uid(UserUtil.getUserId());
        info.setUpload_uname(BabyInfoUtil.getRelationShipWithCurBaby());
        info.setTakeTime(takeTime);
        info.setPicLabel("");
        info.setIs_choiceness("");
        info.setPraise_nums("");
        return info;
    }

    /**
     * FINISH_TO_MENU_PAGE closes this screen; other codes are ignored.
     */
    public void onEvent(BasePostEvent event) {
        switch (event.eventCode) {
            case DrataViaConstants.FINISH_TO_MENU_PAGE:
                finish();
                break;
            default:
                break;
        }
    }


    /**
     * Recounts selected items across the whole list on every call instead of keeping a running
     * total, so it stays correct after the list is replaced.
     */
    public int getSelectNum() {

        int total = 0;
        for (int i = 0; i < mGirdList.size(); i++) {
            if (mGirdList.get(i).isSelected()) {
                total += 1;
            }
        }

        return total;
    }

    /**
     * Shows the count against the cap, for example "<upload>  3/100" with three items selected, or
     * the select prompt when none are selected.
     */
    public void updateTextView() {

        int select_num = getSelectNum();
        String s = "";

        if (select_num > 0) {

            s = getString(R.string.upload) + "  " + select_num + "/" + MAX_SELECTED;
        } else {
            s = getString(R.string.please_select_photo);
        }

        upload_btn.setText(s);
    }
}
