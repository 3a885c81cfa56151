/*
 * Shows the options screen with a random logo, the stored player name, and a give-up button that
 * is visible and clickable only when the stored name is not "---". Confirming the dialog commits
 * delete=1 to the shared preferences and goes back; the game activity's onResume then sees the
 * flag, resets it along with the name, and loads its home URL with delete=1. A web view shows the
 * ad page, hands its links to outside apps, and falls back to a bundled page on error.
 */
package de.bralenia.landesmachtendlos;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

public class Options extends Activity  {
	
	 private SharedPreferences settings;
    
	/** Called when the activity is first created. */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.options);

     	  ImageView img = findViewById(R.id.logo);
     	 
     	 // Mapped to five logos by the same thresholds as the info screen; for example, 15 passes
     	 // only the test for more than 10 and shows l4.
     	 int random = _shared.getRandom(50);
     	

     	if (random > 40 ) img.setImageDrawable(getResources().getDrawable(R.drawable.l1));
     	else if (random > 30 ) img.setImageDrawable(getResources().getDrawable(R.drawable.l2));
     	else if (random > 20 ) img.setImageDrawable(getResources().getDrawable(R.drawable.l3));
     	else if (random > 10 ) img.setImageDrawable(getResources().getDrawable(R.drawable.l4));
     	else
     		img.setImageDrawable(getResources().getDrawable(R.drawable.l5));

        settings = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        
    	TextView name = findViewById(R.id.thename);
    	// "---" is both the default when no name is stored and the value written after a deletion,
    	// so both cases read as no player.
    	String playerName = settings.getString("name1", "---");
    	
    	name.setText("Euer Spielername in dieser Welt: " + playerName );
    	
    	
    	
        DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
        	
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which){
                case DialogInterface.BUTTON_POSITIVE:
                    //Yes button clicked
                    //mark the account for deletion
                	settings.edit().putInt("delete", 1).commit();
                	
                    Toast.makeText(Options.this.getBaseContext(), "Eure Herrschaft wird beendet :-(", Toast.LENGTH_LONG).show();
                   
                    // Going back closes this screen and triggers onResume in the activity below,
                    // which acts on the flag.
                    Options.this.onBackPressed();
                	
                    break;

                // Declining only dismisses the dialog; no setting changes.
                case DialogInterface.BUTTON_NEGATIVE:
                    //No button clicked
                    break;
                }
            }
        };

        // The same builder is reused, so each tap creates and shows a new dialog with the same
        // message and buttons.
        AlertDialog.Builder builder = new AlertDialog.Builder(this);

        Button button = findViewById(R.id.button);
  	  	button.setOnClickListener( new View.OnClickListener() {
	 			@Override
	 		    public void onClick(View v) {
	 				builder.setMessage("Wirklich sicher?").setPositiveButton("JA doch", dialogClickListener)
 				        .setNegativeButton("Lieber nicht", dialogClickListener).show();
	 			}
	 			});
	  
  	  	// Hidden and unclickable by default; both are switched on below only when a player name is
  	  	// known.
  	  	button.setVisibility(button.INVISIBLE);
  	  	button.setClickable(false);
  	  	
  	  	TextView aufgeben = findViewById(R.id.aufgeben);
  	  	
  	  	if(!"---".equals(playerName))
  	  	{
  	  		aufgeben.setText("Wollt Ihr Eure aktuelle Herrschaft aufgeben?");
  	  		button.setVisibility(button.VISIBLE);
  	  		button.setClickable(true);
  	  	}

  	  	WebView webView = findViewById(R.id.adsDisplay);
		webView.setWebViewClient(new MyBrowser());
		// Passing true also clears cached files on disk, so the ad page is fetched fresh each
		// time.
		webView.clearCache(true);
		webView.getSettings().setJavaScriptEnabled(true);
		webView.loadUrl("https://www.game.example/app_ads.htm");
  	  	
      	  ImageView exit = findViewById(R.id.exit);
  	  	exit.setOnClickListener( new View.OnClickListener() {
 			@Override
 		    public void onClick(View v) {
 	        	Options.this.onBackPressed();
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
         	// Every link in the ad view goes to an outside app, and returning true keeps the ad
         	// view on its page; without a matching app the tap does nothing.
         	try {
         	Options.this.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
         	} catch (ActivityNotFoundException e) {
         	}
            return true;
        }
        
        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl)
        {
        	// A failed ad load is replaced by the ad page bundled in the app's assets.
        	view.loadUrl("file:///android_asset/ad.html");
        }
    }
	
}
