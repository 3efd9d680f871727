/*
 * Lists queued files whose status is not 1, each with a thumbnail, a progress bar and a status
 * label, under a header counting uploaded and failed files. The list comes from the running upload
 * service, or from the upload manager when there is no service instance. EventBus progress events
 * replace the list with the service's queue and record the reported file's progress in a parallel
 * list indexed the same way. They then redraw on the main thread. Adapter rows skip uploaded
 * entries and are mapped back to list indices.
 */
package com.dratavia.album.main;

import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.dratavia.album.R;
import com.dratavia.album.base.BaseFragment;
import com.dratavia.album.db.tables.FileInfo;
import com.dratavia.album.eventbus.BasePostEvent;
import com.dratavia.album.fileupload.FileUploadManager;
import com.dratavia.album.fileupload.FileUploadService;
import com.dratavia.album.util.BitmapHelper;
import com.dratavia.album.util.DrataViaConstants;
import com.dratavia.album.util.NetUtil;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;

/**
 * 上传队列Fragment
 */
public class UploadQueueFragment extends BaseFragment {

    private TextView text_upload_queue;
    private ListView list_upload_queue;
    private ImageView iv_upload_queue;
    private QueueAdapter list_adapter;
    private DisplayImageOptions options = BitmapHelper.getImageLoaderOptions(true, null);
    /**
     * Holds both uploaded and pending entries, while the adapter shows only those whose status is
     * not 1, so indices here differ from row positions.
     */
    private ArrayList<FileInfo> aFileList = new ArrayList<FileInfo>();
    /**
     * Percentages indexed by position in aFileList, not by adapter row, and zero-filled when the
     * list is first loaded.
     */
    private ArrayList<Integer> aProgressList = new ArrayList<Integer>();

    /**
     * Index in aFileList of the file the last event reported on; getView compares it with each
     * row's real index.
     */
    private int nCurIndex = 0;
    private int nProgress = 0;

    //更新UI线程
    private Runnable runnable = new Runnable() {
        public void run() {
            updateUI();
        }
    };

    /**
     * 从数据库获取数据
     */
    @Override
    public void doInitDataes() {
        // Prefers the service's queue when an instance exists; otherwise the manager's result is
        // cast to ArrayList, so it must return one.
        if (FileUploadService.getInstance() != null) {
            aFileList = FileUploadService.getInstance().getFileList();
        } else {
            aFileList = (ArrayList<FileInfo>) FileUploadManager.getIntance().getUnUploadedPhoto();
        }
        //初始化进度
        for (int n = 0; n < aFileList.size(); n++) {
            aProgressList.add(0);
        }
        // updateUI writes to the header views and the adapter, so this step relies on
        // doInitSubViews having run first.
        this.updateUI();
    }

    /**
     * 断开与UploadService通信
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        EventBus.getDefault().unregister(this);
    }

    @Override
    public int doGetContentViewId() {
        return R.layout.layout_upload_queue;
    }

    @Override
    public void doInitSubViews(View rootView) {
        text_upload_queue = (TextView) rootView.findViewById(R.id.text_upload_queue);
        list_upload_queue = (ListView) rootView.findViewById(R.id.list_upload_queue);
        iv_upload_queue = (ImageView) rootView.findViewById(R.id.iv_upload_queue);
        list_adapter = new QueueAdapter();
        list_upload_queue.setAdapter(list_adapter);
        list_upload_queue.setDividerHeight(0);
        EventBus.getDefault().register(this);
    }

    /**
     * 更新UI
     */
    private void updateUI() {
        //更新进度
        int nSize = aFileList.size();
        int nUploadCount = 0;
        int nFail = 0;
        for (FileInfo info : aFileList) {
            if (info.getStatus()==1)
                nUploadCount++;
            else if (info.getStatus()==2)
                nFail++;
        }
        // The count covers the whole list, so an empty list also takes this branch (0 == 0) and
        // shows "0张图片已全部上传".
        if (aFileList.size() == nUploadCount) {//全部上传
            text_upload_queue.setText(nSize + "张图片已全部上传");
            iv_upload_queue.setImageResource(R.drawable.uploadpage_ico_uploaded);
        } else {
            // For example, 5 files with 3 uploaded and 1 failed show "上传中... 3/5（1失败）" on Wi-Fi
            // and the waiting text otherwise; this branch leaves the header icon as it was.
            if (NetUtil.isWifiEnable(mActivity)) {
                text_upload_queue.setText(String.format("上传中... %d/%d（%d失败）", nUploadCount, nSize, nFail));
            } else {
                text_upload_queue.setText(String.format("等待上传... %d/%d（%d失败）", nUploadCount, nSize, nFail));
            }
        }
        list_adapter.notifyDataSetChanged();
    }

    /**
     * A plain onEvent handler runs on the posting thread, which may be a background thread, so
     * views are touched only through the runnable posted to the UI thread.
     */
    public void onEvent(BasePostEvent event) {
        final Bundle bundle = event.bundle;
        switch (event.eventCode) {
            //通知上传进度
            case DrataViaConstants.EVENTBUS_UPLOAD_PHOTOS:
                // Each progress event re-reads the service queue, so indices in the event refer to
                // that list.
                aFileList = FileUploadService.getInstance().getFileList();
                nCurIndex = bundle.getInt("success");
                nProgress = bundle.getInt("progress");
                // The progress list grows with the queue, which may be longer than the list it
                // was first sized for.
                while (aProgressList.size() < aFileList.size())
                    aProgressList.add(0);
                // An index past the list is dropped: with six entries, success 4 and progress 60
                // set aProgressList[4] to 60, while success 6 changes nothing.
                if (nCurIndex < aProgressList.size())
                    aProgressList.set(nCurIndex, nProgress);
                mActivity.runOnUiThread(runnable);
                break;
        }
    }

    /**
     * 获取真实的下标，包含已上传和待上传
     */
    private int getRealPostion(int index) {
        // Counts only entries whose status is not 1; with statuses [1, 0, 2, 1, 0], index 0 maps
        // to 1, 1 to 2 and 2 to 4, and a larger index yields -1.
        int curSize = 0;
        for (int n = 0; n < aFileList.size(); n++) {
            FileInfo info = aFileList.get(n);
            if (info.getStatus() != 1) {
                if (curSize == index)
                    return n;
                curSize++;
            }
        }
        return -1;
    }

    /**
     * 显示UI
     */
    class QueueAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            // Uses the same status test as getRealPostion, so each position below this count maps
            // to a valid index while the list is unchanged.
            int nCount = 0;
            for (FileInfo info : aFileList) {
                if (info.getStatus() != 1) {
                    nCount++;
                }

            }
            return nCount;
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
            final int nPos = getRealPostion(position);
            final FileInfo info = aFileList.get(nPos);

            ViewHolder holder;
            if (convertView == null) {
                convertView = View.inflate(getActivity(),
                        R.layout.layout_upload_queue_item, null);
                holder = new ViewHolder();
                holder.iv_upload_refresh = (ImageView) convertView
                        .findViewById(R.id.iv_upload_refresh);
                holder.iv_upload_thumb = (ImageView) convertView
                        .findViewById(R.id.iv_upload_thumb);
                holder.tv_upload_status = (TextView) convertView
                        .findViewById(R.id.tv_upload_status);
                holder.pb_upload_status = (ProgressBar) convertView
                        .findViewById(R.id.pb_upload_status);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            ImageLoader.getInstance()
                    .displayImage("file://" + info.getFilePath(),
                            holder.iv_upload_thumb, options);
            holder.pb_upload_status.setMax(100);
            // Progress is looked up by real index, not by adapter position. A file queued after the
            // last progress event has none yet.
            holder.pb_upload_status.setProgress(nPos < aProgressList.size() ? aProgressList.get(nPos) : 0);

            //上传失败
            if (info.getStatus() == 2) {
                // Status 2 marks a failure: the bar switches to the error drawable, the retry icon
                // appears, and the bar is forced full over any stored progress.
                holder.pb_upload_status.setProgressDrawable(getResources()
                        .getDrawable(R.drawable.upload_progress_bar_bg_error));
                holder.iv_upload_refresh.setVisibility(View.VISIBLE);
                holder.tv_upload_status.setText("上传失败");
                holder.pb_upload_status.setProgress(100);//失败100%
            } else {
                // Drawable and retry visibility are reset here because a recycled row may have
                // been showing a failed file.
                holder.pb_upload_status.setProgressDrawable(getResources()
                        .getDrawable(R.drawable.upload_progress_bar_bg_inner));
                holder.iv_upload_refresh.setVisibility(View.GONE);
                //判断是否是正在上传的
                int nCurRealPos = nPos;
                // Only the reported current file can read "正在上传", and only with Wi-Fi enabled;
                // every other pending row reads "等待上传".
                if (nCurRealPos == nCurIndex) {
                    holder.tv_upload_status.setText(NetUtil.isWifiEnable(mActivity) ? "正在上传" : "等待上传");
                } else
                    holder.tv_upload_status.setText("等待上传");
            }
            //重新上传按钮
            holder.iv_upload_refresh.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    // The listener is rebuilt on every bind, so a recycled row retries the file it
                    // now shows. A retry resets that file to status 0 and passes the whole list
                    // back to the upload manager.
                    info.setStatus(0);
                    FileUploadManager.getIntance().startUpload(aFileList);
                }
            });
            return convertView;
        }

        class ViewHolder {

            ImageView iv_upload_refresh;
            ImageView iv_upload_thumb;
            TextView tv_upload_status;
            ProgressBar pb_upload_status;
        }
    }
}
