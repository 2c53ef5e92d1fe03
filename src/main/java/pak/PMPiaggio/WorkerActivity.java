/*
 * Runs the start-up screen of the app and wires the shared GblPref state: onCreate makes the
 * window fullscreen, registers accelerometer and gyroscope listeners and calls Starting, which
 * builds the shared helpers, starts a 700 ms end-watch timer, then either opens Motorize_Activity
 * for preferences or goes on to pick a device. onActivityResult drives the next steps: a picked
 * device leads to Connect, a background reset task, Menu_Activity and a 500 ms timer that polls
 * the connection flag. The sensor listener publishes acceleration in g and gyro rates into GblPref
 * statics. The end-watch timer turns GblPref.AUTONOMIA_WARN or a non-empty GblPref.errorMessage
 * into a FinActivity screen or a shutdown.
 */
package pak.PMPiaggio;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import java.util.Timer;
import java.util.TimerTask;

import pak.Functions.CTimers;
import pak.Utils.GPSTracker;
import pak.Utils.Logger;
import pak.Utils.Utils;

/**
 * Most state lives in static fields here and in GblPref, so it is shared with other activities and
 * outlives a single instance within the same process.
 */
public class WorkerActivity extends Activity {

    /**
     * Obtained in onCreate, registered again in onResume, and unregistered in onDestroy and in
     * TimerGb_UI.
     */
    SensorManager sensorManager;

    /**
     * Set in Starting to the application context, so this static does not hold the activity
     * itself.
     */
    static Context ctx;

    GblPref Gpr;
    boolean usedIntent;
    /**
     * Connection dialog shown by Connect and dismissed by ExitThreadSetBlueDash once the
     * background reset ends.
     */
    private static Dialog dlg = null;
    /**
     * Created when Menu_Activity is opened in connected mode; each 500 ms tick runs TimerConMethod
     * until that method cancels it.
     */
    private Timer TimerConnected;
    TextView loading;

    /**
     * Static end-watch timer created by StartFinishTimer; cancelled by TimerGb_UI and onDestroy.
     */
    private static Timer Timer_End;

    private static final int REQUEST_CONNECT_DEVICE_INSECURE = 2;
    private static final float NS2S = 1.0f / 1000000000.0f;

    private static final float EPSILON = 0.00001f;

    /**
     * Request codes passed to startActivityForResult and matched in onActivityResult;
     * Menu_Activity (12) and FinActivity (21) use literal codes instead.
     */
    static final int PICK_DEVICE_REQUEST = 0;

    static final int PICK_SELECTED_SIGNALS = 1;


    static final int PICK_SELECTED_OBD = 2;

    static final int PICK_PASSKEY = 3;

    static final int PICK_GLOBAL_PREF = 4;

    String msg;
    Bundle savedBundle;

    /**
     * Buffers for sensor values; only mAcc and mGyro are filled, by copying the first three values
     * of each event.
     */
    static float[] mAcc = new float[3];
    static float[] gravity = new float[3];
    static float[] mGeoMags = new float[3];
    static float[] mRotationM = new float[16];
    static float[] mInclinationM = new float[16];
    static float[] mOrientation = new float[3];
    static float[] mGyro = new float[3];
    static String mAccelerometer[] = new String[3];
    static String mMagnetic[] = new String[3];
    static String mRotation[] = new String[16];
    static String mInclination[] = new String[16];
    static String mOrientationString[] = new String[3];
    static String mOldOreintationString[] = new String[3];

    static float axisX = 0;
    static float axisY = 0;
    static float axisZ = 0;
    private static float timestamp;
    private static final float[] deltaRotationVector = new float[4];

    static float compassVals;
    /**
     * Set by Exit; Starting skips device selection while it is true, and being static it holds for
     * later instances in the same process.
     */
    static boolean EXIT = false;
    static boolean hasGyro = false;
    static boolean hasMagnetic = false;

    /**
     * lowPass moves last toward current by 15% of the gap: last 0, current 10 gives 1.5.
     */
    final float ALPHA = 0.15f; // smoothing factor for lowPass; 1 means no filtering

    /**
     * Posted to the UI thread by TimerConMethod: if a loading dialog exists it is dismissed and
     * the menu opened; if the 45-tick limit set ERRKO, FinActivity shows the host error.
     */
    private Runnable RunnableCon = new Runnable() {
        @Override
        public void run() {


            if (GblPref.dlg != null) {
                GblPref.dlg.dismiss();
                Intent intent = new Intent();
                intent.setClass(WorkerActivity.this, Menu_Activity.class);
                startActivity(intent);
            }

            if (GblPref.ERRKO) {
                StartErrorIntent("Host not valid.\n");
            }
        }
    };

    /**
     * Opens FinActivity with the message and TIPO 1; StartAutIntent uses TIPO 2 for the same
     * screen.
     */
    private void StartErrorIntent(String er) {
        Intent intent = new Intent();
        intent.putExtra("ERR", er);
        intent.putExtra("TIPO", 1);
        intent.setClass(WorkerActivity.this, FinActivity.class);
        startActivity(intent);
    }

    @Override
    public void onPause() {
        super.onPause();
        try {
            PLog.i("HERE", "PAUSE");

        } catch (Exception e) {
            PLog.i("ERROR", e.getMessage());

        }
    }


    private SensorEventListener sensorEventListener = new SensorEventListener() {
        @Override
        public void onSensorChanged(SensorEvent sensorEvent) {
            // Locks on the anonymous listener object, so calls to this method run one at a time.
            synchronized (this) {
                try {
                    // Only gyroscope and accelerometer events go on; any other type, such as the
                    // magnetic field registered in onResume, returns here without publishing.
                    switch (sensorEvent.sensor.getType()) {
                        case Sensor.TYPE_GYROSCOPE:
                            hasGyro = true;
                            System.arraycopy(sensorEvent.values, 0, mGyro, 0, 3);
                            break;

                        case Sensor.TYPE_ACCELEROMETER:
                            System.arraycopy(sensorEvent.values, 0, mAcc, 0, 3);
                            break;
                        default:
                            return;
                    }


                    // acceleration expressed in g
                    float accX = (float) ((mAcc[0]) / 9.81);
                    float accY = (float) ((mAcc[1]) / 9.81);

                    // Until the first gyro event sets hasGyro, accelerometer events only log
                    // NOGYRO; after that every event of either type publishes the latest pair of
                    // readings.
                    if (hasGyro ) {
                        axisX = mGyro[0];
                        axisY = mGyro[1];
                        axisZ = mGyro[2];

                        if (mAcc != null  && hasGyro) {

                            // Only X and Z gyro rates and X and Y acceleration reach GblPref.
                            GblPref.accx = accX;
                            GblPref.accy = accY;
                            GblPref.gyrox = axisX;
                            GblPref.gyroz = axisZ;
                            GblPref.HasGyro = hasGyro;
                        }
                    } else{
                        PLog.i("Gyro", "NOGYRO");
                    }
                }catch (Exception e){
                    PLog.e("ERR",e.getMessage());
                }
            }
        }

        @Override
        public void onAccuracyChanged(Sensor sensor, int accuracy) {


        }

    };



    /**
     * Registers accelerometer, magnetic and gyroscope at the fastest rate; any exception in this
     * block is swallowed, and the resume log line still runs.
     */
    @Override
    public void onResume() {
        if (GblPref._debug) PLog.d("SampleApp", "resume");
        super.onResume();
        try {
            sensorManager.registerListener(sensorEventListener, sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER), SensorManager.SENSOR_DELAY_FASTEST);
            sensorManager.registerListener(sensorEventListener, sensorManager.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD), SensorManager.SENSOR_DELAY_FASTEST);
            sensorManager.registerListener(sensorEventListener, sensorManager.getDefaultSensor(Sensor.TYPE_GYROSCOPE), SensorManager.SENSOR_DELAY_FASTEST);


            PLog.i("RESU", String.valueOf(GblPref.NOTERR));
        } catch (Exception e) {

        }
        PLog.i("HERE", "RESUME");
    }


    @Override
    public void onRestart() {
        super.onRestart();

    }

    @Override
    public void onStop() {
        super.onStop();

    }


    /**
     * Order matters: preferences must be read before GblPref.Global is tested, and Bd, Lg and Tmr
     * must exist before timers or a device connection use them. With Global false,
     * Motorize_Activity returns as PICK_GLOBAL_PREF, which rereads preferences and then selects a
     * device.
     */
    public void Starting() {

        Gpr = new GblPref(this.getApplicationContext());
        Gpr.initializeFindMyBike();
        Gpr.ReadPreferences();
        ctx = this.getApplicationContext();

        GblPref.Bd = new BlueDashMethod(this);

        GblPref.Lg = new Logger(this);
        GblPref.Tmr = new CTimers(this);

        StartFinishTimer();

        GblPref.gps = new GPSTracker(this);
        if (GblPref._debug == true) {
            PLog.d("WORKERACTIVITY -> ONCREATE().", "ONCREATE().");
        }

            if (!GblPref.Global) {
                startActivityForResult(new Intent(getApplicationContext(), Motorize_Activity.class), PICK_GLOBAL_PREF);
            } else {
                PLog.i("RESUL", String.valueOf(WorkerActivity.EXIT));

                if (!WorkerActivity.EXIT) {

                    msg = selectDevice();
                    PLog.i("SELECT", "Create");
                }
            }

    }

    /**
     * Hands the address to Bd, sets connected mode, selects the dbc "ipiaggio", shows the
     * connection dialog and starts the background reset, whose end is handled by
     * ExitThreadSetBlueDash.
     */
    private void Connect(String device) {
        GblPref.Bd.deviceSelected(device);
        GblPref.CONNECTEDMODE = true;
        GblPref.selectedDbc = "ipiaggio";
        GblPref.Bd.dataManager_.selectDbc(GblPref.selectedDbc);
        dlg = Utils.ShowDlg(Utils.Lang(R.string.CONN, this), this);
        SetBlueDashThread(this);
    }

    /**
     * requestWindowFeature has to come before setContentView, or Android throws; any failure here
     * goes to Utils.SetError.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        try {
            requestWindowFeature(Window.FEATURE_NO_TITLE);
            this.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                    WindowManager.LayoutParams.FLAG_FULLSCREEN);

            getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

            setContentView(R.layout.activity_splash);


            // Zero keeps TimerGb_UI from killing the process unless another screen sets the caller
            // to 1 through 5.
            GblPref.ACTIVITY_CALLER = 0;
            sensorManager = (SensorManager) this.getSystemService(SENSOR_SERVICE);
            sensorManager.registerListener(sensorEventListener, sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER), SensorManager.SENSOR_DELAY_FASTEST);
            sensorManager.registerListener(sensorEventListener, sensorManager.getDefaultSensor(Sensor.TYPE_GYROSCOPE), SensorManager.SENSOR_DELAY_FASTEST);


            Starting();

        } catch (Exception ex) {
            Utils.SetError("Generr " + ex.getMessage(), this);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The timers and the sensor listener hold this activity: they end with it.
        if (Timer_End != null)
            Timer_End.cancel();
        if (TimerConnected != null)
            TimerConnected.cancel();
        if (sensorManager != null)
            sensorManager.unregisterListener(sensorEventListener);
        System.gc();
    }

    /**
     * Recursively clears each background's drawable callback, then removes a group's children
     * after they have been visited.
     */
    private void unbindDrawables(View view) {
        if (view.getBackground() != null)
            view.getBackground().setCallback(null);
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                unbindDrawables(((ViewGroup) view).getChildAt(i));
            ((ViewGroup) view).removeAllViews();
        }
    }

    /**
     * Returns an empty string when DeviceList (for PMP2 vehicles, codes from 3000: the PMP2 service
     * and the menu waiting for its data) was started, or the exception message if it could not be.
     */
    private String selectDevice() {
        try {
            usedIntent = true;
            if (GblPref.vehicleSelected >= 3000) {
                startService(new Intent(getApplicationContext(), Pmp2BackgroundService.class));
                GblPref.CONNECTEDMODE = true;
                // Request code 12 makes onActivityResult set errorMessage to "EXIT" when the menu
                // returns, which the end-watch timer turns into a shutdown.
                startActivityForResult(new Intent(getApplicationContext(), Menu_Activity.class), 12);
                return "";
            }
            startActivityForResult(new Intent(getApplicationContext(), DeviceList.class),
                    PICK_DEVICE_REQUEST);
            return "";
        } catch (Exception e) {
            return e.getMessage();
        }
    }

    /**
     * Marks the exit, stamps the final log time, clears keep-screen-on, and asks the Bluetooth
     * manager for its status when one exists.
     */
    private void Exit() {
        EXIT = true;
        GblPref.FROMEXIT = true;
        GblPref.STRING_FINAL_LOG = Utils.GetTimeNow();
        GblPref.NOINT = false;
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        if (GblPref.Bd.btManager_ != null)
            GblPref.Bd.btManager_.getSTATUS();

    }

    /**
     * Any exception in the branches below, including a null data intent on a successful device
     * pick, is passed to Utils.SetError.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        try {
            usedIntent = false;
            // Menu_Activity has returned: setting "EXIT" lets Timer_endMethod run TimerGb_UI
            // within about 700 ms.
            if (requestCode == 12) {
                GblPref.errorMessage = "EXIT";

            } else if (requestCode == PICK_GLOBAL_PREF) {
                Gpr.ReadPreferences();

                PLog.i("SELECT",selectDevice());

            } else if (requestCode == PICK_DEVICE_REQUEST) {
                // When DeviceList returns with a device to connect
                if (resultCode == Activity.RESULT_OK) {
                    // Timers start before Connect, so they are running while the background reset
                    // goes on.
                    GblPref.Tmr.StarTimers();
                    Connect(data.getStringExtra("address"));
                } else {
                    // No device chosen: with NOTERR set, the menu is still opened, without a
                    // connection.
                    GblPref.CONNECTEDMODE = false;
                    if (GblPref.NOTERR == true) {


                        GblPref.Tmr.StarTimers();
                        Intent intent = new Intent();
                        intent.setClass(WorkerActivity.this, Menu_Activity.class);

                        startActivityForResult(intent, 12);

                        if (GblPref.CONNECTEDMODE && GblPref.NOTERR && !GblPref.ERRKO) {
                            GblPref.dlg = Utils.ShowDlg(Utils.Lang(R.string.LOAD, this), this);

                            TimerConnected = new Timer();
                            TimerConnected.schedule(new TimerTask() {
                                @Override
                                public void run() {
                                    TimerConMethod();
                                }
                            }, 0, 500);

                        }


                    }
                }
            } else if (requestCode == PICK_SELECTED_SIGNALS) {
                if (resultCode == Activity.RESULT_OK) {
                    // Stores the dbc name and the signal list chosen on the signal screen.
                    GblPref.selectedDbc = data.getStringExtra("selectedDbc");
                    BlueDashMethod.signalsSelected = data
                            .getStringArrayListExtra("signalsSelected");
                }
            }

        } catch (Exception e) {
            Utils.SetError(e.getMessage(), this);
        }

    }

    /**
     * Runs on the timer thread every 500 ms. While connected mode stays on, the counter grows by
     * one per tick; once it exceeds 45 (46 ticks, about 23 s) the timer stops, ERRKO is set and
     * the counter reset. If connected mode is cleared, the timer also stops; both cases post
     * RunnableCon.
     */
    private void TimerConMethod() {

        if (GblPref.countext > 45) {
            TimerConnected.cancel();
            GblPref.ERRKO = true;
            GblPref.countext = 0;
            runOnUiThread(RunnableCon);

        }


        if (!GblPref.CONNECTEDMODE) {
            TimerConnected.cancel();
            runOnUiThread(RunnableCon);

        } else
            GblPref.countext += 1;
    }


    /**
     * First run is immediate, then every 700 ms on a background thread.
     */
    private void StartFinishTimer() {
        Timer_End = new Timer();
        Timer_End.schedule(new TimerTask() {
            @Override
            public void run() {
                Timer_endMethod();
            }
        }, 0, 700);
    }

    /**
     * Runs on the timer thread. The warning flag is cleared before posting, so one warning opens
     * FinActivity once; a non-empty errorMessage posts the shutdown on every tick until TimerGb_UI
     * cancels this timer.
     */
    private void Timer_endMethod() {
        if (GblPref.AUTONOMIA_WARN) {
            GblPref.AUTONOMIA_WARN = false;
            runOnUiThread(TimerAut_UI);
        }

        if (GblPref.errorMessage != "" && GblPref.errorMessage != null)
            runOnUiThread(TimerGb_UI);
    }

    private Runnable TimerAut_UI = new Runnable() {

        @Override
        public void run() {
            StartAutIntent("");
        }
    };

    /**
     * Opens FinActivity with TIPO 2 under request code 21.
     */
    private void StartAutIntent(String er) {
        Intent intent = new Intent();
        intent.putExtra("ERR", er);
        intent.putExtra("TIPO", 2);
        intent.setClass(WorkerActivity.this, FinActivity.class);
        startActivityForResult(intent, 21);
    }

    /**
     * Stops the shared timers and this end-watch timer, so the shutdown is not posted again, then
     * finishes and unregisters the sensors; for caller codes 1 through 5 the whole process is
     * ended.
     */
    private Runnable TimerGb_UI = new Runnable() {
        public void run() {
            try {

                GblPref.Tmr.CancelTimers();
                Exit();
                Timer_End.cancel();
                finish();
                sensorManager.unregisterListener(sensorEventListener);
                if (GblPref.ACTIVITY_CALLER == 1 || GblPref.ACTIVITY_CALLER == 2 || GblPref.ACTIVITY_CALLER == 3 || GblPref.ACTIVITY_CALLER == 4 || GblPref.ACTIVITY_CALLER == 5) {
                    android.os.Process.killProcess(android.os.Process.myPid());
                    System.runFinalization();
                    System.exit(0);

                }

            } catch (Exception ex) {
                ex.getMessage();
            }

        }

    };

    /**
     * Resets the dbc selection and the CAN and K-line message data off the UI thread;
     * onPostExecute runs on the UI thread and hands over an empty string on success or the
     * exception message.
     */
    private void SetBlueDashThread(Context context) {


        class ResetSelectionTask extends AsyncTask<String, Void, String> {

            private String msg = "";


            @Override
            protected String doInBackground(String... params) {
                try {

                    GblPref.Bd.dataManager_.resetSelection();

                    GblPref.Bd.resetCanMessagesStuff();

                    GblPref.Bd.resetKlineMessagesStuff();

                } catch (Exception e) {
                    msg = e.getMessage();
                }

                return msg;
            }

            @Override
            protected void onPostExecute(String msg) {
                super.onPostExecute(msg);
                ExitThreadSetBlueDash(msg);
                this.cancel(true);
            }

        }

        new ResetSelectionTask().execute();
    }

    /**
     * A non-empty message is rethrown so the catch reports it through Utils.SetError; otherwise
     * the connection dialog is dismissed, the menu is opened with request code 12 and, in
     * connected mode without errors, the 500 ms connection timer starts.
     */
    private void ExitThreadSetBlueDash(String msg) {

        try {

            if (msg != "")

                throw new Exception(msg);

            dlg.dismiss();
            if (GblPref.NOTERR == true) {


                Intent intent = new Intent();
                intent.setClass(WorkerActivity.this, Menu_Activity.class);

                startActivityForResult(intent, 12);

                if (GblPref.CONNECTEDMODE && GblPref.NOTERR && !GblPref.ERRKO) {
                    GblPref.dlg = Utils.ShowDlg(Utils.Lang(R.string.LOAD, this), this);

                    TimerConnected = new Timer();
                    TimerConnected.schedule(new TimerTask() {
                        @Override
                        public void run() {
                            TimerConMethod();
                        }
                    }, 0, 500);

                }
            }

        } catch (Exception ex) {
            Utils.SetError(ex.getMessage(), this);
        }
    }


    /**
     * Saves entries 11 to 14 of datiUtenteCorrenti, truncated to int, under four preference keys:
     * 12.7 is stored as "12".
     */
    private void SaveSveglie() {
        GblPref.SetPreferences(false, "SVEGSX",
                String.valueOf((int) GblPref.datiUtenteCorrenti[11]), "Int");
        GblPref.SetPreferences(false, "SVEGDX",
                String.valueOf((int) GblPref.datiUtenteCorrenti[12]), "Int");
        GblPref.SetPreferences(false, "SVEPSX",
                String.valueOf((int) GblPref.datiUtenteCorrenti[13]), "Int");
        GblPref.SetPreferences(false, "SVEPDX",
                String.valueOf((int) GblPref.datiUtenteCorrenti[14]), "Int");
    }
    /**
     * Exponential smoothing with factor ALPHA: with last 2 and current 4 the result is 2 + 0.15 ×
     * 2 = 2.3.
     */
    protected float lowPass(float current, float last) {
        return last + ALPHA * (current - last);

    }
}
