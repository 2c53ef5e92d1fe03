/*
 * Shows a distributor's name, address and distance, read from intent extras, and offers one button
 * that starts navigation to its coordinates. onCreate reads the extras into fields, fills the
 * labels, attaches the map listener, dims and disables the map button, then re-enables it only
 * when all four coordinates are nonzero.
 */
package pak.PMPiaggio;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;

public class DettagliDistributoriView extends Activity {

	private String nameItem = null;
	private String addressItem = null;
	private String distanceItem = null;
	/**
	 * Coordinates default to 0, which the enable check treats as missing.
	 */
	private double latItem = 0;
	private double longItem = 0;
	private double currentLatItem = 0;
	private double currentLongItem = 0;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Must come before setContentView, or Android throws an exception.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,  WindowManager.LayoutParams.FLAG_FULLSCREEN);
		setContentView(R.layout.dettagli_distributori_view);
		initialize();
		initializeTextViews();
		setDettaglioCentroAssistenzaMappaButton();
		initializeButtons();
		checkButtonsActivation();
	}

	/**
	 * With no extras, strings stay null and coordinates stay 0; getDouble also returns 0 for a
	 * missing key.
	 */
	private void initialize(){
		Intent intent = getIntent();
		Bundle extras = intent.getExtras();
		if (extras != null) {
			nameItem = extras.getString("NAME_ITEM");
			this.addressItem = extras.getString("ADDRESS_ITEM");
			distanceItem = extras.getString("DISTANCE_ITEM");
			latItem = extras.getDouble("LAT_ITEM");
			longItem = extras.getDouble("LONG_ITEM");
			currentLatItem = extras.getDouble("CURRENT_LAT_ITEM");
			currentLongItem = extras.getDouble("CURRENT_LONG_ITEM");
		}
	}

	/**
	 * distanceItem must be non-null or the distance line throws a NullPointerException; with
	 * "3.14159" the label reads "3.14 km", and "2" gives "2 km".
	 */
	private void initializeTextViews(){
		TextView dettaglioCentroAssistenzaNomeTextView = (TextView)findViewById(R.id.DettagliCentroAssistenzaNomeTextView);
		TextView dettaglioCentroAssistenzaIndirizzoTextView = (TextView)findViewById(R.id.DettagliCentroAssistenzaIndirizzoTextView);
		TextView dettaglioCentroAssistenzaDistanzaTextView = (TextView)findViewById(R.id.DettagliCentroAssistenzaDistanzaTextView);

		dettaglioCentroAssistenzaNomeTextView.setText(nameItem);
		dettaglioCentroAssistenzaIndirizzoTextView.setText(addressItem);
		// distanza troncata ai primi 4 caratteri
		dettaglioCentroAssistenzaDistanzaTextView.setText(distanceItem.substring(0, Math.min(4, distanceItem.length())) + " km");
	}

	private void setDettaglioCentroAssistenzaMappaButton(){
		Button openMapButton = (Button)findViewById(R.id.DettaglioCentroAssistenzaMappaButton);
		openMapButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				try{
					// With latItem 45.1 and longItem 9.2 the URI is
					// "google.navigation:q=45.1,9.2"; exceptions are only printed to standard
					// output.
					String uri = "google.navigation:q="+ latItem +"," + longItem; 
					Intent intent = new Intent(android.content.Intent.ACTION_VIEW,Uri.parse(uri));
					startActivity(intent);			
				} catch (Exception e) {System.out.println (e);}
			}
		});
	}

	/**
	 * Alpha 50 of 255 dims the button to about 20% opacity while it is disabled.
	 */
	private void initializeButtons(){
		Button openMapButton = (Button)findViewById(R.id.DettaglioCentroAssistenzaMappaButton);
		openMapButton.setEnabled(false);
		openMapButton.getBackground().setAlpha(50);
	}

	private boolean isDettaglioCentroAssistenzaMappaButtonToEnable(){
		// Requires both destination and current coordinates to be nonzero, although only the
		// destination goes into the navigation URI.
		if(latItem != 0 && longItem != 0 && currentLatItem != 0 && currentLongItem !=0){
			return true;
		}else{
			return false;
		}
	}

	private void enableDettaglioCentroAssistenzaMappaButton(){
		Button openMapButton = (Button)findViewById(R.id.DettaglioCentroAssistenzaMappaButton);
		openMapButton.setEnabled(true);
		openMapButton.getBackground().setAlpha(255);
	}

	/**
	 * Only enables the button and never disables it, so it must run after initializeButtons.
	 */
	private void checkButtonsActivation(){
		if(isDettaglioCentroAssistenzaMappaButtonToEnable()){
			enableDettaglioCentroAssistenzaMappaButton();
		}
	}

	public void ClickMenuBarsx(View view)
	{
		// Closes this screen and returns to the previous one.
		try { finish(); } catch (Exception ez) { }
	}
}
