/*
 * Shows the title and description for a code passed in the launching intent, looking both up as
 * string resources by name. From here the user can move to the assistance screen with the last
 * known coordinates, or back to the engine status screen. Both moves happen only while the shared
 * GblPref.ENABLE flag is set. Shared global state in GblPref (caller marker, logger, coordinates)
 * is read and written here rather than passed in.
 */
package pak.PMPiaggio;

import android.content.Intent;
import android.location.Location;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import pak.PMPiaggio.v2.BaseActivity;
import pak.Utils.Logger;
import pak.Utils.Utils;

public class Check_det_Activity extends BaseActivity{
	
	 String cod = ""; 
	 
	    @Override
	    public void onCreate(Bundle savedInstanceState) { 
	        super.onCreate(savedInstanceState);
	        setContentView(R.layout.ly_det_check); 
	        
	        try {
	        	
	        	// Written into shared global state first, before anything else in onCreate can
	        	// fail.
	        	GblPref.ACTIVITY_CALLER = 20;
	        	
	        	// Replaces the shared logger with one bound to this activity.
	        	GblPref.Lg= new Logger(Check_det_Activity.this);
	        	
	        	// recupero codice
	        	cod = getIntent().getExtras().get("CODICE").toString(); 
	            
	    		// titolo e descrizione del codice
	    		TextView txTitle = (TextView) this.findViewById(R.id.txTitle);
	    		TextView txDescri = (TextView) this.findViewById(R.id.txDescri);
	    		 	 
	    		// For a code "X1" the title comes from the string resource "X1" and the
	    		// description from "X1_desc"; a missing extra or resource throws, and the catch
	    		// below only logs, leaving the views empty.
	    		txTitle.setText(getStringResourceByName(cod));
	    		txDescri.setText(getStringResourceByName(cod + "_desc")); 
	    		
	    		 
	        } catch (Exception ez) {  PLog.i("ERROR", ez.getMessage()); }
	         
    }
 
 
 	
	/**
	 * Passes the globally stored latitude and longitude as strings, plus a CHECK flag set to true.
	 */
	public void Click_Nav(View v){
	    
		try {
 
			if (GblPref.ENABLE)
			{
	 			if (Utils.isOnline(Check_det_Activity.this)){
	 				Intent intent = new Intent(getApplicationContext(), Ass_Activity.class);
		 			intent.putExtra("LAT", String.valueOf(GblPref.LATITUDINE)); 
		 			intent.putExtra("LNG", String.valueOf(GblPref.LONGITUDINE));
		 			intent.putExtra("CHECK", true);
		 			startActivity(intent);
		 			 
				  } else {	    	 
						 // When offline the click only writes a log entry; the user gets no
						 // feedback.
						 PLog.i("ERROR", "2131624117");		  
				}
			}
			
    } catch (Exception ez) { PLog.i("ERROR", ez.getMessage()); }
	}

	 
	private String getStringResourceByName(String aString) {
	    // getIdentifier returns 0 when no resource of that name exists, and getString(0) then
	    // throws Resources.NotFoundException. The package name is fixed, so lookups always use
	    // that package's resources.
	    int resId = getResources().getIdentifier(aString, "string", "pak.PMPiaggio");
	    return getString(resId);
	}	
	
	protected void onDestroy(){
	    super.onDestroy();		
	};	

	/**
	 * finish() runs after startActivity so this screen is removed from the back stack.
	 */
	public void ClickMenuBarsx(View view) {
	    if (GblPref.ENABLE)
	    {
	        Intent intent = new Intent();
	        intent.setClass(Check_det_Activity.this, StatoEng_Activity.class);
	        startActivity(intent);
	        finish();
	    }
	} 

	/**
	 * The remaining overrides are no-ops.
	 */
	@Override
	public void onLocationChanged(Location location) { }

	@Override
	public void onConnectionSuspended(int cause) { }

	@Override
	protected int getContentView() { return R.layout.ly_det_check;  }

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) { }

	
	
	

}
