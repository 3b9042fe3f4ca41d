/*
 * Base for database row models; it turns an object's declared fields into column names or
 * ContentValues by reflection. getContentValues pairs each field with a getter named by parGetName
 * and found by checkGetMet. For is-prefixed booleans it falls back to a method named exactly like
 * the field. Subclasses expose the result through toContentValues.
 */
package com.daltedex.telecom.db.model;

import android.content.ContentValues;

import com.daltedex.telecom.tools.debug.TLog;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

public abstract class BaseDBInfo {
    public static final String IS = "is";

    /**
     * Returns declared field names in reflection order, the same names getCreateTableSql uses as
     * columns.
     */
    public static String[] getClounmsByClass(Class cls) {
        Field[] fields = cls.getDeclaredFields();
        int len = fields.length;
        String[] names = new String[len];
        for (int i = 0; i< len; i++) {
            names[i] = fields[i].getName();
        }
        return names;
    }

    /**
     * Each non-null value is stored as its String.valueOf text, and null values are left out. Any
     * reflection failure discards the whole result and returns null. One such failure is a
     * declared getter that is not public, which checkGetMet finds but getMethod cannot reach.
     */
    ContentValues getContentValues(Object obj) {
        if (obj == null) {
            TLog.e(getClass().getSimpleName(), "obj == null!! return");
            return null;
        }

        ContentValues values = null;
        try {
            values = new ContentValues();
            Class cls = obj.getClass();
            Field[] fields = cls.getDeclaredFields();
            Method[] methods = cls.getDeclaredMethods();
            for (Field field : fields) {
                Object fieldVal = null;
                String fieldGetName = parGetName(field.getName());
                if (checkGetMet(methods, fieldGetName)) {
                    Method fieldGetMet = cls.getMethod(fieldGetName);
                    fieldVal = fieldGetMet.invoke(obj);
                } else if (field.getName().startsWith(IS)) {

                    Method fieldIsMethod = cls.getMethod(field.getName());
                    fieldVal = fieldIsMethod.invoke(obj);
                }

                if (fieldVal != null) {
                    String result = String.valueOf(fieldVal);
                    values.put(field.getName(), result);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            values = null;
        }
        return values;
    }

    public abstract ContentValues toContentValues();

    static boolean checkGetMet(Method[] methods, String fieldGetMet) {
        for (Method met : methods) {
            if (fieldGetMet.equals(met.getName())) {
                return true;
            }
        }
        return false;
    }

    /**
     * Capitalises the first letter unless the second is already upper case: groupId gives
     * getGroupId, while a name like xPos gives getxPos.
     */
    static String parGetName(String fieldName) {
        if (null == fieldName || "".equals(fieldName.trim())) {
            return null;
        }

        String firstChar = fieldName.substring(1,2);
        String pGetName = Character.isUpperCase(firstChar.charAt(0))
            ? "get" + fieldName
            : "get" + fieldName.substring(0, 1).toUpperCase() + fieldName.substring(1);

        return pGetName;
    }
}
