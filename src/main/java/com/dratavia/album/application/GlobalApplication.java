/*
 * Sets up process-wide services once when the process starts. It keeps the application context in
 * a static field, configures the image loader's caches from the screen size, sets analytics
 * options, creates one shared Volley queue and touches the database helper. Order in onCreate
 * matters: globalContext is assigned and DisplayHelper initialised before setImageLoaderConfig
 * reads them. Static members stay null until onCreate runs.
 */
package com.dratavia.album.application;

import android.app.Application;
import android.content.Context;

import com.android.volley.RequestQueue;
import com.android.volley.toolbox.Volley;
import com.nostra13.universalimageloader.cache.disc.impl.ext.LruDiskCache;
import com.nostra13.universalimageloader.cache.disc.naming.HashCodeFileNameGenerator;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.dratavia.album.db.DatabaseHelper;
import com.dratavia.album.util.AppHelper;
import com.dratavia.album.util.DisplayHelper;
import com.umeng.analytics.MobclickAgent;

public class GlobalApplication extends Application {
    private static Context globalContext;
    public static RequestQueue sQueue;

    @Override
    public void onCreate() {
        super.onCreate();
        // Must come before setImageLoaderConfig, which hands globalContext to the configuration
        // builder.
        globalContext = getApplicationContext();
        // 全局初始化
        DisplayHelper.init(this);
        setImageLoaderConfig();
        setMobclickAgent();
        //创建请求队列
        sQueue = Volley.newRequestQueue(getApplicationContext());
        // 初始化数据库
        DatabaseHelper.getInstance();
    }

    /**
     * 设置ImageLoader配置
     */
    void setImageLoaderConfig() {
        // Disk cache limits are 100 * 1024 * 1024 = 104,857,600 bytes and 100 files; the LRU disk
        // cache itself enforces them. A failure here is only printed, so startup goes on with
        // ImageLoader left uninitialized.
        try {
            ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(globalContext)
                    .memoryCacheExtraOptions(DisplayHelper.getScreenWidth(), DisplayHelper.getScreenHeight())
                    .diskCache(new LruDiskCache(AppHelper.getAlbumDiskCacheDir(), null,
                            new HashCodeFileNameGenerator(), 100 * 1024 * 1024, 100))
                    .build();
            ImageLoader.getInstance().init(config);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    void setMobclickAgent() {
        // 禁止默认的页面统计方式
        MobclickAgent.openActivityDurationTrack(false);
        // 关闭调试模式
        MobclickAgent.setDebugMode(false);
        // seesion的持续时间,应用退到后台后返回切换为新的session
        MobclickAgent.setSessionContinueMillis(30 * 1000);
        MobclickAgent.setCatchUncaughtExceptions(true);
    }

    /**
     * Returns the application Context, not a GlobalApplication. CacheAlbumUtil's static fields
     * call this when that class loads, so they need onCreate to have run first.
     */
    public static Context getInstance() {
        return globalContext;
    }
}
