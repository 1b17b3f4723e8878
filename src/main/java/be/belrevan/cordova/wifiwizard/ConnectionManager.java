package be.belrevan.cordova.wifiwizard;

import android.app.ActivityManager;
import android.app.AlarmManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.telephony.TelephonyManager;
import android.util.Log;

import be.belrevan.cordova.wifiwizard.sys.CellStateListener;
import be.belrevan.cordova.wifiwizard.sys.CellStateManager;
import be.belrevan.wifitest.ConnectionManagerEventReceiver;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Static entry points for the handling service, the receivers, SIM and operator checks, and saved
 * Wi-Fi network edits.
 */
public class ConnectionManager {

    public static final String TAG = "ConnectionManager";


    /**
     * This method stops Handling service
     *
     * @param context
     * @return true if service is stopped. false if exception occurs
     */
    public static boolean stopService(Context context) {
        Intent serviceIntent = new Intent(context, ManagerService.class);
        try {
            // Any exception from the call is caught, and the failure is reported as false.
            context.stopService(serviceIntent);
        } catch (Exception e) {
            Log.d(TAG, "Service could not be stopped");
            return false;
        }
        return true;
    }

    /**
     * This method starts Handling service
     *
     * @param context
     * @return true if service is started. false if exception occurs
     */
    public static boolean startService(Context context) {
        Intent serviceIntent = new Intent(context, ManagerService.class);
        try {
            context.startService(serviceIntent);
        } catch (Exception e) {
            Log.d(TAG, "Service could not be started");
            return false;
        }
        return true;
    }

    /**
     * Method to start Wifi Handling service
     *
     * @param context
     * @return boolean (result of start the service)
     */
    public static boolean startManager(Context context) {

        return startService(context);
    }

    /**
     * Method to stop Wifi Handling service
     *
     * @param context
     * @return boolean (result of stop the service)
     */
    public static boolean stopManager(Context context) {

        boolean stopped = stopService(context);
        return stopped;
    }

    /**
     * This method retrieves List of installed conflicting apps
     *
     * @param appSet  of applications bundle names
     * @param context
     * @return list of installes conflicting apps
     */
    public static List<String> retrieveConflictingApps(Context context, Set<String> appSet) {

        List<String> appList = new ArrayList<>();
        // From Android O on, getRunningServices reports only the caller's own services. So from O
        // on, each entry is looked up as an installed package name. Before O, running service
        // class names are matched instead.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            PackageManager pm = context.getPackageManager();
            for (String packName : appSet) {
                try {
                    pm.getPackageInfo(packName, PackageManager.GET_ACTIVITIES);
                    appList.add(packName);
                } catch (PackageManager.NameNotFoundException e) {
                }
            }
        } else {
            final ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
            List<ActivityManager.RunningServiceInfo> service = am.getRunningServices(Integer.MAX_VALUE);
            for (ActivityManager.RunningServiceInfo serviceInfo : service) {
                for (String appName : appSet) {
                    // This is a case-insensitive substring match on the service class name. An app
                    // with several matching running services is added once per service, so the
                    // list can contain duplicates.
                    if (serviceInfo.service.getClassName().toLowerCase().contains(appName.toLowerCase())) {
                        appList.add(appName);
                    }
                }

            }
        }

        return appList;
    }

    /**
     * This method remove all networks from given map and tries to add them again to current WifiConfiguration
     * @param ssids map of witch contains ssids, wich should be added tot he Wifi Configuration
     * @param context
     * @return always true
     */
    public static boolean resetAllWifis(Map<String, String> ssids, Context context) {

        // For each key, the saved network with that SSID is removed first, then the JSON config
        // stored under that key is added. A malformed config is logged and skipped so the rest
        // still run. The result is true even if entries fail.
        for (String ssid : ssids.keySet()) {
            removeNetwork(context, ssid);
            try {
                addNetwork(context, ssids.get(ssid));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        return true;
    }

    /**
     * This method adds a network according to the security type given in its JSON configuration.
     * @param context ApplicationContext
     * @param config
     * @throws JSONException
     */
    public static void addNetwork(Context context, String config) throws JSONException {

        // The config must contain "security" and "ssid", and "WPA" also needs "password". A
        // missing key throws JSONException. Security names are compared ignoring case, and an
        // unknown type adds nothing.
        JSONObject object = new JSONObject(config);
        if (object.getString("security").equalsIgnoreCase("EAP_AKA")) {
            WifiConfigManager.addEAPAKANetwork(context, object.getString("ssid"));
        } else if (object.getString("security").equalsIgnoreCase("EAP_SIM")) {
            WifiConfigManager.addEAPSIMNetwork(context, object.getString("ssid"));
        } else if (object.getString("security").equalsIgnoreCase("EAP_TTLS")) {
            WifiConfigManager.addEAPTTLSNetwork(context, object.getString("ssid"), "", "");
        } else if (object.getString("security").equalsIgnoreCase("WPA")) {
            WifiConfigManager.addWPANetwork(context, object.getString("ssid"), object.getString("password"));
        }

    }

    /**
     * This method checks if it is possible to install EAP-SIM profile
     *
     * @param context Application context
     * @return boolean
     */
    public static boolean canInstallEapSim(Context context) {

        // Only the SIM operator id check decides the result here. Roaming and the carrier name are
        // not consulted.
        boolean canInstallEapSimMCC = canInstallEapSimMCC(context);
        return canInstallEapSimMCC ;
    }

    /**
     * This method returns the SIM operator id (MCC + MNC)
     *
     * @param context Application context
     * @return String
     */
    public static String getSimOperator(Context context) {

        String simOperator = manager(context).getSimOperator();
        return simOperator;
    }

    /**
     * This method checks Network operator name
     *
     * @param context Application context
     * @return String
     */
    public static String getNetworkOperatorName(Context context) {
        String netOperatorName = manager(context).getNetworkOperatorName();
        return netOperatorName;
    }

    /**
     * This method checks if Device is in roaming state
     *
     * @param context Application context
     * @return boolean
     */
    public static boolean isNetworkRoaming(Context context) {

        boolean isRoaming = manager(context).isNetworkRoaming();
        return isRoaming;
    }

    /**
     * This method initiates Telephony Manager
     *
     * @param context Application context
     * @return TelephonyManager object
     */
    private static TelephonyManager manager(Context context) {

        TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        return telephonyManager;
    }

    /**
     * This method checks if Device has allowed operator ids (MCC + MNC)
     *
     * @param context Application context
     * @return boolean
     */
    public static boolean isEapSimAllowedMCC(Context context) {

        // Exact, case-sensitive membership of the MCC + MNC string. An empty stored set always
        // gives false.
        Set<String> allowedCarrierNames = AppDataManager.retrieveSet(context, "be.lorvonix.Mobile.allowedOperators");
        String carrierOperator = getSimOperator(context);
        boolean isEapSimAllowed = allowedCarrierNames.contains(carrierOperator);
        return isEapSimAllowed;
    }

    /**
     * This method checks if Device has allowed operator name
     *
     * @param context Application context
     * @return boolean
     */
    public static boolean isEapSimAllowedCarrierName(Context context) {

        // Compares the name of the network currently registered on, not the SIM issuer. The match
        // is exact and case-sensitive.
        Set<String> allowedCarrierNames = AppDataManager.retrieveSet(context, "be.lorvonix.Mobile.allowedCarriers");
        String carrierOperator = getNetworkOperatorName(context);
        boolean isEapSimAllowed = allowedCarrierNames.contains(carrierOperator);
        return isEapSimAllowed;
    }

    /**
     * This method checks if Smartcard service is running
     *
     * @param context Application context
     * @return boolean
     */
    public static boolean isEAPSIMSupported(Context context) {

        boolean serviceRunning = false;
        // From Android O on, getRunningServices reports only the caller's own services, so there
        // the service counts when it is installed. Before O, it must be running right now.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            try {
                context.getPackageManager().getServiceInfo(new ComponentName("org.simalliance.openmobileapi.service",
                        "org.simalliance.openmobileapi.service.SmartcardService"), 0);
                return true;
            } catch (PackageManager.NameNotFoundException e) {
                return false;
            }
        }
        final ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningServiceInfo> service = am.getRunningServices(Integer.MAX_VALUE);
        for (ActivityManager.RunningServiceInfo serviceInfo : service) {
            ComponentName componentName = serviceInfo.service;
            String serviceName = componentName.getClassName();
            if ("org.simalliance.openmobileapi.service.SmartcardService".equals(serviceName)) {
                serviceRunning = true;
                break;
            }
        }
        return serviceRunning;
    }

    /**
     * This method removes a network from saved networks
     *
     * @param context Application context
     * @param ssid String, ssid value
     * @return boolean, result of removing the network from saved networks
     */
    public static boolean removeNetwork(Context context, String ssid) {

        boolean result = false;
        int netID;

        try {
            netID = ssidToNetworkId(context, ssid);
            WifiManager wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
            // A negative id means the SSID is not saved. Nothing is then removed and false is
            // returned. The result comes from the last saveConfiguration call; the return value of
            // removeNetwork itself is not checked. Any exception is logged and yields false.
            if (netID >= 0) {
                wifiManager.removeNetwork(netID);
                wifiManager.saveConfiguration();
                result = wifiManager.saveConfiguration();
            }
        } catch (Exception e) {
            Log.d(TAG, e.getMessage());
        }

        return result;
    }

    /**
     * This method finds the corresponding NetworkID for a given SSID
     *
     * @param context Application context
     * @param ssidAsString String, ssid value
     * @return int, corresponding NetworkID for a given SSID
     */
    public static int ssidToNetworkId(Context context, String ssidAsString) {

        // Saved configurations hold the SSID in double quotes, so the input is quoted before
        // comparing. The comparison ignores case. If several saved networks share the SSID, the
        // last one in the list wins. Returns -1 when none match, or when Wi-Fi is off and there
        // is no saved list.
        String ssid = ssidFormat(ssidAsString);
        int networkId = -1;

        WifiManager mWifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
        List<WifiConfiguration> currentNetworks = mWifiManager.getConfiguredNetworks();
        if (currentNetworks == null) {
            return networkId;
        }
        for (WifiConfiguration config : currentNetworks) {
            if (ssid.equalsIgnoreCase(config.SSID)) {
                networkId = config.networkId;
            }
        }
        return networkId;
    }

    /**
     * This method checks if it is possible to install EAP-SIM profile when not roaming and the carrier name is allowed
     *
     * @param context Application context
     * @return boolean
     */
    public static boolean canInstallEapSimRoaming(Context context) {

        // All three conditions must hold. The service scan runs first, and the rest are skipped
        // when it fails.
        return isEAPSIMSupported(context) && !isNetworkRoaming(context) && isEapSimAllowedCarrierName(context);
    }

    /**
     * This method checks if it is possible to install EAP-SIM profile using MCC and MNC
     *
     * @param context Application context
     * @return boolean
     */
    public static boolean canInstallEapSimMCC(Context context) {

        return isEAPSIMSupported(context) && isEapSimAllowedMCC(context);
    }

    /**
     * This method formats SSID to proper format
     *
     * @param ssid String, ssid value
     * @return String, formatted ssid value
     */
    public static String ssidFormat(String ssid) {

        // Adds a quote only at an end that lacks one: MyWifi becomes "MyWifi", and "MyWifi" stays
        // unchanged. An empty string throws StringIndexOutOfBoundsException at charAt(0).
        if (ssid.charAt(0) != '\"') {
            ssid = "\"" + ssid;
        }
        if (ssid.charAt(ssid.length() - 1) != '\"') {
            ssid = ssid + "\"";
        }

        return ssid;
    }

    /**
     * This method checks if Handling service is running
     *
     * @param mContext Application context
     * @return boolean
     */
    public static boolean isMyServiceRunning(Context mContext) {

        boolean serviceRunning = false;
        final ActivityManager am = (ActivityManager) mContext.getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningServiceInfo> service = am.getRunningServices(Integer.MAX_VALUE);
        for (ActivityManager.RunningServiceInfo serviceInfo : service) {
            ComponentName componentName = serviceInfo.service;
            String className = componentName.getClassName();
            // The class is matched by its exact name string, so renaming ManagerService requires
            // changing this literal.
            if ("be.belrevan.cordova.wifiwizard.ManagerService".equals(className)) {
                serviceRunning = true;
                break;
            }
        }
        return serviceRunning;
    }


    /**
     * This method is starting the wifi Handling
     *
     * @param context Application context
     * @return always starts
     */
    public static boolean startConnectionManager(Context context) {

        //start service
        startServiceIfNeeded(context);

        //enable specific receiver
        be.belrevan.wifitest.ConnectionManagerEventReceiver.activateReceiver(context, true);
        ConnectionManagerEventReceiver.requestPeriodicEvent(context, true);
        be.belrevan.wifitest.WifiScanEventReceiver.activateReceiver(context, true);
        be.belrevan.wifitest.WifiScanEventReceiver.requestPeriodicEvent(context, true);

        //retrieve autoconnect option
        boolean autoConnection = Boolean.parseBoolean(AppDataManager.retrieve(context, "be.lorvonix.Mobile.activateAutoConnection"));

        //if autoconnection is active, then start it
        if (autoConnection) {
            AppDataManager.setwifi_on(context, true);
            subscribeService(context, true);
        }

        return true;
    }

    /**
     * This method is stopping the wifi Handling
     *
     * @param context Application context
     * @return always stops
     */
    public static boolean stopConnectionManager(Context context) {

        //stop services
        stopServiceIfNeeded(context);

        //disable specific receiver
        be.belrevan.wifitest.ConnectionManagerEventReceiver.activateReceiver(context, false);
        be.belrevan.wifitest.ConnectionManagerEventReceiver.requestPeriodicEvent(context, false);
        be.belrevan.wifitest.WifiScanEventReceiver.activateReceiver(context, false);
        be.belrevan.wifitest.WifiScanEventReceiver.requestPeriodicEvent(context, false);

        AppDataManager.clearCurrentWifiList(context);
        // Always returns false, as do stopAutoConnection, startCellCheck and stopCellCheck.
        return false;
    }


    /**
     * This method initiates automatic connection of network
     *
     * @param context Application context
     * @return boolean
     */
    public static boolean startAutoConnection(Context context) {

        startServiceIfNeeded(context);
        subscribeService(context, true);
        AppDataManager.setwifi_on(context, true);
        return true;
    }

    //stop Autoconnection

    /**
     * This method stops automatic connection of network
     *
     * @param context Application context
     * @return boolean
     */
    public static boolean stopAutoConnection(Context context) {

        stopServiceIfNeeded(context);
        subscribeService(context, false);
        AppDataManager.setwifi_on(context, false);
        return false;
    }

    //start CellCheck

    /**
     * This method initiates service and event receiving
     *
     * @param context Application context
     * @return boolean
     */
    public static boolean startCellCheck(Context context) {

        startServiceIfNeeded(context);

        subscribeService(context, true);
        return false;
    }


    /**
     * This method stops service and event receiving
     *
     * @param context Application context
     * @return boolean
     */
    public static boolean stopCellCheck(Context context) {

        stopServiceIfNeeded(context);
        subscribeService(context, false);
        return false;
    }


    /**
     * This method initiates event and cellular change event receiving
     *
     * @param context Application context
     * @param subscribe true to subscribe, false to unsubscribe
     */
    private static void subscribeService(Context context, boolean subscribe) {

        be.belrevan.wifitest.EventReceiver.activateReceiver(context, subscribe);

        // The frequency is scaled by 60000, so 15 becomes 900,000 ms. The periodic event and the
        // cell-change listener both use CELL_CHANGE_ACTION.
        be.belrevan.wifitest.EventReceiver.requestPeriodicEvents(context, null, DataManager.getFrequency(context) * 60000,
                CellStateManager.CELL_CHANGE_ACTION, null, subscribe);
        CellStateListener.requestCellChangeEvents(context, CellStateManager.CELL_CHANGE_ACTION, subscribe);

        boolean timeIntervalEnabled = DataManager.getTimeIntervalEnabled(context);

        int[] timeIntervalBegin = DataManager.getTimeIntervalBegin(context);
        int[] timeIntervalEnd = DataManager.getTimeIntervalEnd(context);
        // Begin and end need at least two elements each, and indices 0 and 1 are compared. Equal
        // begin and end values count as invalid, so no window is scheduled.
        boolean validTimeIntervals = (timeIntervalBegin != null) && (timeIntervalBegin.length > 1)
                && (timeIntervalEnd != null) && (timeIntervalEnd.length > 1)
                && !((timeIntervalBegin[0] == timeIntervalEnd[0]) && (timeIntervalBegin[1] == timeIntervalEnd[1]));

        // When unsubscribing this always runs, even if the interval is disabled or invalid, so
        // that the two daily alarms are cancelled.
        if ((timeIntervalEnabled && validTimeIntervals) || !subscribe) {
            // The window is an off period. At the begin time a SCHEDULED_OFF action fires and at
            // the end time a SCHEDULED_ON action fires. Both repeat once a day.
            be.belrevan.wifitest.EventReceiver.requestPeriodicEvents(context, timeIntervalBegin, AlarmManager.INTERVAL_DAY,
                    RequestedActionManager.EXPLICIT_ACTION_REQ + RequestedActionManager.RequestedAction.SCHEDULED_OFF,
                    RequestedActionManager.createRequestedAction(RequestedActionManager.RequestedAction.SCHEDULED_OFF), subscribe);
            be.belrevan.wifitest.EventReceiver.requestPeriodicEvents(context, timeIntervalEnd, AlarmManager.INTERVAL_DAY,
                    RequestedActionManager.EXPLICIT_ACTION_REQ + RequestedActionManager.RequestedAction.SCHEDULED_ON,
                    RequestedActionManager.createRequestedAction(RequestedActionManager.RequestedAction.SCHEDULED_ON), subscribe);
        }
    }

    public static void startServiceIfNeeded(Context applicationContext) {

        if (!isMyServiceRunning(applicationContext)) {
            startService(applicationContext);
        }
    }

    public static void stopServiceIfNeeded(Context context) {

        if (isMyServiceRunning(context)) {
            boolean connectionManager = Boolean.parseBoolean(AppDataManager.retrieve(context, "be.lorvonix.Mobile.activateConnectionManager"));
            boolean autoConnection = Boolean.parseBoolean(AppDataManager.retrieve(context, "be.lorvonix.Mobile.activateAutoConnection"));
            // The service keeps running while either stored flag parses as "true". Callers that
            // clear a feature must update its stored flag first, or the service stays up.
            if (!connectionManager && !autoConnection) {
                stopService(context);
            }
        }
    }

}
