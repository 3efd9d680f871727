/*
 * Keeps upload records for photos as FileInfo rows, filtered by fields such as babyId, status,
 * hash, headHash and photoId. getInstance builds the singleton and the static DAO together and
 * asks TableUtils to create the table, so every other method relies on getInstance having run
 * first. Most calls forward to the DAO; a few run raw SQL on photo_uploaded_info through
 * DatabaseHelper's writable database.
 */
package com.dratavia.album.db;

import android.database.sqlite.SQLiteDatabase;

import com.dratavia.album.ahibernate.dao.AhibernateDao;
import com.dratavia.album.ahibernate.table.TableUtils;
import com.dratavia.album.db.tables.FileInfo;
import com.dratavia.album.util.CommonUtils;
import com.dratavia.album.util.StringHelper;

import java.io.File;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class FileUploadDBHelper {
	private static FileUploadDBHelper mInstance = null;
	/**
	 * Static and assigned only inside getInstance; it stays null until the first getInstance call.
	 */
	private static AhibernateDao<FileInfo> mDao;

	public synchronized static FileUploadDBHelper getInstance() {
		if (mInstance == null) {
			SQLiteDatabase db = DatabaseHelper.getInstance().getWritableDatabase();
			mInstance = new FileUploadDBHelper();
			mDao = new AhibernateDao<FileInfo>(db);
			try {
				TableUtils.createTable(db, true, FileInfo.class);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return mInstance;
	}

	/**
	 * Fetches rows with status 0 for the baby, ordered by takeTime. Walking from the end lets
	 * items be removed without skipping the next one. Paths starting with "http" are kept; a local
	 * path whose file no longer exists has its row deleted and is dropped from the returned list.
	 */
	public List<FileInfo> getUnfinishedFiles(String babyId) {
		Map<String, String> map = new HashMap<String, String>();
		map.put("babyId", babyId);
		map.put("status", "0");
		List<FileInfo> items = queryList(map, "takeTime");
		if (items != null && items.size() > 0) {
			for (int i = items.size() - 1; i >= 0; i--) {
				FileInfo item = items.get(i);
				String filePath = item.getFilePath();
				if (!filePath.startsWith("http")) {
					File file = new File(filePath);
					if (!file.exists()) {
						delete(item);
						items.remove(item);
					}
				}
			}
		}
		return items;
	}

	/**
	 * Matches on a hash of the file's head rather than on the path. Returns false for an empty
	 * babyId, a missing file, no matching row, or a first match whose status is 0 or below.
	 */
	public boolean isUploadSuccess(String babyId, String filePath) {
		boolean is_success = false;
		File file = new File(filePath);
		if (!StringHelper.isEmpty(babyId) && file.exists()) {
			String headHash = CommonUtils.getFileHeadHash(file);
			Map<String, String> map = new HashMap<String, String>();
			map.put("babyId", babyId);
			map.put("headHash", headHash);
			List<FileInfo> items = queryList(map);
			if (items != null && items.size() > 0) {
				is_success = items.get(0).getStatus() > 0;
			}
		}
		return is_success;
	}

	public List<FileInfo> getAllPhotoByBabyId(String babyId) {
		Map<String, String> map = new HashMap<String, String>();
		map.put("babyId", babyId);
		return queryList(map);
	}

	public List<FileInfo> queryList(Map<String, String> where) {
		return mDao.queryList(FileInfo.class, where);
	}

	public List<FileInfo> queryList(Map<String, String> where, String orderColume) {
		return mDao.queryList(FileInfo.class, where, orderColume);
	}

	public List<FileInfo> queryList(FileInfo entity) {
		return mDao.queryList(entity);
	}

	public int insert(FileInfo entity) {
		return mDao.insert(entity);
	}

	public void update(FileInfo entity, Map<String, String> where) {
		mDao.update(entity, where);
	}

	public void delete(Map<String, String> where) {
		mDao.delete(FileInfo.class, where);
	}

	public void delete(FileInfo entity) {
		mDao.delete(entity);
	}

	/**
	 * A row is deleted only when babyId, filePath and upload_uid all match.
	 */
	public void deleteReUploadPhoto(String upload_uid, String babyId, String path) {
		String sql = "delete from photo_uploaded_info where babyId =? and filePath=? and upload_uid=?";
		DatabaseHelper.getInstance().getWritableDatabase().execSQL(sql, new Object[] { babyId, path, upload_uid });
	}
	public void deletePhotoById(String[] photoIds) {
		// One placeholder per id, e.g. three ids give "?,?,?", each bound from photoIds; a null or
		// empty array runs no SQL.
		StringBuilder sb = new StringBuilder();
		if (photoIds != null && photoIds.length > 0) {
			for (int i = 0; i < photoIds.length; i++) {
				sb.append("?");
				if (i < (photoIds.length - 1)) {
					sb.append(",");
				}
			}
			String sql = "delete from photo_uploaded_info where photoId in(" + sb.toString() + ")";
			DatabaseHelper.getInstance().getWritableDatabase().execSQL(sql, photoIds);
		}

	}

	/**
	 * Sets headHash to headhash on each row whose hash equals hash; the values are bound in SQL
	 * order, headhash first.
	 */
	public void updateHeadHash(String hash,String headhash){
		String SQL = "UPDATE photo_uploaded_info SET headHash=? WHERE hash=?";
		DatabaseHelper.getInstance().getWritableDatabase().execSQL(SQL, new Object[] { headhash, hash });
	}
	public AhibernateDao<FileInfo> getDao() {
		return mDao;
	}
}
