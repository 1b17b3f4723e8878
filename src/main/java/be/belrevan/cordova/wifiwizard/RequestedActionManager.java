/*
 * Works with EventReceiver.requestPeriodicEvents: createRequestedAction builds the extras for an
 * alarm whose action starts with EXPLICIT_ACTION_REQ. When the alarm fires, EventReceiver passes
 * those extras back to performRequestedAction. The action travels as the enum constant's name.
 */
package be.belrevan.cordova.wifiwizard;

import android.content.Context;
import android.net.wifi.WifiManager;
import android.os.Bundle;

/**
 * Actions that an alarm asks for explicitly: the begin (SCHEDULED_OFF) and end (SCHEDULED_ON) of
 * the daily window in which Wi-Fi stays off.
 */
public class RequestedActionManager {

    /** Prefix of the action of every alarm that carries a requested action. */
    public static final String EXPLICIT_ACTION_REQ = "be.belrevan.cordova.wifiwizard.EXPLICIT_ACTION_REQ.";

    /**
     * The one extras key that both createRequestedAction and performRequestedAction use.
     */
    private static final String REQUESTED_ACTION = "requestedAction";

    public enum RequestedAction {
        SCHEDULED_OFF,
        SCHEDULED_ON
    }

    /** The extras that name the requested action on the alarm's intent. */
    public static Bundle createRequestedAction(RequestedAction action) {
        Bundle extras = new Bundle();
        extras.putString(REQUESTED_ACTION, action.name());
        return extras;
    }

    /**
     * Carries out the action named in the extras. Off stores wifi_on false and switches Wi-Fi off;
     * on stores wifi_on true, so that the periodic Wi-Fi check may switch it on again.
     */
    public static void performRequestedAction(Context context, Bundle extras) {
        // Null extras, a missing key or a name that matches neither constant lead to no action at
        // all.
        String action = extras == null ? null : extras.getString(REQUESTED_ACTION);
        if (RequestedAction.SCHEDULED_OFF.name().equals(action)) {
            AppDataManager.setwifi_on(context, false);
            WifiManager wifiManager = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
            wifiManager.setWifiEnabled(false);
        } else if (RequestedAction.SCHEDULED_ON.name().equals(action)) {
            // Only the flag changes here; nothing in this branch switches Wi-Fi itself on.
            AppDataManager.setwifi_on(context, true);
        }
    }
}
