package pak.PMPiaggio;

import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import java.io.File;
import java.io.FileWriter;

import pak.Functions.CTimers;
import pak.Utils.GPSTracker;
import pak.Utils.Logger;

/**
 * Shared state of the app and its stored preferences (the default SharedPreferences). Fields are
 * static, so every screen, timer and service reads the same values.
 */
public class GblPref {

    //PREFERENZE
    public static SharedPreferences preferences;
    /**
     * True once a vehicle has been picked: SetPreferences(true,...) stores the "GLOBAL" flag that
     * ReadPreferences copies here.
     */
    public static boolean Global = false;
    public static int vehicleSelected = 0;
    public static String selectedDbc;

    //SCHERMATA CHIAMANTE (0 worker, 1 dashboard, 2 menu, 3 settings/trip, 4 fault codes, 5 map ...)
    public static int ACTIVITY_CALLER = 0;

    //IMPOSTAZIONI UTENTE
    public static boolean ENABLE = true;            // touch allowed (cleared while moving)
    public static boolean ENTOUCH = false;          // touch stays allowed while moving
    public static boolean UNITMEASURE = false;      // true = mph, mpg, F
    public static boolean FINDMYBIKE = false;
    public static boolean ARROWCHECK = false;
    public static boolean DATALOGGER = false;
    public static double SPEED = 180;               // speed alarm, 180 = off
    public static double GRAVI = 40;                // roll alarm, 40 = off

    //STATO CONNESSIONE
    public static boolean CONNECTEDMODE = false;    // true while waiting for the first data
    public static boolean NOTERR = true;
    public static boolean ERRKO = false;
    public static boolean DashActive = false;
    public static boolean close = false;
    public static boolean closeVBatt = false;
    public static boolean FROMEXIT = false;
    public static boolean NOINT = false;
    public static boolean STARTATA = false;
    public static boolean STARTLOG = false;
    public static boolean AUTONOMIA_WARN = false;
    public static String errorMessage = "";
    public static int countext = 0;
    public static Dialog dlg = null;

    //SENSORI TELEFONO
    public static boolean HasGyro = false;
    public static float accx = 0;
    public static float accy = 0;
    public static float gyrox = 0;
    public static float gyroz = 0;

    //FRECCE
    public static boolean blinking = false;
    public static boolean freccie_vespa_sport = false;
    public static int arrowCountRun = 0;
    public static int arrowCountNotRun = 0;

    //POSIZIONE
    public static double LATITUDINE = 0;
    public static double LONGITUDINE = 0;
    public static double FINDMYBIKE_LAT = 0;
    public static double FINDMYBIKE_LON = 0;

    //DISTRIBUTORI E CENTRI ASSISTENZA
    public static double AUTONOMIA_KM = 0;
    public static int COUNTGAS = 10;                // stations wanted before the search stops widening
    public static String APIKey = "";
    public static String APIKeyBrowser = "";
    public static String[][] GasValori = null;
    public static String[][] AssValori = null;

    //DATI VIAGGIO: 0 distance, 1 max speed, 2 avg speed, 3 fuel total, 4 time total, 5 fuel level,
    //6 rear radius, 7 slip warning, 9 max roll, 11-14 arrow alarms
    public static double[] datiUtenteCorrenti = null;
    public static double rear_radius = 0;

    //BATTERIA
    public static double stepVBATT = 0;
    public static int[] xvalSm = new int[4];

    //DATA LOGGER
    public static double counter = 0;
    public static String STRING_FINAL_LOG = "";
    public static String STRING_FINAL_LOG_HOUR = "";
    public static File file = null;
    public static FileWriter fileWriter = null;

    //PMP2
    public static String pmp2Name = "";
    public static String pmp2SerialNum = "";
    public static String pmp2SwVersion = "";
    public static int pmp2Mode = 0;
    public static int pmp2Vbatt_contatoreAggiornamento = 0;
    public static boolean pmp2DeviceConfigurationWithChange = false;

    //OGGETTI CONDIVISI
    public static BlueDashMethod Bd;
    public static CTimers Tmr;
    public static Logger Lg;
    public static GPSTracker gps;

    public static boolean _debug = false;

    public GblPref(Context ctx) {
        preferences = PreferenceManager.getDefaultSharedPreferences(ctx);
    }

    /**
     * Loads the parked position saved by Utils.SavelastPosition2 ("0" when none).
     */
    public void initializeFindMyBike() {
        FINDMYBIKE_LAT = Double.parseDouble(preferences.getString("FINDMYBIKE_LAT", "0"));
        FINDMYBIKE_LON = Double.parseDouble(preferences.getString("FINDMYBIKE_LONG", "0"));
    }

    /**
     * Copies the stored preferences into the fields; preferences must be set first.
     */
    public static void ReadPreferences() {
        SharedPreferences p = preferences;
        Global = p.getBoolean("GLOBAL", false);
        vehicleSelected = p.getInt("VEICHLE", 0);
        ENTOUCH = p.getBoolean("TOUCH", false);
        UNITMEASURE = p.getBoolean("UNITMEASURE", false);
        ARROWCHECK = p.getBoolean("ARROWS", false);
        FINDMYBIKE = p.getBoolean("FINDBIKE", false);
        DATALOGGER = p.getBoolean("DATALOG", false);
        SPEED = p.getInt("SPEEDLIMIT", 180);
        GRAVI = p.getInt("GRAVILIMIT", 40);

        if (datiUtenteCorrenti == null || datiUtenteCorrenti.length < 15)
            datiUtenteCorrenti = new double[15];
        datiUtenteCorrenti[0] = getDouble("TOTALDIST", 0);
        datiUtenteCorrenti[1] = getDouble("SPEEDMAX", 0);
        datiUtenteCorrenti[2] = getDouble("SPEEDMEDIA", 0);
        datiUtenteCorrenti[3] = getDouble("FUELCONSTOT", 0.0001);
        datiUtenteCorrenti[4] = getDouble("DELTATIMETOT", 0);
        datiUtenteCorrenti[5] = getDouble("FUELEVEL", 0);
        datiUtenteCorrenti[6] = getDouble("REARRADIUS", 2835);
        datiUtenteCorrenti[7] = getDouble("SLIPWARN", 0);
        datiUtenteCorrenti[9] = getDouble("ROLLIOMAX", 0);
        datiUtenteCorrenti[11] = p.getInt("SVEGSX", 0);
        datiUtenteCorrenti[12] = p.getInt("SVEGDX", 0);
        datiUtenteCorrenti[13] = p.getInt("SVEPSX", 0);
        datiUtenteCorrenti[14] = p.getInt("SVEPDX", 0);
        rear_radius = datiUtenteCorrenti[6];
    }

    private static double getDouble(String key, double def) {
        return Double.parseDouble(preferences.getString(key, String.valueOf(def)));
    }

    /**
     * Stores value under key as type "Int", "Bool", "Double" (kept as text) or "String". With reset
     * true the stored preferences are cleared and the "GLOBAL" flag is set instead (a vehicle has
     * just been picked).
     */
    public static void SetPreferences(boolean reset, String key, String value, String type) {
        SharedPreferences.Editor editor = preferences.edit();
        if (reset) {
            editor.clear();
            editor.putBoolean("GLOBAL", true);
        } else if (type.equals("Int")) {
            editor.putInt(key, Integer.parseInt(value));
        } else if (type.equals("Bool")) {
            editor.putBoolean(key, Boolean.parseBoolean(value));
        } else if (type.equals("Double")) {
            editor.putString(key, String.valueOf(Double.parseDouble(value)));
        } else {
            editor.putString(key, value);
        }
        editor.commit();
    }
}
