/*
 * Covers the tag features: the tag album grid, the photo list of one tag, the screens that add a
 * tag to photos or remove it, the tag manager, the tag dialog on a photo's detail screen and on a
 * home album card, and reloading after failed or empty server pages. Each test signs in a new user
 * with one baby, then builds its data in the Store directly. `photo` creates a photo in that day's
 * album and marks it with the given tags. `mark` attaches a mark owned by a given user. `userTag`
 * adds a tag to the user's own list. The grid helpers unwrap the pull-to-refresh grids and click
 * by adapter position. `itemCells` keeps only the positions that hold photos.
 */
package com.dratavia.album.tag;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.TextView;

import albumserver.ReplacementServer;
import albumserver.Store;

import com.dratavia.album.AppTestSupport;
import com.dratavia.album.R;
import com.dratavia.album.main.ActivityAlbumHome;
import com.dratavia.album.photodetail.ActivityPhotoDetail;
import com.dratavia.album.util.BabyInfoUtil;
import com.dratavia.album.util.UserUtil;
import com.dratavia.album.widget.pttag.PtTagListView;
import com.dratavia.album.widget.pullrefresh.PullToRefreshGridView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.atomic.AtomicLong;

@RunWith(RobolectricTestRunner.class)
public class TagJobsTest {

    /**
     * The start value is 13980000000 plus ten times `nanoTime % 1000000`. For example, 123456
     * gives 13981234560, and the first user then gets 13981234561.
     */
    private static final AtomicLong MOBILE = new AtomicLong(13980000000L + System.nanoTime() % 1000000 * 10);

    private Store store;
    private Store.User user;
    private Store.Baby baby;

    @Before
    public void setUp() {
        AppTestSupport.resetAppState();
        AppTestSupport.startServer();
        store = ReplacementServer.store();
        synchronized (store) {
            user = store.addUser(String.valueOf(MOBILE.incrementAndGet()), "pw123456", "测试");
            baby = store.addBaby(user, "豆豆", "2020-01-01", "M", "", "妈妈");
            UserUtil.setUserId(String.valueOf(user.uid));
            // The token is issued under the store lock and saved, so the app's requests are made
            // as this user.
            UserUtil.setUserToken(store.issueToken(user));
        }
        BabyInfoUtil.saveCurBabyId(String.valueOf(baby.id));
    }

    @Test
    public void tagAlbumsOpenByCountAndANewTagLeadsToAddingPhotos() {
        photo("2024-05-02 10:00:00", "笑脸");
        photo("2024-05-01 10:00:00", "笑脸");
        userTag("出游");
        ActivityTagAlbum activity = Robolectric.buildActivity(ActivityTagAlbum.class).setup().get();
        GridView grid = grid(activity, R.id.gv_album);
        // Two photos tagged 笑脸 and the empty user tag 出游 give three cells. The third cell opens
        // the new-tag dialog.
        AppTestSupport.waitFor(() -> grid.getAdapter() != null && grid.getAdapter().getCount() == 3);
        // Each tag cell shows the tag name and then its photo count, in the format `screenText`
        // produces.
        assertTrue(AppTestSupport.screenText(activity).contains("TextView: 笑脸\nTextView: 2\n"));

        click(grid, 0);
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(ActivityTagAlbumPhotoList.class.getName(), next.getComponent().getClassName());
        assertEquals("笑脸", next.getStringExtra("tag_name"));
        // A tag with no photos opens the add screen instead of its photo list.
        click(grid, 1);
        assertEquals(ActivityTagAlbumPhotoAdd.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());

        click(grid, 2);
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.etx_tag)).setText("生日");
        // In this dialog the view with id `negativeButton` creates the tag. The grid grows to 4,
        // and the add screen opens for the new tag by name.
        dialog.findViewById(R.id.negativeButton).performClick();
        AppTestSupport.waitFor(() -> grid.getAdapter().getCount() == 4);
        assertEquals(Arrays.asList("笑脸", "出游", "生日"), userTags());
        next = shadowOf(activity).getNextStartedActivity();
        assertEquals(ActivityTagAlbumPhotoAdd.class.getName(), next.getComponent().getClassName());
        assertEquals("生日", next.getStringExtra("tag_name"));
    }

    @Test
    public void photosOfOneTagOpenDetailAndTheRemoveScreen() {
        Store.Photo newer = photo("2024-05-02 10:00:00", "笑脸");
        Store.Photo older = photo("2024-05-01 10:00:00", "笑脸");
        // The 出游 photo is newer but is left out of the 笑脸 list.
        photo("2024-05-03 10:00:00", "出游");
        Activity activity = open(ActivityTagAlbumPhotoList.class, "tag_name", "笑脸");
        GridView grid = grid(activity, R.id.gv_photolist);
        AppTestSupport.waitFor(() -> grid.getAdapter().getCount() == 2);
        assertEquals("笑脸", ((TextView) activity.findViewById(R.id.title_tv)).getText().toString());

        click(grid, 1);
        Intent detail = shadowOf(activity).getNextStartedActivity();
        assertEquals(ActivityPhotoDetail.class.getName(), detail.getComponent().getClassName());
        // The detail screen gets every photo id of the tag, newest first, the clicked position and
        // the tag album type.
        assertEquals(Arrays.asList(String.valueOf(newer.id), String.valueOf(older.id)), detail.getStringArrayListExtra("ids"));
        assertEquals(1, detail.getIntExtra("position", -1));
        assertEquals(ActivityPhotoDetail.TYPE_TAG_ALBUM, detail.getStringExtra("typeAlbum"));

        activity.findViewById(R.id.right_btn).performClick();
        Intent remove = shadowOf(activity).getNextStartedActivity();
        assertEquals(ActivityTagAlbumPhotoRemove.class.getName(), remove.getComponent().getClassName());
        assertEquals("笑脸", remove.getStringExtra("tag_name"));
    }

    @Test
    public void addingATagToPickedPhotosTagsThemAndUpdatesTheTagAlbum() {
        Store.Photo a = photo("2024-05-03 10:00:00");
        Store.Photo b = photo("2024-05-02 10:00:00");
        Store.Photo c = photo("2024-05-02 09:00:00");
        userTag("出游");
        ActivityTagAlbum albums = Robolectric.buildActivity(ActivityTagAlbum.class).setup().get();
        GridView albumGrid = grid(albums, R.id.gv_album);
        // The three photos are untagged, so the grid holds just 出游 and the new-tag cell. Clicking
        // 出游 opens the add screen because it has no photos.
        AppTestSupport.waitFor(() -> albumGrid.getAdapter() != null && albumGrid.getAdapter().getCount() == 2);
        click(albumGrid, 0);
        Activity add = AppTestSupport.startNext(albums);
        GridView grid = add.findViewById(R.id.asset_grid);
        // The add grid mixes date headers with photo cells, so photos are found through
        // `itemCells` and not by position.
        AppTestSupport.waitFor(() -> itemCells(grid).size() == 3);

        // The first and third photo cells are picked, which are `a` and `c`. `b` stays unpicked.
        click(grid, itemCells(grid).get(0));
        click(grid, itemCells(grid).get(2));
        TextView button = add.findViewById(R.id.btn_add);
        // The button text gives the tag name and the number of picked photos, here 2.
        assertEquals("添加标签\"出游\"  2 ", button.getText().toString());
        button.performClick();
        AppTestSupport.waitFor(add::isFinishing);
        assertEquals(Arrays.asList("出游"), names(a.tags));
        assertTrue(b.tags.isEmpty());
        assertEquals(Arrays.asList("出游"), names(c.tags));
        // The tag album screen already open behind shows the new count of 2 once the add screen
        // finishes.
        assertTrue(AppTestSupport.screenText(albums).contains("TextView: 出游\nTextView: 2\n"));
    }

    @Test
    public void removingATagFromPickedPhotosDetachesItAndReloadsTheList() {
        Store.Photo a = photo("2024-05-02 10:00:00", "笑脸");
        Store.Photo b = photo("2024-05-01 10:00:00", "笑脸");
        Activity list = open(ActivityTagAlbumPhotoList.class, "tag_name", "笑脸");
        GridView listGrid = grid(list, R.id.gv_photolist);
        AppTestSupport.waitFor(() -> listGrid.getAdapter().getCount() == 2);
        list.findViewById(R.id.right_btn).performClick();
        Activity remove = AppTestSupport.startNext(list);
        GridView grid = grid(remove, R.id.gv_photolist);
        // Two photos plus one more cell. That last cell, at position 2, opens the add screen with
        // `tag_id` "-1".
        AppTestSupport.waitFor(() -> grid.getAdapter().getCount() == 3);

        click(grid, 2);
        Intent more = shadowOf(remove).getNextStartedActivity();
        assertEquals(ActivityTagAlbumPhotoAdd.class.getName(), more.getComponent().getClassName());
        assertEquals("-1", more.getStringExtra("tag_id"));
        // Position 1 is `b`, the older photo. The button then counts one picked photo.
        click(grid, 1);
        TextView button = remove.findViewById(R.id.btn_remove);
        assertEquals("移除标签\"笑脸\"  1 ", button.getText().toString());
        button.performClick();
        AppTestSupport.waitFor(remove::isFinishing);
        assertEquals("移除成功", ShadowToast.getTextOfLatestToast());
        assertEquals(Arrays.asList("笑脸"), names(a.tags));
        assertTrue(b.tags.isEmpty());
        // The list screen below reloads and drops the photo whose tag was removed.
        AppTestSupport.waitFor(() -> listGrid.getAdapter().getCount() == 1);
    }

    @Test
    public void tagManagerListsDeletesAndAddsMyTags() {
        Store.Photo p = photo("2024-05-02 10:00:00", "笑脸");
        userTag("出游");
        ActivityTagManager activity = Robolectric.buildActivity(ActivityTagManager.class).setup().get();
        PtTagListView tags = activity.findViewById(R.id.tagview);
        AppTestSupport.waitFor(() -> tags.getChildCount() == 2);
        // Each chip shows the tag name followed by "  ×".
        assertEquals("笑脸  ×", ((TextView) tags.getChildAt(0)).getText().toString());

        tags.getChildAt(0).performClick();
        // Confirming deletes the user's tag and also strips it from photo `p`.
        ShadowDialog.getLatestDialog().findViewById(R.id.negativeButton).performClick();
        AppTestSupport.waitFor(() -> tags.getChildCount() == 1);
        assertEquals(Arrays.asList("出游"), userTags());
        assertTrue(p.tags.isEmpty());

        activity.findViewById(R.id.right_btn).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.etx_tag)).setText("生日");
        dialog.findViewById(R.id.negativeButton).performClick();
        AppTestSupport.waitFor(() -> tags.getChildCount() == 2);
        assertEquals(Arrays.asList("出游", "生日"), userTags());
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(ActivityTagAlbumPhotoAdd.class.getName(), next.getComponent().getClassName());
        // The add screen must get the id the Store gave the new 生日 tag for this user.
        assertEquals(String.valueOf(store.tags.values().stream().filter(t -> t.uid == user.uid && t.name.equals("生日")).findFirst().get().id),
                next.getStringExtra("tag_id"));
    }

    @Test
    public void tagDialogOfAPhotoReplacesItsTags() {
        Store.Photo p = photo("2024-05-02 10:00:00", "笑脸");
        userTag("出游");
        ActivityPhotoDetail activity = openDetail(p);
        Dialog dialog = ShadowDialog.getLatestDialog();
        PtTagListView exist = dialog.findViewById(R.id.exist_tag_view);
        PtTagListView all = dialog.findViewById(R.id.all_tag_view);
        // The photo's own tag fills `exist`. `all` holds the user's single other tag, so 笑脸,
        // already on the photo, is not listed there.
        AppTestSupport.waitFor(() -> exist.getChildCount() == 1 && all.getChildCount() == 1);

        all.getChildAt(0).performClick();
        EditText input = dialog.findViewById(R.id.etx_tag);
        input.setText("生日");
        // Clicking 出游 and entering 生日 with the Done action each add a chip to `exist`, which gives
        // 3 before anything is saved.
        input.onEditorAction(EditorInfo.IME_ACTION_DONE);
        assertEquals(3, exist.getChildCount());
        dialog.findViewById(R.id.positiveButton).performClick();
        AppTestSupport.waitFor(() -> p.tags.size() == 3);
        // Saving replaces the photo's tags with the dialog's list, in order, and the label count
        // follows.
        assertEquals(Arrays.asList("笑脸", "出游", "生日"), names(p.tags));
        TextView tagText = activity.findViewById(R.id.tag_tv);
        AppTestSupport.waitFor(() -> tagText.getText().toString().equals("标签 3"));
    }

    @Test
    public void tagDialogOfAHomeAlbumCardTagsTheAlbum() {
        Store.Photo p = photo("2024-05-02 10:00:00");
        ActivityAlbumHome home = Robolectric.buildActivity(ActivityAlbumHome.class).setup().get();
        // Polls for a visible tag button, since the home cards appear only after loading.
        AppTestSupport.waitFor(() -> shown(home, R.id.home_page_tag_btn) != null);
        shown(home, R.id.home_page_tag_btn).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.etx_tag)).setText("周岁");
        dialog.findViewById(R.id.positiveButton).performClick();
        AppTestSupport.waitFor(() -> shown(home, R.id.home_page_exist_tag_view) != null);
        // The typed tag is stored on the photo's album, not on the photo.
        assertEquals(Arrays.asList("周岁"), names(store.albums.get(p.albumId).tags));

        PtTagListView chips = (PtTagListView) shown(home, R.id.home_page_exist_tag_view);
        assertEquals("周岁", ((TextView) chips.getChildAt(0)).getText().toString());
        chips.getChildAt(0).performClick();
        Intent next = shadowOf(home).getNextStartedActivity();
        assertEquals(ActivityTagAlbumPhotoList.class.getName(), next.getComponent().getClassName());
        assertEquals("周岁", next.getStringExtra("tag_name"));
        GridView photos = grid(Robolectric.buildActivity(ActivityTagAlbumPhotoList.class, next).setup().get(), R.id.gv_photolist);
        // The list for 周岁 shows the one photo, whose album carries the tag.
        AppTestSupport.waitFor(() -> photos.getAdapter().getCount() == 1);
    }

    @Test
    public void tagDialogReportsNoSuccessWhenTheServerRefuses() {
        Store.Photo p = photo("2024-05-02 10:00:00", "笑脸");
        ActivityPhotoDetail activity = openDetail(p);
        Dialog dialog = ShadowDialog.getLatestDialog();
        AppTestSupport.waitFor(() -> ((PtTagListView) dialog.findViewById(R.id.exist_tag_view)).getChildCount() == 1);
        synchronized (store) {
            // The photo is deleted after the dialog has loaded, so the save is refused by the
            // server.
            p.deleted = true;
        }
        ((EditText) dialog.findViewById(R.id.etx_tag)).setText("生日");
        dialog.findViewById(R.id.positiveButton).performClick();
        AppTestSupport.waitFor(() -> "照片不存在或已被删除".equals(ShadowToast.getTextOfLatestToast()));
        // On refusal, neither the label nor the photo's stored tags change.
        assertEquals("标签 1", ((TextView) activity.findViewById(R.id.tag_tv)).getText().toString());
        assertEquals(Arrays.asList("笑脸"), names(p.tags));
    }

    @Test
    public void onlyMyOwnTagsOrAnAdminsMayBeRemoved() {
        Store.User other;
        synchronized (store) {
            other = store.addUser(String.valueOf(MOBILE.incrementAndGet()), "pw123456", "爸");
            store.addRelation(baby.id, other.uid, "爸爸", false);
            // The other user joins as a non-admin relation, and the signed-in user's own relation
            // loses admin rights.
            store.relation(baby.id, user.uid).admin = false;
        }
        Store.Photo mine = photo("2024-05-02 10:00:00", "笑脸");
        Store.Photo theirs = photo("2024-05-01 10:00:00");
        mark(theirs, other, "笑脸");
        Activity remove = open(ActivityTagAlbumPhotoRemove.class, "tag_name", "笑脸");
        GridView grid = grid(remove, R.id.gv_photolist);
        AppTestSupport.waitFor(() -> grid.getAdapter().getCount() == 3);
        click(grid, 0);
        click(grid, 1);
        remove.findViewById(R.id.btn_remove).performClick();
        AppTestSupport.waitFor(() -> "只能移除自己添加的标签".equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(remove.isFinishing());
        assertEquals(Arrays.asList("笑脸"), names(mine.tags));
        // When the pick includes a mark owned by someone else, the whole removal is refused. The
        // user's own mark on `mine` stays too, and the screen stays open.
        assertEquals(Arrays.asList("笑脸"), names(theirs.tags));
    }

    @Test
    public void aTagNameIsTakenOnceAndAnEmptyPickSendsNothing() {
        userTag("出游");
        ActivityTagManager manager = Robolectric.buildActivity(ActivityTagManager.class).setup().get();
        AppTestSupport.waitFor(() -> ((PtTagListView) manager.findViewById(R.id.tagview)).getChildCount() == 1);
        manager.findViewById(R.id.right_btn).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.etx_tag)).setText("出游");
        dialog.findViewById(R.id.negativeButton).performClick();
        AppTestSupport.waitFor(() -> "标签已存在".equals(ShadowToast.getTextOfLatestToast()));
        // A duplicate name starts no screen and adds no tag.
        assertNull(shadowOf(manager).getNextStartedActivity());
        assertEquals(Arrays.asList("出游"), userTags());

        Activity add = open(ActivityTagAlbumPhotoAdd.class, "tag_name", "出游");
        add.findViewById(R.id.btn_add).performClick();
        // With nothing picked, the toast is shown at once and the add screen stays open.
        assertEquals("您还没有选择照片哦", ShadowToast.getTextOfLatestToast());
        assertFalse(add.isFinishing());
    }

    @Test
    public void tagAlbumsLoadAgainAfterAFailedPageAndAfterARefreshOverAPageOnItsWay() {
        for (int i = 0; i < 22; i++) {
            userTag("标签" + i);
        }
        synchronized (store) {
            // The first load of the tag album list answers 503.
            store.down.put("/tag/tag/tagAlbumList", 503);
        }
        ActivityTagAlbum activity = Robolectric.buildActivity(ActivityTagAlbum.class).setup().get();
        PullToRefreshGridView pull = activity.findViewById(R.id.gv_album);
        // Waits until ReplacementServer.isQuiet(300) holds before letting the endpoint answer
        // again.
        AppTestSupport.waitFor(() -> ReplacementServer.isQuiet(300));
        synchronized (store) {
            store.down.remove("/tag/tag/tagAlbumList");
        }
        AppTestSupport.pullDown(pull);
        GridView grid = pull.getRefreshableView();
        // After a pull-down, the first page fills the grid with 21 cells.
        AppTestSupport.waitFor(() -> grid.getAdapter().getCount() == 21);

        // The server answers the next page only after the user has pulled down for a refresh.
        synchronized (store) {
            // The store lock is held while scrolling to the end and pulling down, so both the
            // next-page request and the refresh request are sent while the server cannot yet
            // answer.
            AppTestSupport.scrollToEnd(grid);
            AppTestSupport.pullDown(pull);
        }
        AppTestSupport.waitFor(() -> ReplacementServer.isQuiet(300));
        // Once the server is quiet, the grid still holds 21 cells and shows the first tag again.
        // The next-page answer that comes in after the refresh is not added to the list.
        assertEquals(21, grid.getAdapter().getCount());
        assertTrue(AppTestSupport.screenText(activity).contains("TextView: 标签0\n"));
    }

    @Test
    public void photosOfATagLoadAgainAfterAnEmptyAnswerAndAfterARefreshOverAPageOnItsWay() {
        for (int i = 0; i < 22; i++) {
            photo(String.format("2024-05-01 10:%02d:00", i), "笑脸");
        }
        synchronized (store) {
            // A 200 here makes the photo list answer empty, in place of a failure.
            store.down.put("/tag/tag/tagPhotoList", 200);
        }
        Activity activity = open(ActivityTagAlbumPhotoList.class, "tag_name", "笑脸");
        PullToRefreshGridView pull = activity.findViewById(R.id.gv_photolist);
        AppTestSupport.waitFor(() -> ReplacementServer.isQuiet(300));
        synchronized (store) {
            store.down.remove("/tag/tag/tagPhotoList");
        }
        AppTestSupport.pullDown(pull);
        GridView grid = pull.getRefreshableView();
        // A refresh after the empty answer loads the first page of 20 photos.
        AppTestSupport.waitFor(() -> grid.getAdapter().getCount() == 20);

        synchronized (store) {
            AppTestSupport.scrollToEnd(grid);
            AppTestSupport.pullDown(pull);
        }
        AppTestSupport.waitFor(() -> ReplacementServer.isQuiet(300));
        // As with the tag albums, a next-page answer that arrives after a refresh leaves the count
        // at one page.
        assertEquals(20, grid.getAdapter().getCount());
    }

    @Test
    public void theRemoveScreenLoadsAgainAfterAFailedPageWhenPhotosAreAddedToItsTag() {
        photo("2024-05-02 10:00:00", "笑脸");
        photo("2024-05-01 10:00:00");
        synchronized (store) {
            // The remove screen's first load answers 503.
            store.down.put("/tag/tag/delTagPhotoList", 503);
        }
        Activity remove = open(ActivityTagAlbumPhotoRemove.class, "tag_name", "笑脸");
        GridView grid = grid(remove, R.id.gv_photolist);
        AppTestSupport.waitFor(() -> ReplacementServer.isQuiet(300));
        synchronized (store) {
            store.down.remove("/tag/tag/delTagPhotoList");
        }
        // After the failed load, position 0 opens the add screen.
        click(grid, 0);
        Activity add = AppTestSupport.startNext(remove);
        GridView photos = add.findViewById(R.id.asset_grid);
        AppTestSupport.waitFor(() -> itemCells(photos).size() == 2);
        click(photos, itemCells(photos).get(1));
        add.findViewById(R.id.btn_add).performClick();
        // Adding a photo to the tag makes the remove screen load again, and it grows to three
        // cells.
        AppTestSupport.waitFor(() -> grid.getAdapter().getCount() == 3);
    }

    /**
     * Opens the detail screen for this one photo with no position extra. Once the tag label shows
     * a count, it opens the tag dialog and leaves it as the latest dialog.
     */
    private ActivityPhotoDetail openDetail(Store.Photo p) {
        Bundle extras = new Bundle();
        extras.putStringArrayList("ids", new ArrayList<>(Arrays.asList(String.valueOf(p.id))));
        ActivityPhotoDetail activity = Robolectric.buildActivity(ActivityPhotoDetail.class,
                new Intent().putExtras(extras)).setup().get();
        TextView tagText = activity.findViewById(R.id.tag_tv);
        AppTestSupport.waitFor(() -> tagText.getText().toString().startsWith("标签 "));
        activity.findViewById(R.id.tag_layout).performClick();
        return activity;
    }

    /** The first view with this id that the user can see, or null. */
    private static View shown(Activity activity, int id) {
        List<View> views = new ArrayList<>();
        collect(activity.getWindow().getDecorView(), id, views);
        return views.isEmpty() ? null : views.get(0);
    }

    private static void collect(View view, int id, List<View> out) {
        // A view that is not visible is skipped together with its whole subtree, so a visible
        // child of a hidden parent is never returned.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view.getId() == id) {
            out.add(view);
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                collect(group.getChildAt(i), id, out);
            }
        }
    }

    /**
     * Builds the activity with a single string extra.
     */
    private Activity open(Class<? extends Activity> type, String key, String value) {
        return Robolectric.buildActivity(type, new Intent().putExtra(key, value)).setup().get();
    }

    private static GridView grid(Activity activity, int id) {
        return ((PullToRefreshGridView) activity.findViewById(id)).getRefreshableView();
    }

    private static void click(AdapterView<?> grid, int position) {
        // The click passes no view, only the position and the adapter's item id for it.
        grid.performItemClick(null, position, grid.getAdapter().getItemId(position));
    }

    /** Grid positions of the photo cells, leaving out the date headers and fillers. */
    private static List<Integer> itemCells(GridView grid) {
        List<Integer> cells = new ArrayList<>();
        // The adapter check sits in the loop condition, so before an adapter is set the method
        // returns an empty list and the callers' waits keep polling.
        for (int i = 0; grid.getAdapter() != null && i < grid.getAdapter().getCount(); i++) {
            // Date headers and fillers hold null items, so only the non-null positions are kept.
            if (grid.getAdapter().getItem(i) != null) {
                cells.add(i);
            }
        }
        return cells;
    }

    private Store.Photo photo(String shootTime, String... tags) {
        Store.Photo p = new Store.Photo();
        synchronized (store) {
            p.id = store.nextId();
            p.babyId = baby.id;
            p.uid = user.uid;
            // The album is looked up by the date part of the shoot time, for example "2024-05-02"
            // from "2024-05-02 10:00:00".
            p.albumId = store.album(baby.id, user.uid, shootTime.substring(0, 10)).id;
            // The file bytes include the new id, so each photo gets its own file.
            p.sha1 = store.putFile(("photo " + p.id).getBytes(), "jpg");
            p.shootTime = shootTime;
            store.photos.put(p.id, p);
            store.touch(store.albums.get(p.albumId));
        }
        for (String tag : tags) {
            // Each tag is added as a mark owned by this user, and as a user tag the first time its
            // name appears.
            mark(p, user, tag);
            if (!userTags().contains(tag)) {
                userTag(tag);
            }
        }
        return p;
    }

    private void mark(Store.Photo p, Store.User owner, String name) {
        synchronized (store) {
            Store.Mark m = new Store.Mark();
            m.id = store.nextId();
            m.owner = owner.uid;
            m.name = name;
            p.tags.add(m);
        }
    }

    private void userTag(String name) {
        synchronized (store) {
            Store.Tag t = new Store.Tag();
            t.id = store.nextId();
            t.uid = user.uid;
            t.name = name;
            store.tags.put(t.id, t);
        }
    }

    private List<String> userTags() {
        synchronized (store) {
            List<String> names = new ArrayList<>();
            // Keeps only the signed-in user's tags, in the order the Store's map returns them.
            store.tags.values().stream().filter(t -> t.uid == user.uid).forEach(t -> names.add(t.name));
            return names;
        }
    }

    private List<String> names(List<Store.Mark> marks) {
        // The marks are read under the store lock, like every other read and write of Store
        // objects here.
        synchronized (store) {
            List<String> names = new ArrayList<>();
            marks.forEach(m -> names.add(m.name));
            return names;
        }
    }
}
