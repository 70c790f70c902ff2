/*
 * Wraps the latest Android ServiceState for one telephony source and writes its operator, roaming,
 * state and manual-selection values into ContentValues. Each ServiceStateField constant becomes
 * one column named after it, optionally with a suffix from an ExtraKeyProvider. The state is
 * supplied from outside through setServiceState, and until then every column gets null. The static
 * helpers pass the same constants to DataUtils to build column and upgrade SQL.
 */
package com.raltatia.datacollection.measurements.cellular;

import android.content.ContentValues;
import android.telephony.ServiceState;

import com.raltatia.datacollection.utils.ColumnKey;
import com.raltatia.datacollection.utils.DataUtils;
import com.raltatia.datacollection.utils.DataUtils.ColumnSpec;
import com.raltatia.datacollection.measurements.base.ContentValuesWriter;
import com.raltatia.datacollection.measurements.base.MeasurementResult;
import com.raltatia.datacollection.measurements.MeasurementManager.ExtraKeyProvider;
import com.raltatia.datacollection.schedules.Scheduler.ScheduleEvent;

import java.util.List;

public class ServiceStateData implements MeasurementResult, ContentValuesWriter {

    /**
     * Null until setServiceState runs; getValue checks it before calling any getter.
     */
    private ServiceState serviceState;

    private static final String tag = ServiceStateData.class.getSimpleName();

    public ServiceStateData() {
    }

    public void setServiceState(ServiceState serviceState) {
        this.serviceState = serviceState;
    }

    @Override
    public ContentValues fillValues(ContentValues values) {
        for (ColumnKey field : ServiceStateField.values()) {
            DataUtils.putValue(values, field.getName(), getValue(field));
        }
        return values;
    }

    @Override
    public ContentValues fillValuesWithSuffix(ContentValues values, ExtraKeyProvider extraKeyProvider) {
        for (ColumnKey field : ServiceStateField.values()) {
            // Writes the same columns as fillValues with the provider's suffix appended, so values
            // from several sources can sit side by side under distinct keys.
            DataUtils.putValue(values, field.getName() + extraKeyProvider.getSuffix(), getValue(field));
        }
        return values;
    }

    @Override
    public ScheduleEvent getSchedule() {
        // This result reports EMPTY whatever the state.
        return ScheduleEvent.EMPTY;
    }

    public static List<String> upgradeSql(int newVersion, int oldVersion, String table, ColumnSpec columnSpec) {
        return DataUtils.buildUpgrade(newVersion, oldVersion, table, ServiceStateField.values(), columnSpec);
    }

    public static String columnsSql(ColumnSpec columnSpec) {
        return DataUtils.buildColumns(ServiceStateField.values(), columnSpec);
    }

    /**
     * Reads the ServiceState getter that matches the field. Because of the cast, only
     * ServiceStateField keys may be passed, and any other ColumnKey type throws
     * ClassCastException. With no state set, every field gives null.
     */
    public Object getValue(ColumnKey field) {
        Object value;
        if (serviceState != null) {
            switch ((ServiceStateField) field) {
                case SS_OPERATOR_ALPHA:
                    value = serviceState.getOperatorAlphaShort();
                    break;
                case SS_OPERATOR_ALPHA_LNG:
                    value = serviceState.getOperatorAlphaLong();
                    break;
                case SS_ROAMING:
                    value = serviceState.getRoaming();
                    break;
                case SS_OPERATOR_NUM:
                    value = serviceState.getOperatorNumeric();
                    break;
                case SS_STATE:
                    value = serviceState.getState();
                    break;
                case SS_IS_MANUAL:
                    // getIsManualSelection reports whether the network was chosen manually rather
                    // than automatically.
                    value = serviceState.getIsManualSelection();
                    break;
                default:
                    value = null;
                    break;
            }
        } else {
            value = null;
        }
        return value;
    }

    /**
     * All six columns carry the same version number, which getVersion hands to DataUtils; getType
     * gives the declared boxed value class.
     */
    public enum ServiceStateField implements ColumnKey {

        SS_OPERATOR_ALPHA(3000000, String.class),
        SS_OPERATOR_ALPHA_LNG(3000000, String.class),
        SS_IS_MANUAL(3000000, Boolean.class),
        SS_OPERATOR_NUM(3000000, String.class),
        SS_ROAMING(3000000, Integer.class),
        SS_STATE(3000000, Integer.class);

        int code;
        Class valueType;

        ServiceStateField(int code, Class valueType) {
            this.valueType = valueType;
            this.code = code;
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
            return code;
        }
    }

}
