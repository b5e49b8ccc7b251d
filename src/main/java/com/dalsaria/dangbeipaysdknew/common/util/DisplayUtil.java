/*
 * Keeps the screen size that init measures and defaults to 1920x1080, so scale returns its input
 * unchanged until init runs.
 */
package com.dalsaria.dangbeipaysdknew.common.util;

import android.app.Activity;
import android.util.DisplayMetrics;

/** Turns lengths of the 1920x1080 design into this screen's pixels. */
public class DisplayUtil {
	private static final float DESIGN_WIDTH = 1920f;
	private static final float DESIGN_HEIGHT = 1080f;
	private static int screenWidth = 1920, screenHeight = 1080;

	public static void init(Activity activity) {
		DisplayMetrics metrics = new DisplayMetrics();
		activity.getWindowManager().getDefaultDisplay().getMetrics(metrics);
		screenWidth = metrics.widthPixels;
		screenHeight = metrics.heightPixels;
	}

	public static int scale(int length) {
		// Taking the smaller ratio keeps the design's aspect. On a 1280x800 screen the ratios are
		// 0.667 and 0.741, so 300 becomes 200.
		return Math.round(length * Math.min(screenWidth / DESIGN_WIDTH, screenHeight / DESIGN_HEIGHT));
	}
}
