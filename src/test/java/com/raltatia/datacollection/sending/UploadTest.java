package com.raltatia.datacollection.sending;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.database.Cursor;
import android.database.MatrixCursor;

import com.fasterxml.jackson.core.JsonFactory;
import com.fasterxml.jackson.core.JsonGenerator;
import com.raltatia.datacollection.LibraryTestSupport;
import com.raltatia.datacollection.measurements.MeasurementManager.MeasurementType;
import com.raltatia.datacollection.measurements.storage.MeasurementDatabase;
import com.raltatia.datacollection.measurements.storage.UploadSession;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.StringWriter;

/**
 * The rules that the daily upload rests on: its send window, the JSON of its rows, and what it
 * remembers between runs.
 */
@RunWith(RobolectricTestRunner.class)
public class UploadTest {

    private static final long HOUR = 3600000L;
    /**
     * 86,400,000 ms.
     */
    private static final long DAY = 24 * HOUR;

    @Test
    public void theNextSendIsTheNextLocalMidnight() {
        // East of UTC (+1 h): from 12:00 UTC on day 1, local midnight is 23:00 UTC.
        assertEquals(2 * DAY - HOUR, DailySendScheduler.nextSendTime(DAY + 12 * HOUR, HOUR));
        // West of UTC (-5 h): from 03:00 UTC it is still the evening before, so midnight comes at
        // 05:00 UTC, two hours later.
        assertEquals(5 * HOUR, DailySendScheduler.nextSendTime(3 * HOUR, -5 * HOUR));
        // Right at local midnight it is that midnight; a moment later it is the next one.
        assertEquals(DAY - HOUR, DailySendScheduler.nextSendTime(DAY - HOUR, HOUR));
        assertEquals(2 * DAY - HOUR, DailySendScheduler.nextSendTime(DAY - HOUR + 1, HOUR));
    }

    @Test
    public void theSendWindowIsBetweenItsOffsets() {
        // Every case sits hours away from a window edge, so the few ms that pass after reading the
        // clock cannot change any result.
        long now = System.currentTimeMillis();
        // The offsets count from the last send: 3 h after it lies between 2 h and 18 h, while 1 h
        // and 20 h do not.
        assertTrue(SendScheduler.isInSendWindow(now - 3 * HOUR, 2 * HOUR, 18 * HOUR));
        assertFalse(SendScheduler.isInSendWindow(now - HOUR, 2 * HOUR, 18 * HOUR));
        assertFalse(SendScheduler.isInSendWindow(now - 20 * HOUR, 2 * HOUR, 18 * HOUR));
        // A missed window opens again each day: with the last send three days ago, inside that
        // day's window, then outside it.
        assertTrue(SendScheduler.isInSendWindow(now - 3 * DAY - 3 * HOUR, 2 * HOUR, 18 * HOUR));
        assertFalse(SendScheduler.isInSendWindow(now - 3 * DAY - 20 * HOUR, 2 * HOUR, 18 * HOUR));
    }

    @Test
    public void eachMeasurementTypeHasItsOwnUploadUrl() {
        // The path ends with the type's name in lower case.
        assertEquals("http://localhost:8080/upload/cell_scan", SendScheduler.getUrl(MeasurementType.CELL_SCAN));
    }

    @Test
    public void rowsAreWrittenByColumnTypeAndBoundedByTheirIds() throws Exception {
        // There is one column of each kind the writer handles: a long id, an int, a double, a
        // string, and a null in the second row.
        MatrixCursor cursor = new MatrixCursor(new String[]{"_id", "BT_LEVEL", "PRESSURE", "BT_TECH"});
        cursor.addRow(new Object[]{4L, 45, 1013.5, "Li-ion"});
        cursor.addRow(new Object[]{7L, null, 990.25, "a \"b\""});
        SendStore.UploadStats stats = new SendStore.UploadStats();
        StringWriter json = new StringWriter();
        JsonGenerator generator = new JsonFactory().createGenerator(json);
        // writeRows writes a "rows" field, so the caller must open an object first and close it
        // afterwards.
        generator.writeStartObject();
        RowWriter.writeRows(generator, cursor, stats, new UploadSession());
        generator.writeEndObject();
        generator.close();
        // A null cell is written as JSON null, quotes inside strings are escaped, and doubles keep
        // their fraction.
        assertEquals("{\"rows\":[{\"_id\":4,\"BT_LEVEL\":45,\"PRESSURE\":1013.5,\"BT_TECH\":\"Li-ion\"},"
                + "{\"_id\":7,\"BT_LEVEL\":null,\"PRESSURE\":990.25,\"BT_TECH\":\"a \\\"b\\\"\"}]}", json.toString());
        // The stats keep the _id of the first and the last row written.
        assertEquals(4, stats.getFirstId());
        assertEquals(7, stats.getLastId());
    }

    @Test
    public void sendTimesAndStatsAreKeptAcrossInstances() {
        SendStore.UploadStats stats = new SendStore.UploadStats();
        stats.setPolicy(SendSingleDb.SendPolicy.DAILY);
        stats.setStartTime(123456L);
        stats.setTable("BATTERY");
        stats.setResponseCode(200);
        stats.noteRowId(1);
        // Noting 1 and then 9 gives a first id of 1 and a last id of 9.
        stats.noteRowId(9);
        // record() stores both the send times and a row in UPLOAD_STATS.
        stats.record();

        // Dropping the singleton makes getInstance read back from storage, so the values asserted
        // below must have been persisted.
        LibraryTestSupport.clear(SendStore.class, "instance");
        SendStore store = SendStore.getInstance();
        assertEquals(123456L, store.getLastSendTime(SendSingleDb.SendPolicy.DAILY));
        assertEquals(123456L, store.getLastDailySendTime(SendSingleDb.SendPolicy.DAILY));
        // A policy that has never sent reads as 0.
        assertEquals(0L, store.getLastSendTime(SendSingleDb.SendPolicy.STANDARD));
        store.clearDailySendTime(SendSingleDb.SendPolicy.DAILY);
        assertEquals(0L, store.getLastDailySendTime(SendSingleDb.SendPolicy.DAILY));

        Cursor rows = MeasurementDatabase.getInstance().getDatabase().rawQuery(
                "select TABLE_NAME, RESPONSE_CODE, FIRST_ID, LAST_ID from UPLOAD_STATS", null);
        rows.moveToFirst();
        assertEquals("BATTERY", rows.getString(0));
        assertEquals(200, rows.getInt(1));
        assertEquals(1, rows.getInt(2));
        assertEquals(9, rows.getInt(3));
        rows.close();
    }
}
