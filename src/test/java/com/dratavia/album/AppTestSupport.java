package com.dratavia.album;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.EditText;
import android.widget.TextView;

import albumserver.ReplacementServer;

import com.dratavia.album.cache.CacheExecutor;
import com.nineoldandroids.animation.ValueAnimator;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowPausedMessageQueue;
import org.robolectric.util.ReflectionHelpers;

import java.lang.reflect.Field;
import java.util.Collection;

import java.util.function.BooleanSupplier;

/** Starts the replacement server and lets a test wait for the server's answers on the main looper. */
public final class AppTestSupport {

    private AppTestSupport() {
    }

    private static final String[] SINGLETONS = {
            "db.DatabaseHelper#mInstance", "db.ChildInfoDbHelper#mInstance", "db.TinyAlbumHelper#mInstance",
            "db.FileUploadDBHelper#mInstance", "cache.CacheManager#mAlbumCacheManager",
            "fileupload.FileUploadService#instance", "fileupload.FileUploadApi#instance",
            "fileupload.FileUploadManager#mfileUploadManager", "util.UmengPushHelper#instance",
            "util.NetManager#sInstance",
            "popupwindow.PtThirdSharePopupWindow#inst", "popupwindow.PtInvitePopupWindow#inst",
            "popupwindow.PtInvitePopupWindow#popupWindow", "popupwindow.PtAddChildPopupWindow#inst",
            "popupwindow.PtAddChildPopupWindow#popupWindow"};

    public static void startServer() {
        ReplacementServer.ensureStarted();
    }

    /**
     * Robolectric makes a new Application for each test but keeps the app's static fields: drop the
     * singletons and the event bus of the previous test, and point the captured contexts at this one.
     */
    public static void resetAppState() {
        try {
            // Let the previous test's requests and cache tasks end, then drop what they posted to the main looper.
            long end = System.currentTimeMillis() + 10000;
            while ((!ReplacementServer.isQuiet(300) || cacheTasksPending()) && System.currentTimeMillis() < end) {
                Thread.sleep(20);
            }
            ((ShadowPausedMessageQueue) Shadow.extract(Looper.getMainLooper().getQueue())).reset();
            // A repeating animation left running would keep nineoldandroids from scheduling new frames.
            ValueAnimator.clearAllAnimations();
            for (String entry : SINGLETONS) {
                String[] parts = entry.split("#");
                setStatic(Class.forName("com.dratavia.album." + parts[0]), parts[1], null);
            }
            setStatic(de.greenrobot.event.EventBus.class, "defaultInstance", null);
            setStatic(com.dratavia.album.util.AppHelper.class, "context", RuntimeEnvironment.getApplication());
            setStatic(com.dratavia.album.util.HttpRequestUtil.class, "context", RuntimeEnvironment.getApplication());
        } catch (ReflectiveOperationException | InterruptedException e) {
            throw new AssertionError(e);
        }
    }

    private static boolean cacheTasksPending() throws ReflectiveOperationException {
        Field instance = CacheExecutor.class.getDeclaredField("instance");
        instance.setAccessible(true);
        Object executor = instance.get(null);
        if (executor == null) {
            return false;
        }
        Field tasks = CacheExecutor.class.getDeclaredField("taskLinkedList");
        tasks.setAccessible(true);
        return !((Collection<?>) tasks.get(executor)).isEmpty();
    }

    private static void setStatic(Class<?> type, String name, Object value) throws ReflectiveOperationException {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, value);
    }

    /** Idles the main looper until the condition holds; fails after thirty seconds. */
    public static void waitFor(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 30000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("condition not reached in time");
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** Pulls the list down and lets go, as a user asks for a refresh. */
    public static void pullDown(View list) {
        long t = SystemClock.uptimeMillis();
        int[][] moves = {{MotionEvent.ACTION_DOWN, 100}, {MotionEvent.ACTION_MOVE, 140},
                {MotionEvent.ACTION_MOVE, 700}, {MotionEvent.ACTION_UP, 700}};
        for (int[] m : moves) {
            MotionEvent e = MotionEvent.obtain(t, t, m[0], 50, m[1], 0);
            list.dispatchTouchEvent(e);
            e.recycle();
        }
    }

    /** Scrolls the grid's last cell into view and stops, as a user reaches the end of a page. */
    public static void scrollToEnd(AbsListView grid) {
        AbsListView.OnScrollListener scroll = ReflectionHelpers.getField(grid, "mOnScrollListener");
        int count = grid.getAdapter().getCount();
        scroll.onScroll(grid, count - 4, 4, count);
        scroll.onScrollStateChanged(grid, AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
    }

    /** Starts, as the system would, the activity that {@code from} asked for last, and returns it. */
    public static Activity startNext(Activity from) {
        Intent intent = shadowOf(from).getNextStartedActivity();
        if (intent == null) {
            throw new AssertionError("no activity was started from " + from.getClass().getSimpleName());
        }
        try {
            Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName())
                    .asSubclass(Activity.class);
            return Robolectric.buildActivity(type, intent).setup().get();
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    /** The visible texts of a screen, one line per view, as a user reads them. */
    public static String screenText(Activity activity) {
        StringBuilder out = new StringBuilder();
        appendTexts(activity.getWindow().getDecorView(), out);
        return out.toString();
    }

    private static void appendTexts(View view, StringBuilder out) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView) {
            TextView tv = (TextView) view;
            CharSequence text = tv.getText();
            if (text.length() == 0 && tv instanceof EditText && tv.getHint() != null) {
                text = "[" + tv.getHint() + "]";
            }
            if (text.length() > 0) {
                out.append(view.getClass().getSimpleName()).append(": ").append(text).append('\n');
            }
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                appendTexts(group.getChildAt(i), out);
            }
        }
    }
}
