/*
 * Receives the alarm and cell-change broadcasts aimed at this receiver and routes them by action.
 * The cell-change action re-evaluates Wi-Fi, any action with the explicit-request prefix runs the
 * requested action from the extras, and any other action is only logged. requestPeriodicEvents
 * arms or cancels these alarms, and activateReceiver switches the manifest receiver on or off; a
 * disabled receiver gets no broadcasts.
 */
package be.belrevan.wifitest;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.SystemClock;
import android.util.Log;

import be.belrevan.cordova.wifiwizard.Globals;
import be.belrevan.cordova.wifiwizard.RequestedActionManager;
import be.belrevan.cordova.wifiwizard.sys.CellStateManager;
import be.belrevan.cordova.wifiwizard.sys.WifiStateManager;

import java.util.Calendar;

public class EventReceiver extends BroadcastReceiver
{
	/**
	 * The tag is the package name rather than the class name.
	 */
	private static final String LOGTAG = EventReceiver.class.getPackage().getName();

	/**
	 * Enables or disables this receiver in the manifest without killing the app.
	 */
	static public void activateReceiver(final Context context, final boolean enable)
	{
		final int state = enable ? PackageManager.COMPONENT_ENABLED_STATE_ENABLED
				: PackageManager.COMPONENT_ENABLED_STATE_DISABLED;

		final ComponentName component = new ComponentName(context, EventReceiver.class);
		// DONT_KILL_APP keeps the running process alive; without it, Android may kill the app to
		// apply the change.
		context.getPackageManager().setComponentEnabledSetting(component, state,
				PackageManager.DONT_KILL_APP);
	}

	@Override
	public void onReceive(final Context context, final Intent intent)
	{
		Log.d(LOGTAG, "EventReceiver#onReceive " + intent.getAction() + " on "
				+ Globals.getCurrentDateTime());
		final String action = intent.getAction();
		if (CellStateManager.CELL_CHANGE_ACTION.equals(action))
		{
			WifiStateManager.cellChangedEvaluateWifi(context);
		}
		else if (action != null && action.startsWith(RequestedActionManager.EXPLICIT_ACTION_REQ))
		{
			RequestedActionManager.performRequestedAction(context, intent.getExtras());
		}
	}

	/**
	 * A repeating alarm that broadcasts the action, with the extras when given, to this receiver.
	 * Without a time the first one comes one interval from now; with {hour, minute} it comes at
	 * the next such time of day. The action identifies the alarm, so disabling cancels it
	 * whatever the time holds.
	 */
	static public void requestPeriodicEvents(final Context context, final int[] time,
			final long intervalMillis, final String action, final Bundle extras, final boolean enable)
	{
		final Intent receiverIntent = new Intent(context, EventReceiver.class);
		receiverIntent.setAction(action);
		if (extras != null)
		{
			receiverIntent.putExtras(extras);
		}
		// Request code 0 and flags 0: PendingIntents match on action and component, not on extras.
		// The same action therefore always gives the same alarm, and arming it again replaces the
		// earlier schedule.
		final PendingIntent sender = PendingIntent.getBroadcast(context, 0, receiverIntent, 0);
		final AlarmManager alarmManager = (AlarmManager) context
				.getSystemService(Context.ALARM_SERVICE);
		if (!enable)
		{
			alarmManager.cancel(sender);
		}
		else if (time == null)
		{
			// An inexact repeating alarm lets Android batch it with others. Elapsed realtime keeps
			// counting through deep sleep and is not moved by clock changes.
			alarmManager.setInexactRepeating(AlarmManager.ELAPSED_REALTIME_WAKEUP,
					SystemClock.elapsedRealtime() + intervalMillis, intervalMillis, sender);
		}
		else
		{
			final Calendar calendar = Calendar.getInstance();
			calendar.setTimeInMillis(System.currentTimeMillis());
			calendar.set(Calendar.HOUR_OF_DAY, time[0]);
			calendar.set(Calendar.MINUTE, time[1]);
			calendar.set(Calendar.SECOND, 0);
			calendar.set(Calendar.MILLISECOND, 0);
			// For example, at 23:00 with {22, 30}, today's 22:30 has passed, so the first alarm
			// comes tomorrow at 22:30. A time equal to now also moves on a day.
			if (calendar.getTimeInMillis() <= System.currentTimeMillis())
			{
				calendar.add(Calendar.DAY_OF_YEAR, 1);
			}
			// A wall-clock alarm, so it follows the device clock and time zone and wakes the
			// device when it fires.
			alarmManager.setRepeating(AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis(),
					intervalMillis, sender);
		}
	}
}
