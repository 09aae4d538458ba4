/*
 * Opens one process-wide SQLite database through OrmLite and hands out a cached Dao for the User
 * table. getHelper builds the single instance lazily from the context DE returns. onCreate makes
 * the User table the first time the file is created. getUserDataDao builds the Dao on its first
 * call and reuses it after that.
 */
package com.meltano.msc.mobilechinacreator.uitls.ormLite;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import com.j256.ormlite.android.apptools.OrmLiteSqliteOpenHelper;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.support.ConnectionSource;
import com.j256.ormlite.table.TableUtils;
import com.meltano.msc.mobilechinacreator.dataengine.DE;

import java.sql.SQLException;

/** The database behind MyProvider: the "user" key/value table of the global settings. */
public class MyDataBaseHelper extends OrmLiteSqliteOpenHelper {

	private static final String DATABASE_NAME = "_CSU_GLOBAL.db";
	private static final int DATABASE_VERSION = 1;
	private static MyDataBaseHelper helper;
	private Dao<User, String> userDao;

	private MyDataBaseHelper(Context context) {
		super(context, DATABASE_NAME, null, DATABASE_VERSION);
	}

	/**
	 * Synchronized so that two threads calling this at the same moment cannot each build a helper
	 * on the same file.
	 */
	public static synchronized MyDataBaseHelper getHelper() {
		if (helper == null) {
			helper = new MyDataBaseHelper(DE.getApplicationContext());
		}
		return helper;
	}

	@Override
	public void onCreate(SQLiteDatabase database, ConnectionSource connectionSource) {
		try {
			TableUtils.createTableIfNotExists(connectionSource, User.class);
		} catch (SQLException e) {
			throw new IllegalStateException(e);
		}
	}

	@Override
	public void onUpgrade(SQLiteDatabase database, ConnectionSource connectionSource, int oldVersion, int newVersion) {
	}

	public Dao<User, String> getUserDataDao() throws SQLException {
		if (userDao == null) {
			userDao = getDao(User.class);
		}
		return userDao;
	}
}
