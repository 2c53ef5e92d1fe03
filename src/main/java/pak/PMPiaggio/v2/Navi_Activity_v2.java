/*
 * Shows a Google Map centred on the device's last known location and starts separate search
 * screens for gas stations and assistance points, then plots the rows they return as markers.
 * onCreate fills the shared helpers in GblPref and builds a location-only GoogleApiClient. onStart
 * connects that client when Play services are available, and onConnected reads the last location
 * and calls setUpMapIfNeeded to create the map once. onStop disconnects the client.
 * onActivityResult reads marker rows from GblPref.AssValori or GblPref.GasValori by result code,
 * and tapping a marker's info window starts navigation to it, while a third button centres the map
 * on a stored parking position.
 */
package pak.PMPiaggio.v2;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.FragmentManager;
import android.view.View;
import android.widget.ImageView;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapsInitializer;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import pak.Functions.CTimers;
import pak.PMPiaggio.Ass_Activity;
import pak.PMPiaggio.BlueDashMethod;
import pak.PMPiaggio.Gas_Activity;
import pak.PMPiaggio.GblPref;
import pak.PMPiaggio.PLog;
import pak.PMPiaggio.R;
import pak.Utils.GPSTracker;
import pak.Utils.Logger;

/***
 * Activity per la visualizzazione delle colonnine e soccorsi stradali
 */

public class Navi_Activity_v2 extends BaseActivity implements GoogleApiClient.ConnectionCallbacks,
        GoogleApiClient.OnConnectionFailedListener, LocationListener, View.OnClickListener {


    /**
     * Both mContext and mCtx hold this activity; mCtx is static, so other code can reach the
     * current instance.
     */
    private  Context mContext;

    /**
     * Null until setUpMapIfNeeded first runs; it is then reused, so the camera is placed at
     * lat,lon only once.
     */
    private GoogleMap mMap;
    /**
     * Filled by onConnected from the last known location; they stay 0,0 when no fix exists, and
     * the first camera move then goes to that point.
     */
    private double lat,lon;
    //LocationServices stuff
    private GoogleApiClient mGoogleApiClient;
    /**
     * Kept so the park button can fall back to it when no parking position is stored.
     */
    private Location mGetLastLocation;
    private FragmentManager fragmentManager;
    private FragmentManager m;
    private SupportMapFragment mapSuppFrag;

    /**
     * Request code for the Play services error dialog; onActivityResult here tests only result
     * codes, not request codes.
     */
    public static final int PLAY_SERVICES_RESOLUTION_REQUEST = 9000;

    public static  Navi_Activity_v2 mCtx;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mCtx = this;
        mContext = this;

        // Each shared helper is created only when missing, so an instance left by an earlier
        // screen is reused rather than replaced.
        if (GblPref.gps == null) {
            GblPref.gps = new GPSTracker(this);
        }
        if (GblPref.Bd == null)
            GblPref.Bd = new BlueDashMethod(this);
        if (GblPref.Lg == null)
            GblPref.Lg = new Logger(this);
        if (GblPref.Tmr == null)
            GblPref.Tmr = new CTimers(this);

        GblPref.Tmr.setDash(null);
        if (GblPref.preferences == null) {
            GblPref.preferences = PreferenceManager.getDefaultSharedPreferences(this);
        }
        // Get Preferences
        GblPref.ReadPreferences();

        GblPref.ACTIVITY_CALLER = 5;

        // Only the location API is added; the client is not connected here but in onStart, and the
        // outcome arrives in onConnected or onConnectionFailed.
        mGoogleApiClient = new GoogleApiClient.Builder(this)
                .addApi(LocationServices.API)
                .addConnectionCallbacks(this)
                .addOnConnectionFailedListener(this)
                .build();



        fragmentManager = getSupportFragmentManager();
        // The fragment is looked up by R.id.map in the content layout; if it is absent,
        // findFragmentById returns null and the next line throws.
        mapSuppFrag = (SupportMapFragment) fragmentManager.findFragmentById(R.id.map);
        mapSuppFrag.onCreate(savedInstanceState);

        ImageView iv_dist = findViewById(R.id.iv_navi_dist);
        ImageView iv_ass = findViewById(R.id.iv_navi_ass);
        ImageView iv_park = findViewById(R.id.iv_navi_park);
        iv_dist.setOnClickListener(this);
        iv_ass.setOnClickListener(this);
        iv_park.setOnClickListener(this);
        // With the extra AUT set to true the gas-station search starts straight from onCreate;
        // without extras nothing more happens.
        Bundle extras = getIntent().getExtras();
        if (extras != null) {
                boolean AUT  = extras.getBoolean("AUT",false);
                String Error = extras.getString("ERR", "");
                if(AUT){intentDist();}
        }

    }



    /**
     * Creates the map on the first call only; later calls just repeat MapsInitializer. It is
     * called from onConnected and before markers are added in onActivityResult, so whichever comes
     * first sets the camera to lat,lon at zoom 14. With neither location permission it returns
     * after the camera move, leaving the my-location layer off.
     */
    private void setUpMapIfNeeded() throws GooglePlayServicesNotAvailableException {
            //Initialize Google Play Services
            MapsInitializer.initialize(mContext);

            if (mMap == null){
                mMap = mapSuppFrag.getMap();
                PLog.i("MAP", "MAPPA 1");
                CameraUpdate cu = CameraUpdateFactory.newLatLngZoom(new LatLng(lat,lon), 14);
                mMap.moveCamera(cu);

                // Returns only when both fine and coarse permission are missing; either one is
                // enough to enable the layer.
                if (ActivityCompat.checkSelfPermission(this, android.Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED && ActivityCompat.checkSelfPermission(this, android.Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                    return;
                }

                mMap.setMyLocationEnabled(true);
            }
    }

    @Override
    protected int getContentView() {
        return R.layout.fragment_mappa;
    }

    /**
     * Cancels the shared timers whenever the screen leaves the foreground, and finishes it when
     * the shared state holds "EXIT" with close set; errorMessage must be non-null here.
     */
    protected void onPause() {
        super.onPause();
        if(GblPref.Tmr != null) {
            if(GblPref.Tmr.running){
                GblPref.Tmr.CancelTimers();
            }
        }
        if(GblPref.errorMessage.equals("EXIT") && GblPref.close )
        {
            finish();
        }
    }

    @Override
    public void onConnected(Bundle bundle) {

        if(mGoogleApiClient.isConnected()) {

            //Show user location if enabled
            try {
                if (ActivityCompat.checkSelfPermission(this, android.Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED && ActivityCompat.checkSelfPermission(this, android.Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                    return;
                }
                mGetLastLocation = LocationServices.FusedLocationApi.getLastLocation(mGoogleApiClient);

                if(mGetLastLocation != null) {
                    lat = mGetLastLocation.getLatitude();
                    lon = mGetLastLocation.getLongitude();
                }
                // If Play services are missing the exception is logged and mMap stays null.
                setUpMapIfNeeded();
            }catch (GooglePlayServicesNotAvailableException e1){
                PLog.i("MAP", "MAPPA 2" + e1.getMessage());
            }
        }
    }


    @Override
    public void onConnectionSuspended(int i) {
        //Do Nothing
    }

    /**
     * Failures are ignored: mMap stays null and the park button does nothing until a search result
     * runs setUpMapIfNeeded.
     */
    @Override
    public void onConnectionFailed(ConnectionResult connectionResult) {
        //Do Nothing
    }

    @Override
    public void onLocationChanged(Location location) {
        //Do Nothing
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Connects only when checkPlayServices succeeds; otherwise the client stays disconnected
        // and onConnected never runs.
        if (checkPlayServices()) {
            try {
                mGoogleApiClient.connect();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    protected void onStop() {

        try {
            // onStart connects again.
            if (mGoogleApiClient.isConnected()) {
                mGoogleApiClient.disconnect();
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
        super.onStop();
    }

    /**
     * True only for SUCCESS; for a user-resolvable error it shows the Play services dialog and
     * still returns false, so this onStart skips connecting and the next onStart checks again.
     */
    private boolean checkPlayServices() {
        GoogleApiAvailability googleAPI = GoogleApiAvailability.getInstance();
        int result = googleAPI.isGooglePlayServicesAvailable(mCtx);
        if (result != ConnectionResult.SUCCESS) {
            if (googleAPI.isUserResolvableError(result)) {
                googleAPI.getErrorDialog(mCtx, result,
                        PLAY_SERVICES_RESOLUTION_REQUEST).show();
            }
            return false;
        }
        return true;
    }

    /**
     * Started with request code 0 and CHECK false; onActivityResult plots assistance points only
     * for result code 1000 with GblPref.AssValori set.
     */
    private void intentAss() {
        Intent intent = new Intent(mContext, Ass_Activity.class);
        // The coordinates come from GblPref.LATITUDINE and LONGITUDINE as strings, not from this
        // activity's lat and lon.
        intent.putExtra("LAT",String.valueOf(GblPref.LATITUDINE));
        intent.putExtra("LNG",String.valueOf(GblPref.LONGITUDINE));
        intent.putExtra("CHECK",false);
        startActivityForResult(intent, 0);
    }

    /**
     * Same as intentAss for gas stations, whose rows are read on result code 1001 from
     * GblPref.GasValori.
     */
    private void intentDist() {
        Intent intent = new Intent(mContext, Gas_Activity.class);
        intent.putExtra("LAT",String.valueOf(GblPref.LATITUDINE));
        intent.putExtra("LNG",String.valueOf(GblPref.LONGITUDINE));
        intent.putExtra("CHECK",false);
        startActivityForResult(intent, 0);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.iv_navi_dist:
                intentDist();
                break;
            case R.id.iv_navi_ass:
                intentAss();
                break;
            case R.id.iv_navi_park:
                // The parking position is stored as strings; a missing key yields "0", and text
                // that is not a number makes Double.valueOf throw.
                double lat2  = Double.valueOf(GblPref.preferences.getString("FINDMYBIKE_LAT", "0"));
                double lon2  = Double.valueOf(GblPref.preferences.getString("FINDMYBIKE_LONG", "0"));
                // Both zero means nothing is stored, so the last location is used; if that is null
                // too, the camera goes to 0,0.
                if(lat2 ==0 && lon2==0){
                    if(mGetLastLocation != null){
                        lat2 = mGetLastLocation.getLatitude();
                        lon2 = mGetLastLocation.getLongitude();

                    }
                }

                // Each tap adds another marker at zoom 15; earlier markers are not removed.
                if (mMap != null) {

                    CameraUpdate c = CameraUpdateFactory.newLatLngZoom(new LatLng(lat2, lon2), 15);
                    mMap.animateCamera(c);
                    mMap.addMarker(new MarkerOptions().position(new LatLng(lat2, lon2))
                            .title(getResources().getString(R.string.VCHERE)));
                }
                break;
        }
    }

    @Override
    protected void onActivityResult(int requestCode,
                                    int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The two codes are checked separately; any other result code, a cancel included, leaves
        // the map as it is.
        if (resultCode == 1000) {
            // assistance points
            if(GblPref.AssValori != null){
                try{
                    // Makes sure mMap exists before markers are added; without the services there
                    // is no map to add them to.
                    setUpMapIfNeeded();
                }catch (GooglePlayServicesNotAvailableException e){
                    e.printStackTrace();
                    return;
                }
                // Each row needs at least seven entries: 0 is the title, 1 the snippet, 5 and 6
                // latitude and longitude as decimal text that parseDouble must accept; a row with
                // "45.46" at 5 and "9.19" at 6 gets a blue marker there.
                for (int i = 0; i < GblPref.AssValori.length; i++) {
                    String[] marker = GblPref.AssValori[i];
                    mMap.addMarker(new MarkerOptions()
                            .position(new LatLng(Double.parseDouble(marker[5]), Double.parseDouble(marker[6]))).title(marker[0]).snippet(marker[1]).icon(BitmapDescriptorFactory.defaultMarker(BitmapDescriptorFactory.HUE_BLUE)));

                }

                // The map has one info-window listener, so this replaces any earlier one and
                // serves every marker; the uri takes the form google.navigation:q=lat,lng and
                // opens in whichever app handles it.
                mMap.setOnInfoWindowClickListener(new GoogleMap.OnInfoWindowClickListener() {
                    @Override
                    public void onInfoWindowClick(Marker marker) {
                        String uri = "google.navigation:q="+marker.getPosition().latitude+","+marker.getPosition().longitude;
                        Intent geoIntent = new Intent(android.content.Intent.ACTION_VIEW, Uri.parse(uri));
                        startActivity(geoIntent);
                    }
                });
            }
        }
        if (resultCode == 1001) {
            // gas stations
            if(GblPref.GasValori != null){
                try{
                    setUpMapIfNeeded();
                }catch (GooglePlayServicesNotAvailableException e){
                    e.printStackTrace();
                    return;
                }
                // Gas rows hold latitude and longitude at 2 and 3, unlike assistance rows, and get
                // the gas-station icon.
                for (int i = 0; i < GblPref.GasValori.length; i++) {
                    String[] marker = GblPref.GasValori[i];
                    mMap.addMarker(new MarkerOptions()
                            .position(new LatLng(Double.parseDouble(marker[2]), Double.parseDouble(marker[3]))).title(marker[0]).snippet(marker[1]).icon(BitmapDescriptorFactory.fromResource(R.drawable.gas_station)));

                }

                // Same navigation handler as for assistance points, installed again for the gas
                // markers.
                mMap.setOnInfoWindowClickListener(new GoogleMap.OnInfoWindowClickListener() {
                    @Override
                    public void onInfoWindowClick(Marker marker) {
                        String uri = "google.navigation:q="+marker.getPosition().latitude+","+marker.getPosition().longitude;
                        Intent geoIntent = new Intent(android.content.Intent.ACTION_VIEW, Uri.parse(uri));
                        startActivity(geoIntent);
                    }
                });
            }
         }
    }

}
