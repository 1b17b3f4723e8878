/*
 * Reads and writes the numeric, boolean and time-of-day settings as text through
 * AppDataManager.store and retrieve, so every value is converted on each call and nothing is
 * cached here. Setters write Integer.toString of the value. Getters go through retrieveInt or
 * retrieveTime, which return -1 or null for a bad value instead of throwing. Callers must check
 * for these markers before using a value as a period or a time.
 */
package be.belrevan.cordova.wifiwizard;

import android.content.Context;

/**
 * Settings of the auto connection, Wi-Fi scan and reporting parts, kept as text in AppDataManager.
 * Numeric getters return -1 when the key is missing or not a number.
 */
public class DataManager {

    /**
     * Changing a key leaves any value stored under the old key unread.
     */
    private static final String CELL_CHECK_FREQUENCY = "be.lorvonix.Mobile.cellCheckFrequency";
    private static final String WIFI_SCAN_FREQUENCY = "be.lorvonix.Mobile.wifiScanFrequency";
    private static final String REPORTING_FREQUENCY = "be.lorvonix.Mobile.reportingFrequency";
    private static final String OFF_AFTER_DISC_TIMEOUT = "be.lorvonix.Mobile.offAfterDiscTimeout";
    private static final String WAIT_AFTER_CONNECTION_MANAGER_EVENT = "be.lorvonix.Mobile.waitAfterConnectionManagerEvent";
    private static final String TIME_INTERVAL_ENABLED = "be.lorvonix.Mobile.timeIntervalEnabled";
    private static final String TIME_INTERVAL_BEGIN = "be.lorvonix.Mobile.timeIntervalBegin";
    private static final String TIME_INTERVAL_END = "be.lorvonix.Mobile.timeIntervalEnd";

    /** Cell-check period in minutes. */
    public static int getFrequency(Context context) {
        return retrieveInt(context, CELL_CHECK_FREQUENCY);
    }

    public static void setFrequency(Context context, int frequency) {
        // Stored as decimal text, so 15 becomes "15" and parses back as 15; storing -1 reads back
        // the same as a missing value.
        AppDataManager.store(context, CELL_CHECK_FREQUENCY, Integer.toString(frequency));
    }

    /** Wi-Fi scan period in minutes. */
    public static int getWifiScanFrequency(Context context) {
        return retrieveInt(context, WIFI_SCAN_FREQUENCY);
    }

    public static void setWifiScanFrequency(Context context, int frequency) {
        AppDataManager.store(context, WIFI_SCAN_FREQUENCY, Integer.toString(frequency));
    }

    /** Report period in minutes. */
    public static int getReportingFrequency(Context context) {
        return retrieveInt(context, REPORTING_FREQUENCY);
    }

    public static void setReportingFrequency(Context context, int frequency) {
        AppDataManager.store(context, REPORTING_FREQUENCY, Integer.toString(frequency));
    }

    /** Minutes after a disconnect before Wi-Fi goes off. */
    public static int getOffAfterDiscTimeout(Context context) {
        return retrieveInt(context, OFF_AFTER_DISC_TIMEOUT);
    }

    /** Milliseconds that a connection manager event waits for a connection. */
    public static int getWaitAfterConnectionManagerEvent(Context context) {
        return retrieveInt(context, WAIT_AFTER_CONNECTION_MANAGER_EVENT);
    }

    /** Whether the daily off window is on; false when missing. */
    public static boolean getTimeIntervalEnabled(Context context) {
        // Boolean.parseBoolean gives true only for "true" in any letter case, so "yes", "1" and
        // null all read as false.
        return Boolean.parseBoolean(AppDataManager.retrieve(context, TIME_INTERVAL_ENABLED));
    }

    /** Begin of the off window as {hour, minute}; null when missing or malformed. */
    public static int[] getTimeIntervalBegin(Context context) {
        return retrieveTime(context, TIME_INTERVAL_BEGIN);
    }

    /** End of the off window as {hour, minute}; null when missing or malformed. */
    public static int[] getTimeIntervalEnd(Context context) {
        return retrieveTime(context, TIME_INTERVAL_END);
    }

    private static int retrieveInt(Context context, String key) {
        // -1 stays the result when parsing fails, e.g. for "" or "15 min"; Integer.parseInt also
        // rejects null with a NumberFormatException.
        int i = -1;
        try {
            i = Integer.parseInt(AppDataManager.retrieve(context, key));
        } catch (NumberFormatException nfe) {}
        return i;
    }

    /** Reads "HH:mm", e.g. "22:30" gives {22, 30}. */
    private static int[] retrieveTime(Context context, String key) {
        String value = AppDataManager.retrieve(context, key);
        // Accepts hours 0 to 23 with an optional leading zero and minutes 00 to 59, so "7:05"
        // passes and "24:00" and "22:5" fail. After this check the split below always gives two
        // numeric parts, so parseInt cannot fail.
        if (!value.matches("([01]?\\d|2[0-3]):[0-5]\\d")) {
            return null;
        }
        String[] parts = value.split(":");
        // "07:05" gives {7, 5}, because the leading zeros drop out in parsing.
        return new int[] {Integer.parseInt(parts[0]), Integer.parseInt(parts[1])};
    }
}
