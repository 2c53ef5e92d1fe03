/*
 * Shows an error or warning dialog chosen by the launching intent's "TIPO" extra, and also holds a
 * nearby gas-station search. onCreate builds a location client, then either stores the last known
 * location in GblPref and shows a severe-error dialog (TIPO 1), or creates a distance calculator
 * and shows a warning. The dialog buttons set shared GblPref flags and a result code, then finish,
 * so the caller learns the outcome from those flags and codes. The station search runs an
 * AsyncTask that fills the static stations table, and ControlErrori binds that table to a list
 * whose items offer navigation.
 */
package pak.PMPiaggio;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ListView;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.URL;
import java.net.URLConnection;
import java.util.ConcurrentModificationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import pak.PMPiaggio.v2.DashboardActivity;
import pak.PMPiaggio.v2.pmp2.Pmp2Controller;
import pak.Utils.Adapter_class;
import pak.Utils.DistanceCalculator;
import pak.Utils.Utils;

/**
 * The connection and location callbacks only log or do nothing; the location is read on demand in
 * saveMyBikeLocation.
 */
public class FinActivity extends Activity implements GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener,
        LocationListener{

    private static final String TAG = "FinActivity";
    private GoogleApiClient mGoogleApiClient;
    private LocationRequest mLocationRequest;

    /**
     * Static, so every instance shares it. Each row holds name, vicinity, latitude, longitude and
     * distance, in columns 0 to 4.
     */
    static String[][] stations=null;
    /**
     * Kept as text because they are concatenated straight into the query URL, and parsed with
     * Float.valueOf for the distance.
     */
    private String lat;
    private String lng;
    /**
     * Created only on the warning path in onCreate, and read by the station search's distance
     * step.
     */
    DistanceCalculator geocal;
    Context ctx;
    /**
     * Loading dialog that ControlErrori dismisses on both the success and the error path.
     */
    private Dialog dlg=null;
    private boolean FROMWARN =false;
    /**
     * Points at the most recently created instance, set in onCreate.
     */
    public static FinActivity mCtx =null;

    /**
     * Reads the fused last location only when the client is already connected and a location
     * permission is held. It then calls connect() in every case, so the first call from onCreate,
     * on a freshly built client, only starts connecting and stores nothing. A later call can then
     * read. Exceptions are printed and swallowed, and an exception thrown by the read also skips
     * connect().
     */
    public void saveMyBikeLocation() {
        if (mGoogleApiClient != null) {
            try {
                if (mGoogleApiClient.isConnected()) {
                    // Returns only when both permissions are missing; either fine or coarse is
                    // enough to continue.
                    if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED
                            && ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                        return;
                    }
                    Location mLastLocation = LocationServices.FusedLocationApi.getLastLocation(
                            mGoogleApiClient);
                    // The coordinates go into shared GblPref fields, so other screens can read the
                    // saved spot.
                    GblPref.FINDMYBIKE_LAT = mLastLocation.getLatitude();
                    GblPref.FINDMYBIKE_LON = mLastLocation.getLongitude();

                }

                mGoogleApiClient.connect();

            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    }

    /**
     * The query argument is passed to execute, but doInBackground never reads its params. The
     * local task class captures context and hands it to ControlErrori.
     */
    private void searchGasStations(final String query,final Context context){
        class GasStationSearchTask extends AsyncTask<String, Void, String> {
            @Override
            protected String doInBackground(String... params) {

                // trova is the loop flag (1 means search again) and valore is the search radius in
                // kilometres.
                int trova=1;
                int valore=1;
                NodeList nl=null;
                XMLParser parser=null;
                String error = "";
                try {
                    // widen the search radius by 1 km per pass until enough stations are found
                    while(trova!=0) {

                        // The radius is sent in metres as valore * 1000; for example, pass 3 asks
                        // for radius=3000.
                        URL url = new URL("https://maps.googleapis.com/maps/api/place/search/xml?location=" + lat + "," + lng + "&radius=" + String.valueOf(valore * 1000) + "&types=gas_station&sensor=false&key=" + GblPref.APIKey);
                        final URLConnection connection = url.openConnection();
                        connection.addRequestProperty("Referer", "");

                        StringBuilder sb = new StringBuilder();
                        // Lines are joined with no separator, so the XML reaches the parser as one
                        // string.
                        final BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(connection.getInputStream()));
                        while (true) {
                            String line = bufferedReader.readLine();
                            if (line == null) {
                                break;
                            }
                            sb.append(line);
                        }
                        final String xml = sb.toString();
                        parser = new XMLParser();
                        Document doc = parser.getDomElement(xml); // getting DOM element

                        // Only the first PlaceSearchResponse element is used; its result children
                        // are the stations.
                        Element e = (Element) doc.getElementsByTagName("PlaceSearchResponse").item(0);
                        nl = e.getElementsByTagName("result");

                        // stations is reallocated on every pass and sized to that pass's result count,
                        // so only the last response's stations survive.
                        stations = new String[nl.getLength()][5];
                        // The search stops once a pass returns at least GblPref.COUNTGAS results.
                        // For example, with COUNTGAS 5, a pass with 3 results widens the radius,
                        // and a pass with 5 ends the loop.
                        trova = nl.getLength() < GblPref.COUNTGAS ? 1 : 0;
                        // Hard cap: after the 20 km pass valore becomes 21 and trova is forced to
                        // 0, so at most 20 requests are made.
                        if(++valore>20){
                            trova=0;
                        }
                        // Cancellation is checked only between passes; a request already under way
                        // runs to its end.
                        if (isCancelled()) {
                            break;
                        }
                    }
                    // Rows are filled from the last pass's node list, which matches the size of
                    // the last allocation of stations.
                    for (int i = 0; i < nl.getLength(); i++) {
                        PLog.i("",String.valueOf(i));
                        Element e = (Element) nl.item(i);
                        stations[i][0] =  parser.getValue(e, "name");// Element value
                        stations[i][1]=  parser.getValue(e, "vicinity");// Element value
                        Element location = (Element) e.getElementsByTagName("geometry").item(0);
                        location = (Element) location.getElementsByTagName("location").item(0);
                        String latit=parser.getValue(location, "lat");
                        String longi=parser.getValue(location, "lng");
                        // The calculator's result is divided by 1000 before it is stored as text
                        // in column 4.
                        String distanza =String.valueOf(geocal.CalculationByDistance(Float.valueOf(lat), Float.valueOf(lng), Float.valueOf(latit), Float.valueOf(longi)) / 1000);
                        stations[i][2]=latit;
                        stations[i][3]=longi;
                        stations[i][4]=distanza;
                    }
                } catch (IOException ioException) {
                    error = ioException.getMessage();
                } catch (ConcurrentModificationException concException) {
                    error = concException.getMessage();
                }

                // An empty string signals success to ControlErrori; any message signals failure.
                return error;
            }

            /**
             * Spherical law of cosines: dividing by pk turns degrees into radians, the summed cos
             * and sin products give the cosine of the central angle, and acos of that angle
             * multiplied by a 6366000 m radius gives the distance.
             */
            private double gps2m(float lat_a, float lng_a, float lat_b, float lng_b) {
                float pk = (float) (180 / 3.14169);
                float a1 = lat_a / pk;
                float a2 = lng_a / pk;
                float b1 = lat_b / pk;
                float b2 = lng_b / pk;
                float t1 = (float) (Math.cos(a1) * Math.cos(a2) * Math.cos(b1) * Math.cos(b2));
                float t2 = (float) (Math.cos(a1) * Math.sin(a2) * Math.cos(b1) * Math.sin(b2));
                float t3 = (float) (Math.sin(a1) * Math.sin(b1));
                double tt = Math.acos(t1 + t2 + t3);
                return 6366000 * tt;
            }

            @Override
            protected void onPostExecute(String error) {
                super.onPostExecute(error);
                ControlErrori(error,context,stations);
                cancel(true);
            }
        }
        new GasStationSearchTask().execute(query);
    }

    /**
     * Error text other than the empty string returned on success is thrown to reach the catch,
     * which only dismisses the loading dialog. On success the rows are bound through Adapter_class
     * in mode 1, and each tap asks whether to navigate to that station.
     */
    private void ControlErrori(String errore,final Context th,final String[][] valori){
        try{
            if(errore!=""){
                throw new Exception(errore);
            }
            dlg.dismiss();
            ListView setListView = (ListView) findViewById(R.id.list1);
            setListView.setAdapter(new Adapter_class(th, valori, 1));
            setListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> adapter, View v, int position, long id) {

                    // Columns 2 and 3 are the station's latitude and longitude text, used as they
                    // are in the navigation URI.
                    String latt=valori[position][2];
                    String lngt=valori[position][3];
                    String Mess=getResources().getString(R.string.lb_MessNav)+": "+valori[position][0];

                    AlertDialog.Builder builder = new AlertDialog.Builder(ctx);
                    builder.setTitle(getResources().getString(R.string.lb_title1));
                    builder.setMessage(Mess);
                    builder.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // For example, latt "45.1" and lngt "9.2" give
                            // "google.navigation:q=45.1,9.2", which ACTION_VIEW hands to a
                            // navigation app.
                            String uri = "google.navigation:q="+latt+","+lngt;
                            Intent intent = new Intent(android.content.Intent.ACTION_VIEW, Uri.parse(uri));
                            startActivity(intent);
                        }
                    })
                            .setNegativeButton("Cancel",new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    dialog.cancel();
                                }
                            });
                    builder.create().show();
                }

            });
        }catch(Exception ex){
            dlg.dismiss();
        }

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        mCtx=this;
        // requestWindowFeature must be called before any content is set on the window, so it comes
        // right after super.onCreate.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);

        // The client is only built here; saveMyBikeLocation is what calls connect().
        mGoogleApiClient = new GoogleApiClient.Builder(this)
                .addApi(LocationServices.API)
                .addConnectionCallbacks(this)
                .addOnConnectionFailedListener(this)
                .build();

            // Callers must supply extras: getExtras returns null for an intent without them. "ERR"
            // is the message shown in either dialog.
            Bundle extras = getIntent().getExtras();
            String ERRORE= extras.getString("ERR");
            int tipo=extras.getInt("TIPO");
            // TIPO 1 selects the severe path. Any other value, including a missing key (getInt
            // gives 0), shows the warning.
            if(tipo == 1){
                saveMyBikeLocation();
                SetSevereError(ERRORE, this);
            }else{
                geocal = new DistanceCalculator(6.371e6);
                SetWarning(ERRORE, this);
            }


    }

    @Override
    public void onDestroy(){
        super.onDestroy();

    }

    /**
     * Stops the background service before anything else. Callers 1 to 5 get the PopGbErr text and
     * an extra Close button; all other callers get PopGbErr2 and only Cancel.
     */
    private void SetSevereError(String err,final Context th){

        if (Pmp2Controller.isMyServiceRunning(Pmp2BackgroundService.class)) {
            // smetti servizio
            stopService(new Intent(this, Pmp2BackgroundService.class));
        }

        String Mess="";
        boolean Blt=false;
        // For example, Gas_Activity sets ACTIVITY_CALLER to 40, which falls to the else branch.
        if(GblPref.ACTIVITY_CALLER==1 || GblPref.ACTIVITY_CALLER==2 || GblPref.ACTIVITY_CALLER==3 || GblPref.ACTIVITY_CALLER==4 || GblPref.ACTIVITY_CALLER==5){
            Mess=err+"\n"+ Utils.Lang(R.string.PopGbErr,th)+"\n";
            Blt=true;
        }else{
            Mess=err+"\n"+ Utils.Lang(R.string.PopGbErr2,th)+"\n";
            Blt=false;
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(th);
        builder.setTitle(Utils.Lang(R.string.lb_err,th));
        builder.setMessage(Mess);
        if(Blt==true){
            builder.setPositiveButton(Utils.Lang(R.string.CLOSE,th), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.cancel();
                    // Close marks the whole app for exit through GblPref.errorMessage and
                    // GblPref.close, and returns result 12 to the caller.
                    GblPref.errorMessage = "EXIT";
                    GblPref.close = true;
                    setResult(12);
                    finish();
                }
            });
        }
        builder.setNegativeButton(R.string.CANCEL, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.cancel();
                // For callers 0 and 2, when the dashboard is not already active, it is started and
                // result 1003 is set. The activity finishes in every case.
                if (GblPref.ACTIVITY_CALLER == 0 || GblPref.ACTIVITY_CALLER == 2) {
                    if (!GblPref.DashActive) {
                        Intent mainIntent = new Intent();
                        mainIntent.setClass(th, DashboardActivity.class);
                        ((Activity) th).startActivityForResult(mainIntent, 12);
                        setResult(1003);
                    }
                }
                ((Activity) th).finish();
            }
        });

        // When GblPref.closeVBatt is true the dialog is built but never shown.
        if(GblPref.closeVBatt==false){
            builder.create().show();
        }
    }

    /**
     * Yes only closes the dialog and leaves the activity open. Cancel clears
     * GblPref.AUTONOMIA_WARN and finishes.
     */
    private void SetWarning(String err,final Context th){
        String Mess=err+"\n"+ Utils.Lang(R.string.PopAutoWarn,th)+"\n";
        AlertDialog.Builder builder = new AlertDialog.Builder(th);
        builder.setTitle(Utils.Lang(R.string.lb_warn,th));
        builder.setMessage(Mess);
        builder.setPositiveButton(Utils.Lang(R.string.YES,th), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.cancel();

            }
        });
        builder.setNegativeButton("Cancel",new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                dialog.cancel();
                GblPref.AUTONOMIA_WARN=false;
                ((Activity)th).finish();
            }
        });
        builder.create().show();
    }

    /**
     * Nothing happens on connect; the location is read only when saveMyBikeLocation runs while
     * connected.
     */
    @Override
    public void onConnected(Bundle bundle){

    }

    @Override
    public void onConnectionFailed(ConnectionResult connectionResult) {
        Log.i(TAG, "GoogleApiClient connection has failed");

    }

    @Override
    public void onConnectionSuspended(int cause) {
        Log.i(TAG, "GoogleApiClient connection has been suspend");
    }

    /**
     * Empty; the activity requests no location updates.
     */
    @Override
    public void onLocationChanged(Location l){

    }

}
