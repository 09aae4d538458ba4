/*
 * Redirects database files to a chosen folder by overriding getDatabasePath. Both
 * openOrCreateDatabase overloads resolve their file through it, so databases opened from this
 * context land in that folder.
 */
package com.meltano.msc.mobilechinacreator.uitls.ormLite;

import android.content.Context;
import android.content.ContextWrapper;
import android.database.DatabaseErrorHandler;
import android.database.sqlite.SQLiteDatabase;

import java.io.File;

/** A context whose databases live in the given folder instead of the default one. */
public class CustomPathDatabaseContext extends ContextWrapper {

	private final String dirPath;

	public CustomPathDatabaseContext(Context base, String dirPath) {
		super(base);
		this.dirPath = dirPath;
	}

	@Override
	public File getDatabasePath(String name) {
		File dir = new File(dirPath);
		// The folder is created on each lookup, so the first open finds its directory in place.
		dir.mkdirs();
		return new File(dir, name);
	}

	@Override
	public SQLiteDatabase openOrCreateDatabase(String name, int mode, SQLiteDatabase.CursorFactory factory) {
		// The mode flags are not used; the file is opened directly from the resolved path.
		return SQLiteDatabase.openOrCreateDatabase(getDatabasePath(name), factory);
	}

	@Override
	public SQLiteDatabase openOrCreateDatabase(String name, int mode, SQLiteDatabase.CursorFactory factory,
			DatabaseErrorHandler errorHandler) {
		return SQLiteDatabase.openOrCreateDatabase(getDatabasePath(name).getPath(), factory, errorHandler);
	}
}
