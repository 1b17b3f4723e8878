// Stand-in for the Cordova host: the web view that runs the web app. It keeps each script it is
// sent, in order, where the real one would evaluate it in the page.
package org.apache.cordova;

import android.content.Context;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class CordovaWebView {

    private final Context context;
    private final List<String> scripts = Collections.synchronizedList(new ArrayList<String>());

    public CordovaWebView(Context context) {
        this.context = context;
    }

    public Context getContext() {
        return context;
    }

    public void sendJavascript(String statement) {
        scripts.add(statement);
    }

    /** The scripts sent so far, oldest first. */
    public List<String> getScripts() {
        return new ArrayList<String>(scripts);
    }
}
