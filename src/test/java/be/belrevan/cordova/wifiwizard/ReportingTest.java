/*
 * Tests the reporting manager's measurements and uploads. Each test starts on Wi-Fi "A" next to
 * tower 1234 with known byte counters. Each test then changes the counters, moves the clock
 * forward with ShadowSystemClock, and sends connectivity changes or cell changes. The tests check
 * the per-tower intervals stored under each SSID, the report batches the cloud receives, and the
 * offline queue kept in AppDataManager.
 */
package be.belrevan.cordova.wifiwizard;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.telephony.cdma.CdmaCellLocation;
import android.telephony.gsm.GsmCellLocation;

import be.belrevan.wifitest.ReportEventReceiver;

import java.time.Duration;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.shadows.ShadowTrafficStats;
import org.robolectric.shadows.ShadowWifiInfo;

/** Globals is instrumented, so that its clock is the one that ShadowSystemClock advances. */
@Config(instrumentedPackages = "be.belrevan.cordova.wifiwizard.Globals")
public class ReportingTest extends PluginTestBase {

    /**
     * Wi-Fi traffic counts as total minus mobile, so these counters start Wi-Fi at 10000 bytes
     * down and 3000 up.
     */
    @Before
    public void onWifiANearTower1234() throws Exception {
        traffic(1000, 500, 11000, 3500);
        tower(1234);
        WifiInfo info = ShadowWifiInfo.newInstance();
        shadowOf(info).setSSID("A");
        shadowOf((WifiManager) app.getSystemService(Context.WIFI_SERVICE)).setConnectionInfo(info);
        // The extra info carries the SSID in quotes, as Android gives it.
        activeNetwork(ConnectivityManager.TYPE_WIFI, "\"A\"");
        // A frequency of 60 gives the hourly report alarm that the first test checks for.
        call("setReportingManagerFrequency", 60);
        // Reports queued more than this many milliseconds ago are not sent on reconnect.
        call("store", "be.lorvonix.Mobile.reporting.maxTimeStoreReport", "3600000");
    }

    /** The device's byte counters, as Android reports them. */
    private static void traffic(int mobileRx, int mobileTx, int totalRx, int totalTx) {
        ShadowTrafficStats.setMobileRxBytes(mobileRx);
        ShadowTrafficStats.setMobileTxBytes(mobileTx);
        ShadowTrafficStats.setTotalRxBytes(totalRx);
        ShadowTrafficStats.setTotalTxBytes(totalTx);
    }

    private void tower(int cid) {
        GsmCellLocation location = new GsmCellLocation();
        location.setLacAndCid(1, cid);
        shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setCellLocation(location);
        // Idling the main looper lets a registered cell-location listener see the new tower.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Connectivity changes as Android broadcasts it; null type for no network. */
    private void connectivity(Integer type, String extraInfo) {
        activeNetwork(type, extraInfo);
        // Sends the broadcast after the active network has changed, so receivers read the new
        // state.
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void startReporting() throws Exception {
        call("setReportingEnabled", true);
        // startReportingManager answers true when reporting started.
        assertEquals(true, call("startReportingManager"));
    }

    private void reportAlarm() {
        // Fires the alarm whose intent goes to ReportEventReceiver with its ACTION; idling the
        // looper delivers it.
        shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE))
                .fireAlarm(alarm(ReportEventReceiver.class, ReportEventReceiver.ACTION));
        shadowOf(Looper.getMainLooper()).idle();
    }

    private Set<String> towersOf(String ssid) {
        // The SSID itself is the key. Each entry reads "tower;downloaded;uploaded;seconds".
        return AppDataManager.retrieveSet(app, ssid);
    }

    @Test
    public void startTakesBaselinesOnceAndStopUndoesIt() throws Exception {
        startReporting();

        // 60 minutes in milliseconds.
        assertEquals(60 * 60 * 1000L, alarm(ReportEventReceiver.class, ReportEventReceiver.ACTION).interval);
        assertTrue(enabled(WifiChangeReceiver.class));
        // 11000 total minus 1000 mobile gives 10000 bytes downloaded over Wi-Fi.
        assertEquals("10000", call("retrieve", "WifiUsageDownloaded"));
        assertEquals("1234", call("retrieve", "cellTower_name"));
        assertEquals("A", call("retrieve", Reporting.WIFI_NAME));

        traffic(1000, 500, 20000, 3500);
        startReporting();
        // Still 10000 after the counters moved, so a second start keeps the baseline it took the
        // first time.
        assertEquals("10000", call("retrieve", "WifiUsageDownloaded"));

        // Stopping answers false, removes the alarm and turns the Wi-Fi change receiver off.
        assertEquals(false, call("stopReportingManager"));
        assertNull(alarm(ReportEventReceiver.class, ReportEventReceiver.ACTION));
        assertFalse(enabled(WifiChangeReceiver.class));
    }

    @Test
    public void mobileOnlyOnCdmaTracksNoWifiAndTowerZero() throws Exception {
        shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setCellLocation(new CdmaCellLocation());
        shadowOf((WifiManager) app.getSystemService(Context.WIFI_SERVICE)).setConnectionInfo(ShadowWifiInfo.newInstance());
        activeNetwork(ConnectivityManager.TYPE_MOBILE, null);

        startReporting();

        // A CDMA location gives tower "0", and a WifiInfo without an SSID leaves the name at
        // "EMPTY".
        assertEquals("0", call("retrieve", "cellTower_name"));
        assertEquals("EMPTY", call("retrieve", Reporting.WIFI_NAME));
    }

    @Test
    public void disabledReportingSetsNoAlarm() throws Exception {
        call("setReportingEnabled", false);
        call("startReportingManager");

        assertNull(alarm(ReportEventReceiver.class, ReportEventReceiver.ACTION));
    }

    @Test
    public void wifiIntervalsAddUpPerTower() throws Exception {
        startReporting();
        traffic(1000, 500, 12000, 3700);
        ShadowSystemClock.advanceBy(Duration.ofSeconds(30));
        connectivity(ConnectivityManager.TYPE_MOBILE, null);
        // Down is 12000 - 1000 - 10000 = 1000 and up is 3700 - 500 - 3000 = 200, over the 30
        // seconds on tower 1234.
        assertEquals(Collections.singleton("1234;1000;200;30"), towersOf("A"));

        // Reconnecting takes 12000 and 3700 as the new baseline.
        connectivity(ConnectivityManager.TYPE_WIFI, "\"A\"");
        traffic(1000, 500, 12500, 3800);
        ShadowSystemClock.advanceBy(Duration.ofSeconds(10));
        connectivity(ConnectivityManager.TYPE_MOBILE, null);
        // The next 500 down, 100 up and 10 seconds are added to the same tower's entry, which
        // gives 1500;300;40 and still one entry.
        assertEquals(Collections.singleton("1234;1500;300;40"), towersOf("A"));
    }

    @Test
    public void cellChangeBooksTheIntervalOnTheTowerLeft() throws Exception {
        startReporting();
        call("startCellCheck");
        traffic(1000, 500, 12000, 3700);
        ShadowSystemClock.advanceBy(Duration.ofSeconds(30));

        // With the cell check on, moving to 5678 stores the interval on 1234 and records 5678 as
        // the current tower.
        tower(5678);

        assertEquals(Collections.singleton("1234;1000;200;30"), towersOf("A"));
        assertEquals("5678", call("retrieve", "cellTower_name"));
    }

    @Test
    public void reportAlarmSendsOneBatchAndClearsTheLogs() throws Exception {
        startReporting();
        // Wi-Fi comes to 11000 - 10000 = 1000 down and 3200 - 3000 = 200 up, and mobile comes to
        // 300 down and 40 up.
        traffic(1300, 540, 12300, 3740);
        ShadowSystemClock.advanceBy(Duration.ofSeconds(30));

        reportAlarm();
        // The upload runs off the main thread, so the test polls for it.
        await(() -> cloud.reports().size() == 1);

        JSONArray batch = new JSONObject(cloud.reports().get(0)).getJSONArray("batch");
        Set<String> types = new HashSet<>();
        for (int i = 0; i < batch.length(); i++) {
            JSONObject entry = batch.getJSONObject(i);
            types.add(entry.getString("type"));
            if (entry.getString("type").equals("mobusa_wifi_usage")) {
                assertEquals("A", entry.getString("name"));
                assertEquals("1234;1000;200;30", entry.getJSONObject("kvps").getString("CelTower0"));
            } else {
                assertEquals("300;40", entry.getJSONObject("kvps").getString("Data"));
            }
        }
        assertEquals(new HashSet<>(java.util.Arrays.asList("mobusa_wifi_usage", "mobusa_mobile_usage")), types);
        // Once the batch is sent, the stored intervals for "A" are gone.
        assertTrue(towersOf("A").isEmpty());
    }

    @Test
    public void offlineReportIsQueuedAndSentOnConnectWhileYoungEnough() throws Exception {
        startReporting();
        // With no active network, the report is queued under OfflineReporting0 and the count goes
        // to 1.
        activeNetwork(null, null);

        reportAlarm();
        assertEquals("1", call("retrieve", "OfflineReportingCount"));
        String queued = (String) call("retrieve", "OfflineReporting0");
        // An entry is stored as "time;body". This one is stamped 1000, far older than the 3600000
        // ms limit, so only the fresh report reaches the cloud.
        Reporting.addToOfflineReporting(app, "1000;{\"batch\":[],\"module\":\"expired\"}");

        connectivity(ConnectivityManager.TYPE_WIFI, "\"A\"");
        await(() -> cloud.reports().size() == 1);

        // Only the body, the text after the first ';', is what gets sent.
        assertEquals(queued.split(";", 2)[1], cloud.reports().get(0));
        // The count drops to 0, so both entries, the sent one and the expired one, leave the
        // queue.
        assertEquals("0", call("retrieve", "OfflineReportingCount"));
    }

    @Test
    public void reportThatTheServerRefusesIsQueuedAgain() throws Exception {
        // With the cloud answering 500, the report goes back into the offline queue and the cloud
        // records nothing.
        cloud.setReportStatus(500);
        startReporting();

        reportAlarm();

        await(() -> "1".equals(AppDataManager.retrieve(app, "OfflineReportingCount")));
        assertTrue(cloud.reports().isEmpty());
    }
}
