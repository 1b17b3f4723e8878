/*
 * Posts one status notification for the Wi-Fi state machine and records which kind is showing, so
 * that a later tap can be reported to the web view. notifyAction builds a title and text from a
 * state action and a state, then hands them to putNotification. putNotification posts under one
 * fixed id and stores the type under "notificationType". removeNotification cancels that id and
 * resets the stored type to NONE. retrieveNotification reads the stored type back and passes it to
 * a JavaScript handler.
 */
package be.belrevan.cordova.wifiwizard.sys;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;

import be.belrevan.cordova.wifiwizard.AppDataManager;
import be.belrevan.cordova.wifiwizard.DataManager;
import be.belrevan.cordova.wifiwizard.DescribeableElement;
import be.belrevan.cordova.wifiwizard.Globals;
import be.belrevan.cordova.wifiwizard.NotificationClickActivity;
import be.belrevan.cordova.wifiwizard.StateMachine;
import be.lorvonix.mobile.usage.R;

import java.util.Date;

public class NotificationManager {

    /**
     * Every notification uses this id, so each new post replaces the one showing, and cancel
     * removes whichever is present.
     */
    private static final int notificationId = 0;
    private static final String LOGTAG = NotificationManager.class.getPackage().getName();

    /**
     * These are the values stored under "notificationType"; NONE means no notification is
     * currently shown.
     */
    public static final String NOTIFICATION_NONE = "NONE";
    public static final String NOTIFICATION_START_APP = "START_APP";
    public static final String NOTIFICATION_MIGRATION_NEEDED = "MIGRATION_NEEDED";
    public static final String NOTIFICATION_NOT_ELIGIBLE = "NOT_ELIGIBLE";
    public static final String NOTIFICATION_WIFI_UPDATE = "WIFI_UPDATE";
    public static final String NOTIFICATION_PERFORM_LOGOUT = "PERFORM_LOGOUT";
    public static final String NOTIFICATION_CONFLICTING_APPS = "CONFLICTING_APPS";
    public static final String NOTIFICATION_PASSWORD_NEEDED = "PASSWORD_NEEDED";

    public static void notifyAction(Context con, StateMachine.StateAction action, DescribeableElement state, Date timeTriggered, Bundle stateData) {

        if (con != null) {
            Resources res = con.getResources();
            String title = null;
            String description = null;
            if (action != null) {
                title = action.getDescription(res);
            }
            // For any action other than ADD, including a null action, the state formats its text
            // from nearby Wi-Fis, the current Wi-Fi and the off-after-disconnect timeout. ADD uses
            // only the current Wi-Fi name.
            if (action != StateMachine.StateAction.ADD) {
                Object[] args = {CellStateManager.getNearbyWifis(stateData),
                        WifiStateManager.getCurrentWifi(stateData),
                        DataManager.getOffAfterDiscTimeout(con)};
                if (state != null) {
                    description = state.getDescription(res, args);
                }
            } else {
                description = WifiStateManager.getCurrentWifi(stateData);
            }

            // Nothing is posted if either part is missing; for example, a null action leaves the
            // title null.
            if (description != null && title != null) {
                putNotification(con, title, description, timeTriggered);
            }
        }
    }

    public static void putNotification(Context con, String title, String description, Date timeTriggered, String notificationType) {
        int icon = R.drawable.ic_notification;
        // timeTriggered must not be null, because getTime is called on it.
        timeTriggered.getTime();

        Context appCon = con.getApplicationContext();

        Intent notificationIntent = new Intent(appCon, NotificationClickActivity.class);

        // NO_HISTORY keeps the click activity out of the back stack once the user leaves it.
        notificationIntent.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);

        // FLAG_CANCEL_CURRENT cancels any existing pending intent with request code 0 before this
        // one is created.
        PendingIntent contentIntent = PendingIntent.getActivity(appCon, 0, notificationIntent, PendingIntent.FLAG_CANCEL_CURRENT);

        Notification notification = new Notification.Builder(appCon)
                .setContentTitle(title)
                .setContentText(description)
                .setSmallIcon(icon)
                .setContentIntent(contentIntent)
                .setAutoCancel(true)
                .setPriority(Notification.PRIORITY_HIGH)
                .build();

        android.app.NotificationManager nm = (android.app.NotificationManager) appCon.getSystemService(
                Context.NOTIFICATION_SERVICE);

        nm.notify(notificationId, notification);

        // The type is stored after posting so that retrieveNotification can report which
        // notification was tapped.
        AppDataManager.store(appCon, "notificationType",  notificationType);

    }

    /**
     * This overload tags the notification as START_APP.
     */
    public static void putNotification(Context con, String title, String description, Date timeTriggered) {
        putNotification(con, title, description, timeTriggered, NOTIFICATION_START_APP);
    }

    public static void retrieveNotification(Context context) {
        String returnValue = AppDataManager.retrieve(context, "notificationType");

        try {
            // The stored type is quoted into a JavaScript call. Any exception, such as one from a
            // missing web view, is swallowed so the caller carries on.
            Globals.wv.sendJavascript("mcf.wifiConfig.processNotificationClick('" + returnValue + "')");
        } catch (Exception e) {
        }
    }

    public static void removePluginNotification(Context context) {
        removeNotification(context);
    }

    public static void removeNotification(Context context) {
        Context appCon = context.getApplicationContext();

        android.app.NotificationManager nm = (android.app.NotificationManager) appCon.getSystemService(
                Context.NOTIFICATION_SERVICE);

        nm.cancel(notificationId);

        // Resetting to NONE keeps the stored type in line with no notification being shown.
        AppDataManager.store(appCon, "notificationType", NOTIFICATION_NONE);
    }
}
