/*
 * Shows one assistance centre's details, all read from intent extras, with buttons to call, email,
 * navigate there or open Street View. onCreate's order matters: extras are read into fields first,
 * then the labels are filled, listeners attached, the phone, email and map buttons dimmed and
 * disabled, and finally each is re-enabled only if its data is present. Listeners read the fields
 * at click time, so they use whatever initialize stored.
 */
package pak.PMPiaggio;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

public class DettagliCentroAssistenzaView extends Activity {
	
	private String nameItem = null;
	private String addressItem = null;
	private String cityItem = null;
	private String telItem = null;
	private String emailItem = null;
	/**
	 * Coordinates default to 0, and 0 is treated as missing when deciding whether to enable the
	 * map button.
	 */
	private double latItem = 0;
	private double longItem = 0;
	private String brandItem = null;
	private String brand_2Item = null;
	private String brand_3Item = null;
	private String brand_4Item = null;
	private String distanceItem = null;
	private double currentLatItem = 0;
	private double currentLongItem = 0;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// requestWindowFeature must run before setContentView, or Android throws an exception.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,  WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.dettagli_centro_assistenza_view);
        initialize();
        initializeTextViews();
        setDettaglioCentroAssistenzaTelefonoButton();
        setDettaglioCentroAssistenzaEmailButton();
        setDettaglioCentroAssistenzaMappaButton();
        setDettaglioCentroAssistenzaStreetViewButton();
        initializeButtons();
        checkButtonsActivation();
	}

	/**
	 * If the intent has no extras, every field keeps its default (null strings, 0 coordinates);
	 * getDouble also returns 0 for a missing key.
	 */
	private void initialize(){
		Intent intent = getIntent();
		Bundle extras = intent.getExtras();
        if (extras != null) {
        	nameItem = extras.getString("NAME_ITEM");
        	addressItem = extras.getString("ADDRESS_ITEM");
        	cityItem = extras.getString("CITY_ITEM");
        	telItem = extras.getString("TEL_ITEM");
        	emailItem = extras.getString("EMAIL_ITEM");
        	latItem = extras.getDouble("LAT_ITEM");
        	longItem = extras.getDouble("LONG_ITEM");
        	brandItem = extras.getString("BRAND_ITEM");
			brand_2Item = extras.getString("BRAND_2_ITEM");
			brand_3Item = extras.getString("BRAND_3_ITEM");
        	brand_4Item = extras.getString("BRAND_4_ITEM");
			distanceItem = extras.getString("DISTANCE_ITEM");
			currentLatItem = extras.getDouble("CURRENT_LAT_ITEM");
			currentLongItem = extras.getDouble("CURRENT_LONG_ITEM");
        }
	}

	private void initializeTextViews(){
		TextView dettaglioCentroAssistenzaNomeTextView = (TextView)findViewById(R.id.DettagliCentroAssistenzaNomeTextView);
		TextView dettaglioCentroAssistenzaIndirizzoTextView = (TextView)findViewById(R.id.DettagliCentroAssistenzaIndirizzoTextView);
		TextView dettaglioCentroAssistenzaCittaTextView = (TextView)findViewById(R.id.DettagliCentroAssistenzaCittaTextView);
		
		dettaglioCentroAssistenzaNomeTextView.setText(nameItem);
		dettaglioCentroAssistenzaIndirizzoTextView.setText(addressItem);
		dettaglioCentroAssistenzaCittaTextView.setText(cityItem);
	}

	private void setDettaglioCentroAssistenzaTelefonoButton(){
		Button telefonoButton = (Button)findViewById(R.id.DettaglioCentroAssistenzaTelefonoButton);
		telefonoButton.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				// ACTION_CALL dials the number directly rather than opening the dialer; with
				// telItem "0123" the URI is "tel:0123".
				String uri = "tel:" + telItem;
				Intent intent = new Intent(Intent.ACTION_CALL);
				intent.setData(Uri.parse(uri));
				startActivity(intent);
			}
		});
	}
	
	private void setDettaglioCentroAssistenzaEmailButton(){
		Button emailButton = (Button)findViewById(R.id.DettaglioCentroAssistenzaEmailButton);
		emailButton.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				String mailto = emailItem;
				Intent emailIntent = new Intent(Intent.ACTION_SEND);
				emailIntent.setType("text/plain");
				// EXTRA_EMAIL takes an array, so the single address is wrapped in a one-element
				// array.
				emailIntent.putExtra(Intent.EXTRA_EMAIL, new String[] { mailto });
				emailIntent.putExtra(Intent.EXTRA_SUBJECT, "");
				emailIntent.putExtra(Intent.EXTRA_TEXT, "");
				try {
					// The chooser lets the user pick a mail app; when none can handle the intent,
					// ActivityNotFoundException is caught and a toast is shown.
					startActivity(Intent.createChooser(emailIntent, "Send mail..."));
				} 
				catch (ActivityNotFoundException ex) {
					Toast.makeText(DettagliCentroAssistenzaView.this,"There are no email clients installed.", Toast.LENGTH_SHORT).show();
				}
			}
		});
	}
	
	private void setDettaglioCentroAssistenzaMappaButton(){
		Button openMapButton = (Button)findViewById(R.id.DettaglioCentroAssistenzaMappaButton);
		openMapButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				try{
					// For latItem 45.1 and longItem 9.2 this builds
					// "google.navigation:q=45.1,9.2", the destination only; failures are printed
					// to standard output and the click does nothing visible.
					String uri = "google.navigation:q="+ latItem +"," + longItem; 
					Intent intent = new Intent(android.content.Intent.ACTION_VIEW,Uri.parse(uri));
					startActivity(intent);			
				} catch (Exception e) {System.out.println (e);}
			}
		});
	}
	
	private void setDettaglioCentroAssistenzaStreetViewButton(){
		Button openStreetViewButton = (Button)findViewById(R.id.DettaglioCentroAssistenzaStreetViewButton);
		openStreetViewButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				try{
					// Uses the same destination coordinates. This button is left out of
					// initializeButtons and checkButtonsActivation, so its enabled state stays as
					// the layout defines it.
					Intent intent = new Intent(android.content.Intent.ACTION_VIEW, Uri.parse("google.streetview:cbll="+latItem+","+longItem+"&cbp=1,180,,90,1.0&mz=1.0"));
					startActivity(intent);			
				} catch (Exception e) {System.out.println (e);}
			}
		});
	}

	/**
	 * Disables the phone, email and map buttons and sets their background alpha to 50 of 255,
	 * about 20% opacity, so they look inactive until checkButtonsActivation turns some back on.
	 */
	private void initializeButtons(){
		Button telefonoButton = (Button)findViewById(R.id.DettaglioCentroAssistenzaTelefonoButton);
		Button emailButton = (Button)findViewById(R.id.DettaglioCentroAssistenzaEmailButton);
		Button openMapButton = (Button)findViewById(R.id.DettaglioCentroAssistenzaMappaButton);
		
		telefonoButton.setEnabled(false);
        telefonoButton.getBackground().setAlpha(50);
        emailButton.setEnabled(false);
        emailButton.getBackground().setAlpha(50);
        openMapButton.setEnabled(false);
        openMapButton.getBackground().setAlpha(50);
	}
	
	private boolean isDettaglioCentroAssistenzaTelefonoButtonToEnable(){
		// Null or empty means no number, so the button stays disabled.
		if(telItem != null && !telItem.equals("")){
			return true;
		}else{
			return false;
		}
	}
	
	private boolean isDettaglioCentroAssistenzaEmailButtonToEnable(){
		if(emailItem != null && !emailItem.equals("")){
			return true;
		}else{
			return false;
		}
	}
	
	private boolean isDettaglioCentroAssistenzaMappaButtonToEnable(){
		// All four coordinates must be nonzero: a destination or current position at exactly 0
		// counts as missing. The current position gates the button even though the navigation URI
		// uses only the destination.
		if(latItem != 0 && longItem != 0 && currentLatItem != 0 && currentLongItem !=0){
			return true;
		}else{
			return false;
		}
	}
	
	/**
	 * Alpha 255 restores full opacity, undoing the dimming from initializeButtons.
	 */
	private void enableDettaglioCentroAssistenzaTelefonoButton(){
		Button telefonoButton = (Button)findViewById(R.id.DettaglioCentroAssistenzaTelefonoButton);
		telefonoButton.setEnabled(true);
        telefonoButton.getBackground().setAlpha(255);
	}
	
	private void enableDettaglioCentroAssistenzaEmailButton(){
		Button emailButton = (Button)findViewById(R.id.DettaglioCentroAssistenzaEmailButton);
		emailButton.setEnabled(true);
        emailButton.getBackground().setAlpha(255);
	}
	
	private void enableDettaglioCentroAssistenzaMappaButton(){
		Button openMapButton = (Button)findViewById(R.id.DettaglioCentroAssistenzaMappaButton);
		openMapButton.setEnabled(true);
        openMapButton.getBackground().setAlpha(255);
	}
	
	/**
	 * Only enables buttons, never disables them, so it relies on initializeButtons having run
	 * first.
	 */
	private void checkButtonsActivation(){
		if(isDettaglioCentroAssistenzaTelefonoButtonToEnable()){
			enableDettaglioCentroAssistenzaTelefonoButton();
		}
		if(isDettaglioCentroAssistenzaEmailButtonToEnable()){
			enableDettaglioCentroAssistenzaEmailButton();
		}
		if(isDettaglioCentroAssistenzaMappaButtonToEnable()){
			enableDettaglioCentroAssistenzaMappaButton();
		}
	}

	public void ClickMenuBarsx(View view)
	{
		// Closes this screen and returns to the previous one on the back stack.
		try { finish(); } catch (Exception ez) { }
	}
}
