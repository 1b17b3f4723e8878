/*
 * On boot completion, starts ManagerService, then reads two stored flags and starts the connection
 * manager, auto connection, both or neither. When both flags are false, the service is stopped
 * again right after being started. Each flag goes through Boolean.parseBoolean, so any stored
 * value other than "true" (in any case), including null, counts as false.
 */
package be.belrevan.wifitest;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import be.belrevan.cordova.wifiwizard.AppDataManager;
import be.belrevan.cordova.wifiwizard.ConnectionManager;
import be.belrevan.cordova.wifiwizard.Globals;
import be.belrevan.cordova.wifiwizard.ManagerService;

public class BootCompletedIntentReceiver extends BroadcastReceiver
{
	private static final String LOGTAG = BootCompletedIntentReceiver.class.getPackage()
			.getName();

	@Override
	public void onReceive(final Context context, final Intent intent)
	{
		Log.d(LOGTAG, "BootCompletedIntentReceiver#onReceive on "
				+ Globals.getCurrentDateTime());

		// Intents with any other action do nothing beyond the log line above.
		if ("android.intent.action.BOOT_COMPLETED".equals(intent.getAction()))
		{
			final Intent pushIntent = new Intent(context, ManagerService.class);
			context.startService(pushIntent);

			final boolean connectionManager = Boolean.parseBoolean(AppDataManager.retrieve(
					context, "be.lorvonix.Mobile.activateConnectionManager"));
			final boolean autoConnection = Boolean.parseBoolean(AppDataManager.retrieve(
					context, "be.lorvonix.Mobile.activateAutoConnection"));

			if (!connectionManager && !autoConnection)
			{
				context.stopService(pushIntent);
			}

			if (connectionManager)
			{
				ConnectionManager.startConnectionManager(context);
			}

			if (autoConnection)
			{
				ConnectionManager.startAutoConnection(context);
			}

		}
	}
}
