/*
 * Tests push handling while a home screen built in setUp runs: a join push shown at once as a
 * dialog or stored for the next home start, a new-photos push opening ActivityNewPhotos, and a
 * notification built and opened by PushAgent. setUp clears PushAgent's static instance by
 * reflection, then creates a logged-in user, a second user and a baby. The second user acts
 * through real HTTP form posts to the server, which keeps pushes per uid in Store.pushes;
 * deliverLatestPush hands the newest one to PushAgent.
 */
package com.dratavia.album.message;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.widget.TextView;

import albumserver.ReplacementServer;
import albumserver.Store;

import com.dratavia.album.AppTestSupport;
import com.dratavia.album.R;
import com.dratavia.album.db.MessageHelper;
import com.dratavia.album.db.tables.InMessage;
import com.dratavia.album.main.ActivityAlbumHome;
import com.dratavia.album.main.ActivityNewPhotos;
import com.dratavia.album.util.BabyInfoUtil;
import com.dratavia.album.util.UserUtil;
import com.umeng.message.PushAgent;
import com.umeng.message.entity.UMessage;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PushJobsTest {

    private static int seq;
    private Store store;
    private Store.User user;
    private Store.User other;
    private Store.Baby baby;
    private ActivityController<ActivityAlbumHome> home;

    @Before
    public void setUp() throws Exception {
        AppTestSupport.resetAppState();
        AppTestSupport.startServer();
        // Setting the static field to null makes getInstance build a new agent for this test's
        // application instead of reusing one from an earlier test.
        Field agent = PushAgent.class.getDeclaredField("instance");
        agent.setAccessible(true);
        agent.set(null, null);
        store = ReplacementServer.store();
        synchronized (store) {
            user = store.addUser(mobile(), "123456", "");
            other = store.addUser(mobile(), "123456", "");
            store.issueToken(user);
            store.issueToken(other);
            baby = store.addBaby(user, "小宝", "2024-01-01", "F", "", "妈妈");
        }
        UserUtil.setUserId(String.valueOf(user.uid));
        UserUtil.setUserToken(user.token);
        BabyInfoUtil.saveCurBabyId(String.valueOf(baby.id));
        home = Robolectric.buildActivity(ActivityAlbumHome.class).setup();
    }

    private static String mobile() {
        // Same scheme as MessageJobsTest, with 139 as prefix.
        return "139" + (System.nanoTime() % 10000000 + 10000000 + seq++);
    }

    /** The other family member calls the server, as their own app would. */
    private void callAsOther(String path, String... kv) throws Exception {
        // The second user's token and uid lead the form; kv holds key, value pairs, and only
        // values are URL-encoded.
        StringBuilder form = new StringBuilder("token=" + other.token + "&uid=" + other.uid);
        for (int i = 0; i < kv.length; i += 2) {
            form.append('&').append(kv[i]).append('=').append(URLEncoder.encode(kv[i + 1], StandardCharsets.UTF_8));
        }
        HttpURLConnection c = (HttpURLConnection) new URL("http://api.photo.example" + path).openConnection();
        // Writing a body turns the request into a POST carrying the form.
        c.setDoOutput(true);
        try (OutputStream out = c.getOutputStream()) {
            out.write(form.toString().getBytes(StandardCharsets.UTF_8));
        }
        // The call passes only if the reply contains status 200 as a JSON string.
        assertTrue(new String(c.getInputStream().readAllBytes(), StandardCharsets.UTF_8).contains("\"status\":\"200\""));
    }

    /** Hands the server's latest push for the user to the push stand-in, as a custom message. */
    private void deliverLatestPush() {
        UMessage msg = new UMessage();
        msg.display_type = UMessage.DISPLAY_TYPE_CUSTOM;
        synchronized (store) {
            List<String> pushes = store.pushes.get(user.uid);
            // Takes the newest push for the user; an empty list throws here.
            msg.custom = pushes.get(pushes.size() - 1);
        }
        PushAgent.getInstance(RuntimeEnvironment.getApplication()).deliver(msg);
    }

    private static String dialogText() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        // Returns an empty string when no dialog or message view exists, so waitFor can poll
        // without null checks.
        TextView text = dialog == null ? null : dialog.findViewById(R.id.tv_message);
        return text == null ? "" : text.getText().toString();
    }

    private List<InMessage> stored() {
        return new MessageHelper(RuntimeEnvironment.getApplication())
                .getInMessageByWhere(Collections.singletonMap("baby_id", String.valueOf(baby.id)));
    }

    @Test
    public void aJoinPushIsShownOnHomeAtOnceOrStoredForItsNextResume() throws Exception {
        Store.Invitation inv = new Store.Invitation();
        synchronized (store) {
            // Codes start at 900000 and grow with seq, so each invitation has its own key.
            inv.code = String.valueOf(900000 + seq++);
            inv.babyId = baby.id;
            inv.inviterUid = user.uid;
            inv.relationship = "爸爸";
            inv.type = "1";
            store.invitations.put(inv.code, inv);
        }
        // Accepting the invitation as the second user makes the server push a join message to the
        // first user.
        callAsOther("/baby/baby/verifyInvitation", "code", inv.code);
        deliverLatestPush();
        // With home running, the message is shown in a dialog and nothing is stored.
        AppTestSupport.waitFor(() -> dialogText().equals("爸爸加入了小宝的家庭"));
        assertTrue(stored().isEmpty());
        Dialog live = ShadowDialog.getLatestDialog();
        // A pause and resume must not show the dialog again.
        home.pause().resume();
        assertSame(live, ShadowDialog.getLatestDialog());

        // With home destroyed, the same push is stored as a row instead of shown.
        home.pause().stop().destroy();
        deliverLatestPush();
        AppTestSupport.waitFor(() -> stored().size() == 1);
        assertEquals("FATHER", stored().get(0).getHeader_photo());
        // A new home screen shows the stored message as a new dialog and removes the row.
        Robolectric.buildActivity(ActivityAlbumHome.class).setup();
        assertNotSame(live, ShadowDialog.getLatestDialog());
        assertEquals("爸爸加入了小宝的家庭", dialogText());
        assertTrue(stored().isEmpty());
    }

    @Test
    public void aNewPhotosPushOpensTheFamilysNewPhotos() throws Exception {
        synchronized (store) {
            store.addRelation(baby.id, other.uid, "爸爸", false);
            Store.Album a = store.album(baby.id, other.uid, "2024-05-01");
            Store.Photo p = new Store.Photo();
            p.id = store.nextId();
            p.babyId = baby.id;
            p.albumId = a.id;
            p.uid = other.uid;
            p.sha1 = store.putFile(("photo" + p.id).getBytes(), "jpg");
            p.shootTime = "2024-05-01 10:00:00";
            store.photos.put(p.id, p);
            store.touch(a);
            // The photo is queued as new for the user and as unannounced for the uploader, which
            // the upload callback below announces.
            user.lately.add(p.id);
            other.unannounced.put(baby.id, new ArrayList<>(Collections.singletonList(p.id)));
        }
        callAsOther("/baby/baby/uploadAfterCallBack", "baby_id", String.valueOf(baby.id));
        deliverLatestPush();
        Intent[] next = new Intent[1];
        AppTestSupport.waitFor(() -> (next[0] = shadowOf(home.get()).getNextStartedActivity()) != null);
        assertEquals(ActivityNewPhotos.class.getName(), next[0].getComponent().getClassName());
        // One entry in mDates, as the single photo is on one day.
        assertEquals(1, ((List<?>) next[0].getSerializableExtra("mDates")).size());
    }

    @Test
    public void aNotificationUsesTheAppsLayoutAndItsTapOpensTheScreenItNames() {
        UMessage msg = new UMessage();
        msg.builder_id = 1;
        msg.title = "宝宝相册";
        msg.text = "爸爸上传了3张新照片";
        msg.after_open = UMessage.AFTER_OPEN_ACTIVITY;
        msg.activity = ActivityMessage.class.getName();
        PushAgent agent = PushAgent.getInstance(RuntimeEnvironment.getApplication());
        agent.deliver(msg);
        NotificationManager manager = (NotificationManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.NOTIFICATION_SERVICE);
        List<Notification> shown = shadowOf(manager).getAllNotifications();
        // The last posted notification must use the app's custom layout and carry a small icon.
        assertEquals(R.layout.layout_custom_notification, shown.get(shown.size() - 1).contentView.getLayoutId());
        assertNotNull(shown.get(shown.size() - 1).getSmallIcon());
        // With after_open set to an activity, a click starts the class named in msg.activity.
        agent.click(msg);
        assertEquals(ActivityMessage.class.getName(), shadowOf(RuntimeEnvironment.getApplication())
                .getNextStartedActivity().getComponent().getClassName());
    }
}
