/*
 * Holds the result of a public IP address lookup and writes it into ContentValues under the single
 * PUBLIC_IP column, optionally with a provider suffix. PublicIpMeasurement's background thread
 * fills instances through setPublicIp. setPublicIp also copies the address into the lazily created
 * shared instance from getInstance, so the latest address can be read there too. The static
 * helpers pass the enum to DataUtils for column and upgrade SQL.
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

public class PublicIpData implements MeasurementResult, ContentValuesWriter {

    /**
     * Null until set, and set to null when the response did not parse as an address.
     */
    private String publicIp;
    private String timestamp;
    private static PublicIpData instance;


    public void setPublicIp(String publicIp) {
        this.publicIp = publicIp;
        // Keeps the shared instance in step with the latest address set on any PublicIpData.
        getInstance().publicIp = publicIp;
    }

    public void setTimestamp(String timestamp){
        this.timestamp = timestamp;
    }

    @Override
    public ContentValues fillValues(ContentValues contentValues) {
        for (ColumnKey c : PublicIpColumn.values()){
            DataUtils.putValue(contentValues, c.getName(), getValue(c));
        }
        return contentValues;
    }

    @Override
    public ContentValues fillValuesWithSuffix(ContentValues contentValues, ExtraKeyProvider provider) {
        for (ColumnKey c : PublicIpColumn.values()){
            // The suffix goes after the column name, for example "PUBLIC_IP" followed by the
            // suffix.
            DataUtils.putValue(contentValues, c.getName()+provider.getSuffix(), getValue(c));
        }
        return contentValues;
    }

    @Override
    public Scheduler.ScheduleEvent getSchedule() {
        return Scheduler.ScheduleEvent.EMPTY;
    }

    public static List<String> createTableSql(int oldVersion, int newVersion, String table, DataUtils.ColumnSpec columnSpec){
        return DataUtils.buildUpgrade(newVersion, oldVersion, table, PublicIpColumn.values(), columnSpec);
    }

    public static String columnsSql(DataUtils.ColumnSpec columnSpec) {
        return DataUtils.buildColumns(PublicIpColumn.values(), columnSpec);
    }

    private Object getValue(ColumnKey c) {
        // PUBLIC_IP is the only column, so every value written comes from publicIp.
        return (c== PublicIpColumn.PUBLIC_IP)? publicIp : null;
    }

    public static PublicIpData getInstance() {
        if(instance==null){
            instance = new PublicIpData();
        }
        return instance;
    }

    public enum PublicIpColumn implements ColumnKey {
        /**
         * Version 3006000, stored as text.
         */
        PUBLIC_IP(3006000, String.class);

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

        PublicIpColumn(int version, Class type) {
            this.type = type;
            this.version = version;
        }
    }


}
