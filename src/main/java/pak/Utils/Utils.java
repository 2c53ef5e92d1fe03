package pak.Utils;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.view.Window;
import android.widget.TextView;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import pak.PMPiaggio.GblPref;
import pak.PMPiaggio.PLog;
import pak.PMPiaggio.R;

/**
 * Small helpers shared by the screens: strings, dialogs, network and storage checks, positions.
 */
public class Utils {

    public static String Lang(int resId, Context ctx) {
        return ctx.getResources().getString(resId);
    }

    /**
     * Shows msg (null shows an empty message) in an error dialog closed by its button.
     */
    public static void SetError(String msg, Context ctx) {
        try {
            new AlertDialog.Builder(ctx)
                    .setTitle(Lang(R.string.lb_err, ctx))
                    .setMessage(msg == null ? "" : msg)
                    .setPositiveButton(Lang(R.string.CLOSE, ctx), null)
                    .show();
        } catch (Exception e) {
            PLog.e("SetError", e.getMessage());
        }
    }

    /**
     * Shows and returns a wait dialog with msg; the caller dismisses it.
     */
    public static Dialog ShowDlg(String msg, Context ctx) {
        Dialog dlg = new Dialog(ctx);
        dlg.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dlg.setContentView(R.layout.custom_dialog);
        ((TextView) dlg.findViewById(R.id.Wait_Tv)).setText(msg);
        dlg.setCancelable(false);
        dlg.show();
        return dlg;
    }

    public static boolean isOnline(Context ctx) {
        ConnectivityManager cm = (ConnectivityManager) ctx.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo netInfo = cm.getActiveNetworkInfo();
        return netInfo != null && netInfo.isConnected() && netInfo.isAvailable();
    }

    /**
     * Latest known fix of the phone as {lat, lng}: the newest of the location providers' last
     * fixes, else the position the timers last stored.
     */
    public static double[] GetlastPosition(Context ctx) {
        Location best = null;
        try {
            LocationManager lm = (LocationManager) ctx.getSystemService(Context.LOCATION_SERVICE);
            for (String provider : lm.getProviders(true)) {
                Location l = lm.getLastKnownLocation(provider);
                if (l != null && (best == null || l.getTime() > best.getTime()))
                    best = l;
            }
        } catch (SecurityException e) {
            PLog.e("GetlastPosition", e.getMessage());
        }
        if (best == null)
            return new double[]{GblPref.LATITUDINE, GblPref.LONGITUDINE};
        return new double[]{best.getLatitude(), best.getLongitude()};
    }

    /**
     * Saves the current position as the parked bike's ("FINDMYBIKE_LAT"/"FINDMYBIKE_LONG"), when
     * find-my-bike is on.
     */
    public static void SavelastPosition2(Context ctx) {
        if (!GblPref.FINDMYBIKE)
            return;
        GblPref.FINDMYBIKE_LAT = GblPref.LATITUDINE;
        GblPref.FINDMYBIKE_LON = GblPref.LONGITUDINE;
        SharedPreferences p = GblPref.preferences != null ? GblPref.preferences
                : PreferenceManager.getDefaultSharedPreferences(ctx);
        p.edit().putString("FINDMYBIKE_LAT", String.valueOf(GblPref.FINDMYBIKE_LAT))
                .putString("FINDMYBIKE_LONG", String.valueOf(GblPref.FINDMYBIKE_LON))
                .commit();
    }

    /**
     * Time of day as "HH-mm-ss" (8 characters, usable in file names).
     */
    public static String GetTimeNow() {
        return new SimpleDateFormat("HH-mm-ss", Locale.US).format(new Date());
    }

    public static boolean isSdPresent() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * v with the given decimals and '.' as decimal mark, whatever the phone's language.
     */
    public static String round(double v, int decimals) {
        return String.format(Locale.US, "%." + decimals + "f", v);
    }

    /**
     * Appends a debug line to PMPiaggio_log/debug_log.txt on external storage.
     */
    public static void appendLogLine(String line) {
        if (!isSdPresent())
            return;
        File dir = new File(Environment.getExternalStorageDirectory(), "PMPiaggio_log");
        dir.mkdirs();
        try {
            FileWriter w = new FileWriter(new File(dir, "debug_log.txt"), true);
            w.write(line + "\r\n");
            w.close();
        } catch (IOException e) {
            PLog.e("appendLogLine", e.getMessage());
        }
    }
}
