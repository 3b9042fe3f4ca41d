/*
 * Stores chat messages in a separate table for each conversation, named from the peer id, and
 * keeps a process-wide single instance. Because getTableName() has no single table, callers use
 * the overloads that take a table name. The instance caches the names of objects in sqlite_master
 * so isTableExist can answer without a query, and createTable refreshes that cache after each new
 * table.
 */
package com.daltedex.telecom.db.sqlutils;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.daltedex.telecom.db.helper.SqliteDBOpenHelper;
import com.daltedex.telecom.db.model.BaseDBInfo;
import com.daltedex.telecom.db.model.ChatMessageInfo;
import com.daltedex.telecom.tools.debug.TLog;
import com.daltedex.telecom.utils.TextUtils;

import java.util.ArrayList;
import java.util.List;

public class ChatMessageSqlUtil extends BaseSqlUtil<ChatMessageInfo> {
    private static final String TAG = "ChatMessageSqlUtil";
    public static final String CHAT_MESSAGE_PREFIX = "ChatMessage_";
    private static volatile ChatMessageSqlUtil sInstance;
    /**
     * The names are only ever appended, never cleared, so each refresh adds duplicates, and
     * contains() still answers correctly despite them.
     */
    private List<String> mChatTableNameList = new ArrayList<>();

    /**
     * databaseName is used only on the first creation, and later calls return the same instance
     * whatever name they pass, until release() is called.
     */
    public static ChatMessageSqlUtil getInstance(String databaseName) {
        if (sInstance == null) {
            synchronized (ChatMessageSqlUtil.class) {
                if (sInstance == null) {
                    sInstance = new ChatMessageSqlUtil(databaseName);
                }
            }
        }
        return sInstance;
    }

    /**
     * Clearing the reference makes the next getInstance build a new instance, which reloads the
     * table list.
     */
    public static void release() {
        if (sInstance != null) {
            sInstance = null;
        }
    }

    private ChatMessageSqlUtil(String dbName) {
        super(dbName);
        loadAllTables();
    }


    @Override
    public ChatMessageInfo cursorToModel(Cursor cu) {
        ChatMessageInfo chatMessageInfo = new ChatMessageInfo();
        return getModel(chatMessageInfo, cu);
    }

    @Override
    public String[] getClounms() {
        return BaseDBInfo.getClounmsByClass(ChatMessageInfo.class);
    }

    @Override
    public String getTableName() {
        // messages live in one table per conversation, named by getTableName(String),
        // so there is no single table name to return
        return null;
    }

    public static final String CHAT_MESSAGE_MODEL_ID = "messageIndex";

    public static String getTableName(String peerId) {
        String tableName;
        if (TextUtils.isEmpty(peerId) || !peerId.contains("@")) {
            tableName = CHAT_MESSAGE_PREFIX + peerId;
        } else {
            tableName = CHAT_MESSAGE_PREFIX + peerId.substring(0, peerId.indexOf("@"));
        }
        return tableName;
    }

    public void createTable(Class className, String databaseName, String tableName) {
        TLog.d(TAG, "createTable: tableName=[%s]", tableName);
        SQLiteDatabase db = SqliteDBOpenHelper.getInstance(databaseName).getWritableDatabase();
        // The name is quoted only in the SQL, so sqlite_master stores it unquoted, and
        // isTableExist must be given the unquoted name.
        db.execSQL(SqliteDBOpenHelper.getCreateTableSql(className, quoteIdentifier(tableName)));
        //update table list
        getInstance(databaseName).loadAllTables();
    }

    private static String quoteIdentifier(String name) {
        if (name == null) {
            return null;
        }
        return "\"" + name.replace("\"", "\"\"") + "\"";
    }

    @Override
    public String getIdColumn() {
        return CHAT_MESSAGE_MODEL_ID;
    }

    /**
     * An existing row is updated and its messageIndex returned, and a new row returns the row id
     * from insert, or -1 on failure.
     */
    public long saveOrUpdate(ChatMessageInfo m, String tableName) {
        long id;
        ChatMessageInfo info = findById("" + m.getMessageIndex(), tableName);
        if (info != null) {
            updateById(m.toContentValues(), m.getMessageIndex(), tableName);
            id = info.getMessageIndex();
        } else {
            id = insert(m, tableName);
        }
        return id;
    }

    public boolean isTableExist(String tableName) {
        boolean isExist = false;
        if (mChatTableNameList != null) {
            isExist = mChatTableNameList.contains(tableName);
            TLog.i(getClass().getSimpleName(), "isTableExist : isExist = [%s], tableName=[%s]", isExist, tableName);
        }

        return isExist;
    }

    private void loadAllTables() {
        notifyChanged();
    }

    public void notifyChanged() {
        db = dbHelper.getWritableDatabase();
        if (db.isOpen()) {
            String[] columns = {"type", "name", "tbl_name", "rootpage", "sql"};
            // sqlite_master also lists indexes and other schema objects, so their names enter the
            // cache too.
            Cursor cu = db.query("sqlite_master", columns, null, null, null, null, null);
            while (cu.moveToNext()) {
                mChatTableNameList.add(cu.getString(cu.getColumnIndex("name")));
            }
            cu.close();
        }
    }
}
