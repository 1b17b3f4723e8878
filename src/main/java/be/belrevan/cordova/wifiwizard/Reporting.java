/*
 * Tracks wifi sessions and the current cell tower, adds up per-SSID, per-tower download, upload
 * and seconds in stored app data, and posts them as a JSON batch report. All state lives in
 * AppDataManager keys. WIFI_STATUS gates the connect and disconnect transitions, and WIFI_LOGS
 * lists the SSIDs seen since the last report. Each SSID key holds a set of "tower;down;up;seconds"
 * strings, and numbered OfflineReporting keys queue unsent reports. setReporting seeds the keys;
 * connectWifi, disconnectWifi and changeCellTower fold usage in through addLog. sendReport builds
 * the report with createReport and passes it to sendReportToDB, which falls back to the offline
 * queue that connect later drains.
 */
package be.belrevan.cordova.wifiwizard;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.StrictMode;
import android.telephony.CellLocation;
import android.telephony.TelephonyManager;
import android.telephony.gsm.GsmCellLocation;
import android.util.Log;

import java.io.InputStream;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.net.ConnectException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Scanner;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Reporting {


    /**
     * Key for the SSID of the open session; disconnectWifi sets it to "" and addLog reads it to
     * find the SSID's set of tower entries.
     */
    public static final String WIFI_NAME = "wifi_name";
    private static final String CELLTOWER_NAME = "cellTower_name";
    /**
     * Key for the set of SSIDs used since the last report; connectWifi adds to it and createReport
     * reads it and then empties it.
     */
    private static final String WIFI_LOGS = "wifiLogs";
    private static final String USERNAME = "username";
    private static final String OPTOUT = "optOut";
    private static final String OSVERSION = "osVersion";
    private static final String ISEAPSIMSUPPORTED = "iseapsimsupported";
    private static final String MODULE = "be.lorvonix.Mobile.module";
    private static final String START_TIME_ON_WIFI = "startTimeOnWifi";
    private static final String NUMBER = "number";
    /**
     * Key prefix for queued reports: the entries are this prefix plus an index from 0 to the
     * stored count minus one.
     */
    private static final String OFFLINE_REPORTING = "OfflineReporting";
    /**
     * Count of queued reports, stored as a decimal string; addToOfflineReporting parses it, so it
     * must hold a number before the first report is queued.
     */
    private static final String OFFLINE_REPORTING_COUNT = "OfflineReportingCount";
    private static final String URL_REPORTING = "be.lorvonix.Mobile.reporting.url";
    private static final int MY_NOTIFICATION_ID = 1245;
    /**
     * Holds "connected" or "disconnected"; connectWifi only opens a session from "disconnected",
     * and addLog only records while "connected".
     */
    private static final String WIFI_STATUS = "reporting.wifiStatus";
    /**
     * Maximum age of a queued report in milliseconds, compared against the timestamp prefix of
     * each report.
     */
    private static final String MAX_TIME_STORE_REPORT = "be.lorvonix.Mobile.reporting.maxTimeStoreReport";
    /**
     * Stores "1" for enabled and "0" for disabled, as written by setReportingEnabled.
     */
    private static final String REPORTING_ENABLED = "be.lorvonix.Mobile.reporting.enabled";
    private static final String REPORTING = "reporting";


    /**
     * Does nothing unless DataUsage.trafficStatsAvailable() is true. Storing "0" as the offline
     * count means reports queued under earlier indices are no longer read. connectFirstTime runs
     * last, so the settings are already stored when the first session opens.
     */
    public static void setReporting(Context context, String username, String optOut, String urlReporting) {
        if (DataUsage.trafficStatsAvailable()) {
            //Set usage DL/UL (sim device)
            DataUsage.setUsage(context);
            String osVersion = Build.VERSION.RELEASE;
            AppDataManager.store(context, USERNAME, username);
            AppDataManager.store(context, ISEAPSIMSUPPORTED, isEapSupported(context));
            AppDataManager.store(context, OPTOUT, optOut);
            AppDataManager.store(context, OSVERSION, osVersion);
            AppDataManager.store(context, URL_REPORTING, urlReporting);
            AppDataManager.store(context, OFFLINE_REPORTING_COUNT, "0");
            connectFirstTime(context);
        }
    }


    /**
     * Forces WIFI_STATUS to "disconnected" before calling connectWifi, so a stale "connected"
     * value makes it start a fresh session instead of closing one.
     */
    public static void connectFirstTime(Context context) {

        Log.d("Reporting", "Connect first time");
        String wifiConnected = getConnectedWifi(context);
        if (!wifiConnected.equals("")) {
            AppDataManager.store(context, WIFI_STATUS, "disconnected");
            connectWifi(context, wifiConnected);
        }
        // Stored even without wifi, so a later addLog has a tower id; a non-GSM network stores
        // "0", which still passes addLog's non-empty check.
        AppDataManager.store(context, CELLTOWER_NAME, getCelltowerName(context));
    }


    /**
     * Works as a small state machine. From "disconnected" with a non-empty name it drains the
     * offline queue and resets the counters through connect, records the SSID and marks
     * "connected". From "connected" it closes the current session with disconnectWifi and then
     * calls itself, which recurses only once because the status is now "disconnected". Any other
     * case, such as an unset status or an empty name, changes nothing.
     */
    public static void connectWifi(Context context, String wifiName) {
        if (isReportingEnabled(context)) {
            //check for a transition at the wifistatus tag
            String wifistatus = AppDataManager.retrieve(context, WIFI_STATUS);
            //only proceed if status=disconnected and wifiName is not empty
            if (wifistatus.equals("disconnected") && !wifiName.equals("")) {

                Log.d("Reporting", "Connect wifi");
                connect(context);
                AppDataManager.store(context, WIFI_NAME, wifiName);
                AppDataManager.store(context, ISEAPSIMSUPPORTED, isEapSupported(context));

                // The set is read, extended and stored again; an SSID already present is not added
                // twice.
                Set<String> wifiLogs = AppDataManager.retrieveSet(context, WIFI_LOGS);
                wifiLogs.add(wifiName);
                AppDataManager.store(context, WIFI_LOGS, wifiLogs);

                AppDataManager.store(context, WIFI_STATUS, "connected");
            } else if (wifistatus.equals("connected")) {
                disconnectWifi(context);
                connectWifi(context, wifiName);
            }
        } else
            Log.d("Reporting", "wanted to connect, but reporting is disabled");
    }

    /**
     * Queued reports are sent before resetFields sets new baselines.
     */
    public static void connect(Context context) {

        sendOfflineReportsToDB(context);
        resetFields(context);
    }

    /**
     * Sets the baselines that addLog measures its deltas from, so each call starts a new
     * accounting interval.
     */
    public static void resetFields(Context context) {
        DataUsage.setUsageWifi(context);
        AppDataManager.store(context, START_TIME_ON_WIFI, Globals.getCurrentDateTime());
    }

    /**
     * addLog must run before the status changes, because it records nothing unless the status is
     * still "connected".
     */
    public static void disconnectWifi(Context context) {
        if (isReportingEnabled(context)) {
            Log.d("Reporting", "Disconnect wifi");
            addLog(context);
            AppDataManager.store(context, WIFI_STATUS, "disconnected");
            AppDataManager.store(context, WIFI_NAME, "");
        } else
            Log.d("Reporting", "wanted to disconnect, but reporting is disabled");
    }

    /**
     * addLog reads CELLTOWER_NAME before it is overwritten, so the interval that is ending is
     * credited to the old tower.
     */
    public static void changeCellTower(Context context, String cellTowerId) {
        if (isReportingEnabled(context)) {
            String log = addLog(context);
            Log.d("Reporting", "CellTowerId change: " + log + " New Celltower: " + cellTowerId);
            AppDataManager.store(context, CELLTOWER_NAME, cellTowerId);
        } else
            Log.d("Reporting", "wanted to change celltower, but reporting is disabled");
    }

    /**
     * Merges the usage since the last resetFields into the set stored under the current SSID. For
     * example, with {"123;1000;200;60"}, tower "123", wifi usage of 500 down and 100 up, and 30
     * seconds elapsed, the entry becomes "123;1500;300;90". Entries for other towers are copied
     * unchanged. The method returns the new set as text for logging, or a status message when
     * nothing was recorded.
     */
    private static String addLog(Context context) {

        if (isReportingEnabled(context)) {
            String wifiStatus = AppDataManager.retrieve(context, WIFI_STATUS);
            String cellTowerId = AppDataManager.retrieve(context, CELLTOWER_NAME);

            //only proceed if wifistatus is connected and there is a valid cellTowerId
            if (wifiStatus.equals("connected") && !cellTowerId.equals("")) {
                String startTimeWifi = AppDataManager.retrieve(context, START_TIME_ON_WIFI);
                String wifiSSID = AppDataManager.retrieve(context, WIFI_NAME);
                //retrieve cellTowers belonging to the wifi
                Set<String> cellTowersWifi = AppDataManager.retrieveSet(context, wifiSSID);
                // A new set is built because a matching entry must be replaced by a new string,
                // not changed in place.
                Set<String> newCellTowersWifi = new HashSet<>();

                boolean added = false;
                for (String cellTower : cellTowersWifi) {
                    // Each entry needs at least four fields; fields 1 to 3 are parsed as long.
                    String[] elements = cellTower.split(";");
                    if (elements[0].equals(cellTowerId)) {
                        long newDownload = Long.parseLong(elements[1]) + DataUsage.getWifiUsageDownloaded(context);
                        long newUpload = Long.parseLong(elements[2]) + DataUsage.getWifiUsageUploaded(context);
                        long newSeconds = Long.parseLong(elements[3]) + Globals.differenceInTime(startTimeWifi);

                        newCellTowersWifi.add(cellTowerId + ";" + Long.toString(newDownload) + ";" + Long.toString(newUpload) + ";" + Long.toString(newSeconds));
                        added = true;
                    } else {
                        newCellTowersWifi.add(cellTower);
                    }
                }

                // A tower with no entry yet starts with the current deltas as its totals.
                if (!added) {
                    //cellTower not found so add it to the new cellTowers of the wifi
                    newCellTowersWifi.add(cellTowerId + ";" + Long.toString(DataUsage.getWifiUsageDownloaded(context)) + ";" + Long.toString(DataUsage.getWifiUsageUploaded(context)) + ";" + Long.toString(Globals.differenceInTime(startTimeWifi)));
                }

                AppDataManager.store(context, wifiSSID, newCellTowersWifi);
                // Resetting the baselines keeps the same interval from being counted again on the
                // next addLog.
                resetFields(context);
                return newCellTowersWifi.toString();
            } else {
                return "Not connected";
            }
        } else {
            return "Reporting disabled";
        }

    }

    /**
     * disconnectWifi runs first so the open session is folded into the SSID sets before
     * createReport reads and clears them. When online, the report goes to the background sender,
     * and connectWifi opens a new session on the current wifi, which drains the queue. When
     * offline, the full string, timestamp included, is queued, and the status stays
     * "disconnected".
     */
    public static void sendReport(Context context) {

        disconnectWifi(context);
        //allow network access on the calling thread
        StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
        StrictMode.setThreadPolicy(policy);
        Log.d("Reporting", "Before create report");
        String data = createReport(context);
        if (NetworkRequestManager.hasInternetAccess(context)) {
            String url_data = AppDataManager.retrieve(context, URL_REPORTING);
            MyTaskParams taskParam = new MyTaskParams(context, data, url_data);
            sendReportToDB(taskParam);
            // The part before the first ';' is the millisecond creation time that createReport
            // puts in front of the report.
            Log.d("Reporting", "Send Report: " + data.split(";", 2)[0]);
            String wifiConnected = getConnectedWifi(context);
            connectWifi(context, wifiConnected);
        } else {
            Log.d("Reporting", "Store Report" + data.split(";", 2)[0]);
            addToOfflineReporting(context, data);
        }


    }

    /**
     * Loads every queued report into memory and sets the count to "0" before sending. A report
     * that fails again is therefore queued by sendReportToDB from index 0 upward. Reports older
     * than the stored maximum age are dropped. Any exception ends the method without a message.
     */
    public static void sendOfflineReportsToDB(Context context) {

        try {
            StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
            StrictMode.setThreadPolicy(policy);
            if (NetworkRequestManager.hasInternetAccess(context)) {
                // The text "EMPTY" is treated as the count never having been set.
                if (!AppDataManager.retrieve(context, OFFLINE_REPORTING_COUNT).equals("EMPTY")) {
                    int countReports = Integer.parseInt(AppDataManager.retrieve(context, OFFLINE_REPORTING_COUNT));

                    if (countReports > 0) {
                        //put them all in a list
                        List<String> reports = new ArrayList<String>();
                        for (int i = 0; i < countReports; i++) {
                            String report = AppDataManager.retrieve(context, OFFLINE_REPORTING + Integer.toString(i));
                            reports.add(report);
                        }
                        Log.d("Reporting", "Reports in offline reporting: " + reports.size());
                        Log.d("Reporting", "max time store report: " + AppDataManager.retrieve(context, MAX_TIME_STORE_REPORT));
                        // Milliseconds, compared against Date.getTime(). If this key is missing or
                        // not a number, the outer catch ends the method before the count is
                        // reset, so the reports stay queued.
                        long maxTimeStoreReports = Long.parseLong(AppDataManager.retrieve(context, MAX_TIME_STORE_REPORT));
                        //set offlinereporting count back to 0
                        AppDataManager.store(context, OFFLINE_REPORTING_COUNT, "0");
                        //send them to the server
                        String url_data = AppDataManager.retrieve(context, URL_REPORTING);
                        long timeNow = new Date().getTime();

                        for (String report : reports) {
                            // If the timestamp cannot be parsed, reportTime stays 0, so the
                            // report's age equals timeNow and it is dropped unless the maximum age
                            // is that large.
                            long reportTime = 0;
                            try {
                                reportTime = Long.parseLong(report.split(";")[0]);
                            } catch (Exception e) {
                            }

                            // For example, with timeNow 1,000,000, reportTime 400,000 and a
                            // maximum of 500,000, the age of 600,000 exceeds the maximum and the
                            // report is dropped.
                            if ((timeNow - reportTime) <= maxTimeStoreReports) {
                                MyTaskParams taskParam = new MyTaskParams(context, report, url_data);
                                sendReportToDB(taskParam);
                                Log.d("Reporting", "Send offline report: " + report.split(";", 2)[0] + " difference: " + (timeNow - reportTime));
                            } else {
                                Log.d("Reporting", "Removed Report with time: " + reportTime);
                            }

                        }
                    }
                }
            }
        } catch (Exception e) {

        }
    }

    /**
     * Appends at the index equal to the current count: with count "2" the report goes to
     * OfflineReporting2 and the count becomes "3". A count that does not parse as an integer
     * throws NumberFormatException.
     */
    public static void addToOfflineReporting(Context context, String report) {
        int count = Integer.parseInt(AppDataManager.retrieve(context, OFFLINE_REPORTING_COUNT));
        AppDataManager.store(context, OFFLINE_REPORTING + Integer.toString(count), report);
        AppDataManager.store(context, OFFLINE_REPORTING_COUNT, Integer.toString(count + 1));
    }

    /**
     * Runs the POST on an AsyncTask, so this returns before the request ends. The URL comes from
     * URL_REPORTING when the task runs, not from the url field of the parameters. A status other
     * than 200, or any exception, queues the full report again with its timestamp, so the age
     * check in sendOfflineReportsToDB applies to it later.
     */
    public static void sendReportToDB(MyTaskParams object) {

        new AsyncTask<MyTaskParams, Void, String>() {

            @Override
            protected String doInBackground(MyTaskParams... params) {

                String result = "";
                HttpURLConnection urlConnection = null;
                try { //end with finally
                    //strip the leading time from the report data
                    String data_without_time = params[0].data.split(";", 2)[1];

                    String urlString = AppDataManager.retrieve(params[0].context, URL_REPORTING);
                    URL reportingUrl = new URL(urlString);
                    urlConnection = (HttpURLConnection) reportingUrl.openConnection();

                    // The connect and read timeouts are each twice this stored value; a missing or
                    // non-numeric value throws and the report is queued.
                    int requestTimeout = Integer.parseInt(AppDataManager.retrieve(params[0].context, "be.lorvonix.Mobile.connectionManagerRequestTimeout"));

                    urlConnection.setConnectTimeout(requestTimeout * 2);
                    urlConnection.setReadTimeout(requestTimeout * 2);

                    urlConnection.setDoOutput(true); // Let the RTS know that we want to do output.
                    urlConnection.setDoInput(true); // Let the run-time system (RTS) know that we want input.
                    urlConnection.setRequestProperty("Accept-Charset", "UTF-8");
                    urlConnection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded;charset=UTF-8");

                    urlConnection.setRequestMethod("POST");
                    OutputStreamWriter wr = new OutputStreamWriter(urlConnection.getOutputStream(), "UTF-8");
                    wr.write("data=" + URLEncoder.encode(data_without_time, "UTF-8"));
                    wr.close();

                    // Only 200 counts as success; any other status, including other 2xx codes,
                    // queues the report again.
                    if (urlConnection.getResponseCode() == HttpURLConnection.HTTP_OK) {
                        result = params[0].data.split(";", 2)[0] + " Send";
                    } else {
                        Reporting.addToOfflineReporting(params[0].context, params[0].data);
                        result = params[0].data.split(";", 2)[0] + " Added to offline reporting";
                    }

                } catch (ConnectException e) {
                    //save in offlineReporting!
                    Reporting.addToOfflineReporting(params[0].context, params[0].data);
                    result = params[0].data.split(";", 2)[0] + " Added to offline reporting";

                } catch (UnknownHostException e) {
                    Reporting.addToOfflineReporting(params[0].context, params[0].data);
                    result = params[0].data.split(";", 2)[0] + " Added to offline reporting";

                } catch (Exception e) {
                    Reporting.addToOfflineReporting(params[0].context, params[0].data);
                    result = params[0].data.split(";", 2)[0] + " Added to offline reporting";

                } finally {
                    // The finally block disconnects on success and on every caught failure.
                    if (urlConnection != null) {
                        urlConnection.disconnect();
                    }

                }

                return result;
            }

            @Override
            protected void onPostExecute(String result) {
                Log.d("Reporting", "Report: " + result);
            }
        }.execute(object);

    }

    /**
     * Carries the context and report string into the task; the url field is set but doInBackground
     * reads the URL from stored data instead.
     */
    private static class MyTaskParams {
        Context context;
        String data;
        String url;

        MyTaskParams(Context _context, String _data, String _url) {
            this.context = _context;
            this.data = _data;
            this.url = _url;
        }
    }


    /**
     * Returns "timestamp;json", where the JSON holds a "batch" array with one object per SSID
     * logged since the last report, then one mobile-usage object, plus "module". Reading consumes
     * the state: WIFI_LOGS is emptied and each SSID key is deleted, so each entry is reported
     * once. data is assigned only after the JSON is complete, so a JSONException returns "" even
     * though the stored logs are already cleared.
     */
    private static String createReport(Context context) {
        String data = "";

        try {
            String username = AppDataManager.retrieve(context, USERNAME);
            String iseapsim = AppDataManager.retrieve(context, ISEAPSIMSUPPORTED);
            String optOut = AppDataManager.retrieve(context, OPTOUT);
            String osVersion = AppDataManager.retrieve(context, OSVERSION);
            String module = AppDataManager.retrieve(context, MODULE);
            // createMobileData also resets the mobile usage baseline, so each report counts mobile
            // usage since the previous one.
            String sMobileData = createMobileData(context);
            String accessToken = "";
            String idToken = "";
            long timeNow = new Date().getTime();


            try {
                accessToken = URLEncoder.encode(AppDataManager.retrieve(context, "be.lorvonix.Mobile.accessTokenEncrypted"), "UTF-8");
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
            try {
                idToken = URLEncoder.encode(AppDataManager.retrieve(context, "be.lorvonix.Mobile.idTokenEncrypted"), "UTF-8");
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }

            //Create JSON array
            JSONObject json = new JSONObject();
            JSONArray jsonList = new JSONArray();
            //take all logged wifis and clear the list
            Set<String> wifiLogs = AppDataManager.retrieveSet(context, WIFI_LOGS);
            // The list is cleared before the loop, so SSIDs logged while the report is being built
            // go into the next report.
            AppDataManager.store(context, WIFI_LOGS, new HashSet<String>());

            for (String wifiLog : wifiLogs) {
                Set<String> wifiCellTowers = AppDataManager.retrieveSet(context, wifiLog);
                AppDataManager.delete(context, wifiLog);
                //first send the wifi_usage to the request array
                JSONObject json_wifi = new JSONObject();
                json_wifi.put("module", module);
                json_wifi.put("type", "mobusa_wifi_usage");
                json_wifi.put("accessTokenEncrypted", accessToken);
                json_wifi.put("idTokenEncrypted", idToken);
                json_wifi.put("name", wifiLog);

                //now create a json_kvps object
                JSONObject json_kvps = new JSONObject();
                //fill the kvps with previous objects
                json_kvps.put("Username", username);
                json_kvps.put("EAPSIM/EAPTTLS", iseapsim);
                json_kvps.put("OptOut", optOut);
                json_kvps.put("OSplatform", "Android");
                json_kvps.put("OSversion", osVersion);
                json_kvps.put("TimeCreated", Long.toString(timeNow));

                // Towers are numbered CelTower0, CelTower1 and so on in set iteration order, which
                // is not a stable order.
                int j = 0;
                for (String wifiCellTower : wifiCellTowers) {
                    String[] wifiCellTowerSplit = wifiCellTower.split(";");
                    // Only the first four fields are joined again; any later fields are dropped.
                    json_kvps.put("CelTower" + Integer.toString(j), wifiCellTowerSplit[0] + ";" + wifiCellTowerSplit[1] + ";" + wifiCellTowerSplit[2] + ";" + wifiCellTowerSplit[3]);
                    j++;
                }
                json_wifi.put("kvps", json_kvps);

                //append json object to json Array
                jsonList.put(json_wifi);
            }
            // The mobile object is always added, even when no SSID was logged, and it carries no
            // idToken.
            JSONObject json_usage = new JSONObject();
            json_usage.put("module", module);
            json_usage.put("type", "mobusa_mobile_usage");
            json_usage.put("name", "mobile");
            json_usage.put("accessTokenEncrypted", accessToken);

            JSONObject json_usage_kvps = new JSONObject();
            json_usage_kvps.put("Username", username);
            json_usage_kvps.put("OptOut", optOut);
            json_usage_kvps.put("OSplatform", "Android");
            json_usage_kvps.put("OSversion", osVersion);
            json_usage_kvps.put("Data", sMobileData);
            json_usage_kvps.put("TimeCreated", Long.toString(timeNow));

            json_usage.put("kvps", json_usage_kvps);
            //append json object to json Array
            jsonList.put(json_usage);

            //final json to send to server
            JSONObject json_to_send = new JSONObject();
            json_to_send.put("batch", jsonList);
            //add module
            json_to_send.put("module", module);

            // This timestamp prefix is used for the age check and in log lines, and sendReportToDB
            // removes it before posting.
            data = "" + timeNow + ";";
            data = data + json_to_send.toString();

        } catch (JSONException e) {
        }

        return data;
    }

    /**
     * The "\\A" delimiter makes the whole stream a single token; an empty stream gives "".
     */
    public static String convertStreamToString(InputStream is) {
        Scanner s = new Scanner(is).useDelimiter("\\A");
        return s.hasNext() ? s.next() : "";
    }


    /**
     * Returns "down;up" from DataUsage, or "" if reading throws. setUsageMobile runs only after a
     * successful read.
     */
    public static String createMobileData(Context context) {
        String reportingMobileData = "";
        try {
            long mobileD = DataUsage.getMobileUsageDownloaded(context);
            long mobileU = DataUsage.getMobileUsageUploaded(context);
            Log.d("Reporting", "Mobile downloaded: " + Long.toString(mobileD) + " uploaded: " + Long.toString(mobileU));
            reportingMobileData = Long.toString(mobileD) + ";" + Long.toString(mobileU);
            //additional set mobile usage
            DataUsage.setUsageMobile(context);
        } catch (Exception e) {
            Log.d("Reporting", e.toString());
            reportingMobileData = "";
        }
        return reportingMobileData;
    }

    /**
     * Returns the label that is stored under ISEAPSIMSUPPORTED and reported as EAPSIM/EAPTTLS.
     */
    public static String isEapSupported(Context context) {
        if (ConnectionManager.canInstallEapSimMCC(context)) {
            return "EAP-SIM";
        } else {
            return "EAP-TTLS";
        }
    }

    /**
     * Returns the WifiManager SSID only while the active connected network is wifi, else "". The
     * quotes around the SSID are removed.
     */
    public static String getConnectedWifi(Context context) {

        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // The null check comes first, so the later calls in the chain do not run on a missing
        // network.
        if (cm.getActiveNetworkInfo() != null && cm.getActiveNetworkInfo().isAvailable() && cm.getActiveNetworkInfo().isConnected()
                && cm.getActiveNetworkInfo().getType() == ConnectivityManager.TYPE_WIFI) {
            WifiManager wifiManager = (WifiManager)
                    context.getSystemService(Context.WIFI_SERVICE);
            WifiInfo wifiInfo = wifiManager.getConnectionInfo();
            String wifiserviceName = wifiInfo.getSSID().replaceAll("\"", "");
            return wifiserviceName;

        } else
            return "";

    }

    /**
     * Returns "0" when there is no GSM cell location, e.g. on a CDMA network.
     */
    public static String getCelltowerName(Context context) {
        TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        CellLocation cellLocation = telephonyManager.getCellLocation();
        String ret = "0";
        //make sure the cellLocation is a GSM one to prevent exceptions
        if (cellLocation instanceof GsmCellLocation) {
            ret = Integer.toString(((GsmCellLocation) cellLocation).getCid());
        }
        return ret;
    }


    /**
     * Uses 1024-based units chosen by the base-1024 logarithm. For example, 1536 gives exp 1 and
     * "1.5 KB", and 1048576 gives exp 2 and "1.0 MB". Values below 1024, including negative ones,
     * print as plain bytes. The decimal separator follows the default locale.
     */
    public static String humanReadableByteCount(long bytes) {
        int unit = 1024;
        if (bytes < unit) return bytes + " B";
        int exp = (int) (Math.log(bytes) / Math.log(unit));
        String pre = ("KMGTPE").charAt(exp - 1) + "";
        return String.format("%.1f %sB", bytes / Math.pow(unit, exp), pre);
    }

    /**
     * Registers a new WifiChangeReceiver for connectivity-change broadcasts on the given context.
     */
    private static void setWifiChangeReceiver(Context context) {
        Log.d("Reporting", "Start wifichangereceiver");
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("android.net.conn.CONNECTIVITY_CHANGE");
        BroadcastReceiver receiver = new WifiChangeReceiver();
        context.registerReceiver(receiver, intentFilter);
    }


    /**
     * Returns true only for a stored value that parses to 1. "EMPTY" gives false, and any other
     * non-numeric text throws NumberFormatException.
     */
    public static boolean isReportingEnabled(Context context) {
        String bool = AppDataManager.retrieve(context, REPORTING_ENABLED);
        if (!bool.equals("EMPTY")) {
            if (Integer.parseInt(bool) == 1)
                return true;
        }
        return false;
    }

    public static void setReportingEnabled(Context context, boolean b) {
        String result = "0";
        if (b) {
            result = "1";
        }
        AppDataManager.store(context, REPORTING_ENABLED, result);
    }
}
