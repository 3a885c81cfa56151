/*
 * Robolectric tests for the Options and Info screens. The give-up button appears only when a
 * player name is stored. Confirming the dialog sets the "delete" preference, which the main
 * activity consumes on resume. Both screens embed an ad WebView, and assertAds checks its
 * behaviour for each of them.
 */
package de.bralenia.landesmachtendlos;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

/** The options and about screens. */
@RunWith(RobolectricTestRunner.class)
public class ScreensTest {

	private SharedPreferences prefs() {
		return PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
	}

	/**
	 * Idling the main looper runs the queued dialog and finish work before the caller asserts.
	 */
	private void answerGiveUp(Options options, int button) {
		options.findViewById(R.id.button).performClick();
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(button).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void optionsWithoutANameOffersNoGivingUp() {
		Options options = Robolectric.setupActivity(Options.class);
		// With no stored name, the button is hidden and the name shows as "---".
		assertEquals(View.INVISIBLE, options.findViewById(R.id.button).getVisibility());
		assertEquals("Euer Spielername in dieser Welt: ---", ((TextView) options.findViewById(R.id.thename)).getText().toString());
	}

	@Test
	public void givingUpMarksDeletionAndHomeLoadsWithDelete() {
		prefs().edit().putString("name1", "Karl").commit();
		// Built and paused first, so its later resume observes the delete flag set by Options.
		ActivityController<Landesmacht> main = Robolectric.buildActivity(Landesmacht.class).setup();
		main.pause();
		Options options = Robolectric.setupActivity(Options.class);
		assertEquals(View.VISIBLE, options.findViewById(R.id.button).getVisibility());
		// Declining leaves the flag at 0; only the positive answer sets 1 and closes Options.
		answerGiveUp(options, DialogInterface.BUTTON_NEGATIVE);
		assertEquals(0, prefs().getInt("delete", 0));
		answerGiveUp(options, DialogInterface.BUTTON_POSITIVE);
		assertEquals(1, prefs().getInt("delete", 0));
		assertTrue(options.isFinishing());
		// On resume the activity appends delete=1 to the start URL, then resets the name to "---"
		// and the flag to 0.
		main.resume();
		String loaded = shadowOf((WebView) main.get().findViewById(R.id.web)).getLastLoadedUrl();
		assertTrue(loaded.endsWith("&delete=1"));
		assertEquals("---", prefs().getString("name1", null));
		assertEquals(0, prefs().getInt("delete", 0));
	}

	@Test
	public void optionsAdsOpenOutsideAndFallBackToTheAppsPage() {
		assertAds(Robolectric.setupActivity(Options.class));
	}

	@Test
	public void aboutShowsLogoAndAdsAndExitCloses() {
		Info info = Robolectric.setupActivity(Info.class);
		assertNotNull(((ImageView) info.findViewById(R.id.logo)).getDrawable());
		assertAds(info);
		info.findViewById(R.id.exit).performClick();
		assertTrue(info.isFinishing());
	}

	private void assertAds(Activity screen) {
		WebView ads = screen.findViewById(R.id.adsDisplay);
		// Both screens load the same remote ad page.
		assertEquals("https://www.game.example/app_ads.htm", shadowOf(ads).getLastLoadedUrl());
		WebViewClient client = shadowOf(ads).getWebViewClient();
		// Any link tapped in the ad view opens outside through ACTION_VIEW.
		client.shouldOverrideUrlLoading(ads, "https://shop.example/offer");
		Intent outside = shadowOf(screen).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, outside.getAction());
		assertEquals("https://shop.example/offer", outside.getDataString());
		// With checkActivities on, an unresolvable scheme must not crash the screen.
		shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
		client.shouldOverrideUrlLoading(ads, "whatsapp://send?text=Hallo");
		// A network error swaps in the bundled ad.html asset.
		client.onReceivedError(ads, WebViewClient.ERROR_HOST_LOOKUP, "offline", "https://www.game.example/app_ads.htm");
		assertEquals("file:///android_asset/ad.html", shadowOf(ads).getLastLoadedUrl());
	}
}
