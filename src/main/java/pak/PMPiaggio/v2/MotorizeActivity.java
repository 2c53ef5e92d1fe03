/*
 * Shows the vehicle choice list at start-up, or skips to SplashActivity when GblPref already holds
 * a nonzero vehicle. A tap maps the row position to the same index in sa_motorize_value and stores
 * that number in GblPref.vehicleSelected and in the preferences. It then opens SplashActivity and
 * finishes.
 */
package pak.PMPiaggio.v2;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import pak.PMPiaggio.GblPref;
import pak.PMPiaggio.R;

public class MotorizeActivity extends Activity {

    GblPref Gpr;
    final int PICK_GLOBAL_PREF = 4;
    private String[] saMotorizeValue;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_motorize);

        // Asks for coarse and fine location together, with request code 10, when coarse is not
        // granted. The screen goes on loading without waiting for the answer.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED)
        {
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION}, 10);
        }

        // GblPref.preferences is static and shared; it is set from this context only while it is
        // still null.
        if (GblPref.preferences == null) {
            GblPref.preferences = PreferenceManager.getDefaultSharedPreferences(this);
        }
        GblPref.ReadPreferences();
        // finish does not end onCreate, so the list below is still built before the activity
        // closes.
        if (GblPref.vehicleSelected != 0)
        {
            startActivity(new Intent(this, SplashActivity.class));
            MotorizeActivity.this.finish();
        }

        ListView liveList = findViewById(R.id.lv_motorize);
        String[] saMotorizeName = getResources().getStringArray(R.array.sa_motorize_name);
        saMotorizeValue = getResources().getStringArray(R.array.sa_motorize_value);
        // Forces black text on the platform's simple list row.
        liveList.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, saMotorizeName) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                View view =super.getView(position, convertView, parent);
                TextView tv2 = view.findViewById(android.R.id.text1);
                tv2.setTextColor(Color.BLACK);
                return view;
            }
        });

        liveList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
                // sa_motorize_value must have an integer text at every position of
                // sa_motorize_name, or Integer.valueOf throws.
                GblPref.vehicleSelected = Integer.valueOf(saMotorizeValue[position]);
                GblPref.SetPreferences(true,"","","");

                GblPref.SetPreferences(false,"DBC", "piaggio_mp3","String");
                GblPref.SetPreferences(false,"VEICHLE",saMotorizeValue[position],"Int");

                Intent resultIntent=new Intent(MotorizeActivity.this,SplashActivity.class);
                resultIntent.putExtra("selectedDbc", "ipiaggio.dbc");
                // PICK_GLOBAL_PREF, which is 4, is passed as the result code, and the intent
                // carries the dbc file name for SplashActivity.
                setResult(PICK_GLOBAL_PREF, resultIntent);
                startActivity(resultIntent);
                MotorizeActivity.this.finish();
            }
        });

    }

}
