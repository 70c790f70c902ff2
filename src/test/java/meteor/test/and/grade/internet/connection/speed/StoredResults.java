package meteor.test.and.grade.internet.connection.speed;

import android.content.ContentValues;
import android.database.MatrixCursor;

import meteor.test.and.grade.internet.connection.speed.database.SpeedDatabase;
import meteor.test.and.grade.internet.connection.speed.results.TestResult;

/**
 * Speed test results with chosen values, as TestResult reads them from the speed table.
 */
public class StoredResults {

    /**
     * Column names as TestResult reads them. The row in result() gives its values in this same
     * order, 22 in all.
     */
    private static final String[] COLUMNS = {"_id", "KEY_USER_CHOSEN_NAME", "TIME", "LATITUDE", "LONGITUDE",
            "NETWORK_CONNECTION_TYPE", "NETWORK_TYPE", "NETWORK_TYPE_INT", "NETWORK_NAME", "NETWORK_NAME_SIM",
            "SP_DL_SPEED_TRIMMED", "SP_UL_MONITOR_TYPE", "SP_UL_SPEED_TRIMMED", "SP_UL_SPEED_TRIMMED_BUFF",
            "PUBLIC_IP", "WF_SSID", "WF_IP", "SP_HTTP_LAT_0_MEDIAN", "SP_HTTP_LAT_1_MEDIAN",
            "SP_HTTP_LAT_2_MEDIAN", "SP_HTTP_LAT_3_MEDIAN", "SP_HTTP_LAT_4_MEDIAN"};

    /** A Wi-Fi result "home" with these speeds (kbit/s) and latency (ms), not stored. */
    public static TestResult result(long latency, long download, long upload) {
        MatrixCursor cursor = new MatrixCursor(COLUMNS);
        // The user-chosen name is null. The upload value fills both the trimmed and buffered
        // columns, and latency fills all five medians.
        cursor.addRow(new Object[]{1, null, System.currentTimeMillis(), 52.5, 13.4, 1, "LTE", 13, "Net", "Net",
                download, 1, upload, upload, "203.0.113.7", "home", 0, latency, latency, latency, latency, latency});
        // A new MatrixCursor sits before its first row. TestResult reads the current row, so it
        // must be moved first.
        cursor.moveToFirst();
        return new TestResult(cursor);
    }

    /** Stores a result like result() does, at the given time and place; returns its row id. */
    public static long store(long time, double latitude, double longitude, long latency, long download, long upload) {
        // Only these columns are set; the rest are left to the table. insert returns -1 when the
        // row cannot be stored.
        ContentValues row = new ContentValues();
        row.put("TIME", time);
        row.put("LATITUDE", latitude);
        row.put("LONGITUDE", longitude);
        row.put("NETWORK_CONNECTION_TYPE", 1);
        row.put("WF_SSID", "home");
        row.put("SP_DL_SPEED_TRIMMED", download);
        row.put("SP_UL_MONITOR_TYPE", 1);
        row.put("SP_UL_SPEED_TRIMMED", upload);
        // The same latency goes into medians 0 to 4.
        for (int i = 0; i < 5; i++) {
            row.put("SP_HTTP_LAT_" + i + "_MEDIAN", latency);
        }
        return SpeedDatabase.getInstance().getDatabase().insert("speed", null, row);
    }
}
