/*
 * Work run on the executor thread, given the shared handler.
 */
package com.dratavia.album.cache;

/**
 * 缓存任务
 */
public interface ICacheTask {
    void doTask(CacheManager.CacheHandle handle);
}
