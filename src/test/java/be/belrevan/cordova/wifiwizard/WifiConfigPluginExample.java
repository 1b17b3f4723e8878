/*
 * Prints a walk-through. The test starts an OperatorCloud with one eligible customer and one
 * listed network, then starts a CordovaHost. It stores the cloud's settings and the sign-in token
 * through the bridge, sends a few network actions and prints each answer. At the end it prints the
 * scripts that reached the page.
 */
package be.belrevan.cordova.wifiwizard;

import be.belrevan.cloud.OperatorCloud;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The README's start: does Cordova's part under Robolectric with the real framework (CordovaHost)
 * and sends a few actions through its bridge as the web app does, against the cloud stand-in.
 * Run it with: mvn -q test -Dtest=WifiConfigPluginExample
 */
@RunWith(RobolectricTestRunner.class)
public class WifiConfigPluginExample {

    private CordovaHost host;

    private void send(String action, Object... args) throws Exception {
        // Prints the answer's status name and message, or null when no answer had come back yet.
        System.out.println(action + " -> " + host.exec(action, args));
    }

    @Test
    public void run() throws Exception {
        // Try-with-resources closes the cloud even when an action throws.
        try (OperatorCloud cloud = new OperatorCloud()) {
            cloud.useAsProxy();
            cloud.addCustomer("1001", "signed-in-token", true);
            cloud.networks().add("{\"ssid\":\"Operator-WiFi\",\"security\":\"EAP_SIM\",\"enabled\":\"T\"}");

            // Created after the cloud is set up, so its URLs are ready for the store calls that
            // follow.
            host = new CordovaHost(RuntimeEnvironment.getApplication());

            // These keys and values match what PluginTestBase stores before each test.
            send("store", "be.lorvonix.Mobile.cloudWsURL", cloud.url("/ws"));
            send("store", "be.lorvonix.Mobile.spotlightUrl", cloud.url("/networks"));
            send("store", "be.lorvonix.Mobile.refreshTokenIntType", OperatorCloud.REFRESH_TOKEN);
            send("store", "be.lorvonix.Mobile.requestEligibilityCheck", OperatorCloud.ELIGIBILITY_CHECK);
            send("store", "be.lorvonix.Mobile.refreshTokenEncrypted", "signed-in-token");
            send("store", "be.lorvonix.Mobile.customerNumber", "1001");
            send("setConnectionManagerRequestTimeout", 5000);
            send("setConnectionManagerFrequency", 15);
            send("addNetwork", "{\"security\":\"WPA\",\"ssid\":\"Home\",\"password\":\"secret\"}");
            send("canInstallEapSim");
            send("startConnectionManager");
            send("retrieveSet", "be.lorvonix.Mobile.wifiSettings");

            // Drains the bridge once more, so scripts queued by the actions above are included.
            System.out.println("scripts sent to the web view: " + host.scripts());
        }
    }
}
