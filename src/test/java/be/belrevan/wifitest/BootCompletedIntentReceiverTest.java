/*
 * Checks what a boot-completed broadcast does: with a signed-in customer and both stored settings
 * on, ManagerService is started and never stopped and alarms are set for both receivers; with
 * nothing stored, the service is started, then stopped, and no alarm exists.
 */
package be.belrevan.wifitest;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import be.belrevan.cordova.wifiwizard.ManagerService;
import be.belrevan.cordova.wifiwizard.PluginTestBase;
import be.belrevan.cordova.wifiwizard.sys.CellStateManager;

import org.junit.Test;

public class BootCompletedIntentReceiverTest extends PluginTestBase {

    private void boot() {
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        // Robolectric delivers the broadcast through the main looper, so it must be idled before
        // the asserts or no started service or alarm would be seen yet.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void bootStartsServiceAndBothFeatures() throws Exception {
        signIn("C1", true);
        call("store", "be.lorvonix.Mobile.connectionManagerCheckFrequency", "15");
        call("store", "be.lorvonix.Mobile.activateConnectionManager", "true");
        call("store", "be.lorvonix.Mobile.activateAutoConnection", "true");

        boot();

        assertEquals(ManagerService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
        // Null means no stop was recorded, unlike the case with neither setting on.
        assertNull(shadowOf(app).getNextStoppedService());
        assertNotNull(alarm(ConnectionManagerEventReceiver.class, null));
        assertNotNull(alarm(EventReceiver.class, CellStateManager.CELL_CHANGE_ACTION));
    }

    @Test
    public void bootWithNeitherFeatureStopsService() {
        boot();

        assertEquals(ManagerService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
        assertEquals(ManagerService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
        assertEquals(0, alarms().size());
    }
}
