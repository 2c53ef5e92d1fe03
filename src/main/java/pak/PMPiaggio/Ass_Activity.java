/*
 * onCreate reads the position from the LAT and LNG extras, loads the CSV through CsvReader, and
 * then either shows the reader's error or builds sorted rows with nearestFirst. GblPref.AssValori
 * is set on both paths, so it holds either the rows or an empty table. The list shows the same
 * array the click handler indexes, so a position maps straight to its row. openDetails passes each
 * column as a separate extra.
 */
package pak.PMPiaggio;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;

import pak.Utils.Adapter_class;
import pak.Utils.CsvReader;
import pak.Utils.DistanceCalculator;
import pak.Utils.Utils;

/**
 * Service centres, nearest first to the LAT/LNG extras, read from assets/csv/centri_assistenza.csv
 * (';' columns: 0 name, 1 address, 2 city, 3 phone, 4 e-mail, 5 lat, 6 lng, 7-10 brands). The rows
 * go to GblPref.AssValori with the distance in km added as column 11. A tap opens the centre's
 * details; the map button (not shown when CHECK is true) returns RESULT_MAP so the map draws them.
 */
public class Ass_Activity extends Activity {

    /**
     * A result code apart from the platform's RESULT_OK and RESULT_CANCELED that tells the caller
     * to draw the centres on the map.
     */
    public static final int RESULT_MAP = 1000;
    static final String FILE_CENTRI = "centri_assistenza.csv";
    /**
     * Eleven CSV columns plus the distance at index 11.
     */
    private static final int COLONNE = 12;

    private double lat;
    private double lng;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle extras = getIntent().getExtras();
        // The extras are read through toString, so any stored type whose text parses as a double
        // works; both extras must be present.
        lat = Double.parseDouble(extras.get("LAT").toString());
        lng = Double.parseDouble(extras.get("LNG").toString());
        boolean check = extras.getBoolean("CHECK", false);
        // The platform requires requestWindowFeature to be called before setContentView.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.ly_ass);
        findViewById(R.id.ass_map).setVisibility(check ? View.GONE : View.VISIBLE);

        String[][] file = new CsvReader(this).MatrixArrayFromFile(FILE_CENTRI);
        // CsvReader signals failure with a single cell starting with "ArrayError:"; the table is
        // then emptied and the message shown.
        if (file.length == 1 && file[0][0] != null && file[0][0].startsWith("ArrayError:")) {
            GblPref.AssValori = new String[0][];
            Utils.SetError(file[0][0], this);
            return;
        }
        // Final so the click listener can index it.
        final String[][] valori = nearestFirst(file, lat, lng);
        GblPref.AssValori = valori;

        ListView list = (ListView) findViewById(R.id.ass_list);
        list.setAdapter(new Adapter_class(this, valori, 2));
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
                openDetails(valori[position]);
            }
        });
    }

    /**
     * Rows padded to 12 columns ("" for missing cells) with the distance from lat/lng in km in
     * column 11, sorted by that distance.
     */
    static String[][] nearestFirst(String[][] file, double lat, double lng) {
        DistanceCalculator geocal = new DistanceCalculator(6371);
        List<String[]> rows = new ArrayList<String[]>();
        for (String[] line : file) {
            String[] row = new String[COLONNE];
            for (int i = 0; i < COLONNE - 1; i++)
                row[i] = (line != null && i < line.length && line[i] != null) ? line[i].trim() : "";
            // Coordinates are narrowed to float for DistanceCalculator.
            double d = geocal.CalculationByDistance((float) lat, (float) lng,
                    Float.parseFloat(row[5]), Float.parseFloat(row[6]));
            // Stored as the text from Utils.round; the sort parses it back.
            row[COLONNE - 1] = Utils.round(d, 1);
            rows.add(row);
        }
        String[][] valori = rows.toArray(new String[rows.size()][]);
        Arrays.sort(valori, new Comparator<String[]>() {
            @Override
            public int compare(String[] a, String[] b) {
                // The comparison is numeric, not textual, so "10.0" sorts after "9.5"; Arrays.sort
                // on objects is stable, so centres at equal distance keep their file order.
                return Double.compare(Double.parseDouble(a[COLONNE - 1]), Double.parseDouble(b[COLONNE - 1]));
            }
        });
        return valori;
    }

    private void openDetails(String[] row) {
        Intent intent = new Intent(this, DettagliCentroAssistenzaView.class);
        intent.putExtra("NAME_ITEM", row[0]);
        intent.putExtra("ADDRESS_ITEM", row[1]);
        intent.putExtra("CITY_ITEM", row[2]);
        intent.putExtra("TEL_ITEM", row[3]);
        intent.putExtra("EMAIL_ITEM", row[4]);
        // Coordinates go out as doubles, the other columns as strings.
        intent.putExtra("LAT_ITEM", Double.parseDouble(row[5]));
        intent.putExtra("LONG_ITEM", Double.parseDouble(row[6]));
        intent.putExtra("BRAND_ITEM", row[7]);
        intent.putExtra("BRAND_2_ITEM", row[8]);
        intent.putExtra("BRAND_3_ITEM", row[9]);
        intent.putExtra("BRAND_4_ITEM", row[10]);
        intent.putExtra("DISTANCE_ITEM", row[11]);
        intent.putExtra("CURRENT_LAT_ITEM", lat);
        intent.putExtra("CURRENT_LONG_ITEM", lng);
        startActivity(intent);
    }

    public void ClickMap(View v) {
        // ClickBack finishes without a result, which the caller receives as RESULT_CANCELED; this
        // code lets the caller tell the two apart.
        setResult(RESULT_MAP);
        finish();
    }

    public void ClickBack(View v) {
        finish();
    }
}
