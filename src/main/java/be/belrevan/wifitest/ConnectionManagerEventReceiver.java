/*
 * Refreshes the wifi list whenever this receiver gets a broadcast, including the repeating alarm
 * that requestPeriodicEvent schedules; activateReceiver turns the component on or off through the
 * package manager. onReceive skips all work while the device is in Doze. Otherwise, if an active
 * network exists and is available but not yet connected, it polls every 500 ms until it connects
 * or a configured wait runs out, then calls NetworkRequestManager.refreshWifis.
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
import android.os.Build;
import android.os.PowerManager;
import android.os.SystemClock;
import android.util.Log;

import be.belrevan.cordova.wifiwizard.AppDataManager;
import be.belrevan.cordova.wifiwizard.DataManager;
import be.belrevan.cordova.wifiwizard.Globals;
import be.belrevan.cordova.wifiwizard.NetworkRequestManager;

public class ConnectionManagerEventReceiver extends BroadcastReceiver
{
	private static final String LOGTAG = ConnectionManagerEventReceiver.class.getPackage()
			.getName();

	/**
	 * The component state is set with DONT_KILL_APP, so the app's process is not killed when the
	 * state changes.
	 */
	static public void activateReceiver(final Context context, final boolean enable)
	{
		final int state = enable ? PackageManager.COMPONENT_ENABLED_STATE_ENABLED
				: PackageManager.COMPONENT_ENABLED_STATE_DISABLED;

		final ComponentName component = new ComponentName(context,
				ConnectionManagerEventReceiver.class);
		context.getPackageManager().setComponentEnabledSetting(component, state,
				PackageManager.DONT_KILL_APP);
	}

	@Override
	public void onReceive(final Context context, final Intent intent)
	{
		Log.d(LOGTAG, "ConnectionManagerEventReceiver#onReceive on "
				+ Globals.getCurrentDateTime());
		ConnectivityManager sockMan = (ConnectivityManager) context
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		PowerManager pm = (PowerManager) context
				.getSystemService(Context.POWER_SERVICE);

		// isDeviceIdleMode only exists from API 23, so the version test must come first; below API
		// 23 the work always runs.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M || !pm.isDeviceIdleMode())
		{
			NetworkInfo info = sockMan.getActiveNetworkInfo();
			if (info != null)
			{
				if (info.isAvailable())
				{
					final long startTime = System.currentTimeMillis();

					// The active network is re-read on each pass, and a null result keeps the loop
					// going. Elapsed milliseconds are compared with the configured wait: with a
					// wait of 5000, there are about ten 500 ms polls before giving up.
					while (info == null || !info.isConnected())
					{

						if (System.currentTimeMillis()
								- startTime >= DataManager
										.getWaitAfterConnectionManagerEvent(
												context.getApplicationContext()))
						{
							break;
						}

						info = sockMan.getActiveNetworkInfo();
						try
						{
							// An interrupted sleep is only logged, and polling carries on.
							Thread.sleep(500);
						}
						catch (Throwable t)
						{
							Log.e(LOGTAG, t.getLocalizedMessage());
						}
					}
				}
			}
			// Runs whether or not a connection came up, and also when there was no active network.
			NetworkRequestManager.refreshWifis(context);
		}
	}

	static public void requestPeriodicEvent(final Context context, final boolean enable)
	{
		final Intent receiverIntent = new Intent(context,
				ConnectionManagerEventReceiver.class);
		// The same request code and intent give back the same PendingIntent, so the cancel below
		// removes the alarm set earlier.
		PendingIntent sender = PendingIntent.getBroadcast(context, 234567891,
				receiverIntent, 0);
		AlarmManager alarmManager = (AlarmManager) context
				.getSystemService(Context.ALARM_SERVICE);
		if (enable)
		{
			Log.d(LOGTAG, "ConnectionManagerEventReceiver#requestPeriodicEvent on "
					+ Globals.getCurrentDateTime());
			Log.d(LOGTAG, "ConnectionManagerEventReceiver#requestPeriodicEvent every "
					+ AppDataManager.retrieve(context,
							"be.lorvonix.Mobile.connectionManagerCheckFrequency"));

			// The stored frequency is in minutes, as a string. For example, "15" gives a first
			// trigger 900000 ms from now and a repeat every 900000 ms. Integer.parseInt throws on
			// a null or non-numeric value.
			alarmManager.setInexactRepeating(AlarmManager.ELAPSED_REALTIME_WAKEUP,
					SystemClock.elapsedRealtime() + Integer.parseInt(
							AppDataManager.retrieve(context,
									"be.lorvonix.Mobile.connectionManagerCheckFrequency"))
							* 60 * 1000,
					Integer.parseInt(
							AppDataManager.retrieve(context,
									"be.lorvonix.Mobile.connectionManagerCheckFrequency"))
							* 60 * 1000,
					sender);
			// Refreshes at once rather than waiting for the first interval.
			NetworkRequestManager.refreshWifis(context);
		}
		else
		{
			alarmManager.cancel(sender);
		}
	}
}
