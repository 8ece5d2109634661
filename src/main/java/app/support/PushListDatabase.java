/*
 * Keeps push messages in one SQLite table, pushlist, in pushlist.db. Rows are appended with an
 * auto-increment id, read back as PushMessage objects, and deleted one at a time or all at once.
 */
package app.support;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.ArrayList;

/**
 * The push messages received on this device, kept in SQLite for MyPushList.
 */
public class PushListDatabase extends SQLiteOpenHelper {

	public PushListDatabase(Context context) {
		super(context, "pushlist.db", null, 1);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		db.execSQL("CREATE TABLE pushlist (id INTEGER PRIMARY KEY AUTOINCREMENT, indate TEXT, message TEXT)");
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
	}

	/**
	 * Values go in as bind arguments, so quotes in a message need no escaping.
	 */
	public void addMessage(String indate, String message) {
		getWritableDatabase().execSQL("INSERT INTO pushlist (indate, message) VALUES (?, ?)", new Object[] { indate, message });
	}

	/** Newest first. */
	public ArrayList<PushMessage> loadMessages() {
		ArrayList<PushMessage> messages = new ArrayList<PushMessage>();
		// Newest means last inserted: ordering uses the AUTOINCREMENT id, not indate, which is
		// free text.
		Cursor cursor = getReadableDatabase().rawQuery("SELECT id, indate, message FROM pushlist ORDER BY id DESC", null);
		while (cursor.moveToNext()) {
			messages.add(new PushMessage(cursor.getInt(0), cursor.getString(1), cursor.getString(2)));
		}
		cursor.close();
		return messages;
	}

	public void deleteById(int id) {
		// An id with no row deletes nothing and raises no error.
		getWritableDatabase().execSQL("DELETE FROM pushlist WHERE id = ?", new Object[] { id });
	}

	public void deleteAll() {
		getWritableDatabase().execSQL("DELETE FROM pushlist");
	}
}
