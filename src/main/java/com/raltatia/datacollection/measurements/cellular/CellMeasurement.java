package com.raltatia.datacollection.measurements.cellular;

import android.annotation.TargetApi;
import android.content.ContentValues;
import android.telephony.CellIdentityCdma;
import android.telephony.CellIdentityGsm;
import android.telephony.CellIdentityLte;
import android.telephony.CellIdentityWcdma;
import android.telephony.CellInfo;
import android.telephony.CellInfoCdma;
import android.telephony.CellInfoGsm;
import android.telephony.CellInfoLte;
import android.telephony.CellInfoWcdma;
import android.telephony.NeighboringCellInfo;

import com.raltatia.datacollection.measurements.MeasurementManager.ExtraKeyProvider;
import com.raltatia.datacollection.measurements.MeasurementRequest;
import com.raltatia.datacollection.measurements.base.ContentValuesWriter;
import com.raltatia.datacollection.measurements.base.MeasurementResult;
import com.raltatia.datacollection.schedules.Scheduler.ScheduleEvent;
import com.raltatia.datacollection.utils.ColumnKey;
import com.raltatia.datacollection.utils.DataUtils;

/**
 * One cell of a cell scan, serving or neighbouring: its identity and signal, as the phone
 * reports it through CellInfo (or NeighboringCellInfo before API 23).
 */
public class CellMeasurement implements MeasurementResult, ContentValuesWriter {

    private final String networkOperator;
    private String cellType;
    private Boolean registered;
    private Integer cid;
    private Integer lac;
    private Integer mcc;
    private Integer mnc;
    private Integer psc;
    private Integer dbm;

    public CellMeasurement(MeasurementRequest request, NeighboringCellInfo info, String networkOperator) {
        this.networkOperator = networkOperator;
        // A neighbouring cell is never the registered one; its mcc and mnc stay null.
        cellType = "NEIGHBOURING";
        registered = false;
        cid = info.getCid();
        lac = info.getLac();
        psc = info.getPsc();
        // The neighbouring list reports an RSSI in ASU: dBm = 2 * asu - 113.
        dbm = 2 * info.getRssi() - 113;
    }

    /**
     * CellInfoWcdma and CellIdentityWcdma need API 18, the highest level that this constructor
     * uses.
     */
    @TargetApi(18)
    public CellMeasurement(MeasurementRequest request, CellInfo info, String networkOperator) {
        this.networkOperator = networkOperator;
        registered = info.isRegistered();
        if (info instanceof CellInfoLte) {
            CellIdentityLte identity = ((CellInfoLte) info).getCellIdentity();
            cellType = "LTE";
            // LTE has no LAC or PSC, so the TAC fills the lac column and the PCI fills the psc
            // column.
            setIdentity(identity.getCi(), identity.getTac(), identity.getMcc(), identity.getMnc(), identity.getPci());
            dbm = ((CellInfoLte) info).getCellSignalStrength().getDbm();
        } else if (info instanceof CellInfoWcdma) {
            CellIdentityWcdma identity = ((CellInfoWcdma) info).getCellIdentity();
            cellType = "WCDMA";
            setIdentity(identity.getCid(), identity.getLac(), identity.getMcc(), identity.getMnc(), identity.getPsc());
            dbm = ((CellInfoWcdma) info).getCellSignalStrength().getDbm();
        } else if (info instanceof CellInfoGsm) {
            CellIdentityGsm identity = ((CellInfoGsm) info).getCellIdentity();
            cellType = "GSM";
            // GSM has no scrambling code, so psc stays null.
            setIdentity(identity.getCid(), identity.getLac(), identity.getMcc(), identity.getMnc(), null);
            dbm = ((CellInfoGsm) info).getCellSignalStrength().getDbm();
        } else if (info instanceof CellInfoCdma) {
            CellIdentityCdma identity = ((CellInfoCdma) info).getCellIdentity();
            cellType = "CDMA";
            // CDMA has no MCC or MNC; the base station id fills cid and the network id fills lac.
            setIdentity(identity.getBasestationId(), identity.getNetworkId(), null, null, null);
            dbm = ((CellInfoCdma) info).getCellSignalStrength().getDbm();
        } else {
            // Other CellInfo kinds keep only their class name and registration; identity and dBm
            // stay null.
            cellType = info.getClass().getSimpleName();
        }
    }

    /**
     * cid and lac always get a value here; mcc, mnc and psc may be null for radio types that lack
     * them.
     */
    private void setIdentity(int cid, int lac, Integer mcc, Integer mnc, Integer psc) {
        this.cid = cid;
        this.lac = lac;
        this.mcc = mcc;
        this.mnc = mnc;
        this.psc = psc;
    }

    @Override
    public ContentValues fillValues(ContentValues values) {
        // Every CellColumn is passed to putValue, null values included.
        for (CellColumn column : CellColumn.values()) {
            DataUtils.putValue(values, column.getName(), getValue(column));
        }
        return values;
    }

    @Override
    public ContentValues fillValuesWithSuffix(ContentValues values, ExtraKeyProvider provider) {
        for (CellColumn column : CellColumn.values()) {
            // The suffix lets cells from several SIMs share one row under distinct column names.
            DataUtils.putValue(values, column.getName() + provider.getSuffix(), getValue(column));
        }
        return values;
    }

    @Override
    public ScheduleEvent getSchedule() {
        // A cell marks no schedule event.
        return ScheduleEvent.EMPTY;
    }

    private Object getValue(CellColumn column) {
        switch (column) {
            case SCAN_NETWORK_OPERATOR:
                return networkOperator;
            case SCAN_CELL_TYPE:
                return cellType;
            case SCAN_REGISTERED:
                return registered;
            case SCAN_CID:
                return cid;
            case SCAN_LAC:
                return lac;
            case SCAN_MCC:
                return mcc;
            case SCAN_MNC:
                return mnc;
            case SCAN_PSC:
                return psc;
            case SCAN_DBM:
                return dbm;
            default:
                return null;
        }
    }

    /**
     * The column names are the constant names, so renaming a constant renames its stored column.
     */
    public enum CellColumn implements ColumnKey {
        SCAN_NETWORK_OPERATOR(String.class),
        SCAN_CELL_TYPE(String.class),
        SCAN_REGISTERED(Boolean.class),
        SCAN_CID(Integer.class),
        SCAN_LAC(Integer.class),
        SCAN_MCC(Integer.class),
        SCAN_MNC(Integer.class),
        SCAN_PSC(Integer.class),
        SCAN_DBM(Integer.class);

        final Class type;

        CellColumn(Class type) {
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
