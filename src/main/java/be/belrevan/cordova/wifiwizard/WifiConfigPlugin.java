/*
 * Routes each Cordova exec call, by its action name, to a static call in the settings, connection,
 * network, reporting or notification code. Arguments are read from the JSON array by position.
 * Every call runs inside execute's try block, so any exception, including a JSONException for a
 * missing or mistyped argument, reaches the web app as an error carrying the exception's message.
 * The value a call returns is then mapped by its type onto a Cordova result.
 */
package be.belrevan.cordova.wifiwizard;

import android.content.Context;

import be.belrevan.cordova.wifiwizard.sys.NotificationManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaInterface;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.CordovaWebView;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The plug-in that Cordova calls for the web app's mcf.wifiConfig: each action runs the public
 * call of the same name, with the web view's context, and answers with what it returns.
 */
public class WifiConfigPlugin extends CordovaPlugin {

    @Override
    public void initialize(CordovaInterface cordova, CordovaWebView webView) {
        super.initialize(cordova, webView);
        // Kept in a static field so that background parts without a plug-in instance can reach the
        // web view; each initialize call overwrites it.
        Globals.wv = webView;
    }

    @Override
    public boolean execute(String action, JSONArray args, CallbackContext callbackContext) throws JSONException {
        Context context = webView.getContext();
        // Stays null for calls that return nothing; the mapping below answers those with an empty
        // success.
        Object result = null;
        try {
            switch (action) {
                // settings
                case "store":
                    // The type of the second argument decides how the value is stored: ["k", ["a",
                    // "b"]] stores a set of strings, and ["k", "v"] stores text.
                    if (args.get(1) instanceof JSONArray) {
                        AppDataManager.store(context, args.getString(0), toSet(args.getJSONArray(1)));
                    } else {
                        AppDataManager.store(context, args.getString(0), args.getString(1));
                    }
                    break;
                case "retrieve":
                    result = AppDataManager.retrieve(context, args.getString(0));
                    break;
                case "retrieveSet":
                    // The set is copied into a list to build the JSON array, so the order is
                    // whatever the set's iteration gives.
                    result = new JSONArray(new ArrayList<String>(AppDataManager.retrieveSet(context, args.getString(0))));
                    break;
                case "setConnectionManagerFrequency":
                    AppDataManager.setConnectionManagerFrequency(context, args.getInt(0));
                    break;
                case "setAutoConnectionFrequency":
                    AppDataManager.setAutoConnectionFrequency(context, args.getInt(0));
                    break;
                case "setCellTowerFrequency":
                    AppDataManager.setCellTowerFrequency(context, args.getInt(0));
                    break;
                case "setReportingManagerFrequency":
                    AppDataManager.setReportingManagerFrequency(context, args.getInt(0));
                    break;
                case "setConnectionManagerMinWifiStrength24":
                    AppDataManager.setConnectionManagerMinWifiStrength24(context, args.getInt(0));
                    break;
                case "setConnectionManagerMinWifiStrength5":
                    AppDataManager.setConnectionManagerMinWifiStrength5(context, args.getInt(0));
                    break;
                case "setConnectionManagerMinWifiStrengthDefault":
                    AppDataManager.setConnectionManagerMinWifiStrengthDefault(context, args.getInt(0));
                    break;
                case "setConnectionManagerRequestTimeout":
                    AppDataManager.setConnectionManagerRequestTimeout(context, args.getInt(0));
                    break;
                case "storeConflictingAppsList":
                    // Answers with what storeConflictingAppsList returns, as a JSON array.
                    result = new JSONArray(new ArrayList<String>(AppDataManager.storeConflictingAppsList(context, args.getJSONArray(0))));
                    break;
                case "clearIgnoreList":
                    AppDataManager.clearIgnoreList(context);
                    break;
                // connection manager
                case "startConnectionManager":
                    result = ConnectionManager.startConnectionManager(context);
                    break;
                case "stopConnectionManager":
                    result = ConnectionManager.stopConnectionManager(context);
                    break;
                case "startManager":
                    result = ConnectionManager.startManager(context);
                    break;
                case "stopManager":
                    result = ConnectionManager.stopManager(context);
                    break;
                case "refreshToken":
                    result = NetworkRequestManager.refreshToken(context);
                    break;
                // networks
                case "addNetwork":
                    // Nothing from this call reaches the web app except an empty success.
                    ConnectionManager.addNetwork(context, args.getString(0));
                    break;
                case "removeNetwork":
                    result = ConnectionManager.removeNetwork(context, args.getString(0));
                    break;
                case "resetAllWifis":
                    // The argument order here is map first, then context, unlike the other calls.
                    result = ConnectionManager.resetAllWifis(toMap(args.getJSONObject(0)), context);
                    break;
                case "updateNetworkFromTTLStoSIM":
                    result = WifiConfigManager.updateNetworkFromTTLStoSIM(context, args.getString(0));
                    break;
                case "canInstallEapSim":
                    result = ConnectionManager.canInstallEapSim(context);
                    break;
                case "canInstallEapSimRoaming":
                    result = ConnectionManager.canInstallEapSimRoaming(context);
                    break;
                case "isPoorNetworkAvoidanceEnabled":
                    result = CheckAutoWifiChange.isPoorNetworkAvoidanceEnabled(context);
                    break;
                // auto connection
                case "startAutoConnection":
                    result = ConnectionManager.startAutoConnection(context);
                    break;
                case "stopAutoConnection":
                    result = ConnectionManager.stopAutoConnection(context);
                    break;
                case "startCellCheck":
                    result = ConnectionManager.startCellCheck(context);
                    break;
                case "stopCellCheck":
                    result = ConnectionManager.stopCellCheck(context);
                    break;
                // reporting
                case "setReportingEnabled":
                    Reporting.setReportingEnabled(context, args.getBoolean(0));
                    break;
                case "startReportingManager":
                    result = ReportingManager.startReportingManager(context);
                    break;
                case "stopReportingManager":
                    result = ReportingManager.stopReportingManager(context);
                    break;
                // notifications
                case "removePluginNotification":
                    NotificationManager.removePluginNotification(context);
                    break;
                default:
                    // Returning false makes Cordova report the action as unknown.
                    return false;
            }
        } catch (Exception e) {
            callbackContext.error(e.getMessage());
            // Returning true tells Cordova the action was known, so the web app gets the
            // exception's message instead of an unknown-action failure.
            return true;
        }

        if (result instanceof Boolean) {
            // A Boolean needs an explicit PluginResult because CallbackContext.success has no
            // boolean form, so false arrives as a success holding false, not as an error.
            callbackContext.sendPluginResult(new PluginResult(PluginResult.Status.OK, (Boolean) result));
        } else if (result instanceof JSONArray) {
            callbackContext.success((JSONArray) result);
        } else if (result instanceof String) {
            callbackContext.success((String) result);
        } else {
            // Null, or any other type such as a number, ends in an empty success, so such a value
            // is not passed on.
            callbackContext.success();
        }
        return true;
    }

    /**
     * Duplicates collapse, so ["a", "a"] gives a one-element set, and the array's order is not
     * kept.
     */
    private static Set<String> toSet(JSONArray array) throws JSONException {
        Set<String> set = new HashSet<String>();
        for (int i = 0; i < array.length(); i++) {
            set.add(array.getString(i));
        }
        return set;
    }

    /**
     * Flattens one level of keys. Every value is read with getString, and a failing read ends the
     * whole exec call with an error through execute's catch.
     */
    private static Map<String, String> toMap(JSONObject object) throws JSONException {
        Map<String, String> map = new HashMap<String, String>();
        for (Iterator<String> keys = object.keys(); keys.hasNext(); ) {
            String key = keys.next();
            map.put(key, object.getString(key));
        }
        return map;
    }
}
