/*
 * Gathers one snapshot of the phone's cellular state and turns it into a row of named column
 * values. The constructor reads general telephony values, two system settings and the legacy cell
 * location once. readCellInfo then walks a list of CellInfo entries and fills per-technology
 * fields for CDMA, GSM, LTE and WCDMA, each behind a populated flag. getValue maps every CellField
 * constant to its field and returns null for a technology that was never filled. fillValues and
 * fillValuesWithSuffix copy those values into ContentValues, and the static helpers hand the
 * CellField list to DataUtils to build column and upgrade SQL.
 */
package com.raltatia.datacollection.measurements.cellular;

import android.annotation.TargetApi;
import android.content.ContentValues;
import android.os.Build;
import android.provider.Settings;
import android.telephony.CellIdentityCdma;
import android.telephony.CellIdentityGsm;
import android.telephony.CellIdentityLte;
import android.telephony.CellIdentityWcdma;
import android.telephony.CellInfo;
import android.telephony.CellInfoCdma;
import android.telephony.CellInfoGsm;
import android.telephony.CellInfoLte;
import android.telephony.CellInfoWcdma;
import android.telephony.CellLocation;
import android.telephony.CellSignalStrengthCdma;
import android.telephony.CellSignalStrengthGsm;
import android.telephony.CellSignalStrengthLte;
import android.telephony.CellSignalStrengthWcdma;
import android.telephony.SubscriptionInfo;
import android.telephony.TelephonyManager;
import android.telephony.cdma.CdmaCellLocation;
import android.telephony.gsm.GsmCellLocation;

import com.raltatia.datacollection.App;
import com.raltatia.datacollection.measurements.MeasurementManager.ExtraKeyProvider;
import com.raltatia.datacollection.measurements.base.ContentValuesWriter;
import com.raltatia.datacollection.measurements.base.MeasurementResult;
import com.raltatia.datacollection.schedules.Scheduler.ScheduleEvent;
import com.raltatia.datacollection.utils.ColumnKey;
import com.raltatia.datacollection.utils.DataUtils;
import com.raltatia.datacollection.utils.DeviceUtils;
import com.raltatia.datacollection.utils.Logger;
import com.raltatia.datacollection.utils.NetworkUtils;
import com.raltatia.datacollection.utils.SubscriptionUtils;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.List;

/**
 * Instances are single-use snapshots: the general fields are final and fixed at construction, and
 * no flag set by readCellInfo is ever reset, so a second readCellInfo call merges into the
 * existing values rather than starting over.
 */
public class CellDataCollector
        implements MeasurementResult, ContentValuesWriter {

    private static final String LOG_TAG = CellDataCollector.class.getSimpleName();

    //Cell location info
    private boolean ciPopulated;

    /**
     * Set by either the legacy CdmaCellLocation in the constructor or a registered CellInfoCdma in
     * readCellInfo, whichever runs last providing the values.
     */
    private boolean cdmaPopulated;
    private int cdmaLat;
    private int cdmaLng;
    private int cdmaNetId;
    private int cdmaSysId;
    private int cdmaBsid;

    //CellSignalStrength info
    private boolean isCdma;
    private int csCdmaAsu;
    private int csCdmaDbm;
    private int csCdmaEcio;
    private int csCdmaLevel;
    private int csEvdoDbm;
    private int csEvdoEcio;
    private int csEvdoLevel;
    private int csEvdoSnr;

    /**
     * Gates only GSM_CID and GSM_LAC; the legacy GsmCellLocation sets it, so those two columns can
     * be filled even when no GSM CellInfo was read and gsmPopulated stays false.
     */
    private boolean isGsm;
    /**
     * Set only by readCellInfo; gates the GSM MCC, MNC and signal columns, and below API 24 stops
     * later GSM entries from overwriting the first one stored.
     */
    private boolean gsmPopulated;
    private int gsmCid;
    private int gsmLac;
    private int gsmMcc;
    private int gsmMnc;
    /**
     * Boxed and left null unless readCellInfo runs on API 24 or later, so getValue returns it
     * without a flag check; gsmBsic, lteEarfcn and wcdmaUarfcn follow the same rule.
     */
    private Integer gsmArfcn;
    private Integer gsmBsic;
    private int csGsmAsu;
    private int gsmDbm;
    private int gsmLevel;

    /**
     * Below API 24, once true, makes readCellInfo skip every later LTE entry.
     */
    private boolean ltePopulated;
    private int lteCi;
    private int ltePci;
    private int lteTac;
    private int lteMnc;
    private int lteMcc;
    private Integer lteEarfcn;
    private int lteAsu;
    private int lteDbm;
    private int lteLevel;
    private int lteTimingAdvance;

    /**
     * Set only in readWcdmaCell.
     */
    private boolean wcdmaPopulated;
    private int wcdmaCid;
    private int wcdmaLac;
    private int wcdmaMcc;
    private int wcdmaMnc;
    private int wcdmaPsc;
    private Integer wcdmaUarfcn;
    private int wcdmaAsu;
    private int wcdmaDbm;
    private int wcdmaLevel;

    //General info
    private final int networkTypeInt;
    /**
     * Null when the reflective call in callIntMethod fails.
     */
    private final Integer voiceNetworkType;
    private final     int callState;
    private final     boolean networkRoaming;
    private final int dataState;
    private final     int dataActivity;
    private final     String networkId;
    private final String networkIdSim;
    private final     String networkName;
    private final String networkNameSim;
    /**
     * Null when the setting is found neither in Settings.Secure nor, on API 17 and later, in
     * Settings.Global.
     */
    private Integer preferredNetworkMode;
    /**
     * Stays null below API 21, so DATA_ENABLED is written as null on those devices.
     */
    private Boolean dataEnabled;

    /**
     * Kept for the subscription lookup in readCellInfo.
     */
    private TelephonyManager telephonyManager;

    /**
     * Stays null without location permission, so neither instanceof branch at the end of the
     * constructor matches.
     */
    private CellLocation cellLocation = null;

    /**
     * Captures the general values at construction time, so a later fillValues writes the state of
     * this moment, not of the moment it is filled.
     */
    public CellDataCollector(TelephonyManager telephonyManager) {
        this.telephonyManager = telephonyManager;

        if (DeviceUtils.hasLocationPermission()) {
            cellLocation = telephonyManager.getCellLocation();
        }

        networkTypeInt = telephonyManager.getNetworkType();
        // Looked up by name through reflection; any failure is logged and yields null rather than
        // an exception.
        voiceNetworkType = callIntMethod(telephonyManager, "getVoiceNetworkType");
        callState = telephonyManager.getCallState();
        networkRoaming = telephonyManager.isNetworkRoaming();
        dataState = telephonyManager.getDataState();
        dataActivity = telephonyManager.getDataActivity();
        networkId = telephonyManager.getNetworkOperator();
        networkIdSim = telephonyManager.getSimOperator();
        networkName = telephonyManager.getNetworkOperatorName();
        networkNameSim = telephonyManager.getSimOperatorName();

        try {
            // A missing Secure setting is logged and leaves null, which is what allows the Global
            // lookup below to run.
            preferredNetworkMode = android.provider.Settings.Secure.getInt(
                    App.context.getContentResolver(),
                    "preferred_network_mode");
        } catch (android.provider.Settings.SettingNotFoundException e) {
            Logger.logError(LOG_TAG, e);
            preferredNetworkMode = null;
        }

        // For API version >= 17
        if (preferredNetworkMode == null
                && Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            // Only reached when Secure gave no value; if Secure found one, Global is never read.
            try {
                preferredNetworkMode = android.provider.Settings.Global.getInt(
                        App.context.getContentResolver(),
                        "preferred_network_mode");
            } catch (android.provider.Settings.SettingNotFoundException e) {
                preferredNetworkMode = null;
                Logger.logError(LOG_TAG, e);
            }
        }

        // For API version >= 21
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // getInt with a default of 0 does not throw for a missing setting; the result is true
            // only for a stored 1, so an absent setting reads as disabled.
            dataEnabled = Settings.Global.getInt(
                    App.context.getContentResolver(),
                    "mobile_data",
                    0) == 1;
        }

        //Checks type of cell location from old method
        if (cellLocation instanceof CdmaCellLocation) {
            // cdmaPopulated gates only the location columns; the CDMA signal columns depend on
            // isCdma, which readCellInfo sets.
            cdmaPopulated = true;
            CdmaCellLocation cdmaLocation = (CdmaCellLocation) cellLocation;
            cdmaBsid = cdmaLocation.getBaseStationId();
            cdmaLat = cdmaLocation.getBaseStationLatitude();
            cdmaLng = cdmaLocation.getBaseStationLongitude();
            cdmaNetId = cdmaLocation.getNetworkId();
            cdmaSysId = cdmaLocation.getSystemId();
        } else if (cellLocation instanceof GsmCellLocation) {
            // Only isGsm is set here, not gsmPopulated, so a later GSM CellInfo still fills every
            // GSM field, including these two.
            isGsm = true;
            GsmCellLocation gsmLocation = (GsmCellLocation) cellLocation;
            gsmCid = gsmLocation.getCid();
            gsmLac = gsmLocation.getLac();
        }
    }

    /**
     * Picks one cell per technology in a fixed priority: a registered home LTE cell, else a
     * registered CDMA cell, else a registered home GSM cell, else a registered WCDMA cell on API
     * 18 and later; unregistered cells and foreign LTE or GSM cells are skipped. Below API 24 the
     * first match of a technology wins; from API 24 each match overwrites, so the last one wins.
     * cellInfos must not be null, since the for loop dereferences it; an empty list changes
     * nothing.
     */
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR1)
    public void readCellInfo(List<CellInfo> cellInfos) {
        // -1 marks an unknown operator; isForeignNetwork then treats every cell as home, so below
        // API 24 or without subscription info no cell is filtered by operator.
        int subscriptionMcc = -1, subscriptionMnc = -1;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            SubscriptionInfo subscriptionInfo =
                    SubscriptionUtils.getSubscriptionInfo(this.telephonyManager);

            if (subscriptionInfo != null) {
                subscriptionMcc = subscriptionInfo.getMcc();
                subscriptionMnc = subscriptionInfo.getMnc();
            }
        }

        for (CellInfo info : cellInfos) {
            // Set for any entry, registered or not, so CI_POPULATED is true for any non-empty list
            // even when no technology field was filled.
            ciPopulated = true;

            // We only care about the cell info for the SIM card on the network
            if (!(info instanceof CellInfoLte)
                    || !(info.isRegistered())
                    || isForeignNetwork(subscriptionMcc,
                                        subscriptionMnc,
                                        ((CellInfoLte) info).getCellIdentity()
                                                .getMcc(),
                                        ((CellInfoLte) info).getCellIdentity()
                                                .getMnc())) {
                // Reached for every entry that is not a usable LTE cell; CDMA cells are checked
                // for registration only, with no operator comparison.
                if (!(info instanceof CellInfoCdma)
                        || !(info.isRegistered())) {
                    // Anything failing the GSM test, including WCDMA entries, falls through to the
                    // WCDMA check below.
                    if (!(info instanceof CellInfoGsm)
                            || !(info.isRegistered())
                            || isForeignNetwork(
                                    subscriptionMcc,
                                    subscriptionMnc,
                                    ((CellInfoGsm) info).getCellIdentity().getMcc(),
                                    ((CellInfoGsm) info).getCellIdentity().getMnc())) {
                        // The API check matches readWcdmaCell's API 18 target; the WCDMA operator
                        // comparison happens inside readWcdmaCell.
                        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.JELLY_BEAN_MR1
                                && info instanceof CellInfoWcdma
                                && info.isRegistered()) {
                            readWcdmaCell((CellInfoWcdma) info,
                                          subscriptionMcc,
                                          subscriptionMnc);
                        }
                        continue;
                    } else if (!gsmPopulated
                            || Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                        CellIdentityGsm identity = ((CellInfoGsm) info).getCellIdentity();
                        // Overwrites the cid and lac taken from the legacy location.
                        gsmPopulated = true;
                        isGsm = true;
                        gsmCid = identity.getCid();
                        gsmLac = identity.getLac();
                        gsmMcc = identity.getMcc();
                        gsmMnc = identity.getMnc();

                        // ARFCN and BSIC are only read from API 24; below that the boxed fields
                        // keep null.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                            gsmArfcn = identity.getArfcn();
                            gsmBsic = identity.getBsic();
                        }
                        CellSignalStrengthGsm strength = ((CellInfoGsm) info)
                                .getCellSignalStrength();
                        csGsmAsu = strength.getAsuLevel();
                        gsmDbm = strength.getDbm();
                        gsmLevel = strength.getLevel();
                        continue;
                    } else {
                        // A GSM cell already stored below API 24 is ignored.
                        continue;
                    }
                } else if (!isCdma
                        || Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                    // Overwrites the legacy location values.
                    isCdma = true;
                    // Also sets the location flag, so the CellInfo values replace anything taken
                    // from the legacy CdmaCellLocation.
                    cdmaPopulated = true;
                    CellIdentityCdma identity = ((CellInfoCdma) info).getCellIdentity();
                    cdmaBsid = identity.getBasestationId();
                    cdmaSysId = identity.getSystemId();
                    cdmaNetId = identity.getNetworkId();
                    cdmaLat = identity.getLatitude();
                    cdmaLng = identity.getLongitude();
                    CellSignalStrengthCdma strength = ((CellInfoCdma) info)
                            .getCellSignalStrength();
                    csCdmaAsu = strength.getAsuLevel();
                    csCdmaDbm = strength.getCdmaDbm();
                    csCdmaEcio = strength.getCdmaEcio();
                    csCdmaLevel = strength.getCdmaLevel();
                    csEvdoDbm = strength.getEvdoDbm();
                    csEvdoEcio = strength.getEvdoEcio();
                    csEvdoLevel = strength.getEvdoLevel();
                    csEvdoSnr = strength.getEvdoSnr();
                } else {
                    // A CDMA cell already stored below API 24 is ignored.
                    continue;
                }
            } else if (ltePopulated
                    && Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
            } else {
                // Reached for a registered home LTE cell when none is stored yet or on API 24 and
                // later; the empty branch just above is what drops later LTE cells below API 24.
                ltePopulated = true;
                CellIdentityLte identity = ((CellInfoLte) info).getCellIdentity();
                lteCi = identity.getCi();
                ltePci = identity.getPci();
                lteTac = identity.getTac();
                lteMnc = identity.getMnc();
                lteMcc = identity.getMcc();

                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                    // EARFCN is only read from API 24; below that lteEarfcn keeps null.
                    lteEarfcn = identity.getEarfcn();
                }

                CellSignalStrengthLte strength = ((CellInfoLte) info).getCellSignalStrength();
                lteAsu = strength.getAsuLevel();
                lteDbm = strength.getDbm();
                lteLevel = strength.getLevel();
                lteTimingAdvance = strength.getTimingAdvance();
            }
        }
    }

    /**
     * Returns true when the subscription MCC/MNC is known and differs from the cell's MCC/MNC.
     */
    private boolean isForeignNetwork(int subMcc, int subMnc,
                                     int networkMcc, int networkMnc) {
        // Example: subscription 310/260 with a cell of 310/410 gives true, so that cell is
        // skipped; with subscription -1/-1 the result is false for any cell.
        return subMcc != -1
                && subMnc != -1
                && (subMcc != networkMcc || subMnc != networkMnc);
    }

    /**
     * The caller has already checked registration and API level; here the operator is compared,
     * and below API 24 only the first home WCDMA cell is stored while from API 24 each one
     * overwrites.
     */
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
    private void readWcdmaCell(CellInfoWcdma info, int subscriptionMcc, int subscriptionMnc) {
        CellIdentityWcdma identity = info.getCellIdentity();
        if (!isForeignNetwork(subscriptionMcc,
                              subscriptionMnc,
                              identity.getMcc(),
                              identity.getMnc())) {
            if (!wcdmaPopulated
                    || Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                wcdmaPopulated = true;
                wcdmaCid = identity.getCid();
                wcdmaLac = identity.getLac();
                wcdmaMcc = identity.getMcc();
                wcdmaMnc = identity.getMnc();
                wcdmaPsc = identity.getPsc();
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                    // UARFCN is only read from API 24; below that wcdmaUarfcn keeps null.
                    wcdmaUarfcn = identity.getUarfcn();
                }

                CellSignalStrengthWcdma strength = info.getCellSignalStrength();
                wcdmaAsu = strength.getAsuLevel();
                wcdmaDbm = strength.getDbm();
                wcdmaLevel = strength.getLevel();
            }
        }
    }

    /**
     * Writes one entry per CellField constant, keyed by the constant's name, with null for
     * unfilled technologies, and returns the same ContentValues it was given.
     */
    @Override
    public ContentValues fillValues(ContentValues values) {
        for (ColumnKey column : CellField.values()) {
            DataUtils.putValue(values, column.getName(), getValue(column));
        }
        return values;
    }

    /**
     * Like fillValues, but each key gets the provider's suffix appended, so LTE_CI becomes LTE_CI
     * followed by the suffix and the same column can appear once per suffix in one ContentValues.
     */
    @Override
    public ContentValues fillValuesWithSuffix(ContentValues values, ExtraKeyProvider provider) {
        for (ColumnKey column : CellField.values()) {
            DataUtils.putValue(values, column.getName() + provider.getSuffix(), getValue(column));
        }
        return values;
    }

    @Override
    public ScheduleEvent getSchedule() {
        // This collector has no schedule of its own.
        return ScheduleEvent.EMPTY;
    }

    /**
     * Each constant defines one column: its name is the constant name, so renaming a constant
     * renames the column, and it carries a value class and a version returned by getVersion.
     */
    public enum CellField implements ColumnKey {
        CI_POPULATED(
                3000000,
                Boolean.class),

        // CDMA
        CDMA_LAT(3000000,
                 Integer.class),
        CDMA_LNG(3000000,
                 Integer.class),
        CDMA_NET_ID(3000000,
                    Integer.class),
        CDMA_SYS_ID(3000000,
                    Integer.class),
        CDMA_BSID(3000000,
                  Integer.class),

        // CELL_SIGNAL_CDMA
        CS_CDMA_ASU(3000000,
                    Integer.class),
        CS_CDMA_DBM(3000000,
                    Integer.class),
        CS_CDMA_ECIO(3000000,
                     Integer.class),
        CS_CDMA_LEVEL(3000000,
                      Integer.class),
        CS_EVDO_DBM(3000000,
                    Integer.class),
        CS_EVDO_ECIO(3000000,
                     Integer.class),
        CS_EVDO_LEVEL(3000000,
                      Integer.class),
        CS_EVDO_SNR(3000000,
                    Integer.class),

        // GSM
        GSM_CID(3000000,
                Integer.class),
        GSM_LAC(3000000,
                Integer.class),
        GSM_MCC(3000000,
                Integer.class),
        GSM_MNC(3000000,
                Integer.class),
        GSM_ARFCN(3016000,
                  Integer.class),
        GSM_BSIC(3016000,
                 Integer.class),

        // GSM SIGNAL STRENGTH
        CS_GSM_ASU(3000000,
                   Integer.class),
        CS_GSM_DBM(3000000,
                   Integer.class),
        CS_GSM_LEVEL(3000000,
                     Integer.class),

        // LTE
        LTE_CI(3000000,
               Integer.class),
        LTE_MCC(3000000,
                Integer.class),
        LTE_MNC(3000000,
                Integer.class),
        LTE_PCI(3000000,
                Integer.class),
        LTE_TAC(3000000,
                Integer.class),
        LTE_EARFCN(3016000,
                   Integer.class),

        // LTE_SIGNAL_STRENGTH
        CS_LTE_ASU(3000000,
                   Integer.class),
        CS_LTE_DBM(3000000,
                   Integer.class),
        CS_LTE_LEVEL(3000000,
                     Integer.class),
        CS_LTE_TIMING_ADVANCE(3000000,
                              Integer.class),

        // WCDMA
        WCDMA_CID(3000000,
                  Integer.class),
        WCDMA_LAC(3000000,
                  Integer.class),
        WCDMA_MCC(3000000,
                  Integer.class),
        WCDMA_MNC(3000000,
                  Integer.class),
        WCDMA_PSC(3000000,
                  Integer.class),
        WCDMA_UARFCN(3016000,
                     Integer.class),

        // WCDMA SIGNAL STRENGTH
        CS_WCDMA_ASU(3000000,
                     Integer.class),
        CS_WCDMA_DBM(3000000,
                     Integer.class),
        CS_WCDMA_LEVEL(3000000,
                       Integer.class),

        // GENERAL
        NETWORK_TYPE_INT(3000000,
                         Integer.class),
        NETWORK_TYPE(3000000,
                     String.class),
        CALL_STATE(3000000,
                   Integer.class),
        DATA_ENABLED(4038,
                     Boolean.class),
        DATA_STATE(3000000,
                   Integer.class),
        DATA_ACTIVITY(3000000,
                      Integer.class),
        IS_NETWORK_ROAMING(3000000,
                           Integer.class),
        NETWORK_ID(3000000,
                   String.class),
        NETWORK_ID_SIM(3000000,
                       String.class),
        NETWORK_NAME(3000000,
                     String.class),
        NETWORK_NAME_SIM(3000000,
                         String.class),
        PREFERRED_NETWORK_MODE(3012000,
                               Integer.class),
        VOICE_NETWORK_TYPE_INT(3014000,
                               Integer.class);

        /**
         * Returned by getVersion and passed with each column to the DataUtils builders.
         */
        final int minVersion;
        final Class valueType;

        CellField(int minVersion, Class valueType) {
            this.minVersion = minVersion;
            this.valueType = valueType;
        }

        @Override
        public String getName() {
            return this.name();
        }

        @Override
        public Class getType() {
            return valueType;
        }

        @Override
        public int getVersion() {
            return minVersion;
        }
    }

    /**
     * Passes every CellField together with both versions, the table and the spec to
     * DataUtils.buildUpgrade; the statements returned come from that helper.
     */
    public static List<String> upgradeSql(int newVersion,
                                          int oldVersion,
                                          String table,
                                          DataUtils.ColumnSpec spec) {
        return DataUtils.buildUpgrade(newVersion,
                               oldVersion,
                               table,
                               CellField.values(),
                               spec);
    }

    /**
     * Builds the column list for every CellField through DataUtils.buildColumns.
     */
    public static String columnsSql(DataUtils.ColumnSpec spec) {
        return DataUtils.buildColumns(CellField.values(), spec);
    }

    /**
     * Casts to CellField, so any other ColumnKey implementation throws ClassCastException and a
     * null column throws NullPointerException at the switch. Per-technology columns return null
     * unless their flag is set; general columns return the constructor's captured values directly.
     */
    public Object getValue(ColumnKey column) {
        switch ((CellField) column) {
            case CI_POPULATED:
                return ciPopulated;
            case CDMA_BSID:
                return cdmaPopulated ? cdmaBsid : null;
            case CDMA_LAT:
                return cdmaPopulated ? cdmaLat : null;
            case CDMA_LNG:
                return cdmaPopulated ? cdmaLng : null;
            case CDMA_NET_ID:
                return cdmaPopulated ? cdmaNetId : null;
            case CDMA_SYS_ID:
                return cdmaPopulated ? cdmaSysId : null;
            case CS_CDMA_ASU:
                return isCdma ? csCdmaAsu : null;
            case CS_CDMA_DBM:
                return isCdma ? csCdmaDbm : null;
            case CS_CDMA_ECIO:
                return isCdma ? csCdmaEcio : null;
            case CS_CDMA_LEVEL:
                return isCdma ? csCdmaLevel : null;
            case CS_EVDO_DBM:
                return isCdma ? csEvdoDbm : null;
            case CS_EVDO_ECIO:
                return isCdma ? csEvdoEcio : null;
            case CS_EVDO_LEVEL:
                return isCdma ? csEvdoLevel : null;
            case CS_EVDO_SNR:
                return isCdma ? csEvdoSnr : null;
            case GSM_CID:
                // Gated by isGsm rather than gsmPopulated, so the legacy cid and lac appear even
                // without a GSM CellInfo.
                return isGsm ? gsmCid : null;
            case GSM_LAC:
                return isGsm ? gsmLac : null;
            case GSM_MCC:
                return gsmPopulated ? gsmMcc : null;
            case GSM_MNC:
                return gsmPopulated ? gsmMnc : null;
            case GSM_ARFCN:
                // No flag needed: the boxed field is null until set on API 24 or later.
                return gsmArfcn;
            case GSM_BSIC:
                return gsmBsic;
            case CS_GSM_ASU:
                return gsmPopulated ? csGsmAsu : null;
            case CS_GSM_DBM:
                return gsmPopulated ? gsmDbm : null;
            case CS_GSM_LEVEL:
                return gsmPopulated ? gsmLevel : null;
            case LTE_CI:
                return ltePopulated ? lteCi : null;
            case LTE_PCI:
                return ltePopulated ? ltePci : null;
            case LTE_TAC:
                return ltePopulated ? lteTac : null;
            case LTE_MCC:
                return ltePopulated ? lteMcc : null;
            case LTE_MNC:
                return ltePopulated ? lteMnc : null;
            case LTE_EARFCN:
                return lteEarfcn;
            case CS_LTE_ASU:
                return ltePopulated ? lteAsu : null;
            case CS_LTE_DBM:
                return ltePopulated ? lteDbm : null;
            case CS_LTE_LEVEL:
                return ltePopulated ? lteLevel : null;
            case CS_LTE_TIMING_ADVANCE:
                return ltePopulated ? lteTimingAdvance : null;
            case WCDMA_CID:
                return wcdmaPopulated ? wcdmaCid : null;
            case WCDMA_LAC:
                return wcdmaPopulated ? wcdmaLac : null;
            case WCDMA_MCC:
                return wcdmaPopulated ? wcdmaMcc : null;
            case WCDMA_MNC:
                return wcdmaPopulated ? wcdmaMnc : null;
            case WCDMA_PSC:
                return wcdmaPopulated ? wcdmaPsc : null;
            case WCDMA_UARFCN:
                return wcdmaUarfcn;
            case CS_WCDMA_ASU:
                return wcdmaPopulated ? wcdmaAsu : null;
            case CS_WCDMA_DBM:
                return wcdmaPopulated ? wcdmaDbm : null;
            case CS_WCDMA_LEVEL:
                return wcdmaPopulated ? wcdmaLevel : null;
            case NETWORK_TYPE_INT:
                return networkTypeInt;
            case NETWORK_TYPE:
                // Derived from the stored integer on each call rather than captured in the
                // constructor.
                return NetworkUtils.getNetworkTypeName(networkTypeInt);
            case CALL_STATE:
                return callState;
            case DATA_ENABLED:
                return dataEnabled;
            case DATA_STATE:
                return dataState;
            case DATA_ACTIVITY:
                return dataActivity;
            case IS_NETWORK_ROAMING:
                return networkRoaming;
            case NETWORK_ID:
                return networkId;
            case NETWORK_ID_SIM:
                return networkIdSim;
            case NETWORK_NAME:
                return networkName;
            case NETWORK_NAME_SIM:
                return networkNameSim;
            case PREFERRED_NETWORK_MODE:
                return preferredNetworkMode;
            case VOICE_NETWORK_TYPE_INT:
                return voiceNetworkType;
            default:
                // Only reached by a constant added to CellField without a matching case here; such
                // a column is then written as null.
                return null;
        }
    }

    /**
     * Calls a no-argument TelephonyManager method by name through reflection.
     * Returns null if the call fails.
     */
    private Integer callIntMethod(TelephonyManager tm, String methodName) {
        try {
            // getMethod finds only public methods, inherited ones included; an int return comes
            // back boxed from invoke, and a non-Integer result fails the cast, which the last
            // catch logs before null is returned.
            Method method = TelephonyManager.class.getMethod(methodName);

            return (Integer) method.invoke(tm);
        } catch (NoSuchMethodException e) {
            Logger.logError(LOG_TAG, e);
        } catch (InvocationTargetException e) {
            Logger.logError(LOG_TAG, e);
        } catch (IllegalAccessException e) {
            Logger.logError(LOG_TAG, e);
        } catch (Exception e) {
            Logger.logError(LOG_TAG, e);
        }

        return null;
    }
}
