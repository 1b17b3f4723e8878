/*
 * Base for the plugin tests. Before each test it starts a fresh CordovaHost and an OperatorCloud,
 * then stores the cloud's endpoints and codes through the bridge, the same way the web app does.
 * call, execute and the other helpers drive actions and read back the device state the plugin
 * changed: the active network, alarms, enabled components and shown notifications. After each test
 * it stops cell-change requests and closes the cloud. await polls for results that a background
 * thread produces.
 */
package be.belrevan.cordova.wifiwizard;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.content.ComponentName;
import android.content.Context;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;

import be.belrevan.cloud.OperatorCloud;
import be.belrevan.cordova.wifiwizard.sys.CellStateListener;
import be.belrevan.cordova.wifiwizard.sys.CellStateManager;

import java.util.List;
import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.util.ReflectionHelpers;

/**
 * Does Cordova's part with the real framework (CordovaHost), and sends every action through its
 * bridge as the web app does, with the cloud stand-in set up as the web app would point at it.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class PluginTestBase {

    protected Application app;
    protected CordovaHost host;
    protected OperatorCloud cloud;

    @Before
    public void startHost() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // A new host for every test, so callback ids and queued scripts never carry over from one
        // test to the next.
        host = new CordovaHost(app);
        cloud = new OperatorCloud();
        cloud.useAsProxy();
        // These stores go through call, so a failed store fails setUp before any test runs.
        call("store", "be.lorvonix.Mobile.cloudWsURL", cloud.url("/ws"));
        call("store", "be.lorvonix.Mobile.spotlightUrl", cloud.url("/networks"));
        call("store", "be.lorvonix.Mobile.reporting.url", cloud.url("/report"));
        call("store", "be.lorvonix.Mobile.refreshTokenIntType", OperatorCloud.REFRESH_TOKEN);
        call("store", "be.lorvonix.Mobile.requestEligibilityCheck", OperatorCloud.ELIGIBILITY_CHECK);
        call("setConnectionManagerRequestTimeout", 2000);
    }

    @After
    public void stopHost() {
        // Passing false turns off the cell-change requests that a test may have turned on with
        // startAutoConnection or startCellCheck.
        CellStateListener.requestCellChangeEvents(app, CellStateManager.CELL_CHANGE_ACTION, false);
        cloud.close();
    }

    /** Stores a refresh token that the cloud issued to this customer, as the web app's sign-in does. */
    protected void signIn(String customerNumber, boolean eligible) throws Exception {
        // The cloud knows the customer by the token "refresh-" plus the number, and the same
        // string is stored as the plugin's refresh token, so the two match.
        cloud.addCustomer(customerNumber, "refresh-" + customerNumber, eligible);
        call("store", "be.lorvonix.Mobile.refreshTokenEncrypted", "refresh-" + customerNumber);
        call("store", "be.lorvonix.Mobile.customerNumber", customerNumber);
    }

    /** Makes the given network the active one, connected; null for none. */
    protected void activeNetwork(Integer type, String extraInfo) {
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = null;
        if (type != null) {
            // Builds a NetworkInfo that is connected and available, with subtype 0.
            info = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, type, 0, true, NetworkInfo.State.CONNECTED);
            // Sets the type name by reflection: "WIFI" for TYPE_WIFI and "MOBILE" for any other
            // type.
            ReflectionHelpers.setField(info, "mTypeName", type == ConnectivityManager.TYPE_WIFI ? "WIFI" : "MOBILE");
            shadowOf(info).setExtraInfo(extraInfo);
        }
        // A null info leaves the device with no active network.
        shadowOf(cm).setActiveNetworkInfo(info);
    }

    /** Runs an action as the web app sends it and returns the answer to its callback. */
    protected CordovaHost.Answer execute(String action, Object... args) throws Exception {
        // The answer is whatever was queued by the time exec returned. Answers posted while the
        // looper idles below are not in it.
        CordovaHost.Answer answer = host.exec(action, args);
        // Runs the main-thread work the action posted, so its effects are visible once execute
        // returns.
        shadowOf(Looper.getMainLooper()).idle();
        return answer;
    }

    /** Runs an action that must succeed and returns its message. */
    protected Object call(String action, Object... args) throws Exception {
        CordovaHost.Answer answer = execute(action, args);
        // The failure message shows the action and the answer's status name and message.
        assertTrue(action + ": " + answer, answer.ok());
        return answer.message;
    }

    protected List<ScheduledAlarm> alarms() {
        return shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE)).getScheduledAlarms();
    }

    /** The alarm whose intent goes to the given receiver with the given action (null: none). */
    protected ScheduledAlarm alarm(Class<?> receiver, String action) {
        for (ScheduledAlarm alarm : alarms()) {
            android.content.Intent intent = shadowOf(alarm.operation).getSavedIntent();
            // Matches on the receiver's class name and on the action; a null action matches only
            // an intent that has no action.
            if (receiver.getName().equals(intent.getComponent().getClassName())
                    && (action == null ? intent.getAction() == null : action.equals(intent.getAction()))) {
                return alarm;
            }
        }
        return null;
    }

    protected boolean enabled(Class<?> component) {
        return app.getPackageManager().getComponentEnabledSetting(new ComponentName(app, component))
                == PackageManager.COMPONENT_ENABLED_STATE_ENABLED;
    }

    protected List<Notification> shown() {
        return shadowOf((android.app.NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
    }

    /** The notification type last posted, or null when none is shown. */
    protected String shownNotificationType() {
        // The type is read only while some notification is shown, so a stored type with nothing on
        // screen still gives null.
        return shown().isEmpty() ? null : AppDataManager.retrieve(app, "notificationType");
    }

    /** Waits, at most ten seconds, for a condition that a background thread makes true. */
    protected static void await(Callable<Boolean> condition) throws Exception {
        // Ten seconds in nanoseconds. The condition is polled every 20 ms, and the assertion fails
        // once the deadline has passed.
        long end = System.nanoTime() + 10_000_000_000L;
        while (!condition.call()) {
            assertTrue("timed out", System.nanoTime() < end);
            Thread.sleep(20);
        }
    }
}
