/*
 * Chooses and joins a Wi-Fi after a cell change. cellChangedEvaluateWifi filters the last scan
 * results against the networks saved on the device, the ignore list and a per-band minimum from
 * minWifiStrength, then enables the strongest result that remains. It reads only stored settings
 * and system state, so it needs no web view.
 */
package be.belrevan.cordova.wifiwizard.sys;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiManager;
import android.os.Bundle;

import be.belrevan.cordova.wifiwizard.AppDataManager;
import be.belrevan.cordova.wifiwizard.ConnectionManager;

import java.util.List;

/**
 * The Wi-Fi side of auto connection: the scan receiver's actions, the current Wi-Fi of a state
 * bundle, and the choice of a network to connect to.
 */
public class WifiStateManager {

    /**
     * Alarm actions for the Wi-Fi scan receiver; the test looks up that receiver's alarm by
     * WIFI_ENABLE.
     */
    public static final String WIFI_ENABLE = "be.belrevan.wifitest.WIFI_ENABLE";
    public static final String WIFI_DISABLE = "be.belrevan.wifitest.WIFI_DISABLE";

    private static final String CURRENT_WIFI = "currentWifi";

    /** The current Wi-Fi's name in the state bundle; null when it holds none. */
    public static String getCurrentWifi(Bundle stateData) {
        return stateData == null ? null : stateData.getString(CURRENT_WIFI);
    }

    /**
     * While Wi-Fi is on but not connected, connects to the strongest scanned network that is saved
     * on the device, not ignored, and at least as strong as the minimum for its band.
     */
    public static void cellChangedEvaluateWifi(Context context) {
        WifiManager wifiManager = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        ConnectivityManager connManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo wifi = connManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
        List<ScanResult> scanResults = wifiManager.getScanResults();
        // There are no scan results yet right after Wi-Fi came on.
        if (!wifiManager.isWifiEnabled() || (wifi != null && wifi.isConnected()) || scanResults == null) {
            return;
        }

        ScanResult best = null;
        int bestNetworkId = -1;
        for (ScanResult result : scanResults) {
            // A hidden network scans with an empty SSID, which ssidFormat cannot take.
            if (result.SSID == null || result.SSID.isEmpty()) {
                continue;
            }
            // A negative id means the SSID is not saved on the device, so it cannot be joined.
            int networkId = ConnectionManager.ssidToNetworkId(context, result.SSID);
            if (networkId < 0 || AppDataManager.isNetworkIgnored(context, result.SSID)
                    || result.level < minWifiStrength(context, result.frequency)) {
                continue;
            }
            // Levels are in dBm, and higher means stronger. With a minimum of -75, results at -60,
            // -70 and -80 leave -60 as the best. On a tie, the result scanned first stays.
            if (best == null || result.level > best.level) {
                best = result;
                bestNetworkId = networkId;
            }
        }
        if (best != null) {
            // Passing true disables the other saved networks, so the device attempts this one.
            wifiManager.enableNetwork(bestNetworkId, true);
        }
    }

    /**
     * The minimum level for a band: 2.4 GHz below 5000 MHz, 5 GHz from there, the default where
     * the band's own is unset (-1). With none set there is no minimum.
     */
    private static int minWifiStrength(Context context, int frequency) {
        // For example, 2412 MHz reads the 2.4 GHz key and 5180 MHz reads the 5 GHz key.
        String bandKey = frequency < 5000 ? "be.lorvonix.Mobile.connectionManagerMinWifiStrength24"
                : "be.lorvonix.Mobile.connectionManagerMinWifiStrength5";
        int min = AppDataManager.getConnectionManagerMinWifiStrength(bandKey, context);
        if (min == -1) {
            min = AppDataManager.getConnectionManagerMinWifiStrength("be.lorvonix.Mobile.connectionManagerMinWifiStrengthDefault", context);
        }
        // If the 2.4 GHz minimum is unset and the default is -80, the result is -80. If both are
        // unset, the result is Integer.MIN_VALUE, which every level passes.
        return min == -1 ? Integer.MIN_VALUE : min;
    }
}
