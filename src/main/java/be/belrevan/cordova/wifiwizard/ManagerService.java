/*
 * An empty started service that the system recreates after killing it, because onStartCommand
 * returns START_STICKY. It does no work of its own and cannot be bound, since onBind returns null.
 */
package be.belrevan.cordova.wifiwizard;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * The handling service: it keeps the process up while the connection manager or auto connection
 * is on. ConnectionManager.isMyServiceRunning looks for it by this class name.
 */
public class ManagerService extends Service {

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        return START_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
