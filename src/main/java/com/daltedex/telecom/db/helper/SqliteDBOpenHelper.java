/*
 * Opens one SQLite database per name and builds its schema from model classes by reflection.
 * getInstance caches a helper per database name in dbHelpers and also keeps the latest one in
 * sInstance. When a database is created, onCreate hands it to createTable, which runs one CREATE
 * TABLE statement per model built by getCreateTableSql; that method maps each declared field to a
 * column type through getFieldType. onUpgrade adds a column to files coming from schema version 2,
 * and getDBName turns a raw user id into the per-user file name that alertTable uses to reach the
 * current database.
 */
package com.daltedex.telecom.db.helper;

import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.daltedex.telecom.WalkieTalkie;
import com.daltedex.telecom.db.annotation.PrimaryKey;
import com.daltedex.telecom.db.model.GroupAttributesInfo;
import com.daltedex.telecom.db.model.GroupInfo;
import com.daltedex.telecom.db.model.PJSIPCSeqRecordInfo;
import com.daltedex.telecom.db.model.PJSIPCallInfo;
import com.daltedex.telecom.db.model.PreferenceMetaInfo;
import com.daltedex.telecom.tools.debug.TLog;
import com.daltedex.telecom.utils.PrefEssentialUtil;
import com.daltedex.telecom.utils.TextUtils;

import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.Map;

public class SqliteDBOpenHelper extends SQLiteOpenHelper {
    private static final String TAG = "SqliteDBOpenHelper";
    /**
     * Prepended by getDBName, which also uses it to recognise names that already carry it.
     */
    private static final String DB_NAME_PREFIX = "UserId_";
    /**
     * Holds the helper most recently returned by getInstance; release clears only this reference,
     * not the helpers cached in dbHelpers.
     */
    private static SqliteDBOpenHelper sInstance;
    /**
     * Cache keyed by database name, so repeated getInstance calls for one name share a single
     * helper.
     */
    private static Map<String, SqliteDBOpenHelper> dbHelpers = new HashMap<>();

    /**
     * The context comes from WalkieTalkie and no cursor factory is passed.
     */
    protected SqliteDBOpenHelper(int version, String dbName) {
        super(WalkieTalkie.getContext(), dbName, null, version);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        createTable(db);
    }

    /**
     * Returns the cached helper for dbName, or creates one at schema version 3, so a file at an
     * older version goes through onUpgrade when it is next opened.
     */
    public static SqliteDBOpenHelper getInstance(String dbName) {
        sInstance = dbHelpers.get(dbName);
        if (sInstance == null) {
            sInstance = new SqliteDBOpenHelper(3, dbName);
            dbHelpers.put(dbName, sInstance);
        }

        TLog.i(TAG, "getInstance; sInstance = {%s}", sInstance);
        return sInstance;
    }

    /**
     * The preference database gets only the PreferenceMetaInfo table, and any other database gets
     * the four group and call tables. The choice rests on whether the database's string form
     * contains the preference file name. A null database creates nothing.
     */
    protected void createTable(SQLiteDatabase sqLiteDatabase) {
        TLog.i(TAG, "createTable db = [%s]", sqLiteDatabase);
        if (sqLiteDatabase != null) {
            if (sqLiteDatabase.toString().contains("andes_sdk_preference.db")) {
                sqLiteDatabase.execSQL(getCreateTableSql(PreferenceMetaInfo.class, null));
            } else {
                sqLiteDatabase.execSQL(getCreateTableSql(GroupInfo.class, null));
                sqLiteDatabase.execSQL(getCreateTableSql(GroupAttributesInfo.class, null));
                sqLiteDatabase.execSQL(getCreateTableSql(PJSIPCallInfo.class, null));
                sqLiteDatabase.execSQL(getCreateTableSql(PJSIPCSeqRecordInfo.class, null));
            }
        }
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        TLog.i(TAG, "onUpgrade, oldVersion = " + oldVersion + ", newVersion = " + newVersion);
        // Only an old version of 2 does any work; every other version goes to default and changes
        // nothing. Case 2 has no break and falls into default, which just exits.
        switch (oldVersion) {
            case 2:
                if (db.toString().contains("andes_sdk_preference.db")) {
                    // do nothing.
                } else {
                    // Adds column csrc with default 0 to the table named after PJSIPCallInfo; a
                    // failure, such as the column already existing, is logged and swallowed so the
                    // upgrade still completes.
                    String upgradePjsipCallInfoSql = String.format("alter table %s add csrc integer default 0", PJSIPCallInfo.class.getSimpleName());
                    try {
                        db.execSQL(upgradePjsipCallInfoSql);
                    } catch (Exception e) {
                        TLog.printStackTrace(e);
                    }
                }

            default:
                break;
        }
    }

    /**
     * Builds the statement from cls's declared fields, in the order reflection returns them. It
     * uses dbName as the table name when that is non-empty, and the class's simple name otherwise.
     * For GroupInfo with a null dbName it yields something like CREATE TABLE IF NOT EXISTS
     * GroupInfo (groupId TEXT primary key,groupName TEXT,isSilent INTEGER,...).
     */
    public static String getCreateTableSql(Class cls, String dbName) {
        Field[] fields = cls.getDeclaredFields();
        StringBuilder sb = new StringBuilder();
        sb.append("CREATE TABLE IF NOT EXISTS ");
        if (TextUtils.isEmpty(dbName)) {
            sb.append(cls.getSimpleName());
        } else {
            sb.append(dbName);
        }
        sb.append(" (");
        int len = fields.length;
        for (int i = 0; i < len; i++) {
            sb.append(fields[i].getName());
            sb.append(getFieldType(fields[i]));
            if (fields[i].getAnnotation(PrimaryKey.class) != null) {
                // The key autoincrements only when the given table name contains ChatMessage_,
                // e.g. messageIndex INTEGER primary key autoincrement.
                if (dbName != null && dbName.contains("ChatMessage_")) {
                    sb.append(" primary key autoincrement");
                } else {
                    sb.append(" primary key");
                }
            }
            // The last column closes the list; every other column is followed by a comma.
            if (i == len - 1) {
                sb.append(")");
            } else {
                sb.append(",");

            }
        }

        return sb.toString();
    }

    /**
     * Matches the end of Class.toString(), e.g. class java.lang.String or long. String becomes
     * TEXT, while Integer, int, long and boolean become INTEGER. Any other type, a double for
     * instance, falls through to TEXT.
     */
    public static String getFieldType(Field field) {
        return (field.getType().toString() != null && field.getType().toString().endsWith("String")) ? " TEXT" :
                (field.getType().toString() != null && field.getType().toString().endsWith("Integer")) ?
                        " INTEGER" : (field.getType().toString() != null && field.getType().toString().endsWith("int")) ?
                        " INTEGER" : (field.getType().toString() != null && field.getType().toString().endsWith("long")) ?
                        " INTEGER" : (field.getType().toString() != null && field.getType().toString().endsWith("boolean")) ?
                        " INTEGER" : " TEXT";
    }

    /**
     * Adds the first name in column as a TEXT column to tableName, in the database of the stored
     * account user id. Nothing runs when column is null or empty, or when the derived database
     * name is empty.
     */
    private static void alertTable(String tableName, String[] column) {
        if (column != null && column.length > 0) {
            String sql = "ALTER TABLE " + tableName + " ADD " + column[0] + " TEXT;";
            TLog.i(TAG, sql);
            String dbName = getDBName(PrefEssentialUtil.getKeyString("account_user_id", ""));
            if (!TextUtils.isEmpty(dbName)) {
                SQLiteDatabase db = getInstance(dbName).getWritableDatabase();
                db.execSQL(sql);
            }
        }

    }

    /**
     * Example: 42 becomes UserId_42.db, while a name already starting with UserId_ is returned
     * unchanged.
     */
    public static String getDBName(String dbName) {
        return (!TextUtils.isEmpty(dbName) && !dbName.startsWith(DB_NAME_PREFIX)) ? DB_NAME_PREFIX + dbName + ".db" : dbName;
    }

    public static void release() {
        sInstance = null;
    }
}
