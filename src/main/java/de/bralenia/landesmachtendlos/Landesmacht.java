/*
 * Hosts the game in a web view. onCreate counts launches in shared preferences, takes an account
 * name that matches the email pattern or else the device's secure ID, and builds the home URL from
 * these values, a hash token and the run count. It then loads either a link from the launching
 * intent that passes isGameUri or the home URL. MyBrowser decides for each link whether to keep it
 * in the view, rewrite it with MakeAppUrl, or hand it to another app. After each page it runs
 * script that sends the page HTML to MyJavaScriptInterface, which stores the player name that
 * Options reads back.
 */
package de.bralenia.landesmachtendlos;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Message;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.util.DisplayMetrics;
import android.util.Patterns;
import android.view.Display;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.webkit.JavascriptInterface;
import android.webkit.WebBackForwardList;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.http.util.EncodingUtils;

public class Landesmacht extends Activity  {
	
	/**
	 * Set by GetURLFromIntent when an intent link is accepted; while true, the back key closes the
	 * activity instead of stepping back through the web view history.
	 */
	private boolean isIntentStart = false;
    private ProgressBar progressB;
    private WebView webView;
    private TextView debug;
    private SharedPreferences settings;
    /**
     * One client instance is created with the activity and installed on the web view in onCreate.
     */
    final MyBrowser mb = new MyBrowser();

	/**
	 * Base of the home URL; onCreate appends the query string once, and every later load of
	 * url_home (start menu, appstart.php links, 404 errors, deletion, MakeAppUrl) uses that
	 * completed value.
	 */
	private String url_home = "https://welt0.game.example/app.php?aid=";
	private String email = "app@game.example";
	/**
	 * Stays the empty literal unless an account name matches the email pattern; onCreate compares
	 * it against "" to decide whether deviceID is read.
	 */
	String possibleEmail = "";
	String deviceID = "";
	/**
	 * Launch counter read from preferences, incremented and written back in onCreate, then sent as
	 * the run parameter.
	 */
	int runtimes = 0;
	private String errorMessage = "Bitte prüfe deine Internet Verbindung.\nFür das Spiel ist eine aktive Verbindung nötig";
	private String landscapeMessage = "INFO: das Spiel lässt sich am besten im Querformat spielen :-)";
	
	/**
	 * Static, so it lives for the whole process. It is raised by links containing &clear= and by
	 * the deletion flow, and onPageFinished consumes it once the next page has loaded, wiping the
	 * back history behind that page.
	 */
	private static boolean clearHistory = false;
	/**
	 * Set after the first switch to landscape shows its toast; because it is static, rotation and
	 * resume toasts stay suppressed until the process ends.
	 */
	private static boolean toastbereits = false;
	private Button refreshButton;
	/**
	 * Failing URL recorded by onReceivedError; the refresh button and menu entry load it once and
	 * then reset it to "", so the next refresh falls back to reload().
	 */
	private String lastURL;

	  @Override
	    protected void onCreate(Bundle savedInstanceState) {
	        super.onCreate(savedInstanceState);
	        
	        // requestFeature must run before setContentView, otherwise Android throws when the
	        // content has already been set.
	        getWindow().requestFeature(Window.FEATURE_PROGRESS);
	        
	        setContentView(R.layout.landesmacht);
	        
	        
	        this.progressB = findViewById(R.id.progressBar);
	        // The bar stays hidden until the first page starts loading, when onPageStarted and
	        // onProgressChanged show it.
	        this.progressB.setVisibility(ProgressBar.GONE);
	        
	        debug = findViewById(R.id.debug);
	        
	   	    settings = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
	   	    
	   	    // The counter is committed on every creation of the activity, so the first launch
	   	    // stores and sends 1, the next sends 2, and so on.
	   	    runtimes = settings.getInt("runtimes", 0);
    		runtimes++;
    		settings.edit().putInt("runtimes", runtimes).commit();
	   	    
	        Pattern emailPattern = Patterns.EMAIL_ADDRESS;
	        Account[] accounts = AccountManager.get(this).getAccounts();

	        // Every matching account overwrites the previous one, so with two email-like accounts
	        // the last one returned is kept.
	        for (Account account : accounts) {
	            if (emailPattern.matcher(account.name).matches()) {
	                possibleEmail = account.name;
	            }
	        }
	        
	        //if no email is found, the device's ID is used instead
	        if (possibleEmail == "") 	   	    
	   	    deviceID = Settings.Secure.getString(this.getContentResolver(),
	                       Settings.Secure.ANDROID_ID); 	   	    
	   	    
	   	    
	   	    refreshButton = findViewById(R.id.btrefresh);
	   	    refreshButton.setVisibility(ProgressBar.GONE);
	   	    refreshButton.setOnClickListener( new View.OnClickListener() {
		 			@Override
		 		    public void onClick(View v) {
	
		 				// A stored failing URL is retried once and then cleared; otherwise the
		 				// current page is reloaded. Either way the button is hidden until the next
		 				// host lookup error shows it again.
		 				if(lastURL != null && lastURL != "") {
		 					webView.loadUrl(lastURL);
		 					lastURL = "";}
		 				else
		 					webView.reload();
		 				refreshButton.setVisibility(ProgressBar.GONE);
		 			}
		 			});
	  	
		 	  // Everything from here to the first load runs inside one try whose catch is empty,
		 	  // so an exception ends the setup silently at the step that threw.
		 	  try {
				// A portrait or square screen gets the hint to rotate; a wider-than-tall screen
				// gets the start greeting instead.
				if(!isScreenOrientationLandscape())
				{
					Toast.makeText(getBaseContext(), landscapeMessage, Toast.LENGTH_LONG).show();
				}
				else
				{
					Toast.makeText(getBaseContext(), "Mögen die Spiele beginnen :-)", Toast.LENGTH_LONG).show();
				}

					// The token is the MD5 of the fixed salt followed by the email when one was
					// found, otherwise followed by the device ID.
					String acc = (possibleEmail != "") ? _shared.md5("<token-salt>" + possibleEmail) : _shared.md5("<token-salt>" + deviceID);
				
					// deviceID is read only when no email was found, so at most one of the did and
					// acc parameters carries a value; ana=1 is the marker that MakeAppUrl later
					// checks to avoid adding it twice.
					url_home = url_home + _shared.getAndroidID(this) + "&v=" + _shared.getAndroidVersion() + "&did=" + deviceID + "&acc=" + possibleEmail + "&ana=1&token=" + acc +"&run=" + runtimes;
					
	            this.getWindow().setFeatureInt(Window.FEATURE_PROGRESS, Window.PROGRESS_VISIBILITY_ON);

			webView = findViewById(R.id.web);
			webView.setWebViewClient(mb);
			webView.clearCache(true);
			// The name SITEHTML must match the object the script in onPageFinished calls,
			// window.SITEHTML.processHTML.
			webView.addJavascriptInterface(new MyJavaScriptInterface(), "SITEHTML");
			webView.getSettings().setLoadsImagesAutomatically(true);
			webView.getSettings().setJavaScriptEnabled(true);
			webView.setScrollBarStyle(WebView.SCROLLBARS_INSIDE_OVERLAY);
	        
			webView.setWebChromeClient(new WebChromeClient() 
			   {
			      @Override
			      public void onProgressChanged(WebView view, int progress) 
			      {
			    	    Landesmacht.this.setTitle("Lade ...");
			    	    Landesmacht.this.progressB.setVisibility(ProgressBar.VISIBLE);
			    	    
			    	    
			    	    // WebView reports progress from 0 to 100 while the window progress bar
			    	    // expects 0 to 10000, hence the factor; for example, 42 becomes 4200.
			    	    // setValue feeds the same raw value to the layout's bar.
			    	    Landesmacht.this.setProgress(progress * 100);
			    	    Landesmacht.this.setValue(progress);
			    	    
			    	    // The title reads "Lade ..." for every progress step and is replaced by
			    	    // the page title only at 100.
			    	    if(progress == 100) {
			    	      Landesmacht.this.setTitle(view.getTitle());
			    	    }
			    	  }
			   });
			
			// The listener consumes every long press, which keeps the web view's own long-press
			// handling from running.
			webView.setOnLongClickListener(new View.OnLongClickListener() {
			        
			        @Override
			        public boolean onLongClick(View v) {
			          return true;
			        }
			    });
			webView.setLongClickable(false);
			
			
			webView.getSettings().setSupportZoom(true);

			URL url = GetURLFromIntent();
			
			if(url != null){
				// Every "%2F" in the intent link is removed before loading; for example, a path
				// ending in a%2Fb becomes ab.
				webView.loadUrl(url.toString().replace("%2F", ""));
			}
			else
			{
				webView.loadUrl(url_home);
			}
			
			savedInstanceState.putCharSequence("url", webView.getUrl());
			

		} catch (Exception e) {
					
		}
   }

      
	    /**
	     * Landscape only when the width is strictly greater than the height, so a square display
	     * counts as portrait.
	     */
	    public boolean isScreenOrientationLandscape() {
	        Display display = getWindowManager()
	                .getDefaultDisplay();
	        DisplayMetrics dm = new DisplayMetrics();
	        display.getMetrics(dm);
	 
	        if (dm.widthPixels > dm.heightPixels)
	            return true;
	 
	        return false;
	    }
	    
	   
	    
	    /**
	     * Sets our progress value.
	     * @param progress The new progress value.
	     */
	    public void setValue(int progress) {
	    // ProgressBar defaults to a maximum of 100, which matches the 0 to 100 range that the
	    // callbacks pass in.
	    this.progressB.setProgress(progress);
	    }
    
    
    /**
     * Returns the launching intent's link only when isGameUri accepts it; otherwise, or after any
     * exception, it returns null, and callers then load the home URL or reload. Also called from
     * onResume when recovering from the error page.
     */
    private URL GetURLFromIntent()
    {
    	
    	try {
    	
		Uri intentData = getIntent().getData();
		
		URL url;
		
		if(intentData != null && isGameUri(intentData)){
			
			Uri.Builder builder = new Uri.Builder();
			
			  	builder.scheme(intentData.getScheme())
			    	.authority(intentData.getHost())
			    	.appendPath(intentData.getPath());

			  // The user query parameter only decides whether the welcome-back toast is shown; any
			  // accepted link ends with isIntentStart true.
			  if (intentData.getQueryParameter("user")!= null)
			  {
				  Toast.makeText(getBaseContext(), "Willkommen zurück", Toast.LENGTH_SHORT).show();
			      isIntentStart = true;
			   }
			  else
			  {
				  isIntentStart = false;
			  }

			  isIntentStart = true;
			
			url = new URL(intentData.toString());
		
			return url;
		}
    	}
    	
    	catch (Exception e) {
			// The exception message is shown to the player and the method falls through to return
			// null.
			Toast.makeText(this, "Leider ist ein Fehler aufgetreten (" + e.getMessage() + "). Bitte versuche es erneut " , Toast.LENGTH_SHORT).show();
    	}
		

    	return null;
    }
    
    private boolean isGameUri(Uri uri)
    {
    	String scheme = uri.getScheme();
    	String host = uri.getHost();
    	if (scheme == null || host == null) return false;
    	scheme = scheme.toLowerCase(Locale.ROOT);
    	if (!"https".equals(scheme) && !"http".equals(scheme)) return false;
    	host = host.toLowerCase(Locale.ROOT);
    	return host.equals("game.example") || host.endsWith(".game.example");
    }
    
    @Override
    public void onPause() {
    	super.onPause();
    	
    	 // Stops any page still loading when the activity leaves the foreground; onResume reloads
    	 // it.
    	 webView.stopLoading();
    }
    
    public void doLogin(String name, String pwd)
    {
    	
        // Uri.encode escapes characters such as & and =, so a name like a&b is sent as a%26b and
        // cannot split the form fields.
        String postData = "name=" +  Uri.encode(name) + "&pwd=" +  Uri.encode(pwd);
        // postUrl sends the bytes as a form POST in the web view itself, so the response page and
        // its cookies stay in the game view.
        webView.postUrl("https://welt0.game.example/login.php", EncodingUtils.getBytes(postData, "UTF-8"));
 
    }
    
    /**
     * Performs a blocking GET with a 15 s connect and 10 s read timeout and returns the body as
     * text. An HTTP error status makes getInputStream throw IOException, which propagates to the
     * caller; the stream is closed in finally whatever happens.
     */
    private String downloadUrl(String myurl) throws IOException {
        InputStream is = null;
             
        try {
            URL url = new URL(myurl);
            HttpURLConnection conn = (HttpURLConnection) url.openConnection();
            conn.setReadTimeout(10000 /* milliseconds */);
            conn.setConnectTimeout(15000 /* milliseconds */);
            conn.setRequestMethod("GET");
            conn.setDoInput(true);
            // Starts the query
            conn.connect();
            conn.getResponseCode();
            is = conn.getInputStream();
 
            // Convert the InputStream into a string
            String result = readIt(is);
            
           return result ;
         
        } finally {
            // Makes sure that the InputStream is closed after the app is
            // finished using it.
            if (is != null) {
                is.close();
            } 
        }
    }
    
    /**
     * Joins the stream's lines with "\n", including a trailing one, so "a\r\nb" becomes "a\nb\n".
     * If a read fails partway, the text read so far is returned, and the stream is always closed
     * before returning.
     */
    private String readIt(InputStream stream) {
    	    BufferedReader reader = new BufferedReader(new InputStreamReader(stream));     
    	    StringBuilder builder = new StringBuilder();

    	    String line;
    	    try {
    	        while ((line = reader.readLine()) != null) {
    	        	 builder.append(line + "\n");
    	        }
    	    } catch (IOException e) {
    	        e.printStackTrace();
    	    }
    	    finally{
    	         try {
					stream.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
    	    }
    	    
    	    return builder.toString();
    	}
    

    /**
     * Handles the back key: closes the activity when started from an intent
     * or when there is no history, otherwise goes back in the web view.
     * @param keyCode
     * @param event
     * @return true if press was handled
     */
	@Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Only the down event of the back key is handled here; all other keys and actions go to
        // the default handling.
        if ((event.getAction() == KeyEvent.ACTION_DOWN) && 
            (keyCode == KeyEvent.KEYCODE_BACK)) {
        	
        	if(isIntentStart)
        	{
	            finish();
        	}
        	else
        	{
            
            if(webView.canGoBack())
            {
            		WebBackForwardList mWebBackForwardList = webView.copyBackForwardList();
            		mWebBackForwardList.getItemAtIndex(mWebBackForwardList.getCurrentIndex()-1).getUrl();
                    
                    webView.goBack();
            }
            else
            {
	        	finish();
            }
        	}
            // Returning true consumes the back press, so the default behaviour does not also
            // finish the activity after goBack.
            return true;
        }

        return super.onKeyDown(keyCode, event);
    }
 

    
    @Override
    public void onConfigurationChanged(Configuration newConfig)
    {
        super.onConfigurationChanged(newConfig);
        
        // Rotating to landscape shows the toast once and raises the flag; each switch to portrait
        // repeats the rotate hint until that first landscape switch happens.
        if(!toastbereits)
        {
        if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE)
        {
        	Toast.makeText(getBaseContext(), "Alles OK ist :-)", Toast.LENGTH_SHORT).show();
        	toastbereits = true;
        	
        }
        else if(newConfig.orientation == Configuration.ORIENTATION_PORTRAIT)
        {
        	Toast.makeText(getBaseContext(), landscapeMessage, Toast.LENGTH_SHORT).show();
        }
        }
 
    }
    
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.menu, menu);
        // Returning true makes the inflated menu visible.
        return true;
    }
    
    
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case R.id.options:
			startActivity(new Intent(this,Options.class));
			
			break;		
			
	    // Same behaviour as the refresh button: retry the recorded failing URL once, otherwise
	    // reload.
	    case R.id.refresh:
	    	refreshButton.setVisibility(ProgressBar.GONE);
	    	if(lastURL != null && lastURL != "") {
	    		webView.loadUrl(lastURL);
	    		lastURL = "";}
				else
	    		webView.reload();
	    	
                break;	
                
	    case R.id.start:
		 webView.loadUrl(url_home);
            break;	    
            
	    case R.id.contactus:
	        Intent mailIntent = new Intent(Intent.ACTION_SENDTO, Uri.fromParts(
	            "mailto",email, null));
	        // The subject carries the stored player name, or "---" when none is stored.
	        mailIntent.putExtra(Intent.EXTRA_SUBJECT, "Landesmacht Endlos App - Spieler " + settings.getString("name1", "---"));
	        	  startActivity(Intent.createChooser(mailIntent, "Kontakt zum Gamemaster ..."));

	    	break;
	    	
        case R.id.rate:
	    	String appPackageName = getApplicationInfo().packageName;
            
	    	// Opens the store page for this package; without an app for market links the exception
	    	// is swallowed and nothing happens.
	    	Intent gotomarket = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + appPackageName));
	    	
	        try {
	        startActivity(gotomarket);
	        } catch (ActivityNotFoundException e) {
	        }

            break;
            
	    case R.id.aboutus:
	    	startActivity(new Intent(this, Info.class));
            break;

        case R.id.exit:
        	finish();
        	// Ending the process also resets the static flags clearHistory and toastbereits for
        	// the next launch.
        	System.exit(0);
            break;
		
		default:
			break;
		}
		return false;
	}
    
    @Override
    public void onWindowFocusChanged (boolean  hasFocus) {
    	super.onWindowFocusChanged(hasFocus);
    }
    

   @Override
    protected void onRestart() {
        super.onRestart();
      }  
    
    @Override
    protected void onResume() {
        super.onResume();
        
        // Options writes delete=1; it is consumed here by resetting the flag and the stored name,
        // raising clearHistory, and loading the home URL with delete=1. Because onResume follows
        // every onCreate, these branches also run on a fresh start.
        if(settings.getInt("delete", 0) == 1 )
    	{
    		  	settings.edit().putInt("delete", 0).commit();
    			settings.edit().putString("name1", "---").commit();
                clearHistory = true;
    			webView.loadUrl(url_home + "&delete=1");
    	}
        
         else
         {
           // When the bundled error page is showing, recovery retries the intent link if it is
           // still valid, otherwise it reloads.
           if(webView.getUrl() != null && webView.getUrl().contains("error.html"))
           {
        		refreshButton.setVisibility(ProgressBar.GONE);
        		URL url = GetURLFromIntent();
        		
        		
        		if(url != null){
        			webView.loadUrl(url.toString().replace("%2F", ""));}
        			else
        			{
        				webView.reload();
        			}
           }
           else
           {
	   	   	  	// The welcome-back toast is shown only until the first landscape switch sets
	   	   	  	// toastbereits.
	   	   	  	if(!toastbereits)
	   	   	  	{
	   	   	  		Toast.makeText(getBaseContext(), "Der Kampf geht weiter...", Toast.LENGTH_LONG).show();
	   	   	  	}
	   	   	  	
	   	   	  	webView.reload();
           }
        }
   }

    
    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
      }
    
    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
    	// no state is restored
    }
        
    /**
     * Exposed to page script as SITEHTML; processHTML is invoked by the script that onPageFinished
     * injects after every page.
     */
    public class MyJavaScriptInterface
    {
         public MyJavaScriptInterface(){
         }

         @JavascriptInterface
         public void processHTML(String html)
         {
             // process the html as needed by the app
        
             Pattern pName = Pattern.compile("<span id=\"username\">\\w+");
     		 // \w matches only ASCII letters, digits and underscore here, so the match stops at
     		 // the first other character; for example, a name Bär is stored as B.
     		 Matcher m = pName.matcher(html);	
     		 
     		 String foundName = "";
     		     
     		 if (m.find( )) {
     			foundName = m.group(0).replace("<span id=\"username\">", "");
     			settings.edit().putString("name1", foundName).commit();
     	         }
     			
             // A deletion marker in the page resets the stored name to "---", which Options takes
             // as no player and hides its give-up button.
             Pattern pDelete = Pattern.compile("<span id=\"userdeleted\">\\w+");
    		 m = pDelete.matcher(html);	
     		    
    		 if (m.find( )) {
    		    
    		 foundName = m.group(0).replace("<span id=\"userdeleted\">", "");		
    			settings.edit().putString("name1", "---").commit();
               
    		 }
    		
         }

    }

    private class MyBrowser extends WebViewClient {
		private String newurl = "";
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
        	// indexOf > 0 requires the marker after the first character, which holds for any full
        	// URL.
        	if (url.indexOf("&clear=") > 0)
        	{
        		clearHistory = true;	
        	}
        	
        	// Links containing these service names load inside the game view itself; the test is a
        	// substring match anywhere in the URL.
        	if (url.indexOf("facebook.") > 0 ||  
        		url.indexOf("twitter.") > 0 || 
        		url.indexOf("google.") > 0 ||
	        	url.indexOf("sofortueberweisung.") > 0 ||
	        	url.indexOf("sofort.") > 0 ||
	        	url.indexOf("paypal.") > 0 )
        	{
          	   view.loadUrl(url);
            }
        	else
        	{
        		// A link to appstart.php is replaced by the home URL with its device and token
        		// parameters.
        		if(url.indexOf("appstart.php") > 0)
        		{
      	           view.loadUrl(url_home);
        		}
        		else if(url.startsWith("http://welt0") || url.startsWith("https://welt0"))
        		{	    	
	        		newurl = MakeAppUrl(url);	
	           view.loadUrl(newurl);
        		}
 	        	else 
	            { 
	            	try {
		        	Landesmacht.this.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
	            	} catch (ActivityNotFoundException e) {
	            	}
	            }
        	}
        	
            // Always true, so the view never navigates on its own; every allowed case was started
            // explicitly with loadUrl above.
            return true;
        }
        
        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl)
        {
        	// The failing URL is recorded for every error, so a later refresh retries it.
        	Landesmacht.this.lastURL = failingUrl;
           if(errorCode == ERROR_FILE_NOT_FOUND) {
        		Toast.makeText(getBaseContext(), "Leider sind 404 Fehler aufgetreten :-(", Toast.LENGTH_LONG).show();
        		// A not-found error sends the player back to the home URL, and then super also
        		// runs.
        		view.loadUrl(url_home);
        	}
   
        	else if(errorCode == ERROR_HOST_LOOKUP) {
        		refreshButton.setVisibility(ProgressBar.VISIBLE);
        		Toast.makeText(getBaseContext(), errorMessage, Toast.LENGTH_LONG).show();		
        		// onResume recognises this asset page by error.html in the URL; returning here
        		// skips super.
        		webView.loadUrl("file:///android_asset/error.html");
        		return;
        	}
        	 super.onReceivedError(view,errorCode,description,failingUrl);
        }
        
        /**
         * Adds ana=1 to game-domain links that lack it, keeping any fragment last. For example,
         * map.php?x=1#top becomes map.php?x=1&ana=1#top, and split with limit 2 leaves any later #
         * in the fragment. Links to index.php, start.php or app.php on a host ending in
         * 0.game.example are then replaced by the home URL.
         */
        private String MakeAppUrl(String url)
        {
       	 if(url.indexOf("game.example") > 0 && url.indexOf("ana=") < 0)
       	 {
       		 if(url.indexOf("#") > 0)
       		 {
       			 String[] parts = url.split("#", 2);
       			 if(parts[0].indexOf("?") > 0) parts[0] += "&";
       			 else parts[0] += "?";
       			 
       			parts[0] += "ana=1";
       			
       			url = parts[0] + "#" + parts[1];
       		 }
       		 else
       		 {
       			 if(url.indexOf("?") > 0) url += "&";
           		 else url += "?";
           		
           		 url += "ana=1";
       		 }
       	   }
       	 
       	 if(url.indexOf("0.game.example/index.php") > 0 || url.indexOf("0.game.example/start.php") > 0 || url.indexOf("0.game.example/app.php") > 0)
       	 {
       		url = url_home;
       		 
       	 }
       
        
       	 return url;
        }
        
        @Override
        public void onPageFinished(WebView view, String url) {
        	 Landesmacht.this.progressB.setVisibility(ProgressBar.GONE);
   	      	 Landesmacht.this.setValue(100);
        	    // History is cleared only after a page finishes, so the newly loaded page remains
        	    // current and only the pages before it are dropped.
        	    if (clearHistory) {
       	            clearHistory = false;
       	            webView.clearHistory();
        	 }  
            
             setTitle(view.getTitle());
             
             // The page's html element content is wrapped in <my> tags and passed to processHTML;
             // this runs after every finished page, including the bundled asset pages.
             webView.loadUrl("javascript:window.SITEHTML.processHTML('<my>'+document.getElementsByTagName('html')[0].innerHTML+'</my>');");
        }
        
        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
        	    // Each new page resets the bar to 0 and shows it; onPageFinished hides it again at
        	    // 100.
        	    Landesmacht.this.progressB.setVisibility(ProgressBar.VISIBLE);
        	    
         	    Landesmacht.this.setValue(0);
                super.onPageStarted(view, url, favicon);
        }
        
        @Override
    	public void onFormResubmission(WebView view, Message dontResend, Message resend) {
    	    // Form data is resent automatically, so reloading or going back to a POST result page
    	    // does not ask the player.
    	    resend.sendToTarget();
    	}

		/**
		 * True only when an active network exists and reports connected; otherwise the connection
		 * message is toasted and false returned.
		 */
		public boolean isOnline() {
		    ConnectivityManager cm =
		        (ConnectivityManager) Landesmacht.this.getBaseContext().getSystemService(Context.CONNECTIVITY_SERVICE);
		    NetworkInfo netInfo = cm.getActiveNetworkInfo();
		    if (netInfo != null && netInfo.isConnected()) {
		        return true;
		    }
		    Toast.makeText(getBaseContext(), errorMessage, Toast.LENGTH_SHORT).show();
		    return false;
		}
        
        
       }   
}
