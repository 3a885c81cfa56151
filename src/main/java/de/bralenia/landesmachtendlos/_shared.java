/*
 * Static helpers used by the activities: one shared random-number source, an MD5 hex digest of
 * UTF-8 text, and lookups of the device's Android ID and OS release string.
 */
package de.bralenia.landesmachtendlos;

import android.content.Context;
import android.os.Build;
import android.provider.Settings;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Random;

/** Helpers shared by the activities. */
public class _shared {

	/**
	 * One generator serves every caller, so repeated calls draw from a single sequence.
	 */
	private static final Random random = new Random();

	/** A random number from 0 to max - 1. */
	public static int getRandom(int max) {
		// Random.nextInt throws IllegalArgumentException when max is zero or negative.
		return random.nextInt(max);
	}

	/** The MD5 digest of the text, in lower-case hex. */
	public static String md5(String text) {
		try {
			StringBuilder hex = new StringBuilder();
			// Each digest byte becomes two hex digits, so the 16-byte MD5 digest yields a
			// 32-character string.
			for (byte b : MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8)))
				hex.append(String.format("%02x", b));
			return hex.toString();
		} catch (NoSuchAlgorithmException e) {
			// Every Java platform must provide MD5, so the checked exception is rethrown
			// unchecked.
			throw new IllegalStateException(e);
		}
	}

	public static String getAndroidID(Context context) {
		// Settings.Secure.getString returns null when no value is stored under the key.
		return Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
	}

	public static String getAndroidVersion() {
		return Build.VERSION.RELEASE;
	}
}
