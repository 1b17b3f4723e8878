package be.belrevan.cordova.wifiwizard;

import android.annotation.SuppressLint;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiEnterpriseConfig;
import android.net.wifi.WifiManager;
import android.os.StrictMode;
import android.text.format.Time;
import android.util.Log;

import be.belrevan.cordova.wifiwizard.sys.NotificationManager;
import be.belrevan.wifitest.ConnectionManagerEventReceiver;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.http.NameValuePair;
import org.apache.http.client.utils.URLEncodedUtils;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class NetworkRequestManager {

	private static final String TAG = "NetworkRequestManager";

	private static final Object LOCK = new Object();

	/**
	 * Checks if some server updates need to be called, and calls them.
	 * 
	 * @param context
	 */
	public static void refreshWifis(Context context) {
		
		// The network requests below run on the calling thread. Allowing everything keeps
		// StrictMode from rejecting them when this runs on the main thread.
		StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder()
			.permitAll().build();
		StrictMode.setThreadPolicy(policy);
		
		Log.d(TAG, "NetworkRequestManager#refreshWifis call on  "
			+ Globals.getCurrentDateTime());
		
		boolean hasInternetAccess = hasInternetAccess(context);
		// Eligibility is only checked when there is internet access
		boolean isEligible = hasInternetAccess && checkEligibility(context);
		// Evaluated even without internet access, so the conflicting-apps notification is still
		// posted offline.
		boolean hasConflictingApps = hasConflictingApps(context);

		if (hasInternetAccess & isEligible & !hasConflictingApps) {
			Log.d(TAG, "NetworkRequestManager#Internet Access refreshNetworkList  "
				+ Globals.getCurrentDateTime());
			refreshNetworkList(context);
		}
	}
	
	/**
	 * Refreshes the token and asks the server whether the customer is eligible.
	 * 
	 * @param context
	 * @return whether the customer is eligible
	 */
	public static boolean checkEligibility(Context context) {
		
		// The refresh must come first. The eligibility request below reads the access and id
		// tokens that a successful refresh has just stored.
		String resultTokenRefresh = refreshToken(context);
		try {
			JSONObject jsonResultTokenRefresh = new JSONObject(resultTokenRefresh);
			
			// An empty reply or {"internetStatus":false} has no "ok" Result and counts as not
			// eligible.
			if (!jsonResultTokenRefresh.has("Result") 
			  || !jsonResultTokenRefresh.getString("Result").equalsIgnoreCase("ok")) {
				return false;
			}
		} catch (JSONException e1) {
			e1.printStackTrace();
			return false;
		}
		
		JSONObject jsonObj = new JSONObject();
	
		try {
			jsonObj.put("inttype",
			  AppDataManager.retrieve(context, "be.lorvonix.Mobile.requestEligibilityCheck"));
			jsonObj.put("module",
			  AppDataManager.retrieve(context, "be.lorvonix.Mobile.module"));
			jsonObj.put("customerNumber",
			  AppDataManager.retrieve(context, "be.lorvonix.Mobile.customerNumber"));
			jsonObj.put("accessTokenEncrypted",
			  URLEncoder.encode(AppDataManager.retrieve(context, "be.lorvonix.Mobile.accessTokenEncrypted"), "UTF-8"));
			jsonObj.put("idTokenEncrypted",
			  URLEncoder.encode(AppDataManager.retrieve(context, "be.lorvonix.Mobile.idTokenEncrypted"), "UTF-8"));
			jsonObj.put("lang", "NL");
		} catch (JSONException e1) {
			e1.printStackTrace();
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		
		String json_string = jsonObj.toString();
		
		String wsURL = AppDataManager.retrieve(context, "be.lorvonix.Mobile.cloudWsURL");
		
		json_string = httpPostWrapper(wsURL, json_string, "", context);
		
		try {
			JSONObject jsonResult = new JSONObject(json_string);
			// A reply without conn_mgr_info or eligible, e.g. {"Result":500}, throws and ends as
			// not eligible without a notification.
			JSONObject jsonInfo = jsonResult.getJSONObject("conn_mgr_info");
			int eli = jsonInfo.getInt("eligible");
			// Only exactly 1 counts as eligible; 0, 2 or any other number does not.
			boolean eligible = eli == 1;
			
			if(!eligible) {
				// Put a notification in the notification list
				NotificationManager.putNotification(context, 
					AppDataManager.retrieve(context, "be.lorvonix.Mobile.notEligible.title"), 
					AppDataManager.retrieve(context, "be.lorvonix.Mobile.notEligible.description"),
					Calendar.getInstance().getTime(),
					"NOT_ELIGIBLE"
				);
				
			}
			
			return eligible;
			
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
		return false;
	}


	/**
	 * Checks if any of the stored conflicting apps is installed and puts a notification if so.
	 * 
	 * @param context
	 * @return whether conflicting apps are installed
	 */
	public static boolean hasConflictingApps(Context context) {
		Set<String> conflictingAppsInternalList = AppDataManager.retrieveSet(context, "be.lorvonix.Mobile.conflictingApps");
		List<String> conflictingAppsList = ConnectionManager.retrieveConflictingApps(context, conflictingAppsInternalList);
		
		if (!conflictingAppsList.isEmpty()) {
			
			// Posted again on every call while any listed app is installed.
			NotificationManager.putNotification(context, 
				AppDataManager.retrieve(context, "be.lorvonix.Mobile.conflictingApps.title"), 
				AppDataManager.retrieve(context, "be.lorvonix.Mobile.conflictingApps.description"),
				Calendar.getInstance().getTime(),
				"CONFLICTING_APPS"
			);

			return true;
		}
		
		return false;
	}

	/**
	 * @param context
	 * @return the token response as a JSON String
	 */
	public static String refreshToken(Context context) {
		
		// Serializes token refreshes within this process. The stored refreshInProgress flag is
		// separate and is only reported to readers.
		synchronized (LOCK) {
		
			String response = "";
			
			if (isRefreshToken(context)) {
				
				if(NetworkRequestManager.hasInternetAccess(context)){
					
					AppDataManager.store(
						context, 
						"be.lorvonix.Mobile.refreshInProgress", 
						"true");// Trying to implement a lock here
					
					JSONObject refreshTokenData = new JSONObject();
					try {
						refreshTokenData.put("inttype",
							AppDataManager.retrieve(context, "be.lorvonix.Mobile.refreshTokenIntType"));
						refreshTokenData.put("redirectUri", "");
						refreshTokenData.put("source", "androidPlugin");
						refreshTokenData.put("module",
							AppDataManager.retrieve(context, "be.lorvonix.Mobile.module"));
						refreshTokenData.put("refreshTokenEncrypted",
							AppDataManager.retrieve(context, "be.lorvonix.Mobile.refreshTokenEncrypted"));
						refreshTokenData.put("expires",
							AppDataManager.retrieve(context, "be.lorvonix.Mobile.expires"));
						refreshTokenData.put("lang", "NL");
						refreshTokenData.put("customerNumber",
							AppDataManager.retrieve(context, "be.lorvonix.Mobile.customerNumber"));
						
					} catch (Exception e1) {
						e1.printStackTrace();
						Log.d(TAG, "NetworkRequestManager#refreshToken exception" + Globals.getCurrentDateTime() + "   Exception: " + e1.getMessage());
					}
					
					String json_string = refreshTokenData.toString();
					
					String wsURL = AppDataManager.retrieve(context,	"be.lorvonix.Mobile.cloudWsURL");
					
					response = httpPostWrapper(wsURL, json_string, "", context);
					
					Time now = new Time();
					now.setToNow();
					try {
						// The raw server reply is stored before it is parsed, so an error reply
						// such as {"Result":401} or an empty string also replaces the stored
						// token.
						AppDataManager.store(context, "be.lorvonix.Mobile.token", response);
						
						JSONObject jsonResponse = new JSONObject(response);
						
						if (jsonResponse.has("Result")
						  && jsonResponse.getString("Result").equalsIgnoreCase("ok")) {
							
							if(jsonResponse.getBoolean("isRefreshed")) {
								
								AppDataManager.store(context, "be.lorvonix.Mobile.expires", jsonResponse.getString("expires"));
								AppDataManager.store(context, "be.lorvonix.Mobile.expiresIn", jsonResponse.getString("expiresIn"));
								if(jsonResponse.has("accessToken")) {
									AppDataManager.store(context, "be.lorvonix.Mobile.accessToken", jsonResponse.getString("accessToken"));
								}
								AppDataManager.store(context, "be.lorvonix.Mobile.accessTokenEncrypted", jsonResponse.getString("accessTokenEncrypted"));
								AppDataManager.store(context, "be.lorvonix.Mobile.idTokenEncrypted", jsonResponse.getString("idTokenEncrypted"));
								// The refresh token is stored URL-encoded and sent as stored at
								// the request above. The access and id tokens are stored raw and
								// encoded only when checkEligibility sends them.
								AppDataManager.store(context, "be.lorvonix.Mobile.refreshTokenEncrypted", URLEncoder.encode(jsonResponse.getString("refreshTokenEncrypted"), "UTF-8"));
								AppDataManager.store(context, "be.lorvonix.Mobile.customerNumber", jsonResponse.getString("customerNumber"));
								
								AppDataManager.store(context, "be.lorvonix.Mobile.lastTokenRefresh", String.valueOf(now.toMillis(false)));
							} else {
								// Not refreshed: add the stored tokens to the response
								jsonResponse.put("accessTokenEncrypted", AppDataManager.retrieve(context, "be.lorvonix.Mobile.accessTokenEncrypted"));
								jsonResponse.put("idTokenEncrypted", AppDataManager.retrieve(context, "be.lorvonix.Mobile.idTokenEncrypted"));
								if(AppDataManager.keyExists(context, "be.lorvonix.Mobile.accessToken")) {
									jsonResponse.put("accessToken", AppDataManager.retrieve(context, "be.lorvonix.Mobile.accessToken"));
								}
								
								response = jsonResponse.toString();
							}

						}
						else if (
							jsonResponse.has("Result")
							  && jsonResponse.getString("Result").equalsIgnoreCase("401")
						) {
							// Set the refresh token to EMPTY
							AppDataManager.store(context, "be.lorvonix.Mobile.refreshTokenEncrypted", "EMPTY");
							// Deactivate the event receiver
							ConnectionManagerEventReceiver.activateReceiver(context, false);
							ConnectionManagerEventReceiver.requestPeriodicEvent(context, false);
							NotificationManager.putNotification(context, 
								AppDataManager.retrieve(context, "be.lorvonix.Mobile.passwordNeeded.title"), 
								AppDataManager.retrieve(context, "be.lorvonix.Mobile.passwordNeeded.description"),
								Calendar.getInstance().getTime(),
								"PASSWORD_NEEDED"
							);
						}
						// Migration needed
						else if (
							jsonResponse.has("Result")
								&& jsonResponse.getString("Result").equalsIgnoreCase("nok")
								&& jsonResponse.getString("ErrorCode").equalsIgnoreCase("IS_202")
						) {
							// Set refresh token to empty
							AppDataManager.store(context, "be.lorvonix.Mobile.refreshTokenEncrypted", "EMPTY");
							
							if(jsonResponse.has("ExtraInfo")) {
								// ExtraInfo holds a JSON object encoded as a string, so it is
								// parsed a second time. If redirect_url is missing, the receiver
								// and notification steps are skipped, but the refresh token is
								// already EMPTY.
								AppDataManager.store(context, "be.lorvonix.Mobile.migrationUrl", new JSONObject(jsonResponse.getString("ExtraInfo")).getString("redirect_url"));
							}
							ConnectionManagerEventReceiver.activateReceiver(context, false);
							ConnectionManagerEventReceiver.requestPeriodicEvent(context, false);
							NotificationManager.putNotification(context,
								AppDataManager.retrieve(context, "be.lorvonix.Mobile.migrationNeeded.title"),
								AppDataManager.retrieve(context, "be.lorvonix.Mobile.migrationNeeded.description"),
								Calendar.getInstance().getTime(),
								"MIGRATION_NEEDED"
							);
						}
						
					} catch (Exception e) {
						e.printStackTrace();
						Log.d(TAG, "NetworkRequestManager#refreshToken exception" + Globals.getCurrentDateTime() + "   Exception: message: " + e.getMessage() + "  CanonicalName:" + e.getClass().getCanonicalName());
					} finally {
						// Trying to implement a lock here
						AppDataManager.store(context, "be.lorvonix.Mobile.refreshInProgress", "false");
					}
				} else {
					// Without internet the caller gets {"internetStatus":false}, which has no
					// Result key.
					JSONObject jsonObj = new JSONObject();
					try {
						jsonObj.put("internetStatus", false);
						response = jsonObj.toString();
					} catch (Exception e) {
						response = jsonObj.toString();
					}
				}
			} else {
				Log.d(TAG, "NetworkRequestManager#refreshToken empty" + Globals.getCurrentDateTime());
				JSONObject refToken = null;
				try {
					// If the stored token is not a JSON object, the reply is an empty string.
					refToken = new JSONObject(AppDataManager.retrieve(context, "be.lorvonix.Mobile.token"));
					refToken.put("callInProgress", AppDataManager.retrieve(context, "be.lorvonix.Mobile.refreshInProgress"));
				} catch (JSONException e) {
					e.printStackTrace();
				} finally {
					if (refToken != null) {
						response = refToken.toString();
					} else {
						response = "";
					}
					// Returning here also ends any other exception thrown above
					return response;
				}

			}
			
			return response;
		}
	}
	
	/**
	 * Compares the stored wifi settings with the ones from the server and
	 * puts notifications when an update is needed.
	 * 
	 * @param context
	 * @return always false
	 */
	public static boolean refreshNetworkList(Context context) {

		Set<String> currentWifiSettings = getCurrentWifiSettings(context);
		Set<String> newWifiSettings = getNewWifiSettings(context);
		
		// get from AppData
		Set<String> previousWifiSettings = getPreviousWifiSettings(context);
		
		// previousWifiSettings keeps its stored value. It only takes the current list when nothing
		// was stored yet.
		if (previousWifiSettings == null || previousWifiSettings.isEmpty()) {
			previousWifiSettings = getCurrentWifiSettings(context);
		}
		
		Map<String, String> newWifiSettingsAsMap = null;
		Map<String, String> currentWifiSettingsAsMap = null;
		
		// One malformed entry, or one without "ssid", empties both maps. With stored settings
		// present, that takes the "new settings empty" path and nothing is stored.
		try {
			newWifiSettingsAsMap = setToMap(newWifiSettings);
			currentWifiSettingsAsMap = setToMap(currentWifiSettings);
		} catch (JSONException e) {
			newWifiSettingsAsMap = new HashMap<String,String>();
			currentWifiSettingsAsMap = new HashMap<String,String>();
			e.printStackTrace();
		}

		// First run: the server list is stored without any notification, and previousWifiSettings
		// is not written.
		if (currentWifiSettings == null || currentWifiSettings.isEmpty()) {
			Log.d(TAG, "NetworkRequestManager#currentWifiSettings empty " + Globals.getCurrentDateTime());
			AppDataManager.store(context, "be.lorvonix.Mobile.wifiSettings", newWifiSettings);
		} else {
			if (newWifiSettingsAsMap != null && newWifiSettingsAsMap.isEmpty()) {
				Log.d(TAG, "NetworkRequestManager#newWifiSettings empty" + Globals.getCurrentDateTime()); //NOTE: don't set to null because we lose the disabled networks
			} else {
				// A count difference, or another set of SSIDs, posts one WIFI_UPDATE and skips the
				// per-SSID check, e.g. 5 stored networks against 6 received.
				if (newWifiSettings.size() != currentWifiSettings.size()
					|| !newWifiSettingsAsMap.keySet().equals(currentWifiSettingsAsMap.keySet())) {
					// Update is needed
					// Put a notification in the notification list
					NotificationManager.putNotification(context, 
						AppDataManager.retrieve(context, "be.lorvonix.Mobile.wifiUpdate.title"), 
						AppDataManager.retrieve(context, "be.lorvonix.Mobile.wifiUpdate.description"),
						Calendar.getInstance().getTime(),
						"WIFI_UPDATE"
					);
				} else {
					// Size is identical, so check if there is a difference between the current values and the new values for a given SSID
					for (Map.Entry<String, String> newWifi : newWifiSettingsAsMap.entrySet()) {
						
						// Both maps hold the same SSIDs here.
						if ( currentWifiSettingsAsMap.containsKey(newWifi.getKey())) {
							// Check if this network is ignored by the user
							if (AppDataManager.isNetworkIgnored(context, newWifi.getKey())) {
								// Network is ignored by user, jump back to beginning of loop
								// this will prevent an update notification to be created for any change in this network
								continue;
							}

							// Now compare ALL wifi network settings for this SSID between the current wifi settings and the new wifi settings
							if (newWifi.getValue().equals( currentWifiSettingsAsMap.get(newWifi.getKey())) ) {
								// Identical
								
								// Check if the network is EAP_SIM and the phone is not supported to install such configurations
								if (isEapSimOrAkaNetwork(newWifi.getKey(), context)) {
									// The phone can install EAP-SIM itself, so no password is
									// asked for this network.
									if (ConnectionManager.canInstallEapSim(context)) {
										continue;
									}
									
									// Ask for the password, it is needed to authenticate
									try {
										JSONObject newWifiConfig = new JSONObject(newWifiSettingsAsMap.get(newWifi.getKey()));
										
										// The password is asked only when the new config's enabled
										// flag is T, TRUE or 1.
										if(isWifiNetworkEnabled(newWifiConfig)) {
											
											NotificationManager.putNotification(context, 
												AppDataManager.retrieve(context, "be.lorvonix.Mobile.passwordNeeded.title"), 
												AppDataManager.retrieve(context, "be.lorvonix.Mobile.passwordNeeded.description"),
												Calendar.getInstance().getTime(),
												"PASSWORD_NEEDED"
											);	
										
										} 
									} catch (JSONException e) {
										e.printStackTrace();
									}
									// We stop here
									continue;
									
									
								}
								// Since this is not an EAP_SIM network, validate the configuration
								// but ONLY if this is a EAP_TTLS network
								else {
									
									try {
										JSONObject newWifiConfig = new JSONObject(newWifiSettingsAsMap.get(newWifi.getKey()));
										
										// Reinstalls only when the server now sends EAP-SIM/AKA,
										// the device has the network as EAP-TTLS, and the phone
										// can install EAP-SIM.
										if (isEapSimOrAkaConfig(newWifiConfig)) {
											// The new config is an EAP_SIM config
											// Check if the network was installed as EAP_TTLS
											if(isEapTtlsNetwork(newWifi.getKey(), context)) {
												
												if (ConnectionManager.canInstallEapSim(context)) {
													// Phone supports EAP_SIM type configurations
													
													// Remove and install again
													ConnectionManager.removeNetwork(context, newWifi.getKey());
													ConnectionManager.addNetwork(context, newWifi.getValue());
												}
											}
											
										}
									} catch (JSONException e) {
										e.printStackTrace();
									}
									
									// We stop here in any case
									continue;
								} // isEapSimNetwork
								
							} else {
								// The value has changed
								Log.d(TAG, "NetworkRequestManager#Update received  " + Globals.getCurrentDateTime());
								
								NotificationManager.putNotification(context, 
									AppDataManager.retrieve(context, "be.lorvonix.Mobile.wifiUpdate.title"), 
									AppDataManager.retrieve(context, "be.lorvonix.Mobile.wifiUpdate.description"),
									Calendar.getInstance().getTime(),
									"WIFI_UPDATE"
								);
							}
						}
					}
				}
				
				// store newWifiSettings in preferences
				AppDataManager.store(context, "be.lorvonix.Mobile.wifiSettings", newWifiSettings);
				// store previousWifiSettings in preferences
				AppDataManager.store(context, "be.lorvonix.Mobile.previousWifiSettings", previousWifiSettings);
			}
		}
		
		// Callers only rely on the stored settings and notifications. The return value is always
		// false.
		return false;
	}
	
	/**
	 * Checks if the first configured network with the given SSID uses EAP_TTLS.
	 * 
	 * @param ssid
	 * @param context
	 * @return
	 */
	@SuppressLint("NewApi")
	private static boolean isEapTtlsNetwork(String ssid, Context context) {
		boolean result = false;
		
		try {

			WifiManager mWifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
			List<WifiConfiguration> currentNetworks = mWifiManager.getConfiguredNetworks();
			
			for ( WifiConfiguration config : currentNetworks ) {
	            // Configured SSIDs are held in double quotes, so the plain SSID is wrapped before
	            // comparing. Only the first matching entry is checked.
	            if(config.SSID.equals("\"" + ssid + "\"")) {
	            	if (config.enterpriseConfig.getEapMethod() == WifiEnterpriseConfig.Eap.TTLS) {
						result = true;
					}
	            	break;
	            }
			}
			
		} catch (Exception e) {
			
		}
		
		return result;
	}
	
	@SuppressLint("NewApi")
	private static boolean isEapSimOrAkaNetwork(String ssid, Context context) {
		boolean result = false;
		
		try {

			WifiManager mWifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
			List<WifiConfiguration> currentNetworks = mWifiManager.getConfiguredNetworks();
			
			for ( WifiConfiguration config : currentNetworks ) {
	            if(config.SSID.equals("\"" + ssid + "\"")) {
	            	if (config.enterpriseConfig.getEapMethod() == WifiEnterpriseConfig.Eap.SIM ||config.enterpriseConfig.getEapMethod() == WifiEnterpriseConfig.Eap.AKA ) {
						result = true;
					}
	            	break;
	            }
			}
			
		} catch (Exception e) {
			
		}
		
		return result;
	}
	
	/**
	 * Retrieves the networkID for the given SSID.
	 * 
	 * @param ssid
	 * @param context
	 * @return
	 */
	public static int ssidToNetworkId(String ssid, Context context) {

		int networkId = -1;
		WifiManager mWifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
		List<WifiConfiguration> currentNetworks = mWifiManager.getConfiguredNetworks();
		// The last matching entry wins, unlike the first-match checks above. The result is -1 when
		// nothing matches, or when Wi-Fi is off and there is no saved list.
		if (currentNetworks == null) {
			return networkId;
		}
		for ( WifiConfiguration config : currentNetworks ) {
			if (config.SSID.equals(ConnectionManager.ssidFormat(ssid))) {
				networkId = config.networkId;
			}
		}
		
		return networkId;
	}
	
	/**
	 * http request method: GET
	 * 
	 * @param url
	 * @param getParams
	 * @param context
	 * @return
	 */
	private static String httpGetWrapper(String url, List<NameValuePair> getParams, Context context) {
		
		// Parameters are form-encoded as UTF-8, e.g. inttype=a&tenant=b&rowCount=1000...
		if (getParams.size() > 0) { // adds the get parameters to the url
			if (!url.endsWith("?")) {
				url += "?";
			}
			String paramString = URLEncodedUtils.format(getParams, "utf-8");
			url += paramString;
		}
		
		String server_response = "";
		
		try {
			URL urlObject = new URL(url);
			HttpURLConnection conn = (HttpURLConnection) urlObject.openConnection();
			// TIMEOUTS!!!
			int requestTimeout = Integer.parseInt(
				AppDataManager.retrieve(context, "be.lorvonix.Mobile.connectionManagerRequestTimeout"));
			conn.setReadTimeout(requestTimeout); /* milliseconds */
			conn.setConnectTimeout(requestTimeout); /* milliseconds */
			conn.setRequestMethod("GET");
			conn.setDoInput(true);
			conn.connect();
			
			int responseCode = conn.getResponseCode();
			
			if (responseCode == HttpURLConnection.HTTP_OK) {
				InputStream in = conn.getInputStream();
				server_response = readStream(in);
			} else {
				// A non-200 status becomes a small JSON object, e.g. 404 gives {"Result":404}, so
				// callers can still parse the reply.
				server_response = "{\"Result\":" + responseCode + "}";
				return server_response;
			}
		} catch (Exception e) {
			e.printStackTrace();
			Log.d(TAG, "NetworkRequestManager#httpGetWrapper exception" + Globals.getCurrentDateTime() + "   Exception: " + e.getMessage());
		}
		
		Log.d(TAG, "NetworkRequestManager#currentWifiSettings httpGetWrapper result: "
			+ server_response);
		
		return server_response;
	}
	
	/**
	 * http request method: POST
	 * 
	 * Calls the method httpPostWrapper(String url, String postData, String getData, Context context, boolean retry)
	 * with the retry value depending on the refreshTokenRetry value currently set in the app data store
	 * 
	 * @param url
	 * @param postData
	 * @param getData
	 * @return the response of the server as a JSON String
	 */
	private static String httpPostWrapper(String url, String postData, String getData, Context context) {
		
		String response = "";
		
		// Load the value
		// If it's true it means we are using the retry mechanism and we should pass true
		// Otherwise set false
		if (AppDataManager.retrieve(context, "be.lorvonix.Mobile.refreshTokenRetry").equalsIgnoreCase("true") 
				|| AppDataManager.retrieve(context, "be.lorvonix.Mobile.refreshTokenRetry").equalsIgnoreCase("1")) {
			Log.d(TAG, "NetworkRequestManager#httpPostWrapper new call: " + Globals.getCurrentDateTime() + " New call with the retry flag TRUE!");
			response = httpPostWrapper(url,  postData,  getData, context, true);
		} else {
			Log.d(TAG, "NetworkRequestManager#httpPostWrapper new call: " + Globals.getCurrentDateTime() + " New call with the retry flag FALSE!");
			response = httpPostWrapper(url,  postData,  getData, context, false);
		}

		return response;
		
	}
	
	/**
	 * http request method: POST
	 * 
	 * @param url
	 * @param postData
	 * @param getData
	 * @return the response of the server as a JSON String
	 */
	private static String httpPostWrapper(String url, String postData, String getData, Context context, boolean retry) {
		
		String getDataProcessed = getData;
		if (getDataProcessed != "") {
			getDataProcessed = getDataProcessed.concat("&");
		}
		// pid and inttype are always added to the query. With getData empty the query becomes
		// pid=<username>&inttype=<type>.
		getDataProcessed = getDataProcessed.concat("pid=" + 
			AppDataManager.retrieve(context, "be.lorvonix.Mobile.reporting.username") +
			"&inttype=" +
			AppDataManager.retrieve(context, "be.lorvonix.Mobile.refreshTokenIntType"));
		
		String requestUrl = url;
		if (!requestUrl.endsWith("?")) {
			requestUrl += "?";
		}
		requestUrl += getDataProcessed; // adds the get parameters to the url immediately
		
		String server_response = "";
		
		try {
			URL urlObject = new URL(requestUrl);
			HttpURLConnection conn = (HttpURLConnection) urlObject.openConnection();
			// TIMEOUTS!!!
			int requestTimeout = Integer.parseInt(
				AppDataManager.retrieve(context, "be.lorvonix.Mobile.connectionManagerRequestTimeout"));
			conn.setReadTimeout(requestTimeout); /* milliseconds */
			conn.setConnectTimeout(requestTimeout); /* milliseconds */
			
			conn.setRequestMethod("POST");
			conn.setDoInput(true);
			conn.setDoOutput(true);
			
			OutputStream os = conn.getOutputStream();
			BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(os, "UTF-8"));
			// The body is the form field data carrying the JSON as is. Values that need URL
			// encoding are encoded before the JSON is built.
			writer.write("data=" + postData);
			writer.flush();
			writer.close();
			os.close();
			
			conn.connect();
			
			int responseCode = conn.getResponseCode();
			
			if (responseCode == HttpURLConnection.HTTP_OK) {
				InputStream in = conn.getInputStream();
				server_response = readStream(in);
			} else {
				server_response = "{\"Result\":" + responseCode + "}";
				return server_response;
			}
		} catch (SocketTimeoutException e) {
			e.printStackTrace();
			Log.d(TAG, "NetworkRequestManager#httpPostWrapper timeout" + Globals.getCurrentDateTime() + "   Exception message: " + e.getMessage());
			
			// Only a timeout is retried, once, with retry off. That makes at most two attempts,
			// and the URL is rebuilt from the original arguments.
			if (retry) {
				server_response = httpPostWrapper(url, postData, getData, context, false);
				return server_response;
			}
			
		} catch (Exception e) {
			e.printStackTrace();
			Log.d(TAG, "NetworkRequestManager#httpPostWrapper exception" + Globals.getCurrentDateTime() + "   Exception: " + e.getMessage());
		}
		
		Log.d(TAG, "NetworkRequestManager#currentWifiSettings refreshToken result length: " + server_response.length());
		
		return server_response;
	}
	
	private static String readStream(InputStream is) {
		BufferedReader in = null;
		StringBuffer response = new StringBuffer();
		try {
			in = new BufferedReader(new InputStreamReader(is));
			String line;
			// readLine drops line breaks, so a multi-line body is joined without separators. This
			// is harmless for JSON.
			while ((line = in.readLine()) != null) {
				response.append(line);
			}
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			if (in != null) {
				try {
					in.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		return response.toString();
	}
	
	/**
	 * Checks if token refresh is needed
	 * 
	 * @param context
	 *            calling process
	 * @return always true, the refresh cool down is not applied
	 */
	private static boolean isRefreshToken(Context context) {
		Time now = new Time();
		now.setToNow();
		
		AppDataManager.retrieve(context, "be.lorvonix.Mobile.lastTokenRefresh");
		AppDataManager.retrieve(context, "be.lorvonix.Mobile.refreshTokenCoolDown");
		
		boolean refresh = true;
		
		Log.d(TAG, "NetworkRequestManager#currentWifiSettings isRefreshToken " + refresh + "    - refreshInProgress: " + AppDataManager.retrieve(context, "be.lorvonix.Mobile.refreshInProgress"));
		
		return refresh;
	}
	
	private static Set<String> getPreviousWifiSettings(Context context) {
		Set<String> wifiSettings = AppDataManager.retrieveSet(
			context, "be.lorvonix.Mobile.previousWifiSettings");
		return wifiSettings;
	}
	
	private static Set<String> getCurrentWifiSettings(Context context) {
		Set<String> wifiSettings = AppDataManager.retrieveSet(
			context, "be.lorvonix.Mobile.wifiSettings");
		return wifiSettings;
	}
	
	/**
	 * Converts a Set to a Map for easier comparison purposes between newest and
	 * current wifi settings
	 * 
	 * @param wifiSettings
	 * @return
	 * @throws JSONException
	 */
	private static Map<String, String> setToMap(Set<String> wifiSettings) throws JSONException {
		// convert the set to a map for easier comparison purposes
		Map<String, String> set = new HashMap<String, String>();
		for (String wifi : wifiSettings) {
			JSONObject wifiJO = new JSONObject(wifi);
			set.put(wifiJO.getString("ssid"), wifi);
		}
		
		return set;
	}
	
	/**
	 * @param context
	 * @return
	 */
	private static Set<String> getNewWifiSettings(Context context) {
		
		List<NameValuePair> getParams = new ArrayList<NameValuePair>();
		getParams.add(new BasicNameValuePair("inttype",
			AppDataManager.retrieve(context, "be.lorvonix.Mobile.requestNetworkList")));
		getParams.add(new BasicNameValuePair("tenant",
			AppDataManager.retrieve(context, "be.lorvonix.Mobile.module")));
		getParams.add(new BasicNameValuePair("rowCount",
			"1000"));
		getParams.add(new BasicNameValuePair("ctry",
			"BE"));
		getParams.add(new BasicNameValuePair("lang",
			"NL"));
		getParams.add(new BasicNameValuePair("rowNum",
			"0"));
		getParams.add(new BasicNameValuePair("pid",
			AppDataManager.retrieve(context, "be.lorvonix.Mobile.reporting.username")));
		
		String url = AppDataManager.retrieve(context,	"be.lorvonix.Mobile.spotlightUrl");
		String networkListResponse = httpGetWrapper(url,	getParams, context);
		
		Set<String> networkList = new HashSet<String>();
		
		// Each module's description holds one network config as a JSON string, which setToMap
		// parses later. An error reply has no "modules" and gives an empty set.
		try {
			JSONObject jsonResult = new JSONObject(networkListResponse);
			JSONArray modules = jsonResult.getJSONArray("modules");
			
			for (int i = 0; i < modules.length(); i++) {
				// A module without a description stops the loop. Entries added before it are kept.
				networkList.add(modules.getJSONObject(i).getString("description"));
			}
			
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
		return networkList;
	}
	
	/**
	 * Checks if a given JSON Network configuration is an EAP based configuration
	 */
	private static boolean isEapConfig(JSONObject networkConfig) {
		String sec = "";
		try {
			sec = networkConfig.getString("security");
		} catch (JSONException e) {
			e.printStackTrace();
		}
		// A missing "security" field leaves sec empty and gives false. The match is a
		// case-insensitive substring test.
		return (sec.toLowerCase().contains("eap"));
	}
	
	/**
	 * Checks if a given JSON Network configuration is an EAP_SIM or EAP_AKA based configuration
	 */
	private static boolean isEapSimOrAkaConfig(JSONObject networkConfig) {
		String sec = "";
		try {
			sec = networkConfig.getString("security");
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return (sec.toLowerCase().contains("eap_sim") || sec.toLowerCase().contains("eap_aka"));
	}
	
	/**
	 * Checks if a given JSON Network configuration is an EAP_AKA based configuration
	 */
	private static boolean isEapAkaConfig(JSONObject networkConfig) {
		String sec = "";
		try {
			sec = networkConfig.getString("security");
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return (sec.toLowerCase().contains("eap_aka"));
	}
	
	private static boolean isEapTtlsConfig(JSONObject networkConfig) {
		String sec = "";
		try {
			sec = networkConfig.getString("security");
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return (sec.toLowerCase().contains("eap_ttls"));
	}
	
	private static boolean isWifiNetworkEnabled(JSONObject networkConfig) {
		String enabled = "";
		try {
			enabled = networkConfig.getString("enabled");
		} catch (JSONException e) {
			e.printStackTrace();
		}
		// A missing flag gives false; values like "yes" are also false.
		return ("T".equalsIgnoreCase(enabled) || "TRUE".equalsIgnoreCase(enabled) || "1".equalsIgnoreCase(enabled));
	}

	/**
	 * Checks if the user has internet access
	 *
	 * @return - A <b>boolean</b> which indicates whether we probably have access to the internet or not
	 */
	public static boolean hasInternetAccess(Context context) {
		if (isNetworkAvailable(context)) {
			try {
				HttpURLConnection urlc = (HttpURLConnection) (new URL("http://clients3.google.com/generate_204").openConnection());
				urlc.setRequestProperty("User-Agent", "Android");
				urlc.setRequestProperty("Connection", "close");
				urlc.setConnectTimeout(1500);
				urlc.setReadTimeout(1500);
				urlc.connect();
				// The probe must answer 204 with an empty body. A portal answering 200 or with a
				// redirect counts as no access. Each timeout is 1500 ms, so a check can take about
				// 3 s.
				return (urlc.getResponseCode() == HttpURLConnection.HTTP_NO_CONTENT &&
						urlc.getContentLength() == 0);
			} catch (IOException e) {
				Log.e(TAG, "Error checking internet connection", e);
			}
		} else {
			Log.d(TAG, "No network available!");
		}
		return false;
	}

	private static boolean isNetworkAvailable(Context context) {
		ConnectivityManager connectivityManager
				= (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
		// getActiveNetworkInfo returns null when there is no active network.
		return activeNetworkInfo != null && activeNetworkInfo.isConnected();
	}
}
