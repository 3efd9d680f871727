/*
 * Drives the photo detail screen against the Store behind ReplacementServer: kissing, collecting,
 * sharing to Qzone, changing the shoot date, reporting, saving, deleting, paging a tag album and
 * refusing a family member who neither uploaded the photo nor is an admin. Each test starts from
 * the two-photo seed that setUp builds. `start` launches the screen from a list of photo ids and a
 * position. `open` also waits until the page on screen has its photo with a shoot time. Most
 * checks read the Store objects after the app's requests, and writes to them hold the store's
 * lock.
 */
package com.dratavia.album.photodetail;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Environment;
import android.support.v4.view.ViewPager;
import android.widget.GridView;
import android.widget.TextView;

import com.dratavia.album.AppTestSupport;
import com.dratavia.album.R;
import com.dratavia.album.photodetail.bean.PhotoViewItem;
import com.dratavia.album.tinyalbum.ActivityTinyAlbum;
import com.dratavia.album.tinyalbum.AlbumJobsTest;
import com.dratavia.album.util.BabyInfoUtil;
import com.dratavia.album.util.UserUtil;
import com.dratavia.album.widget.pullrefresh.PullToRefreshGridView;
import com.tencent.connect.share.QzoneShare;

import albumserver.ReplacementServer;
import albumserver.Store;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PhotoDetailJobsTest {

    /**
     * Rebuilt before every test, so each test has its own user, baby, album and two photos.
     */
    private AlbumJobsTest.Seed seed;

    @Before
    public void setUp() {
        // App state is reset and the server started before seeding, so the seed is written into
        // the store the running server uses.
        AppTestSupport.resetAppState();
        AppTestSupport.startServer();
        seed = AlbumJobsTest.seed(2, "2024-05-01");
    }

    /**
     * Returns only once the current page holds a loaded photo. Use `start` instead when the page
     * is expected never to load.
     */
    private static ActivityPhotoDetail open(List<Store.Photo> photos, int position, String... extras) {
        ActivityPhotoDetail activity = start(photos, position, extras);
        waitLoaded(activity);
        return activity;
    }

    /**
     * Photo ids go in as the "ids" string list and the position as an int extra, in the order of
     * the given list.
     */
    private static ActivityPhotoDetail start(List<Store.Photo> photos, int position, String... extras) {
        ArrayList<String> ids = new ArrayList<>();
        for (Store.Photo p : photos) {
            ids.add(String.valueOf(p.id));
        }
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ActivityPhotoDetail.class)
                .putStringArrayListExtra("ids", ids).putExtra("position", position);
        // Extras are read as key/value pairs, so an odd count fails at `extras[i + 1]`. For
        // example ("typeAlbum", TYPE_TAG_ALBUM, "tagName", "公园", "nextPage", "2") adds three
        // string extras.
        for (int i = 0; i < extras.length; i += 2) {
            intent.putExtra(extras[i], extras[i + 1]);
        }
        return Robolectric.buildActivity(ActivityPhotoDetail.class, intent).setup().get();
    }

    /** The photo of the page on screen, as the page holds it. */
    private static PhotoViewItem item(ActivityPhotoDetail activity) {
        // The page fragments sit in the activity's private field "fragments". The pager's current
        // item picks the one on screen.
        ArrayList<PhotoViewFragment> pages = ReflectionHelpers.getField(activity, "fragments");
        return pages.get(((ViewPager) activity.findViewById(R.id.view_pager)).getCurrentItem()).getItem();
    }

    private static void waitLoaded(ActivityPhotoDetail activity) {
        // A page counts as loaded only when its item exists and its shoot time is set, so this
        // also waits for the photo's details from the server.
        AppTestSupport.waitFor(() -> item(activity) != null && item(activity).getShoot_time() != null);
    }

    private static String text(ActivityPhotoDetail activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    @Test
    public void pagesFromTheAlbumAreKissedAndCollected() {
        // The tag is added under the store lock, as every write to Store objects here is.
        synchronized (ReplacementServer.store()) {
            Store.Mark tag = new Store.Mark();
            tag.name = "公园";
            seed.photos.get(0).tags.add(tag);
        }
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ActivityTinyAlbum.class)
                .putExtra("albumId", String.valueOf(seed.album.id));
        ActivityTinyAlbum album = Robolectric.buildActivity(ActivityTinyAlbum.class, intent).setup().get();
        GridView grid = ((PullToRefreshGridView) album.findViewById(R.id.gv_album)).getRefreshableView();
        // Clicking grid position 1 opens the detail on seed photo 0, and pager item 0 then shows
        // seed photo 1. The asserts below depend on this order.
        AppTestSupport.waitFor(() -> grid.getAdapter().getCount() == 2);
        grid.performItemClick(null, 1, 0);
        ActivityPhotoDetail activity = (ActivityPhotoDetail) AppTestSupport.startNext(album);
        waitLoaded(activity);
        assertEquals(String.valueOf(seed.photos.get(0).id), item(activity).getPhoto_id());
        // Photo 0 carries the one tag added above, so the label shows the count 1. Photo 1 has no
        // tags and shows the bare label.
        assertEquals("标签 1", text(activity, R.id.tag_tv));

        ((ViewPager) activity.findViewById(R.id.view_pager)).setCurrentItem(0);
        waitLoaded(activity);
        assertEquals(String.valueOf(seed.photos.get(1).id), item(activity).getPhoto_id());
        assertEquals("标签", text(activity, R.id.tag_tv));

        activity.findViewById(R.id.kiss_layout).performClick();
        AppTestSupport.waitFor(() -> text(activity, R.id.kiss_user_num).equals("1人亲过"));
        // Besides the "1人亲过" count on screen, the server must have recorded the signed-in user as
        // a praiser of photo 1.
        assertTrue(seed.photos.get(1).praisers.contains(seed.user.uid));
        activity.findViewById(R.id.kiss_user_layout).performClick();
        ActivityKissedUser kissed = (ActivityKissedUser) AppTestSupport.startNext(activity);
        assertTrue(AppTestSupport.screenText(kissed).contains("妈妈"));

        activity.findViewById(R.id.colletion_layout).performClick();
        // Collecting is confirmed three ways: the icon's selected state, the photo's `choiceness`
        // flag in the Store, and the toast.
        AppTestSupport.waitFor(() -> activity.findViewById(R.id.colletion).isSelected());
        assertTrue(seed.photos.get(1).choiceness);
        assertEquals("已加入精选", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void moreDialogSharesToQzoneChangesTheDateAndReports() {
        // The QQ package is installed first so the share option in the more dialog can be used.
        AlbumJobsTest.install("com.tencent.mobileqq");
        Store.Photo photo = seed.photos.get(0);
        ActivityPhotoDetail activity = open(seed.photos, 0);
        activity.findViewById(R.id.more_layout).performClick();
        Dialog more = ShadowDialog.getLatestDialog();
        // The more dialog fills its private `mShareTools` only after a while, so the share row is
        // clicked only once that is set.
        AppTestSupport.waitFor(() -> ReflectionHelpers.getField(more, "mShareTools") != null);
        more.findViewById(R.id.share_qq_zone_ll).performClick();
        // The shared link carries the photo id as `photo_id`. The title is the baby's name
        // followed by the age text that is asserted.
        assertEquals("http://photo.example/album/album/photoView?photo_id=" + photo.id,
                QzoneShare.lastShare.getString(QzoneShare.SHARE_TO_QQ_TARGET_URL));
        assertEquals(seed.baby.name + "4个月的照片", QzoneShare.lastShare.getString(QzoneShare.SHARE_TO_QQ_TITLE));

        activity.findViewById(R.id.more_layout).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.modify_date_layout).performClick();
        DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        // DatePickerDialog months count from zero, so (2024, 5, 2) is June 2. The asserted shoot
        // time "2024-06-02 10:00:00" keeps 10:00:00 as its time of day.
        picker.updateDate(2024, 5, 2);
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppTestSupport.waitFor(() -> "修改成功".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals("2024-06-02 10:00:00", photo.shootTime);
        // Moving the photo to another date also moves it out of the seed album into a different
        // album.
        assertTrue(photo.albumId != seed.album.id);

        activity.findViewById(R.id.more_layout).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.report_layout).performClick();
        AppTestSupport.waitFor(() -> photo.reporters.contains(seed.user.uid));
    }

    @Test
    public void toolbarSavesThePhotoAndDeletesIt() throws Exception {
        ActivityPhotoDetail activity = open(seed.photos, 1);
        activity.findViewById(R.id.save).performClick();
        AppTestSupport.waitFor(() -> "已保存到相册".equals(ShadowToast.getTextOfLatestToast()));
        File[] saved = new File(Environment.getExternalStorageDirectory(), "DrataviaCamera").listFiles();
        // Exactly one file must appear in the DrataviaCamera folder, and its bytes must equal the
        // server's file for photo 1's sha1.
        assertEquals(1, saved.length);
        assertArrayEquals(ReplacementServer.store().files.get(seed.photos.get(1).sha1).bytes, Files.readAllBytes(saved[0].toPath()));

        activity.findViewById(R.id.btn_delete).performClick();
        // In this confirm dialog the view with id `negativeButton` is the one that carries out the
        // delete, as the asserts after it show.
        ShadowDialog.getLatestDialog().findViewById(R.id.negativeButton).performClick();
        AppTestSupport.waitFor(() -> seed.photos.get(1).deleted);
        // Deleting removes the page, so the pager count drops from 2 to 1.
        AppTestSupport.waitFor(() -> ((ViewPager) activity.findViewById(R.id.view_pager)).getAdapter().getCount() == 1);
        assertEquals("删除成功", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void tagAlbumPagesOnAndTheTagDialogOpens() {
        List<Store.Photo> tagged = new ArrayList<>();
        Store s = ReplacementServer.store();
        synchronized (s) {
            for (int i = 0; i < 21; i++) {
                // The first two tagged photos are the seed's. The other 19 are new photos with
                // seconds 12 to 30. Each photo is inserted at the front, so `tagged` runs from the
                // last added back to seed photo 0.
                Store.Photo p = i < 2 ? seed.photos.get(i) : AlbumJobsTest.addPhoto(s, seed.album, "2024-05-02 10:00:" + (10 + i));
                Store.Mark tag = new Store.Mark();
                tag.name = "公园";
                tag.owner = seed.user.uid;
                p.tags.add(tag);
                tagged.add(0, p);
            }
        }
        // Only the first 20 of the 21 tagged photos are passed in, with `nextPage` "2". The pager
        // reaching 21 pages shows that the screen fetched the remaining photo from the tag album's
        // next page.
        ActivityPhotoDetail activity = open(tagged.subList(0, 20), 18, "typeAlbum", ActivityPhotoDetail.TYPE_TAG_ALBUM,
                "tagName", "公园", "nextPage", "2");
        ViewPager pager = activity.findViewById(R.id.view_pager);
        AppTestSupport.waitFor(() -> pager.getAdapter().getCount() == 21);
        assertEquals("标签 1", text(activity, R.id.tag_tv));
        // Page 20 is the fetched photo, `tagged.get(20)`, which is seed photo 0.
        pager.setCurrentItem(20);
        waitLoaded(activity);
        assertEquals(String.valueOf(tagged.get(20).id), item(activity).getPhoto_id());

        activity.findViewById(R.id.tag_layout).performClick();
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void familyMembersKissOnceAndOnlyUploaderOrAdminDeletes() {
        Store s = ReplacementServer.store();
        // This second seed is kept only for its side effects. The user id read just after it is
        // then linked to the first seed's baby as a non-admin relation. That makes the signed-in
        // user a family member who neither uploaded the photo nor is an admin, and the refused
        // delete below relies on this.
        AlbumJobsTest.seed(0, "2024-05-01");
        synchronized (s) {
            s.addRelation(seed.baby.id, Long.parseLong(UserUtil.getUserId()), "爸爸", false);
            seed.photos.get(1).deleted = true;
        }
        BabyInfoUtil.saveCurBabyId(String.valueOf(seed.baby.id));
        ActivityPhotoDetail activity = open(seed.photos.subList(0, 1), 0);
        activity.findViewById(R.id.kiss_layout).performClick();
        AppTestSupport.waitFor(() -> "亲了一下".equals(ShadowToast.getTextOfLatestToast()));
        activity.findViewById(R.id.kiss_layout).performClick();
        // A second kiss by the same user is refused with a toast, not counted again.
        AppTestSupport.waitFor(() -> "您已经亲过了".equals(ShadowToast.getTextOfLatestToast()));

        activity.findViewById(R.id.btn_delete).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.negativeButton).performClick();
        AppTestSupport.waitFor(() -> "只有上传者或管理员可以修改".equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(seed.photos.get(0).deleted);

        // Photo 1 is marked deleted, so its page never loads a shoot time. `start` is used because
        // `open` would wait for that forever; only the error toast is awaited.
        start(seed.photos.subList(1, 2), 0);
        AppTestSupport.waitFor(() -> "照片不存在或已被删除".equals(ShadowToast.getTextOfLatestToast()));
    }
}
