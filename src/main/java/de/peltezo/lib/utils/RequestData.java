/*
 * Collects hashed identifiers for the current install and device into an unmodifiable map used as
 * request parameters. The installation id is always tried. The advertising id is added when Play
 * services are linked, present on the device and ad tracking is not limited. Android id, IMEI and
 * Wi-Fi MAC are added when DeviceIds is enabled, or when the Play services library is linked but
 * the service is missing on the device. Every value is passed through MD5 before it is stored.
 */
package de.peltezo.lib.utils;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.net.wifi.WifiManager;
import android.provider.Settings;
import android.telephony.TelephonyManager;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * Contains all data that is required as requestparams. It has some object-helpers and is a container-class.
 * 
 */
public final class RequestData
{
	private final static String TAG = RequestData.class.toString();

	/** holds the client-ids like imei, mac, etc. */
	public final Map<String, String> clientUUIDs;

	public RequestData(Context context)
	{
		PackageManager packageManager = context.getPackageManager();
		TelephonyManager telephonyManager = (TelephonyManager)context.getSystemService(Context.TELEPHONY_SERVICE);
		Map<String, String> clientUUIDs = new HashMap<String, String>();

		String installationId = InstallationId.getInstallationId(context);
		if ( null != installationId ) {
			clientUUIDs.put("installationId", MD5Hash.md5Hash(installationId, "MD5"));
		}

		// Check if google play services libs are linked
		boolean googlePlayServicesLibsUsed = false;
		// The class is looked up by name first, so the direct Play services calls below run only
		// when those classes are on the classpath.
		try {
			Class.forName("com.google.android.gms.common.GooglePlayServicesUtil");
			googlePlayServicesLibsUsed = true;
		}
		catch (ClassNotFoundException e) {
			// the libs are not linked
		}

		boolean disableDeviceIds = false;
		if (googlePlayServicesLibsUsed) {

			IRLogger.logDebugMessage(TAG, "Google play services libs are linked");

			// check if google play services are available
			if (GooglePlayServicesUtil.isGooglePlayServicesAvailable(context)
					== ConnectionResult.SUCCESS) {
				// A working Play services install suppresses device ids, even when the advertising
				// id cannot be read or tracking is limited.
				disableDeviceIds = true;

				IRLogger.logDebugMessage(TAG, "Google play services found on device.");

				try {
					AdvertisingIdClient.Info adInfo = AdvertisingIdClient.getAdvertisingIdInfo(context);
					// When ad tracking is limited, no advertising id is recorded at all.
					if (!adInfo.isLimitAdTrackingEnabled()) {
						String advertisingId = adInfo.getId();

						if (null != advertisingId) {
							advertisingId = MD5Hash.md5Hash(advertisingId, "MD5");
							clientUUIDs.put("advertisingIdentifier", advertisingId);
							IRLogger.logDebugMessage(TAG, "Advertising ID: " + advertisingId);
						}
						else {
							IRLogger.logDebugMessage(TAG, "Advertising ID is unavailable.");
						}
					}
				} catch (Exception e) {
					IRLogger.logErrorMessage(TAG, e + " while retrieving advertising id: " + e.getMessage());
				}
			} else if (GooglePlayServicesUtil.isGooglePlayServicesAvailable(context)
					== ConnectionResult.SERVICE_VERSION_UPDATE_REQUIRED) {
				// An outdated Play services install also suppresses device ids, but it yields no
				// advertising id.
				disableDeviceIds = true;
			} else {
				IRLogger.logDebugMessage(TAG, "Google play services not found on device. Advertising ID will not be logged.");
			}
		}

		// Example: libs linked, services missing and DeviceIds off give true. Libs absent and
		// DeviceIds off give false, which leaves only the installation id.
		if ((!disableDeviceIds && googlePlayServicesLibsUsed) || DeviceIds.getEnabled()) {
			if (DeviceIds.getEnabled()) {
				IRLogger.logDebugMessage(TAG, "Device id's are enabled and will also be logged.");
			} else {
				IRLogger.logDebugMessage(TAG, "Logging device id's because google play services are not installed on the device.");
			}
			
			String androidId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
			if ( null != androidId ) {
				clientUUIDs.put("androidId", MD5Hash.md5Hash(androidId, "MD5"));
			}

			try {
				// Each lookup checks its permission first and sits in its own try, so one failing
				// source does not stop the others.
				if (PackageManager.PERMISSION_DENIED != packageManager.checkPermission(Manifest.permission.READ_PHONE_STATE, context.getPackageName())) {
					String deviceId = telephonyManager.getDeviceId();
					if ( null != deviceId ) {
						clientUUIDs.put("imei", MD5Hash.md5Hash(deviceId, "MD5"));
					}
				}
			} catch (Exception e) {
				IRLogger.logErrorMessage(TAG, e + " while retrieving device id: " + e.getMessage());
			}

			try {
				if (PackageManager.PERMISSION_DENIED != packageManager.checkPermission( Manifest.permission.ACCESS_WIFI_STATE, context.getPackageName()))
				{
					WifiManager wifiManager = (WifiManager)context.getSystemService(Context.WIFI_SERVICE);
					String wlanMac = wifiManager.getConnectionInfo().getMacAddress();
					if ( null != wlanMac ) {
						clientUUIDs.put("wifiMac", MD5Hash.md5Hash(wlanMac, "MD5"));
					}
				}
			} catch (Exception e) {
				IRLogger.logErrorMessage(TAG, e + " while retrieving wlan mac: " + e.getMessage());
			}
		}

		// Wrapping the local map keeps callers from changing the identifiers after construction.
		this.clientUUIDs = Collections.unmodifiableMap(clientUUIDs);
	}
}
