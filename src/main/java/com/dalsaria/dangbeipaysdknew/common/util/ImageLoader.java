/*
 * Small helpers for the pay screen: a connectivity check, a blocking image download and two
 * conversions based on display density.
 */
package com.dalsaria.dangbeipaysdknew.common.util;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.dalsaria.dangbeipaysdknew.base.Logger;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;

public class ImageLoader {

	public static boolean isNetworkAvailable(Context context) {
		ConnectivityManager manager = (ConnectivityManager) context
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = manager.getActiveNetworkInfo();
		// getActiveNetworkInfo gives null when no network is active, which counts as unavailable.
		return info != null && info.isConnected();
	}

	/** The image downloaded from url, or null. */
	public static Drawable loadDrawable(String url) {
		try {
			// Opens the connection on the calling thread, so Android forbids this on the main
			// thread. Data that cannot be decoded gives a null drawable without an exception.
			InputStream in = new URL(url).openStream();
			Drawable drawable = Drawable.createFromStream(in, url);
			in.close();
			return drawable;
		} catch (IOException e) {
			Logger.log("loadDrawable " + url + " failed: " + e);
			return null;
		}
	}

	public static int dipToPx(Context context, float dip) {
		// Adding 0.5 before the cast rounds to nearest: 3 dip at density 1.5 is 4.5, plus 0.5
		// gives 5.
		return (int) (dip * context.getResources().getDisplayMetrics().density + 0.5f);
	}

	/** The notice's text size in sp: a thirtieth of the screen's shorter side. */
	public static int computeTextSize(int width, int height, int densityDpi) {
		// Integer division runs left to right: 1080/30 = 36, 36*160 = 5760, and 5760/320 = 18.
		return Math.min(width, height) / 30 * 160 / densityDpi;
	}
}
