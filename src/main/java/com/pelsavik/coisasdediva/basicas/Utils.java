/*
 * Two static helpers: isConnected asks ConnectivityManager for the active network, and dipToPixels
 * converts density-independent pixels using the display metrics.
 */
package com.pelsavik.coisasdediva.basicas;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.TypedValue;

public class Utils {

	/**
	 * True when the active network is connected.
	 */
	public static boolean isConnected(Context context) {
		ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo networkInfo = manager.getActiveNetworkInfo();
		// No active network gives null, which counts as offline; the tests go offline exactly this
		// way.
		return networkInfo != null && networkInfo.isConnected();
	}

	public static float dipToPixels(Context context, float dipValue) {
		// Example: 10 dip on a screen of density 2.0 gives 20 pixels.
		return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dipValue, context.getResources().getDisplayMetrics());
	}
}
