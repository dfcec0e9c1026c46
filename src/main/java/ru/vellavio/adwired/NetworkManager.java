/*
 * Reads the state of every network reported by ConnectivityManager to tell whether any is
 * connected and which kinds. getInfo fetches the array and yields null when the query throws, and
 * both public methods treat null as offline.
 */
package ru.vellavio.adwired;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

public class NetworkManager {

	@SuppressWarnings("unused")
	private static final String TAG = "NetworkManager:";
	
	public static final int CONNECTION_OFFLINE = 0;
	public static final int CONNECTION_3G = 1;
	public static final int CONNECTION_WIFI = 2;
	
	/**
	 * Builds a bit mask by setting bit 1 << type for each connected network. Mobile (type 0) gives
	 * CONNECTION_3G = 1, Wi-Fi (type 1) gives CONNECTION_WIFI = 2, and both give 3. No connection
	 * or a null array gives CONNECTION_OFFLINE.
	 */
	public static int getConnectionType(Context context) {
		int result = 0; 
		NetworkInfo [] networksInfo = getInfo(context);
			if (networksInfo != null) {
				for (NetworkInfo networkInfo : networksInfo) {
					if (networkInfo.isConnected()) {
						 result |= 1 << networkInfo.getType(); 
					} 
				}
				return result;
			} else {
				return 0;
			}
	}
	
	/**
	 * True when at least one listed network reports connected.
	 */
	public static boolean isConnected(Context context) {
		boolean isConnected = false; 
		NetworkInfo [] networksInfo = getInfo(context);
		if (networksInfo != null) {
			for (NetworkInfo networkInfo : networksInfo) {
				if (networkInfo.isConnected()) {
					isConnected = true; 
				} 
			}
			return isConnected;
		} else {
			return isConnected;
		}
	}
	
	private static NetworkInfo[] getInfo(Context context) {
		ConnectivityManager connectionManager = 
			(ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo [] networksInfo = null;
		try {
			networksInfo = connectionManager.getAllNetworkInfo();
		} catch (Exception e) {
		}
		return networksInfo;
	}
	
}
