/*
 * Robolectric tests of the account flows, run against the replacement server. They cover register,
 * login, password reset, the agreement page, SMS code autofill, refusals, being logged out by a
 * newer login elsewhere, and logging out from settings. Each test walks the activities in order:
 * it clicks, waits for the next started intent and starts it with AppTestSupport.startNext. It
 * then checks the Store user and what UserUtil and BabyInfoUtil saved. Codes are read from the
 * Store's sentSms log, and incoming SMS are faked as ordered broadcasts. Store calls are made only
 * inside synchronized (store).
 */
package com.dratavia.album.user;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;
import android.widget.TextView;

import albumserver.ReplacementServer;
import albumserver.Store;

import com.dratavia.album.AppTestSupport;
import com.dratavia.album.R;
import com.dratavia.album.db.TinyAlbumHelper;
import com.dratavia.album.db.tables.TinyAlbumItem;
import com.dratavia.album.eventbus.BasePostEvent;
import com.dratavia.album.main.ActivityAlbumHome;
import com.dratavia.album.setting.ActivitySettings;
import com.dratavia.album.util.BabyInfoUtil;
import com.dratavia.album.util.UserUtil;

import de.greenrobot.event.EventBus;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;

@RunWith(RobolectricTestRunner.class)
public class PassportJobsTest {

    /**
     * Action of the broadcast that deliverSms sends, and the action the autofill test filters
     * receivers on.
     */
    private static final String SMS_ACTION = "android.provider.Telephony.SMS_RECEIVED";
    /**
     * Starting mobile, varied by the clock. Each test takes ++lastMobile, so tests in one run use
     * different mobiles.
     */
    private static long lastMobile = 13900000000L + System.nanoTime() % 90000000L;
    private Store store;

    @Before
    public void setUp() {
        AppTestSupport.resetAppState();
        AppTestSupport.startServer();
        store = ReplacementServer.store();
    }

    @Test
    public void registerWithSmsCodeLeadsHome() {
        // An unknown mobile sends the launcher to the code screen. The code typed there is read
        // from the server's last SMS to that mobile.
        String mobile = String.valueOf(++lastMobile);
        Activity launcher = Robolectric.buildActivity(ActivityLoginRegister.class).setup().get();
        type(launcher, R.id.etx_mobile, mobile);
        launcher.findViewById(R.id.btn_next).performClick();
        Activity vcode = next(launcher, ActivityInputVCode.class);
        type(vcode, R.id.etx_vcode, code(sms(mobile)));
        vcode.findViewById(R.id.btn_next).performClick();
        Activity password = next(vcode, ActivityInputPassword.class);
        type(password, R.id.etx_pwd, "secret1");
        password.findViewById(R.id.btn_next).performClick();
        // The flow ends on the home page. The typed password is stored on the new user, and the
        // server's token and uid are saved as the app's login.
        assertStarted(password, ActivityAlbumHome.class);
        synchronized (store) {
            Store.User user = store.userByMobile(mobile);
            assertEquals("secret1", user.password);
            assertEquals(user.token, UserUtil.getUserToken());
            assertEquals(String.valueOf(user.uid), UserUtil.getUserId());
        }
        assertTrue(launcher.isFinishing() && vcode.isFinishing() && password.isFinishing());
    }

    @Test
    public void loginRefusesWrongPasswordThenLeadsHome() {
        String mobile = String.valueOf(++lastMobile);
        // A registered mobile skips the code screen and goes straight to the password screen.
        Store.User user = addUser(mobile, "right123");
        Activity password = passwordScreen(mobile);
        type(password, R.id.etx_pwd, "wrong123");
        password.findViewById(R.id.btn_next).performClick();
        AppTestSupport.waitFor(() -> "手机号或密码错误".equals(ShadowToast.getTextOfLatestToast()));
        // A wrong password gives a toast and queues no start. peek leaves the queue as it is, so
        // the later assertStarted sees the real next start.
        assertNull(shadowOf(password).peekNextStartedActivity());
        type(password, R.id.etx_pwd, "right123");
        password.findViewById(R.id.btn_next).performClick();
        assertStarted(password, ActivityAlbumHome.class);
        synchronized (store) {
            assertEquals(user.token, UserUtil.getUserToken());
        }
        assertEquals(mobile, UserUtil.getUserMobile());
    }

    @Test
    public void forgottenPasswordIsResetWithSmsCodeAndLogsIn() {
        String mobile = String.valueOf(++lastMobile);
        Store.User user = addUser(mobile, "old12345");
        Activity password = passwordScreen(mobile);
        // Forgetting the password finishes the password screen and opens the code screen, where
        // the code is requested by button.
        password.findViewById(R.id.btn_forget_pwd).performClick();
        Activity vcode = next(password, ActivityInputVCode.class);
        assertTrue(password.isFinishing());
        vcode.findViewById(R.id.btn_request_vcode).performClick();
        type(vcode, R.id.etx_vcode, code(sms(mobile)));
        vcode.findViewById(R.id.btn_next).performClick();
        Activity reset = next(vcode, ActivityInputPassword.class);
        type(reset, R.id.etx_pwd, "new12345");
        reset.findViewById(R.id.btn_next).performClick();
        assertStarted(reset, ActivityAlbumHome.class);
        synchronized (store) {
            // The reset overwrites the password on the same Store user object and logs that user
            // in.
            assertEquals("new12345", user.password);
            assertEquals(user.token, UserUtil.getUserToken());
        }
    }

    @Test
    public void agreementLinkShowsTheProtocolAsset() {
        Activity launcher = Robolectric.buildActivity(ActivityLoginRegister.class).setup().get();
        // The launcher's label and the protocol page's text share the id tv_protocal. The page
        // must show the agreement text with its title and first section.
        launcher.findViewById(R.id.tv_protocal).performClick();
        Activity protocol = next(launcher, ActivityUserProtocal.class);
        String text = ((TextView) protocol.findViewById(R.id.tv_protocal)).getText().toString();
        assertTrue(text.startsWith("宝宝相册用户协议") && text.contains("一、账号"));
    }

    @Test
    public void smsCodeIsFilledFromTheCompanysSmsWithOneReceiverAfterRestart() {
        String mobile = String.valueOf(++lastMobile);
        // The page is opened directly in the register flow, and sms then waits for the code the
        // server sent to this mobile.
        ActivityController<ActivityInputVCode> controller = Robolectric.buildActivity(ActivityInputVCode.class,
                new Intent().putExtra("mobile", mobile).putExtra("flowtype", FlowType.flow_register)).setup();
        String sms = sms(mobile);
        // A full pause-stop-restart-resume cycle must leave exactly one SMS_RECEIVED receiver
        // registered.
        controller.pause().stop().restart().resume();
        long receivers = shadowOf(RuntimeEnvironment.getApplication()).getRegisteredReceivers().stream()
                .filter(w -> w.intentFilter.hasAction(SMS_ACTION)).count();
        assertEquals(1, receivers);
        EditText field = controller.get().findViewById(R.id.etx_vcode);
        // An SMS from another sender leaves the field empty. One from the expected sender fills in
        // its code, and so does the server's own message.
        deliverSms("【别的公司】您的验证码是：9999，请勿告诉他人。");
        assertEquals("", field.getText().toString());
        deliverSms("【示例公司】您好，您的验证码是：5678，请勿告诉他人。");
        assertEquals("5678", field.getText().toString());
        deliverSms(sms);
        assertEquals(code(sms), field.getText().toString());
    }

    @Test
    public void registrationRefusesWrongCodeShortPasswordAndUnverifiedMobile() {
        String mobile = String.valueOf(++lastMobile);
        Activity vcode = Robolectric.buildActivity(ActivityInputVCode.class,
                new Intent().putExtra("mobile", mobile).putExtra("flowtype", FlowType.flow_register)).setup().get();
        // The code is sent, but a wrong one is typed, giving the wrong-or-expired toast and no
        // next screen.
        sms(mobile);
        type(vcode, R.id.etx_vcode, "1");
        vcode.findViewById(R.id.btn_next).performClick();
        AppTestSupport.waitFor(() -> "验证码错误或已过期".equals(ShadowToast.getTextOfLatestToast()));
        assertNull(shadowOf(vcode).peekNextStartedActivity());
        Activity password = Robolectric.buildActivity(ActivityInputPassword.class,
                new Intent().putExtra("mobile", mobile).putExtra("flowtype", FlowType.flow_register)).setup().get();
        // The password page is opened directly. Five characters are refused at once with a local
        // toast. Six reach the server, which refuses because the mobile was never verified and
        // creates no user.
        type(password, R.id.etx_pwd, "12345");
        password.findViewById(R.id.btn_next).performClick();
        assertEquals("密码不能少于6位", ShadowToast.getTextOfLatestToast());
        type(password, R.id.etx_pwd, "123456");
        password.findViewById(R.id.btn_next).performClick();
        AppTestSupport.waitFor(() -> "请先验证手机号".equals(ShadowToast.getTextOfLatestToast()));
        synchronized (store) {
            assertNull(store.userByMobile(mobile));
        }
    }

    @Test
    public void laterLoginElsewhereSendsHomeBackToLauncher() {
        String mobile = String.valueOf(++lastMobile);
        // The app holds the user's token. Issuing a new one in the Store makes the app's copy
        // stale, as a login on another phone would.
        Store.User user = loggedIn(mobile);
        Activity home = Robolectric.buildActivity(ActivityAlbumHome.class).setup().get();
        AppTestSupport.waitFor(() -> true);
        synchronized (store) {
            store.issueToken(user);
        }
        // After BasePostEvent(10) is posted, home must finish, show the toast, start the launcher
        // and clear the saved token and uid.
        EventBus.getDefault().post(new BasePostEvent(10));
        AppTestSupport.waitFor(home::isFinishing);
        assertEquals("您的帐号在其他手机登录", ShadowToast.getTextOfLatestToast());
        assertStarted(home, ActivityLoginRegister.class);
        assertEquals("", UserUtil.getUserToken());
        assertEquals("", UserUtil.getUserId());
    }

    @Test
    public void logOutFromSettingsClearsUserAndReturnsToLauncher() {
        loggedIn(String.valueOf(++lastMobile));
        // Baby id 42 and a cached tiny-album row are local data that logging out must wipe. The
        // current baby goes back to -1, and the table query with no conditions returns nothing.
        BabyInfoUtil.saveCurBabyId("42");
        TinyAlbumItem album = new TinyAlbumItem();
        album.setBaby_id("42");
        TinyAlbumHelper.getInstance().addTinyAlbumItem(album);
        Activity home = Robolectric.buildActivity(ActivityAlbumHome.class).setup().get();
        home.findViewById(R.id.left_menu_setting_tv).performClick();
        Activity settings = next(home, ActivitySettings.class);
        // Logging out finishes both home and settings and starts the launcher.
        settings.findViewById(R.id.set_layout_login_out).performClick();
        assertStarted(settings, ActivityLoginRegister.class);
        assertTrue(home.isFinishing() && settings.isFinishing());
        assertEquals("", UserUtil.getUserToken());
        assertEquals("-1", BabyInfoUtil.getCurBabyId());
        assertTrue(TinyAlbumHelper.getInstance().getTinyAlbumItemByWhere(new HashMap<>()).isEmpty());
    }

    /**
     * Returns the Store's own user object, so later reads of its fields, such as password after a
     * reset, see what the server changed.
     */
    private Store.User addUser(String mobile, String password) {
        synchronized (store) {
            return store.addUser(mobile, password, "");
        }
    }

    /** A user logged in as the app stores a login. */
    private Store.User loggedIn(String mobile) {
        Store.User user = addUser(mobile, "secret1");
        synchronized (store) {
            // issueToken returns the token it gave the user. That token is saved as the app's
            // login together with the uid and mobile.
            UserUtil.setUserToken(store.issueToken(user));
        }
        UserUtil.setUserId(String.valueOf(user.uid));
        UserUtil.setUserMobile(mobile);
        return user;
    }

    /**
     * Needs a mobile already in the Store, since only then does the launcher lead to the password
     * screen.
     */
    private static Activity passwordScreen(String mobile) {
        Activity launcher = Robolectric.buildActivity(ActivityLoginRegister.class).setup().get();
        type(launcher, R.id.etx_mobile, mobile);
        launcher.findViewById(R.id.btn_next).performClick();
        return next(launcher, ActivityInputPassword.class);
    }

    private static void type(Activity activity, int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    private static void assertStarted(Activity from, Class<?> expected) {
        // Waits until some activity start is queued, then checks its class. peek leaves the start
        // queued, so next can still launch it.
        AppTestSupport.waitFor(() -> shadowOf(from).peekNextStartedActivity() != null);
        assertEquals(expected.getName(), shadowOf(from).peekNextStartedActivity().getComponent().getClassName());
    }

    private static Activity next(Activity from, Class<?> expected) {
        assertStarted(from, expected);
        // startNext turns the queued intent into a running activity for the steps that follow.
        return AppTestSupport.startNext(from);
    }

    /** The text of the last SMS the server sent to the mobile. */
    private String sms(String mobile) {
        // A one-element array, so the lambda can store the match.
        String[] sms = new String[1];
        AppTestSupport.waitFor(() -> {
            synchronized (store) {
                // sentSms entries are the mobile, a space, then the text. reduce keeps the last
                // match and the prefix is cut off, so 13900000001 followed by a space and a
                // message yields just the message.
                store.sentSms.stream().filter(s -> s.startsWith(mobile + " ")).reduce((a, b) -> b)
                        .ifPresent(s -> sms[0] = s.substring(mobile.length() + 1));
            }
            // Keeps polling until a matching SMS has been recorded.
            return sms[0] != null;
        });
        return sms[0];
    }

    private static String code(String sms) {
        // Takes the text between the full-width colon and the first full-width comma, so
        // 您的验证码是：5678，请勿告诉他人。 gives 5678.
        return sms.substring(sms.indexOf('：') + 1, sms.indexOf('，'));
    }

    /** Delivers an SMS as the telephony stack does: an ordered SMS_RECEIVED broadcast with its PDU. */
    private static void deliverSms(String text) {
        ByteArrayOutputStream pdu = new ByteArrayOutputStream();
        // A fixed run of header bytes, followed by one length byte and the text encoded as
        // UTF-16BE.
        pdu.writeBytes(new byte[] {0, 0x04, 8, (byte) 0x81, 0x01, (byte) 0x96, 0x00, 0x00, 0, 0x08});
        pdu.writeBytes(new byte[] {0x62, 0x21, 0x51, 0x21, 0x43, 0, 0});
        byte[] body = text.getBytes(StandardCharsets.UTF_16BE);
        pdu.write(body.length);
        pdu.writeBytes(body);
        // The PDU goes into the pdus extra as an array holding one byte array.
        Intent sms = new Intent(SMS_ACTION).putExtra("pdus", new Object[] {pdu.toByteArray()});
        RuntimeEnvironment.getApplication().sendOrderedBroadcast(sms, null);
        // Idling the main looper runs the receivers before the method returns, so the caller can
        // check the field right away.
        shadowOf(Looper.getMainLooper()).idle();
    }
}
