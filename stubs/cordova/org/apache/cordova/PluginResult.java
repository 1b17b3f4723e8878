// Stand-in for the Cordova host: the status and message of one answer to the web app.
package org.apache.cordova;

public class PluginResult {

    public enum Status { OK, ERROR }

    private final Status status;
    private final Object message;

    public PluginResult(Status status, boolean message) {
        this(status, (Object) message);
    }

    PluginResult(Status status, Object message) {
        this.status = status;
        this.message = message;
    }

    public Status getStatus() {
        return status;
    }

    /** The message: a Boolean, a String, a JSONObject, a JSONArray, or null. */
    public Object getMessage() {
        return message;
    }

    @Override
    public String toString() {
        return status + " " + message;
    }
}
