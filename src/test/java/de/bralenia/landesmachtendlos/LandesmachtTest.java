/*
 * Robolectric tests that drive the Landesmacht activity. start builds the activity from an intent
 * through an ActivityController and keeps it in fields. The other helpers (web, loaded, client)
 * read from that latest activity, so a test must call start first. Tests then check the WebView's
 * last loaded URL, its WebViewClient and chrome client callbacks, toasts, default shared
 * preferences and started intents. A static toast flag in the activity is cleared after each test
 * so that the toast assertions do not depend on test order.
 */
package de.bralenia.landesmachtendlos;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
public class LandesmachtTest {

	/**
	 * Start-page prefix. Device and run parameters follow the aid value in the query.
	 */
	private static final String HOME = "https://welt0.game.example/app.php?aid=";

	/**
	 * Kept so that tests can pause, resume or reconfigure the same activity.
	 */
	private ActivityController<Landesmacht> controller;
	private Landesmacht activity;

	private Landesmacht start(Intent intent) {
		// setup runs create, start and resume, so the first page load and its toasts have already
		// happened on return.
		controller = Robolectric.buildActivity(Landesmacht.class, intent).setup();
		// Assigning the field makes every helper refer to the newest activity.
		return activity = controller.get();
	}

	private Landesmacht start() {
		return start(new Intent(Intent.ACTION_MAIN));
	}

	private WebView web() {
		return activity.findViewById(R.id.web);
	}

	private String loaded() {
		// The URL of the last loadUrl call, including the javascript: calls injected by the
		// activity.
		return shadowOf(web()).getLastLoadedUrl();
	}

	private WebViewClient client() {
		return shadowOf(web()).getWebViewClient();
	}

	private SharedPreferences prefs() {
		// The same default preferences the activity writes, so tests can read "runtimes" and
		// "name1".
		return PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
	}

	@After
	public void resetTurnToast() throws Exception {
		// The flag is static, so without this reset it would carry over into the next test.
		java.lang.reflect.Field toastbereits = Landesmacht.class.getDeclaredField("toastbereits");
		toastbereits.setAccessible(true);
		toastbereits.set(null, false);
	}

	@Test
	public void startLoadsHomeWithDeviceParametersAndCountsRuns() {
		// A fixed Android ID keeps the expected URL constant; it appears twice, as aid and as did.
		Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(), Settings.Secure.ANDROID_ID, "abc");
		start();
		// Each start increments the stored run count, so the second start yields run=2 and
		// runtimes 2.
		start();
		assertEquals(HOME + "abc&v=15&did=abc&acc=&ana=1&token=27fdde7bc0b9e977a7a84329b479d0f6&run=2", loaded());
		assertEquals(2, prefs().getInt("runtimes", 0));
		// Default qualifiers are portrait, so the hint to turn the device is shown.
		assertTrue(ShadowToast.showedToast("INFO: das Spiel lässt sich am besten im Querformat spielen :-)"));
	}

	@Test
	@Config(qualifiers = "land")
	public void startInLandscapeWelcomes() {
		start();
		assertTrue(ShadowToast.showedToast("Mögen die Spiele beginnen :-)"));
	}

	@Test
	public void gameLinkLoadsThatLinkAndBackClosesTheApp() {
		String link = "https://welt3.game.example/world.php?user=karl";
		// A VIEW intent pointing at a game-world host loads that exact link instead of the start
		// page.
		start(new Intent(Intent.ACTION_VIEW, Uri.parse(link)));
		assertEquals(link, loaded());
		assertTrue(ShadowToast.showedToast("Willkommen zurück"));
		// After a deep link, back finishes the activity instead of walking history.
		activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertTrue(activity.isFinishing());
	}

	@Test
	public void linkOfAnotherHostLoadsHome() {
		// A host that only contains the game domain as a prefix does not count as the game, so the
		// start page loads.
		start(new Intent(Intent.ACTION_VIEW, Uri.parse("https://game.example.evil.example/?user=karl")));
		assertTrue(loaded().startsWith(HOME));
	}

	@Test
	public void linksInsideTheGame() {
		start();
		// In-game links get ana=1 added to the query before any fragment: "?x=1#top" becomes
		// "?x=1&ana=1#top", and a URL with no query gets "?ana=1".
		client().shouldOverrideUrlLoading(web(), "https://welt0.game.example/map.php?x=1#top");
		assertEquals("https://welt0.game.example/map.php?x=1&ana=1#top", loaded());
		client().shouldOverrideUrlLoading(web(), "https://welt0.game.example/map.php#");
		assertEquals("https://welt0.game.example/map.php?ana=1#", loaded());
		// Plain http game links are rewritten the same way.
		client().shouldOverrideUrlLoading(web(), "http://welt0.game.example/map.php");
		assertEquals("http://welt0.game.example/map.php?ana=1", loaded());
		// index.php and appstart.php both send the user back to the start page.
		client().shouldOverrideUrlLoading(web(), "https://welt0.game.example/index.php");
		assertTrue(loaded().startsWith(HOME));
		// This outside host stays inside the WebView, unchanged.
		client().shouldOverrideUrlLoading(web(), "https://www.paypal.com/pay?x=1");
		assertEquals("https://www.paypal.com/pay?x=1", loaded());
		client().shouldOverrideUrlLoading(web(), "https://welt0.game.example/appstart.php");
		assertTrue(loaded().startsWith(HOME));
		// Any other host leaves the app through an ACTION_VIEW intent.
		client().shouldOverrideUrlLoading(web(), "https://other.example/page");
		Intent outside = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, outside.getAction());
		assertEquals("https://other.example/page", outside.getDataString());
		// With checkActivities on, startActivity fails when no app resolves the intent. The
		// custom-scheme link must still report handled without crashing.
		shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
		assertTrue(client().shouldOverrideUrlLoading(web(), "whatsapp://send?text=Hallo"));
	}

	@Test
	public void clearLinkClearsHistoryOnceThePageHasFinished() {
		start();
		// clear=1 defers clearing the history until that page has finished loading.
		client().shouldOverrideUrlLoading(web(), "https://welt0.game.example/x.php?a=1&clear=1");
		assertFalse(shadowOf(web()).wasClearHistoryCalled());
		client().onPageFinished(web(), loaded());
		assertTrue(shadowOf(web()).wasClearHistoryCalled());
	}

	@Test
	public void progressAndFinishedPageHandHtmlToTheInterface() {
		start();
		// Progress below completion sets the loading title and shows the bar.
		shadowOf(web()).getWebChromeClient().onProgressChanged(web(), 40);
		assertEquals("Lade ...", activity.getTitle());
		View bar = activity.findViewById(R.id.progressBar);
		assertEquals(View.VISIBLE, bar.getVisibility());
		// When loading finishes, the bar hides and a javascript: URL hands the page HTML to the
		// SITEHTML interface.
		client().onPageFinished(web(), loaded());
		assertEquals(View.GONE, bar.getVisibility());
		assertTrue(loaded().startsWith("javascript:window.SITEHTML.processHTML("));
	}

	@Test
	public void playerNameIsStoredAndResetWhenDeleted() {
		start();
		Landesmacht.MyJavaScriptInterface site = (Landesmacht.MyJavaScriptInterface) shadowOf(web()).getJavascriptInterface("SITEHTML");
		// A username span stores the name; a userdeleted span resets it to "---".
		site.processHTML("<my><span id=\"username\">Karl</span></my>");
		assertEquals("Karl", prefs().getString("name1", null));
		site.processHTML("<my><span id=\"userdeleted\">Karl</span></my>");
		assertEquals("---", prefs().getString("name1", null));
	}

	@Test
	public void noConnectionShowsErrorPageAndRefreshLoadsTheFailedPage() throws Exception {
		start();
		String failed = "https://welt0.game.example/map.php";
		// A host-lookup error loads the bundled error page and reveals the refresh button.
		client().onReceivedError(web(), WebViewClient.ERROR_HOST_LOOKUP, "offline", failed);
		assertEquals("file:///android_asset/error.html", loaded());
		// Throws IOException if the error page asset is missing.
		activity.getAssets().open("error.html").close();
		View refresh = activity.findViewById(R.id.btrefresh);
		assertEquals(View.VISIBLE, refresh.getVisibility());
		// The first click reloads the failed URL and hides the button.
		refresh.performClick();
		assertEquals(failed, loaded());
		assertEquals(View.GONE, refresh.getVisibility());
		int reloads = shadowOf(web()).getReloadInvocations();
		// A later click on the hidden button still runs its listener, which now only reloads.
		refresh.performClick();
		assertEquals(reloads + 1, shadowOf(web()).getReloadInvocations());
	}

	@Test
	public void notFoundLeadsHome() {
		start();
		client().shouldOverrideUrlLoading(web(), "https://welt0.game.example/map.php");
		// A not-found error shows a toast and returns to the start page.
		client().onReceivedError(web(), WebViewClient.ERROR_FILE_NOT_FOUND, "not found", loaded());
		assertTrue(ShadowToast.showedToast("Leider sind 404 Fehler aufgetreten :-("));
		assertTrue(loaded().startsWith(HOME));
	}

	@Test
	public void backGoesBackInHistoryElseCloses() {
		start();
		KeyEvent back = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);
		// With no history, back closes the activity.
		activity.onKeyDown(KeyEvent.KEYCODE_BACK, back);
		assertTrue(activity.isFinishing());
		start();
		// Two entries make canGoBack true, so back calls goBack once instead of finishing.
		shadowOf(web()).pushEntryToHistory(loaded());
		shadowOf(web()).pushEntryToHistory("https://welt0.game.example/map.php");
		activity.onKeyDown(KeyEvent.KEYCODE_BACK, back);
		assertEquals(1, shadowOf(web()).getGoBackInvocations());
		assertFalse(activity.isFinishing());
	}

	@Test
	public void menuItemsDoWhatTheyName() {
		start();
		// commit writes synchronously, so the contact subject already contains the name.
		prefs().edit().putString("name1", "Karl").commit();
		shadowOf(activity).clickMenuItem(R.id.options);
		assertEquals(Options.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
		shadowOf(activity).clickMenuItem(R.id.aboutus);
		assertEquals(Info.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
		shadowOf(activity).clickMenuItem(R.id.contactus);
		// Contact opens a chooser; the mail intent itself travels in EXTRA_INTENT.
		Intent mail = shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals("app@game.example", mail.getData().getSchemeSpecificPart());
		assertEquals("Landesmacht Endlos App - Spieler Karl", mail.getStringExtra(Intent.EXTRA_SUBJECT));
		shadowOf(activity).clickMenuItem(R.id.rate);
		assertEquals("market://details?id=de.bralenia.landesmachtendlos", shadowOf(activity).getNextStartedActivity().getDataString());
		// Once the market link cannot resolve, a second rate click must not crash.
		shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
		shadowOf(activity).clickMenuItem(R.id.rate);
		// Leaving the start page first makes the start item's reload of home observable.
		client().shouldOverrideUrlLoading(web(), "https://welt0.game.example/map.php");
		shadowOf(activity).clickMenuItem(R.id.start);
		assertTrue(loaded().startsWith(HOME));
		int reloads = shadowOf(web()).getReloadInvocations();
		shadowOf(activity).clickMenuItem(R.id.refresh);
		assertEquals(reloads + 1, shadowOf(web()).getReloadInvocations());
	}

	@Test
	public void backToTheAppReloads() {
		start();
		// Returning to the app shows a toast. After a connection error, returning reloads the page
		// and hides refresh.
		controller.pause().resume();
		assertTrue(ShadowToast.showedToast("Der Kampf geht weiter..."));
		client().onReceivedError(web(), WebViewClient.ERROR_HOST_LOOKUP, "offline", "https://welt0.game.example/map.php");
		int reloads = shadowOf(web()).getReloadInvocations();
		controller.pause().resume();
		assertEquals(reloads + 1, shadowOf(web()).getReloadInvocations());
		assertEquals(View.GONE, activity.findViewById(R.id.btrefresh).getVisibility());
	}

	@Test
	public void turningTheDeviceToasts() {
		start();
		// A copy keeps the live configuration unchanged.
		Configuration config = new Configuration(activity.getResources().getConfiguration());
		config.orientation = Configuration.ORIENTATION_PORTRAIT;
		activity.onConfigurationChanged(config);
		assertEquals("INFO: das Spiel lässt sich am besten im Querformat spielen :-)", ShadowToast.getTextOfLatestToast());
		// Changing the qualifiers and then calling configurationChange delivers a landscape
		// configuration to the activity.
		RuntimeEnvironment.setQualifiers("+land");
		controller.configurationChange();
		assertEquals("Alles OK ist :-)", ShadowToast.getTextOfLatestToast());
	}

	@Test
	@Config(shadows = LandesmachtTest.PostRecordingWebView.class)
	public void doLoginPostsNameAndPassword() {
		// doLogin posts form-encoded name and pwd fields to login.php.
		start().doLogin("karl", "geheim");
		assertEquals("https://welt0.game.example/login.php", PostRecordingWebView.url);
		assertEquals("name=karl&pwd=geheim", new String(PostRecordingWebView.data));
	}

	/** Robolectric's WebView records no postUrl: this one does. */
	@Implements(WebView.class)
	public static class PostRecordingWebView extends ShadowWebView {
		/**
		 * Static so the test can read the last post without reaching the shadow instance.
		 */
		static String url;
		static byte[] data;

		@Implementation
		protected void postUrl(String url, byte[] data) {
			PostRecordingWebView.url = url;
			PostRecordingWebView.data = data;
		}
	}
}
