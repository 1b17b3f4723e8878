/*
 * Receives broadcasts, reads the currently active network and passes its state on to Reporting. A
 * connected Wi-Fi network leads to connectWifi with the network's extra info, and any other state
 * leads to disconnectWifi. getConnectionInfo turns the NetworkInfo into a JSON object with the
 * keys type and extraInfo, and onReceive then reads that object.
 */
package be.belrevan.cordova.wifiwizard;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Log;

import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public class WifiChangeReceiver extends BroadcastReceiver {
	
	private static final String WIFI_STATE = "wifiState";
	public static final String TAG = "WifiConfigManager";
    
	@Override
    public void onReceive(Context context, Intent intent) {
		
		final ConnectivityManager conMan = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		// getActiveNetworkInfo may give null when no network is active; getConnectionInfo then
		// reports type none.
		final NetworkInfo info = conMan.getActiveNetworkInfo();
		JSONObject thisInfo = getConnectionInfo(info);
		
		try	{
		
			// Only a connected network whose type name lowercases to wifi counts; mobile, none or
			// any other type goes to disconnectWifi. The has check fails only if the put in
			// getConnectionInfo threw.
			if ((thisInfo.has("type")) && (thisInfo.get("type").equals("wifi"))) {
				Reporting.connectWifi(context,thisInfo.get("extraInfo").toString());
			} else {
				Reporting.disconnectWifi(context);
			}
			
		} catch (JSONException e) {
			
			// A JSON failure is only logged, and neither Reporting call is made for this
			// broadcast.
			Log.d("WifiChangeReceiver","---------- JSONException "+e.toString()+" ---------------");
		
		}
    }
    
    
	
	private JSONObject getConnectionInfo(NetworkInfo info)
    {
        // These defaults keep the result well formed when info is null: type none and an empty
        // extraInfo.
        String type = "none";
        String extraInfo = "";
        // Lowercasing uses Locale.US, so the comparison with wifi in onReceive does not depend on
        // the device language.
        if (info != null)
        {
            // If we are not connected to any network set type to none
            if (!info.isConnected())
            	type = "none";
            else
            	type = info.getTypeName().toLowerCase(Locale.US);
            
            // All double quotes are stripped, so an extra info of "Office" with surrounding quotes
            // is passed on as Office.
            if (info.getExtraInfo() != null)
            	extraInfo = info.getExtraInfo().replaceAll("\"", "");
        }
        
        Log.d("wifiChangeReceiver", "Connection Typee: " + type);
        Log.d("wifiChangeReceiver", "Connection Extra Info: " + extraInfo);
        JSONObject connectionInfo = new JSONObject();
        
        try	{
        	
            connectionInfo.put("type", type);
        	connectionInfo.put("extraInfo", extraInfo);
        	
        } catch (JSONException e) {
        	Log.d("WifiChangeReceiver","---------- JSONException "+e.toString()+" ---------------");
        }
        
        return connectionInfo;
	}
	
}
