/*
 * Keeps push messages in one SQLite table through a single process-wide helper. insertMessage
 * stores an entry and writes the new row id back into it. getUnreadCount counts rows whose
 * read_status is 0, and markAsRead sets matching unread rows to 1.
 */
package data.local.db.messages;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * The push messages (SQLite), counted unread for the tab badge and marked read when shown.
 */
public class MessageDatabase extends SQLiteOpenHelper {
    private static MessageDatabase instance = null;

    private MessageDatabase(Context context) {
        super(context.getApplicationContext(), "push_messages.db", null, 1);
    }

    /**
     * Synchronized, so concurrent first calls cannot build two helpers; the constructor keeps only
     * the application context.
     */
    public static synchronized MessageDatabase getInstance(Context context) {
        if (instance == null) {
            instance = new MessageDatabase(context);
        }
        return instance;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE messages (_id INTEGER PRIMARY KEY AUTOINCREMENT, title TEXT, body TEXT, "
                + "timestamp INTEGER, read_status INTEGER, has_link INTEGER)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    public long insertMessage(MessageEntry entry) {
        ContentValues values = new ContentValues();
        values.put("title", entry.title);
        values.put("body", entry.body);
        values.put("timestamp", entry.timestamp);
        values.put("read_status", entry.readStatus);
        values.put("has_link", entry.hasLink);
        // SQLiteDatabase.insert returns -1 when the row could not be written, and that -1 is then
        // also stored in entry.id.
        entry.id = getWritableDatabase().insert("messages", null, values);
        return entry.id;
    }

    public int getUnreadCount() {
        // The bound "0" is text, but SQLite applies the column's INTEGER affinity in the
        // comparison, so it matches stored integer 0.
        Cursor cursor = getReadableDatabase().rawQuery("SELECT COUNT(*) FROM messages WHERE read_status = ?",
                new String[]{"0"});
        try {
            return cursor.moveToFirst() ? cursor.getInt(0) : 0;
        } finally {
            cursor.close();
        }
    }

    /**
     * Marks every unread message with this title and body as read (DialogActivity shows one by these).
     */
    public int markAsRead(String title, String body) {
        ContentValues values = new ContentValues();
        values.put("read_status", 1);
        // Rows match on exact title and body, so several unread copies of the same message are all
        // marked together. The result is the number of rows changed, 0 when none matched.
        return getWritableDatabase().update("messages", values, "read_status = ? AND title = ? AND body = ?",
                new String[]{"0", title, body});
    }
}
