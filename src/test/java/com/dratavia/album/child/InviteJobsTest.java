/*
 * Drives the relation-choosing, family-inviting and invitation-joining screens end to end against
 * an in-process replacement server, whose store each test seeds and then inspects. Each test logs
 * in a fresh user, creates a baby through the store, mirrors it into the app's saved current-baby
 * state, and then clicks real views, following started activities with AppTestSupport.startNext.
 * The helpers at the bottom fake what Robolectric lacks: a contacts cursor, a camera preview frame
 * holding a QR code, and a luminance array for decoding the QR bitmap that the invite screen
 * shows. The store is read and written only under its own lock, since the app's requests finish
 * asynchronously and are awaited with waitFor.
 */
package com.dratavia.album.child;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.hardware.Camera;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import albumserver.ReplacementServer;
import albumserver.Store;

import com.dratavia.album.AppTestSupport;
import com.dratavia.album.R;
import com.dratavia.album.child.bean.RelationItem;
import com.dratavia.album.main.ActivityAlbumHome;
import com.dratavia.album.main.ActivityInviteFamilyBySms;
import com.dratavia.album.main.ActivityInviteFamilySelectPattern;
import com.dratavia.album.main.view.BabyHeaderIconView;
import com.dratavia.album.util.BabyInfoUtil;
import com.dratavia.album.util.UserUtil;
import com.dratavia.album.zbar.CaptureActivity;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.tencent.connect.share.QzoneShare;
import com.tencent.mm.sdk.openapi.WXAPIFactory;
import com.tencent.mm.sdk.openapi.WXAppExtendObject;
import com.tencent.tauth.Tencent;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.BaseCursor;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;
import java.util.Collections;
import java.util.Map;

/** J22 choose a relationship, J23 invite family, J24 join a baby by its invitation's QR code. */
@RunWith(RobolectricTestRunner.class)
public class InviteJobsTest {

    /**
     * Starts at an 11-digit number beginning 137 plus up to 9,999,999 from the clock, e.g.
     * 13700000000 + 1234567 = 13701234567; every use post-increments it, so each user and contact
     * number made in this class is distinct.
     */
    private static long nextMobile = 13700000000L + System.nanoTime() % 10000000L;

    private Store store;

    @Before
    public void setUp() {
        // App state is reset before the server starts so that no saved login or current baby leaks
        // in from an earlier test.
        AppTestSupport.resetAppState();
        AppTestSupport.startServer();
        store = ReplacementServer.store();
    }

    @Test
    public void childAddModePicksAListedOrACustomRelation() {
        login();
        // With no extras the picker runs in add mode, where a pick is written back into this
        // screen's relation field instead of opening an invite.
        ActivityChildAdd add = Robolectric.buildActivity(ActivityChildAdd.class).setup().get();
        add.findViewById(R.id.relation).performClick();
        Activity select = AppTestSupport.startNext(add);
        tapRelation(select, "爸爸");
        assertEquals("爸爸", ((TextView) add.findViewById(R.id.relation)).getText().toString());
        assertTrue(select.isFinishing());

        add.findViewById(R.id.relation).performClick();
        select = AppTestSupport.startNext(add);
        // Reopening the picker marks the relation picked last time with rp_status "1".
        assertEquals("1", relation(select, "爸爸").getRp_status());
        tapCustom(select);
        Activity custom = AppTestSupport.startNext(select);
        ((EditText) custom.findViewById(R.id.relation_content)).setText("干妈");
        custom.findViewById(R.id.done).performClick();
        assertEquals("干妈", ((TextView) add.findViewById(R.id.relation)).getText().toString());
        // Finishing the custom-relation screen also closes the picker beneath it, so the user
        // lands straight back on the add screen.
        assertTrue(custom.isFinishing() && select.isFinishing());
    }

    @Test
    public void inviteModeListsTheBabysRelationsAndOpensTheInviteWays() {
        Store.Baby baby = babyOf(login(), "妈妈");
        member(baby, "爸爸");
        Bundle extras = new Bundle();
        // isInvited switches the picker into invite mode, where it loads the current baby's
        // existing relations from the server instead of only listing choices.
        extras.putBoolean("isInvited", true);
        Activity select = start(ActivityChildSelectRelation.class, extras);
        // relation() returns null until the adapter is loaded, so it doubles as the wait condition
        // for the asynchronous list.
        AppTestSupport.waitFor(() -> relation(select, "奶奶") != null);
        // 爸爸 was added through member(), so it is reported as taken ("1"), while the untaken 奶奶
        // reports "0".
        assertEquals("1", relation(select, "爸爸").getRp_status());
        assertEquals("0", relation(select, "奶奶").getRp_status());
        assertTrue(AppTestSupport.screenText(select).contains("邀请家人一起见证" + baby.name + "的成长吧"));

        tapRelation(select, "爸爸");
        assertEquals("这位亲属已经加入宝宝亲属大军", ShadowToast.getTextOfLatestToast());
        // A taken relation gives only a toast and starts nothing.
        assertNull(shadowOf(select).getNextStartedActivity());
        tapRelation(select, "奶奶");
        Activity pattern = AppTestSupport.startNext(select);
        assertTrue(AppTestSupport.screenText(pattern).contains("奶奶," + baby.name + "已经在"));

        tapCustom(select);
        Activity custom = AppTestSupport.startNext(select);
        custom.findViewById(R.id.done).performClick();
        // An empty custom relation is refused locally with a toast, and the screen stays open for
        // the next attempt.
        assertEquals("请输入关系", ShadowToast.getTextOfLatestToast());
        ((EditText) custom.findViewById(R.id.relation_content)).setText("干爹");
        custom.findViewById(R.id.done).performClick();
        // In invite mode the custom screen opens the invite-way screen itself, rather than
        // returning to the picker as it does in add mode.
        pattern = AppTestSupport.startNext(custom);
        assertTrue(pattern instanceof ActivityInviteFamilySelectPattern);
        assertTrue(AppTestSupport.screenText(pattern).contains("干爹," + baby.name + "已经在"));
    }

    @Test
    public void inviteByWeChatQqAndQrCodeCarriesAStoredInvitation() throws Exception {
        Store.User me = login();
        Store.Baby baby = babyOf(me, "妈妈");
        Activity pattern = startPattern("外婆");
        // Cleared first so that the wait below can only be satisfied by the request this click
        // produces.
        WXAPIFactory.lastRequest = null;
        pattern.findViewById(R.id.ll_chat).performClick();
        AppTestSupport.waitFor(() -> WXAPIFactory.lastRequest != null);
        JSONObject ext = new JSONObject(((WXAppExtendObject) WXAPIFactory.lastRequest.message.mediaObject).extInfo);
        assertEquals("外婆", ext.getString("relationship"));
        // Each channel stores its own invitation, carrying the chosen relationship and a
        // channel-specific type value: "2" here, "4" for QQ, "5" for the QR code and "1" for SMS.
        assertInvitation(ext.getString("code"), baby, "外婆", "2");

        Tencent.lastShare = null;
        pattern.findViewById(R.id.ll_qq).performClick();
        AppTestSupport.waitFor(() -> Tencent.lastShare != null);
        String target = Tencent.lastShare.getString(QzoneShare.SHARE_TO_QQ_TARGET_URL);
        assertTrue(target, target.contains("relationship=%E5%A4%96%E5%A9%86"));
        // The numeric code is cut out of the share URL with a regex, and the stored invitation is
        // looked up under it.
        assertInvitation(target.replaceAll(".*code=(\\d+).*", "$1"), baby, "外婆", "4");

        pattern.findViewById(R.id.ll_scan).performClick();
        AppTestSupport.waitFor(() -> shadowOf(pattern).peekNextStartedActivity() != null);
        Activity qr = AppTestSupport.startNext(pattern);
        // Reads back the bitmap that the QR screen displays, so the test checks the picture itself
        // and not just the string it was built from.
        Bitmap code = ((BitmapDrawable) ((ImageView) qr.findViewById(R.id.image_qr_code)).getDrawable()).getBitmap();
        // The bitmap is turned into one luminance byte per pixel and decoded by the same frame
        // decoder the scanner uses.
        String shown = CaptureActivity.decodeFrame(luminance(code), code.getWidth(), code.getHeight());
        assertTrue(shown, shown.startsWith("http://photo.app.example/app.html?&baby_id=" + baby.id + "&code="));
        assertTrue(shown, shown.endsWith("&relationship=外婆"));
        assertInvitation(shown.replaceAll(".*code=(\\d+).*", "$1"), baby, "外婆", "5");

        // Inviting for a relation that is already taken still creates an invitation; only joining
        // checks for taken relations.
        member(baby, "爸爸");
        WXAPIFactory.lastRequest = null;
        startPattern("爸爸").findViewById(R.id.ll_chat).performClick();
        AppTestSupport.waitFor(() -> WXAPIFactory.lastRequest != null);
        ext = new JSONObject(((WXAppExtendObject) WXAPIFactory.lastRequest.message.mediaObject).extInfo);
        assertInvitation(ext.getString("code"), baby, "爸爸", "2");

        // The baby's icon fails to load: the invitation goes without a thumbnail.
        BabyInfoUtil.saveCurBabyIconUrl(Store.IMAGE_BASE + "missing.jpg");
        WXAPIFactory.lastRequest = null;
        startPattern("外公").findViewById(R.id.ll_chat).performClick();
        AppTestSupport.waitFor(() -> WXAPIFactory.lastRequest != null);
        // An icon that cannot be loaded leaves thumbData null rather than blocking the share.
        assertNull(WXAPIFactory.lastRequest.message.thumbData);

        // Removed from the family meanwhile: the server refuses and nothing is shared.
        synchronized (store) {
            // Removing the inviter's own relation makes the next invitation request fail on the
            // server.
            store.relations.remove(store.relation(baby.id, me.uid).id);
        }
        Activity refused = startPattern("外公");
        refused.findViewById(R.id.ll_scan).performClick();
        AppTestSupport.waitFor(() -> "宝宝不存在或您不是宝宝的家人".equals(ShadowToast.getTextOfLatestToast()));
        // The refusal arrives as a toast only, and no QR screen is started.
        assertNull(shadowOf(refused).getNextStartedActivity());
    }

    @Test
    public void inviteBySmsToAPickedContactSendsTheCode() {
        Store.Baby baby = babyOf(login(), "妈妈");
        Store.User dad = member(baby, "爸爸");
        // The same number is given to the contact below with a dash after its first three digits,
        // e.g. 13701234567 becomes "137-01234567"; the assertion on phone_num_tv shows that the
        // picker strips the dash.
        String fresh = String.valueOf(nextMobile++);
        // The dad's number is given a "+86 " prefix, yet the joined marker still appears on his
        // row, so matching against members ignores that prefix.
        contacts("爸爸", "+86 " + dad.mobile, "外公", fresh.substring(0, 3) + "-" + fresh.substring(3));
        Activity pattern = startPattern("外公");
        pattern.findViewById(R.id.ll_sms).performClick();
        Activity sms = AppTestSupport.startNext(pattern);
        sms.findViewById(R.id.phonebook).performClick();
        Activity picker = AppTestSupport.startNext(sms);
        ListView list = picker.findViewById(R.id.country_lvcountry);
        // The joined markers are filled in asynchronously, so the test waits for the first row
        // before checking the second.
        AppTestSupport.waitFor(() -> row(list, 0).findViewById(R.id.joined).getVisibility() == View.VISIBLE);
        assertEquals(View.INVISIBLE, row(list, 1).findViewById(R.id.joined).getVisibility());

        list.performItemClick(row(list, 0), 0, 0);
        // A contact who is already family gives a toast and keeps the picker open.
        assertEquals("TA已经加入了", ShadowToast.getTextOfLatestToast());
        list.performItemClick(row(list, 1), 1, 1);
        assertTrue(picker.isFinishing());
        assertEquals(fresh, ((TextView) sms.findViewById(R.id.phone_num_tv)).getText().toString());

        // The count is taken before sending, so the index sent afterwards points at this test's
        // message even if earlier tests sent others.
        int sent = store.sentSms.size();
        sms.findViewById(R.id.send).performClick();
        // A successful send finishes the SMS screen and, as the next asserts show, the invite-way
        // screen under it as well.
        AppTestSupport.waitFor(sms::isFinishing);
        assertEquals("邀请成功!", ShadowToast.getTextOfLatestToast());
        assertTrue(pattern.isFinishing());
        synchronized (store) {
            String text = store.sentSms.get(sent);
            assertTrue(text, text.startsWith(fresh + " "));
            // The code is read back out of the message text after "邀请码：" and used as the key into
            // the stored invitations.
            Store.Invitation inv = store.invitations.get(text.replaceAll(".*邀请码：(\\d+).*", "$1"));
            assertEquals(fresh, inv.mobile);
            assertInvitation(inv.code, baby, "外公", "1");
        }
    }

    @Test
    public void scanningAnInvitationJoinsTheBabyShownOnHomeAndInTheDrawer() {
        Store.Baby baby = babyOf(login(), "妈妈");
        String code = invitation(baby, "外婆");
        // The second login switches the app to a new user who will join the first user's baby.
        Store.User me = login();
        // Saving "-1" as the current baby id puts home into its no-baby state, which is what
        // offers the scan button.
        BabyInfoUtil.saveCurBabyId("-1");
        ActivityAlbumHome home = Robolectric.buildActivity(ActivityAlbumHome.class).setup().get();
        assertTrue(AppTestSupport.screenText(home).contains("还没有宝宝"));
        scanFromHome(home, qrUrl(baby, code, "外婆"));

        // Joining is observed through the current baby id, which changes only once the join
        // response has been handled.
        AppTestSupport.waitFor(() -> String.valueOf(baby.id).equals(BabyInfoUtil.getCurBabyId()));
        assertEquals("您已成功加入" + baby.name + "的家庭", ShadowToast.getTextOfLatestToast());
        synchronized (store) {
            assertEquals("外婆", store.relation(baby.id, me.uid).name);
            // A successful join marks the invitation as used, so the same code cannot be used
            // again.
            assertTrue(store.invitations.get(code).used);
        }
        AppTestSupport.waitFor(() -> baby.name.equals(
                ((TextView) home.findViewById(R.id.home_page_header_name_tv)).getText().toString()));
        ViewGroup drawer = home.findViewById(R.id.baby_header_icon_col_view);
        // The drawer is ready once it holds two child views, the first of which is the joined
        // baby's icon.
        AppTestSupport.waitFor(() -> drawer.getChildCount() == 2);
        assertEquals(baby.name, ((BabyHeaderIconView) drawer.getChildAt(0)).header_icon_name_tv.getText().toString());
        assertFalse(AppTestSupport.screenText(home).contains("还没有宝宝"));
    }

    @Test
    public void connectModeAsksForTheRelationAnInvitationLacks() {
        Store.Baby baby = babyOf(login(), "妈妈");
        // An empty relationship makes the scan ask for a relation before joining.
        String code = invitation(baby, "");
        Store.User me = login();
        BabyInfoUtil.saveCurBabyId("-1");
        ActivityAlbumHome home = Robolectric.buildActivity(ActivityAlbumHome.class).setup().get();
        // Backing out of the picker ends that join: a relation picked later for a new baby joins nothing.
        scanFromHome(home, qrUrl(baby, code, ""));
        // The started picker is built by hand from the intent home started, so that the test can
        // press back and then destroy it.
        ActivityController<?> left = Robolectric.buildActivity(ActivityChildSelectRelation.class,
                shadowOf(home).getNextStartedActivity()).setup();
        left.get().findViewById(R.id.back_btn).performClick();
        // Taking the picker through its lifecycle to destroy is what ends the pending join; the
        // add screen opened afterwards must not pick it up.
        left.pause().stop().destroy();
        ActivityChildAdd add = Robolectric.buildActivity(ActivityChildAdd.class).setup().get();
        add.findViewById(R.id.relation).performClick();
        tapRelation(AppTestSupport.startNext(add), "爸爸");
        // Waits until the server has been quiet for the span given by 300, so that a wrongly sent
        // join would already be in the store.
        AppTestSupport.waitFor(() -> ReplacementServer.isQuiet(300));
        synchronized (store) {
            assertNull(store.relation(baby.id, me.uid));
        }

        scanFromHome(home, qrUrl(baby, code, ""));
        // Scanning again opens a fresh picker, and this time a pick completes the join.
        Activity select = AppTestSupport.startNext(home);
        tapRelation(select, "舅舅");
        assertTrue(select.isFinishing());
        AppTestSupport.waitFor(() -> String.valueOf(baby.id).equals(BabyInfoUtil.getCurBabyId()));
        synchronized (store) {
            assertEquals("舅舅", store.relation(baby.id, me.uid).name);
        }
    }

    @Test
    public void aCodeTypedAgainAfterAWrongOneIsTheOneSent() {
        Store.Baby baby = babyOf(login(), "妈妈");
        String code = invitation(baby, "外婆");
        Store.User me = login();
        BabyInfoUtil.saveCurBabyId("-1");
        Activity connect = Robolectric.buildActivity(ActivityChildConnect.class).setup().get();
        EditText input = connect.findViewById(R.id.invitation_code);
        // Prefixing "1" makes a code the server does not know, which it rejects with the
        // invalid-or-used toast.
        input.setText("1" + code);
        connect.findViewById(R.id.connect_ok).performClick();
        AppTestSupport.waitFor(() -> "邀请码无效或已被使用".equals(ShadowToast.getTextOfLatestToast()));
        input.setText(code);
        connect.findViewById(R.id.connect_ok).performClick();
        // The join succeeds only if the second click sends the text as edited, not the code from
        // the first attempt.
        AppTestSupport.waitFor(() -> String.valueOf(baby.id).equals(BabyInfoUtil.getCurBabyId()));
        synchronized (store) {
            assertEquals("外婆", store.relation(baby.id, me.uid).name);
        }
    }

    @Test
    public void joiningRefusesUnreadableCodesUsedInvitationsAndTakenRelations() {
        Store.Baby baby = babyOf(login(), "妈妈");
        String used = invitation(baby, "外婆");
        // The creator already holds 妈妈, so this invitation is valid but asks for a taken relation.
        String taken = invitation(baby, "妈妈");
        synchronized (store) {
            store.invitations.get(used).used = true;
        }
        Store.User me = login();
        BabyInfoUtil.saveCurBabyId("-1");
        ActivityAlbumHome home = Robolectric.buildActivity(ActivityAlbumHome.class).setup().get();
        home.findViewById(R.id.empty_scan_baby_btn).performClick();
        Activity capture = AppTestSupport.startNext(home);
        scan(capture, "http://www.example.com/hello");
        // An unrecognised QR code leaves the scanner open and shows the raw text.
        assertFalse(capture.isFinishing());
        assertTrue(AppTestSupport.screenText(capture).contains("无法识别的二维码:\nhttp://www.example.com/hello"));

        scanFromHome(home, qrUrl(baby, used, "外婆"));
        AppTestSupport.waitFor(() -> "邀请码无效或已被使用".equals(ShadowToast.getTextOfLatestToast()));
        scanFromHome(home, qrUrl(baby, taken, "妈妈"));
        AppTestSupport.waitFor(() -> (baby.name + "的妈妈已经加入了").equals(ShadowToast.getTextOfLatestToast()));
        synchronized (store) {
            assertNull(store.relation(baby.id, me.uid));
            // A refusal for a taken relation leaves that invitation unused, so it can still be
            // used once the relation is free.
            assertFalse(store.invitations.get(taken).used);
        }
        // None of the refused scans changes the current baby.
        assertEquals("-1", BabyInfoUtil.getCurBabyId());
    }

    @Test
    public void smsInviteRefusesMalformedNumbersAndFamilyMembers() {
        Store.Baby baby = babyOf(login(), "妈妈");
        Store.User dad = member(baby, "爸爸");
        Bundle extras = new Bundle();
        extras.putString("relation", "爷爷");
        Activity sms = start(ActivityInviteFamilyBySms.class, extras);
        int sent = store.sentSms.size();
        TextView number = sms.findViewById(R.id.phone_num_tv);
        number.setText("12345");
        sms.findViewById(R.id.send).performClick();
        // The malformed number is refused synchronously, with no wait, so this check happens in
        // the app before any request is made.
        assertEquals("请输入正确的手机号!", ShadowToast.getTextOfLatestToast());
        number.setText(dad.mobile);
        sms.findViewById(R.id.send).performClick();
        // A member's number passes the local check and is refused by the server, which is why this
        // toast has to be awaited.
        AppTestSupport.waitFor(() -> "TA已经是宝宝的家人了".equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(sms.isFinishing());
        // Neither refusal leaves an SMS recorded in the store.
        assertEquals(sent, store.sentSms.size());
    }

    // helpers

    private Store.User login() {
        // Creates a user with the next unique mobile and writes its id, token and mobile into
        // UserUtil, so the app acts as that user; calling it again switches the app to a new user.
        Store.User u;
        String token;
        synchronized (store) {
            u = store.addUser(String.valueOf(nextMobile++), "123456", "");
            token = store.issueToken(u);
        }
        UserUtil.setUserId(String.valueOf(u.uid));
        UserUtil.setUserToken(token);
        UserUtil.setUserMobile(u.mobile);
        return u;
    }

    /** A baby the user created, made the current one as the app's home does. */
    private Store.Baby babyOf(Store.User u, String relation) {
        Store.Baby b;
        synchronized (store) {
            // The name embeds the creator's uid, so babies from different tests get different
            // names in screen-text checks.
            b = store.addBaby(u, "豆豆" + u.uid, "2024-05-01", "F", "", relation);
        }
        BabyInfoUtil.saveCurBabyId(String.valueOf(b.id));
        BabyInfoUtil.saveCurBabyName(b.name);
        // The default avatar is saved as the icon so that invite shares have a thumbnail to load;
        // one test replaces it with a missing image.
        BabyInfoUtil.saveCurBabyIconUrl(store.defaultAvatar);
        return b;
    }

    /**
     * Adds a second user already in the baby's family under the given relation, without logging
     * them in.
     */
    private Store.User member(Store.Baby b, String relation) {
        synchronized (store) {
            Store.User u = store.addUser(String.valueOf(nextMobile++), "123456", "");
            store.addRelation(b.id, u.uid, relation, false);
            return u;
        }
    }

    /**
     * Plants an invitation directly in the store, keyed by a fresh id, with the creator as inviter
     * and type "5", the value the QR-code path stores; an empty relation gives an invitation that
     * lacks one.
     */
    private String invitation(Store.Baby b, String relation) {
        synchronized (store) {
            Store.Invitation inv = new Store.Invitation();
            inv.code = String.valueOf(store.nextId());
            inv.babyId = b.id;
            inv.inviterUid = b.createUid;
            inv.relationship = relation;
            inv.type = "5";
            store.invitations.put(inv.code, inv);
            return inv.code;
        }
    }

    /**
     * Fails with a NullPointerException rather than an assertion error if no invitation is stored
     * under the code.
     */
    private void assertInvitation(String code, Store.Baby b, String relation, String type) {
        synchronized (store) {
            Store.Invitation inv = store.invitations.get(code);
            assertEquals(b.id, inv.babyId);
            assertEquals(relation, inv.relationship);
            assertEquals(type, inv.type);
        }
    }

    /**
     * The extras are copied into a plain intent and the activity is taken through setup, so it is
     * created, started and resumed before it is returned.
     */
    private static Activity start(Class<? extends Activity> type, Bundle extras) {
        Intent intent = new Intent().putExtras(extras);
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    private static Activity startPattern(String relation) {
        Bundle extras = new Bundle();
        extras.putString("relation", relation);
        return start(ActivityInviteFamilySelectPattern.class, extras);
    }

    /**
     * Returns the first adapter item whose name matches, or null when there is no adapter or no
     * such item yet.
     */
    private static RelationItem relation(Activity select, String name) {
        ListAdapter adapter = ((ListView) select.findViewById(R.id.list_view)).getAdapter();
        for (int i = 0; adapter != null && i < adapter.getCount(); i++) {
            Object item = adapter.getItem(i);
            if (item instanceof RelationItem && name.equals(((RelationItem) item).getName())) {
                return (RelationItem) item;
            }
        }
        return null;
    }

    private static void tapRelation(Activity select, String name) {
        ListView list = select.findViewById(R.id.list_view);
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // Items are compared by identity with the one relation() finds, so the first row with
            // that name is the one clicked.
            if (list.getAdapter().getItem(i) == relation(select, name)) {
                // A fresh row view is built for the position, because performItemClick needs a
                // view and the list may not have laid out its rows.
                list.performItemClick(list.getAdapter().getView(i, null, list), i, i);
                return;
            }
        }
        throw new AssertionError("no relation " + name);
    }

    /** Touches the "自定义..." row at the list's end. */
    private static void tapCustom(Activity select) {
        ListView list = select.findViewById(R.id.list_view);
        // Searches from the end and recognises the custom row by its name view being an EditText
        // rather than a TextView.
        for (int i = list.getAdapter().getCount() - 1; i >= 0; i--) {
            View name = list.getAdapter().getView(i, null, list).findViewById(R.id.name);
            if (name instanceof EditText) {
                // The row reacts to a touch release on its EditText rather than to an item click,
                // so an ACTION_UP event at (0,0) is dispatched to it.
                name.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 0, 0, 0));
                return;
            }
        }
        throw new AssertionError("no custom row");
    }

    /**
     * Builds the row view from the adapter with no recycled view, so its state reflects the
     * adapter's current data rather than what is on screen.
     */
    private static View row(ListView list, int position) {
        return list.getAdapter().getView(position, null, list);
    }

    /** The phone's contacts: name and number pairs. */
    private static void contacts(String... pairs) {
        // The pairs must alternate name and number; an odd count throws at pairs[i + 1].
        MatrixCursor rows = new MatrixCursor(new String[] {"display_name", "data1"});
        for (int i = 0; i < pairs.length; i += 2) {
            rows.addRow(new Object[] {pairs[i], pairs[i + 1]});
        }
        shadowOf(RuntimeEnvironment.getApplication().getContentResolver())
                .setCursor(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, new BaseCursor() {
                    @Override
                    public boolean moveToNext() {
                        return rows.moveToNext();
                    }

                    @Override
                    public String getString(int column) {
                        return rows.getString(column);
                    }

                    @Override
                    public void close() {
                        rows.close();
                    }
                });
    }

    /** Opens the scanner from the no-baby overlay of home and shows it the QR code of the text. */
    private static void scanFromHome(Activity home, String text) {
        home.findViewById(R.id.empty_scan_baby_btn).performClick();
        // The scanner is whatever activity home started from the scan button click.
        scan(AppTestSupport.startNext(home), text);
    }

    private static String qrUrl(Store.Baby b, String code, String relation) {
        // Builds the same URL shape the QR screen produces, which the scanner must recognise as an
        // invitation.
        return "http://photo.app.example/app.html?&baby_id=" + b.id + "&code=" + code + "&relationship=" + relation;
    }

    /** Shows the capture screen a preview frame (NV21) holding the QR code of the text. */
    private static void scan(Activity capture, String text) {
        Camera camera = Camera.open();
        Camera.Size size = camera.getParameters().getPreviewSize();
        // NV21 holds a full-size luminance plane followed by a half-size chroma plane, so a 4x2
        // preview needs 8 + 4 = 12 bytes.
        byte[] frame = new byte[size.width * size.height * 3 / 2];
        // 128 makes the chroma neutral; the loop below overwrites only the luminance plane, with 0
        // for dark modules and 255 for light ones.
        Arrays.fill(frame, (byte) 128);
        try {
            Map<EncodeHintType, Object> hints = Collections.singletonMap(EncodeHintType.CHARACTER_SET, "UTF-8");
            // The code is encoded at exactly the preview size, so each matrix cell maps to one
            // luminance byte; UTF-8 keeps the Chinese relationship intact.
            BitMatrix matrix = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, size.width, size.height, hints);
            for (int y = 0; y < size.height; y++) {
                for (int x = 0; x < size.width; x++) {
                    frame[y * size.width + x] = (byte) (matrix.get(x, y) ? 0 : 255);
                }
            }
        } catch (Exception e) {
            throw new AssertionError(e);
        }
        ((Camera.PreviewCallback) capture).onPreviewFrame(frame, camera);
        camera.release();
    }

    private static byte[] luminance(Bitmap bitmap) {
        int[] pixels = new int[bitmap.getWidth() * bitmap.getHeight()];
        bitmap.getPixels(pixels, 0, bitmap.getWidth(), 0, 0, bitmap.getWidth(), bitmap.getHeight());
        byte[] y = new byte[pixels.length];
        for (int i = 0; i < pixels.length; i++) {
            // Keeps only the low byte of each ARGB pixel, which is luminance only for grey pixels
            // like the black and white QR code; for example 0xFF000000 gives 0 and 0xFFFFFFFF
            // gives (byte) 0xff.
            y[i] = (byte) (pixels[i] & 0xff);
        }
        return y;
    }
}
