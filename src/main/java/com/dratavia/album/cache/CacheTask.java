/*
 * Base for queued cache work: takes the manager's shared handler when built and passes it to
 * doTask.
 */
package com.dratavia.album.cache;

/**
 * Desc 缓存任务基类，由CacheExecutor线程执行
 */
public abstract class CacheTask implements Runnable, ICacheTask {
    protected CacheManager.CacheHandle mCacheHandle;

    public CacheTask() {
        mCacheHandle = CacheManager.getInstance().getCacheHandle();
    }

    @Override
    public void run() {
        doTask(mCacheHandle);
    }
}
