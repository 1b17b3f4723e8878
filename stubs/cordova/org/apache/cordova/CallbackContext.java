// Stand-in for the Cordova host: the callback of one call from the web app. It keeps the result
// that the real one would hand back to the page.
package org.apache.cordova;

import org.json.JSONArray;
import org.json.JSONObject;

public class CallbackContext {

    private PluginResult result;

    public void sendPluginResult(PluginResult pluginResult) {
        result = pluginResult;
    }

    public void success() {
        sendPluginResult(new PluginResult(PluginResult.Status.OK, null));
    }

    public void success(String message) {
        sendPluginResult(new PluginResult(PluginResult.Status.OK, message));
    }

    public void success(JSONObject message) {
        sendPluginResult(new PluginResult(PluginResult.Status.OK, message));
    }

    public void success(JSONArray message) {
        sendPluginResult(new PluginResult(PluginResult.Status.OK, message));
    }

    public void error(String message) {
        sendPluginResult(new PluginResult(PluginResult.Status.ERROR, message));
    }

    /** The last result sent, or null before any. */
    public PluginResult getResult() {
        return result;
    }
}
