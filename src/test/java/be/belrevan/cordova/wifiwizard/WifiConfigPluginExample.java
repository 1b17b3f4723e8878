package be.belrevan.cordova.wifiwizard;

import android.app.Application;

import be.belrevan.cloud.OperatorCloud;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaWebView;
import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The README's start: does Cordova's part under Robolectric (a web view on the application, the
 * plug-in initialized with it) and sends a few actions as the web app does, against the cloud
 * stand-in. Run it with: mvn -q test -Dtest=WifiConfigPluginExample
 */
@RunWith(RobolectricTestRunner.class)
public class WifiConfigPluginExample {

    private WifiConfigPlugin plugin;

    private void send(String action, Object... args) throws Exception {
        CallbackContext callback = new CallbackContext();
        boolean known = plugin.execute(action, new JSONArray(args), callback);
        System.out.println(action + " -> " + (known ? callback.getResult() : "unknown action"));
    }

    @Test
    public void run() throws Exception {
        try (OperatorCloud cloud = new OperatorCloud()) {
            cloud.useAsProxy();
            cloud.addCustomer("1001", "signed-in-token", true);
            cloud.networks().add("{\"ssid\":\"Operator-WiFi\",\"security\":\"EAP_SIM\",\"enabled\":\"T\"}");

            Application app = RuntimeEnvironment.getApplication();
            CordovaWebView webView = new CordovaWebView(app);
            plugin = new WifiConfigPlugin();
            plugin.initialize(null, webView);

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

            System.out.println("scripts sent to the web view: " + webView.getScripts());
        }
    }
}
