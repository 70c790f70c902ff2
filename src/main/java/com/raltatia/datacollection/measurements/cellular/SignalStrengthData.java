/*
 * Holds the latest Android SignalStrength for one telephony source, together with the network type
 * read when it arrived. It writes GSM, CDMA, EVDO and LTE readings into ContentValues, one column
 * per SignalStrengthField constant named after it, optionally with an ExtraKeyProvider suffix. The
 * GSM, CDMA and EVDO columns come from public getters. The LTE columns are read only on an LTE
 * network, by calling getters through reflection under lists of alternative method names. Until
 * update runs, every column is null.
 */
package com.raltatia.datacollection.measurements.cellular;

import android.content.ContentValues;
import android.telephony.SignalStrength;
import android.telephony.TelephonyManager;

import com.raltatia.datacollection.utils.ColumnKey;
import com.raltatia.datacollection.utils.DataUtils;
import com.raltatia.datacollection.utils.DataUtils.ColumnSpec;
import com.raltatia.datacollection.utils.Logger;
import com.raltatia.datacollection.measurements.base.ContentValuesWriter;
import com.raltatia.datacollection.measurements.base.MeasurementResult;
import com.raltatia.datacollection.measurements.MeasurementManager.ExtraKeyProvider;
import com.raltatia.datacollection.schedules.Scheduler.ScheduleEvent;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.List;

public class SignalStrengthData implements MeasurementResult, ContentValuesWriter {

    private SignalStrength signalStrength;
    /**
     * Captured in update rather than in getValue, so LTE gating follows the network type at the
     * moment the reading arrived, not at write time.
     */
    private int networkType;

    private static final String tag = SignalStrengthData.class.getSimpleName();

    public SignalStrengthData() {
    }

    /**
     * Both values are replaced together; the manager is read only for its network type and is not
     * kept.
     */
    public void update(SignalStrength signalStrength, TelephonyManager telephonyManager) {
        this.signalStrength = signalStrength;
        networkType = telephonyManager.getNetworkType();
    }

    @Override
    public ContentValues fillValues(ContentValues values) {
        for (ColumnKey field : SignalStrengthField.values()) {
            DataUtils.putValue(values, field.getName(), getValue(field));
        }
        return values;
    }

    @Override
    public ContentValues fillValuesWithSuffix(ContentValues values, ExtraKeyProvider extraKeyProvider) {
        for (ColumnKey field : SignalStrengthField.values()) {
            DataUtils.putValue(values, field.getName() + extraKeyProvider.getSuffix(), getValue(field));
        }
        return values;
    }

    @Override
    public ScheduleEvent getSchedule() {
        // Always EMPTY; signal readings add no scheduler event.
        return ScheduleEvent.EMPTY;
    }

    public static List<String> upgradeSql(int newVersion, int oldVersion, String table, ColumnSpec columnSpec) {
        return DataUtils.buildUpgrade(newVersion, oldVersion, table, SignalStrengthField.values(), columnSpec);
    }

    public static String columnsSql(ColumnSpec columnSpec) {
        return DataUtils.buildColumns(SignalStrengthField.values(), columnSpec);
    }

    /**
     * Returns null for every field when no SignalStrength is set, and for LTE fields when the
     * stored network type is not LTE. There is no default branch, so the initial null is what gets
     * returned in those cases.
     */
    public Object getValue(ColumnKey field) {
        Object value = null;
        if (signalStrength != null) {
            switch ((SignalStrengthField) field) {
                case GSM_SIGNAL_STRENGTH:
                    value = signalStrength.getGsmSignalStrength();
                    break;
                case GSM_BIT_ERROR_RATE:
                    value = signalStrength.getGsmBitErrorRate();
                    break;
                case CDMA_DBM:
                    value = signalStrength.getCdmaDbm();
                    break;
                case CDMA_ECIO:
                    value = signalStrength.getCdmaEcio();
                    break;
                case EVDO_DBM:
                    value = signalStrength.getEvdoDbm();
                    break;
                case EVDO_ECIO:
                    value = signalStrength.getEvdoEcio();
                    break;
                case EVDO_SNR:
                    value = signalStrength.getEvdoSnr();
                    break;
                case LTE_CQI:
                    if (networkType == TelephonyManager.NETWORK_TYPE_LTE) {
                        // Tries each name in order and keeps the first that resolves; if none
                        // does, the null default is returned.
                        value = invokeIntGetter(new String[] {"getLteCqi", "getltecqi"}, signalStrength, null);
                    } else {
                        value = null;
                    }
                    break;
                case LTE_RSRP:
                    if (networkType == TelephonyManager.NETWORK_TYPE_LTE) {
                        value = invokeIntGetter(new String[] {"getLteRsrp", "getHtcLteRsrp", "getLteRSRP"}, signalStrength, null);
                    } else {
                        value = null;
                    }
                    break;
                case LTE_RSRQ:
                    if (networkType == TelephonyManager.NETWORK_TYPE_LTE) {
                        value = invokeIntGetter(new String[] {"getLteRsrq", "getHtcLteRsrq", "getLteRSRQ"}, signalStrength, null);
                    } else {
                        value = null;
                    }
                    break;
                case LTE_RSSNR:
                    if (networkType == TelephonyManager.NETWORK_TYPE_LTE) {
                        value = invokeIntGetter(new String[] {"getLteRssnr", "getLteSnr", "getLteRSSNR"}, signalStrength, null);
                    } else {
                        value = null;
                    }
                    break;
            }
        }
        return value;
    }

    /**
     * Looks up each name as a public no-argument method of android.telephony.SignalStrength,
     * invokes it on object, and stops at the first call that succeeds. A missing method, an access
     * failure, an exception inside the getter or a missing class is logged, and the next name is
     * tried. For example, for LTE_RSRP on a device without getLteRsrp but with getHtcLteRsrp, the
     * first try logs "Method does not exist" and the second supplies the value. If all names fail,
     * or the getter returns null, defaultValue is returned.
     */
    private Integer invokeIntGetter(String[] methodNames, Object object, Integer defaultValue) {
        Integer returnValue = null;
        for (String methodName : methodNames) {
            try {
                // The class is resolved again on each attempt, and the method is always looked up
                // on this class, not on object's runtime class.
                Class<?> signalStrengthClass = Class.forName("android.telephony.SignalStrength");
                Method method = signalStrengthClass.getMethod(methodName);
                Object invokeValue = method.invoke(object);
                // The result is cast straight to Integer, so only getters that return an int or
                // Integer fit here.
                returnValue = (Integer) invokeValue;
                break;
            } catch (NoSuchMethodException e) {
                Logger.logError(tag, "Method does not exist");
            } catch (IllegalAccessException e) {
                Logger.logError(tag, e, "IllegalAccessException ");
            } catch (InvocationTargetException e) {
                Logger.logError(tag, e, "InvocationTargetException ");
            } catch (ClassNotFoundException e) {
                Logger.logError(tag, e, "ClassNotFoundException ");
            }
        }

        if (returnValue == null) {
            returnValue = defaultValue;
        }
        return returnValue;
    }

    /**
     * Ten columns share one version number and LTE_CQI carries a larger one; getVersion reports it
     * to DataUtils for building upgrade SQL.
     */
    public enum SignalStrengthField implements ColumnKey {

        CDMA_DBM(3000000, Integer.class),
        CDMA_ECIO(3000000, Integer.class),
        EVDO_DBM(3000000, Integer.class),
        EVDO_ECIO(3000000, Integer.class),
        EVDO_SNR(3000000, Integer.class),
        GSM_BIT_ERROR_RATE(3000000, Integer.class),
        GSM_SIGNAL_STRENGTH(3000000, Integer.class),
        LTE_RSRP(3000000, Integer.class),
        LTE_RSRQ(3000000, Integer.class),
        LTE_RSSNR(3000000, Integer.class),
        LTE_CQI(3012000, Integer.class);

        int code;
        Class valueType;

        SignalStrengthField(int code, Class valueType) {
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
