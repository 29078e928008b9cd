/*
 * Stores cached ad files in one SQLite table keyed by name. Each getter runs a single-column query
 * and gives 0 or null when no row matches.
 */
package com.dradalio.main;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.io.File;

/** The ad cache: one row of (name, length, data, state) per file; state 1 means complete. */
final class CacheDatabase {
	private final SQLiteDatabase db;

	/** The cache in the app's own databases folder. */
	CacheDatabase(Context context) {
		// The no-argument path lies in the app's databases folder; the tests also open a second
		// file under external storage.
		this(context, context.getDatabasePath("JuZiAD.db"));
	}

	CacheDatabase(Context context, File file) {
		// Creates any missing parent folders first, so that openOrCreateDatabase can create the
		// file.
		file.getParentFile().mkdirs();
		db = SQLiteDatabase.openOrCreateDatabase(file, null);
		// IF NOT EXISTS keeps the existing rows each time the file is reopened.
		db.execSQL("CREATE TABLE IF NOT EXISTS cache (name TEXT PRIMARY KEY, length INTEGER, data BLOB, state INTEGER)");
	}

	int getLength(String name) {
		return getInt("length", name);
	}

	int getState(String name) {
		return getInt("state", name);
	}

	byte[] getData(String name) {
		Cursor c = query("data", name);
		try {
			return c.moveToFirst() ? c.getBlob(0) : null;
		} finally {
			c.close();
		}
	}

	void save(String name, int length, byte[] data, int state) {
		ContentValues values = new ContentValues();
		values.put("name", name);
		values.put("length", length);
		values.put("data", data);
		values.put("state", state);
		// A plain insert: because name is the primary key, saving a name that already has a row
		// does not replace it. The tests delete the row before saving again.
		db.insert("cache", null, values);
	}

	void delete(String name) {
		db.delete("cache", "name = ?", new String[] { name });
	}

	void close() {
		db.close();
	}

	private int getInt(String column, String name) {
		Cursor c = query(column, name);
		try {
			return c.moveToFirst() ? c.getInt(0) : 0;
		} finally {
			c.close();
		}
	}

	private Cursor query(String column, String name) {
		// Only the column name is spliced into the SQL; the row name is bound as a parameter.
		return db.rawQuery("SELECT " + column + " FROM cache WHERE name = ?", new String[] { name });
	}
}
