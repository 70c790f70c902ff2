/*
 * Defines the data usage table's columns and the SQL to create or upgrade it, switching from a
 * plain CREATE TABLE to DataUtils at the columns' own version.
 */
package com.raltatia.datacollection.measurements.schema;

import com.raltatia.datacollection.utils.ColumnKey;
import com.raltatia.datacollection.utils.DataUtils;

import java.util.ArrayList;
import java.util.List;

public class DataUsageTable {

    public enum DataUsageColumn implements ColumnKey {
        /**
         * Every column carries 3012000, the same threshold that createTableSql tests newVersion
         * against.
         */
        TIME(3012000, Long.class),
        NETWORK_CONNECTION_TYPE(3012000, String.class),
        DIRECTION(3012000, String.class),
        MIN(3012000, Long.class),
        MAX(3012000, Long.class),
        TOTAL(3012000, Long.class)
        ;

        final int version;
        final Class type;

        @Override
        public String getName() {
            return name();
        }

        @Override
        public Class getType() {
            return type;
        }

        @Override
        public int getVersion() {
            return version;
        }

        DataUsageColumn(int version, Class type) {
            this.type = type;
            this.version = version;
        }
    }
    public static List<String> createTableSql(int oldVersion, int newVersion, String table, DataUtils.ColumnSpec columnSpec){
        // For example, newVersion 3011000 returns one CREATE TABLE with _id and all the columns,
        // ignoring oldVersion and columnSpec. newVersion 3012000 or later leaves the statements to
        // DataUtils.buildUpgrade.
        List<String> rez;
        // Schemas older than the columns' version get a plain table definition without session suffixes
        if(newVersion<3012000){
            // _id is an autoincrementing row key placed ahead of the enum columns.
            String columns = " (_id INTEGER PRIMARY KEY AUTOINCREMENT," +
                    columnsSql(DataUtils.ColumnSpec.NO_SESSION_SUFFIXES)
                    +" )";
            rez = new ArrayList<>();
            rez.add("CREATE TABLE "+ table + columns);
        } else {
            rez = DataUtils.buildUpgrade(newVersion, oldVersion, table, DataUsageColumn.values(), columnSpec);
        }
        return rez;
    }

    public static String columnsSql(DataUtils.ColumnSpec columnSpec) {
        return DataUtils.buildColumns(DataUsageColumn.values(), columnSpec);
    }
}
