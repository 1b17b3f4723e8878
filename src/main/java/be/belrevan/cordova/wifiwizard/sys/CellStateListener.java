/*
 * Keeps at most one PhoneStateListener for the process, in a static field. requestCellChangeEvents
 * registers it on subscribe and removes it on unsubscribe, holding the class lock so that
 * concurrent calls cannot register two. On each change, the tower being left is booked before the
 * broadcast to EventReceiver is sent.
 */
package be.belrevan.cordova.wifiwizard.sys;

import android.content.Context;
import android.content.Intent;
import android.telephony.CellLocation;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;

import be.belrevan.cordova.wifiwizard.Reporting;
import be.belrevan.wifitest.EventReceiver;

/**
 * Follows cell-location changes: each one books the running Wi-Fi interval on the tower being
 * left and broadcasts the given action to EventReceiver.
 */
public class CellStateListener {

    private static PhoneStateListener listener;

    public static synchronized void requestCellChangeEvents(Context context, final String action, boolean subscribe) {
        final Context appContext = context.getApplicationContext();
        TelephonyManager telephonyManager = (TelephonyManager) appContext.getSystemService(Context.TELEPHONY_SERVICE);
        if (subscribe) {
            // A second subscribe while a listener exists does nothing, so the action from the
            // first subscribe stays in use even if a different action is passed.
            if (listener == null) {
                listener = new PhoneStateListener() {
                    @Override
                    public void onCellLocationChanged(CellLocation location) {
                        Reporting.changeCellTower(appContext, Reporting.getCelltowerName(appContext));
                        appContext.sendBroadcast(new Intent(appContext, EventReceiver.class).setAction(action));
                    }
                };
                telephonyManager.listen(listener, PhoneStateListener.LISTEN_CELL_LOCATION);
            }
        } else if (listener != null) {
            telephonyManager.listen(listener, PhoneStateListener.LISTEN_NONE);
            // Cleared so that a later subscribe registers a fresh listener with its own action.
            listener = null;
        }
    }
}
