/*
 * Robolectric tests that drive the baby-profile screens through real clicks against
 * ReplacementServer, then read its Store directly to check the result. They cover adding a baby
 * from an empty home, editing from the home avatar, an admin removing a family member, unfollowing
 * babies down to none, form refusals, and a camera shot passed on to cropping. Each test logs in
 * with the HomeJobsTest helpers, follows each launched screen with AppTestSupport.startNext, and
 * waits for the asynchronous outcome. Only then does it check the store, inside a block
 * synchronized on it.
 */
package com.dratavia.album.child;

import static com.dratavia.album.main.HomeJobsTest.baby;
import static com.dratavia.album.main.HomeJobsTest.login;
import static com.dratavia.album.main.HomeJobsTest.startHome;
import static com.dratavia.album.main.HomeJobsTest.user;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.provider.MediaStore;
import android.view.View;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.dratavia.album.AppTestSupport;
import com.dratavia.album.R;
import com.dratavia.album.album.ActivityAlbumPhotoSelect;
import com.dratavia.album.child.bean.RelationItem;
import com.dratavia.album.crop.ActivityCropImage;
import com.dratavia.album.main.ActivityAlbumHome;
import com.dratavia.album.main.ActivityInviteFamilySelectPattern;
import com.dratavia.album.album.UploadJobsTest;
import com.dratavia.album.util.BabyInfoUtil;
import com.dratavia.album.util.CommonUtils;
import com.dratavia.album.widget.pulltozoomview.PullToZoomListViewEx;

import albumserver.ReplacementServer;
import albumserver.Store;

import java.awt.Color;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class BabyJobsTest {

    /**
     * The server's live store, shared with the server side; every read or write here holds its
     * monitor.
     */
    private Store store;

    @Before
    public void setUp() {
        // The app state is reset before the server starts, and the store is fetched only after the
        // start, so each test sees a fresh server's store.
        AppTestSupport.resetAppState();
        AppTestSupport.startServer();
        store = ReplacementServer.store();
    }

    /** Clicks the list row whose relation name is {@code name}, as a user picks a relation. */
    private static void pickRelation(Activity select, String name) {
        ListView list = select.findViewById(R.id.list_view);
        // Rows that are not RelationItem are skipped, so a list mixing row types is still searched
        // safely.
        ListAdapter adapter = list.getAdapter();
        for (int i = 0; i < adapter.getCount(); i++) {
            if (adapter.getItem(i) instanceof RelationItem && name.equals(((RelationItem) adapter.getItem(i)).getName())) {
                // Clicks with a null view, passing the row index as both position and id.
                list.performItemClick(null, i, i);
                return;
            }
        }
        // Reached only when no row has that name, which fails the test with the missing name.
        throw new AssertionError("no relation " + name);
    }

    private static void confirmLatestDialog() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        // In these confirmation dialogs the negative button carries out the action; the tests
        // expect the removal or unfollow to happen after it.
        dialog.findViewById(R.id.negativeButton).performClick();
    }

    @Test
    public void addBabyFromTheNoBabyHomeCreatesItOnTheServerAndSwitchesHomeToIt() throws IOException {
        Store.User u = login(store);
        ActivityAlbumHome home = startHome();
        AppTestSupport.waitFor(() -> true);
        View addBaby = home.findViewById(R.id.empty_add_baby_btn);
        // A freshly logged-in user has no babies, so home shows the empty-state add button.
        assertTrue(addBaby.isShown());

        addBaby.performClick();
        Activity add = AppTestSupport.startNext(home);
        ((EditText) add.findViewById(R.id.nick_name)).setText("豆豆");
        ((TextView) add.findViewById(R.id.birthday)).setText("2015-02-03");
        add.findViewById(R.id.sex_girl).performClick();
        // Writes a 40x30 JPEG into the add screen's cache dir to stand as the picked image.
        File picked = new File(add.getCacheDir(), "picked.jpg");
        try (FileOutputStream out = new FileOutputStream(picked)) {
            Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        Intent crop = new Intent().putExtra("photo_path", picked.getPath());
        // The crop screen is built on its own with photo_path and confirmed; later the new baby's
        // avatar is expected to end in .jpg.
        Robolectric.buildActivity(ActivityCropImage.class, crop).setup().get().findViewById(R.id.right_btn).performClick();
        add.findViewById(R.id.relation).performClick();
        pickRelation(AppTestSupport.startNext(add), "爸爸");
        assertEquals("爸爸", ((TextView) add.findViewById(R.id.relation)).getText().toString());
        add.findViewById(R.id.done).performClick();

        AppTestSupport.waitFor(add::isFinishing);
        Store.Baby b;
        synchronized (store) {
            // The current baby id is stored as a string, so it is parsed to a Long to key the
            // store's map; it must already point at the new baby.
            b = store.babies.get(Long.valueOf(BabyInfoUtil.getCurBabyId()));
            assertEquals("豆豆", b.name);
            assertEquals("2015-02-03", b.birthday);
            // The sex_girl choice is stored as "F"; the edit test shows sex_boy as "M".
            assertEquals("F", b.sex);
            assertTrue(b.avatar.endsWith(".jpg"));
            // The creator becomes an admin with the relation picked in the form.
            assertTrue(store.relation(b.id, u.uid).admin);
            assertEquals("爸爸", store.relation(b.id, u.uid).name);
        }
        // Saving a new baby goes on to the photo-select screen.
        assertEquals(ActivityAlbumPhotoSelect.class.getName(),
                shadowOf(add).getNextStartedActivity().getComponent().getClassName());
        TextView name = home.findViewById(R.id.home_page_header_name_tv);
        AppTestSupport.waitFor(() -> "豆豆".equals(name.getText().toString()));
        // Once home has switched to the new baby, the empty-state button is gone from the view
        // tree.
        assertNull(home.findViewById(R.id.empty_add_baby_btn));
    }

    @Test
    public void editBabyFromTheHomeAvatarSavesItAndUpdatesTheHeader() {
        Store.User u = login(store);
        Store.Baby b = baby(store, u, "小米", "妈妈");
        BabyInfoUtil.saveCurBabyId(String.valueOf(b.id));
        ActivityAlbumHome home = startHome();
        TextView name = home.findViewById(R.id.home_page_header_name_tv);
        AppTestSupport.waitFor(() -> "小米".equals(name.getText().toString()));

        home.findViewById(R.id.home_page_header_icon_iv).performClick();
        Activity detail = AppTestSupport.startNext(home);
        EditText nick = detail.findViewById(R.id.nick_name);
        assertEquals("小米", nick.getText().toString());
        // The birthday comes from the baby helper, which this test does not set.
        assertEquals("2014-03-01", ((TextView) detail.findViewById(R.id.birthday)).getText().toString());
        nick.setText("大米");
        detail.findViewById(R.id.sex_boy).performClick();
        detail.findViewById(R.id.relation).performClick();
        pickRelation(AppTestSupport.startNext(detail), "姑姑");
        detail.findViewById(R.id.done).performClick();

        AppTestSupport.waitFor(detail::isFinishing);
        // The success toast appears once the detail screen has finished.
        assertEquals("修改成功", ShadowToast.getTextOfLatestToast());
        synchronized (store) {
            assertEquals("大米", b.name);
            assertEquals("M", b.sex);
            assertEquals("姑姑", store.relation(b.id, u.uid).name);
        }
        AppTestSupport.waitFor(() -> "大米".equals(name.getText().toString()));
        // The locally cached relation is updated too, not only the server record.
        assertEquals("姑姑", BabyInfoUtil.getRelationShipWithCurBaby());
    }

    @Test
    public void familyAdminRemovesAMemberWhoThenShowsAsNotConnected() {
        Store.User mum = login(store);
        Store.Baby b = baby(store, mum, "小米", "妈妈");
        Store.User dad = user(store);
        Store.User grandma = user(store);
        synchronized (store) {
            // Both extra members are added without admin rights, so the logged-in mum is the only
            // admin.
            store.addRelation(b.id, dad.uid, "爸爸", false);
            store.addRelation(b.id, grandma.uid, "奶奶", false);
        }
        BabyInfoUtil.saveCurBabyId(String.valueOf(b.id));
        BabyInfoUtil.saveCurBabyName("小米");
        ActivityAlbumHome home = startHome();
        AppTestSupport.waitFor(() -> home.findViewById(R.id.relation_content) != null);
        home.findViewById(R.id.relation_content).performClick();
        Activity family = AppTestSupport.startNext(home);
        GridView grid = family.findViewById(R.id.grid_view);
        AppTestSupport.waitFor(() -> grid.getAdapter() != null);
        // The grid holds a single entry, while the father is shown in his own father_view.
        assertEquals(1, grid.getAdapter().getCount());

        View father = family.findViewById(R.id.father_view);
        // A long click on the father's view asks for confirmation before removal.
        father.performLongClick();
        confirmLatestDialog();
        AppTestSupport.waitFor(() -> ShadowToast.showedToast("已移除爸爸"));
        synchronized (store) {
            assertNull(store.relation(b.id, dad.uid));
            assertNotNull(store.relation(b.id, grandma.uid));
            // Only the father's relation is gone, and his first recorded push must contain
            // "type":4.
            assertTrue(store.pushes.get(dad.uid).get(0).contains("\"type\":4"));
        }
        // After removal the father view gets a click listener, and clicking it opens the
        // invite-family screen.
        AppTestSupport.waitFor(() -> father.hasOnClickListeners());
        father.performClick();
        assertEquals(ActivityInviteFamilySelectPattern.class.getName(),
                shadowOf(family).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void unfollowingBabiesDownToTheLastLeavesHomeWithNoBaby() {
        Store.User u = login(store);
        Store.Baby first = baby(store, u, "小米", "妈妈");
        Store.Baby second = baby(store, u, "豆豆", "妈妈");
        BabyInfoUtil.saveCurBabyId(String.valueOf(first.id));
        ActivityAlbumHome home = startHome();
        AppTestSupport.waitFor(() -> true);
        home.findViewById(R.id.left_menu_setting_tv).performClick();
        Activity settings = AppTestSupport.startNext(home);
        settings.findViewById(R.id.set_layout_baby_manager).performClick();
        Activity manager = AppTestSupport.startNext(settings);
        ListView list = manager.findViewById(R.id.list_child);
        // Three rows means the two babies plus the add-button footer.
        AppTestSupport.waitFor(() -> list.getAdapter().getCount() == 3);
        // The add-button footer row, touched beside its buttons, opens nothing.
        list.performItemClick(null, 2, 0);
        // Returns false, so the long click on the footer is not consumed.
        assertFalse(list.getOnItemLongClickListener().onItemLongClick(list, null, 2, 0));
        assertNull(shadowOf(manager).getNextStartedActivity());

        // Row 0 is the current baby; unfollowing it should move home to the remaining one.
        list.getOnItemLongClickListener().onItemLongClick(list, null, 0, 0);
        confirmLatestDialog();
        AppTestSupport.waitFor(() -> list.getAdapter().getCount() == 2);
        TextView name = home.findViewById(R.id.home_page_header_name_tv);
        // The test also waits until ReplacementServer.isQuiet(300) holds before checking the
        // stored current id.
        AppTestSupport.waitFor(() -> "豆豆".equals(name.getText().toString()) && ReplacementServer.isQuiet(300));
        assertEquals(String.valueOf(second.id), BabyInfoUtil.getCurBabyId());

        list.getOnItemLongClickListener().onItemLongClick(list, null, 0, 0);
        confirmLatestDialog();
        // Only the footer row is left once the last baby is unfollowed.
        AppTestSupport.waitFor(() -> list.getAdapter().getCount() == 1);
        assertEquals("已取消关注", ShadowToast.getTextOfLatestToast());
        synchronized (store) {
            assertTrue(store.relationsOf(u.uid).isEmpty());
        }
        // With no baby left, the current id becomes "-1".
        assertEquals("-1", BabyInfoUtil.getCurBabyId());
        AppTestSupport.waitFor(() -> home.findViewById(R.id.empty_add_baby_btn) != null);
        // Home stays open in its empty state and keeps exactly one footer view on its list.
        assertFalse(home.isFinishing());
        assertEquals(1, ((PullToZoomListViewEx) home.findViewById(R.id.listview)).getPullRootView().getFooterViewsCount());
        // No log under the "Event" tag may carry an exception; the message names any that does.
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("Event")) {
            assertNull(item.msg, item.throwable);
        }
    }

    @Test
    public void babyFormsRefuseMissingFieldsAndEditsBeyondTheMembersRights() {
        Store.User mum = user(store);
        Store.Baby b = baby(store, mum, "小米", "妈妈");
        // The baby is created by mum and dad logs in, so the edits below come from a non-admin
        // member.
        Store.User dad = login(store);
        synchronized (store) {
            store.addRelation(b.id, dad.uid, "爸爸", false);
        }
        Activity add = Robolectric.buildActivity(ActivityChildAdd.class).setup().get();
        // Both refusals happen in the form itself: a missing nickname is reported first, then a
        // missing relation.
        add.findViewById(R.id.done).performClick();
        assertEquals("请输入宝宝昵称", ShadowToast.getTextOfLatestToast());
        ((EditText) add.findViewById(R.id.nick_name)).setText("豆豆");
        add.findViewById(R.id.done).performClick();
        assertEquals("请选择与宝宝的关系", ShadowToast.getTextOfLatestToast());

        Intent intent = new Intent().putExtra("baby_id", String.valueOf(b.id));
        Activity detail = Robolectric.buildActivity(ActivityChildDetail.class, intent).setup().get();
        EditText nick = detail.findViewById(R.id.nick_name);
        AppTestSupport.waitFor(() -> "小米".equals(nick.getText().toString()));
        nick.setText("大米");
        detail.findViewById(R.id.done).performClick();
        // The server refuses the name change because dad is not an admin.
        AppTestSupport.waitFor(() -> ShadowToast.showedToast("只有管理员可以修改宝宝资料"));
        nick.setText("小米");
        detail.findViewById(R.id.relation).performClick();
        // Mum already holds this relation for the baby, so this change is refused as well.
        pickRelation(AppTestSupport.startNext(detail), "妈妈");
        detail.findViewById(R.id.done).performClick();
        AppTestSupport.waitFor(() -> ShadowToast.showedToast("小米的妈妈已经加入了"));
        synchronized (store) {
            // After both refusals the store is unchanged, dad still has just one relation, and the
            // detail screen stays open.
            assertEquals("小米", b.name);
            assertEquals("爸爸", store.relation(b.id, dad.uid).name);
            assertEquals(1, store.relationsOf(dad.uid).size());
        }
        assertFalse(detail.isFinishing());
    }

    @Test
    public void aCameraShotForTheBabysPhotoIsMovedIntoTheAppsFolderAndCropped() throws Exception {
        login(store);
        // Registers the UploadJobsTest media provider under MediaStore.AUTHORITY and installs a
        // camera so the capture intent can be handled.
        Robolectric.setupContentProvider(UploadJobsTest.MediaProvider.class, MediaStore.AUTHORITY);
        UploadJobsTest.installCamera();
        Activity add = Robolectric.buildActivity(ActivityChildAdd.class).setup().get();
        // A result the screen did not ask for, before any shot, changes nothing.
        ReflectionHelpers.callInstanceMethod(add, "onActivityResult", ReflectionHelpers.ClassParameter.from(int.class, 99),
                ReflectionHelpers.ClassParameter.from(int.class, Activity.RESULT_CANCELED),
                ReflectionHelpers.ClassParameter.from(Intent.class, null));
        add.findViewById(R.id.child_icon).performClick();
        // Picking the camera option starts the capture for a result, which is read back as the
        // capture intent.
        ShadowDialog.getLatestDialog().findViewById(R.id.camera_ll).performClick();
        Intent capture = shadowOf(add).getNextStartedActivityForResult().intent;
        File shot = UploadJobsTest.takePhoto("DCIM/Camera", "IMG_7.jpg", Color.RED, "2025:05:01 10:00:00");
        // The shot is returned as the capture result, which should move the file and then start
        // cropping.
        shadowOf(add).receiveResult(capture, Activity.RESULT_OK, UploadJobsTest.cameraShot(shot));
        Intent crop = shadowOf(add).getNextStartedActivity();
        assertEquals(ActivityCropImage.class.getName(), crop.getComponent().getClassName());
        // The shot keeps its file name in the app's output media folder, and the crop screen is
        // given that moved path, which must exist.
        File moved = new File(CommonUtils.getOutputMediaDir(), shot.getName());
        assertEquals(moved.getPath(), crop.getStringExtra("photo_path"));
        assertTrue(moved.exists());
    }
}
