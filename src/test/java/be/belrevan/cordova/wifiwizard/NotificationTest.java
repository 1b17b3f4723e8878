/*
 * Checks the plugin's notifications end to end. One test posts a notification, sends its content
 * intent, starts the activity that intent names and checks that the web app was given the
 * notification's type. The other checks the title and text that notifyAction builds for an added
 * network.
 */
package be.belrevan.cordova.wifiwizard;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;

import be.belrevan.cordova.wifiwizard.sys.NotificationManager;

import java.util.Date;

import org.junit.Test;
import org.robolectric.Robolectric;

public class NotificationTest extends PluginTestBase {

    @Test
    public void tapOnNotificationHandsItsTypeToTheWebApp() throws Exception {
        NotificationManager.putNotification(app, "Update", "New networks", new Date(), NotificationManager.NOTIFICATION_WIFI_UPDATE);

        // Sending the PendingIntent records the activity start. Idling the main looper runs the
        // work that was posted, so getNextStartedActivity then finds that start.
        shown().get(0).contentIntent.send();
        shadowOf(Looper.getMainLooper()).idle();
        Intent opened = shadowOf(app).getNextStartedActivity();
        // Builds and sets up NotificationClickActivity with the intent that was sent, so its
        // start-up code runs with the same extras.
        Activity activity = Robolectric.buildActivity(NotificationClickActivity.class, opened).setup().get();

        assertEquals(NotificationClickActivity.class.getName(), opened.getComponent().getClassName());
        // The script can only reach the page through the bridge queue, so host.scripts() drains it
        // before the check.
        assertTrue(host.scripts().contains("mcf.wifiConfig.processNotificationClick('WIFI_UPDATE')"));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void notifyActionAddShowsTheCurrentWifi() {
        Bundle state = new Bundle();
        state.putString("currentWifi", "HomeNet");

        // The Bundle supplies the "currentWifi" value that the test expects as the notification
        // text.
        NotificationManager.notifyAction(app, StateMachine.StateAction.ADD, null, new Date(), state);

        Notification notification = shown().get(0);
        assertEquals("Wi-Fi network added", notification.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("HomeNet", notification.extras.getString(Notification.EXTRA_TEXT));
    }
}
