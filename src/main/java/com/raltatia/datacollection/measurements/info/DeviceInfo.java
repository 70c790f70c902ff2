/*
 * Collects device and telephony properties and returns them as strings, keyed by DeviceProperty,
 * through getProperty. Many values are read once from Build, TelephonyManager or SharedPreferences
 * and then cached in static fields. A field left null, such as the device id when READ_PHONE_STATE
 * is not granted, makes the next call read again. The device id is handed out only as a hex
 * digest, the time-based id and collection speed persist across runs in preferences, and
 * canRunStandalone decides from installed packages whether this copy should run. App.context must
 * be set before any getter that reaches the system.
 */
package com.raltatia.datacollection.measurements.info;

import android.Manifest;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.telephony.TelephonyManager;

import com.raltatia.datacollection.App;
import com.raltatia.datacollection.Config;
import com.raltatia.datacollection.Connectivity;
import com.raltatia.datacollection.sending.SendSingleDb;
import com.raltatia.datacollection.utils.ColumnKey;
import com.raltatia.datacollection.utils.Logger;
import com.raltatia.datacollection.utils.PhoneTypeFormatter;
import com.raltatia.datacollection.utils.PreferenceHelper;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.sql.Time;
import java.util.List;
import java.util.Random;

public class DeviceInfo {

    private static final String TAG = DeviceInfo.class.getSimpleName();
    private static String deviceIdPrefix;
    private static String timeBasedId;
    private static String clientCode;
    /**
     * -1 means the speed has not yet been read from preferences; getCollectionSpeed replaces it on
     * first use.
     */
    private static int collectionSpeed = -1;
    /**
     * Preference key under which setCollectionSpeed stores the speed and getCollectionSpeed reads
     * it.
     */
    private static String COLLECTION_SPEED_KEY = "runSpeed";
    private static String networkOperator;
    private static String simOperator;
    private static String phoneType;
    private static String deviceId;
    /**
     * Digest of deviceId that getDeviceId returns; the raw id stays only in deviceId.
     */
    private static String deviceIdHash;

    private static String getModel() {
        return Build.MODEL;
    }

    private static String getManufacturer() {
        return Build.MANUFACTURER;
    }

    /**
     * Loads the raw id if it is absent, then hashes it once. A null id makes hash return null, so
     * both fields stay null and the whole chain runs again on the next call. Once deviceIdHash is
     * set, it is not recomputed.
     */
    public static String getDeviceId() {
        if (deviceId == null || deviceId.isEmpty()) {
            // If the phone type is NONE or SIP, or READ_PHONE_STATE is not granted, deviceId stays null and
            // the load is retried on the next call.
            loadDeviceId();
        }

        if (deviceIdHash == null || deviceIdHash.isEmpty()) {
            computeDeviceIdHash();
        }

        return deviceIdHash;
    }

    /**
     * Needs a phone type other than NONE or SIP and the granted permission; otherwise deviceId is
     * left unchanged.
     */
    private static void loadDeviceId() {
        TelephonyManager tm = (TelephonyManager) App.context.getSystemService(Context.TELEPHONY_SERVICE);
        int phoneType = tm.getPhoneType();
        if (phoneType != TelephonyManager.PHONE_TYPE_NONE &&
                phoneType != TelephonyManager.PHONE_TYPE_SIP &&
                android.support.v4.content.ContextCompat.checkSelfPermission(App.context, Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED) {
            deviceId = tm.getDeviceId();
        }
    }

    private static void computeDeviceIdHash() {
        deviceIdHash = hash(deviceId);
    }

    /**
     * Builds size characters, each picked at random from the 62 letters and digits below; a size
     * of 0 gives an empty string.
     */
    private static String randomString(int size) {
        Random r = new Random();
        String alphanumerics = "0123456789ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz";
        StringBuilder sb = new StringBuilder(size);

        for (int i = 0; i < size; i++) {
            sb.append(alphanumerics.charAt(r.nextInt(alphanumerics.length())));
        }

        return sb.toString();

    }

    /**
     * The id is the current millisecond count, an underscore and 8 random alphanumerics. It is
     * created on the first call ever and saved under DEVICE_ID_TIME so later runs read the same
     * value; the static field spares repeated preference reads.
     */
    public static String getDeviceIdTime() {
        if (timeBasedId != null) {
            return timeBasedId;
        } else {
            SharedPreferences prefs = App.context.getSharedPreferences(PreferenceHelper.PREFS_NAME, 0);

            timeBasedId = prefs.getString(DeviceProperty.DEVICE_ID_TIME.name(), null);

            if (timeBasedId == null) {
                timeBasedId = System.currentTimeMillis() + "_" + randomString(8);
                // apply() writes in the background, but the in-memory field is already set, so
                // this run sees the value at once.
                prefs.edit().putString(DeviceProperty.DEVICE_ID_TIME.name(), timeBasedId).apply();
            }

            return timeBasedId;
        }
    }

    /**
     * Caches the first 8 characters of the device id; for example, a 15-digit id gives its first 8
     * digits, and an id shorter than 8 is used whole. Without the permission, or when the id is
     * null, the result stays null and the lookup repeats next time.
     */
    public static String getDeviceIdPrefix() {
        if (deviceIdPrefix == null) {
            // imeiPrefix
            if (android.support.v4.content.ContextCompat.checkSelfPermission(App.context, Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED) {
                TelephonyManager tm = (TelephonyManager) App.context.getSystemService(Context.TELEPHONY_SERVICE);
                String imei = tm.getDeviceId();
                if (imei != null && imei.length() >= 8) {
                    deviceIdPrefix = imei.substring(0, 8);
                } else {
                    deviceIdPrefix = imei;
                }
            }
        }
        return deviceIdPrefix;
    }

    /** The type of the active network, or Connectivity.NetworkType.NONE's code. */
    public static int getNetworkType() {
        return Connectivity.getNetworkType();
    }

    public static String getSerial() {
        return Build.SERIAL;
    }

    /**
     * Reads both operator codes in one pass so the two getters share a single load.
     */
    private static void loadOperators() {
        TelephonyManager telephonyManager = (TelephonyManager) App.context.getSystemService(Context.TELEPHONY_SERVICE);
        networkOperator = telephonyManager.getNetworkOperator();
        simOperator = telephonyManager.getSimOperator();
    }

    private static String getNetworkOperator() {
        if (networkOperator == null) {
            loadOperators();
        }
        return networkOperator;
    }

    private static String getSimOperator() {
        if (networkOperator == null) {
            loadOperators();
        }
        return simOperator;
    }

    /**
     * Maps each DeviceProperty to a string. DEVICE_ID and TYPE_ALLOCATION_CODE may be null, and
     * COHORT_ID is always empty. TOS_TIME is the current millisecond count as text, taken on each
     * call.
     */
    public static String getProperty(DeviceProperty key) {
        String value;

        switch (key) {
            case MODEL:
                value = getModel();
                break;
            case MANUFACTURER:
                value = getManufacturer();
                break;
            case DEVICE_ID:
                value = getDeviceId();
                break;
            case DEVICE_ID_TIME:
                value = getDeviceIdTime();
                break;
            case TYPE_ALLOCATION_CODE:
                value = getDeviceIdPrefix();
                break;
            case SERIAL:
                value = getSerial();
                break;

            case COHORT_ID:
                value = "";
                break;
            case CLIENT_CODE:
                value = getClientCode();
                break;
            case TOS_APP_VERSION_CODE:
                value = getAppVersion();
                break;
            case PHONE_TYPE:
                value = getPhoneType();
                break;
            case TOS_NETWORK_ID:
                value = getNetworkOperator();
                break;
            case TOS_NETWORK_ID_SIM:
                value = getSimOperator();
                break;
            case COLLECTION_SPEED:
                value = getCollectionSpeed() + "";
                break;
            case TOS_TIME:
                value = System.currentTimeMillis() + "";
                break;
            case CONFIG_ID:
                value = Config.getConfigId() + "";
                break;
            default:
                value = "";
        }

        return value;
    }

    private static String getAppVersion() {
        return "5.10";
    }

    /**
     * The null check only delays setting the fixed code until the first call.
     */
    private static String getClientCode() {
        if (clientCode == null) {
            clientCode = "MET";
        }
        return clientCode;
    }

    /**
     * Updates the cache and writes through commit(), which returns only after the value is stored.
     * Storing -1 makes the next getCollectionSpeed read preferences again.
     */
    public static void setCollectionSpeed(final int speed) {
        collectionSpeed = speed;
        SharedPreferences preferences = App.context.getSharedPreferences(PreferenceHelper.PREFS_NAME, 0);
        preferences.edit().putInt(COLLECTION_SPEED_KEY, collectionSpeed).commit();
    }

    /**
     * Reads the stored speed once and defaults to 2 when none was saved; the -1 sentinel marks the
     * cache as empty.
     */
    public static int getCollectionSpeed() {
        if (collectionSpeed == -1) {
            SharedPreferences preferences = App.context.getSharedPreferences(PreferenceHelper.PREFS_NAME, 0);
            collectionSpeed = preferences.getInt(COLLECTION_SPEED_KEY, 2);
        }
        return collectionSpeed;
    }

    /**
     * The formatted phone type is read on first use and cached for the life of the process.
     */
    private static String getPhoneType() {
        if (phoneType == null) {
            TelephonyManager telephonyManager = (TelephonyManager) App.context.getSystemService(Context.TELEPHONY_SERVICE);
            phoneType = PhoneTypeFormatter.format(telephonyManager.getPhoneType());
        }
        return phoneType;
    }

    /**
     * Returns null and logs an error when given null. Otherwise it digests the string's
     * default-charset bytes and appends each byte as unpadded lowercase hex: for example, 0x0A
     * adds "a" and 0xFF adds "ff", so the output length varies with the digest bytes.
     */
    private static String hash(String stringToHash) {
        String result = "";
        if (stringToHash == null) {
            Logger.error(TAG, "stringToHash was null");
            result = null;
        } else {
            byte[] bytes = stringToHash.getBytes();

            MessageDigest digest;

            try {
                StringBuilder buf = new StringBuilder();
                digest = getMessageDigest();

                // getMessageDigest either returns an instance or throws, so this holds whenever it
                // is reached.
                assert digest != null;

                digest.update(bytes);
                byte[] hash = digest.digest();
                for (byte aB : hash) {
                    buf.append(Integer.toHexString(aB & 255));
                }

                result = buf.toString();
            } catch (NoSuchAlgorithmException e) {
                Logger.logException(TAG, "NoSuchAlgorithmException", e);
                result = SendSingleDb.computeHmac(bytes, "");
            }
        }

        return result;
    }

    /**
     * Picks the first available of MD5, MD2, SHA-512 and SHA-256, in that order, and throws
     * NoSuchAlgorithmException when none of them is available.
     */
    private static MessageDigest getMessageDigest() throws NoSuchAlgorithmException {
        MessageDigest digest;
        if (isAlgorithmAvailable("MD5")) {
            digest = MessageDigest.getInstance("MD5");
        } else if (isAlgorithmAvailable("MD2")) {
            digest = MessageDigest.getInstance("MD2");
        } else if (isAlgorithmAvailable("SHA-512")) {
            digest = MessageDigest.getInstance("SHA-512");
        } else if (isAlgorithmAvailable("SHA-256")) {
            digest = MessageDigest.getInstance("SHA-256");
        } else {
            throw new NoSuchAlgorithmException();
        }

        return digest;
    }

    /**
     * Probes by requesting an instance and discarding it; only NoSuchAlgorithmException counts as
     * unavailable.
     */
    private static boolean isAlgorithmAvailable(String algorithm) {
        boolean isAlgorithmAvailable = true;

        try {
            MessageDigest.getInstance(algorithm);
        } catch (NoSuchAlgorithmException e) {
            isAlgorithmAvailable = false;
        }
        return isAlgorithmAvailable;
    }

    /**
     * Scans the installed packages for the two checked package names and decides from them and
     * this app's own package; a null context gives false.
     */
    public static boolean canRunStandalone(Context context) {
        boolean result = true;
        if (context == null) {
            result = false;
        } else {
            List<ApplicationInfo> packages = context.getPackageManager().getInstalledApplications(PackageManager.GET_META_DATA);

            String myPackage = context.getApplicationInfo().packageName;

            boolean foundOSC = false;
            boolean foundWM = false;
            boolean isExternal = true;
            for (ApplicationInfo packageInfo : packages) {
                String packageName = packageInfo.packageName;

                if (packageName.equals("com.staircase3.raltatia") || packageName.equals("com.raltatia.wifi")) {
                    Logger.debug(TAG, "[config] found installed: " + packageName);
                    if (packageName.equals("com.staircase3.raltatia")) {
                        foundOSC = true;
                    }
                    if (packageName.equals("com.raltatia.wifi")) {
                        foundWM = true;
                    }
                    // Finding its own package among the checked ones marks this copy as not
                    // external.
                    if (myPackage.equals(packageName)) {
                        String iam = myPackage.equals("com.staircase3.raltatia") ? "RALTATIA" : "WIFIMAPPER";
                        Logger.debug(TAG, "[config] client package: " + myPackage + " is the same as " + packageName);
                        Logger.debug(TAG, "[config] I AM " + iam);
                        isExternal = false;
                    }
                }
            }

            // The RaltaTia app always runs; the WiFi app runs unless RaltaTia is installed too
            if (!isExternal) {
                // Not external: returns true when either checked package is missing or this copy
                // is the first package. Otherwise both are installed and this copy is the second
                // one, which returns false.
                if (!foundOSC || !foundWM || myPackage.equals("com.staircase3.raltatia")) {
                    return result;
                }
                if (myPackage.equals("com.raltatia.wifi")) {
                    return false;
                }
            }

            Logger.debug(TAG, "[config] is OS installed: " + foundOSC);
            Logger.debug(TAG, "[config] is WM installed: " + foundWM);
            Logger.debug(TAG, "[config] am I (" + myPackage + ") external? " + isExternal);
            // External copy: it runs only when neither checked package is installed. For example,
            // with only the second package present, the result is false.
            if (foundOSC || foundWM || !isExternal) {
                result = false;
            }
        }
        return result;
    }

    /**
     * Each constant is one property column with a version number and a value type exposed through
     * ColumnKey; DEVICE_ID_TIME's name() also serves as its preference key.
     */
    @SuppressWarnings("NullableProblems")
    public enum DeviceProperty implements ColumnKey {
        MODEL(3000000, String.class),
        MANUFACTURER(3000000, String.class),
        DEVICE_ID(3000000, String.class),
        DEVICE_ID_TIME(3009000, String.class),
        SERIAL(3009000, String.class),
        TOS_APP_VERSION_CODE(3000000, String.class),
        PHONE_TYPE(3006000, String.class),
        TOS_NETWORK_ID(3000000, String.class),
        TOS_NETWORK_ID_SIM(3000000, String.class),
        COLLECTION_SPEED(3002000, Integer.class),
        TOS_TIME(3005000, Time.class),
        COHORT_ID(3006000, String.class),
        CLIENT_CODE(3006000, String.class),
        TYPE_ALLOCATION_CODE(3009000, String.class),
        CONFIG_ID(3010000, Integer.class);

        Class valueType;
        int version;

        DeviceProperty(int version, Class valueType) {
            this.valueType = valueType;
            this.version = version;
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
            return version;
        }
    }
}
