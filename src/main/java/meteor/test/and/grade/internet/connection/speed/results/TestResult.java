/*
 * Reads one saved speed-test row from a Cursor into fields and exposes them, along with a few
 * derived values. The Cursor constructor finds each column by the name of a ColumnKey and picks
 * one of two upload columns. It also unpacks the Wi-Fi IP integer into dotted text and reduces
 * five latency columns to one number. The no-argument constructor leaves every field at its
 * default. Renaming writes through to SpeedDatabase using the stored row id.
 */
package meteor.test.and.grade.internet.connection.speed.results;

import android.database.Cursor;

import com.raltatia.datacollection.measurements.cellular.CellDataCollector;
import com.raltatia.datacollection.measurements.cellular.LocationData;
import com.raltatia.datacollection.measurements.cellular.NetworkConnectionType;
import com.raltatia.datacollection.measurements.cellular.PublicIpData;
import com.raltatia.datacollection.measurements.cellular.TimeRecord;
import com.raltatia.datacollection.measurements.cellular.WifiMeasurement;
import com.raltatia.datacollection.measurements.speed.SpeedTestResult;
import com.raltatia.datacollection.utils.ColumnKey;

import java.util.ArrayList;
import java.util.List;

import meteor.test.and.grade.internet.connection.speed.Application;
import meteor.test.and.grade.internet.connection.speed.R;
import meteor.test.and.grade.internet.connection.speed.database.SpeedDatabase;

public class TestResult {

    private static final String logTag = TestResult.class.getSimpleName();

    private int rowId;
    private long time;
    private String userChosenName;
    private double latitude;
    private double longitude;
    private String networkType;
    private String networkName;
    private String simNetworkName;
    private int networkTypeInt;
    private int connectionType;
    private long downloadSpeed;
    private long uploadSpeed;
    private long medianLatency;
    private String wifiSsid;
    private String wifiIp;
    private String publicIp;

    public TestResult() {
    }

    public TestResult(Cursor cursor) {
        // Only the row id is read by position; every other column is looked up by name, so only
        // index 0 depends on the query's column order.
        rowId = cursor.getInt(0);
        userChosenName = readString(cursor, SpeedDatabase.SpeedColumn.KEY_USER_CHOSEN_NAME);
        time = readLong(cursor, TimeRecord.TimeKey.TIME);
        latitude = readDouble(cursor, LocationData.LocationColumn.LATITUDE);
        longitude = readDouble(cursor, LocationData.LocationColumn.LONGITUDE);
        connectionType = readInt(cursor, NetworkConnectionType.NetworkConnectionTypeKey.NETWORK_CONNECTION_TYPE);
        networkType = readString(cursor, CellDataCollector.CellField.NETWORK_TYPE);
        networkTypeInt = readInt(cursor, CellDataCollector.CellField.NETWORK_TYPE_INT);
        networkName = readString(cursor, CellDataCollector.CellField.NETWORK_NAME);
        simNetworkName = readString(cursor, CellDataCollector.CellField.NETWORK_NAME_SIM);
        downloadSpeed = readLong(cursor, SpeedTestResult.SpeedTestColumn.SP_DL_SPEED_TRIMMED);
        // A monitor type of 1 selects the trimmed upload column; any other value selects the
        // buffered trimmed column.
        if (readInt(cursor, SpeedTestResult.SpeedTestColumn.SP_UL_MONITOR_TYPE) == 1) {
            uploadSpeed = readLong(cursor, SpeedTestResult.SpeedTestColumn.SP_UL_SPEED_TRIMMED);
        } else {
            uploadSpeed = readLong(cursor, SpeedTestResult.SpeedTestColumn.SP_UL_SPEED_TRIMMED_BUFF);
        }
        publicIp = readString(cursor, PublicIpData.PublicIpColumn.PUBLIC_IP);
        wifiSsid = readString(cursor, WifiMeasurement.WifiColumn.WF_SSID);
        int wfIp = readInt(cursor, WifiMeasurement.WifiColumn.WF_IP);

        wifiIp = String.format("%d.%d.%d.%d",
                (wfIp & 0xff),
                (wfIp >> 8 & 0xff),
                (wfIp >> 16 & 0xff),
                (wfIp >> 24 & 0xff));

        List<SpeedTestResult.SpeedTestColumn> latencyKeys = latencyKeys("MEDIAN");
        List<Long> fiveSamples = new ArrayList<>();


        for (SpeedTestResult.SpeedTestColumn latencyKey : latencyKeys) {
            fiveSamples.add(readLong(cursor, latencyKey));
        }
        // The stored latency is the smallest of the five per-sample medians, e.g. 42, 38, 55, 40,
        // 39 gives 38.
        medianLatency = minValue(fiveSamples);
    }

    /**
     * An empty list would give Long.MAX_VALUE; the constructor always passes five values.
     */
    private long minValue(List<Long> fiveSamples) {
        long min = Long.MAX_VALUE;
        for (Long value : fiveSamples) {
            min = (value < min) ? value : min;
        }
        return min;
    }

    private List<SpeedTestResult.SpeedTestColumn> latencyKeys(String suffix) {
        List<SpeedTestResult.SpeedTestColumn> latencyKeys = new ArrayList<>();
        for (int i = 0; i < 5; i++) {
            // Builds the names SP_HTTP_LAT_0_<suffix> through SP_HTTP_LAT_4_<suffix>; valueOf
            // throws IllegalArgumentException if any of them is not a SpeedTestColumn constant.
            latencyKeys.add(SpeedTestResult.SpeedTestColumn.valueOf("SP_HTTP_LAT_" + i + "_" + suffix));
        }
        return latencyKeys;
    }

    private static String readString(Cursor cursor, ColumnKey key) {
        return cursor.getString(cursor.getColumnIndex(key.getName()));
    }

    private static int readInt(Cursor cursor, ColumnKey key) {
        return cursor.getInt(cursor.getColumnIndex(key.getName()));
    }

    private static double readDouble(Cursor cursor, ColumnKey key) {
        return cursor.getDouble(cursor.getColumnIndex(key.getName()));
    }

    private static long readLong(Cursor cursor, ColumnKey key) {
        return cursor.getLong(cursor.getColumnIndex(key.getName()));
    }

    /**
     * Updates the field and the database row together, so it needs the row id set by the Cursor
     * constructor; the no-argument constructor leaves rowId at 0.
     */
    public void setUserChosenName(String name) {
        userChosenName = name;
        SpeedDatabase.getInstance().updateName(rowId, name);
    }

    public int getRowId() {
        return rowId;
    }

    /**
     * A non-empty user-chosen name wins. Otherwise connectionType 1 shows the SSID or an empty
     * string, and 0 shows the mobile label resource. Any other value shows the network name if it
     * is non-empty, else the SSID, which may be null.
     */
    public String getDisplayName() {
        String result;
        if (userChosenName != null && !userChosenName.isEmpty()) {
            result = userChosenName;
        } else {
            if (connectionType == 1) {
                result = wifiSsid != null ? wifiSsid : "";
            } else if (connectionType == 0) {
                result = Application.getInstance().getString(R.string.mobile_label);
            } else {
                result = (networkName != null) && !networkName.isEmpty() ? networkName : wifiSsid;
            }
        }
        return result;
    }

    public long getTime() {
        return time;
    }

    public double getLatitude() {
        return latitude;
    }

    public double getLongitude() {
        return longitude;
    }

    public int getConnectionType() {
        return connectionType;
    }

    public long getMedianLatency() {
        return medianLatency;
    }

    public long getDownloadSpeed() {
        return downloadSpeed;
    }


    public long getDownloadBytes() {
        // Multiplies by 10 as a long, then divides by 8 in float and rounds, e.g. a rate of 801
        // gives 8010 / 8 = 1001.25, returned as 1001.
        return Math.round(getDownloadRate() * 10L / 8f);
    }

    public long getUploadBytes() {
        return Math.round(getUploadRate() * 10L / 8f);
    }

    public String getWifiIp() {
        return wifiIp;
    }

    public String getPublicIp() {
        return publicIp;
    }

    public long getUploadSpeed() {
        return uploadSpeed;
    }

    /**
     * The latency and rate getters return the stored values under the names that ResultMonitor
     * passes to the rating code.
     */
    public long getLatency() {
        return getMedianLatency();
    }

    public long getDownloadRate() {
        return getDownloadSpeed();
    }

    public long getUploadRate() {
        return getUploadSpeed();
    }
}
