/*
 * Schedules and handles periodic report sending. requestPeriodicEvent forces enable to false when
 * reporting is off. When it is on, it configures Reporting from the stored username, opt-out and
 * URL, enables WifiChangeReceiver, and sets a repeating alarm that delivers ACTION to this
 * receiver; otherwise it disables WifiChangeReceiver and cancels the alarm. On each alarm,
 * onReceive sends a report, or cancels the whole schedule if reporting has been turned off since.
 */
package be.belrevan.wifitest;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.SystemClock;
import android.util.Log;

import be.belrevan.cordova.wifiwizard.AppDataManager;
import be.belrevan.cordova.wifiwizard.DataManager;
import be.belrevan.cordova.wifiwizard.Globals;
import be.belrevan.cordova.wifiwizard.Reporting;
import be.belrevan.cordova.wifiwizard.WifiChangeReceiver;

public class ReportEventReceiver extends BroadcastReceiver
{
	private static final String LOGTAG = ReportEventReceiver.class.getPackage().getName();
	/**
	 * Set on the alarm intent and checked in onReceive, so the two must stay the same.
	 */
	public static final String ACTION="Logging";

	static public void activateReceiver(final Context context, final boolean enable)
	{
		final int state = enable ? PackageManager.COMPONENT_ENABLED_STATE_ENABLED
				: PackageManager.COMPONENT_ENABLED_STATE_DISABLED;

		final ComponentName component = new ComponentName(context,
				ReportEventReceiver.class);
		context.getPackageManager().setComponentEnabledSetting(component, state,
				PackageManager.DONT_KILL_APP);
	}

	@Override
	public void onReceive(final Context context, final Intent intent)
	{
		Log.d(LOGTAG, "ReportEventReceiver#onReceive on " + Globals.getCurrentDateTime());
		// Broadcasts with any other action are ignored.
		if (intent.getAction().equals(ReportEventReceiver.ACTION))
		{
			doLogging(context);
		}
	}

	static public void requestPeriodicEvent(final Context context, boolean enable)
	{
		if (!Reporting.isReportingEnabled(context))
		{
			enable = false;
		}
		Log.d("ReportingEventReceiver",
				"Frequency: " + DataManager.getReportingFrequency(context) + " enable: " + enable);
		final Intent receiverIntent = new Intent(context, ReportEventReceiver.class);
		receiverIntent.setAction(ReportEventReceiver.ACTION);
		// The request code and ACTION together identify this PendingIntent, so cancel matches the
		// alarm that setRepeating registered.
		PendingIntent sender = PendingIntent.getBroadcast(context, 987654321,
				receiverIntent, 0);
		AlarmManager alarmManager = (AlarmManager) context
				.getSystemService(Context.ALARM_SERVICE);

		if (enable)
		{
			Reporting.setReporting(context,
					AppDataManager.retrieve(context, "be.lorvonix.Mobile.reporting.username"),
					AppDataManager.retrieve(context, "be.lorvonix.Mobile.reporting.optOut"),
					AppDataManager.retrieve(context, "be.lorvonix.Mobile.reporting.url"));
			
			enableWifiChangeReceiver(context);

			// Frequency is in minutes. For example, 30 gives a first trigger 1800000 ms from now
			// and a repeat every 1800000 ms. This uses setRepeating, unlike the inexact alarms of
			// the other receivers.
			alarmManager.setRepeating(AlarmManager.ELAPSED_REALTIME_WAKEUP,
					SystemClock.elapsedRealtime()
							+ DataManager.getReportingFrequency(context) * 60 * 1000,
					DataManager.getReportingFrequency(context) * 60 * 1000, sender);
		}
		else
		{
			disableWifiChangeReceiver(context);
			alarmManager.cancel(sender);

		}
	}

	private void doLogging(final Context context)
	{
		if (Reporting.isReportingEnabled(context))
		{
			try
			{
				// Any exception from sending is discarded, so a failed report leaves the schedule
				// in place and the next alarm tries again.
				Reporting.sendReport(context);
			}
			catch (Exception e)
			{
			}		
		}
		else
		{
			// Reporting was turned off after the alarm was set, so the alarm cancels itself and
			// WifiChangeReceiver is disabled.
			requestPeriodicEvent(context, false);
		}
	}
	private static void disableWifiChangeReceiver(final Context context){
			final ComponentName receiver = new ComponentName(context, WifiChangeReceiver.class);

			context.getPackageManager().setComponentEnabledSetting(receiver,
					PackageManager.COMPONENT_ENABLED_STATE_DISABLED,
					PackageManager.DONT_KILL_APP);
	}

	private static void enableWifiChangeReceiver(final Context context){
		final ComponentName receiver = new ComponentName(context, WifiChangeReceiver.class);
		final PackageManager pm = context.getPackageManager();

		pm.setComponentEnabledSetting(receiver,
				PackageManager.COMPONENT_ENABLED_STATE_ENABLED,
				PackageManager.DONT_KILL_APP);
	}
}
