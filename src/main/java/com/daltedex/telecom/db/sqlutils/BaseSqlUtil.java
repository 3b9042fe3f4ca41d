/*
 * Gives SQLite create, read, update and delete operations for one model type, and leaves the table
 * name, column list, id column and row-to-model mapping to subclasses. Each operation first gets a
 * database from the helper and stores it in the shared db field, then runs a single statement.
 * Most operations come in two forms: one acts on getTableName(), and the other acts on a
 * caller-given table name that goes through quoteIdentifier. The map-based methods build an
 * AND-chained equality WHERE clause with bound values. Query results become models through
 * cursorToModel, and subclasses can implement that with the reflective getModel.
 */
package com.daltedex.telecom.db.sqlutils;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.daltedex.telecom.db.helper.SqliteDBOpenHelper;
import com.daltedex.telecom.db.model.BaseDBInfo;
import com.daltedex.telecom.tools.debug.TLog;

import java.io.Serializable;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * T must extend BaseDBInfo because insert and the subclasses' update calls rely on its
 * toContentValues() to turn a model into column values.
 */
public abstract class BaseSqlUtil<T extends BaseDBInfo> {
    protected SqliteDBOpenHelper dbHelper;
    /**
     * Every operation reassigns this field from dbHelper, so it always holds the handle that the
     * most recent call obtained.
     */
    protected SQLiteDatabase db;

    /**
     * The constructor is package-private, so only classes in this package can subclass it, and the
     * helper is looked up once per instance by database name.
     */
    BaseSqlUtil(String dbName) {
        dbHelper = getSQLiteOpenHelper(dbName);
    }

    private SqliteDBOpenHelper getSQLiteOpenHelper(String dbName) {
        return SqliteDBOpenHelper.getInstance(dbName);
    }

    /**
     * 查询整个表内数据
     */
    public List<T> findAll() {
        // This stays null when the database is not open or the query throws, so a null result
        // means failure and an empty list means the table has no rows.
        List<T> reList = null;
        Cursor cu = null;
        try {
            db = dbHelper.getWritableDatabase();
            if (db.isOpen()) {
                cu = db.query(getTableName(), getClounms(), null, null, null, null, null);
                reList = cursorToModels(cu);
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (cu != null) {
                cu.close();
            }
        }
        return reList;
    }

    /**
     * This version has no try/catch, so query exceptions reach the caller.
     */
    public List<T> findAll(String tableName) {
        List<T> reList = null;
        Cursor cu = null;
        db = dbHelper.getWritableDatabase();
        if (db.isOpen()) {
            // The table name is quoted before use, so a name such as ChatMessage_bob is sent as
            // "ChatMessage_bob".
            cu = db.query(quoteIdentifier(tableName), getClounms(), null, null, null, null, null);
            reList = cursorToModels(cu);
            cu.close();
        }
        return reList;
    }

    /**
     * 查询对应id完整数据
     */
    public T findById(String id) {
        T reModel = null;
        Cursor cu = null;
        try {
            db = dbHelper.getWritableDatabase();
            if (db != null && db.isOpen()) {
                // The id is turned into a string by concatenation, so a null id is bound as the
                // text "null", and only the first matching row is mapped.
                cu = db.query(getTableName(), getClounms(), getIdColumn() + "=?", new String[]{"" + id}, null, null, null);
                if (cu.moveToFirst()) {
                    reModel = cursorToModel(cu);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (cu != null) {
                cu.close();
            }
        }
        return reModel;
    }

    /**
     * 查询对应id完整数据
     */
    public T findById(String id, String tableName) {
        T reModel = null;
        Cursor cu = null;
        try {
            db = dbHelper.getWritableDatabase();
            if (db != null && db.isOpen()) {
                cu = db.query(quoteIdentifier(tableName), getClounms(), getIdColumn() + "=?", new String[]{"" + id}, null, null, null);
                if (cu.moveToFirst()) {
                    reModel = cursorToModel(cu);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (cu != null) {
                cu.close();
            }
        }
        return reModel;
    }

    /**
     * 根据条件查询
     */
    public List<T> findByProps(Map<String, String> param) {
        return findByProps(param, null, null);
    }

    public List<T> findByProps(Map<String, String> param, String tableName) {
        return findByProps(param, tableName, null, null);
    }

    /**
     * orderBy and limit go to SQLite unchanged, and null means no ordering and no row limit.
     */
    public List<T> findByProps(Map<String, String> param, String orderBy, String limit) {
        List<T> reList = null;
        Cursor cu = null;
        // For the map {name=x, age=3}, the loop produces " 1=1 and name=?and age=?" with args
        // ["x","3"] in keySet iteration order, which keeps each key paired with its value.
        String where = " 1=1 ";
        String[] args = null;
        // A null or empty map turns into a null WHERE clause, so the query returns every row of
        // the table.
        if (param == null || param.isEmpty()) {
            where = null;
            args = null;
        } else {
            args = new String[param.size()];
            int size = 0;
            for (String key : param.keySet()) {
                where += "and " + key + "=?";
                String value = param.get(key);
                args[size++] = value;
            }
        }

        try {
            db = dbHelper.getWritableDatabase();
            if (db != null && db.isOpen()) {
                cu = db.query(getTableName(), getClounms(), where, args, null, null, orderBy, limit);
                reList = cursorToModels(cu);
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (cu != null) {
                cu.close();
            }
        }
        return reList;
    }

    public List<T> findByProps(Map<String, String> param, String tableName, String orderBy, String limit) {
        List<T> reList = null;
        Cursor cu = null;
        String where = " 1=1 ";
        String[] args = null;
        if (param == null || param.isEmpty()) {
            where = null;
            args = null;
        } else {
            args = new String[param.size()];
            int size = 0;
            for (String key : param.keySet()) {
                where += "and " + key + "=?";
                String value = param.get(key);
                args[size++] = value;
            }
        }

        try {
            db = dbHelper.getWritableDatabase();
            if (db != null && db.isOpen()) {
                cu = db.query(quoteIdentifier(tableName), getClounms(), where, args, null, null, orderBy, limit);
                reList = cursorToModels(cu);
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (cu != null) {
                cu.close();
            }
        }
        return reList;
    }


    /**
     * 执行原生SQL查询
     */
    public List<T> rawQuery(String sql, String[] selectionArgs) {
        List<T> reList = null;
        Cursor cursor = null;
        try {
            // The SQL and its arguments are passed through unchanged, so every column the SQL
            // returns must be readable by cursorToModel.
            db = dbHelper.getReadableDatabase();
            if (db != null && db.isOpen()) {
                cursor = db.rawQuery(sql, selectionArgs);
                reList = cursorToModels(cursor);
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        return reList;
    }

    /**
     * 插入新的行项
     */
    public long insert(T m) {
        long id = -1;
        try {
            db = dbHelper.getWritableDatabase();
            if (db.isOpen()) {
                // replaceOrThrow deletes any row that conflicts on a unique key and then inserts
                // the new one, so this also acts as an upsert, and it returns the new row id or -1
                // after a caught exception.
                id = db.replaceOrThrow(getTableName(), null, m.toContentValues());
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return id;
    }

    public long insert(T m, String tableName) {
        long id = -1;
        try {
            db = dbHelper.getWritableDatabase();
            if (db.isOpen()) {
                id = db.replaceOrThrow(quoteIdentifier(tableName), null, m.toContentValues());
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return id;
    }

    /**
     * 根据id更新数据
     */
    public long updateById(ContentValues cValues, Serializable id) {
        long res = -1;
        try {
            db = dbHelper.getWritableDatabase();
            if (db.isOpen()) {
                // update returns the number of rows it changed, and -1 means the database was not
                // open or the call threw.
                res = db.update(getTableName(), cValues, getIdColumn() + " = ?", new String[]{"" + id});
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return res;
    }

    /**
     * 根据id更新数据
     */
    public long updateById(ContentValues cValues, Serializable id, String tableName) {
        long res = -1;
        try {
            db = dbHelper.getWritableDatabase();
            if (db.isOpen()) {
                res = db.update(quoteIdentifier(tableName), cValues, getIdColumn() + " = ?", new String[]{"" + id});
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return res;
    }

    /**
     * 根据条件更新数据
     */
    public long updateByProps(Map<String, String> propMap, ContentValues cValues) {
        long res = -1;
        String where = " 1=1 ";
        String[] args = null;
        // An empty or null map gives a null WHERE clause, so cValues is written to every row of
        // the table.
        if (propMap == null || propMap.isEmpty()) {
            where = null;
            args = null;
        } else {
            args = new String[propMap.size()];
            int size = 0;
            for (String key : propMap.keySet()) {
                where += "and " + key + "=?";
                String value = propMap.get(key);
                args[size++] = value;
            }
        }

        try {
            db = dbHelper.getWritableDatabase();
            // Returning early leaves res at -1, which callers can tell apart from 0, meaning no
            // row matched.
            if (!db.isOpen()) {
                return res;
            }
            res = db.update(getTableName(), cValues, where, args);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return res;
    }

    public long updateByProps(Map<String, String> propMap, ContentValues cValues, String tableName) {
        long res = -1;
        String where = " 1=1 ";
        String[] args = null;
        if (propMap == null || propMap.isEmpty()) {
            where = null;
            args = null;
        } else {
            args = new String[propMap.size()];
            int size = 0;
            for (String key : propMap.keySet()) {
                where += "and " + key + "=?";
                String value = propMap.get(key);
                args[size++] = value;
            }
        }

        try {
            db = dbHelper.getWritableDatabase();
            if (!db.isOpen()) {
                return res;
            }
            res = db.update(quoteIdentifier(tableName), cValues, where, args);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return res;
    }

    /**
     * 根据id删除
     */
    public int deleteById(Serializable id) {
        int res = -1;
        try {
            db = dbHelper.getWritableDatabase();
            if (db.isOpen()) {
                res = db.delete(getTableName(), getIdColumn() + " = ?", new String[]{"" + id});
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return res;
    }

    public int deleteById(Serializable id, String tableName) {
        int res = -1;
        try {
            db = dbHelper.getWritableDatabase();
            if (db.isOpen()) {
                res = db.delete(quoteIdentifier(tableName), getIdColumn() + " = ?", new String[]{"" + id});
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return res;
    }

    /**
     * 根据条件删除
     */
    public long deleteByProps(Map<String, String> propMap) {
        long res = -1;
        String where = " 1=1 ";
        String[] args = null;
        // As with updates, a null or empty map deletes every row in the table.
        if (propMap == null || propMap.isEmpty()) {
            where = null;
            args = null;
        } else {
            args = new String[propMap.size()];
            int size = 0;
            for (String key : propMap.keySet()) {
                where += "and " + key + "=?";
                String value = propMap.get(key);
                args[size++] = value;
            }
        }

        try {
            db = dbHelper.getWritableDatabase();
            if (!db.isOpen()) {
                return res;
            }
            res = db.delete(getTableName(), where, args);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return res;
    }

    public long deleteByProps(Map<String, String> propMap, String tableName) {
        long res = -1;
        String where = " 1=1 ";
        String[] args = null;
        if (propMap == null || propMap.isEmpty()) {
            where = null;
            args = null;
        } else {
            args = new String[propMap.size()];
            int size = 0;
            for (String key : propMap.keySet()) {
                where += "and " + key + "=?";
                String value = propMap.get(key);
                args[size++] = value;
            }
        }

        try {
            db = dbHelper.getWritableDatabase();
            if (!db.isOpen()) {
                return res;
            }
            res = db.delete(quoteIdentifier(tableName), where, args);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return res;
    }


    /**
     * 删除所有
     */
    public int deleteAll() {
        int res = -1;
        try {
            db = dbHelper.getWritableDatabase();
            if (db.isOpen()) {
                // A null WHERE clause makes SQLite delete every row, and the return value is the
                // number of rows removed.
                res = db.delete(getTableName(), null, null);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return res;
    }

    public int deleteAll(String tableName) {
        int res = -1;
        try {
            db = dbHelper.getWritableDatabase();
            if (db.isOpen()) {
                res = db.delete(quoteIdentifier(tableName), null, null);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return res;
    }

    /**
     * A new cursor sits before its first row, so moveToNext visits every row, and an empty cursor
     * yields an empty list.
     */
    private List<T> cursorToModels(Cursor cu) {
        List<T> resList = new ArrayList<>();
        while (cu.moveToNext()) {
            T item = cursorToModel(cu);
            resList.add(item);
        }

        return resList;
    }

    /**
     * Fills instance by matching each field declared directly on its runtime class to the cursor
     * column with the same name, calling that field's setter.
     */
    protected T getModel(T instance, Cursor cu) {
        try {
            Class<? extends BaseDBInfo> objectClass = instance.getClass();
            Field[] fields = objectClass.getDeclaredFields();
            for (int i = 0; i < fields.length; i++) {
                Field field = fields[i];
                String fieldName = field.getName();
                /*
                 * 获取获取字段的set方法，如果获取不到，说明传进来的object所属的类或继承关系有问题
                 */
                Method meth = getSetMethod(objectClass, fieldName);
                // If any field has no matching public setter, the method gives up and returns null
                // rather than a partly filled model.
                if (meth == null) {
                    TLog.e(getClass().getSimpleName(), "null method instance");
                    instance = null;
                    break;
                } else {
                    // The match uses the type's string form, for example "class java.lang.String"
                    // or "int", so both primitives and their wrapper classes are caught, and
                    // fields of any other type are left unset.
                    if (field.getType().toString() != null && field.getType().toString().endsWith("String")) {
                        String content = cu.getString(cu.getColumnIndex(fieldName));
                        meth.invoke(instance, content);
                    }
                    // 如果字段是int或Integer型。
                    else if (field.getType().toString() != null && (field.getType().toString().endsWith("Integer") || field.getType().toString().endsWith("int"))) {
                        int content = cu.getInt(cu.getColumnIndex(fieldName));
                        meth.invoke(instance, content);
                    }
                    // 如果字段是long或Long类型。
                    else if ((field.getType().toString() != null && field.getType().toString().endsWith("long")) || field.getType().toString().endsWith("Long")) {
                        long content = cu.getLong(cu.getColumnIndex(fieldName));
                        meth.invoke(instance, content);
                    }
                    // 如果字段是boolean或Boolean类型。
                    else if ((field.getType().toString() != null && field.getType().toString().endsWith("boolean")) || field.getType().toString().endsWith("Boolean")) {
                        // The column is read as text, and Boolean.valueOf returns true only for
                        // "true" in any letter case, so values such as "1" or null become false.
                        boolean content = Boolean.valueOf(cu.getString(cu.getColumnIndex(fieldName)));
                        meth.invoke(instance, content);
                    }
                }
            }

            return instance;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return instance;
    }

    /**
     * 获取类objectClass的名字为fieldName字段的set方法。
     */
    private Method getSetMethod(Class objectClass, String fieldName) {
        // For the field isRead the setter name is setRead, for name it is setName, and for is
        // alone it is setIs.
        if (objectClass != null && fieldName != null) {
            try {
                Class[] parameterTypes = new Class[1];
                Field field = objectClass.getDeclaredField(fieldName);
                parameterTypes[0] = field.getType();

                StringBuilder sb = new StringBuilder();
                sb.append("set");
                if (fieldName.startsWith("is") && fieldName.length() > 2 && Character.isUpperCase(fieldName.charAt(2))) {
                    sb.append(fieldName.substring(2, 3).toUpperCase());
                    sb.append(fieldName.substring(3));
                } else {
                    sb.append(fieldName.substring(0, 1).toUpperCase());
                    sb.append(fieldName.substring(1));
                }

                // getMethod finds only public methods, including inherited ones, and the parameter
                // type must exactly equal the field's declared type.
                Method method = objectClass.getMethod(sb.toString(),
                        parameterTypes);
                return method;
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {
            TLog.e(getClass().getSimpleName(), "null params! return");
        }

        return null;

    }

    /**
     * Gives the column projection used by every query in this class, so it must cover every column
     * that the row mapping reads.
     */
    protected abstract String[] getClounms();

    protected abstract String getTableName();

    protected abstract String getIdColumn();

    /**
     * Called once for each row, with the cursor already positioned on that row, so an
     * implementation must not move the cursor.
     */
    protected abstract T cursorToModel(Cursor cu);

    public void dropTable(String table) {
        // IF EXISTS makes dropping a missing table a no-op, and any other SQL error reaches the
        // caller.
        String sql = "DROP TABLE IF EXISTS " + quoteIdentifier(table);
        db = dbHelper.getWritableDatabase();
        db.execSQL(sql);
    }

    private static String quoteIdentifier(String name) {
        if (name == null) {
            return null;
        }
        // Wraps the name in double quotes and doubles any quote inside it, so my"tab becomes
        // "my""tab", and null stays null.
        return "\"" + name.replace("\"", "\"\"") + "\"";
    }

}
