/*
 * Supplies the app-info columns for a data row. The five AppInfoField constants define the
 * columns, and DataUtils turns them into column SQL and upgrade statements. getFieldValue gives
 * each column's value, and fillContentValues writes those values into a ContentValues keyed by the
 * constant's name. Nothing is stored between calls: the values come from literals,
 * DataCollectionVersion and Build.
 */
package com.raltatia.datacollection.measurements.info;

import android.content.ContentValues;
import android.os.Build;

import com.raltatia.datacollection.DataCollectionVersion;
import com.raltatia.datacollection.utils.ColumnKey;
import com.raltatia.datacollection.utils.DataUtils;

import java.util.List;

public class AppInfoValues {
    public static String columnsSql(DataUtils.ColumnSpec spec) {
        return DataUtils.buildColumns(AppInfoField.values(), spec);
    }

    public static List<String> upgradeSql(int newVersion, int oldVersion, String table, DataUtils.ColumnSpec columnSpec) {
        return DataUtils.buildUpgrade(newVersion, oldVersion, table, AppInfoField.values(), columnSpec);
    }

    /**
     * Puts one entry per AppInfoField into target, named by the constant's name(), and returns
     * that same target object so the call can be chained.
     */
    public static ContentValues fillContentValues(ContentValues target) {
        for (ColumnKey key : AppInfoField.values()) {
            Object value = getFieldValue(key);
            DataUtils.putValue(target, key.getName(), value);
        }

        return target;
    }

    /**
     * The key must be an AppInfoField, since any other ColumnKey fails the cast with a
     * ClassCastException. DC_VRS_CODE is turned into text by concatenation, while DB_VRS_CODE and
     * ANDROID_SDK come back as Integer values.
     */
    public static Object getFieldValue(ColumnKey key) {
        Object value = null;
        switch ((AppInfoField)key) {
            case APP_VRS_CODE:
                value = "5.10";
                break;

            case DC_VRS_CODE:
                value = DataCollectionVersion.VERSION + "";
                break;
            case DB_VRS_CODE:
                value = 3021000;
                break;
            case ANDROID_VRS:
                value = Build.VERSION.RELEASE;
                break;
            case ANDROID_SDK:
                value = Build.VERSION.SDK_INT;
                break;
        }

        return value;
    }

    /**
     * Each constant is one column: its name() is the column name, and it carries a version number
     * and a Java value type exposed through ColumnKey.
     */
    @SuppressWarnings("NullableProblems")
    public enum AppInfoField implements ColumnKey {
        APP_VRS_CODE(3000000, String.class),
        DC_VRS_CODE(3000000, String.class),
        DB_VRS_CODE(3003000, String.class),
        ANDROID_VRS(3000000, String.class),
        ANDROID_SDK(3000000, Integer.class);

        int version;
        Class valueType;

        AppInfoField(int version, Class valueType) {
            this.valueType = valueType;
            this.version = version;
        }

        @Override
        public String getName() {
            return name();
        }

        @Override
        public Class getType() {
            return valueType;
        }

        @Override
        public int getVersion() {
            return version;
        }
    }
}
