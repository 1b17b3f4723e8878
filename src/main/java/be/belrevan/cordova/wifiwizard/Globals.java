/*
 * Holds the Cordova web view in a static field, and formats and compares wall-clock times as text.
 * Both time methods use the same pattern and Locale.US, so a time written by getCurrentDateTime
 * parses back unchanged.
 */
package be.belrevan.cordova.wifiwizard;

import org.apache.cordova.CordovaWebView;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * State shared by the plug-in and the background parts: the web view that scripts are sent to, and
 * the local date-time text that Reporting stores and the receivers log.
 */
public class Globals {

    /** Set by WifiConfigPlugin.initialize; null until Cordova has started the plug-in. */
    public static CordovaWebView wv;

    private static final String DATE_TIME_FORMAT = "yyyy-MM-dd HH:mm:ss";

    public static String getCurrentDateTime() {
        // A new formatter is built on each call because SimpleDateFormat keeps mutable state.
        // Locale.US keeps ASCII digits whatever the device language.
        return new SimpleDateFormat(DATE_TIME_FORMAT, Locale.US).format(new Date(System.currentTimeMillis()));
    }

    /**
     * Seconds from a time in the getCurrentDateTime format until now; 0 when the text does not
     * parse.
     */
    public static long differenceInTime(String dateTime) {
        try {
            Date start = new SimpleDateFormat(DATE_TIME_FORMAT, Locale.US).parse(dateTime);
            // Both the formatting and the parsing use the default time zone. Integer division
            // truncates, so 1999 ms gives 1, and a time in the future gives a negative count.
            return (System.currentTimeMillis() - start.getTime()) / 1000;
        } catch (ParseException e) {
            return 0;
        }
    }
}
