/*
 * Acts as the hub screen. On creation it either polls shared connection state on a timer and then
 * moves to the dashboard, or goes there straight away. It also routes button taps to the trip,
 * engine status, preferences, credits and manual screens. Polling runs every 50 ms on a
 * java.util.Timer thread and shares state with other screens through GblPref statics
 * (CONNECTEDMODE, countext, ERRKO, dlg). A timeout opens FinActivity with request 21, after which
 * onActivityResult may open Gas_Activity, and result code 12 is passed up as an exit signal.
 */
package pak.PMPiaggio;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.res.AssetManager;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.content.FileProvider;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.TextView;

import com.bugsnag.android.Bugsnag;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Timer;
import java.util.TimerTask;

import pak.PMPiaggio.v2.DashboardActivity;
import pak.Utils.Utils;

public class Menu_Activity extends Activity {

    //ELEMENTI PRIVATI
    private Timer TimerConnected;
    /**
     * Cleared on the first window focus; it is private and nothing else in this class reads it.
     */
    private boolean FIRST = true;


    //ELEMENTI PUBBLICI
    public static Menu_Activity mCtx;


    /**
     * Runs on the UI thread, posted from the polling thread or called from onCreate. It closes the
     * shared loading dialog if one is shown, then starts the dashboard and finishes the menu,
     * unless DashActive says a dashboard already exists; in that case the menu stays open.
     */
    private Runnable RunnableCon = new Runnable() {
        @Override
        public void run() {
            if (GblPref.dlg != null)
                GblPref.dlg.dismiss();

            if( !GblPref.DashActive ) {
                Intent i = new Intent();
                i.setClass(Menu_Activity.this, DashboardActivity.class);
                Menu_Activity.this.startActivity(i);
                Menu_Activity.this.finish();

            }
        }
    };


    // onCreate della attivity per la creazione della activity
    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Crash reporting is registered before super.onCreate and the rest of the setup.
        Bugsnag.register(this, "YOUR_BUGSNAG_API_KEY");
        mCtx = this;
        super.onCreate(savedInstanceState);
        // Window features must be requested before content is added, so this has to precede
        // setContentView or Android throws.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN ,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);

        PLog.d("MENU", "MENUACTIVITY");
        setContentView(R.layout.activity_menu);
        // ACTIVITY_CALLER records which entry point ran last: 2 here, 200 for the app manual and
        // 70 for the vehicle manual.
        GblPref.ACTIVITY_CALLER = 2;

        Log.i("SHERR", GblPref.CONNECTEDMODE+ " && " + GblPref.NOTERR+ "&& " + !GblPref.ERRKO );
        // Polling starts only in connected mode with no error flagged. If CONNECTEDMODE is true
        // but NOTERR is false or ERRKO is set, neither branch acts and the menu simply stays up.
        if( GblPref.CONNECTEDMODE && GblPref.NOTERR  && !GblPref.ERRKO ) {
            GblPref.dlg = Utils.ShowDlg(Utils.Lang( R.string.LOAD, this ), this);
            // The first tick fires at once and later ticks repeat every 50 ms, all on the timer's
            // own thread rather than the UI thread.
            TimerConnected = new Timer();
            //Determina il timeout per la connessione con il veicolo
            TimerConnected.schedule(new TimerTask() {
                @Override
                public void run() {
                    TimerConMethod();
                }
            }, 0, 50);
        }
        else {
            if( !GblPref.CONNECTEDMODE ) {
                // TimerConnected is still null on a fresh onCreate, so the cancel is skipped.
                // runOnUiThread executes the runnable immediately because onCreate already runs on
                // the UI thread.
                if (TimerConnected != null)
                    TimerConnected.cancel();
                runOnUiThread(RunnableCon);
            }
        }
    }


    /**
     * Timer di connessione al veicolo
     */
    private void TimerConMethod() {
        // Starting from 0, ticks 1 to 501 each add one to the counter, and tick 502 sees 501 > 500
        // and times out. That is about 25 seconds at 50 ms per tick, counted on a static shared by
        // every menu instance.
        if( GblPref.countext > 500 ) {
            Log.i("TIMER", "TIMEOUT");
            TimerConnected.cancel();
            GblPref.ERRKO = true;
            // The counter is reset only on timeout; otherwise the count reached by an earlier poll
            // carries over into the next one.
            GblPref.countext = 0;
            StartErrorIntent("Connection Timeout.\n");
        }

        // Checked on every tick, including the timeout tick. When CONNECTEDMODE turns false the
        // timer is cancelled and RunnableCon is posted to the UI thread; on every other tick the
        // shared counter grows by one.
        if( !GblPref.CONNECTEDMODE ) {
            Log.i( "TIMER", "CONNECTED" );
            TimerConnected.cancel();
            runOnUiThread(RunnableCon);
        }
        else {
            GblPref.countext++;
        }
    }


    /**
     * Request code 21 is matched in onActivityResult, which opens Gas_Activity when the device is
     * online, unless the error screen was closed (12).
     */
    private void StartErrorIntent(String s) {
        Intent intent = new Intent();
        intent.putExtra("ERR", s);
        intent.putExtra("TIPO", 1 );
        intent.setClass(this, FinActivity.class);
        startActivityForResult( intent, 21 );
    }

    @Override
    public void onWindowFocusChanged( boolean hasFocus ) {
        super.onWindowFocusChanged(hasFocus);
        if( FIRST )
            FIRST = false;

        // Set on every focus change, whether focus is gained or lost, not only the first.
        GblPref.STARTATA = true;

        if( GblPref._debug )
            GblPref.Tmr.Start_TestKDTC();
    }



    @Override
    protected void onResume( ) {
        super.onResume();

        // Lets another screen set GblPref.close so the menu closes itself the next time it comes
        // to the foreground.
        if( GblPref.close ) {
            this.finish();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Connection polling ends with the menu, so no tick starts a screen from a destroyed menu.
        if (TimerConnected != null)
            TimerConnected.cancel();
        unbindDrawables(findViewById( R.id.splash_root ));
        // Only a request; the runtime may ignore it.
        System.gc();
    }

    /**
     * The same detach walk as in Manual_Activity: each background callback is cleared and each
     * group is emptied after its children are visited.
     */
    private void unbindDrawables(View view) {
        if (view.getBackground() != null) {
            view.getBackground().setCallback(null);
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                unbindDrawables(((ViewGroup) view).getChildAt(i));
            }
            ((ViewGroup) view).removeAllViews();
        }
    }


    public void exit( View v ) {
        try {
            // 12 is the exit code. onActivityResult passes it up again for request 12, and for
            // request 21 it prevents Gas_Activity from being opened.
            setResult(12);
            finish();
        }
        catch (Exception e) {
            // If finishing throws, the process is ended outright.
            finish();
            System.runFinalization();
            System.exit(0);
        }
    }



    public void Credits( View v ) {
        try{
            Intent intent = new Intent();
            intent.setClass( this, Legal_note_Act.class );
            // onActivityResult matches only request codes 12 and 21, so the result of this request
            // 100, and of request 10 below, is ignored.
            startActivityForResult( intent, 100 );
        }
        catch (Exception e) {PLog.i("ERROR", e.getMessage());}
    }




    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Request 12 is the code used to start Gas_Activity further down. On its return the exit
        // result is handed to whoever started the menu, errorMessage becomes EXIT, and the menu
        // finishes.
        if( requestCode==12 ) {
            setResult(12);
            GblPref.errorMessage = "EXIT";
            finish();
        }
        else if( requestCode==21 && resultCode!=12 ) {
            // When offline, nothing happens and the menu stays open. When online, elements 0 and 1
            // from Utils.GetlastPosition are sent as the LAT and LNG strings with WARN set to
            // true, and the menu finishes straight after starting Gas_Activity.
            if ((Utils.isOnline(this))) {
                double[] res = Utils.GetlastPosition(this);
                Intent i = new Intent();
                i.putExtra("LAT", String.valueOf(res[0]));
                i.putExtra("LNG", String.valueOf(res[1]));
                i.putExtra("WARN", true);
                i.setClass(this, Gas_Activity.class);
                startActivityForResult(i, 12);
                finish();
            }
        }
    }


    /**
     * Opens the app manual rather than a vehicle manual, and records caller code 200 before the
     * copy.
     */
    public void ClickMenuBardx( View v ) {
        try{
            // GblPref.ENABLE gates this button and the navigation buttons; while it is false, taps
            // do nothing.
            if( GblPref.ENABLE ) {
                GblPref.ACTIVITY_CALLER = 200;
                OpenPDF(true);
            }
        }
        catch (Exception e) { Utils.SetError(e.getMessage(),this);  }
    }

    public void ClickMenuBarsx( View v ) {
        try{
            Intent i = new Intent();
            i.setClass( this, Pref_Activity.class );
            startActivityForResult( i, 10 );
        }

        catch (Exception e) { Utils.SetError(e.getMessage(),this);  }
    }

    public void ClickBtNav( View v ) {
        try {
            if (GblPref.ENABLE) {
                // The button's tag selects the action, from 1 to 5. A non-numeric tag throws
                // NumberFormatException, which the outer catch reports through Utils.SetError.
                int n = Integer.valueOf(((ImageButton) v).getTag().toString());
                Intent i = new Intent();
                switch (n) {
                    case 1://ClickMain
                        // When a dashboard is already active, the menu finishes without starting a
                        // second one.
                        if (!GblPref.DashActive) {
                            i.setClass(this, DashboardActivity.class);
                            startActivity(i);
                        }
                        finish();
                        break;

                    case 2://ClickDownload
                        if (!Utils.isOnline(this)) {
                            Utils.SetError(Utils.Lang(R.string.lb_err_connection, this), this);
                            break;
                        }
                        break;

                    case 3://ClickTrip
                            i.setClass(this, Trip_Activity.class);
                            startActivity(i);
                            finish();
                        break;


                    case 4://ClickStat
                        i.setClass(this, StatoEng_Activity.class);
                        startActivity(i);
                        finish();
                        break;

                    case 5://ClickMan
                        GblPref.ACTIVITY_CALLER = 70;
                        OpenPDF(false);
                        break;

                }
            }

        }
        catch (Exception e) {Utils.SetError(e.getMessage().toString(), this);}
    }


    /**
     * isActivity true picks the app manual, and false picks the vehicle manual for
     * GblPref.vehicleSelected. Each call copies the asset again over any earlier copy, then asks
     * an external app to view it. Every failure before the viewer launch ends in the outer catch,
     * which logs only through PLog.i.
     */
    public void OpenPDF(boolean isActivity) {
        try {
            AssetManager assetManager = getAssets();
            InputStream in = null;
            OutputStream out = null;
            File outFile;
            Uri p;

            // Vehicle codes map to asset names, and some codes share a file: 41 and 42, 2000 and
            // 2100, 1000 and 1001, 921 and 922. For example, code 3500 copies vespa_Sport.pdf to
            // getFilesDir()/vespa_Sport.pdf.
            if (!isActivity) {
                switch (GblPref.vehicleSelected) {
                    case 11:
                        outFile = new File(getFilesDir(), "x10_125.pdf");
                        in = assetManager.open("x10_125.pdf");
                        p = Uri.parse("file://" + getFilesDir() + "/x10_125.pdf");
                        break;
                    case 12:
                        outFile = new File(getFilesDir(), "x10_125_ABSASR.pdf");
                        in = assetManager.open("x10_125_ABSASR.pdf");
                        p = Uri.parse("file://" + getFilesDir() + "/x10_125_ABSASR.pdf");
                        break;
                    case 31:
                        outFile = new File(getFilesDir(), "x10_350.pdf");
                        in = assetManager.open("x10_350.pdf");
                        p = Uri.parse("file://" + getFilesDir() + "/x10_350.pdf");
                        break;
                    case 32:
                        outFile = new File(getFilesDir(), "x10_350_ABSASR.pdf");
                        in = assetManager.open("x10_350_ABSASR.pdf");
                        p = Uri.parse("file://" + getFilesDir() + "/x10_350_ABSASR.pdf");
                        break;
                    case 41:
                        outFile = new File(getFilesDir(), "x10_500_ABSASR.pdf");
                        in = assetManager.open("x10_500_ABSASR.pdf");
                        p = Uri.parse("file://" + getFilesDir() + "/x10_500_ABSASR.pdf");
                        break;
                    case 42:
                        outFile = new File(getFilesDir(), "x10_500_ABSASR.pdf");
                        in = assetManager.open("x10_500_ABSASR.pdf");
                        p = Uri.parse("file://" + getFilesDir() + "/x10_500_ABSASR.pdf");
                        break;
                    case 311:
                        outFile = new File(getFilesDir(), "mp3_300.pdf");
                        in = assetManager.open("mp3_300.pdf");
                        p = Uri.parse("file://" + getFilesDir() + "/mp3_300.pdf");
                        break;
                    case 1100:
                        outFile = new File(getFilesDir(), "mp3_300abs.pdf");
                        in = assetManager.open("mp3_300abs.pdf");
                        p = Uri.parse("file://" + getFilesDir() + "/mp3_300abs.pdf");
                        break;
                    case 911:
                        outFile = new File(getFilesDir(), "GTS_125_ABSASR.pdf");
                        in = assetManager.open("GTS_125_ABSASR.pdf");
                        p = Uri.parse("file://" + getFilesDir() + "/GTS_125_ABSASR.pdf");
                        break;
                    case 912:
                        outFile = new File(getFilesDir(), "GTS_300_ABSASR.pdf");
                        in = assetManager.open("GTS_300_ABSASR.pdf");
                        p = Uri.parse("file://" + getFilesDir() + "/GTS_300_ABSASR.pdf");
                        break;
                    case 2000:
                    case 2100:
                        outFile = new File(getFilesDir(), "medley.pdf");
                        in = assetManager.open("medley.pdf");
                        p = Uri.parse("file://" + getFilesDir() + "/medley.pdf");
                        break;
                    case 1000:
                    case 1001:
                        outFile = new File(getFilesDir(), "liberty.pdf");
                        in = assetManager.open("liberty.pdf");
                        p = Uri.parse("file://" + getFilesDir() + "/liberty.pdf");
                        break;
                    case 3000:
                        outFile = new File(getFilesDir(), "vespa_300_E4_ita_en.pdf");
                        in = assetManager.open("vespa_300_E4_ita_en.pdf");
                        p = Uri.parse("file://" + getFilesDir() + "/vespa_300_E4_ita_en.pdf");
                        break;
                    case 3100:
                        outFile = new File(getFilesDir(), "mp3_300_E4_ita_eng.pdf");
                        in = assetManager.open("mp3_300_E4_ita_eng.pdf");
                        p = Uri.parse("file://" + getFilesDir() + "/mp3_300_E4_ita_eng.pdf");
                        break;
                    case 3200:
                        outFile = new File(getFilesDir(), "mp3_500_E4_ita_eng.pdf");
                        in = assetManager.open("mp3_500_E4_ita_eng.pdf");
                        p = Uri.parse("file://" + getFilesDir() + "/mp3_500_E4_ita_eng.pdf");
                        break;
                    case 3300:
                        outFile = new File(getFilesDir(), "Bevery300_ita_eng.pdf");
                        in = assetManager.open("Bevery300_ita_eng.pdf");
                        p = Uri.parse("file://" + getFilesDir() + "/Bevery300_ita_eng.pdf");
                        break;
                    case 3400:
                        outFile = new File(getFilesDir(), "Bevery350_ita_eng.pdf");
                        in = assetManager.open("Bevery350_ita_eng.pdf");
                        p = Uri.parse("file://" + getFilesDir() + "/Bevery350_ita_eng.pdf");
                        break;
                    case 3500:
                        outFile = new File(getFilesDir(), "vespa_Sport.pdf");
                        in = assetManager.open("vespa_Sport.pdf");
                        p = Uri.parse("file://" + getFilesDir() + "/vespa_Sport.pdf");
                        break;
                    case 511:
                        outFile = new File(getFilesDir(), "mp3_500.pdf");
                        in = assetManager.open("mp3_500.pdf");
                        p = Uri.parse("file://" + getFilesDir() + "/mp3_500.pdf");
                        break;
                    case 512:
                        outFile = new File(getFilesDir(), "MP3_500_ABSASR.pdf");
                        in = assetManager.open("MP3_500_ABSASR.pdf");
                        p = Uri.parse("file://" + getFilesDir() + "/MP3_500_ABSASR.pdf");
                        break;
                    case 921:
                    case 922:
                        outFile = new File(getFilesDir(), "vespa_946_itaeng.pdf");
                        in = assetManager.open("vespa_946_itaeng.pdf");
                        p = Uri.parse("file://" + getFilesDir() + "/vespa_946_itaeng.pdf");
                        break;

                    // An unlisted code leaves outFile null, so outFile.getName() below throws
                    // NullPointerException. The outer catch logs it through PLog.i, which writes
                    // nothing, and no viewer opens.
                    default:
                        outFile = null;
                        p = null;
                        break;
                }
            } else {
                // The language of the app manual follows the main_men label: text containing
                // Princip selects the Italian file, and any other text selects the English one.
                String s = ((TextView) findViewById(R.id.main_men)).getText().toString();
                if (s.contains("Princip")) {
                    outFile = new File(getFilesDir(), "app_manual_it.pdf");
                    in = assetManager.open("app_manual_it.pdf");
                    p = Uri.parse("file://" + getFilesDir() + "/app_manual_it.pdf");
                } else {
                    outFile = new File(getFilesDir(), "app_manual_en.pdf");
                    in = assetManager.open("app_manual_en.pdf");
                    p = Uri.parse("file://" + getFilesDir() + "/app_manual_en.pdf");
                }
            }

            // MODE_PRIVATE replaces any existing file of that name, and only the bare name is
            // used, so the copy lands directly in getFilesDir(). The streams are closed only on
            // success; an exception jumps straight to the outer catch.
            out = openFileOutput(outFile.getName(), Context.MODE_PRIVATE);
            copyFile(in, out);
            in.close();
            out.flush();
            out.close();

            Intent intent = new Intent(Intent.ACTION_VIEW); // start a new intent and setting the action for opening pdf file
            // Only the path of p is used. It equals outFile's path, and FileProvider turns it into
            // a content URI under the pak.PMPiaggio authority.
            intent.setDataAndType(FileProvider.getUriForFile(this, "pak.PMPiaggio", new File(p.getPath())), "application/pdf");
            // setFlags replaces all existing flags, so it must run before addFlags; swapping the
            // two lines would drop the read permission grant.
            intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

            try {
                this.startActivity(intent);
            }
            catch (ActivityNotFoundException e) {
                // No installed app handles application/pdf, so the user sees the localized
                // lb_err_app message instead.
                PLog.d("Error",e.getMessage());
                Utils.SetError(Utils.Lang(R.string.lb_err_app, this), this);
            }
            catch (Exception e) {
                PLog.i("ERROR", e.getMessage());
            }

        }
        catch(Exception e) { PLog.i("ERROR", e.getMessage() ); }
    }

    // copia il contenuto dello stream di input nello stream di output
    private void copyFile(InputStream in, OutputStream out) throws IOException {
        // Reads until -1 and writes only the count read, so the final partial chunk is not padded.
        // Both streams are left open for the caller to flush and close.
        byte[] buffer = new byte[1024];
        int read;
        while((read = in.read(buffer)) != -1) {
            out.write(buffer, 0, read);
        }
    }

}
