package be.belrevan.cordova.wifiwizard;

import android.content.Context;
import android.net.TrafficStats;

/**
 * Stores byte-counter baselines as strings. The getters return the bytes counted since the last
 * baseline was stored.
 */
public class DataUsage {

	private static final String WIFI_USAGE_DOWNLOADED = "WifiUsageDownloaded";
	private static final String MOBILE_USAGE_DOWNLOADED = "MobileUsageDownloaded";
	private static final String WIFI_USAGE_UPLOADED = "WifiUsageUploaded";
	private static final String MOBILE_USAGE_UPLOADED = "MobileUsageUploaded";

	/**
	 * This method set all beginning usage data
	 * @param context
	 * @return sets all beginning usage data
	 */
	public static boolean setUsage(Context context) {
		// Mobile and Wi-Fi baselines are taken one after the other, and each call checks
		// availability again.
		if(trafficStatsAvailable())
		{
			setUsageMobile(context);
			setUsageWifi(context);
			return true;
		}
		else
			return false;

	}

	/**
	 * This method set only beginning usage data for Wifi
	 * @param context
	 * @return sets only beginning usage data for Wifi
	 */
	public  static boolean setUsageWifi(Context context) {

		if(trafficStatsAvailable())
		{
			long mobileUsageDownLoaded = TrafficStats.getMobileRxBytes();
			// Wi-Fi is taken as total minus mobile, so every non-mobile interface counts. For
			// example, a total of 10,000 with mobile at 3,000 gives 7,000.
			long wifiUsageDownLoaded = TrafficStats.getTotalRxBytes()-mobileUsageDownLoaded;

			long mobileUsageUploaded = TrafficStats.getMobileTxBytes();
			long wifiUsageUploaded = TrafficStats.getTotalTxBytes()-mobileUsageUploaded;

			AppDataManager.store(context, WIFI_USAGE_DOWNLOADED, Long.toString(wifiUsageDownLoaded));
			AppDataManager.store(context, WIFI_USAGE_UPLOADED, Long.toString(wifiUsageUploaded));

			return true;
		}
		else
			return false;

	}
	/**
	 * This method set only beginning usage data for Mobile
	 * @param context
	 * @return sets only beginning usage data for Mobile
	 */
	public static boolean setUsageMobile(Context context) {

		if(trafficStatsAvailable())
		{
			long mobileUsageDownLoaded = TrafficStats.getMobileRxBytes();
			long mobileUsageUploaded = TrafficStats.getMobileTxBytes();

			AppDataManager.store(context, MOBILE_USAGE_DOWNLOADED, Long.toString(mobileUsageDownLoaded));
			AppDataManager.store(context, MOBILE_USAGE_UPLOADED, Long.toString(mobileUsageUploaded));

			return true;
		}
		else
			return false;

	}

	/**
	 * This method get the currentWifiuage for Downloaded data
	 * @param context
	 * @return the currentWifiuage for Downloaded data
	 */
	public static long getWifiUsageDownloaded(Context context ) {

		long mobileUsageDownLoaded = TrafficStats.getMobileRxBytes();
		long wifiUsageDownLoadedEnd = TrafficStats.getTotalRxBytes()-mobileUsageDownLoaded;
		// Parsing throws NumberFormatException when no baseline has been stored yet. The counters
		// restart at boot, so a baseline from before a reboot can make the result negative.
		long wifiUsageDownLoaded = wifiUsageDownLoadedEnd - Long.parseLong(AppDataManager.retrieve(context, WIFI_USAGE_DOWNLOADED));
		return wifiUsageDownLoaded ;
	}

	/**
	 * This method get the currentWifiuage for uploaded data
	 * @param context
	 * @return the currentWifiuage for uploaded data
	 */
	public static long getWifiUsageUploaded(Context context) {

		long mobileUsageUploaded = TrafficStats.getMobileTxBytes();
		long wifiUsageUploadedEnd = TrafficStats.getTotalTxBytes()-mobileUsageUploaded;
		long wifiUsageUploaded = wifiUsageUploadedEnd - Long.parseLong(AppDataManager.retrieve(context, WIFI_USAGE_UPLOADED));
		return wifiUsageUploaded;
	}

	/**
	 * This method get the currentmobile usage for downloaded data
	 * @param context
	 * @return the currentmobile usage for downloaded data
	 */
	public static long getMobileUsageDownloaded(Context context) {

		long mobileUsageDownloadedEnd = TrafficStats.getMobileRxBytes();
		long mobileUsageDownloaded = mobileUsageDownloadedEnd - Long.parseLong(AppDataManager.retrieve(context, MOBILE_USAGE_DOWNLOADED));
		return mobileUsageDownloaded;
	}

	/**
	 * This method get the currentmobile usage for uploaded data
	 * @param context
	 * @return the currentmobile usage for uploaded data
	 */
	public static long getMobileUsageUploaded(Context context) {

		long mobileUsageUploadedEnd = TrafficStats.getMobileTxBytes();
		long mobileUsageUploaded = mobileUsageUploadedEnd - Long.parseLong(AppDataManager.retrieve(context, MOBILE_USAGE_UPLOADED));
		return mobileUsageUploaded;


	}
	/**
	 * This method check if the traffic stats are available or not
	 * @return true if traffic stats are available, false if not
	 */
	public static boolean trafficStatsAvailable()
	{
		long mobileUsageDownLoaded = TrafficStats.getMobileRxBytes();
		long totalUsageDownLoaded = TrafficStats.getTotalRxBytes();
		long mobileUsageUploaded = TrafficStats.getMobileTxBytes();
		long totalUsageUploaded = TrafficStats.getTotalTxBytes();

		// If any one of the four counters reports UNSUPPORTED, all usage is treated as
		// unavailable.
		if(mobileUsageDownLoaded == TrafficStats.UNSUPPORTED || totalUsageDownLoaded == TrafficStats.UNSUPPORTED || mobileUsageUploaded == TrafficStats.UNSUPPORTED || totalUsageUploaded == TrafficStats.UNSUPPORTED  )
			return false;
		else
			return true;

	}

}
