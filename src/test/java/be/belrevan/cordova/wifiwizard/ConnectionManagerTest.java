/*
 * Robolectric tests that drive the plug-in through its exec actions against a served network list.
 * They check alarms, receiver states, the stored Wi-Fi settings and the notification shown. Most
 * tests sign in a customer, start the connection manager, then fire the refresh alarm by hand and
 * inspect what changed. Helpers such as call, signIn, alarm, enabled and cloud come from
 * PluginTestBase.
 */
package be.belrevan.cordova.wifiwizard;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.os.Looper;

import be.belrevan.cordova.wifiwizard.sys.WifiStateManager;
import be.belrevan.wifitest.ConnectionManagerEventReceiver;
import be.belrevan.wifitest.WifiScanEventReceiver;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;

public class ConnectionManagerTest extends PluginTestBase {

    /**
     * Builds the JSON of one served network. The values are pasted in unescaped, so they must
     * contain no quote or backslash.
     */
    private static String network(String ssid, String password) {
        return "{\"ssid\":\"" + ssid + "\",\"security\":\"WPA\",\"password\":\"" + password + "\",\"enabled\":\"T\"}";
    }

    @Before
    public void serveNetworks() throws Exception {
        // Every test starts with networks A and B served and a refresh period of 15 minutes.
        cloud.networks().addAll(Arrays.asList(network("A", "a1"), network("B", "b1")));
        call("store", "be.lorvonix.Mobile.requestNetworkList", "networkList");
        call("setConnectionManagerFrequency", 15);
    }

    private Set<String> storedList() {
        return AppDataManager.retrieveSet(app, "be.lorvonix.Mobile.wifiSettings");
    }

    /** The refresh alarm fires, as Android broadcasts it to ConnectionManagerEventReceiver. */
    private void refreshAlarm() {
        // Fires the alarm registered for ConnectionManagerEventReceiver, then runs the main looper
        // so that the broadcast and any work queued on that looper finish before the asserts.
        shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE))
                .fireAlarm(alarm(ConnectionManagerEventReceiver.class, null));
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void startStoresServerListAndLaterAdditionsNotify() throws Exception {
        signIn("C1", true);

        assertEquals(true, call("startConnectionManager"));

        assertTrue(enabled(ConnectionManagerEventReceiver.class));
        assertTrue(enabled(WifiScanEventReceiver.class));
        // The 15 stored during setup becomes 15 * 60 * 1000 = 900000 ms, which shows the frequency
        // is kept in minutes.
        assertEquals(15 * 60 * 1000L, alarm(ConnectionManagerEventReceiver.class, null).interval);
        assertNotNull(alarm(WifiScanEventReceiver.class, WifiStateManager.WIFI_ENABLE));
        assertEquals(new HashSet<>(cloud.networks()), storedList());
        // Filling the list for the first time shows no notification.
        assertNull(shownNotificationType());

        cloud.networks().add(network("C", "c1"));
        refreshAlarm();

        // Adding network C is reported, and the stored list grows from 2 entries to 3.
        assertEquals("WIFI_UPDATE", shownNotificationType());
        assertEquals(3, storedList().size());

        // The notification is removed first, so the next assert proves a new one was shown.
        // Replacing C with D must notify again and leave exactly the served set stored.
        call("removePluginNotification");
        cloud.networks().set(2, network("D", "d1"));
        refreshAlarm();

        assertEquals("WIFI_UPDATE", shownNotificationType());
        assertEquals(new HashSet<>(cloud.networks()), storedList());
    }

    @Test
    public void changedConfigNotifiesUnlessItsSsidIsIgnored() throws Exception {
        signIn("C1", true);
        call("startConnectionManager");
        // The ignore entry holds the SSID wrapped in double quotes.
        call("store", "be.lorvonix.Mobile.wifiIgnoreList", new JSONArray(Arrays.asList("\"A\"")));

        cloud.networks().set(0, network("A", "a2"));
        refreshAlarm();
        // A's password change is not reported because A is ignored, while B's change right after
        // it is reported.
        assertNull(shownNotificationType());

        cloud.networks().set(1, network("B", "b2"));
        refreshAlarm();
        assertEquals("WIFI_UPDATE", shownNotificationType());
    }

    @Test
    public void customerWhoIsNotEligibleKeepsTheStoredList() throws Exception {
        signIn("C2", false);
        // A list stored beforehand must survive a start for a customer who is signed in as not
        // eligible.
        call("store", "be.lorvonix.Mobile.wifiSettings", new JSONArray(Arrays.asList(network("Old", "o1"))));

        call("startConnectionManager");

        assertEquals("NOT_ELIGIBLE", shownNotificationType());
        assertEquals(new HashSet<>(Arrays.asList(network("Old", "o1"))), storedList());
    }

    @Test
    public void installedConflictingAppStopsTheRefresh() throws Exception {
        signIn("C1", true);
        call("storeConflictingAppsList", new JSONArray(Arrays.asList("com.example.otherwifi")));
        PackageInfo other = new PackageInfo();
        other.packageName = "com.example.otherwifi";
        shadowOf(app.getPackageManager()).installPackage(other);

        call("startConnectionManager");

        assertEquals("CONFLICTING_APPS", shownNotificationType());
        // Nothing is stored while a listed conflicting package is installed.
        assertTrue(storedList().isEmpty());
    }

    @Test
    public void unknownRefreshTokenAsksForPasswordAndStopsRefreshing() throws Exception {
        // A refresh token value that the served side does not know.
        call("store", "be.lorvonix.Mobile.refreshTokenEncrypted", "revoked");

        call("startConnectionManager");

        // After the failed refresh the token is reset to "EMPTY", and no refresh alarm is left
        // armed.
        assertEquals("EMPTY", call("retrieve", "be.lorvonix.Mobile.refreshTokenEncrypted"));
        assertEquals("PASSWORD_NEEDED", shownNotificationType());
        assertNull(alarm(ConnectionManagerEventReceiver.class, null));
    }

    @Test
    public void customerToMigrateGetsTheMigrationUrl() throws Exception {
        signIn("C3", true);
        cloud.markForMigration("C3");

        call("startConnectionManager");

        assertEquals(cloud.url("/migrate/C3"), call("retrieve", "be.lorvonix.Mobile.migrationUrl"));
        assertEquals("MIGRATION_NEEDED", shownNotificationType());
    }

    @Test
    public void refreshTokenActionReturnsNewTokensOrInternetStatus() throws Exception {
        signIn("C1", true);

        JSONObject tokens = new JSONObject((String) call("refreshToken"));
        JSONObject again = new JSONObject((String) call("refreshToken"));

        assertEquals("ok", tokens.getString("Result"));
        assertEquals("C1", tokens.getString("customerNumber"));
        assertEquals("ok", again.getString("Result"));
        // Each refresh hands out a new access token, so two calls in a row return different
        // values.
        assertFalse(tokens.getString("accessTokenEncrypted").equals(again.getString("accessTokenEncrypted")));

        // With no active network the call still answers, with internetStatus false.
        activeNetwork(null, null);
        assertEquals(false, new JSONObject((String) call("refreshToken")).getBoolean("internetStatus"));
    }

    @Test
    public void newFrequencyReArmsAndStopUndoesTheStart() throws Exception {
        signIn("C1", true);
        call("store", "be.lorvonix.Mobile.activateConnectionManager", "true");
        call("startConnectionManager");

        // With activateConnectionManager stored as true, a new frequency re-arms the alarm at 30 *
        // 60 * 1000 = 1800000 ms.
        call("setConnectionManagerFrequency", 30);
        assertEquals(30 * 60 * 1000L, alarm(ConnectionManagerEventReceiver.class, null).interval);

        // Stop answers false and undoes every effect of start: both alarms are gone, both
        // receivers are disabled and the stored list is emptied.
        assertEquals(false, call("stopConnectionManager"));
        assertNull(alarm(ConnectionManagerEventReceiver.class, null));
        assertNull(alarm(WifiScanEventReceiver.class, WifiStateManager.WIFI_ENABLE));
        assertFalse(enabled(ConnectionManagerEventReceiver.class));
        assertFalse(enabled(WifiScanEventReceiver.class));
        assertTrue(storedList().isEmpty());
    }
}
