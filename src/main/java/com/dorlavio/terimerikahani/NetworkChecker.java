package com.dorlavio.terimerikahani;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Tells whether the device has a connected network. AudioCacheService hands it its Context in
 * onCreate.
 */
public class NetworkChecker
{
	private static Context context;

	static void setContext(Context context)
	{
		// The application context is kept, so a destroyed service is not held by this static
		// field.
		NetworkChecker.context = context.getApplicationContext();
	}

	public static boolean isConnected()
	{
		// setContext must have run first; until then context is null.
		ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = manager.getActiveNetworkInfo();
		return info != null && info.isConnected();
	}
}
