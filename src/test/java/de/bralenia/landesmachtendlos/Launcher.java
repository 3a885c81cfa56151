/*
 * Asks the package manager for the app's launch intent and starts that activity class reflectively
 * under Robolectric. It prints the activity name, title, last WebView URL and latest toast, and
 * asserts nothing.
 */
package de.bralenia.landesmachtendlos;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/**
 * Starts the app under Robolectric as Android's launcher does and prints what its screen shows.
 * Run: mvn -q test -Dtest=Launcher
 */
@RunWith(RobolectricTestRunner.class)
public class Launcher {

	@Test
	public void start() throws Exception {
		// Returns null when the package declares no launcher activity, which would make the next
		// line throw.
		Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
				.getLaunchIntentForPackage("de.bralenia.landesmachtendlos");
		Activity screen = Robolectric.buildActivity(
				Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class), launch).setup().get();
		System.out.println("Activity: " + screen.getClass().getSimpleName());
		System.out.println("Title:    " + screen.getTitle());
		// Assumes the launched screen holds a WebView with id web.
		System.out.println("WebView:  " + shadowOf((WebView) screen.findViewById(R.id.web)).getLastLoadedUrl());
		System.out.println("Toast:    " + ShadowToast.getTextOfLatestToast());
	}
}
