/*
 * Shows a grid of thumbnails for uploaded files (status 1) and opens the photo detail screen for a
 * tapped item. doInitDataes fills the shared list from the database for the current baby and user.
 * Later calls to updateFileList instead merge finished entries from the upload service queue into
 * that list. EventBus progress events drive those merges and refresh the adapter, which reads the
 * list directly.
 */
package com.dratavia.album.main;

import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.dratavia.album.R;
import com.dratavia.album.base.BaseFragment;
import com.dratavia.album.db.FileUploadDBHelper;
import com.dratavia.album.db.tables.FileInfo;
import com.dratavia.album.eventbus.BasePostEvent;
import com.dratavia.album.fileupload.FileUploadService;
import com.dratavia.album.photodetail.ActivityPhotoDetail;
import com.dratavia.album.util.ActivityHelper;
import com.dratavia.album.util.BabyInfoUtil;
import com.dratavia.album.util.BitmapHelper;
import com.dratavia.album.util.DrataViaConstants;
import com.dratavia.album.util.Loger;
import com.dratavia.album.util.UserUtil;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * 已上传Fragment
 *
 */
public class UploadFinishFragment extends BaseFragment {

    private GridView list_upload_finish;
    private FinishAdapter list_adapter;
    private DisplayImageOptions options = BitmapHelper.getImageLoaderOptions(true, null);
    /**
     * Starts empty so the first updateFileList call loads from the database; every adapter method
     * reads this list directly.
     */
    private List<FileInfo> aFileList = new ArrayList<FileInfo>();
    //更新UI线程
    private Runnable runnable = new Runnable() {
        public void run() {
            updateUI();
        }
    };

    /**
     * 从数据库获取数据
     */
    private void updateFileList() {
        // An empty list, including one the database returned empty, triggers a full reload;
        // otherwise only queue entries with status 1 that are not already present are merged in.
        if (aFileList == null || aFileList.size() == 0) {
            // The filters are status "1", the current baby and the current user, and rows are
            // ordered by the takeTime column.
            HashMap<String, String> params = new HashMap<String, String>();
            params.put("status", "1");
            params.put("babyId", BabyInfoUtil.getCurBabyId());
            params.put("upload_uid", UserUtil.getUserId());
            aFileList = FileUploadDBHelper.getInstance().getDao()
                    .queryList(FileInfo.class, params, "takeTime");
        } else {
            List<FileInfo> aUploadList = FileUploadService.getInstance().getFileList();
            for (int n = 0; n < aUploadList.size(); n++) {
                FileInfo info = aUploadList.get(n);
                boolean ifexist = false;
                if (info.getStatus() == 1) {
                    for (FileInfo item : aFileList) {
                        if (item.getPhotoId().equals(info.getPhotoId())) {
                            ifexist = true;
                            break;
                        }
                    }
                    if (!ifexist) {
                        // Each new entry goes to the front, so entries found in one pass end up in
                        // reverse queue order: with list [X] and queue [A, B], the result is [B,
                        // A, X].
                        aFileList.add(0, info);
                    }
                }
            }
        }
    }

    @Override
    public void doInitDataes() {
        updateFileList();
    }

    /**
     * 断开与UploadService通信
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        // Matches the register call in doInitSubViews so the destroyed fragment stops receiving
        // progress events.
        EventBus.getDefault().unregister(this);
    }

    @Override
    public int doGetContentViewId() {
        return R.layout.layout_upload_finish;
    }

    @Override
    public void doInitSubViews(View rootView) {
        list_upload_finish = (GridView) rootView.findViewById(R.id.list_upload_finish);
        list_adapter = new FinishAdapter();
        list_upload_finish.setAdapter(list_adapter);
        list_upload_finish.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, final int position,
                    long id) {
                final Bundle bundle = new Bundle();
                // The detail screen gets a one-element id list holding only the tapped photo,
                // which is why position is 0 and not the grid position.
                bundle.putStringArrayList("ids", new ArrayList<String>() {
                    {
                        add(aFileList.get(position).getPhotoId());
                    }
                });
                bundle.putInt("position", 0);
                ActivityHelper.startActivity(mActivity, ActivityPhotoDetail.class, bundle);
            }
        });
        //链接上传完成记录
        EventBus.getDefault().register(this);
        // The register call above comes after the adapter is built because every event ends in
        // updateUI, which dereferences list_adapter.
        updateUI();
    }

    /**
     * 更新UI
     */
    private void updateUI() {
        list_adapter.notifyDataSetChanged();
    }

    /**
     * Delivered on the UI thread, where the adapter reads the list, whichever thread posted it.
     */
    public void onEventMainThread(BasePostEvent event) {

        final Bundle bundle = event.bundle;
        switch (event.eventCode) {
            //通知上传进度
            case DrataViaConstants.EVENTBUS_UPLOAD_PHOTOS:
                int nProgress = bundle.getInt("progress");
                // The list is merged only when an event reports progress 100; any other value just
                // redraws.
                if(nProgress==100) updateFileList();
                // This handler already runs on the main thread, so runOnUiThread runs the runnable
                // immediately instead of queueing it.
                mActivity.runOnUiThread(runnable);
                break;
        }
    }

    class FinishAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            return aFileList.size();
        }

        @Override
        public Object getItem(int position) {
            return null;
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            final FileInfo info = aFileList.get(position);
            ViewHolder holder;
            if (convertView == null) {
                convertView = View.inflate(getActivity(),
                        R.layout.layout_upload_finish_item, null);
                holder = new ViewHolder();
                holder.iv_upload_thumb = (ImageView) convertView
                        .findViewById(R.id.iv_upload_thumb);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }
            String path = info.getFilePath();
            if(path.startsWith("http")){
                int pos = path.lastIndexOf(".");
                path = path.substring(0, pos)+"_110x110"+path.substring(pos);
            }else{
                path = "file://" + path;
            }
            Loger.d("!!!path="+path);
            ImageLoader.getInstance().displayImage(path, holder.iv_upload_thumb,
                    options);
            return convertView;
        }

        class ViewHolder {

            ImageView iv_upload_thumb;

        }
    }

}
