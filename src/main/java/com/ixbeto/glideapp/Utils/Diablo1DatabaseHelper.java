/*
 * Owns the app's single SQLite database, built from SCHEMA the first time the file is created. The
 * save methods turn model objects into ContentValues and store them by their natural id through
 * save, an update that falls back to an insert. The read methods rebuild model objects from cursor
 * rows. Status column values tell rows the server has sent in full from partial ones, which
 * findUser and getIncompleteIds rely on. The constructor uses GlideApplication.appContext, so the
 * first getInstance call must come after the application's onCreate.
 */
package com.ixbeto.glideapp.Utils;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.ixbeto.glideapp.GlideApplication;
import com.ixbeto.glideapp.model.GlideMessage;
import com.ixbeto.glideapp.model.GlideThread;
import com.ixbeto.glideapp.model.GlideUser;

import java.util.ArrayList;
import java.util.List;

/**
 * The app's SQLite database: users, threads with their participants, and messages.
 */
public class Diablo1DatabaseHelper extends SQLiteOpenHelper {
    /**
     * The one helper instance, also used by ContactsDatabaseHelper for its tables.
     */
    private static Diablo1DatabaseHelper instance;

    /**
     * Run in this order by onCreate. Each entity table pairs an autoincrement _id with a UNIQUE,
     * NOT NULL natural id, which save looks up. status defaults to 1 (COMPLETE). The composite key
     * of thread_participants lets the same member be inserted more than once without error.
     */
    private static final String[] SCHEMA = {
            "CREATE TABLE users (_id INTEGER PRIMARY KEY AUTOINCREMENT, user_id TEXT UNIQUE NOT NULL, first_name TEXT, "
                    + "last_name TEXT, avatar_url TEXT, status INTEGER NOT NULL DEFAULT 1, last_seen INTEGER NOT NULL DEFAULT 0, "
                    + "blocked INTEGER NOT NULL DEFAULT 0, friend_status INTEGER NOT NULL DEFAULT -1, "
                    + "user_type INTEGER NOT NULL DEFAULT 0, pin TEXT)",
            "CREATE TABLE threads (_id INTEGER PRIMARY KEY AUTOINCREMENT, thread_id TEXT UNIQUE NOT NULL, group_name TEXT, "
                    + "one_to_one INTEGER NOT NULL DEFAULT 1, creator_id TEXT, notification_state INTEGER NOT NULL DEFAULT 0, "
                    + "status INTEGER NOT NULL DEFAULT 1, hidden INTEGER NOT NULL DEFAULT 0, "
                    + "watching_notifications INTEGER NOT NULL DEFAULT 1, pending_request INTEGER NOT NULL DEFAULT 0)",
            "CREATE TABLE thread_participants (thread_id TEXT NOT NULL, user_id TEXT NOT NULL, PRIMARY KEY (thread_id, user_id))",
            "CREATE TABLE messages (_id INTEGER PRIMARY KEY AUTOINCREMENT, message_id TEXT UNIQUE NOT NULL, thread_id TEXT, "
                    + "author_id TEXT, type TEXT, text TEXT, video_url TEXT, thumbnail_url TEXT, photo_url TEXT, "
                    + "recorded_at INTEGER NOT NULL DEFAULT 0, created_at INTEGER NOT NULL DEFAULT 0, duration INTEGER NOT NULL DEFAULT 0, "
                    + "hidden_type INTEGER NOT NULL DEFAULT 0, deleted INTEGER NOT NULL DEFAULT 0, analytics_id TEXT, "
                    + "status INTEGER NOT NULL DEFAULT 1, read INTEGER NOT NULL DEFAULT 0)",
            "CREATE TABLE addressbook_contacts (contact_id TEXT PRIMARY KEY, lookup_key TEXT, display_name TEXT, glide_user_id TEXT)",
            "CREATE TABLE addressbook_phones (contact_id TEXT NOT NULL, phone_number TEXT NOT NULL, phone_label TEXT)"
    };

    /**
     * A row the server has not sent in full yet is INCOMPLETE.
     */
    public enum Status {
        /**
         * The numbers stored in the status columns. Because the columns default to 1, a row
         * inserted without a status counts as COMPLETE.
         */
        INCOMPLETE(0), COMPLETE(1);

        private final int value;

        Status(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }
    }

    private Diablo1DatabaseHelper() {
        // onCreate runs only when the file does not exist yet, so SCHEMA affects only a new
        // database. onUpgrade is reached only if this version number is raised.
        super(GlideApplication.appContext, "diablo1.db", null, 1);
    }

    public static synchronized Diablo1DatabaseHelper getInstance() {
        if (instance == null) {
            instance = new Diablo1DatabaseHelper();
        }
        return instance;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // SQLiteOpenHelper runs onCreate inside a transaction, so a statement that fails leaves no
        // tables behind.
        for (String statement : SCHEMA) {
            db.execSQL(statement);
        }
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    /**
     * Updates the row with this key, or inserts one.
     */
    private void save(String table, String keyColumn, String key, ContentValues values) {
        SQLiteDatabase db = getWritableDatabase();
        // update returns the number of rows changed, and 0 means no row has this key, so one is
        // inserted. Saving user "u1" twice inserts once and then updates, which keeps the row's
        // _id. The _id orderings below rely on that. insertOrThrow throws on a constraint failure,
        // such as a null key.
        if (db.update(table, values, keyColumn + " = ?", new String[]{key}) == 0) {
            db.insertOrThrow(table, null, values);
        }
    }

    public void saveUser(GlideUser user) {
        ContentValues values = new ContentValues();
        values.put("user_id", user.userId);
        values.put("first_name", user.firstName);
        values.put("last_name", user.lastName);
        values.put("avatar_url", user.avatarUrl);
        values.put("status", user.status);
        values.put("last_seen", user.lastSeen);
        // Booleans are stored as 1 or 0, and the read methods treat any non-zero value as true.
        values.put("blocked", user.blocked);
        values.put("friend_status", user.friendStatus);
        values.put("user_type", user.userType);
        values.put("pin", user.pin);
        save("users", "user_id", user.userId, values);
    }

    public void saveThread(GlideThread thread) {
        ContentValues values = new ContentValues();
        values.put("thread_id", thread.threadId);
        values.put("group_name", thread.groupName);
        values.put("one_to_one", thread.oneToOne);
        values.put("creator_id", thread.creatorId);
        // Stores the enum ordinal, and readThread indexes values() by it. Reordering
        // GlideThreadNotificationState would change the meaning of rows already stored.
        values.put("notification_state", thread.notificationState.ordinal());
        values.put("status", thread.status);
        values.put("hidden", thread.hidden);
        values.put("watching_notifications", thread.watchingNotificationEnabled);
        values.put("pending_request", thread.pendingRequest);
        save("threads", "thread_id", thread.threadId, values);
        // Participants are added with CONFLICT_IGNORE, so saving again adds new members but never
        // removes earlier ones. thread.participants must not be null.
        for (GlideUser participant : thread.participants) {
            ContentValues member = new ContentValues();
            member.put("thread_id", thread.threadId);
            member.put("user_id", participant.userId);
            getWritableDatabase().insertWithOnConflict("thread_participants", null, member, SQLiteDatabase.CONFLICT_IGNORE);
        }
    }

    public void saveMessage(GlideMessage message) {
        ContentValues values = new ContentValues();
        values.put("message_id", message.messageId);
        values.put("thread_id", message.threadId);
        values.put("author_id", message.authorId);
        values.put("type", message.type);
        values.put("text", message.text);
        values.put("video_url", message.videoUrl);
        values.put("thumbnail_url", message.thumbnailUrl);
        values.put("photo_url", message.photoUrl);
        values.put("recorded_at", message.recordedAt);
        values.put("created_at", message.createdAt);
        values.put("duration", message.duration);
        values.put("hidden_type", message.hiddenType);
        values.put("deleted", message.deleted);
        values.put("analytics_id", message.analyticsId);
        values.put("status", message.status);
        values.put("read", message.read);
        save("messages", "message_id", message.messageId, values);
    }

    public GlideUser getUser(String userId) {
        // String.valueOf turns a null id into the text "null", because a null bind argument would
        // make the query throw.
        try (Cursor cursor = getReadableDatabase().query("users", null, "user_id = ?", new String[]{String.valueOf(userId)}, null, null, null)) {
            return cursor.moveToFirst() ? readUser(cursor) : null;
        }
    }

    /**
     * Shared by getUser and getParticipants. Columns are looked up by name, so it also works on
     * the users.* columns of the join. The cursor must already be on a row.
     */
    private static GlideUser readUser(Cursor cursor) {
        GlideUser user = new GlideUser();
        user.rowId = cursor.getLong(cursor.getColumnIndexOrThrow("_id"));
        user.userId = cursor.getString(cursor.getColumnIndexOrThrow("user_id"));
        user.firstName = cursor.getString(cursor.getColumnIndexOrThrow("first_name"));
        user.lastName = cursor.getString(cursor.getColumnIndexOrThrow("last_name"));
        user.avatarUrl = cursor.getString(cursor.getColumnIndexOrThrow("avatar_url"));
        user.status = cursor.getInt(cursor.getColumnIndexOrThrow("status"));
        user.lastSeen = cursor.getLong(cursor.getColumnIndexOrThrow("last_seen"));
        user.blocked = cursor.getInt(cursor.getColumnIndexOrThrow("blocked")) != 0;
        user.friendStatus = cursor.getInt(cursor.getColumnIndexOrThrow("friend_status"));
        user.userType = cursor.getInt(cursor.getColumnIndexOrThrow("user_type"));
        user.pin = cursor.getString(cursor.getColumnIndexOrThrow("pin"));
        return user;
    }

    /**
     * The user only once the server sent it in full; null otherwise.
     */
    public GlideUser findUser(String userId) {
        GlideUser user = getUser(userId);
        // A row saved with status 0 comes back from getUser but gives null here.
        return user != null && user.getStatus() == Status.COMPLETE.getValue() ? user : null;
    }

    public void updateLastSeen(String userId, long lastSeen) {
        ContentValues values = new ContentValues();
        values.put("last_seen", lastSeen);
        // Changes only a row that already exists; for an unknown id nothing is updated or
        // inserted.
        getWritableDatabase().update("users", values, "user_id = ?", new String[]{userId});
    }

    public GlideThread getThread(String threadId) {
        return queryThread("thread_id = ?", String.valueOf(threadId));
    }

    /**
     * Returns the first row that matches the single-argument selection, or null when none does.
     */
    private GlideThread queryThread(String selection, String argument) {
        try (Cursor cursor = getReadableDatabase().query("threads", null, selection, new String[]{argument}, null, null, null)) {
            return cursor.moveToFirst() ? readThread(cursor) : null;
        }
    }

    private static GlideThread readThread(Cursor cursor) {
        GlideThread thread = new GlideThread();
        thread.rowId = cursor.getLong(cursor.getColumnIndexOrThrow("_id"));
        thread.threadId = cursor.getString(cursor.getColumnIndexOrThrow("thread_id"));
        thread.groupName = cursor.getString(cursor.getColumnIndexOrThrow("group_name"));
        thread.oneToOne = cursor.getInt(cursor.getColumnIndexOrThrow("one_to_one")) != 0;
        thread.creatorId = cursor.getString(cursor.getColumnIndexOrThrow("creator_id"));
        // A stored value outside the enum's range throws ArrayIndexOutOfBoundsException.
        thread.notificationState = GlideThread.GlideThreadNotificationState.values()[cursor.getInt(cursor.getColumnIndexOrThrow("notification_state"))];
        thread.status = cursor.getInt(cursor.getColumnIndexOrThrow("status"));
        thread.hidden = cursor.getInt(cursor.getColumnIndexOrThrow("hidden")) != 0;
        thread.watchingNotificationEnabled = cursor.getInt(cursor.getColumnIndexOrThrow("watching_notifications")) != 0;
        thread.pendingRequest = cursor.getInt(cursor.getColumnIndexOrThrow("pending_request")) != 0;
        return thread;
    }

    public List<GlideUser> getParticipants(String threadId) {
        List<GlideUser> participants = new ArrayList<>();
        // The inner join leaves out members who have no users row. Ordering by users._id lists
        // members in the order their user rows were first inserted.
        try (Cursor cursor = getReadableDatabase().rawQuery("SELECT users.* FROM users JOIN thread_participants "
                + "ON users.user_id = thread_participants.user_id WHERE thread_participants.thread_id = ? ORDER BY users._id", new String[]{String.valueOf(threadId)})) {
            while (cursor.moveToNext()) {
                participants.add(readUser(cursor));
            }
        }
        return participants;
    }

    /**
     * Threads waiting for the user to accept their chat request, oldest first.
     */
    public List<GlideThread> getPendingChatRequests() {
        ArrayList<GlideThread> threads = new ArrayList<>();
        // Ordered by _id, so threads come back in the order they were first saved; later updates
        // keep their _id.
        try (Cursor cursor = getReadableDatabase().query("threads", null, "pending_request = 1", null, null, null, "_id")) {
            while (cursor.moveToNext()) {
                GlideThread thread = readThread(cursor);
                thread.loadParticipants();
                threads.add(thread);
            }
        }
        return threads;
    }

    public GlideMessage getMessage(String messageId) {
        try (Cursor cursor = getReadableDatabase().query("messages", null, "message_id = ?", new String[]{String.valueOf(messageId)}, null, null, null)) {
            if (!cursor.moveToFirst()) {
                return null;
            }
            GlideMessage message = new GlideMessage();
            message.rowId = cursor.getLong(cursor.getColumnIndexOrThrow("_id"));
            message.messageId = cursor.getString(cursor.getColumnIndexOrThrow("message_id"));
            message.threadId = cursor.getString(cursor.getColumnIndexOrThrow("thread_id"));
            message.authorId = cursor.getString(cursor.getColumnIndexOrThrow("author_id"));
            message.type = cursor.getString(cursor.getColumnIndexOrThrow("type"));
            message.text = cursor.getString(cursor.getColumnIndexOrThrow("text"));
            message.videoUrl = cursor.getString(cursor.getColumnIndexOrThrow("video_url"));
            message.thumbnailUrl = cursor.getString(cursor.getColumnIndexOrThrow("thumbnail_url"));
            message.photoUrl = cursor.getString(cursor.getColumnIndexOrThrow("photo_url"));
            message.recordedAt = cursor.getLong(cursor.getColumnIndexOrThrow("recorded_at"));
            message.createdAt = cursor.getLong(cursor.getColumnIndexOrThrow("created_at"));
            message.duration = cursor.getLong(cursor.getColumnIndexOrThrow("duration"));
            message.hiddenType = cursor.getInt(cursor.getColumnIndexOrThrow("hidden_type"));
            message.deleted = cursor.getInt(cursor.getColumnIndexOrThrow("deleted")) != 0;
            message.analyticsId = cursor.getString(cursor.getColumnIndexOrThrow("analytics_id"));
            message.status = cursor.getInt(cursor.getColumnIndexOrThrow("status"));
            message.read = cursor.getInt(cursor.getColumnIndexOrThrow("read")) != 0;
            return message;
        }
    }

    /**
     * The thread's newest message by creation time; null when it has none.
     */
    public String getLatestMessageId(GlideThread thread) {
        // Limited to one row. The _id tiebreak means that of two messages with the same
        // created_at, the one inserted later is returned.
        try (Cursor cursor = getReadableDatabase().query("messages", new String[]{"message_id"}, "thread_id = ?",
                new String[]{thread.getThreadId()}, null, null, "created_at DESC, _id DESC", "1")) {
            return cursor.moveToFirst() ? cursor.getString(0) : null;
        }
    }

    public void markMessageRead(String messageId) {
        ContentValues values = new ContentValues();
        // Stored as 1; an unknown id changes no row.
        values.put("read", true);
        getWritableDatabase().update("messages", values, "message_id = ?", new String[]{messageId});
    }

    /**
     * The ids of a table's INCOMPLETE rows; table and idColumn are this class's own names.
     */
    public List<String> getIncompleteIds(String table, String idColumn) {
        List<String> ids = new ArrayList<>();
        // The value is bound as the text "0", and the INTEGER affinity of status makes it compare
        // as the number 0. table and idColumn go straight into the SQL, and a valid table here is
        // users, threads or messages.
        try (Cursor cursor = getReadableDatabase().query(table, new String[]{idColumn}, "status = ?",
                new String[]{String.valueOf(Status.INCOMPLETE.getValue())}, null, null, null)) {
            while (cursor.moveToNext()) {
                ids.add(cursor.getString(0));
            }
        }
        return ids;
    }
}
