/*
 * Stores one child-info record per baby id in the shared album database, through a DAO built on
 * DatabaseHelper's writable database. The constructor asks TableUtils to create the ChildInfo
 * table before the DAO is handed out, and getInstance builds one instance lazily and reuses it.
 * Saving is an upsert: a lookup by baby id decides between update and insert.
 */
package com.dratavia.album.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import com.dratavia.album.ahibernate.dao.AhibernateDao;
import com.dratavia.album.ahibernate.table.TableUtils;
import com.dratavia.album.application.GlobalApplication;
import com.dratavia.album.db.tables.ChildInfo;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ChildInfoDbHelper {

	private Context mContext;
	private SQLiteDatabase mSQLiteDatabase;
	private AhibernateDao<ChildInfo> mChild;
	private DatabaseHelper mDatabaseHelper;

	public AhibernateDao<ChildInfo> getDao() {
		return mChild;
	}

	private static ChildInfoDbHelper mInstance = null;

	public static ChildInfoDbHelper getInstance() {
		if (mInstance == null) {
			mInstance = new ChildInfoDbHelper(GlobalApplication.getInstance());
		}
		return mInstance;
	}

	public ChildInfoDbHelper(Context ctx) {
		mContext = ctx;
		mDatabaseHelper = DatabaseHelper.getInstance();
		mSQLiteDatabase = mDatabaseHelper.getWritableDatabase();
		mChild = new AhibernateDao<>(mSQLiteDatabase);
		try {
			TableUtils.createTable(mSQLiteDatabase, true, ChildInfo.class);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Returns the first row whose babyId matches, or null when the DAO gives null or an empty
	 * list.
	 */
	public ChildInfo getChildInfoFromDatabase(String baby_id) {
		Map<String, String> where = new HashMap<String, String>();
		where.put("babyId", baby_id);
		List<ChildInfo> childInfoList = mChild.queryList(ChildInfo.class, where);
		if (childInfoList != null && childInfoList.size() > 0) {
			return childInfoList.get(0);
		}
		return null;
	}

	/**
	 * The lookup runs first, so an unseen babyId is inserted and a known one is overwritten on the
	 * rows where babyId matches.
	 */
	public void updateChildInfoToDatabase(ChildInfo info) {
		if (getChildInfoFromDatabase(info.getBabyId()) != null) {
			Map<String, String> where = new HashMap<String, String>();
			where.put("babyId", info.getBabyId());
			mChild.update(info, where);
		} else {
			mChild.insert(info);
		}
	}
}
