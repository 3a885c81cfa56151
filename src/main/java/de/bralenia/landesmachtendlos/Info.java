/*
 * Shows an info screen with a logo chosen at random from five drawables, a web view that loads an
 * ad page, and an exit image that acts as the back key. The ad view never navigates by itself:
 * every link it is asked to follow is handed to an outside app. If the ad page fails to load, the
 * view swaps in a bundled asset page instead.
 */
package de.bralenia.landesmachtendlos;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;

public class Info extends Activity  {
	
	 private SharedPreferences settings;
    
	/** Called when the activity is first created. */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.info);

     	ImageView img = findViewById(R.id.logo);
     	 
     	// The thresholds are tested from the top down, so the first one the number exceeds wins;
     	// for example, 35 fails the test for more than 40, passes the test for more than 30, and
     	// shows l2, while any value of 10 or less falls through to l5.
     	int random = _shared.getRandom(50);
     	

     	if (random > 40 ) img.setImageDrawable(getResources().getDrawable(R.drawable.l1));
     	else if (random > 30 ) img.setImageDrawable(getResources().getDrawable(R.drawable.l2));
     	else if (random > 20 ) img.setImageDrawable(getResources().getDrawable(R.drawable.l3));
     	else if (random > 10 ) img.setImageDrawable(getResources().getDrawable(R.drawable.l4));
     	else
     		img.setImageDrawable(getResources().getDrawable(R.drawable.l5));

		WebView webView = findViewById(R.id.adsDisplay);
		webView.setWebViewClient(new MyBrowser());
		// Passing true also drops cached files on disk, so the ad page is fetched from the network
		// each time this screen opens.
		webView.clearCache(true);
		webView.getSettings().setJavaScriptEnabled(true);
		webView.loadUrl("https://www.game.example/app_ads.htm");
		
  	  ImageView exit = findViewById(R.id.exit);
  	  	exit.setOnClickListener( new View.OnClickListener() {
 			@Override
 		    public void onClick(View v) {
 	        	// Routes the exit image through the same path as the hardware back key, which
 	        	// closes this activity and returns to the one that started it.
 	        	Info.this.onBackPressed();
 		    }
 		});


	}
   
    @Override
    public void onBackPressed() {
    	super.onBackPressed();
    }	
    
    @Override
    public void onWindowFocusChanged (boolean  hasFocus) {
    	super.onWindowFocusChanged(hasFocus);
    }

    private class MyBrowser extends WebViewClient {
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
         	try {
         	Info.this.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
         	} catch (ActivityNotFoundException e) {
         	}
            return true;
        }
        
        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl)
        {
        	// On a load error the remote ad is replaced by a page bundled in the app's assets, so
        	// the ad area is never left on the error page.
        	view.loadUrl("file:///android_asset/ad.html");
        }
    }
	
}
