/*
 * Defines the network table's columns, each tagged with the schema version it belongs to, and
 * hands them to DataUtils to build the column list and the create or upgrade SQL.
 */
package com.raltatia.datacollection.measurements.schema;

import com.raltatia.datacollection.utils.ColumnKey;
import com.raltatia.datacollection.utils.DataUtils;

import java.util.List;

public class NetworkTable {

    public enum NetworkColumn implements ColumnKey {
        TIME(4016, Long.class),
        NETWORK_TYPE(4016, String.class),
        /**
         * These three columns carry version 4036 while the rest carry 4016; NETWORK_TYPE_INT is
         * declared as String.
         */
        NETWORK_TYPE_INT(4036, String.class),
        SS_STATE(4036, Integer.class),
        SS_ROAMING(4036, Integer.class),
        SAMPLES(4016, Long.class);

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

        NetworkColumn(int version, Class type) {
            this.type = type;
            this.version = version;
        }
    }

    public static List<String> createTableSql(int oldVersion, int newVersion, String table, DataUtils.ColumnSpec columnSpec){
        return DataUtils.buildUpgrade(newVersion, oldVersion, table, NetworkColumn.values(), columnSpec);
    }

    public static String columnsSql(DataUtils.ColumnSpec columnSpec) {
        return DataUtils.buildColumns(NetworkColumn.values(), columnSpec);
    }


}
