/*
 * Exercises the settings screen for a new user who is signed in with one baby: changing the avatar
 * through the album picker and the crop screen, the Wi-Fi-only and background upload switches,
 * clearing the image disk cache, sharing the app link, opening other screens and logging out.
 * setUp creates the user with a mobile number that varies between runs, uploads a PNG avatar, adds
 * a baby and writes the id, token, mobile and current baby into UserUtil and BabyInfoUtil before
 * building ActivitySettings. That order matters because the settings screen is built already
 * signed in.
 */
package com.dratavia.album.setting;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.widget.EditText;

import albumserver.ReplacementServer;
import albumserver.Store;

import com.dratavia.album.AppTestSupport;
import com.dratavia.album.R;
import com.dratavia.album.album.ActivityAlbumPhotoSelect;
import com.dratavia.album.child.ActivityChildManager;
import com.dratavia.album.crop.ActivityCropImage;
import com.dratavia.album.user.ActivityLoginRegister;
import com.dratavia.album.util.BabyInfoUtil;
import com.dratavia.album.util.CommonUtils;
import com.dratavia.album.util.UserUtil;
import com.nostra13.universalimageloader.cache.disc.DiskCache;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.tencent.mm.sdk.openapi.WXAPIFactory;
import com.umeng.fb.FeedbackAgent;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.net.HttpURLConnection;
import java.net.URL;

import javax.imageio.ImageIO;

@RunWith(RobolectricTestRunner.class)
public class SettingsJobsTest {

    /**
     * Added to the mobile number so that two setUps falling in the same `nanoTime` window still
     * differ.
     */
    private static int seq;
    private Store store;
    private Store.User user;
    private Store.Baby baby;
    private ActivitySettings settings;

    @Before
    public void setUp() throws Exception {
        AppTestSupport.resetAppState();
        AppTestSupport.startServer();
        store = ReplacementServer.store();
        synchronized (store) {
            // The suffix is `nanoTime % 10000000 + 10000000 + seq`, an eight-digit number. For
            // example, 1234567 with `seq` 0 gives "13711234567".
            user = store.addUser("137" + (System.nanoTime() % 10000000 + 10000000 + seq++), "123456", "");
            store.issueToken(user);
            ByteArrayOutputStream png = new ByteArrayOutputStream();
            // The width is 20 to 1019 pixels, taken from `nanoTime`, so the avatar's bytes vary
            // from run to run.
            ImageIO.write(new BufferedImage(20 + (int) (System.nanoTime() % 1000), 20, BufferedImage.TYPE_INT_RGB), "png", png);
            user.avatar = store.fileUrl(store.putFile(png.toByteArray(), "png"));
            baby = store.addBaby(user, "小宝", "2024-01-01", "F", "", "妈妈");
        }
        UserUtil.setUserId(String.valueOf(user.uid));
        UserUtil.setUserToken(user.token);
        UserUtil.setUserMobile(user.mobile);
        BabyInfoUtil.saveCurBabyId(String.valueOf(baby.id));
        settings = Robolectric.buildActivity(ActivitySettings.class).setup().get();
    }

    @Test
    public void avatarIsPickedCroppedAndUploaded() throws Exception {
        String current = user.avatar;
        // Waits until the current avatar is in the image disk cache before opening the avatar
        // dialog.
        AppTestSupport.waitFor(() -> ImageLoader.getInstance().getDiskCache().get(current) != null);
        settings.findViewById(R.id.set_layout_user_icon).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.album_ll).performClick();
        Intent pick = shadowOf(settings).getNextStartedActivity();
        assertEquals(ActivityAlbumPhotoSelect.class.getName(), pick.getComponent().getClassName());
        // The picker must be opened for a single photo. The default of true makes the assert fail
        // if the extra is missing.
        assertFalse(pick.getBooleanExtra("multiSelectState", true));

        File photo = new File(settings.getCacheDir(), "IMG_1.jpg");
        ImageIO.write(new BufferedImage(800, 600, BufferedImage.TYPE_INT_RGB), "jpg", photo);
        // The crop screen is started directly with a local 800×600 JPEG as `photo_path`, in place
        // of a photo returned from the picker.
        Intent crop = new Intent(settings, ActivityCropImage.class).putExtra("photo_path", photo.getPath());
        Activity cropper = Robolectric.buildActivity(ActivityCropImage.class, crop).setup().get();
        cropper.findViewById(R.id.right_btn).performClick();
        AppTestSupport.waitFor(() -> "头像已更新".equals(ShadowToast.getTextOfLatestToast()));
        synchronized (store) {
            // The upload must leave a different avatar URL, and it must lie under
            // `Store.IMAGE_BASE`.
            assertNotEquals(current, user.avatar);
            assertTrue(user.avatar.startsWith(Store.IMAGE_BASE));
        }
    }

    @Test
    public void wifiAndBackgroundSwitchesAreKeptForTheUploadService() {
        // Both switches start on for a new install.
        assertTrue(CommonUtils.isOnlyWifiUploadOpen() && CommonUtils.isBackgroundUploadOpen());
        settings.findViewById(R.id.btn_set_using_only_wifi).performClick();
        settings.findViewById(R.id.btn_set_backround_upload).performClick();
        assertFalse(CommonUtils.isOnlyWifiUploadOpen());
        assertFalse(CommonUtils.isBackgroundUploadOpen());
        // A newly built settings screen must show the Wi-Fi switch off from the stored setting,
        // checked through the drawable resource id behind its background.
        ActivitySettings again = Robolectric.buildActivity(ActivitySettings.class).setup().get();
        assertEquals(R.drawable.set_button_off,
                shadowOf(again.findViewById(R.id.btn_set_using_only_wifi).getBackground()).getCreatedFromResId());
        again.findViewById(R.id.btn_set_using_only_wifi).performClick();
        assertTrue(CommonUtils.isOnlyWifiUploadOpen());
    }

    /** The image files in the disk cache, its journal left out. */
    private static int images(DiskCache cache) {
        // Counts the files in the cache directory, leaving out the journal files, whose names
        // start with "journal".
        return cache.getDirectory().list((dir, name) -> !name.startsWith("journal")).length;
    }

    @Test
    public void clearCacheEmptiesTheImageCacheWhichKeepsAtMostAHundredImages() throws Exception {
        DiskCache cache = ImageLoader.getInstance().getDiskCache();
        // Saves 101 entries of 4096 bytes each, numbered 0 to 100. The cache must trim itself to
        // at most 100 files and still hold the newest entry, 100.jpg.
        for (int i = 0; i <= 100; i++) {
            cache.save("http://photo.example/img/" + i + ".jpg", new ByteArrayInputStream(new byte[4096]), null);
        }
        AppTestSupport.waitFor(() -> images(cache) <= 100);
        assertNotNull(cache.get("http://photo.example/img/100.jpg"));
        settings.findViewById(R.id.set_layout_clear_cache).performClick();
        // Clearing works at once: both the entry and the file count are checked straight after the
        // click, with no waiting.
        assertNull(cache.get("http://photo.example/img/100.jpg"));
        assertEquals(0, images(cache));
        assertEquals("清除成功", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void shareAppSendsTheShortLinkThatLeadsToTheShareAppPage() throws Exception {
        settings.findViewById(R.id.set_layout_shareto_friend).performClick();
        AppTestSupport.waitFor(() -> ShadowDialog.getLatestDialog() != null
                && ShadowDialog.getLatestDialog().findViewById(R.id.ll_sms) != null);
        ShadowDialog.getLatestDialog().findViewById(R.id.ll_sms).performClick();
        Intent sms = shadowOf(settings).getNextStartedActivity();
        assertEquals(Intent.ACTION_SENDTO, sms.getAction());
        String body = sms.getStringExtra("sms_body");
        // The short link is cut from where its path begins to the end of the SMS body.
        String shortLink = body.substring(body.indexOf("dwz.cn/s/"));
        String longUrl = "http://photo.example/baby/baby/shareApp?baby_id=" + baby.id;
        HttpURLConnection c = (HttpURLConnection) new URL("http://" + shortLink).openConnection();
        // Redirects are not followed, so the 302 and its Location header can be read and compared
        // with the long share URL for this baby.
        c.setInstanceFollowRedirects(false);
        assertEquals(302, c.getResponseCode());
        assertEquals(longUrl, c.getHeaderField("Location"));

        // With the shortener down the full link is shared, by WeChat even when the baby's icon is missing.
        synchronized (store) {
            // Answering 503 on the shortener path makes the next share fall back to the long URL.
            store.down.put("/create.php", 503);
        }
        WXAPIFactory.lastRequest = null;
        Dialog first = ShadowDialog.getLatestDialog();
        settings.findViewById(R.id.set_layout_shareto_friend).performClick();
        // Waits for a new share dialog instance, not the one left from the SMS share.
        AppTestSupport.waitFor(() -> ShadowDialog.getLatestDialog() != first);
        synchronized (store) {
            store.down.remove("/create.php");
        }
        // The current baby's icon is set to an image the server does not have. The WeChat share
        // must still be sent, with a description that ends in the long URL.
        BabyInfoUtil.saveCurBabyIconUrl(Store.IMAGE_BASE + "missing.jpg");
        ShadowDialog.getLatestDialog().findViewById(R.id.ll_chat).performClick();
        assertTrue(WXAPIFactory.lastRequest.message.description.endsWith(longUrl));
    }

    @Test
    public void aboutFeedbackAndBabyManagementOpenFromSettings() {
        settings.findViewById(R.id.set_layout_baby_manager).performClick();
        assertEquals(ActivityChildManager.class.getName(),
                shadowOf(settings).getNextStartedActivity().getComponent().getClassName());
        settings.findViewById(R.id.set_layout_account_security).performClick();
        settings.findViewById(R.id.set_layout_lockpwd_set).performClick();
        // Neither account security nor the lock password row starts an activity. The started
        // activity of the baby manager was already taken off the queue by the assert above.
        assertNull(shadowOf(settings).getNextStartedActivity());

        settings.findViewById(R.id.set_layout_about_us).performClick();
        Activity about = AppTestSupport.startNext(settings);
        assertTrue(AppTestSupport.screenText(about).contains("版本 1.2"));
        settings.findViewById(R.id.set_layout_opinion_feedback).performClick();
        Activity feedback = AppTestSupport.startNext(settings);
        feedback.findViewById(R.id.right_btn).performClick();
        // Sending empty feedback only shows a toast. After text is entered, the last entry in
        // `FeedbackAgent.SENT` must be that text, and the screen finishes.
        assertEquals("请输入您的意见或建议", ShadowToast.getTextOfLatestToast());
        ((EditText) feedback.findViewById(R.id.reply_content)).setText("希望能加视频");
        feedback.findViewById(R.id.right_btn).performClick();
        assertEquals("希望能加视频", FeedbackAgent.SENT.get(FeedbackAgent.SENT.size() - 1));
        assertTrue(feedback.isFinishing());
    }

    @Test
    public void logoutForgetsTheUserAndReturnsToTheLauncher() {
        settings.findViewById(R.id.set_layout_login_out).performClick();
        // Logout empties the token, sets the current baby id to "-1", opens the login/register
        // screen and finishes settings.
        assertEquals("", UserUtil.getUserToken());
        assertEquals("-1", BabyInfoUtil.getCurBabyId());
        assertEquals(ActivityLoginRegister.class.getName(),
                shadowOf(settings).getNextStartedActivity().getComponent().getClassName());
        assertTrue(settings.isFinishing());
    }
}
