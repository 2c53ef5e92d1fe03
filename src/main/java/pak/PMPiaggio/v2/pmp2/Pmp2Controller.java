package pak.PMPiaggio.v2.pmp2;

import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Handler;
import android.support.annotation.Keep;
import android.util.Log;

import com.dralelix.dquidpmp2.btrouter.command.BTRouterCommand;
import com.dralelix.dquidpmp2.btrouter.commandreply.BTRouterCommandReply;
import com.dralelix.dquidpmp2.btrouter.commandreply.GetDevicesListReply;
import com.dralelix.dquidpmp2.btrouter.commandreply.ReadSwVersionReply;
import com.dralelix.dquidpmp2.btrouter.event.BluetoothStatus;
import com.dralelix.dquidpmp2.btrouter.event.DeviceAssociationEnd;
import com.dralelix.dquidpmp2.btrouter.event.DeviceConnected;
import com.dralelix.dquidpmp2.btrouter.event.DeviceDisconnected;
import com.dralelix.dquidpmp2.btrouter.event.InquiryEnd;
import com.dralelix.dquidpmp2.btrouter.event.InquiryEntry;
import com.dralelix.dquidpmp2.core.DQPMP2Manager;
import com.dralelix.dquidpmp2.core.PMP2;
import com.dralelix.dquidpmp2.interfaces.DQPMP2ManagerListener;
import com.dralelix.dquidpmp2.interfaces.PMP2Listener;
import com.dralelix.sdk.core.DQData;
import com.dralelix.sdk.core.DQProperty;
import com.dralelix.sdk.utils.DQLog;
import com.hwangjr.rxbus.RxBus;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import pak.PMPiaggio.ApplicationContext;
import pak.PMPiaggio.GblPref;
import pak.PMPiaggio.PLog;
import pak.PMPiaggio.R;

/**
 * Implements some useful methods to work with PMP2 devices
 */
@Keep
public class Pmp2Controller implements DQPMP2ManagerListener, PMP2Listener {

    // region Public broadcast constants

    public static final String ACTION_PMP2_DISCOVERY_ERROR = "com.motoguzzi.multimediaplatform.v2.pmp2.Pmp2Controller.ACTION_PMP2_DISCOVERY_ERROR";
    /**
     * These strings are also the RxBus tags for posted events, so subscribers must use exactly the
     * same constant.
     */
    public static final String ACTION_PMP2_DISCOVERED = "com.motoguzzi.multimediaplatform.v2.pmp2.Pmp2Controller.ACTION_PMP2_DISCOVERED";
    public static final String ACTION_PMP2_DEVICE_CONNECTED = "com.motoguzzi.multimediaplatform.v2.pmp2.Pmp2Controller.ACTION_PMP2_DEVICE_CONNECTED";
    public static final String ACTION_PMP2_CONNECTED = "com.motoguzzi.multimediaplatform.v2.pmp2.Pmp2Controller.ACTION_PMP2_CONNECTED";
    public static final String ACTION_PMP2_DEVICE_DISCONNECTED = "com.motoguzzi.multimediaplatform.v2.pmp2.Pmp2Controller.ACTION_PMP2_DEVICE_DISCONNECTED";
    public static final String ACTION_PMP2_DISCONNECTED = "com.motoguzzi.multimediaplatform.v2.pmp2.Pmp2Controller.ACTION_PMP2_DISCONNECTED";
    public static final String ACTION_PMP2_DEVICE_ASSOCIATION_END = "com.motoguzzi.multimediaplatform.v2.pmp2.Pmp2Controller.ACTION_PMP2_DEVICE_ASSOCIATION_END";

    public static final String ACTION_GET_DEVICE_LIST = "com.motoguzzi.multimediaplatform.v2.pmp2.Pmp2Controller.ACTION_GET_DEVICE_LIST";
    public static final String ACTION_GET_SW_VERSION = "com.motoguzzi.multimediaplatform.v2.pmp2.Pmp2Controller.ACTION_GET_SW_VERSION";

    public static final String ACTION_INQUIRY_ENTRY = "com.motoguzzi.multimediaplatform.v2.pmp2.Pmp2Controller.ACTION_INQUIRY_ENTRY";
    public static final String ACTION_INQUIRY_END = "com.motoguzzi.multimediaplatform.v2.pmp2.Pmp2Controller.ACTION_INQUIRY_END";
    public static final String ACTION_PMP2_BT_STATUS = "com.motoguzzi.multimediaplatform.v2.pmp2.Pmp2Controller.ACTION_PMP2_BT_STATUS";

    public static final String ACTION_PMP2_NAME_CHANGED = "com.motoguzzi.multimediaplatform.v2.pmp2.Pmp2Controller.ACTION_PMP2_NAME_CHANGED";
    public static final String ACTION_PMP2_READ_ASSOCIATED_TABLE_ROW = "com.motoguzzi.multimediaplatform.v2.pmp2.Pmp2Controller.ACTION_PMP2_READ_ASSOCIATED_TABLE_ROW";
    public static final String ACTION_PMP2_DELETE_ASSOCIATED_DEVICE = "com.motoguzzi.multimediaplatform.v2.pmp2.Pmp2Controller.ACTION_PMP2_DELETE_ASSOCIATED_DEVICE";
    public static final String ACTION_PMP2_MODIFIED_ASSOCIATED_DEVICE = "com.motoguzzi.multimediaplatform.v2.pmp2.Pmp2Controller.ACTION_PMP2_MODIFIED_ASSOCIATED_DEVICE";

    public static final String ACTION_ABORT_INQUIRY = "com.motoguzzi.multimediaplatform.v2.pmp2.Pmp2Controller.ACTION_ABORT_INQUIRY";

    // endregion

    // region Private static constants.

    /**
     * Constants used to store shared preferences file name
     */
    private static final String PREFERENCES_FILE_KEY = "com.motoguzzi.multimediaplatform.v2.pmp2.Pmp2Controller.PREFERENCES_FILE_KEY";

    private static final String MY_PMP2_SERIAL_KEY = "com.motoguzzi.multimediaplatform.v2.pmp2.Pmp2Controller.MY_PMP2_SERIAL_KEY";

    private static final String TAG = "Pmp2Controller";

    // endregion

    private Context mContext;
    /**
     * Filled by onNewPMP2Discovered and replaced by every searchPmp2() call.
     */
    private Map<String, PMP2> mDiscoveredPmp2;
    private PMP2 mConnectedPMP2;
    /**
     * Set by addListener(serial) and cleared in onConnection.
     */
    private PMP2 mConnectingPMP2;

    /**
     * Registers with DQPMP2Manager and loads the DBC files. Obtain the instance through
     * getInstance() so this runs once.
     */
    Pmp2Controller() {
        mContext = ApplicationContext.getAppContext();
        //Register Pmp2Controller to receive DQPMP2Manager messages
        DQPMP2Manager.getInstance().addListener(this);
        // ipiaggio is always imported first. Vehicles 3000 to 3499 import it again, and 3500 also
        // imports ipiaggiox.
        DQPMP2Manager.getInstance().importDbc(R.raw.ipiaggio);
        if ( GblPref.vehicleSelected >= 3000 && GblPref.vehicleSelected < 3500)
            DQPMP2Manager.getInstance().importDbc(R.raw.ipiaggio);
        else if (GblPref.vehicleSelected == 3500)
            DQPMP2Manager.getInstance().importDbc(R.raw.ipiaggiox);

        // set the log level and type
        DQLog.setLogLevel(Integer.MAX_VALUE);
        DQLog.enableCategory(3);
    }

    public static Pmp2Controller getInstance() {
        return Pmp2ControllerHelper.INSTANCE;
    }

    /**
     * Start the searching procedure to find a PMP2
     */
    public void searchPmp2() {
        // Each search starts with an empty map, so devices found by earlier searches can no longer
        // be picked by serial.
        mDiscoveredPmp2 = new HashMap<>();
        DQPMP2Manager.getInstance().startSearchingPMP2();
    }

    /**
     * Stop the searching procedure
     */
    public void stopSearchPmp2() {
        DQPMP2Manager.getInstance().stopSearchingPMP2();
    }

    /**
     * Call the connection procedure.
     *
     */
    public void connectToPmp2WithSerial(String serial) {

        // Picks the discovered device with this serial (listening to it) and connects it; an
        // unknown serial connects the device chosen before, if any.
        addListener(serial);
        if (mConnectingPMP2 != null)
            mConnectingPMP2.connect();
    }

    public void addListener(String serial) {

        // Must follow searchPmp2(), which creates the map. An unknown serial leaves the current
        // pending device unchanged.
        PMP2 pmp = mDiscoveredPmp2.get(serial);

        if (pmp != null) {
            mConnectingPMP2 = pmp;
            pmp.addListener(this);
        }
    }

    public static boolean isMyServiceRunning(Class<?> serviceClass) {
        // Reports false when the application context is not yet available.
        if ( ApplicationContext.getAppContext() == null )  return false;

        ActivityManager manager = (ActivityManager) ApplicationContext.getAppContext().getSystemService(Context.ACTIVITY_SERVICE);
        // Integer.MAX_VALUE asks for every running service, and matching uses the fully qualified
        // class name.
        for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
            if (serviceClass.getName().equals(service.service.getClassName())) {
                return true;
            }
        }
        return false;
    }

    public PMP2 getConnectedPMP2() {
        return mConnectedPMP2;
    }

    // region DQPMP2ManagerListener implementation

    /**
     * This callback method is invoked when a new PMP2 is discovered.
     *
     * @param pmp2 - PMP2 instance discovered.
     */
    @Override
    public void onNewPMP2Discovered(PMP2 pmp2) {
        PLog.d(TAG, "Found device");
        // Keyed by serial, so a device found again replaces the earlier PMP2 instance for that
        // serial.
        mDiscoveredPmp2.put(pmp2.getSerial(), pmp2);
        RxBus.get().post(Pmp2Controller.ACTION_PMP2_DISCOVERED, pmp2);
    }

    /**
     * Get my DQPMP2 serial number
     */
    public String getMyPmp2Serial() {
        // Returns an empty string when no serial was ever saved.
        return getPmp2SharedPreferences().getString(MY_PMP2_SERIAL_KEY, "");
    }

    /**
     * Save my DQPMP2 serial number
     */
    public void saveMyPmp2Serial(String serial) {
        SharedPreferences.Editor editor = getPmp2SharedPreferences().edit();
        editor.putString(MY_PMP2_SERIAL_KEY, serial);
        // commit() writes to disk before returning; its success flag is not checked.
        editor.commit();
    }

    private void sendBroadcast(Intent intent) {
        mContext.sendBroadcast(intent);
    }

    /**
     * Helper routine to return PMP2 preferences file
     *
     * @return SharedPreference object pertaining to the PMP2 preferences.
     */
    private SharedPreferences getPmp2SharedPreferences() {
        // MODE_PRIVATE keeps the file readable only by this app.
        return ApplicationContext.getAppContext().getSharedPreferences(
                PREFERENCES_FILE_KEY, Context.MODE_PRIVATE);
    }

    // endregion

    // region PMP2Listener implementation

    /**
     * Callback method called when an error occurred.
     */
    @Override
    public void onErrorOccurred(Error error) {
        PLog.d(TAG, "onErrorOccurred");
    }

    /**
     * Callback method called when connection detected.
     * Connection procedure is already terminated.
     */
    @Override
    public void onConnection() {
        PLog.d(TAG, "onConnection");
        // Promotes the device chosen by addListener(serial); if none was chosen, the connected
        // device becomes null and nothing is scheduled.
        mConnectedPMP2 = mConnectingPMP2;
        if (mConnectedPMP2 != null) {
            // The connected device is configured and announced only 6000 ms (6 s) later, so
            // ACTION_PMP2_CONNECTED subscribers hear nothing until then. Handler() binds to the
            // calling thread's Looper, so this callback must arrive on a thread that has one.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    // the device may have disconnected during the delay
                    if (mConnectedPMP2 == null)
                        return;
                    mConnectedPMP2.setCommunicationTimout(10000);
                    mConnectedPMP2.subscribeToAllProperties(100);
                    RxBus.get().post(Pmp2Controller.ACTION_PMP2_CONNECTED, mConnectedPMP2);
                }
            }, 6000 );
        }
        // The pending device is cleared even when it was null, so each connection needs a new
        // addListener(serial) first.
        mConnectingPMP2 = null;
    }

    /**
     * Callback method called when disconnection detected.
     */
    @Override
    public void onDisconnection() {
        PLog.d(TAG, "onDisconnection");
        // Posts the device before clearing it; the payload is null if the link drops before
        // onConnection ran.
        RxBus.get().post(Pmp2Controller.ACTION_PMP2_DISCONNECTED, mConnectedPMP2 );
        mConnectedPMP2 = null;
    }

    /**
     * Callback method called when connection failed.
     */
    @Override
    public void onConnectionFailed() {
        PLog.d(TAG, "onConnectionFailed");
        // A failed connection is reported under the discovery-error action with fixed text, not a
        // connection action.
        RxBus.get().post(Pmp2Controller.ACTION_PMP2_DISCOVERY_ERROR, "Discovery Error");
        mConnectedPMP2 = null;
    }

    /**
     * Callback method called when an error is reported.
     */
    @Override
    public void onErrorOccurred(String error) {
        PLog.d(TAG, "onErrorOccurred");
    }

    /**
     * Callback method called when a DQData received from PMP2 device.
     *
     * @param map results of received data
     */
    @Override
    public void onDataReceived(Map<DQProperty, List<DQData>> map) {
        // The filter is keyed by property name rather than DQProperty. Two properties with the
        // same name would keep only the last entry.
        Map<String,List<DQData>> mapData = new HashMap<>();
        for(Map.Entry<DQProperty, List<DQData> > entry:map.entrySet()){
            mapData.put(entry.getKey().getName(),entry.getValue());
        }
        // Vehicle 3500 goes to its own filter; every other value uses the default one.
        if ( GblPref.vehicleSelected == 3500 )
            GblPref.Bd.Filter.ReceivedData_vespa_sport(null, null, null, 0, mapData);
        else
            GblPref.Bd.Filter.ReceivedData(null, null, null, 0, mapData);
        // Update counter cycles 0 to 99, for example 99 becomes 100 % 100 = 0.
        GblPref.pmp2Vbatt_contatoreAggiornamento = (++GblPref.pmp2Vbatt_contatoreAggiornamento) % 100;
    }

    /**
     * Callback method called when a command response message has been received from PMP2.
     *
     * @param commandReply Reference to the received message
     */
    @Override
    public void onCommandReplyMessageReceived(final BTRouterCommandReply commandReply) {

        // Each ID is paired with its reply class for the casts below; replies with other IDs are
        // dropped silently.
        if (commandReply.getCommandId() == 0xFE0A) {
            RxBus.get().post(Pmp2Controller.ACTION_GET_DEVICE_LIST, ((GetDevicesListReply) commandReply).getDevices());
        } else if (commandReply.getCommandId() == 0xFF06) {
            String version = ((ReadSwVersionReply) commandReply).getApplicationSwVersion();
            RxBus.get().post(Pmp2Controller.ACTION_GET_SW_VERSION, version);
        } else if (commandReply.getCommandId() == 0xFE02) {
            RxBus.get().post(Pmp2Controller.ACTION_ABORT_INQUIRY, commandReply );
        } else if ( commandReply.getCommandId() == 0xFE0C) {
            RxBus.get().post(Pmp2Controller.ACTION_PMP2_NAME_CHANGED, commandReply );
        } else if ( commandReply.getCommandId() == 0xFE04 ) {
            RxBus.get().post(Pmp2Controller.ACTION_PMP2_READ_ASSOCIATED_TABLE_ROW, commandReply );
        } else if ( commandReply.getCommandId() == 0xFE06 ) {
            RxBus.get().post(Pmp2Controller.ACTION_PMP2_DELETE_ASSOCIATED_DEVICE, commandReply );
        } else if ( commandReply.getCommandId() == 0xFE05 ) {
            RxBus.get().post(Pmp2Controller.ACTION_PMP2_MODIFIED_ASSOCIATED_DEVICE, commandReply );
        }

    }

    /**
     * Callback method called when an inquiry entry event occurred.
     *
     * @param data @see InquiryEntry
     */
    @Override
    public void onInquiryEntry(InquiryEntry data) {
        RxBus.get().post(Pmp2Controller.ACTION_INQUIRY_ENTRY, data);
    }

    /**
     * Callback method called when an inquiry end event occurred.
     *
     * @param data @see InquiryEnd
     */
    @Override
    public void onInquiryEnd(InquiryEnd data) {
        RxBus.get().post(Pmp2Controller.ACTION_INQUIRY_END, data );
    }

    /**
     * Callback method called when a device connection event occurred.
     *
     * @param deviceConnected @see DeviceConnected
     */
    @Override
    public void onDeviceConnected(DeviceConnected deviceConnected) {
        RxBus.get().post(Pmp2Controller.ACTION_PMP2_DEVICE_CONNECTED, deviceConnected);
    }

    /**
     * Callback method called when a device disconnection event occurred.
     *
     * @param deviceDisconnected @see DeviceDisconnected
     */
    @Override
    public void onDeviceDisconnected(DeviceDisconnected deviceDisconnected) {
        RxBus.get().post(Pmp2Controller.ACTION_PMP2_DEVICE_DISCONNECTED, deviceDisconnected);
    }

    /**
     * Callback method called when a device association end event occurred.
     *
     * @param deviceAssociationEnd @see DeviceAssociationEnd
     */
    @Override
    public void onDeviceAssociationEnd(DeviceAssociationEnd deviceAssociationEnd) {
        RxBus.get().post(Pmp2Controller.ACTION_PMP2_DEVICE_ASSOCIATION_END, deviceAssociationEnd);
    }

    /**
     * This event is returned to the app to notify Bluetooth connection events.
     *
     * @param data @see BluetoothStatus
     */
    @Override
    public void onBluetoothStatus(BluetoothStatus data) {
        PLog.d(TAG, "onBluetoothStatus");
        RxBus.get().post(Pmp2Controller.ACTION_PMP2_BT_STATUS, data);
    }

    @Override
    public void onReplyTimeoutFiredForCommand(BTRouterCommand command) {
        // %02X prints at least two hex digits, so 0xFE0A is logged as FE0A.
        Log.d(TAG, String.format("onCommandTimeout 0x%02X", command.getCommandId()));
    }

    // endregion

    private static class Pmp2ControllerHelper {
        /**
         * Holder idiom: the instance is built on the first getInstance() call, and JVM class
         * initialisation runs the constructor only once, even across threads.
         */
        private static final Pmp2Controller INSTANCE = new Pmp2Controller();
    }
}
