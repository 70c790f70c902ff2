/*
 * Carries one user problem report and writes it into ContentValues under the ProblemReportColumn
 * names, optionally with a provider suffix. Both fill methods walk the enum in declaration order
 * and fetch each value through getValue, so a new column needs a constant there and a case in the
 * switch. The values are text fields with integer codes alongside, three adjustment flags, a
 * manual latitude and longitude, and an indoor or outdoor context. The static helpers pass the
 * enum to DataUtils for column and upgrade SQL.
 */
package com.raltatia.datacollection.measurements.cellular;

import android.content.ContentValues;

import com.raltatia.datacollection.measurements.MeasurementManager.ExtraKeyProvider;
import com.raltatia.datacollection.measurements.base.ContentValuesWriter;
import com.raltatia.datacollection.measurements.base.MeasurementResult;
import com.raltatia.datacollection.schedules.Scheduler;
import com.raltatia.datacollection.utils.ColumnKey;
import com.raltatia.datacollection.utils.DataUtils;

import java.util.List;

public class ProblemReportData implements MeasurementResult, ContentValuesWriter {

    /**
     * Written out as its int code: -1 for UNKNOWN, 0 for INDOORS, 1 for OUTDOORS.
     */
    public enum LocationContext {

        UNKNOWN(-1),
        INDOORS(0),
        OUTDOORS(1);

        /**
         * The -1 initializer is always replaced by the constructor argument.
         */
        private int value = -1;
        LocationContext(int value) {
            this.value = value;
        }
        int getValue() {return value;}

    }

    /**
     * Unset strings are written as null. Unset ints, booleans and doubles are primitives, so they
     * are written as 0, false and 0.0.
     */
    private String problemType;
    private int problemTypeInt;
    private String problemSubtype;
    private int problemSubtypeInt;
    private String sentiment;
    private int sentimentInt;
    private boolean locationAdj;
    private boolean sentimentAdj;
    private boolean detailAdj;
    private String detail;
    private double manualLat;
    private double manualLng;
    private LocationContext locationContext;

    @Override
    public ContentValues fillValues(ContentValues contentValues) {
        for (ColumnKey c : ProblemReportColumn.values()){
            DataUtils.putValue(contentValues, c.getName(), getValue(c));
        }
        return contentValues;
    }

    @Override
    public ContentValues fillValuesWithSuffix(ContentValues contentValues, ExtraKeyProvider provider) {
        for (ColumnKey c : ProblemReportColumn.values()){
            // The suffix goes after the column name, for example "RP_DETAIL" followed by the
            // suffix.
            DataUtils.putValue(contentValues, c.getName()+provider.getSuffix(), getValue(c));
        }
        return contentValues;
    }

    @Override
    public Scheduler.ScheduleEvent getSchedule() {
        return null;
    }

    public static List<String> createTableSql(int oldVersion, int newVersion, String table, DataUtils.ColumnSpec columnSpec){
        return DataUtils.buildUpgrade(newVersion, oldVersion, table, ProblemReportColumn.values(), columnSpec);
    }

    public static String columnsSql(DataUtils.ColumnSpec columnSpec) {
        return DataUtils.buildColumns(ProblemReportColumn.values(), columnSpec);
    }


    public enum ProblemReportColumn implements ColumnKey {
        RP_PROBLEM_TYPE(3000000, String.class),
        RP_PROBLEM_TYPE_INT(3000000, Integer.class),
        RP_PROBLEM_SUBTYPE(3000000, String.class),
        RP_PROBLEM_SUBTYPE_INT(3000000, Integer.class),
        RP_SENTIMENT_ADJ(3000000, Boolean.class),
        RP_SENTIMENT(3000000, String.class),
        RP_SENTIMENT_INT(3000000, Integer.class),
        RP_DETAIL_ADJ(3000000, Boolean.class),
        RP_DETAIL(3000000, String.class),
        RP_LOC_ADJ(3000000, Boolean.class),
        RP_MAN_LAT(3000000, Double.class),
        RP_MAN_LNG(3000000, Double.class),
        /**
         * Carries version 3019000, later than the 3000000 of every other column, so DataUtils sees
         * it as a separate step.
         */
        RP_MAN_LOC_CONTEXT(3019000, Integer.class);

        Class type;
        int version;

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

        ProblemReportColumn(int version, Class type) {
            this.type = type;
            this.version = version;
        }
    }

    private Object getValue(ColumnKey c) {
        // c must be a ProblemReportColumn; another ColumnKey fails the cast, and null throws
        // NullPointerException in the switch.
        switch ((ProblemReportColumn)c){
            case RP_PROBLEM_TYPE:
                return problemType;
            case RP_PROBLEM_TYPE_INT:
                return problemTypeInt;
            case RP_PROBLEM_SUBTYPE:
                return problemSubtype;
            case RP_PROBLEM_SUBTYPE_INT:
                return problemSubtypeInt;
            case RP_SENTIMENT:
                return sentiment;
            case RP_SENTIMENT_INT:
                return sentimentInt;
            case RP_LOC_ADJ:
                return locationAdj;
            case RP_DETAIL:
                return detail;
            case RP_SENTIMENT_ADJ:
                return sentimentAdj;
            case RP_DETAIL_ADJ:
                return detailAdj;
            case RP_MAN_LAT:
                return manualLat;
            case RP_MAN_LNG:
                return manualLng;
            case RP_MAN_LOC_CONTEXT:
                // An unset locationContext is written as null, like the other unset fields.
                return locationContext == null ? null : locationContext.getValue();
        }
        // Not reached while every constant has a case; a constant added without one is written as
        // null.
        return null;
    }

}
