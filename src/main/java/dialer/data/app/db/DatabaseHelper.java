/*
 * Keeps one SQLiteOpenHelper per application context and one lazily reopened writable database
 * behind it. Message and group-message inserts reuse two compiled statements that share one column
 * list. db() drops those statements whenever it reopens the database, and prepare() compiles them
 * again. Groups, chat users and subscribers are upserted by primary key, while group events and
 * calls are plain appends. saveSubscriptions mirrors DialerService.lastContacts into the
 * subscribers table and a private file.
 */
package dialer.data.app.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteStatement;
import android.util.Log;

import com.elvalio.itelmobiledialer.service.DialerService;

import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * The app's SQLite store: chat and group messages, groups and their events, chat users with their
 * presence, the presence subscribers and the call log. Every method opens the database when it is
 * not open yet, so calls may come before open() and after close().
 */
public class DatabaseHelper
        extends SQLiteOpenHelper {
    /**
     * Shared tail of both message INSERTs. insert() binds the eight placeholders by position, so
     * the column order here and the bind indexes there must change together.
     */
    private static final String MESSAGE_COLUMNS = " (call_id, user, content, status, timestamp, direction, type, group_id) VALUES (?, ?, ?, ?, ?, ?, ?, ?)";
    private static DatabaseHelper instance;
    private final Context context;
    private SQLiteDatabase database;
    /**
     * Compiled against the current database object, so they are useless once that database is
     * closed or replaced.
     */
    private SQLiteStatement messageStatement;
    private SQLiteStatement groupMessageStatement;

    private DatabaseHelper(Context context) {
        super(context, "mobiledialer.db", null, 1);
        this.context = context;
    }

    public static synchronized DatabaseHelper getInstance(Context context) {
        // Uses the given context when it has no application context. A different context object
        // yields a new helper, and the previous one is no longer returned.
        Context appContext = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        if ((instance == null) || (instance.context != appContext)) {
            instance = new DatabaseHelper(appContext);
        }
        return instance;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // messages and group_messages share this definition, so insert() fills either table with
        // the same bindings.
        String message = " (_id INTEGER PRIMARY KEY AUTOINCREMENT, call_id TEXT, user TEXT, content TEXT, status INTEGER, timestamp INTEGER, direction INTEGER, type INTEGER, group_id TEXT)";
        db.execSQL("CREATE TABLE IF NOT EXISTS messages" + message);
        db.execSQL("CREATE TABLE IF NOT EXISTS group_messages" + message);
        db.execSQL("CREATE TABLE IF NOT EXISTS groups (group_id TEXT PRIMARY KEY, name TEXT, members TEXT, type INTEGER, member_count INTEGER)");
        db.execSQL("CREATE TABLE IF NOT EXISTS group_events (_id INTEGER PRIMARY KEY AUTOINCREMENT, call_id TEXT, group_id TEXT, text TEXT, timestamp INTEGER)");
        db.execSQL("CREATE TABLE IF NOT EXISTS chat_users (user TEXT PRIMARY KEY, status INTEGER DEFAULT 0, note TEXT DEFAULT '')");
        db.execSQL("CREATE TABLE IF NOT EXISTS subscribers (number TEXT PRIMARY KEY)");
        db.execSQL("CREATE TABLE IF NOT EXISTS calls (_id INTEGER PRIMARY KEY AUTOINCREMENT, number TEXT, type INTEGER, start INTEGER, duration INTEGER)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Every table is created IF NOT EXISTS, so rerunning onCreate adds missing tables but
        // leaves existing tables and their columns unchanged.
        onCreate(db);
    }

    /**
     * Reopening gives a new database object, so statements compiled against the old one are
     * dropped here for prepare() to rebuild.
     */
    private synchronized SQLiteDatabase db() {
        if ((database == null) || (!database.isOpen())) {
            database = getWritableDatabase();
            messageStatement = null;
            groupMessageStatement = null;
        }
        return database;
    }

    public synchronized void open() {
        db();
    }

    /**
     * Compiles the two message inserts; release() frees them.
     */
    public synchronized void prepare() {
        // Each statement is compiled at most once per open database, so repeated calls cost
        // nothing.
        if (messageStatement == null) {
            messageStatement = db().compileStatement("INSERT INTO messages" + MESSAGE_COLUMNS);
        }
        if (groupMessageStatement == null) {
            groupMessageStatement = db().compileStatement("INSERT INTO group_messages" + MESSAGE_COLUMNS);
        }
    }

    public synchronized void release() {
        if (messageStatement != null) {
            messageStatement.close();
            messageStatement = null;
        }
        if (groupMessageStatement != null) {
            groupMessageStatement.close();
            groupMessageStatement = null;
        }
    }

    @Override
    public synchronized void close() {
        // Statements are closed while their database is still open. Nulling database makes the
        // next db() open it again.
        release();
        super.close();
        database = null;
    }

    public synchronized void insertMessage(MessageRecord record) {
        db();
        // db() must run before prepare(): if it reopened the database it nulled the statements,
        // and prepare() then compiles fresh ones.
        prepare();
        insert(messageStatement, record);
    }

    public synchronized void insertGroupMessage(MessageRecord record) {
        db();
        prepare();
        insert(groupMessageStatement, record);
    }

    private void insert(SQLiteStatement statement, MessageRecord record) {
        // The statement is reused across records, so the previous record's values are cleared
        // first.
        statement.clearBindings();
        bind(statement, 1, record.callId);
        bind(statement, 2, record.user);
        bind(statement, 3, record.content);
        statement.bindLong(4, record.status);
        statement.bindLong(5, record.timestamp);
        statement.bindLong(6, record.direction);
        statement.bindLong(7, record.type);
        // A missing groupId is stored as an empty string rather than NULL, so one-to-one rows have
        // group_id ''. Other text columns keep NULL.
        bind(statement, 8, record.groupId == null ? "" : record.groupId);
        statement.executeInsert();
    }

    /**
     * SQLiteStatement.bindString rejects null, so null values go through bindNull.
     */
    private static void bind(SQLiteStatement statement, int index, String value) {
        if (value == null) {
            statement.bindNull(index);
        } else {
            statement.bindString(index, value);
        }
    }

    public synchronized boolean groupExists(String groupId) {
        Cursor cursor = db().rawQuery("SELECT 1 FROM groups WHERE group_id = ?", new String[] {groupId});
        try {
            return cursor.moveToFirst();
        } finally {
            cursor.close();
        }
    }

    public synchronized void createGroup(String groupId, String groupName, String members, int groupType) {
        // The count comes from the comma-separated list, e.g. "a, ,b," splits into "a", " ", "b"
        // and counts 2.
        updateGroupInfo(groupId, groupName, members, groupType, countMembers(members));
    }

    /**
     * Also stores a group not seen before, e.g. one this user was added to.
     */
    public synchronized void updateGroupInfo(String groupId, String groupName, String members, int groupType, int memberCount) {
        ContentValues values = new ContentValues();
        values.put("group_id", groupId);
        values.put("name", groupName);
        values.put("members", members);
        values.put("type", groupType);
        values.put("member_count", memberCount);
        // CONFLICT_REPLACE deletes any row with this group_id and inserts the new one, so every
        // column takes the values passed in, nulls included.
        db().insertWithOnConflict("groups", null, values, SQLiteDatabase.CONFLICT_REPLACE);
    }

    /**
     * A null list counts 0, and so does an empty string, since it splits into one blank part.
     */
    private static int countMembers(String members) {
        int count = 0;
        if (members != null) {
            for (String member : members.split(",")) {
                if (member.trim().length() > 0) {
                    count++;
                }
            }
        }
        return count;
    }

    public synchronized void addGroupEvent(String callId, String groupId, String text) {
        ContentValues values = new ContentValues();
        values.put("call_id", callId);
        values.put("group_id", groupId);
        values.put("text", text);
        // The timestamp is the time of storing, not a time taken from the event.
        values.put("timestamp", System.currentTimeMillis());
        db().insert("group_events", null, values);
    }

    public synchronized void addUser(String user) {
        ContentValues values = new ContentValues();
        values.put("user", user);
        // CONFLICT_IGNORE keeps an existing user's status and note. A new user gets status 0 and
        // note '' from the column defaults.
        db().insertWithOnConflict("chat_users", null, values, SQLiteDatabase.CONFLICT_IGNORE);
    }

    public synchronized void updateStatus(String user, int status, String note) {
        ContentValues values = new ContentValues();
        values.put("user", user);
        values.put("status", status);
        values.put("note", note == null ? "" : note);
        // REPLACE adds the user when absent. A null note becomes '' to match the column default.
        db().insertWithOnConflict("chat_users", null, values, SQLiteDatabase.CONFLICT_REPLACE);
    }

    public synchronized boolean hasSubscriber(String number) {
        Cursor cursor = db().rawQuery("SELECT 1 FROM subscribers WHERE number = ?", new String[] {number});
        try {
            return cursor.moveToFirst();
        } finally {
            cursor.close();
        }
    }

    public synchronized void removeSubscriber(String number) {
        // Only the table changes; LAST_CONTACT.txt is rewritten only by saveSubscriptions.
        db().delete("subscribers", "number = ?", new String[] {number});
    }

    /**
     * The subscribed numbers are DialerService.lastContacts: the table is made equal to it, and the
     * list is written to LAST_CONTACT.txt, which the service reads back at start.
     */
    public synchronized void saveSubscriptions() {
        // The table and the file are both written from this one copy. A null lastContacts empties
        // the table and writes an empty list to the file.
        ArrayList<String> numbers = new ArrayList<>();
        List<String> subscribed = DialerService.lastContacts;
        if (subscribed != null) {
            numbers.addAll(subscribed);
        }
        SQLiteDatabase db = db();
        // The delete and the inserts share one transaction, so an exception part-way rolls back to
        // the previous subscribers.
        db.beginTransaction();
        try {
            db.delete("subscribers", null, null);
            for (String number : numbers) {
                ContentValues values = new ContentValues();
                values.put("number", number);
                // CONFLICT_IGNORE skips duplicate numbers in the list instead of failing the
                // transaction.
                db.insertWithOnConflict("subscribers", null, values, SQLiteDatabase.CONFLICT_IGNORE);
            }
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
        try {
            // The file holds a serialized ArrayList of String, written after the commit. A write
            // failure is only logged, so the table stays updated even when the file is not.
            ObjectOutputStream stream = new ObjectOutputStream(context.openFileOutput("LAST_CONTACT.txt", Context.MODE_PRIVATE));
            stream.writeObject(numbers);
            stream.close();
        } catch (Exception e) {
            Log.e("DatabaseHelper", "saveSubscriptions: ", e);
        }
    }

    /**
     * type 1 outgoing, 2 incoming, 3 missed.
     */
    public synchronized void insertCall(String number, int type, long start, long durationMs) {
        ContentValues values = new ContentValues();
        values.put("number", number);
        values.put("type", type);
        values.put("start", start);
        // Duration is stored in milliseconds, as the parameter name says.
        values.put("duration", durationMs);
        db().insert("calls", null, values);
    }

    /**
     * Newest first, with the columns _id, number, type, start, duration.
     */
    public synchronized Cursor getCalls() {
        // Calls with equal start times come out latest-inserted first. The caller owns the
        // returned cursor and closes it.
        return db().query("calls", new String[] {"_id", "number", "type", "start", "duration"}, null, null, null, null, "start DESC, _id DESC");
    }
}
