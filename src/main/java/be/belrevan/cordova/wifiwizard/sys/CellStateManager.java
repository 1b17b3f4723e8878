/*
 * Holds the cell-change action string that the cell listener and EventReceiver share, and reads
 * the nearby Wi-Fi names out of a state bundle under a fixed key.
 */
package be.belrevan.cordova.wifiwizard.sys;

import android.os.Bundle;

import java.util.ArrayList;

/**
 * The cell-change event and the nearby Wi-Fis of a state bundle.
 */
public class CellStateManager {

    /** Action of the periodic cell check and of each cell-location change. */
    public static final String CELL_CHANGE_ACTION = "be.belrevan.wifitest.CELL_CHANGE";

    private static final String NEARBY_WIFIS = "nearbyWifis";

    /** The names of the nearby Wi-Fis in the state bundle; null when it holds none. */
    public static ArrayList<String> getNearbyWifis(Bundle stateData) {
        // A bundle without that key also gives null.
        return stateData == null ? null : stateData.getStringArrayList(NEARBY_WIFIS);
    }
}
