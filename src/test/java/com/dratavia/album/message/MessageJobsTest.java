/*
 * Tests the message list ActivityMessage over messages stored by InMessageUtil.dealMessage. setUp
 * logs in a new user with one baby and makes it current; helpers add photos to the server, feed
 * type 0 messages and read stored rows back by baby id. One test checks the list shows only the
 * current baby's messages and that tapping an album message opens photo detail, then the tiny
 * album, and marks the row read. The other checks that a removed album gives a toast and starts
 * nothing, and that clearing empties both the table and the list.
 */
package com.dratavia.album.message;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.ListView;

import albumserver.ReplacementServer;
import albumserver.Store;

import com.dratavia.album.AppTestSupport;
import com.dratavia.album.R;
import com.dratavia.album.db.MessageHelper;
import com.dratavia.album.db.tables.InMessage;
import com.dratavia.album.photodetail.ActivityPhotoDetail;
import com.dratavia.album.tinyalbum.ActivityTinyAlbum;
import com.dratavia.album.util.BabyInfoUtil;
import com.dratavia.album.util.UserUtil;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.util.Collections;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class MessageJobsTest {

    /**
     * Added to the mobile so users made in the same nanosecond window still differ.
     */
    private static int seq;
    private Store store;
    private Store.User user;
    private Store.Baby baby;

    @Before
    public void setUp() {
        AppTestSupport.resetAppState();
        AppTestSupport.startServer();
        store = ReplacementServer.store();
        synchronized (store) {
            // The mobile is 138 plus nanoTime mod 10^7 plus 10^7 plus seq, e.g. a remainder of
            // 1234567 with seq 0 gives 13811234567.
            user = store.addUser("138" + (System.nanoTime() % 10000000 + 10000000 + seq++), "123456", "");
            store.issueToken(user);
            baby = store.addBaby(user, "小宝", "2024-01-01", "M", "", "爸爸");
        }
        UserUtil.setUserId(String.valueOf(user.uid));
        UserUtil.setUserToken(user.token);
        BabyInfoUtil.saveCurBabyId(String.valueOf(baby.id));
    }

    /** A photo of the baby in the server's album for that day; deleted when asked. */
    private Store.Photo photo(boolean deleted) {
        synchronized (store) {
            // A deleted photo goes into the album of a different day, so it never shares an album
            // with a live photo.
            Store.Album a = store.album(baby.id, user.uid, "2024-05-0" + (deleted ? 2 : 1));
            Store.Photo p = new Store.Photo();
            p.id = store.nextId();
            p.babyId = baby.id;
            p.albumId = a.id;
            p.uid = user.uid;
            p.sha1 = store.putFile(("photo" + p.id).getBytes(), "jpg");
            // The shoot time takes its day from the album.
            p.shootTime = a.day + " 10:00:00";
            p.deleted = deleted;
            store.photos.put(p.id, p);
            store.touch(a);
            return p;
        }
    }

    private static void message(long babyId, String text, String photoId, String albumId) {
        // Text and ids are placed in the JSON unescaped, so they must not contain quotes.
        InMessageUtil.dealMessage("{\"type\":0,\"message_content\":\"" + text + "\",\"header_photo\":\"FATHER\","
                + "\"baby_photo\":\"\",\"photo_id\":\"" + photoId + "\",\"album_id\":\"" + albumId
                + "\",\"baby_id\":" + babyId + "}");
    }

    private static List<InMessage> stored(long babyId) {
        return new MessageHelper(RuntimeEnvironment.getApplication())
                .getInMessageByWhere(Collections.singletonMap("baby_id", String.valueOf(babyId)));
    }

    private static void tapRow(ActivityMessage screen, int row) {
        ListView list = screen.findViewById(R.id.list_view);
        // The row view is built through the adapter and passed with the row index as both position
        // and id.
        list.performItemClick(list.getAdapter().getView(row, null, list), row, row);
    }

    @Test
    public void messagesOfTheCurrentBabyAreListedAndAnAlbumMessageOpensItsPhotoAndAlbum() {
        Store.Photo p = photo(false);
        message(baby.id, "爸爸上传了1张新照片", String.valueOf(p.id), String.valueOf(p.albumId));
        message(baby.id + 1, "别的宝宝的消息", "", "");
        ActivityMessage screen = Robolectric.buildActivity(ActivityMessage.class).setup().get();
        String text = AppTestSupport.screenText(screen);
        assertTrue(text.contains("爸爸上传了1张新照片"));
        assertFalse(text.contains("别的宝宝的消息"));

        tapRow(screen, 1);
        Intent detail = shadowOf(screen).getNextStartedActivity();
        assertEquals(ActivityPhotoDetail.class.getName(), detail.getComponent().getClassName());
        // The detail screen gets the tapped photo's id first in its ids list.
        assertEquals(String.valueOf(p.id), detail.getStringArrayListExtra("ids").get(0));
        Intent[] album = new Intent[1];
        // The album screen starts only after a later step, so the test polls; the array lets the
        // lambda keep the intent.
        AppTestSupport.waitFor(() -> (album[0] = shadowOf(screen).getNextStartedActivity()) != null);
        assertEquals(ActivityTinyAlbum.class.getName(), album[0].getComponent().getClassName());
        assertEquals(String.valueOf(p.albumId), album[0].getStringExtra("albumId"));
        // Tapping the message stored it as read.
        assertEquals(1, stored(baby.id).get(0).getIsread());
    }

    @Test
    public void aRemovedAlbumIsRefusedAndClearEmptiesTheList() {
        Store.Photo gone = photo(true);
        // Only an album id is given, and it points at the deleted photo's album.
        message(baby.id, "相册消息", "", String.valueOf(gone.albumId));
        ActivityMessage screen = Robolectric.buildActivity(ActivityMessage.class).setup().get();
        tapRow(screen, 1);
        // The toast says the baby's album was removed, and no screen opens.
        AppTestSupport.waitFor(() -> "该宝宝相册已被移除".equals(ShadowToast.getTextOfLatestToast()));
        assertNull(shadowOf(screen).getNextStartedActivity());

        // The right button clears the baby's messages and shows the empty view.
        screen.findViewById(R.id.right_btn).performClick();
        assertTrue(stored(baby.id).isEmpty());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.no_message).getVisibility());
    }
}
