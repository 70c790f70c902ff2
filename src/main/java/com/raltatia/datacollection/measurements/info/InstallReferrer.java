/*
 * Stores an install referrer in shared preferences. save keeps the whole string under one key,
 * then splits it into key=value pairs and stores each pair whose key names a UtmParameter under
 * that constant's name. getValue reads a stored parameter back and returns an empty string if none
 * was saved. Parse errors are caught and logged per pair, so one bad pair does not stop the
 * others.
 */
package com.raltatia.datacollection.measurements.info;

import com.raltatia.datacollection.App;
import com.raltatia.datacollection.utils.ColumnKey;
import com.raltatia.datacollection.utils.Logger;
import com.raltatia.datacollection.utils.PreferenceHelper;

import java.util.Locale;

public class InstallReferrer {

    private static final String TAG = InstallReferrer.class.getSimpleName();

    public static String getValue(UtmParameter param) {
        return PreferenceHelper.getPreferences(App.context).getString(param.getName(), "");
    }

    /**
     * A null referrer is ignored and nothing is written.
     */
    public static void save(String referrerString) {
        if (referrerString != null) {
            saveFullReferrer(referrerString);
            ReferrerParser.parse(referrerString);
        }
    }

    private static void saveFullReferrer(String referrerString) {
        PreferenceHelper.getPreferences(App.context).edit()
                .putString("install_referrer_full", referrerString).apply();
    }

    /**
     * Each constant is one stored parameter; its name() is both the preference key and the column
     * name.
     */
    @SuppressWarnings("NullableProblems")
    public enum UtmParameter implements ColumnKey {
        UTM_SOURCE(3019000, String.class),
        UTM_MEDIUM(3019000, String.class),
        UTM_TERM(3019000, String.class),
        UTM_CONTENT(3019000, String.class),
        UTM_CAMPAIGN(3019000, String.class);

        int version;
        Class valueType;

        UtmParameter(int version, Class valueType) {
            this.version = version;
            this.valueType = valueType;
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

    private static class ReferrerParser {

        /**
         * Splits only on &, and values are stored as they are, without URL decoding.
         */
        static void parse(String referrerString) {
            String[] pairs = referrerString.split("&");
            for (String pair : pairs) {
                parsePair(pair);
            }
        }

        /**
         * For example, "utm_source=abc" stores "abc" under UTM_SOURCE. Only the first = splits, so
         * "utm_term=a=b" stores "a=b". A pair with no = or with an unknown key throws, and is
         * logged and skipped.
         */
        private static void parsePair(String pair) {
            try {
                UtmParameter key = parseKey(pair);

                String value = pair.substring(indexOfEquals(pair) + 1);

                PreferenceHelper.getPreferences(App.context).edit()
                        .putString(key.getName(), value)
                        .apply();
            } catch (Exception e) {
                Logger.logException(TAG, "Referrer string may have been missing components or otherwise malformed", e);
            }
        }

        /**
         * Upper-cases in the US locale so a lowercase key such as utm_medium matches the constant
         * name whatever the device locale is.
         */
        private static UtmParameter parseKey(String pair) throws IllegalArgumentException {
            int keyEndIndex = indexOfEquals(pair);

            String key = pair.substring(0, keyEndIndex).toUpperCase(Locale.US);

            return UtmParameter.valueOf(key);
        }

        private static int indexOfEquals(String pair) {
            return pair.indexOf("=");
        }
    }
}
