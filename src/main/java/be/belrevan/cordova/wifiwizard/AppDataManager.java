/*
 * Stores plugin settings as strings and string sets in one private SharedPreferences file and
 * reads them back, parsing numbers and flags on the way out. Numeric getters return -1 for an
 * absent or unparseable value, because retrieve answers an absent key with a non-numeric marker.
 * Setters mostly write only when the value changes, then restart the connection, auto-connection
 * or reporting manager if the matching activation flag is stored as "true". Some frequencies are
 * also written to DataManager, and the ignore list is a string set edited by read, copy, change
 * and store.
 */
package be.belrevan.cordova.wifiwizard;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.HashSet;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;

public class AppDataManager {

    /**
     * Preference file name used by every method here, so all keys live in one store.
     */
    private static final String NAME = "be.lorvonix.Mobile";

    public static String retrieve(Context context, String key)
    {
        SharedPreferences sharedPref = context.getSharedPreferences(AppDataManager.NAME, Context.MODE_PRIVATE);
        // An absent key yields the literal marker string, never null; numeric getters rely on
        // parseInt failing on it, and flag readers on parseBoolean returning false for it.
        String value = sharedPref.getString(key, "EMPTY");
        return value;
    }

    public static boolean keyExists(Context context, String key)
    {
        SharedPreferences sharedPref = context.getSharedPreferences(AppDataManager.NAME, Context.MODE_PRIVATE);
        // Uses null as the default, unlike retrieve, so any stored string value counts as present.
        String value = sharedPref.getString(key, null);
        return value != null;
    }

    /**
     * Returns a copy: the set that preferences hold must not be changed, and storing that same
     * set again would write nothing.
     */
    public static Set<String> retrieveSet(Context context, String key)
    {
        SharedPreferences sharedPref = context.getSharedPreferences(AppDataManager.NAME, Context.MODE_PRIVATE);
        Set<String> value = new HashSet<String>(sharedPref.getStringSet(key, new HashSet<String>()));
        return value;
    }

    public static void store(Context context, String key, String value)
    {
        SharedPreferences sharedPref = context.getSharedPreferences(AppDataManager.NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPref.edit();
        editor.putString(key, value);
        // commit blocks until the write is done; its success result is ignored.
        editor.commit();
    }

    public static void store(Context context, String key, Set<String> value)
    {
        SharedPreferences sharedPref = context.getSharedPreferences(AppDataManager.NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPref.edit();
        // Replaces the whole set under the key, so callers build the complete new set first, as
        // the ignore-list methods do.
        editor.putStringSet(key, value);
        editor.commit();
    }

    public static void delete(Context context, String key)
    {
        SharedPreferences sharedPref = context.getSharedPreferences(AppDataManager.NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPref.edit();
        editor.remove(key);
        // Unlike both store methods, removal uses apply, which updates memory at once and writes
        // to disk in the background without reporting failure.
        editor.apply();
    }

    public static int getConnectionManagerFrequency(Context context) {
        int i = -1;
        try
        {
            // For an absent key the marker string makes parseInt throw, so -1 is kept; a stored
            // value such as "abc" gives -1 the same way.
            i = Integer.parseInt(AppDataManager.retrieve(context, "be.lorvonix.Mobile.connectionManagerCheckFrequency"));
        } catch (NumberFormatException nfe) {}
        return i;
    }

    public static void setConnectionManagerFrequency(Context context, int frequency) {
        // Comparing first skips both the write and the restart when nothing changes; stored "30"
        // with frequency 30 returns without touching the manager.
        if (getConnectionManagerFrequency(context) != frequency) {
            AppDataManager.store(context, "be.lorvonix.Mobile.connectionManagerCheckFrequency", Integer.toString(frequency));
            // An absent flag parses as false, so the manager is restarted only when the flag is
            // stored as "true".
            boolean connectionManager = Boolean.parseBoolean(AppDataManager.retrieve(context, "be.lorvonix.Mobile.activateConnectionManager"));
            if (connectionManager) {
                // The restart comes after the store, so anything the start reads from preferences
                // already holds the new frequency.
                ConnectionManager.stopConnectionManager(context);
                ConnectionManager.startConnectionManager(context);
            }
        }
    }

    /**
     * The key comes first, unlike the other getters, so one parser serves the three
     * minimum-strength keys used by the setters below; absent or non-numeric values give -1.
     */
    public static int getConnectionManagerMinWifiStrength(String key, Context context) {
        int i = -1;
        try
        {
            i = Integer.parseInt(AppDataManager.retrieve(context, key));
        } catch (NumberFormatException nfe) {}
        return i;
    }

    public static void setConnectionManagerMinWifiStrength24(Context context, int strength) {
        // Because the getter reports an absent key as -1, calling this with -1 on a fresh store
        // writes nothing; the two setters below behave the same way.
        if (getConnectionManagerMinWifiStrength("be.lorvonix.Mobile.connectionManagerMinWifiStrength24", context) != strength) {
            AppDataManager.store(context, "be.lorvonix.Mobile.connectionManagerMinWifiStrength24", Integer.toString(strength));
        }
    }

    public static void setConnectionManagerMinWifiStrength5(Context context, int strength) {
        if (getConnectionManagerMinWifiStrength("be.lorvonix.Mobile.connectionManagerMinWifiStrength5", context) != strength) {
            AppDataManager.store(context, "be.lorvonix.Mobile.connectionManagerMinWifiStrength5", Integer.toString(strength));
        }
    }

    public static void setConnectionManagerMinWifiStrengthDefault(Context context, int strength) {
        if (getConnectionManagerMinWifiStrength("be.lorvonix.Mobile.connectionManagerMinWifiStrengthDefault", context) != strength) {
            AppDataManager.store(context, "be.lorvonix.Mobile.connectionManagerMinWifiStrengthDefault", Integer.toString(strength));
        }
    }

    public static int getConnectionManagerRequestTimeout(Context context) {
        int i = -1;
        try
        {
            i = Integer.parseInt(AppDataManager.retrieve(context, "be.lorvonix.Mobile.connectionManagerRequestTimeout"));
        } catch (NumberFormatException nfe) {}
        return i;
    }

    public static void setConnectionManagerRequestTimeout(Context context, int timeout) {
        if (getConnectionManagerRequestTimeout(context) != timeout) {
            AppDataManager.store(context, "be.lorvonix.Mobile.connectionManagerRequestTimeout", Integer.toString(timeout));
        }
    }

    public static boolean getwifi_on(Context context) {
        // An absent key gives the marker string, which parseBoolean reads as false, so this
        // returns false until a value is stored.
        return  Boolean.parseBoolean(AppDataManager.retrieve(context, "be.lorvonix.Mobile.wifi_on"));
    }

    public static void setwifi_on(Context context, boolean wifi_on) {
        // Writes unconditionally, unlike the numeric setters.
        AppDataManager.store(context, "be.lorvonix.Mobile.wifi_on", Boolean.toString(wifi_on));
    }

    public static int getCellTowerFrequency(Context context) {
        int i = -1;
        try {
            i = Integer.parseInt(AppDataManager.retrieve(context, "be.lorvonix.Mobile.cellTowerFrequency"));
        } catch (NumberFormatException e) {
        }
        return i;
    }

    public static int getAutoConnectionFrequency(Context context) {
        int i = -1;
        try
        {
            i = Integer.parseInt(AppDataManager.retrieve(context, "be.lorvonix.Mobile.autoConnectionCheckFrequency"));
        } catch (NumberFormatException nfe) {}
        return i;
    }

    public static void setAutoConnectionFrequency(Context context, int frequency) {
        // The flag is read before any write and decides whether the connection manager is
        // restarted below.
        boolean connectionManager = Boolean.parseBoolean(AppDataManager.retrieve(context, "be.lorvonix.Mobile.activateAutoConnection"));
        // Writes when either copy differs: stored 30, DataManager scan frequency 60 and frequency
        // 30 still writes both, leaving the two values equal.
        if (getAutoConnectionFrequency(context) != frequency || DataManager.getWifiScanFrequency(context) != frequency) {
            AppDataManager.store(context, "be.lorvonix.Mobile.autoConnectionCheckFrequency", Integer.toString(frequency));
            DataManager.setWifiScanFrequency(context, frequency);
            if (connectionManager) {
                ConnectionManager.stopConnectionManager(context);
                ConnectionManager.startConnectionManager(context);
            }
        }
    }

    public static void setCellTowerFrequency(Context context, int frequency) {
        // The same auto-connection flag is read here, but it gates a restart of auto-connection
        // rather than of the connection manager.
        boolean connectionManager = Boolean.parseBoolean(AppDataManager.retrieve(context, "be.lorvonix.Mobile.activateAutoConnection"));
        // Only the value stored here is compared before both copies are written.
        if (getCellTowerFrequency(context) != frequency) {
            AppDataManager.store(context, "be.lorvonix.Mobile.cellTowerFrequency", Integer.toString(frequency));
            DataManager.setFrequency(context, frequency);
            if (connectionManager) {
                ConnectionManager.stopAutoConnection(context);
                ConnectionManager.startAutoConnection(context);
            }
        }
    }

    public static Set<String> storeConflictingAppsList(Context context, JSONArray appList)
    {
        Set<String> appSet = new HashSet<String>();
        for(int i = 0; i < appList.length(); i++){
            try {
                // Each element goes through toString, so numbers become their text; duplicates
                // collapse into one entry.
                appSet.add(appList.get(i).toString());
            } catch (JSONException e) {
                // An element that cannot be read is logged and skipped, and the rest are still
                // stored.
                e.printStackTrace();
            }

        }
        // Replaces any previously stored list completely; the returned set holds the same entries
        // that were stored.
        AppDataManager.store(context, "be.lorvonix.Mobile.conflictingApps", appSet);
        return appSet;
    }

    public static void addNetworkToIgnoreList(Context context, String ssid) {
        // Adding an ssid that is already present leaves the set unchanged but still writes it
        // back.
        Set<String> ignoreSet = AppDataManager.retrieveSet(context, "be.lorvonix.Mobile.wifiIgnoreList");
        ignoreSet.add(ssid);
        AppDataManager.store(context, "be.lorvonix.Mobile.wifiIgnoreList", ignoreSet);
    }

    public static void removeNetworkFromIgnoreList(Context context, String ssid) {
        Set<String> ignoreSet = AppDataManager.retrieveSet(context, "be.lorvonix.Mobile.wifiIgnoreList");
        // Removing an ssid that is not present changes nothing except the rewrite.
        ignoreSet.remove(ssid);
        AppDataManager.store(context, "be.lorvonix.Mobile.wifiIgnoreList", ignoreSet);
    }

    public static boolean isNetworkIgnored(Context context, String ssid) {
        Set<String> ignoreSet = AppDataManager.retrieveSet(context, "be.lorvonix.Mobile.wifiIgnoreList");
        // Membership is tested on the ssidFormat form of the argument, while add and remove store
        // the argument as given, so a match needs entries added in that same form.
        return ignoreSet.contains(ConnectionManager.ssidFormat(ssid));
    }

    public static void clearIgnoreList(Context context) {
        // Stores an empty set instead of removing the key; retrieveSet returns an empty set either
        // way.
        AppDataManager.store(context, "be.lorvonix.Mobile.wifiIgnoreList", new HashSet<>());
    }

    public static void clearCurrentWifiList(Context context) {
        AppDataManager.store(context, "be.lorvonix.Mobile.wifiSettings", new HashSet<>());
    }

    public static void setReportingManagerFrequency(Context context, int frequency) {
        // The reporting frequency is kept only in DataManager, so both the comparison and the
        // write go through it.
        if (DataManager.getReportingFrequency(context) != frequency) {
            DataManager.setReportingFrequency(context, frequency);

            // This flag gates a restart of the reporting manager, not the connection manager.
            boolean connectionManager = Boolean.parseBoolean(AppDataManager.retrieve(context, "be.lorvonix.Mobile.activateReportingManager"));
            if (connectionManager) {
                ReportingManager.stopReportingManager(context);
                ReportingManager.startReportingManager(context);
            }
        }
    }
}
