/*
 * A trampoline activity with no layout: it hands on the tapped notification first, then starts the
 * app's launcher entry and finishes at once.
 */
package be.belrevan.cordova.wifiwizard;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import be.belrevan.cordova.wifiwizard.sys.NotificationManager;

/**
 * Opened by a tap on a notification: hands the stored notification type to the web app, brings up
 * the app and finishes without showing anything.
 */
public class NotificationClickActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        NotificationManager.retrieveNotification(this);
        // Null when the package has no launcher activity; in that case only the notification
        // hand-off happens.
        Intent launchIntent = getPackageManager().getLaunchIntentForPackage(getPackageName());
        if (launchIntent != null) {
            startActivity(launchIntent);
        }
        finish();
    }
}
