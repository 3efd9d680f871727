/*
 * Exercises the photo picker, the upload service and the upload queue end to end under Robolectric
 * against the replacement server. Each test starts from setUp's fresh user, baby and login, a fake
 * media store that takePhoto fills, and a Wi-Fi connection that setNetwork can swap. It drives the
 * screens as a user would, starts the upload service from the intent the app sent, and idles the
 * main looper until the store and the screens agree. The store is shared with the server's
 * threads, so the tests read and change it while holding its lock.
 */
package com.dratavia.album.album;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.media.ExifInterface;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.Environment;
import android.provider.MediaStore;
import android.widget.GridView;
import android.widget.ListView;

import com.dratavia.album.AppTestSupport;
import com.dratavia.album.R;
import com.dratavia.album.album.bean.PhotoGridItem;
import com.dratavia.album.eventbus.BasePostEvent;
import com.dratavia.album.fileupload.FileUploadManager;
import com.dratavia.album.fileupload.FileUploadService;
import com.dratavia.album.main.ActivityAlbumHome;
import com.dratavia.album.main.ActivityUploadQueue;
import com.dratavia.album.main.bean.AlbumListItem;
import com.dratavia.album.photodetail.ActivityPhotoDetail;
import com.dratavia.album.setting.ActivitySettings;
import com.dratavia.album.util.BabyInfoUtil;
import com.dratavia.album.util.CommonUtils;
import com.dratavia.album.util.SharedPreferencesHelper;
import com.dratavia.album.util.UserUtil;
import com.dratavia.album.widget.pulltozoomview.PullToZoomListViewEx;

import albumserver.ReplacementServer;
import albumserver.Store;

import de.greenrobot.event.EventBus;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaScannerConnection;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.imageio.ImageIO;

/** J8 pick and upload, J9 pick and crop, J10 the upload queue, and the upload service's rules. */
@RunWith(RobolectricTestRunner.class)
public class UploadJobsTest {

    /**
     * Created anew in setUp for each test; user and baby are this test's own records in the shared
     * store.
     */
    private Store store;
    private Store.User user;
    private Store.Baby baby;

    /** The device's media store as the system keeps it: a table of images. */
    public static class MediaProvider extends ContentProvider {
        /**
         * An in-memory database, so each registered provider starts with an empty images table.
         */
        private SQLiteDatabase db;

        @Override
        public boolean onCreate() {
            db = SQLiteDatabase.create(null);
            db.execSQL("CREATE TABLE images (_id INTEGER PRIMARY KEY, _data TEXT, bucket_id INTEGER,"
                    + " bucket_display_name TEXT, date_added INTEGER, mime_type TEXT, orientation INTEGER)");
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            // A URI ending in a number, as ContentUris.withAppendedId builds it, names one row: a
            // URI ending in /7 reads row 7, and the caller's selection is dropped.
            if (uri.getLastPathSegment().matches("\\d+")) {
                return db.query("images", projection, "_id=?", new String[] {uri.getLastPathSegment()}, null, null, order);
            }
            return db.query("images", projection, selection, args, null, null, order);
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            // Answers with the new row id appended, so the first insert into the empty table
            // returns a URI ending in /1.
            return ContentUris.withAppendedId(uri, db.insert("images", null, values));
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }
    }

    @Before
    public void setUp() {
        // Resetting before starting the server waits for the previous test's requests and clears
        // the statics it left behind.
        AppTestSupport.resetAppState();
        AppTestSupport.startServer();
        store = ReplacementServer.store();
        synchronized (store) {
            // A 137 prefix plus the last eight digits of nanoTime, so each test registers its own
            // number instead of reusing one.
            user = store.addUser("137" + (System.nanoTime() % 100000000), "123456", "mama");
            store.issueToken(user);
            baby = store.addBaby(user, "小米", "2024-03-01", "F", store.defaultAvatar, "妈妈");
        }
        // Logs the app in as this user, with this baby as the current one.
        UserUtil.setUserId(String.valueOf(user.uid));
        UserUtil.setUserToken(user.token);
        BabyInfoUtil.saveCurBabyId(String.valueOf(baby.id));
        BabyInfoUtil.saveCurBabyName(baby.name);
        BabyInfoUtil.saveCurBabyBirthday(baby.birthday);
        BabyInfoUtil.saveRelationShipWithCurBaby("妈妈");
        // Registers MediaProvider under the media store's authority, so the app's MediaStore
        // queries reach the table that takePhoto fills.
        Robolectric.setupContentProvider(MediaProvider.class, MediaStore.AUTHORITY);
        // Tests start on Wi-Fi; the ones about the Wi-Fi rule switch the network themselves.
        setNetwork(ConnectivityManager.TYPE_WIFI);
    }

    /** Connects the device to Wi-Fi or mobile data; the system announces it with a sticky broadcast. */
    private static void setNetwork(int type) {
        Context app = RuntimeEnvironment.getApplication();
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // The shadow's active network is what ConnectivityManager reports to the app; Wi-Fi is
        // also switched on or off to match the type.
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                type, 0, true, NetworkInfo.State.CONNECTED));
        ((WifiManager) app.getSystemService(Context.WIFI_SERVICE)).setWifiEnabled(type == ConnectivityManager.TYPE_WIFI);
        // The broadcast is sticky, so a receiver registered after this call still gets the latest
        // connectivity change.
        app.sendStickyBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
    }

    /** Saves a JPEG with its EXIF shoot time and adds it to the media store, as a camera does. */
    public static File takePhoto(String folder, String name, Color color, String shootTime) throws Exception {
        File dir = new File(Environment.getExternalStorageDirectory(), folder);
        dir.mkdirs();
        File file = new File(dir, name);
        // A solid 800×600 image in the given colour, so photos of different colours have different
        // bytes and can be told apart.
        BufferedImage image = new BufferedImage(800, 600, BufferedImage.TYPE_INT_RGB);
        java.awt.Graphics g = image.getGraphics();
        g.setColor(color);
        g.fillRect(0, 0, 800, 600);
        ImageIO.write(image, "jpg", file);
        ExifInterface exif = new ExifInterface(file.getPath());
        // The shoot time is written in EXIF's own year:month:day hours:minutes:seconds form.
        exif.setAttribute(ExifInterface.TAG_DATETIME, shootTime);
        exif.saveAttributes();
        ContentValues values = new ContentValues();
        values.put(MediaStore.Images.Media.DATA, file.getPath());
        // The bucket id is the hash of the lowercased folder path, so all photos in one folder
        // share a bucket. The display name is the folder's last segment, such as Camera.
        values.put(MediaStore.Images.Media.BUCKET_ID, dir.getPath().toLowerCase().hashCode());
        values.put(MediaStore.Images.Media.BUCKET_DISPLAY_NAME, dir.getName());
        // The same shoot time, parsed in the default time zone, gives DATE_ADDED in seconds since
        // the epoch.
        values.put(MediaStore.Images.Media.DATE_ADDED,
                new SimpleDateFormat("yyyy:MM:dd HH:mm:ss").parse(shootTime).getTime() / 1000);
        values.put(MediaStore.Images.Media.MIME_TYPE, "image/jpeg");
        RuntimeEnvironment.getApplication().getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
        return file;
    }

    /** The photo paths the picker's grid shows, once its loading threads are done. */
    private static List<String> cells(ActivityAlbumPhotoSelect select) {
        GridView grid = select.findViewById(R.id.asset_grid);
        // Waits until the picker's loading has filled the grid's adapter; an empty adapter counts
        // as not loaded yet.
        AppTestSupport.waitFor(() -> grid.getAdapter() != null && grid.getAdapter().getCount() > 0);
        List<String> paths = new ArrayList<>();
        for (int i = 0; i < grid.getAdapter().getCount(); i++) {
            Object item = grid.getAdapter().getItem(i);
            // A cell whose item is null is kept as null, so each list index is the grid position
            // that tap hands to performItemClick.
            paths.add(item == null ? null : ((PhotoGridItem) item).getPath());
        }
        return paths;
    }

    private static void tap(ActivityAlbumPhotoSelect select, File file) {
        // The index found in cells is the grid position to click; the same value is passed as the
        // row id.
        int cell = cells(select).indexOf(file.getPath());
        ((GridView) select.findViewById(R.id.asset_grid)).performItemClick(null, cell, cell);
    }

    /** Selects the files in the picker and confirms the upload. */
    private static void pick(ActivityAlbumPhotoSelect select, File... files) {
        for (File file : files) {
            tap(select, file);
        }
        // Confirming must close the picker, which is checked before anything waits on the upload.
        select.findViewById(R.id.upload_btn).performClick();
        assertTrue(select.isFinishing());
    }

    /** Starts, as the system would, the upload service the app asked for. */
    private static ServiceController<FileUploadService> startService() {
        Intent[] intent = new Intent[1];
        // Idles the main looper until the app has asked to start a service; the one-element array
        // carries the intent out of the lambda.
        AppTestSupport.waitFor(() -> (intent[0] = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null);
        // create, then startCommand with start id 1, runs the service as the system would on its
        // first start.
        return Robolectric.buildService(FileUploadService.class, intent[0]).create().startCommand(0, 1);
    }

    private long serverPhotos() {
        synchronized (store) {
            // Counts only this test's baby's photos, since the store may still hold photos from
            // other tests.
            return store.photos.values().stream().filter(p -> p.babyId == baby.id).count();
        }
    }

    /** Whether uploadAfterCallBack told the family about this user's uploads. */
    private boolean announced() {
        synchronized (store) {
            // A baby still listed in user.unannounced means the family has not yet been told of
            // this user's uploads to it.
            return !user.unannounced.containsKey(baby.id);
        }
    }

    private static byte[] fetch(String url) throws Exception {
        try (InputStream in = new URL(url).openStream()) {
            return in.readAllBytes();
        }
    }

    private static List<AlbumListItem> homeAlbums(Activity home) {
        // The albums live in the inner list that the pull-to-zoom view wraps.
        ListView list = ((PullToZoomListViewEx) home.findViewById(R.id.listview)).getPullRootView();
        List<AlbumListItem> albums = new ArrayList<>();
        for (int i = 0; list.getAdapter() != null && i < list.getAdapter().getCount(); i++) {
            Object item = list.getAdapter().getItem(i);
            // Skips rows that are not albums and albums without pictures.
            if (item instanceof AlbumListItem && ((AlbumListItem) item).albunPicItem.size() > 0) {
                albums.add((AlbumListItem) item);
            }
        }
        return albums;
    }

    /** Whether home, synced with the server, lists the baby's albums holding these many uploaded photos. */
    private boolean homeShowsUploaded(Activity home, int photos) {
        int shown = 0;
        for (AlbumListItem album : homeAlbums(home)) {
            for (AlbumListItem.AlbunPicItem pic : album.albunPicItem) {
                synchronized (store) {
                    // A picture counts only if its photo id names a photo that exists in the
                    // store.
                    shown += pic.photoId != null && store.photos.containsKey(Long.valueOf(pic.photoId)) ? 1 : 0;
                }
            }
        }
        // Both counts must match: home shows exactly this many server photos, and the server holds
        // exactly this many for the baby.
        return shown == photos && serverPhotos() == photos;
    }

    @Test
    public void pickedCameraPhotosAreUploadedIntoTheirDaysAlbumAndShownOnHome() throws Exception {
        // Two camera photos taken on the same day, and below them a screenshot from another folder
        // and another day.
        File a = takePhoto("DCIM/Camera", "IMG_1.jpg", Color.RED, "2025:05:01 10:00:00");
        File b = takePhoto("DCIM/Camera", "IMG_2.jpg", Color.BLUE, "2025:05:01 11:00:00");
        File screenshot = takePhoto("Pictures/Screenshots", "S_1.jpg", Color.GREEN, "2025:05:03 09:00:00");
        ActivityAlbumHome home = Robolectric.buildActivity(ActivityAlbumHome.class).setup().get();
        home.findViewById(R.id.home_page_header_right_btn).performClick();
        // The header's right button opens the picker; startNext builds the activity it asked for.
        ActivityAlbumPhotoSelect select = (ActivityAlbumPhotoSelect) AppTestSupport.startNext(home);
        assertTrue(cells(select).contains(a.getPath()));
        // The picker opens on the camera folder, so the screenshot in its own folder is not
        // listed.
        assertFalse(cells(select).contains(screenshot.getPath()));
        assertTrue(AppTestSupport.screenText(select).contains("相机胶卷"));
        assertTrue(AppTestSupport.screenText(select).contains("2025-05-01"));
        pick(select, a, b);
        // Picking only queues the files; the upload runs once the requested service is started
        // here.
        startService();

        // Waits until home lists both photos from the server and the uploads have been announced.
        AppTestSupport.waitFor(() -> homeShowsUploaded(home, 2) && announced());
        AlbumListItem album = homeAlbums(home).get(0);
        synchronized (store) {
            Store.Album onServer = store.albums.get(Long.valueOf(album.album_id));
            // Both photos share one shoot day, so they land in one album dated that day and owned
            // by the uploader.
            assertEquals("2025-05-01", onServer.day);
            assertEquals(user.uid, onServer.uid);
        }
        assertEquals("2", album.photo_number);
        assertTrue(AppTestSupport.screenText(home).contains("by 妈妈"));
        Set<String> served = new HashSet<>();
        for (AlbumListItem.AlbunPicItem pic : album.albunPicItem) {
            // Each picture URL ends in an underscore, width x height and .jpg.
            assertTrue(pic.picUrl.matches(".*_\\d+x\\d+\\.jpg"));
            // ISO-8859-1 maps each byte to one char, so comparing the strings compares the served
            // bytes exactly with the files' bytes, in any order.
            served.add(new String(fetch(pic.picUrl), StandardCharsets.ISO_8859_1));
        }
        assertEquals(Set.of(new String(Files.readAllBytes(a.toPath()), StandardCharsets.ISO_8859_1),
                new String(Files.readAllBytes(b.toPath()), StandardCharsets.ISO_8859_1)), served);

        home.findViewById(R.id.home_page_header_right_btn).performClick();
        ActivityAlbumPhotoSelect again = (ActivityAlbumPhotoSelect) AppTestSupport.startNext(home);
        // Tapping a photo that is already uploaded does not select it, so the count stays zero.
        tap(again, a);
        assertEquals(0, again.getSelectNum());
    }

    @Test
    public void onePickedPhotoIsCroppedSquareAndBecomesTheUserAvatar() throws Exception {
        File a = takePhoto("DCIM/Camera", "IMG_1.jpg", Color.RED, "2025:05:01 10:00:00");
        ActivitySettings settings = Robolectric.buildActivity(ActivitySettings.class).setup().get();
        settings.findViewById(R.id.set_layout_user_icon).performClick();
        // The dialog's album option leads to the picker.
        ShadowDialog.getLatestDialog().findViewById(R.id.album_ll).performClick();
        ActivityAlbumPhotoSelect select = (ActivityAlbumPhotoSelect) AppTestSupport.startNext(settings);
        // In this mode one tap is the whole pick: the picker closes at once and starts the crop
        // screen.
        tap(select, a);
        assertTrue(select.isFinishing());
        Activity crop = AppTestSupport.startNext(select);
        // The crop screen's right title button confirms the crop and closes it.
        crop.findViewById(R.id.right_btn).performClick();
        assertTrue(crop.isFinishing());

        String[] url = new String[1];
        AppTestSupport.waitFor(() -> {
            synchronized (store) {
                // Waits for the store to record a non-empty avatar URL; the holder array carries
                // it out of the lambda.
                return !(url[0] = user.avatar).isEmpty();
            }
        });
        BufferedImage avatar = ImageIO.read(new ByteArrayInputStream(fetch(url[0])));
        // The crop is square, so the served avatar's width equals its height.
        assertEquals(avatar.getWidth(), avatar.getHeight());
    }

    @Test
    public void queueWaitsForWifiThenShowsProgressAndMovesFinishedUploadsToTheirPage() throws Exception {
        // Starts on mobile data, so the service shows the Wi-Fi-only toast and stops itself
        // without uploading.
        setNetwork(ConnectivityManager.TYPE_MOBILE);
        File a = takePhoto("DCIM/Camera", "IMG_1.jpg", Color.RED, "2025:05:01 10:00:00");
        File b = takePhoto("DCIM/Camera", "IMG_2.jpg", Color.BLUE, "2025:05:02 10:00:00");
        pick(Robolectric.buildActivity(ActivityAlbumPhotoSelect.class).setup().get(), a, b);
        ServiceController<FileUploadService> first = startService();
        assertEquals("当前设置仅在WiFi下上传", ShadowToast.getTextOfLatestToast());
        assertTrue(shadowOf(first.get()).isStoppedBySelf());
        // destroy ends the stopped service as the system would, before a second one is started.
        first.destroy();

        ActivityUploadQueue queue = Robolectric.buildActivity(ActivityUploadQueue.class).setup().get();
        ListView rows = queue.findViewById(R.id.list_upload_queue);
        GridView finished = queue.findViewById(R.id.list_upload_finish);
        // The queue lists both files as waiting, with none done and none failed.
        assertTrue(AppTestSupport.screenText(queue).contains("等待上传... 0/2（0失败）"));
        assertEquals(2, rows.getAdapter().getCount());
        EventBus.getDefault().post(new BasePostEvent(9, null));

        setNetwork(ConnectivityManager.TYPE_WIFI);
        ActivityAlbumHome home = Robolectric.buildActivity(ActivityAlbumHome.class).setup().get();
        // Back on Wi-Fi, home reports both photos waiting until the service is started.
        assertTrue(AppTestSupport.screenText(home).contains("2张照片等待WIFI上传"));
        startService();
        // Waits until the queue reports everything uploaded and its finished grid holds both
        // photos; the waiting list is then empty.
        AppTestSupport.waitFor(() -> AppTestSupport.screenText(queue).contains("2张图片已全部上传")
                && finished.getAdapter().getCount() == 2);
        assertEquals(0, rows.getAdapter().getCount());
        AppTestSupport.waitFor(() -> homeShowsUploaded(home, 2) && announced());
        // Tapping a finished photo opens the photo detail, and its first id is checked against the
        // store.
        finished.performItemClick(null, 0, 0);
        Intent detail = shadowOf(queue).getNextStartedActivity();
        assertEquals(ActivityPhotoDetail.class.getName(), detail.getComponent().getClassName());
        synchronized (store) {
            assertTrue(store.photos.containsKey(Long.valueOf(detail.getStringArrayListExtra("ids").get(0))));
        }
    }

    @Test
    public void anUploadRefusedByTheServerIsMarkedFailedAndCanBeRetried() throws Exception {
        File a = takePhoto("DCIM/Camera", "IMG_1.jpg", Color.RED, "2025:05:01 10:00:00");
        // The store issues a new token while the app keeps the one from setUp, so the upload is
        // refused.
        synchronized (store) {
            store.issueToken(user);
        }
        pick(Robolectric.buildActivity(ActivityAlbumPhotoSelect.class).setup().get(), a);
        ServiceController<FileUploadService> first = startService();
        ActivityUploadQueue queue = Robolectric.buildActivity(ActivityUploadQueue.class).setup().get();
        // The queue shows zero of one done and one failed; the service has stopped itself and
        // nothing reached the server.
        AppTestSupport.waitFor(() -> AppTestSupport.screenText(queue).contains("0/1（1失败）"));
        assertTrue(shadowOf(first.get()).isStoppedBySelf());
        assertEquals(0, serverPhotos());
        first.destroy();

        synchronized (store) {
            // Giving the app a currently issued token lets the retry through.
            UserUtil.setUserToken(store.issueToken(user));
        }
        ListView rows = queue.findViewById(R.id.list_upload_queue);
        assertTrue(AppTestSupport.screenText(queue).contains("上传失败"));
        // The row's retry icon makes the app ask for the upload service again, which startService
        // then picks up.
        rows.getChildAt(0).findViewById(R.id.iv_upload_refresh).performClick();
        startService();
        AppTestSupport.waitFor(() -> AppTestSupport.screenText(queue).contains("1张图片已全部上传") && announced());
        assertEquals(1, serverPhotos());
    }

    @Test
    public void uploadsRunWithBackgroundUploadOffAndStopWhenWifiIsLost() throws Exception {
        // Turns background uploading off before anything is picked.
        SharedPreferencesHelper.saveBooleanValue(RuntimeEnvironment.getApplication(), "KEY_COUNTINUTE_UPLOAD_BACKGROUND", false);
        File a = takePhoto("DCIM/Camera", "IMG_1.jpg", Color.RED, "2025:05:01 10:00:00");
        File b = takePhoto("DCIM/Camera", "IMG_2.jpg", Color.BLUE, "2025:05:01 11:00:00");
        pick(Robolectric.buildActivity(ActivityAlbumPhotoSelect.class).setup().get(), a, b);
        ServiceController<FileUploadService> service = startService();
        // On Wi-Fi the service keeps running.
        assertFalse(shadowOf(service.get()).isStoppedBySelf());
        setNetwork(ConnectivityManager.TYPE_MOBILE);
        // Losing Wi-Fi makes the service stop itself.
        AppTestSupport.waitFor(() -> shadowOf(service.get()).isStoppedBySelf());
        // The file already on its way still arrives; the next one is not sent.
        AppTestSupport.waitFor(() -> serverPhotos() == 1 && announced() && ReplacementServer.isQuiet(1000));
        // The wait above required a full second of server quiet, so a second upload would have
        // shown up by now.
        assertEquals(1, serverPhotos());
    }

    @Test
    public void anUploadWhoseTokenIsRefusedIsMarkedFailedAndTheServiceStops() throws Exception {
        File a = takePhoto("DCIM/Camera", "IMG_1.jpg", Color.RED, "2025:05:01 10:00:00");
        pick(Robolectric.buildActivity(ActivityAlbumPhotoSelect.class).setup().get(), a);
        synchronized (store) {
            // Removing the baby from the store before the service starts makes the server refuse
            // the upload.
            store.babies.remove(baby.id);
        }
        ServiceController<FileUploadService> service = startService();
        ActivityUploadQueue queue = Robolectric.buildActivity(ActivityUploadQueue.class).setup().get();
        AppTestSupport.waitFor(() -> AppTestSupport.screenText(queue).contains("0/1（1失败）"));
        // The refused upload marks the file failed, and the service stops itself instead of going
        // on.
        assertTrue(shadowOf(service.get()).isStoppedBySelf());
    }

    @Test
    public void aPauseAndRestartDuringAnUploadUploadEachPhotoOnce() throws Exception {
        File a = takePhoto("DCIM/Camera", "IMG_1.jpg", Color.RED, "2025:05:01 10:00:00");
        File b = takePhoto("DCIM/Camera", "IMG_2.jpg", Color.BLUE, "2025:05:01 11:00:00");
        pick(Robolectric.buildActivity(ActivityAlbumPhotoSelect.class).setup().get(), a, b);
        FinishedUploads finished = new FinishedUploads();
        // Registers the counter on the default bus to catch the service's finished announcement.
        EventBus.getDefault().register(finished);
        ServiceController<FileUploadService> service = startService();
        // The server answers nothing meanwhile, so the first photo is still on its way.
        synchronized (store) {
            // Pause and restart hit the manager mid-upload. The next two start intents the app
            // queued are then delivered to the running service with start ids 2 and 3, as repeated
            // starts would be.
            FileUploadManager.getIntance().pause();
            FileUploadManager.getIntance().restart();
            for (int i = 0; i < 2; i++) {
                service.withIntent(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()).startCommand(0, 2 + i);
            }
        }
        // Waits until both photos are on the server and a finish was announced. A second of quiet
        // then shows that no duplicate upload is still coming.
        AppTestSupport.waitFor(() -> serverPhotos() == 2 && finished.success > 0 && ReplacementServer.isQuiet(1000));
        EventBus.getDefault().unregister(finished);
        // The finished count is two, one per photo and no more.
        assertEquals(2, finished.success);
    }

    /** The success count the upload service last announced as finished. */
    public static class FinishedUploads {
        /**
         * The last success count seen; stays 0 until a finished event arrives.
         */
        int success;

        /**
         * EventBus finds this handler by its onEvent name. Event code 5 with status finished is
         * the service's completion announcement.
         */
        public void onEvent(BasePostEvent event) {
            if (event.eventCode == 5 && "finished".equals(event.bundle.getString("status"))) {
                success = event.bundle.getInt("success");
            }
        }
    }

    @Test
    public void photosPickedWhileTheQueueIsOpenJoinItsList() throws Exception {
        File a = takePhoto("DCIM/Camera", "IMG_1.jpg", Color.RED, "2025:05:01 10:00:00");
        File b = takePhoto("DCIM/Camera", "IMG_2.jpg", Color.BLUE, "2025:05:02 10:00:00");
        pick(Robolectric.buildActivity(ActivityAlbumPhotoSelect.class).setup().get(), a);
        // A second picker with the other photo tapped but not yet confirmed.
        ActivityAlbumPhotoSelect more = Robolectric.buildActivity(ActivityAlbumPhotoSelect.class).setup().get();
        tap(more, b);
        ActivityUploadQueue queue = Robolectric.buildActivity(ActivityUploadQueue.class).setup().get();
        ServiceController<FileUploadService> service = startService();
        // The main looper is left alone, so the first photo's upload is still on its way when the second joins.
        more.findViewById(R.id.upload_btn).performClick();
        long end = System.currentTimeMillis() + 10000;
        // Polls the running service's file list directly with plain sleeps until the second file
        // joins it, or ten seconds pass.
        while (service.get().getFileList().size() < 2 && System.currentTimeMillis() < end) {
            Thread.sleep(10);
        }
        // Both files end up uploaded from the one queue.
        AppTestSupport.waitFor(() -> AppTestSupport.screenText(queue).contains("2张图片已全部上传") && serverPhotos() == 2);
    }

    /** A mounted SD card and a camera app that answers the capture intent. */
    public static void installCamera() {
        // Pretends external storage is mounted and a camera app answers ACTION_IMAGE_CAPTURE, so
        // the picker's camera cell can start one.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        ResolveInfo camera = new ResolveInfo();
        camera.activityInfo = new ActivityInfo();
        camera.activityInfo.packageName = "com.example.camera";
        camera.activityInfo.name = "Camera";
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .addResolveInfoForIntent(new Intent(MediaStore.ACTION_IMAGE_CAPTURE), camera);
    }

    /** A camera app's answer: its shot, kept in its own folder, as the media row it made. */
    public static Intent cameraShot(File shot) {
        try (Cursor c = RuntimeEnvironment.getApplication().getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                new String[] {"_id"}, "_data=?", new String[] {shot.getPath()}, null)) {
            // Takes the row matching the shot's path and builds its content URI, the form the
            // camera returns.
            c.moveToFirst();
            return new Intent().setData(ContentUris.withAppendedId(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, c.getLong(0)));
        }
    }

    @Test
    public void aPhotoTakenByTheCameraFromThePickerIsMovedIntoTheAppsFolder() throws Exception {
        takePhoto("DCIM/Camera", "IMG_1.jpg", Color.RED, "2025:05:01 10:00:00");
        installCamera();
        ActivityAlbumPhotoSelect select = Robolectric.buildActivity(ActivityAlbumPhotoSelect.class).setup().get();
        // The camera cell is found in cells by the IS_CAMERA_ICON path it carries.
        tap(select, new File(ActivityAlbumPhotoSelect.IS_CAMERA_ICON));
        Intent capture = shadowOf(select).getNextStartedActivityForResult().intent;
        // The shot is saved in the camera folder, not the app's folder.
        File shot = takePhoto("DCIM/Camera", "IMG_2.jpg", Color.BLUE, "2025:05:02 10:00:00");
        shadowOf(select).receiveResult(capture, Activity.RESULT_OK, cameraShot(shot));
        // After the result, the shot must have moved into the app's output folder under the same
        // name, and its new path must be in the media scanner's saved paths.
        File moved = new File(CommonUtils.getOutputMediaDir(), shot.getName());
        assertTrue(moved.exists());
        assertTrue(ShadowMediaScannerConnection.getSavedPaths().contains(moved.getPath()));
    }
}
