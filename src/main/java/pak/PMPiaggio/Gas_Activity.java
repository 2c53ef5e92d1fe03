/*
 * Lists gas stations near the coordinates passed in the LAT and LNG extras, and lets the user
 * navigate to one or open its details. onCreate shows a loading dialog and starts an AsyncTask
 * that queries a Places XML endpoint, which the "PLACES_URL" preference can replace. The task
 * widens the radius by 1 km per pass until GblPref.COUNTGAS results are found or 20 km is reached,
 * then fills the static stations table and GblPref.GasValori. onPostExecute hands the table to
 * ControlErrori, which binds the list or shows the error. onDestroy cancels the task and sets
 * Back, which the loop also checks. Buttons finish with result 12 or 1001 for the caller.
 */
package pak.PMPiaggio;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.URL;
import java.net.URLConnection;
import java.util.ConcurrentModificationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import pak.Utils.Adapter_class;
import pak.Utils.DistanceCalculator;
import pak.Utils.Utils;

public class Gas_Activity extends Activity implements View.OnClickListener{

    /**
     * Static, and its final array is also published as GblPref.GasValori for the map screen.
     */
    static String[][] stations=null;
    /**
     * Text from the intent extras. It is placed in the URL and parsed as float for distances and
     * as double for the details screen.
     */
    private String lat;
    private String lng;
    private DistanceCalculator geocal;
    Context ctx;
    /**
     * Written on the UI thread in onDestroy and read by the background loop, so a closed screen
     * stops widening the search.
     */
    private boolean Back=false;
    private Dialog dlg=null;
    /**
     * Kept so that onDestroy can cancel the running search.
     */
    private AsyncTask<String, Void, String> search;


    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        Bundle extras = getIntent().getExtras();
        // get(...).toString() accepts an extra of any type; for example, a Double 45.5 becomes
        // "45.5".
        lat=extras.get("LAT").toString();
        lng= extras.get("LNG").toString();
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.ly_list_gas);
        Button btn_back = (Button)findViewById(R.id.b_back);
        Button btn_map = (Button)findViewById(R.id.b_map);
        btn_back.setOnClickListener(this);
        btn_map.setOnClickListener(this);
        // Marks this screen as the caller for code that reads the flag; 40 is outside
        // FinActivity's 1 to 5 range.
        GblPref.ACTIVITY_CALLER=40;
        // Shown before the search starts and dismissed by ControlErrori on either outcome.
        dlg=Utils.ShowDlg("Loading Data..",this);
        geocal= new DistanceCalculator(6371000);
        ctx=this;
        // The query text is empty; only the coordinates and the radius shape the request.
        searchGasStations("", this);
    }

    private void searchGasStations(final String query,final Context context){
        class GasStationSearchTask extends AsyncTask<String, Void, String> {
            @Override
            protected String doInBackground(String... params) {

                int trova=1;
                int valore=1;
                NodeList nl=null;
                XMLParser parser=null;
                String error = "";
                try {
                    // widen the search radius by 1 km per pass until enough stations are found
                    while(trova!=0 && !Back) {

                        // The base URL defaults to the Places XML search unless the preference
                        // overrides it. For example, pass 2 adds radius=2000. The key is appended
                        // separately, so the logged URL leaves it out.
                        String searchUrl=android.preference.PreferenceManager.getDefaultSharedPreferences(Gas_Activity.this).getString("PLACES_URL", "https://maps.googleapis.com/maps/api/place/search/xml") + "?location=" + lat + "," + lng + "&radius=" + String.valueOf(valore * 1000) + "&types=gas_station&sensor=false&key=";
                        Log.i("URL",searchUrl);
                        URL url=new URL(searchUrl + GblPref.APIKeyBrowser);
                        final URLConnection connection = url.openConnection();
                        connection.addRequestProperty("Referer", "");

                        StringBuilder sb = new StringBuilder();
                        // try-with-resources closes the reader, and with it the response stream,
                        // after each pass.
                        try (BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(connection.getInputStream()))) {
                            while (true) {
                                String line = bufferedReader.readLine();
                                if (line == null) {
                                    break;
                                }
                                sb.append(line);
                            }
                        }
                        PLog.i("URL_2","x: "+sb.toString());

                        final String xml = sb.toString();
                        parser = new XMLParser();
                        Document doc = parser.getDomElement(xml); // getting DOM element

                        Element e = (Element) doc.getElementsByTagName("PlaceSearchResponse").item(0);
                        nl = e.getElementsByTagName("result");

                        stations = new String[nl.getLength()][5];
                        int val=nl.getLength();
                        PLog.i("NACI",String.valueOf(val));
                        // Becomes 0 once enough results arrive or the screen is closing.
                        trova = val < GblPref.COUNTGAS && !Back ? 1 : 0;
                        // After the 20 km pass valore reaches 21, which ends the loop; at most 20
                        // requests are made.
                        if(++valore>20){
                            trova=0;
                        }
                        if (isCancelled()) {
                            break;
                        }
                    }
                    for (int i = 0; i < nl.getLength(); i++) {
                        PLog.i("",String.valueOf(i));
                        Element e = (Element) nl.item(i);
                        stations[i][0] =  parser.getValue(e, "name");// Element value
                        stations[i][1]=  parser.getValue(e, "vicinity");// Element value
                        Element location = (Element) e.getElementsByTagName("geometry").item(0);
                        location = (Element) location.getElementsByTagName("location").item(0);
                        String latit=parser.getValue(location, "lat");
                        String longi=parser.getValue(location, "lng");
                        String distanza =String.valueOf(geocal.CalculationByDistance(Float.valueOf(lat), Float.valueOf(lng), Float.valueOf(latit), Float.valueOf(longi)) / 1000);
                        stations[i][2]=latit;
                        stations[i][3]=longi;
                        stations[i][4]=distanza;
                        // GasValori refers to the same array as stations, so after the loop it holds
                        // the full final result set.
                        GblPref.GasValori=stations;
                    }
                    // An empty final result becomes the lb_end error text, so the user sees a
                    // message instead of an empty list.
                    if(nl.getLength()==0){
                        error = Utils.Lang(R.string.lb_end,Gas_Activity.this);
                    }
                } catch (IOException ioException) {
                    error = ioException.getMessage();
                } catch (ConcurrentModificationException concException) {
                    error = concException.getMessage();
                }
                return error;
            }

            @Override
            protected void onProgressUpdate(Void... values) {
                super.onProgressUpdate();
                if (Back) {
                    cancel(true);
                }
            }

            @Override
            protected void onPostExecute(String error) {
                super.onPostExecute(error);
                // Runs on the UI thread, passing the shared static table to ControlErrori.
                ControlErrori(error, context, stations);
                cancel(true);
            }
        }

        search = new GasStationSearchTask().execute(query);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Leaving the screen ends the search after its current pass, without touching its views.
        search.cancel(true);
        Back = true;
    }

    /**
     * Same spherical law of cosines as in FinActivity: degrees divided by pk, then acos of the
     * summed products times 6366000 m. The angle is kept as a float before it is widened to the
     * double result.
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
        float tt = (float) Math.acos(t1 + t2 + t3);
        return 6366000 * tt;
    }

    /**
     * Unlike FinActivity's version, it guards against a null dialog, reports errors through
     * Utils.SetError, and adds an Info button to each item's dialog.
     */
    private void ControlErrori(String errore,final Context th,final String[][] valori){
        try{
            if(errore!=""){
                throw new Exception(errore);
            }
            if(dlg!=null) {
            dlg.dismiss();
            }
            ListView setListView = (ListView) findViewById(R.id.list1);
            setListView.setAdapter(new Adapter_class(th, valori, 1));
            setListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> adapter, View v, int position, long id) {

                    String latt=valori[position][2];
                    String lngt=valori[position][3];
                    String Mess=getResources().getString(R.string.lb_MessNav)+": "+valori[position][0];

                    AlertDialog.Builder builder = new AlertDialog.Builder(ctx);
                    builder.setTitle(getResources().getString(R.string.lb_title1));
                    builder.setMessage(Mess);
                    builder.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            String uri = "google.navigation:q="+latt+","+lngt;
                            Intent intent = new Intent(android.content.Intent.ACTION_VIEW, Uri.parse(uri));
                            startActivity(intent);
                        }
                    })
                            .setNegativeButton("Cancel",new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    dialog.cancel();
                                }
                            })
                            .setNeutralButton("Info",new DialogInterface.OnClickListener() {
                                // The details screen gets name, address and distance text, plus
                                // the station's and the current coordinates as doubles.
                                public void onClick(DialogInterface dialog, int id) {
                                    // the station's details, with their own navigation button
                                    Intent intent = new Intent(ctx, DettagliDistributoriView.class);
                                    intent.putExtra("NAME_ITEM", valori[position][0]);
                                    intent.putExtra("ADDRESS_ITEM", valori[position][1]);
                                    intent.putExtra("DISTANCE_ITEM", valori[position][4]);
                                    // Double.parseDouble throws if a coordinate text is not
                                    // numeric, for example when a row was never filled.
                                    intent.putExtra("LAT_ITEM", Double.parseDouble(latt));
                                    intent.putExtra("LONG_ITEM", Double.parseDouble(lngt));
                                    intent.putExtra("CURRENT_LAT_ITEM", Double.parseDouble(lat));
                                    intent.putExtra("CURRENT_LONG_ITEM", Double.parseDouble(lng));
                                    startActivity(intent);
                                }
                            });
                    builder.create().show();
                }

            });
        }catch(Exception ex){
            if(dlg!=null) {
                dlg.dismiss();
            }
            Utils.SetError(ex.getMessage(), th);
        }

    }

    /**
     * Ignored while GblPref.ENABLE is false. Otherwise it finishes with result 12, where MapClick
     * returns 1001 (the map draws GblPref.GasValori).
     */
    public void ClickMain(View v) {
        try {

            if(!GblPref.ENABLE){return;}

            Intent intent = new Intent();
            setResult(12,intent);
            finish();

        } catch (Exception ex) {
            Utils.SetError(ex.getMessage(),this);
        }
    }

    public void MapClick(View v) {
        try {

            if(!GblPref.ENABLE){return;}

            Intent intent = new Intent();
            setResult(1001,intent);
            finish();
        } catch (Exception ex) {
            Utils.SetError(ex.getMessage(),this);
        }
    }


    public void ClickMenuBardx(View v) {
    }

    /**
     * Opens StatoEng_Activity and finishes this screen, so Back does not return here.
     */
    public void ClickMenuBarsx(View v) {
        try {
            if(!GblPref.ENABLE){return;}
            Intent mainIntent = new Intent();
            mainIntent.setClass(this, StatoEng_Activity.class);
            startActivity(mainIntent);
            finish();
        } catch (Exception ex) {
            Utils.SetError(ex.getMessage(),this);
        }
    }

    /**
     * Unlike MapClick, the map button ignores GblPref.ENABLE. The back button finishes without
     * setting a result, so the caller gets RESULT_CANCELED.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.b_back:
                finish();
                break;
            case R.id.b_map:
                setResult(1001);
                finish();
                break;
        }
    }

}
