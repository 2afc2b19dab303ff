package de.peltezo.lib.utils;

import android.content.Context;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.telephony.TelephonyManager;

/**
 * 	This class provides some helper funtions that give information about the network connection.
 *
 */
public class NetworkTester {
	/**
	 * 	Get the best connection for tracking.
	 * 
	 * 	@param context
	 * 	@return NetworkInfo
	 */
    public static NetworkInfo getConnection(Context context) {
        // Without this permission no network is reported.
        if (!hasPermission(context, "android.permission.ACCESS_NETWORK_STATE")) {
                return null;
        }
        ConnectivityManager connManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        //First try to get WiFi Connection
        NetworkInfo connection = connManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
        if (connection != null && connection.isConnectedOrConnecting()) {
                return connection;
        }
        //Then mobile network
        connection = connManager.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
        if (connection != null && connection.isConnectedOrConnecting()) {
                return connection;
        }
        //Otherwise get active network
        connection = connManager.getActiveNetworkInfo();
        if (connection == null) {
                return null;
        }
        //Return active network only if it is available and connected
        if (connection.isAvailable() && connection.isConnected()) {
                return connection;
        } else {
                return null;
        }
    }

    /**
     * 	Do we have a fast connection?
     * 
     * 	@param  networkInfo
     * 	@return true if the connection is fast
     */
    public static boolean isConnectionFast(NetworkInfo networkInfo) {
    	// networkInfo must not be null, so callers must check the result of getConnection first.
    	if (networkInfo.getType() == ConnectivityManager.TYPE_WIFI) {
            return true;
    	} else if (networkInfo.getType() == ConnectivityManager.TYPE_MOBILE) {
	        switch (networkInfo.getSubtype()) {
	            case TelephonyManager.NETWORK_TYPE_GPRS:
	            case TelephonyManager.NETWORK_TYPE_EDGE:
	            case TelephonyManager.NETWORK_TYPE_CDMA:
	                return false;
	
	            case TelephonyManager.NETWORK_TYPE_UMTS:
	            case TelephonyManager.NETWORK_TYPE_HSDPA:
	            case TelephonyManager.NETWORK_TYPE_HSUPA:
	            case TelephonyManager.NETWORK_TYPE_HSPA:
	                return true;
	                
	            // Unknown or newer mobile subtypes count as fast. Types other than Wi-Fi and
	            // mobile count as slow.
	            default: 
	            	return true;
	        }
    	} else {
        	return false;
        }
    }

	/**
	 * 	Do we have the required network access permission?
	 * 
	 * 	@param context
	 * 	@param permission
	 */
    public static boolean hasPermission(Context context, String permission) {
        try {
                PackageManager mgr = context.getPackageManager();
                if (PackageManager.PERMISSION_GRANTED == mgr.checkPermission(permission, context.getPackageName())) {
                        return true;
                } else {
                    return false;
                }
        } catch (Exception e) {
                // Any failure in the lookup is treated as not granted.
                return false;
        }
    }
}
