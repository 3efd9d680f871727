/*
 * Records photos the user picked for upload in the local database, then queues them for uploading.
 * For each FileInfo the album it belongs to is looked up. A missing album, or one with an empty
 * time, is created locally, and the file row is inserted under that album's id. The whole list,
 * including files that already had a row, is then handed to the running FileUploadService or, when
 * there is none, to FileUploadManager.
 */
package com.dratavia.album.cache.task;

import android.content.Context;

import com.dratavia.album.application.GlobalApplication;
import com.dratavia.album.cache.CacheAlbumUtil;
import com.dratavia.album.cache.CacheManager;
import com.dratavia.album.cache.CacheTask;
import com.dratavia.album.db.FileUploadDBHelper;
import com.dratavia.album.db.TinyAlbumHelper;
import com.dratavia.album.db.tables.FileInfo;
import com.dratavia.album.db.tables.TinyAlbumItem;
import com.dratavia.album.fileupload.FileUploadManager;
import com.dratavia.album.fileupload.FileUploadService;
import com.dratavia.album.util.StringHelper;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

public class CacheSelectPhotoTask extends CacheTask {

    private List<FileInfo> mAlbumPhotoList;
    private Context mContext;
    private TinyAlbumHelper mTinyAlbumHelper;

    public CacheSelectPhotoTask(List<FileInfo> fileList) {
        mAlbumPhotoList = fileList;
        mContext = GlobalApplication.getInstance();
        mTinyAlbumHelper = TinyAlbumHelper.getInstance();
    }

    @Override
    public void doTask(CacheManager.CacheHandle cacheHandle) {
        if (mAlbumPhotoList != null && mAlbumPhotoList.size() > 0) {
            // 更新本地数据库
            Iterator<FileInfo> iterators = mAlbumPhotoList.iterator();
            while (iterators.hasNext()) {
                FileInfo fileInfo = iterators.next();
                TinyAlbumItem album_info = CacheAlbumUtil.checkAlbumExist(fileInfo);
                // An existing album whose time is empty is treated the same as no album, so a new
                // album row is added.
                if(album_info == null || StringHelper.isEmpty(album_info.getTime())) {
                	//创建相册                   
                	album_info = CacheAlbumUtil.getNewAlbumItem(fileInfo);
                    mTinyAlbumHelper.addTinyAlbumItem(album_info);
                    // The new row is read back by example to get its generated id, and the first
                    // match is used. That local id is stored as album_remote_id so the file can
                    // point at the album before the server assigns one.
                    TinyAlbumItem tAlbum = mTinyAlbumHelper.getDao().queryList(album_info).get(0);
                    album_info.setAlbum_remote_id(tAlbum.getId());
                    HashMap<String, String> upWhere = new HashMap<String, String>();
                    upWhere.put("id", tAlbum.getId().toString());
                    mTinyAlbumHelper.getDao().update(album_info, upWhere);
					fileInfo.setAlbum_id(album_info.getAlbum_remote_id().toString());
                	FileUploadDBHelper.getInstance().getDao().insert(fileInfo);
                } else {
                	// The file is inserted only when no local row matches it, so selecting a photo
                	// that is already recorded does not duplicate it.
                	List<FileInfo> localFiles = FileUploadDBHelper.getInstance().getDao().queryList(fileInfo);
                	if(localFiles == null || localFiles.size() == 0) {
                		fileInfo.setAlbum_id(album_info.getAlbum_remote_id().toString());
                    	FileUploadDBHelper.getInstance().getDao().insert(fileInfo);
                	}
                }
                
            }
            // An active service takes the files onto its existing list; otherwise the manager
            // starts a new upload of the whole list.
            if (FileUploadService.getInstance() != null) {
                FileUploadService.getInstance().getFileList().addAll(mAlbumPhotoList);
            } else {
                FileUploadManager.getIntance().startUpload(mAlbumPhotoList);
            }
        }
    }

}
