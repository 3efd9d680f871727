/*
 * Holds cached album entries as TinyAlbumItem rows and reads local album photos back from the
 * photo_uploaded_info table. Simple calls go through a DAO on the shared writable database. The
 * two query methods run raw SQL on a readable database and fill FileInfo and AlbumListItem objects
 * by column position. queryLoacalAlbumList joins albums with their photos for the current baby and
 * folds the one-row-per-photo result into one entry per album.
 */
package com.dratavia.album.db;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.dratavia.album.ahibernate.dao.AhibernateDao;
import com.dratavia.album.ahibernate.table.TableUtils;
import com.dratavia.album.application.GlobalApplication;
import com.dratavia.album.cache.CacheAlbumUtil;
import com.dratavia.album.db.tables.FileInfo;
import com.dratavia.album.db.tables.TinyAlbumItem;
import com.dratavia.album.main.bean.AlbumListItem;
import com.dratavia.album.util.BabyInfoUtil;
import com.dratavia.album.util.CommonUtils;
import com.dratavia.album.util.Loger;
import com.dratavia.album.util.StringHelper;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;

public class TinyAlbumHelper {

	private Context mContext;
	private SQLiteDatabase mSQLiteDatabase;
	private AhibernateDao<TinyAlbumItem> mDao;
	private DatabaseHelper mDatabaseHelper;

	public AhibernateDao<TinyAlbumItem> getDao() {
		return mDao;
	}

	private static TinyAlbumHelper mInstance = null;

	/**
	 * Not synchronized; the instance is built on first call and reused after that.
	 */
	public static TinyAlbumHelper getInstance() {
		if (mInstance == null) {
			mInstance = new TinyAlbumHelper(GlobalApplication.getInstance());
		}
		return mInstance;
	}

	/**
	 * Asks TableUtils to create the TinyAlbumItem table, since DatabaseHelper.onCreate makes only
	 * the message table.
	 */
	public TinyAlbumHelper(Context ctx) {
		mContext = ctx;
		mDatabaseHelper = DatabaseHelper.getInstance();
		mSQLiteDatabase = mDatabaseHelper.getWritableDatabase();
		mDao = new AhibernateDao<TinyAlbumItem>(mSQLiteDatabase);
		try {
			TableUtils.createTable(mSQLiteDatabase, true, TinyAlbumItem.class);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public List<TinyAlbumItem> getTinyAlbumItemByWhere(Map<String, String> where) {
		return mDao.queryList(TinyAlbumItem.class, where);
	}

	public int addTinyAlbumItem(TinyAlbumItem sample) {
		return mDao.insert(sample);
	}

	public void updateTinyAlbumItem(TinyAlbumItem sample, Map<String, String> where) {
		mDao.update(sample, where);
	}

	public void deleteTinyAlbumItem(Map<String, String> where) {
		mDao.delete(TinyAlbumItem.class, where);
	}

	/**
	 * Removes every photo row tied to album_id; the TinyAlbumItem entry is left alone.
	 */
	public void deleteAlbumPhotosByAlbumId(String album_id) {
		String sql = "delete from photo_uploaded_info where 1=1 and album_id=?";
		mSQLiteDatabase.execSQL(sql, new Object[] { album_id });
	}

	/**
	 * date is wrapped in % on both sides, so takeTime matches it as a substring, and rows come
	 * newest first. Cursor indexes 0 to 11 follow the SELECT column order, so the two must change
	 * together. try-with-resources closes the cursor, and on an error the rows read so far are
	 * returned.
	 */
	public ArrayList<FileInfo> queryLocalAlbumPhotos(String date,String babyId,String create_uid) {
		ArrayList<FileInfo> list = new ArrayList<FileInfo>();
		String sql = "Select filePath,takeTime,hash,headHash,babyId,status,photoId,album_id,upload_uid,upload_uname,is_choiceness,praise_nums from photo_uploaded_info where upload_uid=? and babyId=? and takeTime like ?  ORDER BY takeTime DESC";
		try (Cursor cursor = DatabaseHelper.getInstance().getReadableDatabase().rawQuery(sql,
					new String[] { String.valueOf(create_uid), String.valueOf(babyId), "%" + date + "%" })) {
			while (cursor.moveToNext()) {
				FileInfo fileInfo = new FileInfo();
				fileInfo.setFilePath(cursor.getString(0));
				fileInfo.setTakeTime(cursor.getString(1));
				fileInfo.setHash(cursor.getString(2));
				fileInfo.setHeadHash(cursor.getString(3));
				fileInfo.setBabyId(cursor.getString(4));
				fileInfo.setStatus(cursor.getInt(5));
				fileInfo.setPhotoId(cursor.getString(6));
				fileInfo.setAlbum_id(cursor.getString(7));
				fileInfo.setUpload_uid(cursor.getString(8));
				fileInfo.setUpload_uname(cursor.getString(9));
				fileInfo.setIs_choiceness(cursor.getString(10));
				fileInfo.setPraise_nums(cursor.getString(11));
				list.add(fileInfo);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return list;
	}

	public ArrayList<AlbumListItem> queryLoacalAlbumList() {
		ArrayList<AlbumListItem> aList = new ArrayList<AlbumListItem>();
		// Gives one row per photo, newest first, for the baby id from BabyInfoUtil; album columns
		// sit at indexes 0 to 9 and photo columns at 10 to 12.
		String sql = "SELECT h.album_remote_id, h.timeName, h.time, h.create_uid, h.create_uname, h.baby_id, h.album_story, h.kissNum, h.label, h.photo_number, "
				+ "l.photoId, l.filePath, l.praise_nums FROM photo_photo_album as h,photo_uploaded_info as l WHERE h.album_remote_id = l.album_id AND h.baby_id = "
				+ BabyInfoUtil.getCurBabyId() + " ORDER BY " + "l.takeTime DESC";
		Loger.d("sql---->"+sql);
		try (Cursor cursor = DatabaseHelper.getInstance().getReadableDatabase().rawQuery(sql, null)) {
			while (cursor.moveToNext()) {

				AlbumListItem item = new AlbumListItem();
				item.story = cursor.getString(6);
				item.album_id = cursor.getString(0);
				item.time = CacheAlbumUtil.getAlbumTime(cursor.getString(2));
				item.owner = cursor.getString(4);
				item.ownerId = cursor.getString(3);
				// The label column holds a JSON array string.
				item.label = getLocalAlbumItemlabel(cursor.getString(8));
				item.timeName = CacheAlbumUtil.getAlbumName(cursor.getString(2));
				String photo_num = cursor.getString(9);
				if (StringHelper.isEmpty(photo_num)) {
					photo_num = "" + item.albunPicItem.size();
				}
				item.photo_number = photo_num;
				item.praiseNums = cursor.getString(7);

				AlbumListItem.AlbunPicItem picItem = new AlbumListItem.AlbunPicItem();
				picItem.photoId = cursor.getString(10);
				picItem.praise = cursor.getString(12);
				picItem.picUrl = cursor.getString(11);
				if (picItem.picUrl.startsWith("http")) {
					picItem.picUrl =CommonUtils.getItemImageUrl( picItem.picUrl);
				} else {
					picItem.picUrl = "file://" + picItem.picUrl;
				}
				// Rows are grouped by album_id with a linear search. The first row seen for an
				// album, which carries its newest photo, supplies the album fields, and later rows
				// only add a picture.
				boolean flag = false;
				for (AlbumListItem temp : aList) {
					if (temp.album_id.equals(item.album_id)) {
						flag = true;
						temp.albunPicItem.add(picItem);
						break;
					}
				}
				if (!flag) {
					item.albunPicItem.add(picItem);
					aList.add(item);
				}
			}
		} catch (Exception e) {

		}
		// If any row throws, reading stops and the albums built so far are returned.
		return aList;
	}

	/**
	 * Parses a JSON array of strings, e.g. ["a","b"] gives [a, b]; an empty label gives an empty
	 * list, and bad JSON keeps only what was added before the error.
	 */
	private static ArrayList<String> getLocalAlbumItemlabel(String label) {
		ArrayList<String> list = new ArrayList<String>();
		if (!StringHelper.isEmpty(label)) {
			try {
				JSONArray array = new JSONArray(label);
				for (int n = 0; n < array.length(); n++) {

					list.add(array.getString(n));
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		return list;
	}

	
}
