/*
 * Produces request signatures as MD5 hex digests and reads two device facts, the ANDROID_ID and
 * this app's version name. Each of these reads falls back to an empty string when it finds
 * nothing.
 */
package com.dalsaria.dangbeipaysdknew.common.util;

import android.content.Context;
import android.content.pm.PackageManager;
import android.provider.Settings;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class Signer {

	/** The MD5 of text, in lower-case hex. */
	public static String sign(String text) {
		try {
			StringBuilder hex = new StringBuilder();
			for (byte b : MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8))) {
				// %02x keeps leading zeros, so each byte gives exactly two characters and the
				// result is always 32 long: byte 0x01 gives 01, not 1.
				hex.append(String.format("%02x", b));
			}
			return hex.toString();
		} catch (NoSuchAlgorithmException e) {
			throw new IllegalStateException(e);
		}
	}

	/** The device's ANDROID_ID, or "" where the device has none. */
	public static String getDeviceId(Context context) {
		String id = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
		return id == null ? "" : id;
	}

	public static String getVersionName(Context context) {
		try {
			// versionName can itself be null when the manifest sets none, so null may come back as
			// well as "".
			return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
		} catch (PackageManager.NameNotFoundException e) {
			return "";
		}
	}
}
