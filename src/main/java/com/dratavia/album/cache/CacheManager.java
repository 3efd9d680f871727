/*
 * Single entry point for queuing cache work on CacheExecutor, and owner of the Handler that tasks
 * receive for reporting progress. The Handler is built with the manager, on the thread of the
 * first getInstance call. The no-argument Handler constructor binds to that thread's Looper and
 * throws on a thread without one. handleMessage recognises progress and finished codes but takes
 * no action on them.
 */
package com.dratavia.album.cache;

import android.os.Handler;
import android.os.Message;

import com.dratavia.album.cache.task.CacheSelectPhotoTask;
import com.dratavia.album.db.tables.FileInfo;

import java.lang.ref.SoftReference;
import java.util.List;

/**
 * Desc 缓存管理器，执行缓存任务
 */

public class CacheManager {
    private static CacheManager mAlbumCacheManager;

    /**
     * Created with the manager, so every task shares this one Handler and its thread.
     */
    private CacheHandle mCacheHandle = new CacheHandle(this);

    public static synchronized CacheManager getInstance() {
        if (mAlbumCacheManager == null) {
            mAlbumCacheManager = new CacheManager();
        }
        return mAlbumCacheManager;
    }

    public CacheHandle getCacheHandle() {
        return mCacheHandle;
    }

    public class CacheHandle extends Handler {
        public static final int CacheProgress = 1;
        public static final int CacheFinished = 2;
        /**
         * Held softly, so the handler does not keep the manager strongly reachable.
         */
        SoftReference<CacheManager> albumCacheManagerSoftReference;

        public CacheHandle(CacheManager albumCacheManager) {
            albumCacheManagerSoftReference = new SoftReference<CacheManager>(albumCacheManager);
        }

        @Override
        public void handleMessage(Message msg) {
            if (albumCacheManagerSoftReference != null) {
                switch (msg.what) {
                    case CacheProgress:
                        break;
                    case CacheFinished:
                        break;
                }
            }
        }
    }

    public void addCacheSelectPhotoTask(List<FileInfo> fileInfoList) {
        addCacheTask(new CacheSelectPhotoTask(fileInfoList));
    }

    public void addTagAlbumCacheTask() {
    }

    public void stop() {
        // Goes through getInstance, which starts a fresh executor if none is running, then stops
        // it.
        CacheExecutor.getInstance().setStop();
    }

    public void addCacheTask(CacheTask task) {
        CacheExecutor.getInstance().addCacheTask(task);
    }



}
