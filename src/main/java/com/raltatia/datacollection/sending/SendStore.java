package com.raltatia.datacollection.sending;

import android.content.ContentValues;
import android.content.SharedPreferences;

import com.raltatia.datacollection.App;
import com.raltatia.datacollection.measurements.storage.MeasurementDatabase;
import com.raltatia.datacollection.utils.PreferenceHelper;

/**
 * What the uploads remember: the last send time and the last daily send time of each send
 * policy (in the library's preferences), and the stats of each batch (in the library's
 * database, table UPLOAD_STATS).
 */
public class SendStore {

    /**
     * Package-private, so classes of this package can name the table that record() creates.
     */
    static final String STATS_TABLE = "UPLOAD_STATS";
    private static SendStore instance;

    public static synchronized SendStore getInstance() {
        if (instance == null) {
            instance = new SendStore();
        }
        return instance;
    }

    private static SharedPreferences preferences() {
        return PreferenceHelper.getPreferences(App.context);
    }

    public long getLastSendTime(SendSingleDb.SendPolicy policy) {
        // The keys append the policy's string form, so renaming a policy loses its stored times; 0
        // means this policy has never sent.
        return preferences().getLong("last_send_" + policy, 0);
    }

    public long getLastDailySendTime(SendSingleDb.SendPolicy policy) {
        return preferences().getLong("last_daily_send_" + policy, 0);
    }

    public void clearDailySendTime(SendSingleDb.SendPolicy policy) {
        preferences().edit().remove("last_daily_send_" + policy).apply();
    }

    void saveSendTime(SendSingleDb.SendPolicy policy, long time) {
        SharedPreferences.Editor editor = preferences().edit().putLong("last_send_" + policy, time);
        // Only DAILY also moves the daily send time; the other policies leave it as it was.
        if (policy == SendSingleDb.SendPolicy.DAILY) {
            editor.putLong("last_daily_send_" + policy, time);
        }
        // apply() writes to disk in the background, but the in-memory preferences already hold the
        // new values, so a read that follows sees them.
        editor.apply();
    }

    /**
     * The stats of one upload batch: what was sent, how the server answered, and which rows.
     */
    public static class UploadStats {
        private final ContentValues values = new ContentValues();
        private SendSingleDb.SendPolicy policy;
        private long startTime;
        /**
         * -1 means no row id has been noted yet; noteRowId relies on this, so an id of -1 would be
         * taken for none.
         */
        private long firstId = -1;
        private long lastId = -1;

        public void setPolicy(SendSingleDb.SendPolicy policy) {
            this.policy = policy;
            // String.valueOf turns a null policy into the text "null" instead of failing.
            values.put("POLICY", String.valueOf(policy));
        }

        public void setStartTime(long startTime) {
            this.startTime = startTime;
            values.put("START_TIME", startTime);
        }

        public void setTable(String table) {
            values.put("TABLE_NAME", table);
        }

        public void setBytes(long bytes) {
            values.put("BYTES", bytes);
        }

        public void setRowCount(int rowCount) {
            values.put("ROW_COUNT", rowCount);
        }

        public void setResponseCode(int responseCode) {
            values.put("RESPONSE_CODE", responseCode);
        }

        public void setDuration(long duration) {
            values.put("DURATION", duration);
        }

        public void setRowsUploaded(int rowsUploaded) {
            values.put("ROWS_UPLOADED", rowsUploaded);
        }

        /** Notes a written row: the first one noted and the latest one bound the batch. */
        public void noteRowId(long id) {
            if (firstId == -1) {
                firstId = id;
            }
            lastId = id;
        }

        public long getFirstId() {
            return firstId;
        }

        public long getLastId() {
            return lastId;
        }

        /** Stores these stats as a row of UPLOAD_STATS, and the batch's start as the send time. */
        public void record() {
            values.put("FIRST_ID", firstId);
            values.put("LAST_ID", lastId);
            // This runs on every record; IF NOT EXISTS makes repeat calls do nothing. These
            // columns must match the keys put into values, or the insert fails.
            MeasurementDatabase.getInstance().getDatabase().execSQL("CREATE TABLE IF NOT EXISTS " + STATS_TABLE
                    + " (_id INTEGER PRIMARY KEY AUTOINCREMENT, POLICY TEXT, START_TIME INTEGER, TABLE_NAME TEXT,"
                    + " BYTES INTEGER, ROW_COUNT INTEGER, RESPONSE_CODE INTEGER, DURATION INTEGER,"
                    + " ROWS_UPLOADED INTEGER, FIRST_ID INTEGER, LAST_ID INTEGER)");
            MeasurementDatabase.getInstance().getDatabase().insert(STATS_TABLE, null, values);
            // A batch without a policy is still stored but moves no send time. The send time saved
            // is the batch's start, not its end.
            if (policy != null) {
                getInstance().saveSendTime(policy, startTime);
            }
        }
    }
}
