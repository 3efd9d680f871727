/*
 * Exercises the app's database helpers on the app's own table classes under Robolectric, with
 * state cleared by AppTestSupport.resetAppState before each test. One test covers
 * FileUploadDBHelper: where-map queries, a partial update and a delete on upload rows, plus
 * dropping rows whose file is gone. The others cover MessageHelper's ordering, read marking and
 * delete, then ChildInfoDbHelper's upsert by babyId and TinyAlbumHelper's where-map update and
 * delete. Every where map pairs a column name with a string, so numeric columns are matched by
 * their decimal text.
 */
package com.dratavia.album.db;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.dratavia.album.AppTestSupport;
import com.dratavia.album.db.tables.ChildInfo;
import com.dratavia.album.db.tables.FileInfo;
import com.dratavia.album.db.tables.InMessage;
import com.dratavia.album.db.tables.TinyAlbumItem;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** The ahibernate DAO as the app's db helpers call it, on the app's own table classes. */
@RunWith(RobolectricTestRunner.class)
public class DatabaseTest {

    @Before
    public void setUp() {
        // Without this reset, rows written by an earlier test would change the counts asserted
        // below.
        AppTestSupport.resetAppState();
    }

    /**
     * Status 0 is the value getUnfinishedFiles selects on; the hash is built from the path so a
     * later assertion can show a partial update kept it.
     */
    private static FileInfo file(String path, String babyId, String takeTime) {
        FileInfo info = new FileInfo(path, "hash-" + path, takeTime);
        info.setBabyId(babyId);
        info.setStatus(0);
        return info;
    }

    @Test
    public void uploadRowsAreFoundOrderedUpdatedAndDeletedByWhereMaps() throws Exception {
        FileUploadDBHelper helper = FileUploadDBHelper.getInstance();
        // These files exist on disk, unlike the path under /gone, so they pass the existence check
        // applied when unfinished files are read.
        File later = File.createTempFile("later", ".jpg");
        File earlier = File.createTempFile("earlier", ".jpg");
        helper.insert(file(later.getPath(), "7", "2026-03-02 10:00:00"));
        helper.insert(file("/gone/missing.jpg", "7", "2026-03-01 09:00:00"));
        helper.insert(file(earlier.getPath(), "7", "2026-02-01 08:00:00"));
        // Same path as the first row but baby 8, so the queries, update and delete below can be
        // seen to stay scoped by babyId.
        helper.insert(file(later.getPath(), "8", "2026-03-02 10:00:00"));

        // status 0 of baby 7, by takeTime; the row whose file is gone leaves the table
        List<FileInfo> unfinished = helper.getUnfinishedFiles("7");
        // Baby 7 has three rows; the one whose file is missing is dropped, leaving 2.
        assertEquals(2, unfinished.size());
        // Sorted by takeTime ascending, so the row inserted last comes first because its takeTime
        // is earliest.
        assertEquals(earlier.getPath(), unfinished.get(0).getFilePath());
        assertEquals(later.getPath(), unfinished.get(1).getFilePath());
        // Two rather than three shows the missing-file row was removed from the table, not only
        // filtered out of the earlier result.
        assertEquals(2, helper.getAllPhotoByBabyId("7").size());

        // Only status is set on the update object; the hash assertion below checks that unset
        // fields keep their stored values.
        FileInfo done = new FileInfo();
        done.setStatus(1);
        // Both keys must match, so baby 8's row with the same path keeps status 0.
        Map<String, String> where = new HashMap<>();
        where.put("babyId", "7");
        where.put("filePath", later.getPath());
        helper.update(done, where);
        // Only the earlier file is still unfinished for baby 7.
        assertEquals(1, helper.getUnfinishedFiles("7").size());
        assertEquals(Integer.valueOf(1), helper.queryList(where).get(0).getStatus());
        assertEquals("hash-" + later.getPath(), helper.queryList(where).get(0).getHash());
        // Baby 8's row was not touched by the update above.
        assertEquals(1, helper.getUnfinishedFiles("8").size());

        // Deletes every row of baby 8 and none of baby 7's.
        helper.delete(Collections.singletonMap("babyId", "8"));
        assertTrue(helper.getAllPhotoByBabyId("8").isEmpty());
        assertEquals(2, helper.getAllPhotoByBabyId("7").size());
    }

    @Test
    public void messagesComeNewestFirstAndAreMarkedReadAndDeleted() {
        MessageHelper helper = new MessageHelper(RuntimeEnvironment.getApplication());
        // Creates three messages for baby 5 with createtime 1000, 2000 and 3000 ms.
        for (long time = 1; time <= 3; time++) {
            InMessage message = new InMessage();
            message.setBaby_id(5L);
            message.setCreatetime(time * 1000);
            message.setMessage_content("m" + time);
            message.setType(2);
            helper.addInMessage(message);
        }
        Map<String, String> ofBaby = Collections.singletonMap("baby_id", "5");
        // Ordering on createtime yields newest first: the 3000 ms message at index 0 and the 1000
        // ms one at index 2.
        List<InMessage> messages = helper.getInMessageByWhere(ofBaby, "createtime");
        assertEquals("m3", messages.get(0).getMessage_content());
        assertEquals("m1", messages.get(2).getMessage_content());

        // Index 2 is the oldest message; its id, given at insert, keys both the update and the
        // delete.
        InMessage first = messages.get(2);
        first.setIsread(1);
        Map<String, String> byId = Collections.singletonMap("id", String.valueOf(first.getId()));
        helper.updateInMessage(first, byId);
        // Exactly one row is read, so the update matched by id alone.
        assertEquals(1, helper.getInMessageByWhere(Collections.singletonMap("isread", "1")).size());

        helper.deleteInMessage(byId);
        // Deleting by id leaves the other two messages of baby 5.
        assertEquals(2, helper.getInMessageByWhere(ofBaby).size());
    }

    @Test
    public void childInfoIsUpsertedByBabyIdAndAlbumsUpdatedByWhere() {
        ChildInfoDbHelper children = ChildInfoDbHelper.getInstance();
        // Before the first write, the lookup by babyId returns null.
        assertNull(children.getChildInfoFromDatabase("42"));
        children.updateChildInfoToDatabase(new ChildInfo("42", "小米", "1", "2025-01-01", ""));
        // A second write with the same babyId replaces the name instead of adding a row.
        children.updateChildInfoToDatabase(new ChildInfo("42", "小米粒", "1", "2025-01-01", ""));
        assertEquals("小米粒", children.getChildInfoFromDatabase("42").getName());
        // One row for babyId 42 confirms the upsert.
        assertEquals(1, children.getDao().queryList(ChildInfo.class, Collections.singletonMap("babyId", "42")).size());

        TinyAlbumHelper albums = TinyAlbumHelper.getInstance();
        TinyAlbumItem album = new TinyAlbumItem();
        album.setAlbum_remote_id(900L);
        album.setBaby_id("42");
        album.setAlbum_story("first");
        albums.addTinyAlbumItem(album);
        Map<String, String> where = Collections.singletonMap("album_remote_id", "900");
        // Only the story is set; the stored baby_id must survive the update, as asserted below.
        TinyAlbumItem story = new TinyAlbumItem();
        story.setAlbum_story("second");
        albums.updateTinyAlbumItem(story, where);
        TinyAlbumItem stored = albums.getTinyAlbumItemByWhere(where).get(0);
        assertEquals("second", stored.getAlbum_story());
        assertEquals("42", stored.getBaby_id());
        albums.deleteTinyAlbumItem(where);
        assertTrue(albums.getTinyAlbumItemByWhere(where).isEmpty());
    }
}
