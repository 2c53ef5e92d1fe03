/*
 * Replays a logged ride from a semicolon-separated CSV file on a map, with a panel of nine values
 * and a clock. onCreate reads every row, derives fuel flow, cumulative distance, average speed and
 * average consumption per row, then keeps every fifth row, converted to imperial units when
 * GblPref.UNITMEASURE is set, in the *Filtered arrays that run parallel to points and markers. The
 * seek bar, a long press on the map and two hold-to-repeat buttons all move the shared index
 * progressChanged. That index picks the visible marker, the nine values and the clock, which is
 * the start time taken from the file name plus the sample time. While a button is held, a
 * background task steps the index every 50 ms on the UI thread.
 */
package pak.PMPiaggio.v2;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.Typeface;
import android.location.Location;
import android.location.LocationManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.FragmentActivity;
import android.support.v4.content.ContextCompat;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.PolylineOptions;
import com.opencsv.CSVReader;

import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.concurrent.TimeUnit;

import pak.PMPiaggio.GblPref;
import pak.PMPiaggio.R;
import pak.Utils.Utils;

/**
 * Raw rows are held in parallel arrays indexed by CSV row; the *Filtered arrays, points and
 * markers are indexed by the kept point number, which is also the seek bar progress.
 */
public class Telemetry_Activity extends FragmentActivity {

    /**
     * Request code passed to the Play services error dialog when checkPlayServices finds a
     * resolvable problem.
     */
    public static final int PLAY_SERVICES_RESOLUTION_REQUEST = 9000;

    private GoogleMap googleMap;

    private static final int INITIAL_REQUEST = 100;
    private static final int LOCATION_REQUEST = INITIAL_REQUEST + 1;
    /**
     * Request code for the storage permission; onRequestPermissionsResult does not act on this
     * code.
     */
    private static final int REQUEST_WRITE_STORAGE = 112;
    /**
     * Request code used when asking for coarse location; a grant under this code makes
     * onRequestPermissionsResult recreate the activity.
     */
    private static final int REQUEST_ACCESS_FINE_LOCATION = 113;
    private ImageView ivIcon1, ivIcon2, ivIcon3, ivIcon4, ivIcon5, ivIcon6, ivIcon7, ivIcon8, ivIcon9;

    /**
     * Index i of tvValue and tvUdm shows the same quantity: 0 distance, 1 speed, 2 roll angle, 3
     * rpm, 4 throttle, 5 acceleration, 6 instant consumption, 7 average speed, 8 average
     * consumption.
     */
    private TextView tvValue[] = new TextView[9];
    private TextView tvUdm[] = new TextView[9];
    private TextView tvDate, tvHour;

    /**
     * Log file name and properties file name, both taken from the launching intent's extras.
     */
    String nameFileForTelemetry, filePropertiesForTelemetry;

    /**
     * CSV columns kept as text, one entry per row, and parsed to double only when they are used.
     */
    String[] lat, lon, rpm, throttle, speed, water_temp, asr, acc, crank_torque, crank_power, inst_fuel_cons, thrust, angle, acc_slip, effic_inst;
    /**
     * fuel_flow is in litres per hour; fuel_consumption_avg is km per litre, computed from
     * cumulative distance and fuel.
     */
    double[] fuel_flow, fuel_consumption_avg;
    /**
     * time is in milliseconds from the CSV seconds column, distance is cumulative km, fuel is
     * cumulative litres and avg_speed is km/h.
     */
    double[] time, distance, fuel, maxSpeed, maxRoll, avg_speed;
    /**
     * These arrays are sized to the full row count, but only the first points.size() entries are
     * filled by the downsampling loop.
     */
    double[] timeFiltered, distanceFiltered, speedFiltered, maxSpeedFiltered, rollFiltered, maxRollFiltered, accFiltered,
            throttleFiltered, rpmFiltered, speedAvgFiltered, consInstFiltered, consAvgFiltered;

    LogReader log;
    /**
     * initialDate is the eight-digit date cut from the file name; initialDateNumbers is the same
     * date rearranged as day-month-year for tvDate.
     */
    String initialDate, initialDateNumbers;
    /**
     * Current point index, shared by the seek bar listener, the long-press handler, the buttons
     * and the repeat task.
     */
    int progressChanged = 0;
    /**
     * Start time of day parsed from the file name; moreCleverUpdateHour adds each sample time to
     * it.
     */
    private int initialSec = 0;
    private int initialMin = 0;
    private int initialHour = 0;
    private AsyncTask asyncTask = null;
    /**
     * True from a button's ACTION_DOWN until its ACTION_UP; the background loop in startTask polls
     * it to decide when to stop.
     */
    boolean fastForwardPressed;
    File dir;
    Typeface font;
    private static final LatLng LOWER_MANHATTAN = new LatLng(40.722543, -73.998585);
    private static final LatLng BROOKLYN_BRIDGE = new LatLng(40.7057, -73.9964);
    private static final LatLng WALL_STREET = new LatLng(40.7064, -74.0094);
    /**
     * One marker per entry of points, at the same index, so showCurrentMarker can toggle
     * visibility by index.
     */
    private Marker[] markers;
    /**
     * Search radius in metres for the long-press nearest-point search; it shrinks during a search
     * and is reset to 1000 afterwards.
     */
    double minDistance;
    LatLngBounds bounds;
    int nearestPoint;
    SupportMapFragment mapFragment;
    ImageButton btnNextPoint, btnPrevPoint;

    SeekBar seekbar;

    List<String[]> data = null;
    List<String[]> values = null;

    /**
     * Positions of the kept rows, in log order; it feeds the markers, the polyline, the camera
     * bounds and the seek bar range.
     */
    ArrayList<LatLng> points;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_telemetry);

        // Permission requests are asynchronous, so onCreate carries on straight away without
        // waiting for the answers.
        int hasWriteStoragePermission = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        if (!(hasWriteStoragePermission == PackageManager.PERMISSION_GRANTED)) {
            ActivityCompat.requestPermissions(this,
                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                    REQUEST_WRITE_STORAGE);
        }

        // Coarse location is requested under REQUEST_ACCESS_FINE_LOCATION, so its grant reaches
        // the recreate branch in onRequestPermissionsResult.
        int hasMapPermission = ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION);

        if (!(hasMapPermission == PackageManager.PERMISSION_GRANTED)) {
            ActivityCompat.requestPermissions(this,
                    new String[]{Manifest.permission.ACCESS_COARSE_LOCATION},
                    REQUEST_ACCESS_FINE_LOCATION);
        }

        // Must run before any tvValue or tvUdm entry is used, since it fills both arrays from the
        // layout.
        initializeVar();

        tvValue[0].setText("0.00");
        tvValue[1].setText("0.00");
        tvValue[2].setText("0.00");
        tvValue[3].setText("0.00");
        tvValue[4].setText("0.00");
        tvValue[5].setText("0.00");
        tvValue[6].setText("0.00");
        tvValue[7].setText("0.00");
        tvValue[8].setText("0.00");


        // The same flag picks the conversions in the downsampling loop below, so the labels here
        // match the numbers shown.
        if (!GblPref.UNITMEASURE) {

            tvUdm[0].setText("km");
            tvUdm[1].setText("km/h");
            tvUdm[2].setText("deg");
            tvUdm[3].setText("rpm");
            tvUdm[4].setText("%");
            tvUdm[5].setText("g");
            tvUdm[6].setText("km/l");
            tvUdm[7].setText("km/h");
            tvUdm[8].setText("km/l");

        } else {

            tvUdm[0].setText("mls");
            tvUdm[1].setText("mph");
            tvUdm[2].setText("deg");
            tvUdm[3].setText("rpm");
            tvUdm[4].setText("%");
            tvUdm[5].setText("g");
            tvUdm[6].setText("mpg");
            tvUdm[7].setText("mph");
            tvUdm[8].setText("mpg");
        }

        for (int i = 0; i < tvValue.length; i++) {

            tvValue[i].setTypeface(font);
            tvUdm[i].setTypeface(font);
        }


        // The launching intent must carry the "nameFile" and "propertiesFile" extras.
        Intent intent = getIntent();

        nameFileForTelemetry = intent.getExtras().getString("nameFile");
        filePropertiesForTelemetry = intent.getExtras().getString("propertiesFile");

        // With external storage, the log folder must already exist, or onCreate returns here and
        // the panel stays at 0.00 with no map; otherwise the app's private folder is used.
        if (Utils.isSdPresent()) {
            dir = new File(Environment.getExternalStorageDirectory() + "/PMPiaggio_log/");
            if (!dir.exists()) {
                return;
            }
        } else {
            dir = getDir("PMPiaggio_log", Context.MODE_PRIVATE);
        }

        // readCsv returns whatever rows it read, possibly none, so every array below can have
        // length zero.
        data = readCsv(this, dir.getAbsolutePath() + "/" + nameFileForTelemetry);

        lat = new String[data.size()];
        lon = new String[data.size()];
        time = new double[data.size()];
        rpm = new String[data.size()];
        throttle = new String[data.size()];
        speed = new String[data.size()];
        acc = new String[data.size()];
        crank_torque = new String[data.size()];
        crank_power = new String[data.size()];
        inst_fuel_cons = new String[data.size()];
        thrust = new String[data.size()];
        angle = new String[data.size()];
        acc_slip = new String[data.size()];
        effic_inst = new String[data.size()];
        water_temp = new String[data.size()];
        asr = new String[data.size()];
        distance = new double[data.size()];
        avg_speed = new double[data.size()];
        fuel_consumption_avg = new double[data.size()];
        fuel = new double[data.size()];
        fuel_flow = new double[data.size()];
        maxSpeed = new double[data.size()];
        maxRoll = new double[data.size()];
        timeFiltered = new double[data.size()];
        distanceFiltered = new double[data.size()];
        speedFiltered = new double[data.size()];
        rollFiltered = new double[data.size()];
        rpmFiltered = new double[data.size()];
        accFiltered = new double[data.size()];
        throttleFiltered = new double[data.size()];
        consInstFiltered = new double[data.size()];
        speedAvgFiltered = new double[data.size()];
        consAvgFiltered = new double[data.size()];
        maxSpeedFiltered = new double[data.size()];
        maxRollFiltered = new double[data.size()];

        // Column layout per row: 0 time in seconds, 1 rpm, 2 throttle, 3 speed, 4 acceleration, 5
        // angle, 6 torque, 7 power, 8 instant consumption, 9 thrust, 10 latitude, 11 longitude, 12
        // asr, 13 water temperature, 14 efficiency, 15 slip.
        for (int i = 0; i < data.size(); i++) {
            time[i] = Double.parseDouble(data.get(i)[0]) * 1000.0;
            rpm[i] = data.get(i)[1];
            throttle[i] = data.get(i)[2];
            speed[i] = data.get(i)[3];
            acc[i] = data.get(i)[4];
            angle[i] = data.get(i)[5];
            crank_torque[i] = data.get(i)[6];
            crank_power[i] = data.get(i)[7];
            inst_fuel_cons[i] = data.get(i)[8];
            thrust[i] = data.get(i)[9];
            lat[i] = data.get(i)[10];
            lon[i] = data.get(i)[11];
            asr[i] = data.get(i)[12];
            water_temp[i] = data.get(i)[13];
            effic_inst[i] = data.get(i)[14];
            acc_slip[i] = data.get(i)[15];

            // Fuel flow model: below 5% throttle it is 0.5 l/h only when rpm is strictly between
            // 1000 and 2000, otherwise 0; above that it is speed divided by instant consumption,
            // floored at 0.4. Example: 80 km/h at 20 km/l gives 4 l/h; at 0 km/l it gives 80 / 0.4
            // = 200 l/h.
            if (Double.parseDouble(throttle[i]) < 5) {
                if (Double.parseDouble(rpm[i]) > 1000.0 && Double.parseDouble(rpm[i]) < 2000) {
                    fuel_flow[i] = 0.5; //consumo in l/h per farfalla appena aperta in rilascio
                } else {
                    fuel_flow[i] = 0.00;
                }

            } else {

                fuel_flow[i] = (Double.parseDouble(speed[i]) / Math.max(0.4f, Double.parseDouble(inst_fuel_cons[i])));
            }

            // Row 0 has no previous row to accumulate from, so its distance, fuel and average
            // speed start at zero.
            if (i == 0) {
                avg_speed[i] = 0.00;
                fuel[i] = 0.00;
                distance[i] = 0.00;
            } else {
                // Rows are taken as 0.2 s apart, whatever the time column says: km/h divided by
                // 3.6 gives m/s, by 1000 gives km/s, times 0.2 gives km per row. Example: 72 km/h
                // adds 20 m/s × 0.2 s = 0.004 km.
                distance[i] = distance[i - 1] + Double.parseDouble(speed[i]) / 3.6f / 1000.0f * 0.2f;  //distance in km

                // Elapsed time is i × 0.2 s. Example: row 50 (10 s) with 0.2 km covered gives 200
                // m / 10 s = 20 m/s × 3.6 = 72 km/h.
                avg_speed[i] = distance[i] * 1000.0f / ((float) i * 0.2f) * 3.6f;

                // 200 / 3600 / 1000 is 0.2 s expressed in hours, so l/h times it gives the litres
                // burned in one row. Example: 4 l/h adds about 0.000222 l.
                fuel[i] = fuel[i - 1] + fuel_flow[i] * (200.0f / 3600.0f / 1000.0f);

            }

            // The 0.0001 l floor keeps the division finite; on row 0 it gives 0 / 0.0001 = 0 km/l.
            fuel_consumption_avg[i] = (distance[i] / Math.max(0.0001f, fuel[i])); //fuel consumption in km/l

        }


        // The name must end in an 8-digit date, one separator, an 8-character time and a
        // 4-character extension, so it needs at least 21 characters. Example:
        // "20180512_14-03-27.csv" gives date "20180512" and time "14-03-27".
        String dateTime = nameFileForTelemetry.substring(nameFileForTelemetry.length() - 12, nameFileForTelemetry.length() - 4);
        String date = nameFileForTelemetry.substring(nameFileForTelemetry.length() - 21, nameFileForTelemetry.length() - 13);

        // Example: "20180512" gives day "12", month "05", year "2018", shown as "12-05-2018".
        String daystring = date.substring(date.length() - 2, date.length());
        String monthstring = date.substring(date.length() - 4, date.length() - 2);
        String yearstring = date.substring(date.length() - 8, date.length() - 4);
        initialDateNumbers = daystring + "-" + monthstring + "-" + yearstring;
        initialDate = date;
        // Hours, minutes and seconds sit at positions 0–1, 3–4 and 6–7 of the time text; the
        // separators between them are never parsed, and tvHour shows the time text as it is.
        String stringsec = dateTime.substring(dateTime.length() - 2, dateTime.length());
        String stringmin = dateTime.substring(dateTime.length() - 5, dateTime.length() - 3);
        String stringhour = dateTime.substring(dateTime.length() - 8, dateTime.length() - 6);
        initialSec = Integer.parseInt(stringsec);
        initialMin = Integer.parseInt(stringmin);
        initialHour = Integer.parseInt(stringhour);
        tvDate.setText(initialDateNumbers);
        tvHour.setText(dateTime);


        points = new ArrayList<LatLng>();


        // Keeps rows 1, 6, 11, … while i < size − 5, so the first and last rows are skipped.
        // Example: 20 rows keep rows 1, 6 and 11 (16 fails the test), giving 3 points. n counts
        // the kept points and indexes every *Filtered array.
        int n = 0;
        for (int i = 1; i < data.size() - 5; ) {
            points.add(new LatLng(Double.parseDouble(lat[i]), Double.parseDouble(lon[i])));

            if (!GblPref.UNITMEASURE) {
                timeFiltered[n] = time[i];
                distanceFiltered[n] = distance[i];
                speedFiltered[n] = Double.parseDouble(speed[i]);
                throttleFiltered[n] = Double.parseDouble(throttle[i]);
                rollFiltered[n] = Double.parseDouble(angle[i]);
                rpmFiltered[n] = Double.parseDouble(rpm[i]);
                accFiltered[n] = Double.parseDouble(acc[i]);
                consInstFiltered[n] = Double.parseDouble(inst_fuel_cons[i]);
                speedAvgFiltered[n] = avg_speed[i];
                consAvgFiltered[n] = fuel_consumption_avg[i];
            } else {
                timeFiltered[n] = time[i];
                // Imperial branch: km / 1.61 gives miles and km/l × 2.352 gives miles per US
                // gallon; time, throttle, roll, rpm and acceleration are unchanged.
                distanceFiltered[n] = distance[i] / 1.61f;
                speedFiltered[n] = Double.parseDouble(speed[i]) / 1.61f;
                throttleFiltered[n] = Double.parseDouble(throttle[i]);
                rollFiltered[n] = Double.parseDouble(angle[i]);
                rpmFiltered[n] = Double.parseDouble(rpm[i]);
                accFiltered[n] = Double.parseDouble(acc[i]);
                consInstFiltered[n] = Double.parseDouble(inst_fuel_cons[i]) * 2.352f;
                speedAvgFiltered[n] = avg_speed[i] / 1.61f;
                consAvgFiltered[n] = fuel_consumption_avg[i] * 2.352f;
            }

            i += 5;
            n++;

        }


        // Getting Google Play availability status
        if (checkPlayServices()) {

            // Getting status
            int status = GooglePlayServicesUtil.isGooglePlayServicesAvailable(this);


            // A non-success status shows the Play services error dialog with request code 1122,
            // and the map is not set up.
            if (status != ConnectionResult.SUCCESS) {
                int requestCode = 1122;
                Dialog dialog = GooglePlayServicesUtil.getErrorDialog(status, this, requestCode);
                dialog.show();

            } else {


                LocationManager locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
                // A disabled GPS provider only raises the prompt; the map setup below continues
                // regardless of the answer.
                if (!locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
                    showGPSDisabledAlertToUser();
                }

                googleMap = ((SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.map)).getMap();


                // Sized to points so that markers[i] always pairs with points.get(i) and the
                // filtered arrays.
                markers = new Marker[points.size()];
                // distanceTo returns metres, so 1000 is a 1 km search radius. If no point lies
                // within it, nearestPoint keeps the index from the previous selection.
                minDistance = 1000.00;
                nearestPoint = 0;

                // Without either location permission onCreate stops here, before the map
                // listeners, polyline, camera and seek bar are set up; a later grant recreates the
                // activity to run this again.
                if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED && ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {

                    return;
                }
                // Turning on the device location layer needs one of the location permissions
                // checked just above.
                googleMap.setMyLocationEnabled(true);

                googleMap.setMapType(GoogleMap.MAP_TYPE_TERRAIN);

                // A long press scans every point, keeps the closest one within minDistance, and
                // moves the marker, seek bar, clock and nine values to it.
                googleMap.setOnMapLongClickListener(new GoogleMap.OnMapLongClickListener() {
                    @Override
                    public void onMapLongClick(LatLng latLng) {


                        for (int j = 0; j < points.size(); j++) {

                            LatLng latlng = new LatLng(points.get(j).latitude, points.get(j).longitude);

                            double dis = getDistanceBetweenPoints(latlng, latLng);

                            if (dis < minDistance) {

                                minDistance = dis;
                                nearestPoint = j;

                            }
                        }

                        // setProgress below also fires the seek bar listener, which reads the
                        // progressChanged already set here and refreshes the same index.
                        progressChanged = nearestPoint;

                        showCurrentMarker(progressChanged);

                        seekbar.setProgress(progressChanged);

                        tvHour.setText(moreCleverUpdateHour(timeFiltered[progressChanged]));

                        // Resetting the radius lets the next long press search the full 1 km again
                        // instead of only within the last match's distance.
                        minDistance = 1000.00;

                        // String.format uses the default locale, so the decimal separator may be a
                        // comma; rpm and throttle show whole numbers and acceleration two
                        // decimals.
                        tvValue[0].setText(String.format("%.1f", (distanceFiltered[progressChanged])));
                        tvValue[1].setText(String.format("%.1f", speedFiltered[progressChanged]));
                        tvValue[2].setText(String.format("%.1f", rollFiltered[progressChanged]));
                        tvValue[3].setText(String.format("%.0f", rpmFiltered[progressChanged]));
                        tvValue[4].setText(String.format("%.0f", throttleFiltered[progressChanged]));
                        tvValue[5].setText(String.format("%.2f", accFiltered[progressChanged]));
                        tvValue[6].setText(String.format("%.1f", consInstFiltered[progressChanged]));
                        tvValue[7].setText(String.format("%.1f", speedAvgFiltered[progressChanged]));
                        tvValue[8].setText(String.format("%.1f", consAvgFiltered[progressChanged]));
                    }
                });


                // Every point gets a marker, but at first only the first and last are visible.
                for (int i = 0; i < points.size(); i++) {

                    MarkerOptions marker = new MarkerOptions().position(new LatLng(points.get(i).latitude, points.get(i).longitude));
                    Marker mark = googleMap.addMarker(marker);
                    if (i == 0 || i == points.size() - 1) {
                        mark.setVisible(true);
                    } else {
                        mark.setVisible(false);
                    }

                    markers[i] = mark;
                }

                // Draws the whole route as one 5-pixel blue line through the points in log order.
                PolylineOptions options = new PolylineOptions();
                options.color(Color.BLUE);
                options.width(5);
                options.addAll(points);
                googleMap.addPolyline(options);

                LatLngBounds.Builder builder = new LatLngBounds.Builder();

                int k = 0;

                //the include method will calculate the min and max bound.
                if (points.size() > 0) {
                    for (int i = 0; i < points.size(); i++) {
                        k++;

                        builder.include(new LatLng(points.get(i).latitude, points.get(i).longitude));
                    }
                } else {

                    builder.include(new LatLng(0, 0));
                    String text_no_points = getResources().getString(R.string.no_points);
                    Toast.makeText(Telemetry_Activity.this, text_no_points, Toast.LENGTH_SHORT).show();
                }

                if (k >= 0) {
                    bounds = builder.build();
                }

                int width = getResources().getDisplayMetrics().widthPixels;

                int height = getResources().getDisplayMetrics().heightPixels;

                // Example: a 1080-pixel-wide screen gives a padding of 194 pixels.
                int padding = (int) (width * 0.18); // offset from edges of the map 18% of screen width


                // Passing the screen width and height lets the bounds update work before the map
                // view has been laid out.
                CameraUpdate cu = CameraUpdateFactory.newLatLngBounds(bounds, width, height, padding);

                googleMap.animateCamera(cu);

                // With max = size − 1, progress values line up with indexes into points, markers
                // and the filtered arrays.
                seekbar.setMax(points.size() - 1);

                // Called both for user drags and for programmatic setProgress calls, so it is the
                // one place that refreshes the nine values after the repeat task steps; dir and
                // difference are only logged.
                seekbar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean b) {

                        int difference = 0;
                        int dir = 0;

                        if (progress >= progressChanged) {
                            difference = progress - progressChanged;
                            dir = 1;

                        } else {
                            difference = progressChanged - progress;
                            dir = 0;
                        }

                        Log.d("telact", "dir. " + dir + " difference: " + difference + " progressChanged: " + progressChanged + " progress: " + progress);

                        progressChanged = progress;

                        showCurrentMarker(progressChanged);

                        // Besides returning the clock text, moreCleverUpdateHour may switch tvDate
                        // to the following day.
                        tvHour.setText(moreCleverUpdateHour(timeFiltered[progressChanged]));


                        tvValue[0].setText(String.format("%.1f", (distanceFiltered[progressChanged])));
                        tvValue[1].setText(String.format("%.1f", speedFiltered[progressChanged]));
                        tvValue[2].setText(String.format("%.1f", rollFiltered[progressChanged]));
                        tvValue[3].setText(String.format("%.0f", rpmFiltered[progressChanged]));
                        tvValue[4].setText(String.format("%.0f", throttleFiltered[progressChanged]));
                        tvValue[5].setText(String.format("%.2f", accFiltered[progressChanged]));
                        tvValue[6].setText(String.format("%.1f", consInstFiltered[progressChanged]));
                        tvValue[7].setText(String.format("%.1f", speedAvgFiltered[progressChanged]));
                        tvValue[8].setText(String.format("%.1f", consAvgFiltered[progressChanged]));
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {

                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {

                    }
                });

                // Pressing refreshes the panel for the current index and starts a task that steps
                // forward until release; returning false leaves the event unconsumed.
                btnNextPoint.setOnTouchListener(new View.OnTouchListener() {
                    @Override
                    public boolean onTouch(View view, MotionEvent motionEvent) {
                        if (motionEvent.getAction() == MotionEvent.ACTION_DOWN) {
                            fastForwardPressed = true;

                            if (progressChanged <= points.size() - 1) {
                                tvValue[0].setText(String.format("%.1f", (distanceFiltered[progressChanged])));
                                tvValue[1].setText(String.format("%.1f", speedFiltered[progressChanged]));
                                tvValue[2].setText(String.format("%.1f", rollFiltered[progressChanged]));
                                tvValue[3].setText(String.format("%.0f", rpmFiltered[progressChanged]));
                                tvValue[4].setText(String.format("%.0f", throttleFiltered[progressChanged]));
                                tvValue[5].setText(String.format("%.2f", accFiltered[progressChanged]));
                                tvValue[6].setText(String.format("%.1f", consInstFiltered[progressChanged]));
                                tvValue[7].setText(String.format("%.1f", speedAvgFiltered[progressChanged]));
                                tvValue[8].setText(String.format("%.1f", consAvgFiltered[progressChanged]));

                                startTask(1);
                            }
                        }
                        // Clearing the flag ends the background loop within about one 50 ms sleep.
                        if (motionEvent.getAction() == MotionEvent.ACTION_UP) {
                            fastForwardPressed = false;
                        }
                        if (motionEvent.getAction() == MotionEvent.ACTION_CANCEL) {

                        }
                        return false;
                    }
                });

                btnPrevPoint.setOnTouchListener(new View.OnTouchListener() {
                    @Override
                    public boolean onTouch(View view, MotionEvent motionEvent) {
                        if (motionEvent.getAction() == MotionEvent.ACTION_DOWN) {
                            fastForwardPressed = true;

                            // Backward stepping starts only when the index is above 0.
                            if (progressChanged > 0) {
                                tvValue[0].setText(String.format("%.1f", (distanceFiltered[progressChanged])));
                                tvValue[1].setText(String.format("%.1f", speedFiltered[progressChanged]));
                                tvValue[2].setText(String.format("%.1f", rollFiltered[progressChanged]));
                                tvValue[3].setText(String.format("%.0f", rpmFiltered[progressChanged]));
                                tvValue[4].setText(String.format("%.0f", throttleFiltered[progressChanged]));
                                tvValue[5].setText(String.format("%.2f", accFiltered[progressChanged]));
                                tvValue[6].setText(String.format("%.1f", consInstFiltered[progressChanged]));
                                tvValue[7].setText(String.format("%.1f", speedAvgFiltered[progressChanged]));
                                tvValue[8].setText(String.format("%.1f", consAvgFiltered[progressChanged]));

                                startTask(0);
                            }
                        }
                        if (motionEvent.getAction() == MotionEvent.ACTION_UP) {
                            fastForwardPressed = false;
                        }
                        if (motionEvent.getAction() == MotionEvent.ACTION_CANCEL) {

                        }

                        return false;
                    }
                });

                googleMap.setOnMapClickListener(new GoogleMap.OnMapClickListener() {
                    @Override
                    public void onMapClick(LatLng latLng) {

                    }
                });


            }
        }


    }//end onCreate


    /**
     * Returns true only when Play services report success; for a user-resolvable problem it also
     * shows the Play services dialog before returning false.
     */
    private boolean checkPlayServices() {
        GoogleApiAvailability apiAvailability = GoogleApiAvailability.getInstance();
        int result = apiAvailability.isGooglePlayServicesAvailable(this);
        if (result != ConnectionResult.SUCCESS) {
            if (apiAvailability.isUserResolvableError(result))
                apiAvailability.getErrorDialog(this, result, PLAY_SERVICES_RESOLUTION_REQUEST).show();
            return false;
        }
        return true;
    }

    /**
     * Walks the folder tree depth first, collecting every file whose name ends in ".txt" from all
     * subfolders.
     */
    private List<File> getListFiles(File parentDir) {
        ArrayList<File> inFiles = new ArrayList<File>();
        File[] files = parentDir.listFiles();
        for (File file : files) {
            if (file.isDirectory()) {
                inFiles.addAll(getListFiles(file));
            } else {
                if (file.getName().endsWith(".txt")) {
                    inFiles.add(file);
                }
            }
        }
        return inFiles;
    }


    /**
     * Shows only the marker at progress and hides the others; the loop stops before the last
     * index, so the last marker keeps the visibility set when it was added.
     */
    private void showCurrentMarker(int progress) {
        for (int i = 0; i < points.size() - 1; i++) {
            if (i == progress) {
                markers[i].setVisible(true);
            } else {
                markers[i].setVisible(false);
            }
        }
    }

    /**
     * Each iteration sleeps 50 ms and then posts one step, about 20 points per second. Since each
     * kept point is 5 rows of 0.2 s, holding a button for 1 s replays about 20 s of the log. If
     * the flag is already false, the task returns at once.
     */
    public void startTask(final int direction) {
        asyncTask = new AsyncTask<Void, Void, Void>() {

            @Override
            protected Void doInBackground(Void... voids) {
                if (fastForwardPressed) {
                    while (fastForwardPressed) {
                        try {
                            Thread.sleep(50);
                            // Markers, text views and the seek bar may only be touched on the UI
                            // thread, so each step is posted there.
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    try {
                                        updateCurrentMarker(direction);
                                    } catch (InterruptedException e) {
                                        e.printStackTrace();
                                    }
                                }
                            });
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                    }
                }

                return null;
            }
        }.execute();
    }


    /**
     * Moves progressChanged one point back (0) or forward (1), clamped to 0 and size − 1; the
     * clock changes only when the index moves, and the seek bar listener then refreshes the nine
     * values. Any other direction does nothing.
     */
    public void updateCurrentMarker(int direction) throws InterruptedException {

        if (direction == 0) {

            if (progressChanged >= 0 && progressChanged < points.size()) {
                if (progressChanged == 0) {
                    progressChanged = 0;
                } else {
                    progressChanged = progressChanged - 1;
                    tvHour.setText(moreCleverUpdateHour(timeFiltered[progressChanged]));
                }

            }

            showCurrentMarker(progressChanged);

            seekbar.setProgress(progressChanged);
        } else if (direction == 1) {

            if (progressChanged >= 0 && progressChanged < points.size()) {
                if (progressChanged == points.size() - 1) {
                    progressChanged = points.size() - 1;

                } else {
                    progressChanged = progressChanged + 1;
                    tvHour.setText(moreCleverUpdateHour(timeFiltered[progressChanged]));
                }
            }

            showCurrentMarker(progressChanged);

            seekbar.setProgress(progressChanged);
        }
    }

    /**
     * Parses a date in the "yyyy MMM dd" pattern, with month names in the default locale, and
     * returns the next day in the same pattern. On a ParseException the calendar keeps the current
     * time, so the result is the day after today.
     */
    private String UpdateDate(String currentDate) {

        SimpleDateFormat format = new SimpleDateFormat("yyyy MMM dd");

        Calendar date = Calendar.getInstance();
        try {
            date.setTime(format.parse(currentDate));
        } catch (ParseException e) {
            e.printStackTrace();
        }

        date.add(Calendar.DATE, 1);
        String newDate = new SimpleDateFormat("yyyy MMM dd").format(date.getTime());

        return newDate;

    }

    /**
     * Adds the start time of day to the sample time in ms and formats the total as hours, minutes
     * and seconds. Example: 14:03:27 is 50,607,000 ms; plus 125,000 ms gives 50,732,000 ms, shown
     * as 14:05:32. Hours are not reduced modulo 24, so one hour past midnight shows 25:00:00.
     */
    private String moreCleverUpdateHour(double timeFilter) {

        double initialTime = TimeUnit.HOURS.toMillis(initialHour) +
                TimeUnit.MINUTES.toMillis(initialMin) +
                TimeUnit.SECONDS.toMillis(initialSec);

        double time = initialTime + (timeFilter);


        // Once the total passes 24 hours, the date label is replaced with the day after
        // initialDate.
        if (time > TimeUnit.MILLISECONDS.convert(1, TimeUnit.DAYS)) {
            tvDate.setText(UpdateDate(initialDate));

        }

        return String.format("%02d:%02d:%02d",
                TimeUnit.MILLISECONDS.toHours((long) time), TimeUnit.MILLISECONDS.toMinutes((long) time) -
                        TimeUnit.HOURS.toMinutes(TimeUnit.MILLISECONDS.toHours((long) time)),
                TimeUnit.MILLISECONDS.toSeconds((long) time) -
                        TimeUnit.MINUTES.toSeconds(TimeUnit.MILLISECONDS.toMinutes((long) time)));
    }


    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Only the location request code is handled; an empty or denied result shows a long toast
        // and leaves the activity as it is.
        if (requestCode == REQUEST_ACCESS_FINE_LOCATION) {
            if (grantResults.length > 0
                    && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                // onCreate stopped before the map part without the permission: run it again.
                recreate();
            } else {
                Toast.makeText(this, "The app was not allowed to access maps. Hence, it cannot function properly. Please consider granting it this permission", Toast.LENGTH_LONG).show();
            }
        }

    }

    /**
     * Returns every row after the header as a String[]. On an IOException the trace is printed and
     * the rows read so far are returned, which may be none.
     */
    public final List<String[]> readCsv(Context context, String filename) {
        List<String[]> questionList = new ArrayList<String[]>();
        String[] row;

        try {

            // ';' separates fields, ',' is passed as the quote character, and the reader skips the
            // header line itself, so data starts on the second line.
            CSVReader csvReader = new CSVReader(new FileReader(filename), ';', ',', 1);

            try {
                while ((row = csvReader.readNext()) != null) {
                    questionList.add(row);
                }
            } finally {
                csvReader.close();
            }


        } catch (IOException ex) {
            ex.printStackTrace();

        }
        return questionList;
    }

    /**
     * Looks up every panel view, the seek bar, both buttons and the map fragment, so it must run
     * after setContentView.
     */
    private void initializeVar() {

        tvValue[0] = findViewById(R.id.tv_telemetry_1);
        tvValue[1] = findViewById(R.id.tv_telemetry_2);
        tvValue[2] = findViewById(R.id.tv_telemetry_3);
        tvValue[3] = findViewById(R.id.tv_telemetry_4);
        tvValue[4] = findViewById(R.id.tv_telemetry_5);
        tvValue[5] = findViewById(R.id.tv_telemetry_6);
        tvValue[6] = findViewById(R.id.tv_telemetry_7);
        tvValue[7] = findViewById(R.id.tv_telemetry_8);
        tvValue[8] = findViewById(R.id.tv_telemetry_9);


        tvUdm[0] = findViewById(R.id.tv_telemetry_udm_1);
        tvUdm[1] = findViewById(R.id.tv_telemetry_udm_2);
        tvUdm[2] = findViewById(R.id.tv_telemetry_udm_3);
        tvUdm[3] = findViewById(R.id.tv_telemetry_udm_4);
        tvUdm[4] = findViewById(R.id.tv_telemetry_udm_5);
        tvUdm[5] = findViewById(R.id.tv_telemetry_udm_6);
        tvUdm[6] = findViewById(R.id.tv_telemetry_udm_7);
        tvUdm[7] = findViewById(R.id.tv_telemetry_udm_8);
        tvUdm[8] = findViewById(R.id.tv_telemetry_udm_9);


        tvDate = findViewById(R.id.tv_date);
        tvHour = findViewById(R.id.tv_hour);

        seekbar = findViewById(R.id.seekBar);

        btnNextPoint = findViewById(R.id.btn_next_point);
        btnPrevPoint = findViewById(R.id.btn_prev_point);

        mapFragment = (SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.map);

    }

    /**
     * Location.distanceTo gives the distance in metres as a float, which is widened to double; the
     * provider strings are labels only.
     */
    private double getDistanceBetweenPoints(LatLng latlng1, LatLng latlng2) {

        Location locationA = new Location("point A");
        Location locationB = new Location("point B");
        locationA.setLatitude(latlng1.latitude);
        locationA.setLongitude(latlng1.longitude);
        locationB.setLatitude(latlng2.latitude);
        locationB.setLongitude(latlng2.longitude);

        return locationA.distanceTo(locationB);
    }

    /**
     * Maps three-letter lowercase month abbreviations, in Italian or English, to two-digit
     * strings; "feb", "mar", "apr" and "nov" serve both languages. The match is case-sensitive, so
     * "Ago" returns "" while "ago" returns "08".
     */
    public static String getMonthInNumbers(String month) {

        if (month.equals("gen") || month.equals("jan"))
            return "01";
        if (month.equals("feb"))
            return "02";
        if (month.equals("mar"))
            return "03";
        if (month.equals("apr"))
            return "04";
        if (month.equals("mag") || month.equals("may"))
            return "05";
        if (month.equals("giu") || month.equals("jun"))
            return "06";
        if (month.equals("lug") || month.equals("jul"))
            return "07";
        if (month.equals("ago") || month.equals("aug"))
            return "08";
        if (month.equals("set") || month.equals("sep"))
            return "09";
        if (month.equals("ott") || month.equals("oct"))
            return "10";
        if (month.equals("nov"))
            return "11";
        if (month.equals("dic") || month.equals("dec"))
            return "12";

        return "";
    }

    /**
     * Shows a dialog that cannot be dismissed by tapping outside it; the positive button opens the
     * system location settings and the negative one closes the dialog. The activity is not told
     * which button was chosen.
     */
    private void showGPSDisabledAlertToUser() {
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
        alertDialogBuilder.setMessage("GPS is disabled in your device. Would you like to enable it?")
                .setCancelable(false)
                .setPositiveButton("Goto Settings Page To Enable GPS",
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                Intent callGPSSettingIntent = new Intent(
                                        Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                                startActivity(callGPSSettingIntent);
                            }
                        });
        alertDialogBuilder.setNegativeButton("Cancel",
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                    }
                });
        AlertDialog alert = alertDialogBuilder.create();
        alert.show();
    }
}//end class
