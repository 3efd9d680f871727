/*
 * Opens the album.db SQLite file with the app's version code as its schema version, so each rise
 * in version code runs onUpgrade. Upgrades keep data by copying: getColumnNames reads the live
 * table's columns, doUpgradeTable joins them into a list, and upgradeTables renames the old table,
 * recreates it from the entity class and copies those columns back inside one transaction.
 */
package com.dratavia.album.db;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.dratavia.album.ahibernate.table.TableUtils;
import com.dratavia.album.application.GlobalApplication;
import com.dratavia.album.db.tables.ChildInfo;
import com.dratavia.album.db.tables.FileInfo;
import com.dratavia.album.db.tables.InMessage;
import com.dratavia.album.db.tables.TinyAlbumItem;
import com.dratavia.album.util.AppHelper;
import com.dratavia.album.util.FileOperateUtil;
import com.dratavia.album.util.Loger;

public class DatabaseHelper extends SQLiteOpenHelper {

	static DatabaseHelper mInstance = null;
	public final static String DATABASE_NAME = "album.db";

	public synchronized static DatabaseHelper getInstance() {
		if (mInstance == null) {
			mInstance = new DatabaseHelper(GlobalApplication.getInstance());
		}
		return mInstance;
	}

	public DatabaseHelper(Context context) {

		super(context, DATABASE_NAME, null, AppHelper.getVersionCode());

	}

	/**
	 * Only the InMessage table is made here; the other helpers in this package ask for their own
	 * tables when they are constructed.
	 */
	@Override
	public void onCreate(SQLiteDatabase db) {
		Loger.d("create tables");
		try {
			TableUtils.createTable(db, true, InMessage.class);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		// Cases have no break, so an old version runs its own step and every later one. From 7,
		// FileInfo is copied over, album timestamps are cleared, TinyAlbumItem is copied, then
		// ChildInfo is dropped. Old versions below 2 or above 9 reach default and change nothing.
		switch (oldVersion) {
		case 2:
			doUpgradeTable(db, oldVersion, InMessage.class);

		case 3:
		case 4:
		case 5:
		case 6:
			TableUtils.dropTable(db, FileInfo.class);
		case 7:
			doUpgradeTable(db, oldVersion, FileInfo.class);
		case 8:
			FileOperateUtil.delAllAlbumLastUpadteTimeStamp();
			doUpgradeTable(db, oldVersion, TinyAlbumItem.class);
		case 9:
			TableUtils.dropTable(db, ChildInfo.class);
		default:
			break;
		}
	}

	void doUpgradeTable(SQLiteDatabase db, int oldVersion, Class<?> clazz) {
		Loger.d("alex++++doUpgradeTable()++++++");
		String tableName = TableUtils.getTableName(clazz);

		String[] columns = getColumnNames(db, tableName);
		StringBuilder sb_columns = new StringBuilder();
		if (columns != null) {
			for (int i = 0; i < columns.length; i++) {
				sb_columns.append(columns[i]);
				// Commas go only between names, e.g. id, babyId and status become
				// "id,babyId,status".
				if (i < (columns.length - 1)) {
					sb_columns.append(",");
				}
			}
			upgradeTables(db, tableName, sb_columns.toString(), clazz);
		} 
	}

	protected String[] getColumnNames(SQLiteDatabase db, String tableName) {
		Cursor c = null;
		String[] columns = null;
		try {
			c = db.rawQuery("PRAGMA table_info(" + tableName + ")", null);
			if (null != c) {
				int columnIndex = c.getColumnIndex("name");

				if (-1 == columnIndex) {
					return null;
				}

				int index = 0;
				columns = new String[c.getCount()];
				c.moveToFirst();
				while (!c.isAfterLast()) {
					columns[index] = c.getString(columnIndex);
					index++;
					c.moveToNext();
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (c != null) {
				c.close();
			}
		}
		return columns;

	}

	protected void upgradeTables(SQLiteDatabase db, String tableName,
			String columns, Class<?> clazz) {
		try {
			db.beginTransaction();
			String tempTableName = tableName + "_temp";

			String sql = "ALTER TABLE " + tableName + " RENAME TO "
					+ tempTableName;
			db.execSQL(sql);

			// The copy lists the old columns on both sides, so each must still exist in the new
			// table. If any statement throws, setTransactionSuccessful is skipped and
			// endTransaction rolls back the rename as well.
			TableUtils.createTable(db, true, clazz);

			sql = "INSERT INTO " + tableName + " (" + columns + ") "
					+ " SELECT " + columns + " FROM " + tempTableName;
			db.execSQL(sql);

			sql = "DROP TABLE IF EXISTS " + tempTableName;
			db.execSQL(sql);

			db.setTransactionSuccessful();
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			db.endTransaction();
		}
	}

}
