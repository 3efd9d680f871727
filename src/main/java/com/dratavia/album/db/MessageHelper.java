/*
 * Reads and writes InMessage rows through a DAO on DatabaseHelper's shared writable database; the
 * InMessage table itself is made in DatabaseHelper.onCreate. It has no singleton, so each instance
 * builds its own DAO.
 */
package com.dratavia.album.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import com.dratavia.album.ahibernate.dao.AhibernateDao;
import com.dratavia.album.db.tables.InMessage;

import java.util.List;
import java.util.Map;

public class MessageHelper {

	private Context mContext;
	private SQLiteDatabase mSQLiteDatabase;
	private AhibernateDao<InMessage> mInMessage;
	private DatabaseHelper mDatabaseHelper;

	
	public MessageHelper(Context ctx) {
		mContext = ctx;
		mDatabaseHelper = DatabaseHelper.getInstance();
		mSQLiteDatabase = mDatabaseHelper.getWritableDatabase();
		mInMessage = new AhibernateDao<InMessage>(mSQLiteDatabase);
	}

	public List<InMessage> getInMessageByWhere(Map<String, String> where) {
		return mInMessage.queryList(InMessage.class,
				where);
	}
	
	/**
	 * Applies the same filter as the one-argument form, sorted by orderColume, and passes an extra
	 * true flag to the DAO.
	 */
	public List<InMessage> getInMessageByWhere(Map<String, String> where,String orderColume) {
		return mInMessage.queryList(InMessage.class,
				where, orderColume,true);
	}

	public int addInMessage(InMessage sample) {
		return mInMessage.insert(sample);
	}

	public void updateInMessage(InMessage sample, Map<String, String> where) {
		mInMessage.update(sample, where);
	}

	public void deleteInMessage(Map<String, String> where) {
		mInMessage.delete(InMessage.class, where);
	}

	
}
