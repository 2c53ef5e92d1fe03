/*
 * Lets the user pick a vehicle. The tapped button's numeric tag becomes GblPref.vehicleSelected
 * and is saved to preferences along with a DBC name. The screen then finishes with result code 4
 * and a selectedDbc extra.
 */
package pak.PMPiaggio;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageButton;

public class Motorize_Activity extends Activity {

    //GBLPREF
    GblPref Gpr;

    /**
     * Sent back as the result code through setResult; it is not used as a request code here.
     */
    final int PICK_GLOBAL_PREF = 4;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN , WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.ly_motors);
    }


    @Override
    protected void onDestroy() {
        super.onDestroy();
    }


    public void ClickBtNav( View v ) {
        // A non-numeric tag throws NumberFormatException, and nothing in this method catches it.
        int n = Integer.valueOf( ((ImageButton)v).getTag().toString() );

        GblPref.vehicleSelected = n;
        GblPref.SetPreferences( true,"","","" );
        GblPref.SetPreferences(false, "DBC", "piaggio_mp3","String");
        GblPref.SetPreferences( false, "VEICHLE", String.valueOf(n), "Int" );

        Intent i = new Intent();
        i.putExtra("selectedDbc","ipiaggio.dbc");
        setResult(PICK_GLOBAL_PREF,i);
        finish();
    }


}
