/*
 * Tests WifiConfigPlugin's bridge actions one at a time. Each test sets up the device state
 * through Robolectric shadows: SIM operator, network operator, roaming, installed services and
 * settings. It then sends actions with call or execute and checks what WifiManager saved, which
 * notification type is shown, and the status and message of each answer.
 */
package be.belrevan.cordova.wifiwizard;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Context;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiEnterpriseConfig;
import android.net.wifi.WifiManager;
import android.provider.Settings;
import android.telephony.TelephonyManager;

import be.belrevan.cordova.wifiwizard.sys.NotificationManager;

import java.util.Arrays;
import java.util.Date;
import java.util.HashSet;
import java.util.List;

import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.util.ReflectionHelpers;

public class WifiConfigPluginTest extends PluginTestBase {

    /**
     * A WPA network config as the web app sends it: security, SSID and password, with no quotes
     * around the values.
     */
    private static final String WPA = "{\"security\":\"WPA\",\"ssid\":\"Home\",\"password\":\"secret\"}";

    private List<WifiConfiguration> saved() {
        return ((WifiManager) app.getSystemService(Context.WIFI_SERVICE)).getConfiguredNetworks();
    }

    private TelephonyManager telephony() {
        return (TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE);
    }

    /** From Android O on, an app sees only its own running services, so the service is installed. */
    private void smartcardServiceInstalled() {
        shadowOf(app.getPackageManager()).addServiceIfNotPresent(new ComponentName("org.simalliance.openmobileapi.service",
                "org.simalliance.openmobileapi.service.SmartcardService"));
    }

    @Test
    public void storeAndRetrieveTextAndSets() throws Exception {
        call("store", "be.lorvonix.Mobile.module", "mobile");
        // A JSONArray argument arrives at the plugin as a nested array, which store keeps as a
        // set.
        call("store", "be.lorvonix.Mobile.allowedOperators", new JSONArray(Arrays.asList("20601", "20610")));

        assertEquals("mobile", call("retrieve", "be.lorvonix.Mobile.module"));
        // A key that was never stored reads back as "EMPTY", not as an error.
        assertEquals("EMPTY", call("retrieve", "be.lorvonix.Mobile.unknown"));
        JSONArray operators = (JSONArray) call("retrieveSet", "be.lorvonix.Mobile.allowedOperators");
        // The set's order is not fixed, so the values are compared as sets.
        assertEquals(new HashSet<>(Arrays.asList("20601", "20610")),
                new HashSet<>(Arrays.asList(operators.getString(0), operators.getString(1))));
    }

    @Test
    public void addWpaNetworkSavesQuotedSsidAndKey() throws Exception {
        call("addNetwork", WPA);

        assertEquals(1, saved().size());
        // The SSID and the key are both saved inside double quotes.
        assertEquals("\"Home\"", saved().get(0).SSID);
        assertEquals("\"secret\"", saved().get(0).preSharedKey);
    }

    @Test
    public void addEapSimNetworkOnAllowedOperatorSavesSim() throws Exception {
        smartcardServiceInstalled();
        // 20601 is on the allowed list, so the SIM qualifies for EAP-SIM.
        shadowOf(telephony()).setSimOperator("20601");
        call("store", "be.lorvonix.Mobile.allowedOperators", new JSONArray(Arrays.asList("20601")));
        // The ignore list holds the SSID about to be added, so the test can check that adding
        // removes it.
        call("store", "be.lorvonix.Mobile.wifiIgnoreList", new JSONArray(Arrays.asList("Operator", "Other")));

        call("addNetwork", "{\"security\":\"EAP_SIM\",\"ssid\":\"Operator\"}");

        assertEquals("\"Operator\"", saved().get(0).SSID);
        assertEquals(WifiEnterpriseConfig.Eap.SIM, saved().get(0).enterpriseConfig.getEapMethod());
        assertNull(shownNotificationType());
        // The app starts anew and reads its settings from the file.
        ReflectionHelpers.setStaticField(Class.forName("android.app.ContextImpl"), "sSharedPrefsCache", null);
        // After a fresh read from the file, only "Other" is left, so "Operator" was removed and
        // the change was written to disk.
        assertEquals(new JSONArray(Arrays.asList("Other")).toString(),
                call("retrieveSet", "be.lorvonix.Mobile.wifiIgnoreList").toString());
    }

    @Test
    public void eapWithoutSimSupportOrCredentialsAsksForPassword() throws Exception {
        smartcardServiceInstalled();
        // 99999 is not on the allowed list, so EAP-SIM is refused and the user is asked for a
        // password.
        shadowOf(telephony()).setSimOperator("99999");
        call("store", "be.lorvonix.Mobile.allowedOperators", new JSONArray(Arrays.asList("20601")));

        call("addNetwork", "{\"security\":\"EAP_SIM\",\"ssid\":\"Operator\"}");
        assertEquals("PASSWORD_NEEDED", shownNotificationType());
        // Clears the first notification, so the next check can only pass because of the TTLS
        // attempt.
        call("removePluginNotification");

        call("addNetwork", "{\"security\":\"EAP_TTLS\",\"ssid\":\"Operator\"}");
        assertEquals("PASSWORD_NEEDED", shownNotificationType());
        // Neither attempt saved a network.
        assertTrue(saved().isEmpty());
    }

    @Test
    public void removeNetworkRemovesOnlyASavedOne() throws Exception {
        call("addNetwork", WPA);

        // The plain name is given, without quotes; a name that is not saved answers false.
        assertEquals(false, call("removeNetwork", "Other"));
        assertEquals(true, call("removeNetwork", "Home"));
        assertTrue(saved().isEmpty());
    }

    @Test
    public void resetAllWifisReplacesEachGivenNetwork() throws Exception {
        call("addNetwork", WPA);

        // The argument maps each SSID to a full config string.
        assertEquals(true, call("resetAllWifis", new JSONObject().put("Home",
                "{\"security\":\"WPA\",\"ssid\":\"Home\",\"password\":\"changed\"}")));

        // Still one network, so the entry was replaced and no second copy was added.
        assertEquals(1, saved().size());
        assertEquals("\"changed\"", saved().get(0).preSharedKey);
    }

    @Test
    public void updateNetworkFromTtlsToSimSwitchesOnlyASavedOne() throws Exception {
        WifiConfiguration ttls = new WifiConfiguration();
        ttls.SSID = "\"Operator\"";
        ttls.enterpriseConfig.setEapMethod(WifiEnterpriseConfig.Eap.TTLS);
        ((WifiManager) app.getSystemService(Context.WIFI_SERVICE)).addNetwork(ttls);

        assertEquals(true, call("updateNetworkFromTTLStoSIM", "Operator"));
        assertEquals(WifiEnterpriseConfig.Eap.SIM, saved().get(0).enterpriseConfig.getEapMethod());
        // A name that is not saved answers false.
        assertEquals(false, call("updateNetworkFromTTLStoSIM", "Other"));
    }

    @Test
    public void eapSimRoamingNeedsAllowedCarrierAndHomeNetwork() throws Exception {
        smartcardServiceInstalled();
        shadowOf(telephony()).setNetworkOperatorName("Operator");
        call("store", "be.lorvonix.Mobile.allowedCarriers", new JSONArray(Arrays.asList("Operator")));

        // Allowed carrier on its home network gives true; the same carrier while roaming gives
        // false.
        assertEquals(true, call("canInstallEapSimRoaming"));
        shadowOf(telephony()).setIsNetworkRoaming(true);
        assertEquals(false, call("canInstallEapSimRoaming"));
    }

    @Test
    public void poorNetworkAvoidanceFollowsTheSetting() throws Exception {
        // With the setting absent, the answer is false.
        assertEquals(false, call("isPoorNetworkAvoidanceEnabled"));
        Settings.Global.putInt(app.getContentResolver(), "wifi_watchdog_poor_network_test_enabled", 1);
        assertEquals(true, call("isPoorNetworkAvoidanceEnabled"));
        Settings.Global.putInt(app.getContentResolver(), "wifi_watchdog_poor_network_test_enabled", 0);
        assertEquals(false, call("isPoorNetworkAvoidanceEnabled"));
    }

    @Test
    public void removePluginNotificationCancelsIt() throws Exception {
        NotificationManager.putNotification(app, "Update", "New networks", new Date(), "WIFI_UPDATE");

        call("removePluginNotification");

        assertNull(shownNotificationType());
        // After removal, the stored type reads "NONE".
        assertEquals("NONE", call("retrieve", "notificationType"));
    }

    @Test
    public void unknownActionAndBadConfigAreRefused() throws Exception {
        // Uses execute, not call, because call would fail on the answers these actions give.
        CordovaHost.Answer unknown = execute("noSuchAction");

        CordovaHost.Answer result = execute("addNetwork", "{\"ssid\":\"Home\"}");

        assertEquals(PluginResult.Status.INVALID_ACTION.ordinal(), unknown.status);
        assertEquals("Invalid action", unknown.message);
        assertEquals(PluginResult.Status.ERROR.ordinal(), result.status);
        // A config without "security" gets an error that names the missing field.
        assertTrue(String.valueOf(result.message).contains("security"));
    }
}
