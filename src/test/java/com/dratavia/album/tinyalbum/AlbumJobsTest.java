/*
 * Robolectric tests of the single-album page, run against the in-process replacement server. Each
 * test seeds a logged-in user, a baby and a dated album of photos straight into the server's
 * Store, opens ActivityTinyAlbum on that album's id, drives its views, and then checks both the
 * screen and the Store objects the page changed. seed and addPhoto write the Store under its lock
 * and copy the login into UserUtil and BabyInfoUtil, so the page sees the same user and current
 * baby as the server. They are public and static so other tests can seed the same way. setUp
 * resets app state and starts the server before seeding, and it waits for the grid to list all
 * three photos before any test body runs.
 */
package com.dratavia.album.tinyalbum;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.view.View;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.dratavia.album.AppTestSupport;
import com.dratavia.album.R;
import com.dratavia.album.photodetail.PhotoViewFragment;
import com.dratavia.album.util.BabyInfoUtil;
import com.dratavia.album.util.UserUtil;
import com.dratavia.album.widget.pullrefresh.PullToRefreshGridView;
import com.tencent.mm.sdk.openapi.WXAPIFactory;
import com.tencent.mm.sdk.openapi.WXWebpageObject;

import albumserver.ReplacementServer;
import albumserver.Store;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AlbumJobsTest {

    /**
     * Counter appended to each seeded baby name, so babies seeded in one run get distinct names:
     * 豆豆1, then 豆豆2.
     */
    private static int seq;

    /** What a test seeded: the user logged into the app, the baby and its album with its photos. */
    public static final class Seed {
        public Store.User user;
        public Store.Baby baby;
        public Store.Album album;
        public final List<Store.Photo> photos = new ArrayList<>();
    }

    /** A fresh user logged in as the app's login writes it, whose current baby has an album of n photos on day. */
    public static Seed seed(int n, String day) {
        Store s = ReplacementServer.store();
        Seed seed = new Seed();
        // Every Store write in seed happens while holding the store's monitor, the same lock the
        // tests take wherever they change the store.
        synchronized (s) {
            // The mobile is 139 followed by the clock's nanoseconds modulo 10^8, so it varies
            // between calls. issueToken then gives the user the token the app will send.
            seed.user = s.addUser("139" + System.nanoTime() % 100000000L, "secret1", "");
            s.issueToken(seed.user);
            seed.baby = s.addBaby(seed.user, "豆豆" + (++seq), "2024-01-01", "M", "", "妈妈");
            // The album gets the baby, the uploader's uid and the day. Its photos are stamped
            // 10:00:00, 10:01:00 and so on, so with n = 3 and day 2024-05-01 the last one is
            // 2024-05-01 10:02:00.
            seed.album = s.album(seed.baby.id, seed.user.uid, day);
            for (int i = 0; i < n; i++) {
                seed.photos.add(addPhoto(s, seed.album, String.format("%s 10:%02d:00", day, i)));
            }
        }
        // Done after the lock is released. These calls write the app's own login and current-baby
        // state, which the page reads when it starts, so seed must run before the activity is
        // built.
        UserUtil.setUserId(String.valueOf(seed.user.uid));
        UserUtil.setUserToken(seed.user.token);
        UserUtil.setUserMobile(seed.user.mobile);
        BabyInfoUtil.saveCurBabyId(String.valueOf(seed.baby.id));
        BabyInfoUtil.saveCurBabyName(seed.baby.name);
        BabyInfoUtil.saveCurBabyBirthday(seed.baby.birthday);
        return seed;
    }

    /** A photo (the server's stock PNG) added to the album, as an upload stores it. */
    public static Store.Photo addPhoto(Store s, Store.Album a, String shootTime) {
        Store.Photo p = new Store.Photo();
        p.id = s.nextId();
        p.babyId = a.babyId;
        p.albumId = a.id;
        p.uid = a.uid;
        // The regex drops everything up to the last slash and everything from the first dot after
        // it, so a defaultAvatar of dir/x.png gives x. The stock image's name becomes the photo's
        // sha1.
        p.sha1 = s.defaultAvatar.replaceAll(".*/|\\..*", "");
        p.shootTime = shootTime;
        s.photos.put(p.id, p);
        // addPhoto takes no lock itself; seed calls it from inside its synchronized block.
        s.touch(a);
        return p;
    }

    /** Makes the package look installed, as the share targets check before sharing. */
    public static void install(String pkg) {
        PackageInfo info = new PackageInfo();
        info.packageName = pkg;
        // Registers the PackageInfo with Robolectric's shadow PackageManager, so lookups of pkg
        // find it for the rest of the test.
        Shadows.shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(info);
    }

    /**
     * Set by setUp for every test: the seeded data, the page opened on its album, and the grid
     * inside its pull-to-refresh wrapper.
     */
    private Seed seed;
    private ActivityTinyAlbum activity;
    private GridView grid;

    @Before
    public void setUp() {
        // State is reset and the server started before seeding, because seed writes into the
        // server's Store and into the app's saved login.
        AppTestSupport.resetAppState();
        AppTestSupport.startServer();
        seed = seed(3, "2024-05-01");
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ActivityTinyAlbum.class)
                .putExtra("albumId", String.valueOf(seed.album.id));
        activity = Robolectric.buildActivity(ActivityTinyAlbum.class, intent).setup().get();
        grid = ((PullToRefreshGridView) activity.findViewById(R.id.gv_album)).getRefreshableView();
        // Tests start only once the adapter lists all three seeded photos.
        AppTestSupport.waitFor(() -> grid.getAdapter() != null && grid.getAdapter().getCount() == 3);
    }

    @Test
    public void albumShowsItsPhotosAndTakesAKissAndAStory() {
        // The expected title is the baby's age on the album day, from the seeded 2024-01-01
        // birthday, followed by the day in dotted form.
        assertEquals("4个月1天·2024.05.01", ((TextView) activity.findViewById(R.id.title_tv)).getText().toString());
        // After a kiss, both the counter text and the Store album's praiseNums must reach 1.
        activity.findViewById(R.id.kiss_layout).performClick();
        TextView kissNum = activity.findViewById(R.id.kiss_num);
        AppTestSupport.waitFor(() -> kissNum.getText().toString().equals("亲 1"));
        assertEquals(1, seed.album.praiseNums);

        // The story dialog's text is saved by its positiveButton. Success is known from the toast,
        // after which the album in the Store holds the story.
        activity.findViewById(R.id.story_view).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.editText)).setText("第一次去公园");
        dialog.findViewById(R.id.positiveButton).performClick();
        AppTestSupport.waitFor(() -> "保存成功".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals("第一次去公园", seed.album.story);
    }

    @Test
    public void selectedPhotosAreDeleted() {
        // go_delete switches the grid to selection, so the item clicks select positions 0 and 2
        // instead of opening photos.
        activity.findViewById(R.id.go_delete).performClick();
        grid.performItemClick(null, 0, 0);
        grid.performItemClick(null, 2, 0);
        activity.findViewById(R.id.btn_delete).performClick();
        // In this dialog the negativeButton is the one that carries the deletion out.
        ShadowDialog.getLatestDialog().findViewById(R.id.negativeButton).performClick();
        AppTestSupport.waitFor(() -> "删除成功".equals(ShadowToast.getTextOfLatestToast()));
        // Photos are marked deleted in the Store, and the grid keeps only the middle one.
        assertTrue(seed.photos.get(2).deleted);
        assertTrue(seed.photos.get(0).deleted);
        assertEquals(1, grid.getAdapter().getCount());

        // back_btn leaves selection mode, so clicking position 0 now opens the detail page. Its
        // pages must hold just the surviving photo, seed.photos index 1.
        activity.findViewById(R.id.back_btn).performClick();
        grid.performItemClick(null, 0, 0);
        Activity detail = AppTestSupport.startNext(activity);
        // fragments is read reflectively from the detail activity's private field.
        List<PhotoViewFragment> pages = ReflectionHelpers.getField(detail, "fragments");
        assertEquals(1, pages.size());
        assertEquals(String.valueOf(seed.photos.get(1).id), pages.get(0).getArguments().getString("photoId"));
    }

    @Test
    public void anAlbumRemovedOnTheServerEndsTheSyncOfItsPage() {
        // The album is removed from the Store under lock before a second page is opened on the
        // same id. The test passes once that page's loading dialog stops showing.
        synchronized (ReplacementServer.store()) {
            ReplacementServer.store().albums.remove(seed.album.id);
        }
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ActivityTinyAlbum.class)
                .putExtra("albumId", String.valueOf(seed.album.id));
        Robolectric.buildActivity(ActivityTinyAlbum.class, intent).setup();
        // Captured right after setup, so it is the dialog this new page raised.
        Dialog loading = ShadowDialog.getLatestDialog();
        AppTestSupport.waitFor(() -> !loading.isShowing());
    }

    @Test
    public void albumIsSharedAsItsWebPage() {
        // The WeChat package must look installed for the share target. lastRequest is cleared so
        // the wait below sees only the request this share sends.
        install("com.tencent.mm");
        WXAPIFactory.lastRequest = null;
        activity.findViewById(R.id.share_layout).performClick();
        AppTestSupport.waitFor(() -> Shadows.shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow() != null);
        PopupWindow popup = Shadows.shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        popup.getContentView().findViewById(R.id.share_wechat_ll).performClick();
        AppTestSupport.waitFor(() -> WXAPIFactory.lastRequest != null);
        // The shared link is the album's web page URL ending in its id, and the title begins with
        // the baby's name and its 4-month age.
        assertEquals("http://www.gallery.example/album/album/albumView?album_id=" + seed.album.id,
                ((WXWebpageObject) WXAPIFactory.lastRequest.message.mediaObject).webpageUrl);
        assertTrue(WXAPIFactory.lastRequest.message.title.startsWith(seed.baby.name + "4个月"));
    }

    @Test
    public void onlyTheUploaderOrAnAdminWritesTheStoryOrDeletes() {
        // seed(0, ...) logs in a second user with a baby of their own and makes that baby current.
        // The father is then linked to the first baby with relation 爸爸 and the false flag.
        Seed father = seed(0, "2024-05-01");
        synchronized (ReplacementServer.store()) {
            ReplacementServer.store().addRelation(seed.baby.id, father.user.uid, "爸爸", false);
        }
        // Switches the current baby back to the first one, since the second seed replaced it.
        BabyInfoUtil.saveCurBabyId(String.valueOf(seed.baby.id));
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ActivityTinyAlbum.class)
                .putExtra("albumId", String.valueOf(seed.album.id));
        ActivityTinyAlbum other = Robolectric.buildActivity(ActivityTinyAlbum.class, intent).setup().get();
        GridView otherGrid = ((PullToRefreshGridView) other.findViewById(R.id.gv_album)).getRefreshableView();
        // The father sees the same three photos but uploaded none of them. Story and delete are
        // refused with toasts, and the delete button stays invisible.
        AppTestSupport.waitFor(() -> otherGrid.getAdapter().getCount() == 3);
        other.findViewById(R.id.story_view).performClick();
        assertEquals("不是您上传,您也不是管理员,不能写故事", ShadowToast.getTextOfLatestToast());
        other.findViewById(R.id.go_delete).performClick();
        assertEquals("不是您上传,您也不是管理员,不能删除!", ShadowToast.getTextOfLatestToast());
        assertEquals(View.INVISIBLE, other.findViewById(R.id.btn_delete).getVisibility());
    }
}
