/*
 * Connects the app to a Bluetooth data logger through its SDK. As a Handler, the class receives
 * the SDK's connection, acknowledgement, data and error events. Authentication is sent on
 * connection; its acknowledgement triggers the settings and filters messages, and the session is
 * opened two seconds later. On each data event it drains the SDK's incoming queues of CAN signals,
 * K-line values, digital and analog samples into fixed slots and hands them to
 * Filters.ReceivedData. Which K-line identifiers are requested depends on GblPref.vehicleSelected,
 * and that selection lives in static arrays that setting() consumes and then resets.
 */
package pak.PMPiaggio;

import android.app.Activity;
import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import java.nio.ByteBuffer;
import java.util.ArrayList;

import pak.Functions.Filters;
import pak.Utils.Utils;

import belvanor.bluedash.SDK.BluetoothManager;
import belvanor.bluedash.SDK.ByteArray;
import belvanor.bluedash.SDK.CANEntities;
import belvanor.bluedash.SDK.DataManager;
import belvanor.bluedash.SDK.HexUtilities;
import belvanor.bluedash.SDK.IncomingMessages;
import belvanor.bluedash.SDK.KLineEntities;

/**
 * It extends Handler and posts delayed work with new Handler(), so it must be created on a thread
 * that has a Looper. Several handshake steps call through GblPref.Bd rather than this, so the
 * pending flags only line up when GblPref.Bd refers to this instance.
 */
public class BlueDashMethod extends Handler{

    /**
     * Shared SDK singletons; the constructor registers this object as the Bluetooth manager's
     * event handler, so every SDK event reaches handleMessage.
     */
    public BluetoothManager btManager_;
    public DataManager dataManager_;

    private boolean Started = false;

    /**
     * Pending-request flags: each is set when its request is sent and is cleared by the EVENT_ACK
     * branch.
     */
    public boolean settingRequested = false;                    //SETTA LA RICHIESTA DI SETTING
    public boolean settingRequestedKDTC = false;                //SETTA LA RICHIESTA DI SETTING
    public boolean openSessionRequested = false;
    public boolean closeSessionRequested = false;
    public boolean passkeySetRequested = false;
    public boolean authRequested = false;
    public boolean forceConnectionClose = false;
    /**
     * Latched to true by printReceivedKdtc on the first fault code read, and never cleared in this
     * class.
     */
    public boolean entered = false;
    public boolean openBelvanor = false;
    /**
     * True from the first data event after a connection until a disconnect or error; it makes the
     * waiting dialog close only once per connection.
     */
    public boolean GOTDATA = false;

    /**
     * Static selection shared by every instance. The three K-line arrays are parallel: index i
     * holds the service, identifier and priority of one request, and setting() uses only the first
     * KlineSelectedNumber entries.
     */
    public static ArrayList<String> signalsSelected = new ArrayList<String>();
    public static int[] KlinePrioritiesSelected = new int[200];
    public static byte[] KlineRliSelected = new byte[200];
    public static byte[] KlineDiagServiceSelected = new byte[200];
    public static int KlineSelectedNumber = 0;

    /**
     * Static; holds the arrows value of the last digital sample, or 0 before any.
     */
    public static int Digital = 0;

    /**
     * Filled by printReceivedKdtc with the fault codes of the last read, or with a single empty
     * string when none had status 3.
     */
    public String[] KDTCmessage = null;

    /**
     * Fixed slots passed to the filter on each data event: three K-line values, twelve CAN
     * signals, and four analog values (battery, fuel level, wheel speed, timestamp), in that slot
     * order.
     */
    private KRLIDataObject[] KlineValue = new KRLIDataObject[3];
    public CanDataObject[] CanData = new CanDataObject[12];
    public double[] Analogic = new double[4];

    public Filters Filter;

    String Err = "";
    public static double speed = 0;
    double valueprec = 12;

    Context context;

    /**
     * Counts data events so that the reception log line is written only for the first ten.
     */
    int indexLog;

    SharedPreferences preferences;

    //Costruttore
    public BlueDashMethod(Context ctx) {
        // Any exception from SDK setup or filter creation is only logged; construction still
        // completes and the incoming queues are still cleared below.
        try {

            context = ctx;
            btManager_ = BluetoothManager.getInstance();
            btManager_.setEventHandler(this);
            // The data manager is given the list of raw resource fields, from which the SDK can
            // find its bundled files.
            dataManager_ = DataManager.getInstance(context, R.raw.class.getFields());

            // Every CAN slot starts as a zero-valued object, so the logging and the filter call in
            // handleMessage have an object to read before any CAN data arrives.
            CanData[0]=new CanDataObject("Throttle",0,0);
            CanData[1]=new CanDataObject("EngineSpeed",0,0);
            CanData[2]=new CanDataObject("RearWheelSpeed",0,0);
            CanData[3]=new CanDataObject("FrontWheelSpeed",0,0);
            CanData[4]=new CanDataObject("Speed_mp3",0,0);
            CanData[5]=new CanDataObject("NST_substato",0,0);
            CanData[6]=new CanDataObject("NST_stato",0,0);
            CanData[7]=new CanDataObject("FrontWheelSpeed2",0,0);
            CanData[8]=new CanDataObject("th2o",0,0);
            CanData[9]=new CanDataObject("wheel_ratio",0,0);
            CanData[10]=new CanDataObject("asr_state",0,0);
            CanData[11]=new CanDataObject("trac_slip",0,0);

            // Default K-line slots are named by the hex string of their identifier; slot 2 uses
            // 0x4F for vehicle 512 and 0x39 otherwise, the same choice printReceivedKrli makes
            // when it routes values.
            KlineValue[0]=new KRLIDataObject(HexUtilities.getHexString((byte) 0x30), 0, 0);
            KlineValue[1]=new KRLIDataObject(HexUtilities.getHexString((byte) 0x34), 0, 0);
            if(GblPref.vehicleSelected == 512)
                KlineValue[2]=new KRLIDataObject(HexUtilities.getHexString((byte) 0x4F), 0, 0);
            else
                KlineValue[2]=new KRLIDataObject(HexUtilities.getHexString((byte) 0x39), 0, 0);

            // Vehicles 1000, 1001, 2000 and 2100 use identifiers 0x01, 0x02 and 0x06 for entries
            // 0, 1 and 2; all others use 0x30, 0x34, then 0x4F (vehicle 512) or 0x39.
            if(GblPref.vehicleSelected == 1000 || GblPref.vehicleSelected == 1001 || GblPref.vehicleSelected == 2000 || GblPref.vehicleSelected == 2100) {
                KlineRliSelected[0] = 0x01;
            }else {
                KlineRliSelected[0] = 0x30;  //rpm
            }

            // These entries are ignored until SendSettings(1) sets KlineSelectedNumber to 3,
            // because the constructor leaves that count at 0.
            KlinePrioritiesSelected[0] = 0xFF;
            KlineDiagServiceSelected[1] = 0x21;


            if(GblPref.vehicleSelected == 1000 || GblPref.vehicleSelected == 1001 || GblPref.vehicleSelected == 2000 || GblPref.vehicleSelected == 2100) {
                KlineRliSelected[1] = 0x02;  //farfalla
                Log.d("debug_", "---sono passato da KlineRliSelected[1] 0x02 ");
            }
            else {
                KlineRliSelected[1] = 0x34;  //farfalla
                Log.d("debug_", "---sono passato da KlineRliSelected[1] 0x34 ");
            }

            KlinePrioritiesSelected[1] = 0xFF;
            KlineDiagServiceSelected[2] = 0x21;

            if(GblPref.vehicleSelected == 512)
                KlineRliSelected[2] = 0x4F;  //tempo ini
            else
                if(GblPref.vehicleSelected == 1000 || GblPref.vehicleSelected == 1001 || GblPref.vehicleSelected == 2000 || GblPref.vehicleSelected == 2100) {
                KlineRliSelected[2] = 0x06;  //tempo ini
                }
            else {
                    KlineRliSelected[2] = 0x39;  //tempo ini
                }

            // Filters reports setup problems through getError(); any non-empty text is turned into
            // an exception and logged by the catch below.
            Filter = new Filters(ctx);
            if (Filter.getError() != "" && Filter.getError() != "null") {
                throw new Exception(Filter.getError());
            }

        } catch (Exception e) {
            PLog.e("HEREE1", e.getMessage());
        }

        // The incoming queues are emptied so that the first data event does not process samples
        // left over from an earlier session.
        IncomingMessages.clearData();
    }

    /**
     * Opens FinActivity with the message under "ERR" and type 1; the context must be able to start
     * an activity.
     */
    private void StartErrorIntent (String msg)
    {
        Intent intent = new Intent();
        intent.putExtra("ERR", msg);
        intent.putExtra("TIPO", 1);
        intent.setClass(context,FinActivity.class);
        context.startActivity(intent);
    }

    // ------------------------------------------------------------------------------
    public void handleMessage(Message msg)
    {
        switch (msg.what) {

            case BluetoothManager.EVENT_DATA:
                // Only the first ten data events of this instance are logged, to keep the log
                // short.
                if (indexLog < 10)
                {
                    Log.d("CONN EVENT_DATA", "ricezione dati");
                    indexLog++; // Per far commentare questo log fra tot dati ricevuti
                }

                // On each data event the last known latitude and longitude are copied into the
                // find-my-bike position. CONNECTEDMODE is false while data arrives, and disconnect
                // and error events set it back to true.
                GblPref.FINDMYBIKE_LAT=GblPref.LATITUDINE;
                GblPref.FINDMYBIKE_LON=GblPref.LONGITUDINE;
                GblPref.CONNECTEDMODE=false;

                try
                {
                    // These lines print the slot contents before the queues are drained below, so
                    // they show values from the previous data event.
                    Log.d("CAN","CAN: 0 Throttle "+ CanData[0].getSignalValue());
                    Log.d("CAN","CAN: 1 EngineSpeed "+ CanData[1].getSignalValue());
                    Log.d("CAN","CAN: 2 RearWheelSpeed "+ CanData[2].getSignalValue());
                    Log.d("CAN","CAN: 3 FrontWheelSpeed "+ CanData[3].getSignalValue());
                    Log.d("CAN","CAN: 4 Speed_mp3 "+ CanData[4].getSignalValue());
                    Log.d("CAN","CAN: 5 NST_substato "+ CanData[5].getSignalValue());
                    Log.d("CAN","CAN: 6 NST_stato "+ CanData[6].getSignalValue());
                    Log.d("CAN","CAN: 7 FrontWheelSpeed2 "+ CanData[7].getSignalValue());
                    Log.d("CAN","CAN: 8 th2o "+ CanData[8].getSignalValue());
                    Log.d("CAN","CAN: 9 wheel_ratio "+ CanData[9].getSignalValue());
                    Log.d("CAN","CAN: 10 asr_state "+ CanData[10].getSignalValue());
                    Log.d("CAN","CAN: 11 trac_slip "+ CanData[11].getSignalValue());

                    // The queues are drained into the slots first, so that the filter below sees
                    // the newest CAN, K-line, digital and analog values together.
                    printReceivedCan();
                    printReceivedKrli();
                    printReceivedDigital();

                    printReceivedAnalogic();

                    if (GblPref._debug) {
                        PLog.i("An0", String.valueOf(Analogic[0]));
                        PLog.i("An1", String.valueOf(Analogic[1]));
                        PLog.i("An2", String.valueOf(Analogic[2]));
                        PLog.i("An3", String.valueOf(Analogic[3]));
                    }

                    Log.d("Analogic","analogic[2]: " + Analogic[2]);

                    // The filter gets three K-line slots, twelve CAN slots, four analog values and
                    // the digital state; a non-empty return is turned into an exception and only
                    // logged by the catch below.
                    Err = Filter.ReceivedData(KlineValue, CanData, Analogic, Digital, null);

                    // The first data event after a connection closes the waiting dialog, if one is
                    // shown; later events skip this.
                    if (!GOTDATA) {
                        GOTDATA = true;
                        if (GblPref.dlg != null)
                            GblPref.dlg.dismiss();
                    }


                    if (Err!="")
                        throw new Exception(Filter.getError());

                } catch (Exception e) {
                    // Falls back to "Generic" when the exception message is an empty string.
                    String str = "Generic";
                    if (e != null)
                    {
                        str = e.getMessage();
                        if (str=="")
                            str="Generic";
                    }
                    PLog.i("Err", str);
                }

                break;
            case BluetoothManager.EVENT_CONNECTED:

                Log.i("CONN EVENT_CONNECTION", "connessione");

                GblPref.errorMessage = ""; //resetta messaggio di errore bluedash

                //try authentication
                byte[] psw = new byte[10];
                // The password is ten zero bytes, copied into the SDK's ByteArray before sending.
                for (int i = 1; i <= 10; i++) {
                    psw[i-1] = 0x0;
                }

                ByteArray pswByte = new ByteArray(psw.length);
                for (int i = 0; i < psw.length; i++) {
                    pswByte.add(psw[i]);
                }
                GblPref.Bd.btManager_.sendAuth(pswByte);
                // With only this flag pending, the next acknowledgement reaches the authRequested
                // branch and starts the settings and filters messages.
                authRequested = true;
                break;

            case BluetoothManager.EVENT_CONNECTING:

                Log.i("CONN EVENT_CONNECTING", "Richiesta connessione");

                final Handler handler = new Handler();
                    handler.postDelayed(new Runnable() {
                        public void run() {
                        }
                    }, 1000);


                break;

            case BluetoothManager.EVENT_DISCONNECTED:
                // Clearing GOTDATA makes the first data event of a later connection dismiss the
                // dialog again.
                GOTDATA = false;
                GblPref.CONNECTEDMODE = true;
                // Started latches, so this case and the error case together open the error activity at
                // most once per instance. No activity is opened while GblPref.FROMEXIT is set.
                if (!GblPref.FROMEXIT && !Started)
                {
                    Started = true;
                    StartErrorIntent(Utils.Lang(R.string.lb_err_connection, context));
                }
                updateConnectionStatus(false);
                break;

            case BluetoothManager.EVENT_ACK:

                Log.i("CONN EVENT_ACK_RECIEVED", "convalida ricezione");

                // Each acknowledgement clears exactly one pending flag, the first set in this
                // order. After authentication the acks are expected in turn for settings, for the
                // filter message (through openBelvanor) and for the session opened 2 s later. The
                // order of the branches is therefore part of the protocol.
                if (settingRequested) {
                    settingRequested = false;

                } else if (settingRequestedKDTC)
                    settingRequestedKDTC = false;

                else if (openSessionRequested) {
                    openSessionRequested = false;
                } else if (closeSessionRequested) {
                    // Shutdown trace: closeBelvanorSession sets closeSessionRequested, and its
                    // acknowledgement lands here. GblPref.Bd.disconnect() closes the session again
                    // and disconnects after 1 s. Meanwhile forceConnectionClose makes a further
                    // acknowledgement repeat the close-and-disconnect pair.
                    GblPref.Bd.disconnect();
                    closeSessionRequested = false;
                    forceConnectionClose = true;
                } else if (forceConnectionClose) {
                    GblPref.Bd.btManager_.closeBelvanorSession();
                    final Handler handler3 = new Handler();
                    handler3.postDelayed(new Runnable() {
                        public void run() {
                            GblPref.Bd.btManager_.disconnect();
                        }
                    }, 1000);
                    forceConnectionClose = false;

                } else if (openBelvanor) {
                    openBelvanor = false;

                } else if (authRequested) {
                    // SendSettings(1) rebuilds the selection and, through setting(), sends the
                    // settings message at once; the filters message follows straight away, so both
                    // are sent before either is acknowledged.
                    Log.i("CONN", "set can");
                    SendSettings(1);


                    // Eight filter values are passed as strings in a fixed order.
                    GblPref.Bd.btManager_.sendFiltersMsg("120", "260", "254", "180", "30", "0", "0", "0");
                    authRequested = false;
                    openBelvanor = true;
                }
                break;

            case BluetoothManager.EVENT_ERROR:
                // The SDK puts the error text in the message bundle under "error"; it is prefixed
                // with "Error: ".
                String errorMsg = "Error: " + msg.getData().getString("error");
                GOTDATA = false;
                if (!Started)
                {
                    Started = true;
                    Log.i("CONN SERVER ERR", "SetServerError");
                    StartErrorIntent(errorMsg);
                }
                GblPref.CONNECTEDMODE = true;
                GblPref.NOTERR = false;


                // The waiting dialog is closed on error as well, so it does not stay open when no
                // data will come.
                if (GblPref.dlg != null)
                    GblPref.dlg.dismiss();

                break;
        }

    }

    // ------------------------------------------------------------------------------
    private void updateConnectionStatus (boolean changeActivity) {
        if (!changeActivity)
            return;
    }

    // ------------------------------------------------------------------------------
    public void SendSettings(int Tipo)
    {

        Log.i("CONN SEND SETTINGS", "SendSettings");

        // Only type 1 rebuilds the K-line selection. After a previous setting() call has reset the
        // count to 0, any other type sends CAN signals only.
        if (Tipo == 1)
        {

            KlineDiagServiceSelected[0] = 0x21;

            if(GblPref.vehicleSelected == 1000 || GblPref.vehicleSelected == 1001 || GblPref.vehicleSelected == 2000 || GblPref.vehicleSelected == 2100) {
                KlineRliSelected[0] = 0x01;  //rpm
                Log.d("debug_", "sono passato da KlineRliSelected[0] 0x01 ");
            }
            else {
                KlineRliSelected[0] = 0x30;  //rpm
                Log.d("debug_", "sono passato da KlineRliSelected[0] 0x030 ");
            }

            KlinePrioritiesSelected[0] = 0xFF;
            KlineDiagServiceSelected[1] = 0x21;

            if(GblPref.vehicleSelected == 1000 || GblPref.vehicleSelected == 1001 || GblPref.vehicleSelected == 2000 || GblPref.vehicleSelected == 2100) {
                KlineRliSelected[1] = 0x02;  //farfalla
                Log.d("debug_", "sono passato da KlineRliSelected[1] 0x02 ");
                Log.d("debug_", "throttle liberty: " + KlineRliSelected[1]);
            }else {
                KlineRliSelected[1] = 0x34;  //farfalla
                Log.d("debug_", "sono passato da KlineRliSelected[1] 0x34 ");
                Log.d("debug_", "throttle x10: " + KlineRliSelected[1]);
            }

            KlinePrioritiesSelected[1] = 0xFF;
            KlineDiagServiceSelected[2] = 0x21;

            if(GblPref.vehicleSelected == 512)
                KlineRliSelected[2] = 0x4F;  //tempo ini
            else
                if(GblPref.vehicleSelected == 1000 || GblPref.vehicleSelected == 1001 || GblPref.vehicleSelected == 2000 || GblPref.vehicleSelected == 2100) {
                    KlineRliSelected[2] = 0x06;  //tempo ini
                    Log.d("debug_", "sono passato da KlineRliSelected[2] 0x06 ");
                }
            else {
                    KlineRliSelected[2] = 0x39;  //tempo ini
                    Log.d("debug_", "sono passato da KlineRliSelected[2] 0x39 ");
                }

            KlinePrioritiesSelected[2] = 0xFF;

            // A count of 3 makes setting() select entries 0, 1 and 2.
            KlineSelectedNumber = 3;

        }

        //CAN MESSAGES
        signalsSelected = new ArrayList<String>();
        String selectedDB = GblPref.selectedDbc;

        String[] signalsName = CANEntities.canDbReader.getDatabase().getDbcSignalsName(selectedDB);

        //select all signals of the dbc file selected
        for(int i = 0; i < signalsName.length; i++)
        {
            signalsSelected.add(signalsName[i]);
        }

        // setting() runs on GblPref.Bd, while the session is opened 2 s later on this instance,
        // which sets openSessionRequested before sending.
        GblPref.Bd.setting();

        final Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            public void run()
            {
                openBelvanorSession();
            }
        }, 2000);

    }

    public void deviceSelected(String data) {
        // The string is a Bluetooth hardware address; getRemoteDevice throws
        // IllegalArgumentException for a malformed one.
        BluetoothDevice bluetoothDevice = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(data);
        btManager_.connect(bluetoothDevice);
    }

    public void disconnect() {
        // The session close is sent first and the link is dropped 1 s later, giving the close
        // request time to go out.
        btManager_.closeBelvanorSession();
        final Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            public void run() {
                btManager_.disconnect();
            }
        }, 1000);
    }

    public void printReceivedCan() {
        // Drains every queued CAN sample; names are matched case-insensitively, unmatched names
        // are dropped, and within one batch the last sample of a name wins.
        while (IncomingMessages.isCanDataPresent()) {
            CANEntities.CANData data = IncomingMessages.getCanData();
            String name = data.getName();
            double value = data.getValue();
            long time = data.getTimestamp();
            CanDataObject cando = new CanDataObject(name, value, time);

            if (name.equalsIgnoreCase("Throttle")) {
                CanData[0]=cando;
            } else if (name.equalsIgnoreCase("EngineSpeed")) {
                CanData[1]=cando;
            } else if (name.equalsIgnoreCase("RearWheelSpeed")) {
                CanData[2]=cando;
            } else if (name.equalsIgnoreCase("FrontWheelSpeed")) {
                CanData[3]=cando;
            } else if (name.equalsIgnoreCase("Speed_mp3")) {
                CanData[4]=cando;
            }else if (name.equalsIgnoreCase("NST_substato")) {
                CanData[5]=cando;
            }else if (name.equalsIgnoreCase("NST_stato")) {
                CanData[6]=cando;
            }else if (name.equalsIgnoreCase("asr_state")) {
                CanData[10]=cando;
            }else if (name.equalsIgnoreCase("th2o")) {
                CanData[8]=cando;
            }else if (name.equalsIgnoreCase("FrontWheelSpeed2")) {
                CanData[7]=cando;
            }

        }
    }

    private void DestroyApp()
    {
        // Runs pending finalizers and then ends the whole process with status 0.
        System.runFinalization();
        System.exit(0);
    }

    /**
     * Adds the unsigned value of each byte, regardless of position, in a short; for example {0x01,
     * 0x02} gives 1 + 2 = 3, where composeInt gives 258.
     */
    public static int ByteToint(byte[] value)
    {
        short temp = 0;
        short sum = 0;
        for(byte b: value)
        {
            temp = b;
            temp=(short) (temp&0xff);
            sum+=temp;
        }
        return sum;
    }

    //Fa il compose (non lo split!)
    private int composeInt(byte[] val) {
        if (val.length==1)
            return val[0]&0xff;
        else
            return (val[0]&0xff)*256 + (val[1]&0xff);
    }

    public void printReceivedKrli() throws Exception {
        // Drains every queued K-line sample, names it by the hex string of its identifier, and
        // routes it to a slot by that identifier.
        while (IncomingMessages.isKRLIDataPresent()) {
            KLineEntities.KRLIData data = IncomingMessages.getKRLIData();
            String name = "" + HexUtilities.getHexString(data.getRli());
            double value = composeInt(data.getValue());
            long time = data.getTimestamp();
            KRLIDataObject krlido = new KRLIDataObject(name, value, time);

            Log.d("debug_", "OUT totale: " +  data.getRli());

            if (data.getRli() == 0x30) {
                KlineValue[0]=krlido;
                Log.d("rpm","rpm 0x30: " + KlineValue[2].getSignalValue());

            } else if (data.getRli() == 0x34) {
                KlineValue[1]=krlido;
                Log.d("farfalla","farfalla: " + KlineValue[1].getSignalValue());

            } else if(data.getRli() == 0x39) {
                // 0x39 is stored only for vehicles other than 512, and 0x4F only for 512, so slot
                // 2 takes only the identifier that was requested for that vehicle.
                if(GblPref.vehicleSelected != 512)
                    KlineValue[2]=krlido;
                Log.d("tinj","tinj 0x39: " + KlineValue[2].getSignalValue());

            }else if(data.getRli() == 0x4F){
                if (GblPref.vehicleSelected == 512)
                    KlineValue[2]=krlido;
                Log.d("tinj","tinj 0x4F: " + KlineValue[2].getSignalValue());

            }

            // This block runs after the one above, independently of it. For vehicles 1000, 1001,
            // 2000 and 2100, identifiers 0x01, 0x02 and 0x06 go to slots 0, 1 and 2.
            if (GblPref.vehicleSelected == 1000 || GblPref.vehicleSelected == 1001 || GblPref.vehicleSelected == 2000 || GblPref.vehicleSelected == 2100) {
                if (data.getRli() == 0x01) {
                    KlineValue[0] = krlido;
                    Log.d("debug_","OUT: " + data.getRli());
                    Log.d("debug_","KlineValue 0:" + KlineValue[0].getSignalValue());
                    Log.d("debug_","KlineValue 1:" + KlineValue[1].getSignalValue());
                    Log.d("debug_","KlineValue 2:" + KlineValue[2].getSignalValue());

                } else if (data.getRli() == 0x02) {
                    KlineValue[1] = krlido;
                    Log.d("debug_","OUT: " + data.getRli());
                    Log.d("debug_","KlineValue 0:" + KlineValue[0].getSignalValue());
                    Log.d("debug_","KlineValue 1:" + KlineValue[1].getSignalValue());
                    Log.d("debug_","KlineValue 2:" + KlineValue[2].getSignalValue());

                } else if (data.getRli() == 0x06) {
                    KlineValue[2] = krlido;
                    Log.d("debug_","OUT: " + data.getRli());
                    Log.d("debug_","KlineValue 0:" + KlineValue[0].getSignalValue());
                    Log.d("debug_","KlineValue 1:" + KlineValue[1].getSignalValue());
                    Log.d("debug_","KlineValue 2:" + KlineValue[2].getSignalValue());
                }
            }
        }
    }

    @SuppressWarnings("null")
    public boolean printReceivedKdtc() {
        // Collects the text of each fault code whose status is 3 and skips null or empty texts.
        ArrayList<String> error = new ArrayList<String>();
        while (IncomingMessages.isKDTCDataPresent())
        {
            KLineEntities.KDtcdData dtc = IncomingMessages.getKDTCData();
            int status = dtc.getStatusValue();
            String value = dtc.getDtcValueAsString();
            if (value != null && value != "" && status == 3)
                error.add(value);

            entered = true;
        }
        // Because entered stays latched, once any code has been read, every later call returns
        // true. A call with an empty queue then replaces KDTCmessage with a single empty string.
        if (entered) {
            if (error.size()>0) {
                KDTCmessage = new String[error.size()];
                for (int i = 0; i < error.size(); i++) {
                    KDTCmessage[i] = error.get(i);
                }
            }
            else
            {
                KDTCmessage = new String[1];
                KDTCmessage[0] = "";
            }
            return true;
        }
        else
        {
            return false;
        }
    }

    /**
     * Drains the queue; Digital keeps the turn-signal state of the last sample.
     */
    public void printReceivedDigital() {
        while (IncomingMessages.isDigitalDataPresent()) {
            Digital = IncomingMessages.getDigitalData().getArrows();
        }
    }

    public static double toDouble(byte[] bytes) {
        // Reads the first eight bytes as a big-endian IEEE 754 double, the ByteBuffer default;
        // fewer than eight bytes throw BufferUnderflowException.
        return ByteBuffer.wrap(bytes).getDouble();
    }

    public void printReceivedAnalogic() throws Exception {
        // Drains the analog queue; only the last sample remains. Voltage, fuel and wheel speed are
        // decoded with composeInt, and the timestamp is stored as a double in slot 3.
        while (IncomingMessages.isAnalogicDataPresent()) {
            KLineEntities.AnalogData data = IncomingMessages.getAnalogicData();

            Analogic[0]=composeInt(data.getvBatt());

            Analogic[1]=composeInt(data.getFuel_lev());

            Analogic[2]=composeInt(data.getWheels_speed());

            Analogic[3]=data.getTimestamp();
        }
    }

    // ------------------------------------------------------------------------------
    // Check if the selected DBC contains messages
    private boolean checkCanMessagesPresence ()
    {
        // CAN signals are sent only when a DBC is selected and the signal list is non-null and
        // non-empty.
        if (GblPref.selectedDbc != null && BlueDashMethod.signalsSelected != null && BlueDashMethod.signalsSelected.size() > 0)
            return true;
        return false;
    }
    public boolean checkKlineMessagesPresence ()
    {
        return BlueDashMethod.KlineSelectedNumber > 0;
    }
    public void resetCanMessagesStuff()
    {
        // After this, checkCanMessagesPresence returns false until SendSettings rebuilds the list.
        BlueDashMethod.signalsSelected = null;
    }
    public void resetKlineMessagesStuff()
    {
        // Resets all 200 entries to priority 1000 and identifier and service 0xFF, and sets the
        // count to 0, so checkKlineMessagesPresence returns false.
        for (int i=0; i<BlueDashMethod.KlinePrioritiesSelected.length; i++)
        {
            BlueDashMethod.KlinePrioritiesSelected[i] = 1000;
            BlueDashMethod.KlineRliSelected[i] = (byte)0xFF;
            BlueDashMethod.KlineDiagServiceSelected[i] = (byte)0xFF;
        }
        BlueDashMethod.KlineSelectedNumber = 0;
    }

    public void setting()
    {
        settingRequested = true;


        // The device selection is reset and resent only when there are CAN signals, K-line entries
        // or a pending fault-code request.
        boolean doSetting = checkCanMessagesPresence() || checkKlineMessagesPresence() || settingRequestedKDTC;

        if (doSetting)
        {
            //Reset selection
            dataManager_.resetSelection();
        }

        // The DBC is selected first, then each of its signal names.
        if (checkCanMessagesPresence())
        {
            dataManager_.selectDbc(GblPref.selectedDbc);

            //add the selected signals
            for (int i = 0; i < signalsSelected.size(); i++)
            {
                String nome = signalsSelected.get(i);
                dataManager_.selectCANMessage(nome);
            }
        }

        if (checkKlineMessagesPresence())
        {
            // K-line requests are selected in index order as (service, identifier, priority)
            // triples.
            for (int i=0; i<KlineSelectedNumber; i++)
                dataManager_.selectKRLI (KlineDiagServiceSelected[i], KlineRliSelected[i], KlinePrioritiesSelected[i]);
        }

        if (GblPref._debug) Utils.appendLogLine("Setting pids: ");

        // After sending, the K-line selection is cleared, so the next call sends no K-line entries
        // unless SendSettings(1) fills them again; the CAN list is kept.
        if (doSetting) {
            GblPref.Bd.btManager_.sendDataSetting();
            resetKlineMessagesStuff();
        }
    }

    public void openBelvanorSession()
    {
        // The flag is set before the request so that the acknowledgement (EVENT_ACK) finds it.
        openSessionRequested = true;
        GblPref.Bd.btManager_.openBelvanorSession();
    }
    public void closeBelvanorSession()
    {
        // Its acknowledgement reaches the closeSessionRequested branch of handleMessage, which
        // starts the disconnect.
        closeSessionRequested = true;
        GblPref.Bd.btManager_.closeBelvanorSession();
    }
    // ------------------------------------------------------------------------------
    private void SetSevereError(String errorMsg)
    {
        // Adds a localized line to the message and shows a two-button dialog; the context must be
        // an Activity, since both buttons cast it.
        errorMsg += ("\n" + Utils.Lang(R.string.PopGbErr, context) + "\n");
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(Utils.Lang(R.string.lb_err, context));
        builder.setMessage(errorMsg);
        // Closes the dialog and sets the activity result to 12.
        builder.setPositiveButton(Utils.Lang(R.string.CLOSE, context),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                        ((Activity) context).setResult(12);
                    }
                });

        // Closes the dialog and opens Menu_Activity with request code 12, only when
        // GblPref.ACTIVITY_CALLER is 0.
        builder.setNegativeButton(Utils.Lang(R.string.NO, context),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                        if (GblPref.ACTIVITY_CALLER == 0) {
                            Intent intent = new Intent();
                            intent.setClass(context, Menu_Activity.class);
                            ((Activity) context).startActivityForResult(intent, 12);
                        }
                    }
                });

        AlertDialog alert = builder.create();
        alert.show();
    }
}
