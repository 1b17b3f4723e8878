// Stand-in for the Cordova host: Cordova's Android framework is not served here. The plug-in only
// receives this in initialize and calls none of its members.
package org.apache.cordova;

public interface CordovaInterface {
}
