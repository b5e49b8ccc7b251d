/*
 * Builds RelativeLayout params from design units scaled by DisplayUtil, so DisplayUtil.init must
 * run first or sizes stay at their design values.
 */
package com.dalsaria.dangbeipaysdknew.common.util;

import android.widget.RelativeLayout;

public class LayoutUtil {

	/** Params of the scaled size; placed at the scaled (x, y) by the left and top margins when placed is true. */
	public static RelativeLayout.LayoutParams createParams(int x, int y, int width, int height, boolean placed) {
		RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
				DisplayUtil.scale(width), DisplayUtil.scale(height));
		if (placed) {
			params.leftMargin = DisplayUtil.scale(x);
			params.topMargin = DisplayUtil.scale(y);
		}
		return params;
	}
}
