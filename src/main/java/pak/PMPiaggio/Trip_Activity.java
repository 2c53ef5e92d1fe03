/*
 * Shows the running trip summary (distance, top and mean speed, mean consumption, lean angle) and
 * lets the user reset it or open the log files. onCreate starts a Timer that every 3 seconds runs
 * TimerMethodCount on a background thread; it copies values from GblPref into the volatile fields
 * and posts Timer_TickStart, which formats them on the UI thread. Every navigation handler and
 * onDestroy cancel that timer so no tick fires after the screen is gone.
 */
package pak.PMPiaggio;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Location;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Environment;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.File;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

import pak.Functions.Filters;
import pak.PMPiaggio.v2.BaseActivity;
import pak.PMPiaggio.v2.LogManagerActivity;
import pak.Utils.Utils;

public class Trip_Activity extends BaseActivity
{
    /**
     * Static handle to the most recently created instance, assigned in onCreate.
     */
    public static Trip_Activity mCtx;

    Timer                                      TimerCount;
    File                                       sdCardRoot;
    File                                       logDir;
    /**
     * Volatile because the timer thread writes these and the UI-thread runnable reads them.
     */
    volatile double                            Dist   = 0, Vmax = 0, Vmed = 0, CsMed = 0, angle = 0;
    /**
     * Runs on the UI thread through runOnUiThread. It looks up the views again on each tick and
     * converts local copies of the fields, so the shared values always stay metric.
     */
    private Runnable Timer_TickStart = new Runnable() {

            public void run() {

                TextView tvdist   = (TextView)Trip_Activity.this.findViewById(R.id.TrpDistnmb);
                TextView tvVMax   = (TextView)Trip_Activity.this.findViewById(R.id.TrpMaxVelnmb);
                TextView tvVMed   = (TextView)Trip_Activity.this.findViewById(R.id.TrpVelMdnmb);
                TextView tvCMed   = (TextView)Trip_Activity.this.findViewById(R.id.TrpConsMdnmb);
                TextView tvAngle  = (TextView)Trip_Activity.this.findViewById(R.id.TrpAngPiegNmb);

                TextView tvMmisDist  = (TextView)Trip_Activity.this.findViewById(R.id.TrpDistUm);
                TextView tvMmisVM    = (TextView)Trip_Activity.this.findViewById(R.id.TrpMaxVelUm);
                TextView tvMmisVMed  = (TextView)Trip_Activity.this.findViewById(R.id.TrpVelMdUm);
                TextView tvMmisCMed  = (TextView)Trip_Activity.this.findViewById(R.id.TrpConsMdUm);

                double Distnw = Dist, Vmaxnw = Vmax, Vmednw = Vmed, CsMednw = CsMed;

                // Imperial mode divides by 1.61 km per mile, e.g. 100 km shows as 62.1 mi.
                // Consumption is scaled by 2.3521, the km/l to US mpg factor, so 20 km/l becomes
                // 47.0 mpg.
                if(GblPref.UNITMEASURE)
                {
                    Distnw  = Dist / 1.61;
                    Vmaxnw  = Vmax / 1.61;
                    Vmednw  = Vmed / 1.61;
                    CsMednw = CsMed * 2.3521;

                    //Metto l'unità di misure in miglia
                    tvMmisDist.setText("mi");
                    tvMmisVM.setText("mph");
                    tvMmisVMed.setText("mph");
                    tvMmisCMed.setText("mpg");
                }
                else
                {
                    //Metto l'unità di misure in chilometri
                    tvMmisDist.setText("Km");
                    tvMmisVM.setText("Km/h");
                    tvMmisVMed.setText("Km/h");
                    tvMmisCMed.setText("Km/l");
                }

                Log.d("TAG", "tvVMax value: " + Vmaxnw);

                // Locale.US forces a dot as the decimal separator whatever the device locale;
                // values are rounded to one decimal.
                tvdist.setText(String.format(Locale.US, "%.1f", Distnw));
                tvVMax.setText(String.format(Locale.US, "%.1f", Vmaxnw));
                tvVMed.setText(String.format(Locale.US, "%.1f", Vmednw));
                tvCMed.setText(String.format(Locale.US, "%.1f", CsMednw));
                tvAngle.setText(String.format(Locale.US, "%.1f", angle));
            }
        };

    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        mCtx = this;
        setContentView(R.layout.ly_trip);
        // For this vehicle code only, the default trip logo is swapped for a grey alternative.
        if (GblPref.vehicleSelected == 3500)
        {
            ImageView view = (ImageView) findViewById(R.id.logo_trip);
            view.setImageResource(R.drawable.vespa_logo_grigio);
        }

        sdCardRoot = Environment.getExternalStorageDirectory();
        logDir = new File(sdCardRoot, "PMPiaggio_log");

        Button logMgrButton = (Button) findViewById(R.id.file_manager);
        logMgrButton.setOnClickListener(new Button.OnClickListener() {
            public void onClick(View v) {
                // File.listFiles returns null when the folder does not exist or is not a
                // directory, so that case shows the alert. An empty but existing folder still
                // opens the log manager.
                if ((logDir != null) && (logDir.listFiles() != null)) {
                    Intent LogManagerIntent = new Intent(getApplicationContext(), LogManagerActivity.class);
                    startActivity(LogManagerIntent);
                }
                else if ((logDir != null) && (logDir.listFiles() == null)) {
                    AlertDialog.Builder alertDialog = new AlertDialog.Builder(Trip_Activity.this);
                    alertDialog.setTitle(R.string.LogManagerActivity_alert_title);
                    alertDialog.setMessage(R.string.LogManagerActivity_alert_message)
                           .setPositiveButton(R.string.LogManagerActivity_alert_ok, new DialogInterface.OnClickListener() {
                               @Override
                               public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                               }
                            });
                    alertDialog.create();
                    alertDialog.show();
                }
            }
        });

            /* Qui collego il thread al timer chiamato ogni 3 secondi */
            GblPref.ACTIVITY_CALLER = 3;

            TimerCount = new Timer();
            // Zero delay makes the first refresh run immediately, then every 3000 ms on the
            // Timer's own thread.
            TimerCount.schedule(new TimerTask() 
                                    {
                                        @Override
                                        public void run() 
                                        {
                                            TimerMethodCount();
                                        }
                                    }, 0, 3000);
    }

    @Override protected void onDestroy()
    {
        super.onDestroy();
        // Stops the refresh ticks before the views are torn down; calling cancel again after a
        // navigation handler already did has no effect.
        TimerCount.cancel();

        GblPref.Tmr.StopTimer_log();

        unbindDrawables(findViewById(R.id.Top_lay));
        System.gc();
    }

    /**
     * Walks the view tree depth-first, detaching each background drawable's callback. It recurses
     * into the children before removeAllViews, so every nested view is reached first.
     */
    private void unbindDrawables(View view)
    {
        if (view.getBackground() != null)
        {
            view.getBackground().setCallback(null);
        }
        if (view instanceof ViewGroup)
        {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
            {
                unbindDrawables(((ViewGroup) view).getChildAt(i));
            }
            ((ViewGroup) view).removeAllViews();
        }
    }

    /**
     * Runs on the Timer thread, so it only copies data and hands the UI work to Timer_TickStart.
     */
    private void TimerMethodCount()
    {
        double distance = GblPref.datiUtenteCorrenti[0];
        double vMax = GblPref.datiUtenteCorrenti[1];
        double vMed = GblPref.datiUtenteCorrenti[2];
        // Read before the NaN guard below, so the debug log can still print NaN for this value.
        double cMed = GblPref.Bd.Filter.fuelConsumption_lh_medio;

        Log.d("TAG","DATI UTENTE "+ distance + " " + vMax + " " + vMed + " " + cMed + " " + GblPref.datiUtenteCorrenti[9]);

        // Replaces NaN on the shared filter with a small positive value before it is copied into
        // CsMed, so the screen never shows NaN.
        if (Double.isNaN(GblPref.Bd.Filter.fuelConsumption_lh_medio))
            GblPref.Bd.Filter.fuelConsumption_lh_medio = 0.0001;

        Dist   = GblPref.datiUtenteCorrenti[0];
        Vmax   = GblPref.datiUtenteCorrenti[1];
        Vmed   = GblPref.datiUtenteCorrenti[2];
        CsMed  = GblPref.Bd.Filter.fuelConsumption_lh_medio;
        // Index 9 of the shared array supplies the lean angle shown in the angle field.
        angle  = GblPref.datiUtenteCorrenti[9];

        runOnUiThread(Timer_TickStart);
    }

    /**
     * Does nothing unless GblPref.ENABLE is set. Otherwise it clears the in-memory trip data, the
     * filter totals and the stored preferences, then writes 0.0 straight into the views without
     * waiting for the next tick.
     */
    public void Clickreset(View v)
    {
        TextView tvdist   = (TextView)Trip_Activity.this.findViewById(R.id.TrpDistnmb);
        TextView tvVMax   = (TextView)Trip_Activity.this.findViewById(R.id.TrpMaxVelnmb);
        TextView tvVMed   = (TextView)Trip_Activity.this.findViewById(R.id.TrpVelMdnmb);
        TextView tvCMed   = (TextView)Trip_Activity.this.findViewById(R.id.TrpConsMdnmb);
        TextView tvAngle  = (TextView)Trip_Activity.this.findViewById(R.id.TrpAngPiegNmb);

        if(GblPref.ENABLE)
        {
                // Clears indices 0 through 9. Indices 11 to 14 are left untouched and are saved
                // below with their current values.
                for(int i=0; i<=9; i++) GblPref.datiUtenteCorrenti[i]=0.0;

                GblPref.datiUtenteCorrenti[0]=0.0;
                GblPref.datiUtenteCorrenti[1]=0.0;
                GblPref.datiUtenteCorrenti[2]=0.0;
                // Index 3 is set to 0.0001 rather than zero, matching the value written for the
                // fuel total.
                GblPref.datiUtenteCorrenti[3]=0.0001;
                GblPref.datiUtenteCorrenti[9]=0.0;

                GblPref.Bd.Filter.distanzaTotale=0.0;
                GblPref.Bd.Filter.speed_max=0.0;
                GblPref.Bd.Filter.speed_media=0.0;
                GblPref.Bd.Filter.fuelConsumption_lh_medio=0.0;
                // The fuel total restarts at 0.0001 instead of zero, and the same value is stored
                // under FUELCONSTOT below.
                GblPref.Bd.Filter.fuelConsumption_lh_total=0.0001;
                GblPref.Bd.Filter.deltaInitTimeTotal=0.0;
                GblPref.Bd.Filter.fuel_level_filter=0.0;
                GblPref.Bd.Filter.slip_warning_mean=0.0;
                GblPref.Bd.Filter.rollio_max=0.0;

                if(GblPref.Bd.Filter!=null)
                    GblPref.SetPreferences(false, "TOTALDIST", String.valueOf(0), "Double");

                GblPref.SetPreferences(false, "SPEEDMAX", String.valueOf(0), "Double");
                GblPref.SetPreferences(false, "SPEEDMEDIA", String.valueOf(0), "Double");
                GblPref.SetPreferences(false, "FUELCONSTOT", String.valueOf(0.0001), "Double");
                GblPref.SetPreferences(false, "DELTATIMETOT", String.valueOf(0), "Double");
                GblPref.SetPreferences(false, "ROLLIOMAX", String.valueOf(0), "Double");
                GblPref.SetPreferences(false, "SVEGSX", String.valueOf((int) GblPref.datiUtenteCorrenti[11]), "Int");
                GblPref.SetPreferences(false, "SVEGDX", String.valueOf((int) GblPref.datiUtenteCorrenti[12]), "Int");
                GblPref.SetPreferences(false, "SVEPSX", String.valueOf((int) GblPref.datiUtenteCorrenti[13]), "Int");
                GblPref.SetPreferences(false, "SVEPDX", String.valueOf((int) GblPref.datiUtenteCorrenti[14]), "Int");

                // Runs after the fields above are cleared, so the zeroed filter state is what gets
                // stored.
                GblPref.Bd.Filter.saveDataInDefaults();

                tvdist.setText("0.0");
                tvVMax.setText("0.0");
                tvVMed.setText("0.0");
                tvCMed.setText("0.0");
                tvAngle.setText("0.0");
        }
    }

    /**
     * Cancels the refresh timer before switching to the menu screen and finishing, so no tick
     * posts to a finished activity; any exception is passed to Utils.SetError.
     */
    public void ClickMain(View v)
    {
        try
        {
            if(GblPref.ENABLE)
            {
                TimerCount.cancel();

                Intent i=new Intent();
                i.setClass(this,Menu_Activity.class);
                startActivity(i);
                finish();
            }
        }
        catch (Exception e)
        {
            Utils.SetError(e.getMessage(), this);
        }
    }

    /**
     * Returns true only when there is an active network that reports both connected and available.
     * It returns false when there is no network or when an exception occurs, after passing the
     * error to Utils.SetError.
     */
    public boolean isOnline()
    {
        try
        {
            ConnectivityManager cm = (ConnectivityManager)getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo netInfo = cm.getActiveNetworkInfo();
            if (netInfo != null && netInfo.isConnected())
            {
                return netInfo.isAvailable();
            }
        }
        catch (Exception e)
        {
            Utils.SetError(e.getMessage(), this);
        }
        return false;
    }

    /**
     * When enabled it only stops the refresh timer and stays on this screen, so the shown values
     * stop updating.
     */
    public void ClickMenuBarsx(View v)
    {
        try
        {
            if(GblPref.ENABLE)
            {
                TimerCount.cancel();
            }
        }
        catch (Exception e)
        {
            Utils.SetError(e.getMessage(), this);
        }
    }

    /**
     * Same sequence as ClickMain, but it opens StatoEng_Activity.
     */
    public void ClickMenuBardx(View v)
    {
        try
        {
            if(GblPref.ENABLE)
            {
                TimerCount.cancel();

                Intent i=new Intent();
                i.setClass(this ,StatoEng_Activity.class);
                startActivity(i);
                finish();
            }
        }
        catch (Exception e)
        {
            Utils.SetError(e.getMessage(), this);
        }
    }

    /**
     * Location updates are ignored on this screen.
     */
    @Override
    public void onLocationChanged(Location location) {

    }

    @Override
    public void onConnectionSuspended(int cause) {

    }

    /**
     * Returns the same layout that onCreate passes to setContentView.
     */
    @Override
    protected int getContentView() {
        return R.layout.ly_trip;
    }
}
