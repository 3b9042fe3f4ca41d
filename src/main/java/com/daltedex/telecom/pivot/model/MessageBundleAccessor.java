/*
 * Stores chat messages in SQLite, one pair of tables per peer: a message table keyed by an
 * auto-incremented index, and an attribute table of key/value rows tied to that index. initialize
 * must run before any other call, because it builds the account's database helper that every query
 * uses and fills the list of existing table names. deinitialize drops the helper, so later calls
 * need a fresh initialize. Saves and attribute calls create a peer's tables on first use and
 * refresh that list, while lookups by index or unique id go straight to the database. Each message
 * read also pulls its attributes, so a loaded message carries data from both tables.
 */
package com.daltedex.telecom.pivot.model;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.daltedex.telecom.pivot.basic.MessageBundle;
import com.daltedex.telecom.pivot.basic.MessageBundleUtils;
import com.daltedex.telecom.tools.debug.TLog;
import com.daltedex.telecom.utils.TextUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class MessageBundleAccessor implements IMessageBundleAccessor {
    private static final String TAG = "MessageBundleAccessor";

    /**
     * Column names of the per-peer message table, used by the CREATE statement,
     * cursorToMessageBundle and toContentValues alike. Since tables are made with CREATE TABLE IF
     * NOT EXISTS, renaming a column here reaches only tables created afterwards.
     */
    private static final String MESSAGE_TABLE_KEY_MESSAGE_INDEX = "messageIndex";
    private static final String MESSAGE_TABLE_KEY_MESSAGE_UNIQUE_ID = "messageUniqueId";
    private static final String MESSAGE_TABLE_KEY_RECIPIENT = "peerId";
    private static final String MESSAGE_TABLE_KEY_GENERATOR = "senderId";
    private static final String MESSAGE_TABLE_KEY_TRANSMISSION_STATUS = "transmissionStatus";
    private static final String MESSAGE_TABLE_KEY_MESSAGE_TYPE = "messageType";
    private static final String MESSAGE_TABLE_KEY_CONTENT = "content";
    private static final String MESSAGE_TABLE_KEY_KEYWORD = "keyword";
    private static final String MESSAGE_TABLE_KEY_TIMESTAMP = "timestamp";

    /**
     * The attribute table's index column has the same name, messageIndex, as the message table's,
     * which is why findMessageByAttribute can order attribute rows by
     * MESSAGE_TABLE_KEY_MESSAGE_INDEX.
     */
    private static final String ATTRIBUTE_TABLE_KEY_INDEX = "messageIndex";
    private static final String ATTRIBUTE_TABLE_KEY_KEY = "key";
    private static final String ATTRIBUTE_TABLE_KEY_VALUE = "value";

    private final Context mContext;
    /**
     * Null until initialize and again after deinitialize. A query made while null throws inside
     * the methods' try blocks, so they return their empty, null, false or -1 result instead.
     */
    private MessageDBHelper mMessageDBHelper;

    private HashMap<String, MessageBundle> mMessageBundleCache;
    /**
     * Unquoted names of every sqlite_master entry, compared with the unquoted generated names to
     * decide whether a peer's tables need creating, so it must be reloaded after each CREATE.
     */
    private ArrayList<String> mTableNameList;

    public MessageBundleAccessor(Context context) {
        mContext = context;
        mMessageBundleCache = new HashMap<>();
        mTableNameList = new ArrayList<>();
    }

    /**
     * Rebuilds the list from scratch, so it always mirrors the schema at the time of the call.
     */
    private void loadTableNameList() {
        mTableNameList.clear();

        String[] columns = new String[]{"type", "name", "tbl_name", "rootpage", "sql"};
        Cursor cu = mMessageDBHelper.getReadableDatabase().query("sqlite_master", columns, null, null, null, null, null);
        while (cu.moveToNext()) {
            mTableNameList.add(cu.getString(cu.getColumnIndex("name")));
        }
        cu.close();
    }

    @Override
    public void initialize(String accountId) {
        mMessageDBHelper = new MessageDBHelper(mContext, accountId);
        loadTableNameList();
    }

    @Override
    public void deinitialize() {
        mMessageDBHelper = null;
        mMessageBundleCache.clear();
        mTableNameList.clear();
    }

    @Override
    public MessageBundle findMessageBundleByIndex(String recipient, long index) {
        TLog.d(TAG, "findMessageBundleByIndex: peerId=[%s], index=[%d]", recipient, index);
        MessageBundle messageBundle = null;

        String tablename = generateTableNameForMessage(recipient);
        if (TextUtils.isEmpty(tablename)) {
            TLog.w(TAG, "findMessageBundleByIndex: peerId=[%s], tableName is empty, return!!!", recipient);
            return null;
        }

        Cursor cursor = null;
        try {
            cursor = mMessageDBHelper.getReadableDatabase().query(quoteIdentifier(tablename), null, MESSAGE_TABLE_KEY_MESSAGE_INDEX + "=?", new String[]{"" + index}, null, null, null);
            // The result of moveToFirst is not checked; cursorToMessageBundle itself returns null
            // for an empty cursor.
            cursor.moveToFirst();
            messageBundle = cursorToMessageBundle(cursor);
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        return messageBundle;
    }

    @Override
    public MessageBundle findMessageBundleByUniqueId(String recipient, String messageUniqueId) {
        TLog.d(TAG, "findMessageBundleByUniqueId: peerId=[%s], uniqueId=[%s]", recipient, messageUniqueId);

        MessageBundle messageBundle = null;

        String tablename = generateTableNameForMessage(recipient);
        if (TextUtils.isEmpty(tablename)) {
            TLog.w(TAG, "findMessageBundleByUniqueId: peerId=[%s], tableName is empty, return!!!", recipient);
            return null;
        }

        Cursor cursor = null;
        try {
            cursor = mMessageDBHelper.getReadableDatabase().query(quoteIdentifier(tablename), null, MESSAGE_TABLE_KEY_MESSAGE_UNIQUE_ID + "=?", new String[]{messageUniqueId}, null, null, null);
            cursor.moveToFirst();
            messageBundle = cursorToMessageBundle(cursor);
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        return messageBundle;
    }

    @Override
    public ArrayList<MessageBundle> findMessageBundlesByIndex(String recipient, long fromIndex, int pageCount) {
        ArrayList<MessageBundle> messageBundles = new ArrayList<>();

        String tableName = generateTableNameForMessage(recipient);
        if (TextUtils.isEmpty(tableName)) {
            TLog.w(TAG, "findMessageBundlesByIndex: peerId=[%s], tableName is empty, return!!!", recipient);
            return messageBundles;
        }

        Cursor cursor = null;
        try {
            // Clamps the window to (fromIndex2, toIndex]. With fromIndex=50 and pageCount=20 the
            // window is (30, 50], so indexes 50 down to 31; with fromIndex=15 the count shrinks to
            // 15 and the window is (0, 15]. fromIndex2 + count always equals toIndex, and a
            // non-positive fromIndex or pageCount gives an empty window.
            long toIndex = fromIndex <= 0 ? 0 : fromIndex;
            int count = pageCount <= 0 ? 0 : pageCount;
            count = (toIndex - count) > 0 ? count : (int) toIndex;
            long fromIndex2 = toIndex - count > 0 ? toIndex - count : 0;
            // Deleted indexes inside the window are simply absent, so a page can hold fewer than
            // count rows.
            String querySQL = String.format("select * from %s where %s>%d and %s<=%d order by %s desc", quoteIdentifier(tableName), MESSAGE_TABLE_KEY_MESSAGE_INDEX, fromIndex2, MESSAGE_TABLE_KEY_MESSAGE_INDEX, fromIndex2 + count, MESSAGE_TABLE_KEY_MESSAGE_INDEX);
            TLog.d(TAG, "querySql=" + querySQL);
            cursor = mMessageDBHelper.getReadableDatabase().rawQuery(querySQL, null);

            if (cursor != null && cursor.moveToFirst()) {
                do {
                    messageBundles.add(cursorToMessageBundle(cursor));
                } while (cursor.moveToNext());
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        return messageBundles;
    }

    @Override
    public long saveMessageBundle(MessageBundle messageBundle) {
        TLog.d(TAG, "saveMessageBundle: messageBundle=[%s]", messageBundle);
        long index = -1;
        if (messageBundle == null) {
            TLog.w(TAG, "saveMessageBundle: messageBundle is null, return!!!");
            return index;
        }

        String tablename = generateTableNameForMessage(messageBundle.peerId);
        if (TextUtils.isEmpty(tablename)) {
            TLog.w(TAG, "saveMessageBundle: peerId=[%s], tableName is empty, return!!!", messageBundle.peerId);
            return index;
        }

        // createTable's result is ignored, so a failed creation shows up later as a failed insert.
        if (!mTableNameList.contains(tablename)) {
            createTable(messageBundle.peerId);
        }

        // A nonzero index that is already stored is updated in place; anything else goes through
        // replace. There toContentValues leaves out a non-positive index so AUTOINCREMENT assigns
        // one, while a positive index not yet stored is inserted under that index.
        if (messageBundle.messageIndex != 0 && findMessageBundleByIndex(messageBundle.peerId, messageBundle.messageIndex) != null) {
            try {
                index = mMessageDBHelper.getWritableDatabase().update(quoteIdentifier(tablename), toContentValues(messageBundle), MESSAGE_TABLE_KEY_MESSAGE_INDEX + "=?", new String[]{"" + messageBundle.messageIndex});
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {
            try {
                // replaceOrThrow throws when a NOT NULL column such as messageUniqueId, peerId or
                // senderId is null; the catch leaves index at -1.
                index = mMessageDBHelper.getWritableDatabase().replaceOrThrow(quoteIdentifier(tablename), null, toContentValues(messageBundle));
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        // Attributes go under the caller's index when set, else the one the insert returned. For
        // example, a bundle with index 0 inserted as row 7 gets its attributes under 7, while a
        // failed insert leaves them under -1.
        long attrIndex = messageBundle.messageIndex != 0 ? messageBundle.messageIndex : index;
        for (Map.Entry<String, String> attr : messageBundle.attributes.entrySet()) {
            setMessageAttributes(messageBundle.peerId, new long[]{attrIndex}, attr.getKey(), attr.getValue());
        }

        return index;
    }

    /**
     * Creates both of the peer's tables if absent and reloads the name list; returns false if
     * either statement throws.
     */
    private boolean createTable(String peerId) {
        TLog.d(TAG, "createTable: peerId=[%s]", peerId);

        final String messageTableName = generateTableNameForMessage(peerId);
        final String attrTableName = generateTableNameForAttribute(peerId);
        boolean result = false;
        try {
            mMessageDBHelper.getWritableDatabase().execSQL(getCreateSQLForTableMessages(quoteIdentifier(messageTableName)));
            mMessageDBHelper.getWritableDatabase().execSQL(getCreateSQLForTableAttributes(quoteIdentifier(attrTableName)));
            loadTableNameList();

            result = true;
        } catch (Exception e) {
            e.printStackTrace();
        }

        return result;
    }

    /**
     * The format arguments must keep the placeholders' order: the first becomes the INTEGER
     * PRIMARY KEY AUTOINCREMENT column that aliases the rowid, and each column's type and NOT NULL
     * rule comes from its position.
     */
    private static String getCreateSQLForTableMessages(String tableName) {
        String create_fmt = "CREATE TABLE IF NOT EXISTS %s" +
                " (%s INTEGER PRIMARY KEY AUTOINCREMENT," +
                "%s TEXT NOT NULL," +
                "%s TEXT NOT NULL," +
                "%s TEXT NOT NULL," +
                "%s INTEGER," +
                "%s INTEGER," +
                "%s TEXT NOT NULL," +
                "%s TEXT," +
                "%s INTEGER)";
        return String.format(create_fmt, tableName,
                MESSAGE_TABLE_KEY_MESSAGE_INDEX,
                MESSAGE_TABLE_KEY_MESSAGE_UNIQUE_ID,
                MESSAGE_TABLE_KEY_RECIPIENT,
                MESSAGE_TABLE_KEY_GENERATOR,
                MESSAGE_TABLE_KEY_TRANSMISSION_STATUS,
                MESSAGE_TABLE_KEY_MESSAGE_TYPE,
                MESSAGE_TABLE_KEY_CONTENT,
                MESSAGE_TABLE_KEY_KEYWORD,
                MESSAGE_TABLE_KEY_TIMESTAMP);
    }

    /**
     * This table has no key or unique constraint, so a (messageIndex, key) pair can be stored
     * twice unless the caller checks first, as setMessageAttributes does.
     */
    private static String getCreateSQLForTableAttributes(String tableName) {
        String create_fmt = "CREATE TABLE IF NOT EXISTS %s" +
                " (%s INTEGER," +
                "%s TEXT NOT NULL," +
                "%s TEXT)";
        return String.format(create_fmt, tableName,
                ATTRIBUTE_TABLE_KEY_INDEX,
                ATTRIBUTE_TABLE_KEY_KEY,
                ATTRIBUTE_TABLE_KEY_VALUE);
    }

    /**
     * Maps the cursor's current row, which the caller must have positioned, and returns null for a
     * null or empty cursor. content is decoded by MessageBundleUtils.toBundle, and the attributes
     * come from a separate query using the row's own peerId and index.
     */
    private MessageBundle cursorToMessageBundle(Cursor cursor) {

        MessageBundle messageBundle = null;
        if (cursor == null || cursor.getCount() <= 0) {
            return messageBundle;
        }

        messageBundle = new MessageBundle();
        messageBundle.messageIndex = cursor.getLong(cursor.getColumnIndex(MESSAGE_TABLE_KEY_MESSAGE_INDEX));
        messageBundle.messageUniqueId = cursor.getString(cursor.getColumnIndex(MESSAGE_TABLE_KEY_MESSAGE_UNIQUE_ID));
        messageBundle.peerId = cursor.getString(cursor.getColumnIndex(MESSAGE_TABLE_KEY_RECIPIENT));
        messageBundle.senderId = cursor.getString(cursor.getColumnIndex(MESSAGE_TABLE_KEY_GENERATOR));
        messageBundle.transmissionStatus = cursor.getInt(cursor.getColumnIndex(MESSAGE_TABLE_KEY_TRANSMISSION_STATUS));
        messageBundle.messageType = cursor.getInt(cursor.getColumnIndex(MESSAGE_TABLE_KEY_MESSAGE_TYPE));
        messageBundle.timestamp = cursor.getLong(cursor.getColumnIndex(MESSAGE_TABLE_KEY_TIMESTAMP));
        messageBundle.keyword = cursor.getString(cursor.getColumnIndex(MESSAGE_TABLE_KEY_KEYWORD));

        String contentString = cursor.getString(cursor.getColumnIndex(MESSAGE_TABLE_KEY_CONTENT));
        messageBundle.contentBundle = MessageBundleUtils.toBundle(contentString);
        messageBundle.attributes = getMessageAttribute(messageBundle.peerId, messageBundle.messageIndex);
        TLog.d(TAG, "cursorToMessageBundle: attributes=" + messageBundle.attributes);

        return messageBundle;
    }

    private ContentValues toContentValues(MessageBundle messageBundle) {
        ContentValues cv = new ContentValues();
        // Omitting the index lets AUTOINCREMENT choose one on insert; including it makes replace
        // overwrite the row with that primary key.
        if (messageBundle.messageIndex > 0) {
            cv.put(MESSAGE_TABLE_KEY_MESSAGE_INDEX, messageBundle.messageIndex);
        }
        cv.put(MESSAGE_TABLE_KEY_MESSAGE_UNIQUE_ID, messageBundle.messageUniqueId);
        cv.put(MESSAGE_TABLE_KEY_RECIPIENT, messageBundle.peerId);
        cv.put(MESSAGE_TABLE_KEY_GENERATOR, messageBundle.senderId);
        cv.put(MESSAGE_TABLE_KEY_TRANSMISSION_STATUS, messageBundle.transmissionStatus);
        cv.put(MESSAGE_TABLE_KEY_MESSAGE_TYPE, messageBundle.messageType);
        cv.put(MESSAGE_TABLE_KEY_TIMESTAMP, messageBundle.timestamp);
        cv.put(MESSAGE_TABLE_KEY_KEYWORD, messageBundle.keyword);
        cv.put(MESSAGE_TABLE_KEY_CONTENT, MessageBundleUtils.toString(messageBundle.contentBundle));
        return cv;
    }

    private ContentValues toContentValues(long index, String key, String value) {
        ContentValues cv = new ContentValues();

        cv.put(ATTRIBUTE_TABLE_KEY_INDEX, index);
        cv.put(ATTRIBUTE_TABLE_KEY_KEY, key);
        cv.put(ATTRIBUTE_TABLE_KEY_VALUE, value);
        return cv;
    }

    @Override
    public boolean deleteMessageBundle(String peerId, long[] messageIndexArray) {

        boolean result = false;
        String tableNameForMessage = generateTableNameForMessage(peerId);
        String tableNameForAttribute = generateTableNameForAttribute(peerId);
        if (TextUtils.isEmpty(tableNameForMessage) || TextUtils.isEmpty(tableNameForAttribute)) {
            TLog.w(TAG, "deleteMessageBundle: peerId=[%s], tableName is empty, return!!!", peerId);
            return result;
        }

        if (!mTableNameList.contains(tableNameForMessage)) {
            TLog.w(TAG, "deleteMessageBundle: [%s] does not exist, return!!!", tableNameForMessage);
            return result;
        }

        try {
            SQLiteDatabase database = mMessageDBHelper.getWritableDatabase();
            if (messageIndexArray == null) {
                TLog.d(TAG, "deleteMessageBundle: delete all messages, peerId=[%s]!!", peerId);
                database.execSQL(String.format("delete from %s", quoteIdentifier(tableNameForMessage)));
                database.execSQL(String.format("delete from %s", quoteIdentifier(tableNameForAttribute)));
            } else {
                for (long index : messageIndexArray) {
                    database.execSQL(String.format("delete from %s where %s=%d", quoteIdentifier(tableNameForMessage), MESSAGE_TABLE_KEY_MESSAGE_INDEX, index));
                    database.execSQL(String.format("delete from %s where %s=%d", quoteIdentifier(tableNameForAttribute), ATTRIBUTE_TABLE_KEY_INDEX, index));
                }
            }
            result = true;
        } catch (Exception e) {
            e.printStackTrace();
        }

        return result;
    }

    @Override
    public void setMessageAttributes(String peerId, long[] messageIndexArray, String attribute, String value) {
        TLog.d(TAG, "setMessageAttributes: peerId=[%s], [key, value]=[%s, %s]", peerId, attribute, value);
        String tableName = generateTableNameForAttribute(peerId);
        if (TextUtils.isEmpty(tableName)) {
            TLog.w(TAG, "setMessageAttributes: tableName is empty, peerId=[%s]", peerId);
            return;
        }

        if (!mTableNameList.contains(tableName)) {
            createTable(peerId);
        }

        for (int i = 0; i < messageIndexArray.length; i++) {
            HashMap<String, String> attributes = getMessageAttribute(peerId, messageIndexArray[i]);
            ContentValues cv = toContentValues(messageIndexArray[i], attribute, value);

            if (attributes.containsKey(attribute)) {
                if (!TextUtils.equals(attributes.get(attribute), value)) {
                    try {
                        mMessageDBHelper.getWritableDatabase().update(quoteIdentifier(tableName), cv, ATTRIBUTE_TABLE_KEY_INDEX + "=? and " + ATTRIBUTE_TABLE_KEY_KEY + "=?", new String[]{"" + messageIndexArray[i], attribute});
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            } else {
                try {
                    mMessageDBHelper.getWritableDatabase().replaceOrThrow(quoteIdentifier(tableName), null, cv);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }

    @Override
    public HashMap<String, String> getMessageAttribute(String peerId, long messageIndex) {
        HashMap<String, String> attributes = new HashMap<>();

        String tableName = generateTableNameForAttribute(peerId);
        if (TextUtils.isEmpty(tableName)) {
            TLog.w(TAG, "getMessageAttribute: tableName is empty, peerId=[%s]", peerId);
            return attributes;
        }

        if (!mTableNameList.contains(tableName)) {
            createTable(peerId);
        }

        Cursor cursor = null;
        try {
            cursor = mMessageDBHelper.getReadableDatabase().query(quoteIdentifier(tableName), null, ATTRIBUTE_TABLE_KEY_INDEX + "=?", new String[]{"" + messageIndex}, null, null, null);
            if (cursor != null && cursor.moveToFirst()) {
                do {
                    String attr = cursor.getString(cursor.getColumnIndex(ATTRIBUTE_TABLE_KEY_KEY));
                    String value = cursor.getString(cursor.getColumnIndex(ATTRIBUTE_TABLE_KEY_VALUE));
                    TLog.d(TAG, "getMessageAttribute: key=[%s], value=[%s]", attr, value);
                    attributes.put(attr, value);
                } while (cursor.moveToNext());
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        return attributes;
    }

    @Override
    public ArrayList<MessageBundle> findMessageByAttribute(String recipient, String attribute, String value) {
        ArrayList<MessageBundle> messageBundles = new ArrayList<>();

        String tableName = generateTableNameForAttribute(recipient);
        if (TextUtils.isEmpty(tableName)) {
            TLog.w(TAG, "findMessageByAttribute: tableName is empty, peerId=[%s]", recipient);
            return messageBundles;
        }

        if (!mTableNameList.contains(tableName)) {
            createTable(recipient);
        }

        Cursor cursor = null;
        try {
            cursor = mMessageDBHelper.getReadableDatabase().query(quoteIdentifier(tableName), null, ATTRIBUTE_TABLE_KEY_KEY + "=? and " + ATTRIBUTE_TABLE_KEY_VALUE + "=?", new String[]{attribute, value}, null, null, MESSAGE_TABLE_KEY_MESSAGE_INDEX + " desc");
            // Rows come in descending index order, and repeated indexes are dropped while keeping
            // the first, so the list stays newest first.
            ArrayList<Long> msgIndexs = new ArrayList<>();

            if (cursor != null && cursor.moveToFirst()) {
                do {
                    long msgIndex = cursor.getLong(cursor.getColumnIndex(ATTRIBUTE_TABLE_KEY_INDEX));
                    if (!msgIndexs.contains(msgIndex)) {
                        msgIndexs.add(msgIndex);
                    }
                } while (cursor.moveToNext());
            }

            // Each match is loaded by its own query; an index whose message row is gone is
            // skipped, so the result can be shorter than the match list.
            for (Long index : msgIndexs) {
                MessageBundle messageBundle = findMessageBundleByIndex(recipient, index);
                if (messageBundle != null) {
                    messageBundles.add(messageBundle);
                }
            }


        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        return messageBundles;
    }

    @Override
    public long getMessageMaxIndex(String recipient) {
        long index = -1;

        String tablename = generateTableNameForMessage(recipient);
        if (TextUtils.isEmpty(tablename)) {
            TLog.w(TAG, "getMessageMaxIndex: tableName is empty, peerId=[%s]", recipient);
            return index;
        }

        if (!mTableNameList.contains(tablename)) {
            TLog.w(TAG, "getMessageMaxIndex: [%s] does not exist, return!!!", tablename);
            return index;
        }

        String rawQuery = String.format("select %s from %s order by %s desc limit 1", MESSAGE_TABLE_KEY_MESSAGE_INDEX, quoteIdentifier(tablename), MESSAGE_TABLE_KEY_MESSAGE_INDEX);

        Cursor cursor = null;
        try {
            cursor = mMessageDBHelper.getReadableDatabase().rawQuery(rawQuery, null);
            if (cursor != null && cursor.moveToFirst()) {
                index = cursor.getLong(cursor.getColumnIndex(MESSAGE_TABLE_KEY_MESSAGE_INDEX));
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        return index;
    }

    /**
     * Keeps only the text before the first "@", so "alice@host1" and "alice@host2" share
     * ChatMessage_alice. Returns null when TextUtils.isEmpty reports the id empty, and every
     * caller treats null as an unmappable peer.
     */
    private static String generateTableNameForMessage(String recipient) {
        String tablename = null;

        if (TextUtils.isEmpty(recipient)) {
            return tablename;
        }

        String[] recipientSplit = recipient.split("@");

        tablename = "ChatMessage_" + recipientSplit[0];
        return tablename;
    }

    /**
     * Uses the same mapping as the message table, so a peer's two tables share one suffix.
     */
    private static String generateTableNameForAttribute(String recipient) {
        String tablename = null;

        if (TextUtils.isEmpty(recipient)) {
            return tablename;
        }

        String[] recipientSplit = recipient.split("@");

        tablename = "ChatMessageAttribute_" + recipientSplit[0];
        return tablename;
    }

    /**
     * Wraps a name in double quotes and doubles any inner quote, so peer ids with spaces or quotes
     * still form one identifier; for example, a"b becomes "a""b". The name list keeps the unquoted
     * form, so quote names only when building SQL.
     */
    private static String quoteIdentifier(String name) {
        return "\"" + name.replace("\"", "\"\"") + "\"";
    }
}
