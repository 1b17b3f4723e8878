/*
 * Turns wifi on for a short time at intervals so the device can connect, then turns it off again
 * if it did not. A repeating inexact alarm from requestPeriodicEvent delivers WIFI_ENABLE, and
 * onReceive passes it to enableWifiToCheckIfConnect. If wifi is disabled, the stored wifi_on and
 * auto-connection flags are set and airplane mode is off, that method turns wifi on and sets a
 * one-shot alarm 10 seconds later that delivers WIFI_DISABLE. That second broadcast runs
 * disableWifiIfNotConnected, which turns wifi off if it is still unconnected, or else asks
 * WifiStateManager to re-evaluate networks. activateReceiver enables or disables the component.
 */
package be.belrevan.wifitest;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.os.SystemClock;
import android.provider.Settings;
import android.util.Log;

import be.belrevan.cordova.wifiwizard.AppDataManager;
import be.belrevan.cordova.wifiwizard.DataManager;
import be.belrevan.cordova.wifiwizard.Globals;
import be.belrevan.cordova.wifiwizard.sys.WifiStateManager;

import java.util.Calendar;

public class WifiScanEventReceiver extends BroadcastReceiver
{
  private static final String LOGTAG = WifiScanEventReceiver.class.getPackage()
                                                                  .getName();

  static public void activateReceiver(final Context context, final boolean enable)
  {
    final int state = enable ? PackageManager.COMPONENT_ENABLED_STATE_ENABLED
        : PackageManager.COMPONENT_ENABLED_STATE_DISABLED;

    final ComponentName component = new ComponentName(context,
        WifiScanEventReceiver.class);
    context.getPackageManager()
           .setComponentEnabledSetting(component, state,
        PackageManager.DONT_KILL_APP);
  }

  @Override
  public void onReceive(final Context context, final Intent intent)
  {
    Log.d(LOGTAG, "WifiScanEventReceiver#onReceive on "
        + Globals.getCurrentDateTime());
    // The return values of both handlers are ignored here.
    if (intent.getAction()
              .equals(WifiStateManager.WIFI_ENABLE))
    {
      enableWifiToCheckIfConnect(context);
    }
    if (intent.getAction()
              .equals(WifiStateManager.WIFI_DISABLE))
    {
      disableWifiIfNotConnected(context);
    }
  }

  static public void requestPeriodicEvent(final Context context,
      final boolean enable)
  {
    final Intent receiverIntent = new Intent(context, WifiScanEventReceiver.class);
    receiverIntent.setAction(WifiStateManager.WIFI_ENABLE);
    // Request code 123456789 with the WIFI_ENABLE action identifies the repeating alarm; cancel
    // only removes it if both match.
    final PendingIntent sender = PendingIntent.getBroadcast(context, 123456789,
        receiverIntent, 0);
    final AlarmManager alarmManager = (AlarmManager) context
        .getSystemService(Context.ALARM_SERVICE);
    if (enable)
    {
      // Frequency is in minutes. For example, 60 gives a first trigger 3600000 ms from now and a
      // repeat every 3600000 ms, which the system may shift to batch alarms.
      alarmManager.setInexactRepeating(AlarmManager.ELAPSED_REALTIME_WAKEUP,
          SystemClock.elapsedRealtime()
              + DataManager.getWifiScanFrequency(context) * 60 * 1000,
          DataManager.getWifiScanFrequency(context) * 60 * 1000, sender);
    }
    else
    {
      alarmManager.cancel(sender);
    }
  }

  /**
   * Returns true when wifi was switched off, and false when a re-evaluation was asked for instead.
   */
  private boolean disableWifiIfNotConnected(final Context context)
  {
    boolean result=true;
    final WifiManager wifiManager = (WifiManager) context
        .getSystemService(Context.WIFI_SERVICE);

    final ConnectivityManager connManager = (ConnectivityManager) context
        .getSystemService(Context.CONNECTIVITY_SERVICE);
    final NetworkInfo mWifi = connManager
        .getNetworkInfo(ConnectivityManager.TYPE_WIFI);

    // The else branch also runs when wifi is in any state other than enabled, such as disabled or
    // enabling, not only when it is connected.
    if (wifiManager.getWifiState() == WifiManager.WIFI_STATE_ENABLED
        && !mWifi.isConnected())
    {
      wifiManager.setWifiEnabled(false);
    }
    else
    {
      // if it's not to be disabled, then that in stead means it's enabled and
      // it's ok to try to connect
      WifiStateManager.cellChangedEvaluateWifi(context); // force a recheck of
                                                         // wifi's
      result=false;
    }
    return (result);
  }

  /**
   * Returns true whenever wifi was disabled and both flags were set, even if airplane mode then
   * kept wifi off. Returns false in every other case.
   */
  private boolean enableWifiToCheckIfConnect(final Context context)
  {
    boolean result=true;
    final WifiManager wifiManager = (WifiManager) context
        .getSystemService(Context.WIFI_SERVICE);

    final boolean autoConnection = Boolean
        .parseBoolean(AppDataManager.retrieve(context,
            "be.lorvonix.Mobile.activateAutoConnection"));
    final boolean wifi_on = AppDataManager.getwifi_on(context);
    if (wifiManager.getWifiState() == WifiManager.WIFI_STATE_DISABLED && wifi_on
        && autoConnection)
    {
      // A missing setting reads as 0, which counts as airplane mode off.
      final boolean isAirplaneModeOn = Settings.System.getInt(context
          .getContentResolver(), Settings.System.AIRPLANE_MODE_ON, 0) == 1;
      if (!isAirplaneModeOn)
      {
        wifiManager.setWifiEnabled(true);
        final Intent receiverIntent = new Intent(context, WifiScanEventReceiver.class);
        receiverIntent.setAction(WifiStateManager.WIFI_DISABLE);

        // A separate request code and the WIFI_DISABLE action keep this one-shot alarm apart from
        // the repeating one, so setting it does not replace the periodic schedule.
        final PendingIntent sender = PendingIntent.getBroadcast(context, 12345678,
            receiverIntent, 0);
        final AlarmManager alarmManager = (AlarmManager) context
            .getSystemService(Context.ALARM_SERVICE);
        // Computes wall-clock time 10 seconds ahead (12:00:00 becomes 12:00:10) for an RTC_WAKEUP
        // alarm, which wakes the device when it fires.
        final Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(System.currentTimeMillis());
        calendar.add(Calendar.SECOND, 10);

        alarmManager.set(AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis(),
            sender);
      }
    }
    else
    {
      // Wifi in a transitional state such as enabling or disabling gets no re-evaluation.
      if (wifiManager.getWifiState() == WifiManager.WIFI_STATE_ENABLED)
      {
        // re-evaluate the wifi networks only when wifi is already on
        WifiStateManager.cellChangedEvaluateWifi(context);
      }
      result=false;
    }
    return result;
  }
}
