/*
 * A plain ImageView subclass that adds no behaviour of its own.
 */
package com.dalsaria.dangbeipaysdknew.common.util;

import android.content.Context;
import android.widget.ImageView;

/** The view that shows a pay QR image. */
public class QrImageView extends ImageView {

	public QrImageView(Context context) {
		super(context);
	}
}
