package com.raltatia.datacollection.measurements.cellular;

import android.content.ContentValues;
import android.location.Location;

import com.raltatia.datacollection.measurements.MeasurementManager.ExtraKeyProvider;
import com.raltatia.datacollection.measurements.base.ContentValuesWriter;
import com.raltatia.datacollection.measurements.base.MeasurementResult;
import com.raltatia.datacollection.schedules.Scheduler.ScheduleEvent;
import com.raltatia.datacollection.utils.ColumnKey;
import com.raltatia.datacollection.utils.DataUtils;

/**
 * Where the phone last was: the freshest last-known location of its providers. It shows
 * HAS_RECENT_LOCATION when that location is younger than RECENT_MS, else LACKS_RECENT_LOCATION.
 */
public class LocationData implements MeasurementResult, ContentValuesWriter {

    /**
     * Ten minutes: 10 * 60 * 1000 = 600000 ms.
     */
    static final long RECENT_MS = 10 * 60 * 1000L;

    private final long time;
    private final Location location;

    public LocationData(Location location, long time) {
        this.location = location;
        this.time = time;
    }

    @Override
    public ContentValues fillValues(ContentValues values) {
        for (LocationColumn column : LocationColumn.values()) {
            DataUtils.putValue(values, column.getName(), getValue(column));
        }
        return values;
    }

    @Override
    public ContentValues fillValuesWithSuffix(ContentValues values, ExtraKeyProvider provider) {
        for (LocationColumn column : LocationColumn.values()) {
            DataUtils.putValue(values, column.getName() + provider.getSuffix(), getValue(column));
        }
        return values;
    }

    @Override
    public ScheduleEvent getSchedule() {
        // E.g. a request at 1,000,000 and a fix at 500,000 give an age of 500000 < 600000, so
        // recent. A missing fix is lacking, and a fix stamped after the request has a negative age
        // and counts as recent.
        boolean recent = location != null && time - location.getTime() < RECENT_MS;
        return recent ? ScheduleEvent.HAS_RECENT_LOCATION : ScheduleEvent.LACKS_RECENT_LOCATION;
    }

    /**
     * The SQL column list for the location columns, built by DataUtils with the spec that it is
     * given.
     */
    public static String columnsSql(DataUtils.ColumnSpec columnSpec) {
        return DataUtils.buildColumns(LocationColumn.values(), columnSpec);
    }

    private Object getValue(LocationColumn column) {
        // Without a location every column is null, but each is still passed to putValue.
        if (location == null) {
            return null;
        }
        switch (column) {
            case LATITUDE:
                return location.getLatitude();
            case LONGITUDE:
                return location.getLongitude();
            case LOCATION_ACCURACY:
                return location.getAccuracy();
            case LOCATION_TIME:
                return location.getTime();
            case LOCATION_PROVIDER:
                return location.getProvider();
            default:
                return null;
        }
    }

    /**
     * The column names are the constant names, so renaming a constant renames its stored column.
     */
    public enum LocationColumn implements ColumnKey {
        LATITUDE(Double.class),
        LONGITUDE(Double.class),
        LOCATION_ACCURACY(Float.class),
        LOCATION_TIME(Long.class),
        LOCATION_PROVIDER(String.class);

        final Class type;

        LocationColumn(Class type) {
            this.type = type;
        }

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
            // The same number as DataCollectionVersion.VERSION.
            return 3021000;
        }
    }
}
