/*
 * Tests ActivityNewPhotos reached as a user reaches it: a custom push delivered while the home
 * screen runs. setUp seeds a mother with two photos using AlbumJobsTest.seed, moves a second
 * seeded user onto that baby as the father, queues both photos in his lately list, delivers the
 * push and starts the activity the home screen requested. Tests then kiss, collect, share to Qzone
 * and swipe between cards, checking Store fields on the server and the selected state of the
 * buttons.
 */
package com.dratavia.album.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.dratavia.album.AppTestSupport;
import com.dratavia.album.R;
import com.dratavia.album.tinyalbum.AlbumJobsTest;
import com.dratavia.album.util.BabyInfoUtil;
import com.tencent.connect.share.QzoneShare;
import com.umeng.message.PushAgent;
import com.umeng.message.entity.UMessage;

import albumserver.ReplacementServer;
import albumserver.Store;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class NewPhotosJobsTest {

    private AlbumJobsTest.Seed seed;
    private Store.User viewer;
    private ActivityNewPhotos activity;

    /** The mother uploaded two photos; the father is logged into the app and gets the "new photos" push. */
    @Before
    public void setUp() {
        AppTestSupport.resetAppState();
        AppTestSupport.startServer();
        // Two photos on one day, giving seed.album and seed.photos.
        seed = AlbumJobsTest.seed(2, "2024-05-01");
        // A second seed with no photos, used only for its user.
        AlbumJobsTest.Seed father = AlbumJobsTest.seed(0, "2024-05-01");
        viewer = father.user;
        Store s = ReplacementServer.store();
        synchronized (s) {
            // Drops the relation the seed gave him to his own baby, so he relates only to the
            // mother's baby.
            s.relations.remove(s.relation(father.baby.id, viewer.uid).id);
            s.addRelation(seed.baby.id, viewer.uid, "爸爸", false);
            for (Store.Photo p : seed.photos) {
                // Lately holds photos the viewer has not yet seen; the tests wait for it to empty
                // once the screen opens.
                viewer.lately.add(p.id);
            }
        }
        BabyInfoUtil.saveCurBabyId(String.valueOf(seed.baby.id));
        ActivityAlbumHome home = Robolectric.buildActivity(ActivityAlbumHome.class).setup().get();
        UMessage push = new UMessage();
        push.display_type = UMessage.DISPLAY_TYPE_CUSTOM;
        // A type 3 payload naming the baby, the second photo and the album, with the uploader's
        // role as header_photo.
        push.custom = "{\"type\":3,\"message_content\":\"妈妈上传了2张新照片\",\"header_photo\":\"MATHER\",\"baby_id\":"
                + seed.baby.id + ",\"photo_id\":\"" + seed.photos.get(1).id + "\",\"album_id\":\"" + seed.album.id + "\"}";
        PushAgent.getInstance(RuntimeEnvironment.getApplication()).deliver(push);
        // The home screen starts the activity asynchronously, so the test waits for its intent
        // before startNext.
        AppTestSupport.waitFor(() -> Shadows.shadowOf(home).peekNextStartedActivity() != null
                && Shadows.shadowOf(home).peekNextStartedActivity().getComponent().getClassName().endsWith("ActivityNewPhotos"));
        activity = (ActivityNewPhotos) AppTestSupport.startNext(home);
    }

    private String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** Shares the photo on screen to Qzone and closes the share popup; returns the shared target. */
    private String shareToQzone() {
        // Cleared so the value returned comes from this share only.
        QzoneShare.lastShare = null;
        activity.findViewById(R.id.share_layout).performClick();
        AppTestSupport.waitFor(() -> Shadows.shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow() != null
                && Shadows.shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().isShowing());
        PopupWindow popup = Shadows.shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        popup.getContentView().findViewById(R.id.share_qq_zone_ll).performClick();
        // Tapping the root layout closes the popup, so the next share opens a fresh one.
        popup.getContentView().findViewById(R.id.root_rl).performClick();
        return QzoneShare.lastShare.getString(QzoneShare.SHARE_TO_QQ_TARGET_URL);
    }

    @Test
    public void pushLeadsToTheNewPhotosWhichAreKissedCollectedAndShared() {
        // Title is the baby's name plus fixed text, uploader is the mother's role, and 1/2 marks
        // the first of two photos.
        assertEquals(seed.baby.name + "的新靓照", text(R.id.title_tv));
        assertEquals("by妈妈", text(R.id.uploader));
        assertEquals("1/2", text(R.id.right_btn));
        // Opening the screen empties the viewer's lately list on the server.
        AppTestSupport.waitFor(() -> viewer.lately.isEmpty());

        Store.Photo first = seed.photos.get(0);
        activity.findViewById(R.id.kiss_layout).performClick();
        AppTestSupport.waitFor(() -> first.praisers.contains(viewer.uid));
        activity.findViewById(R.id.collection_layout).performClick();
        AppTestSupport.waitFor(() -> first.choiceness);
        // The button shows selected once the server has stored the collect.
        AppTestSupport.waitFor(() -> activity.findViewById(R.id.collection).isSelected());

        // The QQ package is installed so the Qzone share can proceed.
        AlbumJobsTest.install("com.tencent.mobileqq");
        assertEquals("http://photo.example/album/album/photoView?photo_id=" + first.id, shareToQzone());

        // After flipping, the shared link must name the second photo.
        flip();
        assertEquals("http://photo.example/album/album/photoView?photo_id=" + seed.photos.get(1).id, shareToQzone());
    }

    /** Swipes the top card away, as a user flips to the next photo. */
    private void flip() {
        FrameLayout cards = activity.findViewById(R.id.fl_view);
        // The last child is the top card, being drawn over the others.
        View top = cards.getChildAt(cards.getChildCount() - 1);
        long now = SystemClock.uptimeMillis();
        // Down at x 200 and up at x 20 fifty ms later at the same y is a 180 px swipe to the left.
        top.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 200, 100, 0));
        top.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, 20, 100, 0));
        // Runs the main looper one second ahead so the card animation completes.
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        AppTestSupport.waitFor(() -> text(R.id.right_btn).equals("2/2"));
    }

    @Test
    public void aKissAndACollectAnsweredAfterAFlipStayWithTheirPhoto() {
        AppTestSupport.waitFor(() -> viewer.lately.isEmpty());
        Store.Photo first = seed.photos.get(0);
        Store s = ReplacementServer.store();
        // The server answers only once the next photo is shown.
        synchronized (s) {
            activity.findViewById(R.id.kiss_layout).performClick();
            activity.findViewById(R.id.collection_layout).performClick();
            flip();
        }
        AppTestSupport.waitFor(() -> first.choiceness && first.praisers.contains(viewer.uid) && ReplacementServer.isQuiet(300));
        // The now visible second card must show unselected buttons even though the first photo was
        // kissed and collected, so late answers stay with their photo.
        assertFalse(activity.findViewById(R.id.kiss).isSelected());
        assertFalse(activity.findViewById(R.id.collection).isSelected());
    }
}
