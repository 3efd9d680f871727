/*
 * Drives the home screen ActivityAlbumHome against the album server started by
 * AppTestSupport.startServer, seeding users, babies, relations and photos straight into its Store
 * and logging in through UserUtil. Tests poll with AppTestSupport.waitFor until background syncs
 * reach the views and TinyAlbumHelper's local album list, then check text, server counters, share
 * requests and the activities started. Store changes are made under synchronized(store); one test
 * holds that lock while the home screen starts to observe the syncing state. The static helpers
 * are public so other job tests can seed data the same way.
 */
package com.dratavia.album.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.dratavia.album.AppTestSupport;
import com.dratavia.album.R;
import com.dratavia.album.album.ActivityAlbumPhotoSelect;
import com.dratavia.album.child.bean.FamilyItem;
import com.dratavia.album.collection.ActivityCollection;
import com.dratavia.album.db.TinyAlbumHelper;
import com.dratavia.album.main.bean.AlbumListItem;
import com.dratavia.album.main.view.HomeFamilyLinearLayout;
import com.dratavia.album.tag.ActivityTagAlbum;
import com.dratavia.album.util.BabyInfoUtil;
import com.dratavia.album.util.UserUtil;
import com.tencent.connect.share.QzoneShare;
import com.tencent.mm.sdk.openapi.WXAPIFactory;
import com.tencent.mm.sdk.openapi.WXWebpageObject;
import com.tencent.tauth.Tencent;

import albumserver.ReplacementServer;
import albumserver.Store;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.List;
import java.util.concurrent.atomic.AtomicLong;

@RunWith(RobolectricTestRunner.class)
public class HomeJobsTest {

    /**
     * Seeded from the clock and bumped per user, so mobile numbers differ between tests even when
     * the Store keeps users from earlier ones.
     */
    private static final AtomicLong MOBILES = new AtomicLong(System.currentTimeMillis() % 100000000L);

    private Store store;

    @Before
    public void setUp() {
        AppTestSupport.resetAppState();
        AppTestSupport.startServer();
        store = ReplacementServer.store();
    }

    /** A new user on the server, logged in on the app as the app itself stores it. */
    public static Store.User login(Store store) {
        // Writes the id, token and mobile the app reads to treat itself as logged in.
        Store.User u = user(store);
        UserUtil.setUserId(String.valueOf(u.uid));
        UserUtil.setUserToken(u.token);
        UserUtil.setUserMobile(u.mobile);
        return u;
    }

    public static Store.User user(Store store) {
        synchronized (store) {
            // The mobile is 139 plus the counter zero-padded to eight digits, e.g. counter 42
            // gives 13900000042; the modulo keeps it to eight digits after wrapping.
            Store.User u = store.addUser("139" + String.format("%08d", MOBILES.incrementAndGet() % 100000000L), "123456", "");
            // A token is issued so the app's requests with it are accepted.
            store.issueToken(u);
            return u;
        }
    }

    public static Store.Baby baby(Store store, Store.User u, String name, String relation) {
        synchronized (store) {
            // Every seeded baby gets the same birthday and sex; relation is the creator's role
            // label shown in the family list.
            return store.addBaby(u, name, "2014-03-01", "F", "", relation);
        }
    }

    public static Store.Photo photo(Store store, Store.Baby b, Store.User u, String shootTime) {
        synchronized (store) {
            // The album is chosen by baby, uploader and the first ten characters of shootTime, its
            // day part, so two photos on one day share an album and a photo on another day starts
            // a new one.
            Store.Album a = store.album(b.id, u.uid, shootTime.substring(0, 10));
            Store.Photo p = new Store.Photo();
            p.id = store.nextId();
            p.babyId = b.id;
            p.albumId = a.id;
            p.uid = u.uid;
            // The stored bytes include the id, so each photo gets distinct content and its own
            // sha1.
            p.sha1 = store.putFile(("photo " + p.id).getBytes(), "jpg");
            p.shootTime = shootTime;
            store.photos.put(p.id, p);
            store.touch(a);
            return p;
        }
    }

    public static ActivityAlbumHome startHome() {
        // setup() takes the activity through create, start and resume before get() returns it.
        return Robolectric.buildActivity(ActivityAlbumHome.class).setup().get();
    }

    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    @Test
    public void homeSyncsTheBabysAlbumsHeaderAndFamilyAndSyncsAgainOnPull() {
        // The mother is logged in on the app; the father exists only on the server.
        Store.User mum = login(store);
        Store.Baby b = baby(store, mum, "小米", "妈妈");
        Store.User dad = user(store);
        synchronized (store) {
            store.addRelation(b.id, dad.uid, "爸爸", false);
        }
        photo(store, b, mum, "2015-05-01 10:00:00");
        photo(store, b, mum, "2015-05-01 11:00:00");
        // The current baby is saved before the screen starts, so its first sync fetches this baby.
        BabyInfoUtil.saveCurBabyId(String.valueOf(b.id));

        ActivityAlbumHome home = startHome();
        View header = home.findViewById(R.id.home_page_header_name_tv);
        // Both photos share one day, so one local album is expected once sync lands.
        AppTestSupport.waitFor(() -> "小米".equals(((TextView) header).getText().toString())
                && TinyAlbumHelper.getInstance().queryLoacalAlbumList().size() == 1);
        List<AlbumListItem> albums = TinyAlbumHelper.getInstance().queryLoacalAlbumList();
        // Both photos sit in the single album, listed with the uploader's role as owner.
        assertEquals(2, albums.get(0).albunPicItem.size());
        assertEquals("妈妈", albums.get(0).owner);
        synchronized (store) {
            // One home start records exactly one visit on the server relation.
            assertEquals(1, store.relation(b.id, mum.uid).visits);
        }
        AppTestSupport.waitFor(() -> ((HomeFamilyLinearLayout) home.findViewById(R.id.relation_content)).getFamilyItems() != null);
        List<FamilyItem> family = ((HomeFamilyLinearLayout) home.findViewById(R.id.relation_content)).getFamilyItems();
        // The creator comes first with an admin suffix; the father follows and shows as connected.
        assertEquals("妈妈(管理员)", family.get(0).getName());
        assertEquals("爸爸", family.get(1).getName());
        assertTrue(family.get(1).isConnected());

        // A photo on another day creates a second album that only a fresh sync, started by pulling
        // the list down, can fetch; its date then appears on screen with dots between its parts.
        photo(store, b, mum, "2015-06-02 09:00:00");
        AppTestSupport.pullDown(home.findViewById(R.id.listview));
        AppTestSupport.waitFor(() -> TinyAlbumHelper.getInstance().queryLoacalAlbumList().size() == 2);
        AppTestSupport.waitFor(() -> AppTestSupport.screenText(home).contains("2015.06.02"));
    }

    @Test
    public void drawerShowsTheBabiesWithCountsAndSwitchesHomeToTheChosenOne() {
        Store.User u = login(store);
        Store.Baby mi = baby(store, u, "小米", "妈妈");
        Store.Baby dou = baby(store, u, "豆豆", "妈妈");
        photo(store, mi, u, "2015-05-01 10:00:00");
        Store.Photo chosen = photo(store, dou, u, "2016-01-01 10:00:00");
        Store.Photo tagged = photo(store, dou, u, "2016-01-02 10:00:00");
        synchronized (store) {
            chosen.choiceness = true;
            Store.Mark m = new Store.Mark();
            m.name = "洗澡";
            m.owner = u.uid;
            tagged.tags.add(m);
        }
        BabyInfoUtil.saveCurBabyId(String.valueOf(mi.id));
        ActivityAlbumHome home = startHome();
        ViewGroup babies = home.findViewById(R.id.baby_header_icon_col_view);
        // Waits for three icon views in the drawer column and for the first sync to end before
        // reading counts.
        AppTestSupport.waitFor(() -> babies.getChildCount() == 3 && !home.getHomeFragment().isSyncData());
        // The first baby has no tagged photo, so its tag count is 0.
        assertEquals("0", text(home.getWindow().getDecorView(), R.id.home_page_left_menu_tag_num_tv));

        // Opens the drawer so the baby icons can be tapped.
        home.findViewById(R.id.home_page_header_left_btn).performClick();
        // Child 1 is the second baby's icon.
        View douIcon = babies.getChildAt(1);
        assertTrue(AppTestSupport.screenText(home).contains("豆豆"));
        douIcon.performClick();
        TextView name = home.findViewById(R.id.home_page_header_name_tv);
        AppTestSupport.waitFor(() -> "豆豆".equals(name.getText().toString())
                && TinyAlbumHelper.getInstance().queryLoacalAlbumList().size() == 2);
        assertEquals(String.valueOf(dou.id), BabyInfoUtil.getCurBabyId());
        // The second baby has one tagged and one chosen photo, giving counts of 1 and 1.
        assertEquals("1", text(home.getWindow().getDecorView(), R.id.home_page_left_menu_tag_num_tv));
        assertEquals("1", text(home.getWindow().getDecorView(), R.id.home_page_left_menu_collection_num_tv));

        home.findViewById(R.id.home_page_left_menu_collection_ll).performClick();
        // getNextStartedActivity consumes the intent, so the next assertion sees only the one
        // started by the tag row.
        assertEquals(ActivityCollection.class.getName(), shadowOf(home).getNextStartedActivity().getComponent().getClassName());
        home.findViewById(R.id.home_page_left_menu_tag_ll).performClick();
        assertEquals(ActivityTagAlbum.class.getName(), shadowOf(home).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void drawerSharesTheBabysAlbumLinkByQqAndWeChat() {
        Store.User u = login(store);
        Store.Baby b = baby(store, u, "小米", "妈妈");
        BabyInfoUtil.saveCurBabyId(String.valueOf(b.id));
        ActivityAlbumHome home = startHome();
        // A non-empty icon URL shows the baby info sync has finished, which sharing needs.
        AppTestSupport.waitFor(() -> !BabyInfoUtil.getCurBabyIconUrl().isEmpty());
        // The expected link ends with the baby id.
        String url = "http://photo.example/baby/baby/showBabyAlbum?baby_id=" + b.id;

        home.findViewById(R.id.share_to_web).performClick();
        // The share dialog appears asynchronously, so the test waits for it to be showing.
        AppTestSupport.waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        ShadowDialog.getLatestDialog().findViewById(R.id.ll_qq).performClick();
        // Tencent.lastShare holds the bundle the app passed for the QQ share, and a success toast
        // follows.
        assertEquals(url, Tencent.lastShare.getString(QzoneShare.SHARE_TO_QQ_TARGET_URL));
        assertEquals("操作成功", ShadowToast.getTextOfLatestToast());

        home.findViewById(R.id.share_to_web).performClick();
        AppTestSupport.waitFor(() -> ShadowDialog.getLatestDialog().isShowing());
        ShadowDialog.getLatestDialog().findViewById(R.id.ll_chat).performClick();
        // WXAPIFactory.lastRequest holds the WeChat request; its webpage object must carry the
        // same link.
        assertEquals(url, ((WXWebpageObject) WXAPIFactory.lastRequest.message.mediaObject).webpageUrl);
        // The description begins with the baby's name followed by fixed text.
        assertTrue(WXAPIFactory.lastRequest.message.description.startsWith("小米的成长照片"));
    }

    @Test
    public void aRefusedSyncEndsTheSyncingStateSoTheEmptyTileUploads() {
        // A separate admin creates the baby; the user logged in next has no relation to it, so the
        // server refuses the sync.
        Store.User admin = user(store);
        Store.Baby b = baby(store, admin, "小米", "妈妈");
        login(store);
        BabyInfoUtil.saveCurBabyId(String.valueOf(b.id));
        ActivityAlbumHome home;
        // While this lock is held the server cannot answer, so the syncing flag can be seen set
        // before the refusal arrives.
        synchronized (store) {
            home = startHome();
            AppTestSupport.waitFor(home.getHomeFragment()::isSyncData);
        }
        // Once the lock is released, the refusal must clear the flag.
        AppTestSupport.waitFor(() -> !home.getHomeFragment().isSyncData());
        // The empty tile opens the photo picker only after syncing has ended.
        home.findViewById(R.id.baby_icon_nophoto_ll).performClick();
        assertEquals(ActivityAlbumPhotoSelect.class.getName(), shadowOf(home).getNextStartedActivity().getComponent().getClassName());
    }
}
