/*
 * Writes Wi-Fi configurations into the platform WifiManager for EAP-TTLS, EAP-SIM, EAP-AKA and
 * WPA-PSK networks. Each method builds a fresh WifiConfiguration and looks up whether a network
 * with that SSID is already saved. It calls updateNetwork for a known id or addNetwork otherwise,
 * then saveConfiguration. The EAP add methods also enable the network on success and record the
 * outcome in AppDataManager's ignore list. An empty username or a failed canInstallEapSim check
 * posts a user notification instead of changing any network.
 */
package be.belrevan.cordova.wifiwizard;

import android.content.Context;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiEnterpriseConfig;
import android.net.wifi.WifiManager;
import android.util.Log;

import be.belrevan.cordova.wifiwizard.sys.NotificationManager;

import java.util.Calendar;
import java.util.Collections;
import java.util.List;

import org.json.JSONObject;

public class WifiConfigManager {
    
    public static final String TAG = "WifiConfigManager";

    /**
     * Wraps a message as a call to addToDebug; JSONObject.quote escapes quotes and backslashes, so
     * a message containing a quote still yields a valid script string.
     */
    private static String debugScript(String message) {
        return "addToDebug(" + JSONObject.quote(message) + ")";
    }

    /**
     * Returns true only when WifiManager accepted the add or update. A null username passes the
     * empty check and goes on to build the configuration.
     */
    public static boolean addEAPTTLSNetwork(Context context, String ssid, String username, String password) {
        boolean success = false;

        // An empty username posts the notification, leaves WifiManager untouched and returns
        // false.
        if (username != null && username.equalsIgnoreCase("")) {
            //Password needed! Issue a notification to the user... otherwise the installation can not be performed
            NotificationManager.putNotification(context, AppDataManager.retrieve(context, "be.lorvonix.Mobile.passwordNeeded.title"), AppDataManager.retrieve(context, "be.lorvonix.Mobile.passwordNeeded.description"), Calendar.getInstance().getTime(), "PASSWORD_NEEDED");
        } else {
            //Password is present! Proceed!

            WifiManager wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);

            WifiConfiguration wifi = new WifiConfiguration(); 
            wifi.SSID = ConnectionManager.ssidFormat(ssid);
            // A hidden SSID makes the platform probe for the network by name, so it can be joined
            // even when the access point does not broadcast it.
            wifi.hiddenSSID = true;
            // The id of the saved network with this formatted SSID decides between add and update
            // below.
            wifi.networkId = NetworkRequestManager.ssidToNetworkId(wifi.SSID, context);

            // Both WPA_EAP and IEEE8021X are allowed, so either key management scheme can be used
            // for the 802.1X login.
            wifi.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.WPA_EAP);
            wifi.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.IEEE8021X);

            WifiEnterpriseConfig enterpriseConfig = new WifiEnterpriseConfig();
            enterpriseConfig.setIdentity(username);
            enterpriseConfig.setPassword(password);
            // TTLS uses the identity and password as credentials. No phase-2 method or CA
            // certificate is set here.
            enterpriseConfig.setEapMethod(WifiEnterpriseConfig.Eap.TTLS);
            wifi.enterpriseConfig = enterpriseConfig;
            
            try{
                // Debug output is best effort: any exception thrown while sending it is ignored,
                // so it cannot stop the installation.
                Globals.wv.sendJavascript("addToDebug('WifiConfigManager#addEAPTTLSNetwork NetworkID: "+wifi.networkId+"')");
            } catch(Exception e) {}

            List<WifiConfiguration> configurations = wifiManager.getConfiguredNetworks();
            // This loop only emits debug output. It changes neither the configuration nor the
            // result. With Wi-Fi off there is no saved list, and nothing is logged.
            if (configurations == null) {
                configurations = Collections.emptyList();
            }
            for (WifiConfiguration config : configurations) {

                try{
                    Globals.wv.sendJavascript(debugScript("WifiConfigManager#addEAPTTLSNetwork ssid.equals(config.SSID): "+ssid.equals(config.SSID)));
                    Globals.wv.sendJavascript(debugScript("WifiConfigManager#addEAPTTLSNetwork wifi.SSID: "+wifi.SSID));
                    Globals.wv.sendJavascript(debugScript("WifiConfigManager#addEAPTTLSNetwork config.SSID: "+config.SSID));
                    Globals.wv.sendJavascript(debugScript("WifiConfigManager#addEAPTTLSNetwork config.networkId: "+config.networkId));
                    Globals.wv.sendJavascript(debugScript("WifiConfigManager#addEAPTTLSNetwork NetworkRequestManager.ssidToNetworkId: "+NetworkRequestManager.ssidToNetworkId(wifi.SSID, context)));
                } catch(Exception e) {}

                if (wifi.SSID.equals(config.SSID)) {
                    try{
                        Globals.wv.sendJavascript("addToDebug('WifiConfigManager#addEAPTTLSNetwork NetworkID: "+config.networkId+"')");
                    } catch(Exception e) {}
                }
            }

            // res stays -1 unless WifiManager hands back a network id; addNetwork and
            // updateNetwork also return -1 on failure.
            int res = -1;

            // An id of -1 means no saved network matched, so a new one is added. Otherwise the
            // existing id is reused and that entry is overwritten.
            if (wifi.networkId == -1) {
                try{
                    Globals.wv.sendJavascript("addToDebug('WifiConfigManager#addEAPTTLSNetwork ADD NETWORK')");
                } catch(Exception e) {}

                res = wifiManager.addNetwork(wifi);
            } else {
                try{
                    Globals.wv.sendJavascript("addToDebug('WifiConfigManager#addEAPTTLSNetwork UPDATE NETWORK')");
                } catch(Exception e) {}

                res = wifiManager.updateNetwork(wifi);
            }

            if(res != -1) {
                // On success the configuration is persisted and the network enabled; false for
                // enableNetwork leaves the other saved networks enabled. The SSID leaves the
                // ignore list on success and is put on it on failure.
                wifiManager.saveConfiguration(); 
                wifiManager.enableNetwork(res, false); 
                AppDataManager.removeNetworkFromIgnoreList(context, ssid);
                success = true;
            } else {
                AppDataManager.addNetworkToIgnoreList(context, ssid);
                success = false;
            }
        }

        return success;

    }

    /**
     * Thin wrappers that only pick the WifiEnterpriseConfig.Eap constant for the shared method.
     */
    public static boolean addEAPSIMNetwork(Context context, String ssid) {
        return addEAPSIMOrEAPAKANetwork(context, ssid, WifiEnterpriseConfig.Eap.SIM);
    }

    public static boolean addEAPAKANetwork(Context context, String ssid) {
        return addEAPSIMOrEAPAKANetwork(context, ssid, WifiEnterpriseConfig.Eap.AKA);
    }

    /**
     * Same add-or-update flow as addEAPTTLSNetwork, but with no identity or password, since the
     * credentials come from the SIM. eapMethod is a WifiEnterpriseConfig.Eap constant; the
     * wrappers pass SIM or AKA.
     */
    public static boolean addEAPSIMOrEAPAKANetwork(Context context, String ssid, int eapMethod) {
        boolean success = false;

        WifiManager wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);

        // When the check fails, the same notification as for a missing password is posted and
        // false is returned without touching WifiManager.
        if (!ConnectionManager.canInstallEapSim(context)) {
            //SIM is missing! Issue a notification to the user... otherwise the installation can not be performed
            NotificationManager.putNotification(context, AppDataManager.retrieve(context, "be.lorvonix.Mobile.passwordNeeded.title"), AppDataManager.retrieve(context, "be.lorvonix.Mobile.passwordNeeded.description"), Calendar.getInstance().getTime(), "PASSWORD_NEEDED");
        } else {
            //SIM is present! Proceed!
            WifiConfiguration wifi = new WifiConfiguration(); 
            wifi.SSID = ConnectionManager.ssidFormat(ssid);
            wifi.hiddenSSID = true;
            wifi.networkId = NetworkRequestManager.ssidToNetworkId(wifi.SSID, context);

            wifi.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.WPA_EAP);
            wifi.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.IEEE8021X);

            WifiEnterpriseConfig enterpriseConfig = new WifiEnterpriseConfig();
            enterpriseConfig.setEapMethod(eapMethod);
            wifi.enterpriseConfig = enterpriseConfig;

            int res = -1;

            if (wifi.networkId == -1) {
                res = wifiManager.addNetwork(wifi);
            } else {
                res = wifiManager.updateNetwork(wifi);
            }

            if(res != -1) {
                wifiManager.saveConfiguration(); 
                wifiManager.enableNetwork(res, false);
                AppDataManager.removeNetworkFromIgnoreList(context, ssid);
                success = true;
            } else {
                // A failed add or update leaves success false and puts the SSID on the ignore
                // list.
                AppDataManager.addNetworkToIgnoreList(context, ssid);
            }
        }

        return success;
    }

    /**
     * Updates the saved network with this SSID to EAP-SIM. Returns true only when WifiManager
     * accepted the update; a network that is not saved gives false.
     */
    public static boolean updateNetworkFromTTLStoSIM(Context context, String ssid) {
        WifiManager wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);

        WifiConfiguration wifi = new WifiConfiguration(); 
        wifi.SSID = ConnectionManager.ssidFormat(ssid);
        wifi.hiddenSSID = true;
        wifi.networkId = NetworkRequestManager.ssidToNetworkId(wifi.SSID, context);
        wifi.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.WPA_EAP);
        wifi.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.IEEE8021X);

        WifiEnterpriseConfig enterpriseConfig = new WifiEnterpriseConfig();
        enterpriseConfig.setEapMethod(WifiEnterpriseConfig.Eap.SIM);
        wifi.enterpriseConfig = enterpriseConfig;

        int res = wifiManager.updateNetwork(wifi);
        // saveConfiguration runs whether or not the update succeeded.
        wifiManager.saveConfiguration();

        return res != -1;
    }

    /**
     * Returns true in every case: the results of addNetwork and updateNetwork are not checked.
     */
    public static boolean addWPANetwork(Context context, String ssid, String preSharedKey) {

    	WifiManager wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);

    	WifiConfiguration wifi         = new WifiConfiguration(); 
		wifi.SSID                   = ConnectionManager.ssidFormat(ssid);
     	// The key goes through the same ssidFormat helper as the SSID.
     	wifi.preSharedKey           = ConnectionManager.ssidFormat(preSharedKey);
		wifi.status                 = WifiConfiguration.Status.ENABLED;
		// TKIP and CCMP are both allowed as group and pairwise ciphers, but RSN is the only
		// protocol, so the profile targets WPA2 access points.
		wifi.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.TKIP); 
		wifi.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.CCMP);
		wifi.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.WPA_PSK);
		
		wifi.allowedPairwiseCiphers.set(WifiConfiguration.PairwiseCipher.TKIP);
		wifi.allowedPairwiseCiphers.set(WifiConfiguration.PairwiseCipher.CCMP);
		
		wifi.allowedProtocols.set(WifiConfiguration.Protocol.RSN); 						

        // Unlike the EAP methods, the existing id comes from ConnectionManager with the raw SSID
        // rather than from NetworkRequestManager with the formatted one.
        wifi.networkId = ConnectionManager.ssidToNetworkId(context, ssid);

        Log.d(TAG, "Wifi networkid: "+ Integer.toString(wifi.networkId));
        if (wifi.networkId == -1) {
        	wifiManager.addNetwork(wifi);
        } else {
        	wifiManager.updateNetwork(wifi);
        }
        wifiManager.saveConfiguration();
        return true;
    }
}
