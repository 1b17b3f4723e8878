/*
 * Starts and stops report scheduling through ReportEventReceiver, keeping a running or not-running
 * flag in AppDataManager so a repeated start does not activate the receiver again.
 */
package be.belrevan.cordova.wifiwizard;

import android.content.Context;

import be.belrevan.wifitest.ReportEventReceiver;

public class ReportingManager {

    private static String REPORTING_SERVICE_STATUS = "reportingServiceStatus";
    private static String REPORTING_SERVICE_RUNNING = "reportingServiceRunning";
    private static String REPORTING_SERVICE_NOT_RUNNING = "reportingServiceNotRunning";

    /**
     * Activates the receiver and requests periodic events only when the flag is unset or marked
     * not running; it returns true either way.
     */
    public static boolean startReportingManager(Context context) {
        // check if it's already running and save that as variable in appdatamanager
        String status = AppDataManager.retrieve(context, REPORTING_SERVICE_STATUS);
        if (status.equals("EMPTY") || status.equals(REPORTING_SERVICE_NOT_RUNNING)) {
            // Do not start this service if it's already started !!!!
            AppDataManager.store(context,REPORTING_SERVICE_STATUS,REPORTING_SERVICE_RUNNING);
            ReportEventReceiver.activateReceiver(context,true);
            ReportEventReceiver.requestPeriodicEvent(context, true);
        }
        return true;
    }

    /**
     * Deactivates the receiver and periodic events without checking the flag, marks it not
     * running, and always returns false.
     */
    public static boolean stopReportingManager(Context context){
        ReportEventReceiver.activateReceiver(context, false);
        ReportEventReceiver.requestPeriodicEvent(context, false);
        AppDataManager.store(context,REPORTING_SERVICE_STATUS,REPORTING_SERVICE_NOT_RUNNING);
        return false;
    }
}
