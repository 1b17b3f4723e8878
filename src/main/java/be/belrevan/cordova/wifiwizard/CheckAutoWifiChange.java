/*
 * Decides whether the device's Wi-Fi poor-network avoidance is on by reading the platform setting,
 * and falls back to a platform default when that setting is absent.
 */
package be.belrevan.cordova.wifiwizard;

import android.content.ContentResolver;
import android.content.Context;
import android.os.Build;
import android.provider.Settings;
import android.util.Log;

import java.lang.reflect.Field;

public class CheckAutoWifiChange {
    public static boolean isPoorNetworkAvoidanceEnabled(Context ctx) {

        boolean wifiautochange = false;

        ContentResolver cr = ctx.getContentResolver();
        int settingValue;
        // The setting is read from Settings.Global from API 17 and from Settings.Secure on API 15
        // and 16; below 15 the method answers false.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            settingValue = Settings.Global.getInt(cr, "wifi_watchdog_poor_network_test_enabled", -1);
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1) {
            settingValue = Settings.Secure.getInt(cr, "wifi_watchdog_poor_network_test_enabled", -1);
        } else {
            return false;
        }

        // -1 is the default passed to getInt, so it marks an absent setting; a stored value counts
        // as enabled only when it equals 1.
        if (settingValue != -1) {
            wifiautochange = settingValue == 1;
        } else {
            Log.d("CheckAutoWifiChange", "Setting unknown");

            // On API 15 and 16 an absent setting is treated as enabled.
            wifiautochange = true;

            // Try to find DEFAULT_POOR_NETWORK_AVOIDANCE_ENABLED via reflection
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                // On API 17 and up the answer starts as false and takes the static default field's
                // value when reflection finds it.
                wifiautochange = false;
                try {
                    Class<?> wifiWatchdogStateMachineClazz = Class.forName("android.net.wifi.WifiWatchdogStateMachine");
                    Field defaultPoorNetworkAvoidanceField = wifiWatchdogStateMachineClazz.getField("DEFAULT_POOR_NETWORK_AVOIDANCE_ENABLED");
                    if (!defaultPoorNetworkAvoidanceField.isAccessible()) {
                        defaultPoorNetworkAvoidanceField.setAccessible(true);
                    }
                    // getBoolean(null) reads a static field; any of the caught exceptions leaves
                    // the answer false.
                    wifiautochange = defaultPoorNetworkAvoidanceField.getBoolean(null);
                } catch (IllegalAccessException e) {
                } catch (NoSuchFieldException e) {
                } catch (ClassNotFoundException e) {
                } catch (IllegalArgumentException e) {
                }
            }
        }

        return wifiautochange;
    }
}
