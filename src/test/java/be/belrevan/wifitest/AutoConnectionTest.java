/*
 * Tests the auto-connection part of the plugin. startAutoConnection sets a repeating cell-check
 * alarm, listens for cell-location changes, and, when an off window is stored, sets daily alarms
 * that turn Wi-Fi off and on again. A cell change picks the strongest saved network that passes
 * the ignore list and the signal minimums. Wi-Fi scan broadcasts obey airplane mode.
 * stopAutoConnection cancels all of this. Every alarm is found through PluginTestBase.alarm by
 * receiver and action.
 */
package be.belrevan.wifitest;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.provider.Settings;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.telephony.gsm.GsmCellLocation;

import be.belrevan.cordova.wifiwizard.AppDataManager;
import be.belrevan.cordova.wifiwizard.PluginTestBase;
import be.belrevan.cordova.wifiwizard.RequestedActionManager;
import be.belrevan.cordova.wifiwizard.sys.CellStateManager;
import be.belrevan.cordova.wifiwizard.sys.WifiStateManager;

import java.util.Arrays;
import java.util.Calendar;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.shadows.ShadowScanResult;

public class AutoConnectionTest extends PluginTestBase {

    /**
     * Intent actions made from a prefix and the enum name; they are the actions of the off-window
     * alarms.
     */
    private static final String OFF = RequestedActionManager.EXPLICIT_ACTION_REQ + RequestedActionManager.RequestedAction.SCHEDULED_OFF;
    private static final String ON = RequestedActionManager.EXPLICIT_ACTION_REQ + RequestedActionManager.RequestedAction.SCHEDULED_ON;

    private WifiManager wifi() {
        return (WifiManager) app.getSystemService(Context.WIFI_SERVICE);
    }

    private TelephonyManager telephony() {
        return (TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE);
    }

    /**
     * Saves the SSID in quotes and returns the network id that WifiManager gives it.
     */
    private int save(String ssid) {
        WifiConfiguration config = new WifiConfiguration();
        config.SSID = "\"" + ssid + "\"";
        return wifi().addNetwork(config);
    }

    private void offWindow(String begin, String end) throws Exception {
        // Times are stored as "HH:mm" strings, and the window only counts while the flag is
        // "true".
        call("store", "be.lorvonix.Mobile.timeIntervalEnabled", "true");
        call("store", "be.lorvonix.Mobile.timeIntervalBegin", begin);
        call("store", "be.lorvonix.Mobile.timeIntervalEnd", end);
    }

    private void fire(ScheduledAlarm alarm) {
        shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE)).fireAlarm(alarm);
        // Idling runs the receiver's work so its effects can be checked.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void startSetsCellCheckListenerAndOffWindowAndStopCancelsThem() throws Exception {
        call("setCellTowerFrequency", 10);
        offWindow("22:00", "06:30");

        assertEquals(true, call("startAutoConnection"));

        // The frequency is in minutes: 10 gives 600000 ms.
        assertEquals(10 * 60000L, alarm(EventReceiver.class, CellStateManager.CELL_CHANGE_ACTION).interval);
        assertEquals(PhoneStateListener.LISTEN_CELL_LOCATION, shadowOf(telephony()).getEventFlags());
        ScheduledAlarm off = alarm(EventReceiver.class, OFF);
        Calendar begin = Calendar.getInstance();
        begin.setTimeInMillis(off.triggerAtTime);
        assertEquals(AlarmManager.RTC_WAKEUP, off.type);
        assertEquals(24 * 60 * 60 * 1000L, off.interval);
        assertEquals(22, begin.get(Calendar.HOUR_OF_DAY));
        // The off alarm wakes the device once a day at 22:00, at the next such time still to come.
        assertTrue(off.triggerAtTime > System.currentTimeMillis());
        assertNotNull(alarm(EventReceiver.class, ON));

        call("stopAutoConnection");

        // Stopping leaves no alarms and no phone-state listening.
        assertEquals(0, alarms().size());
        assertEquals(PhoneStateListener.LISTEN_NONE, shadowOf(telephony()).getEventFlags());
    }

    @Test
    public void offWindowWithEqualBeginAndEndIsNotScheduled() throws Exception {
        offWindow("22:00", "22:00");

        call("startAutoConnection");

        // When begin equals end, no window is scheduled, but the cell check still is.
        assertNotNull(alarm(EventReceiver.class, CellStateManager.CELL_CHANGE_ACTION));
        assertNull(alarm(EventReceiver.class, OFF));
        assertNull(alarm(EventReceiver.class, ON));
    }

    @Test
    public void cellChangeConnectsToStrongestEligibleSavedNetwork() throws Exception {
        save("Ignored");
        save("Below5");
        int good = save("Good24");
        // The ignore list holds the quoted form of the SSID.
        call("store", "be.lorvonix.Mobile.wifiIgnoreList", new org.json.JSONArray(Arrays.asList("\"Ignored\"")));
        call("setConnectionManagerMinWifiStrength24", -70);
        call("setConnectionManagerMinWifiStrengthDefault", -52);
        // Ignored is on the ignore list and Unsaved is not saved. Below5, at 5180 MHz, gets -55
        // against the default minimum of -52. Good24, at 2412 MHz, gets -60 against the 2.4 GHz
        // minimum of -70, so only Good24 qualifies.
        shadowOf(wifi()).setScanResults(Arrays.asList(
                ShadowScanResult.newInstance("Ignored", "00:00:00:00:00:01", "", -40, 2437),
                ShadowScanResult.newInstance("Unsaved", "00:00:00:00:00:02", "", -30, 2462),
                ShadowScanResult.newInstance("Below5", "00:00:00:00:00:03", "", -55, 5180),
                ShadowScanResult.newInstance("Good24", "00:00:00:00:00:04", "", -60, 2412)));
        call("startAutoConnection");

        GsmCellLocation moved = new GsmCellLocation();
        moved.setLacAndCid(7, 4321);
        shadowOf(telephony()).setCellLocation(moved);
        // The new location plus an idle looper are what deliver the cell change to the listener.
        shadowOf(Looper.getMainLooper()).idle();

        // The network enabled last must be the id that save returned for Good24.
        assertEquals(Integer.valueOf(good), shadowOf(wifi()).getLastEnabledNetwork().first);
    }

    @Test
    public void offWindowAlarmsSwitchWifiOffAndAllowItOnAgain() throws Exception {
        offWindow("22:00", "06:30");
        call("startAutoConnection");

        fire(alarm(EventReceiver.class, OFF));
        // The off alarm clears the stored wifi_on flag and turns Wi-Fi off.
        assertFalse(AppDataManager.getwifi_on(app));
        assertFalse(wifi().isWifiEnabled());

        fire(alarm(EventReceiver.class, ON));
        // The on alarm only sets the flag again; Wi-Fi itself is not checked here.
        assertTrue(AppDataManager.getwifi_on(app));
    }

    @Test
    public void wifiScanSwitchesWifiOnOutsideAirplaneModeAndOffWhenNotConnected() throws Exception {
        call("store", "be.lorvonix.Mobile.activateAutoConnection", "true");
        AppDataManager.setwifi_on(app, true);
        wifi().setWifiEnabled(false);
        Intent enable = new Intent(app, WifiScanEventReceiver.class).setAction(WifiStateManager.WIFI_ENABLE);

        // With airplane mode on, the enable broadcast leaves Wi-Fi off.
        Settings.System.putInt(app.getContentResolver(), Settings.System.AIRPLANE_MODE_ON, 1);
        app.sendBroadcast(enable);
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(wifi().isWifiEnabled());

        Settings.System.putInt(app.getContentResolver(), Settings.System.AIRPLANE_MODE_ON, 0);
        app.sendBroadcast(enable);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(wifi().isWifiEnabled());

        // The enable path sets a WIFI_DISABLE alarm, and firing it turns Wi-Fi off again because
        // no network is connected.
        fire(alarm(WifiScanEventReceiver.class, WifiStateManager.WIFI_DISABLE));
        assertFalse(wifi().isWifiEnabled());
    }

    @Test
    public void newCellCheckPeriodReArmsRunningAutoConnection() throws Exception {
        call("store", "be.lorvonix.Mobile.activateAutoConnection", "true");
        call("setCellTowerFrequency", 10);
        call("startAutoConnection");

        // Changing the period while auto-connection runs sets the cell-check alarm again at 5
        // minutes.
        call("setCellTowerFrequency", 5);

        assertEquals(5 * 60000L, alarm(EventReceiver.class, CellStateManager.CELL_CHANGE_ACTION).interval);
    }
}
