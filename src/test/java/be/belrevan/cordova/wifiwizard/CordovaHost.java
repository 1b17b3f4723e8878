/*
 * Runs the real Cordova web view and plugin manager under Robolectric, with WifiConfigPlugin
 * registered, and plays the page's side of the native bridge. The constructor must run first: it
 * gets the bridge secret from the "gap_init" prompt and finds the "_cordovaNative" object, and
 * every later bridge call passes that secret. exec and scripts both feed the bridge's reply text
 * to read. read splits that text into messages, adds script messages to scripts, and files
 * callback answers by id in answers, where exec picks up its own. The counter, the answer map and
 * the script list are shared by all calls on one host.
 */
package be.belrevan.cordova.wifiwizard;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.webkit.JsPromptResult;
import android.webkit.WebView;

import androidx.appcompat.app.AppCompatActivity;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.cordova.CordovaInterfaceImpl;
import org.apache.cordova.CordovaPreferences;
import org.apache.cordova.CordovaWebViewImpl;
import org.apache.cordova.ExposedJsApi;
import org.apache.cordova.PluginEntry;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONTokener;

/**
 * Cordova's part, done with the real framework under Robolectric as CordovaActivity does it: a web
 * view whose PluginManager knows WifiConfigPlugin under its service name. It also does the page's
 * end of the bridge as cordova.js does it: the bridge secret from the "gap_init" prompt, exec for
 * each call, retrieveJsMessages for what was queued since, and the answers decoded.
 */
public class CordovaHost {

    /**
     * Used twice: as the plugin's service name in the PluginEntry and as the prefix of every
     * callback id.
     */
    public static final String SERVICE = "WifiConfig";

    /** One answer to a callback: its status, as PluginResult.Status's ordinal, and its message. */
    public static class Answer {
        /**
         * Holds the ordinal of PluginResult.Status, read from the digits after the flag in a
         * callback message, so 1 means OK.
         */
        public final int status;
        /**
         * Already decoded by decode: a Boolean, a String, null, or whatever JSONTokener gives for
         * the rest.
         */
        public final Object message;

        Answer(int status, Object message) {
            this.status = status;
            this.message = message;
        }

        public boolean ok() {
            return status == PluginResult.Status.OK.ordinal();
        }

        @Override
        public String toString() {
            // Turns the ordinal back into its enum name for assertion messages, such as "OK true".
            return PluginResult.Status.values()[status] + " " + message;
        }
    }

    private final ExposedJsApi bridge;
    /**
     * Read once from the gap_init prompt; exec and retrieveJsMessages both pass it on every call.
     */
    private final int secret;
    /**
     * Keyed by callback id. read fills it and exec removes its own entry. An answer that arrives
     * through scripts() stays here because nothing asks for it.
     */
    private final Map<String, Answer> answers = new HashMap<String, Answer>();
    private final List<String> scripts = new ArrayList<String>();
    /**
     * Only ever goes up, so each call on this host gets its own id.
     */
    private int callbacks;

    public CordovaHost(Context context) {
        CordovaPreferences preferences = new CordovaPreferences();
        preferences.set("ResolveServiceWorkerRequests", false);
        CordovaWebViewImpl webView = new CordovaWebViewImpl(CordovaWebViewImpl.createEngine(context, preferences));
        // The single plugin entry is marked to load at init, so WifiConfigPlugin exists before the
        // first exec.
        webView.init(new CordovaInterfaceImpl(new AppCompatActivity()),
                Collections.singletonList(new PluginEntry(SERVICE, WifiConfigPlugin.class.getName(), true)), preferences);
        WebView view = (WebView) webView.getView();
        JsPromptResult prompt = new JsPromptResult(result -> { });
        // Sends the prompt that cordova.js sends at start-up; Cordova's chrome client puts the
        // bridge secret in the result as a decimal string.
        view.getWebChromeClient().onJsPrompt(view, "https://localhost/", "", "gap_init:0", prompt);
        secret = Integer.parseInt(prompt.getStringResult());
        // Robolectric's WebView shadow keeps the objects added with addJavascriptInterface;
        // "_cordovaNative" is the name Cordova gives to its bridge.
        bridge = (ExposedJsApi) shadowOf(view).getJavascriptInterface("_cordovaNative");
    }

    /** Sends an action as mcf.wifiConfig does and returns the answer to its callback (null: none yet). */
    public Answer exec(String action, Object... args) throws Exception {
        // Pre-increment, so the first call gets "WifiConfig1", the next "WifiConfig2", and so on.
        String callbackId = SERVICE + ++callbacks;
        // The varargs become one JSON array string, so a JSONArray argument turns into a nested
        // array. exec's reply carries whatever was queued, including an answer the plugin gave
        // before returning.
        read(bridge.exec(secret, SERVICE, action, callbackId, new JSONArray(args).toString()));
        // Null when the plugin had not answered by the time the messages were read.
        return answers.remove(callbackId);
    }

    /** The scripts that have reached the page so far, oldest first. */
    public List<String> scripts() throws Exception {
        // Drains what was queued since the last bridge call. Callback answers in it go into
        // answers, not into this list.
        read(bridge.retrieveJsMessages(secret, false));
        // Returns the same list every time, so it grows across calls.
        return scripts;
    }

    /** Reads messages packed as "LENGTH MESSAGE", one after another; a closing "*" means more wait. */
    private void read(String messages) throws Exception {
        // A null or empty reply means nothing is queued.
        while (messages != null && !messages.isEmpty()) {
            // A lone "*" means more messages are waiting, so the next batch is fetched and the
            // loop goes on.
            if (messages.equals("*")) {
                messages = bridge.retrieveJsMessages(secret, false);
                continue;
            }
            int space = messages.indexOf(' ');
            // For "5 Jabcd", space is 1 and end is 1 + 1 + 5 = 7, so the message is "Jabcd" and
            // the rest is "".
            int end = space + 1 + Integer.parseInt(messages.substring(0, space));
            String message = messages.substring(space + 1, end);
            messages = messages.substring(end);
            // A leading 'J' marks a script for the page; the text after it is stored as is.
            if (message.charAt(0) == 'J') {
                scripts.add(message.substring(1));
                continue;
            }
            // "S" or "F", the keep-callback flag, the status, then the callback id and the payload.
            int idStart = message.indexOf(' ') + 1;
            int idEnd = message.indexOf(' ', idStart);
            // For "S01 WifiConfig1 t": idStart is 4 and idEnd is 15, the status is the text from
            // index 2 to 3, "1" (OK), and the payload "t" decodes to true.
            answers.put(message.substring(idStart, idEnd),
                    new Answer(Integer.parseInt(message.substring(2, idStart - 1)), decode(message.substring(idEnd + 1))));
        }
    }

    /**
     * Picks the type from the first character: 't' and 'f' are booleans, 's' a string without its
     * prefix, 'N' null, and anything else goes to JSONTokener as a number, object or array. An
     * empty payload fails at charAt(0).
     */
    private static Object decode(String payload) throws JSONException {
        switch (payload.charAt(0)) {
            case 't':
                return true;
            case 'f':
                return false;
            case 's':
                return payload.substring(1);
            case 'N':
                return null;
            default:
                return new JSONTokener(payload).nextValue();
        }
    }
}
