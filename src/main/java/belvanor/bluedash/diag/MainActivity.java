/*
 * Diagnostic screen that connects a DataManager and the shared BluetoothManager, then prints
 * incoming vehicle data. onCreate loads the data definitions, clears any queued messages and
 * registers the Handler, which then receives the manager's events. Each data event empties the OBD
 * and CAN queues in IncomingMessages into one text view. The options menu drives the link:
 * connect, authenticate, open or close a session, disconnect, and send a fixed choice of signals
 * and PIDs to the device.
 */
package belvanor.bluedash.diag;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.TextView;
import android.widget.Toast;

import pak.PMPiaggio.R;

import belvanor.bluedash.SDK.BluetoothManager;
import belvanor.bluedash.SDK.CANEntities;
import belvanor.bluedash.SDK.DataManager;
import belvanor.bluedash.SDK.HexUtilities;
import belvanor.bluedash.SDK.IncomingMessages;
import belvanor.bluedash.SDK.OBDEntities;

public class MainActivity extends Activity {

    private DataManager data;
    private BluetoothManager btManager;
    private TextView main_text;

    /**
     * The connect menu item always uses this device address, and this screen offers no other way
     * to pick a device.
     */
    private String macToConnect = "00:07:80:44:1C:87";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.attr.actionBarDivider);

        main_text = (TextView) findViewById(R.drawable.abc_ab_share_pack_mtrl_alpha);

        try {
            // If loading fails, the activity shows the message and finishes, and the return keeps
            // the rest of onCreate from running while data is still null.
            data = DataManager.getInstance(this, R.raw.class.getFields());
        } catch (Exception e) {
            Toast.makeText(getApplicationContext(), "Error:\n" + e.getMessage(), Toast.LENGTH_SHORT).show();
            finish();
            return;
        }

        // Empties the shared queues before the handler is attached, so the first data event shows
        // only messages that arrive after this point.
        IncomingMessages.clearData();

        btManager = BluetoothManager.getInstance();
        // From here on, connection, error and data events from BluetoothManager reach this
        // activity through eventHandler.
        btManager.setEventHandler(eventHandler);

        for (String dbcName : data.getDbcNames()) {
        	TextView button = (TextView) findViewById(R.drawable.abc_action_bar_item_background_material);
            button.setText(dbcName);
        }
    }

    @Override
    public void onBackPressed() { }
    private final Handler eventHandler = new Handler() {
        private String errorMessage = null;

        @Override
        public void handleMessage(Message msg) {

            // event codes sent by BluetoothManager
            switch (msg.what) {
                case BluetoothManager.EVENT_DATA:
                    newUpdateUi();

                    break;

                case BluetoothManager.EVENT_ERROR:
                    // The error text comes from the "error" string in the message's Bundle, and it
                    // stays in errorMessage after the toast is shown.
                    errorMessage = "Error:\n" + msg.getData().getString("error");
                    Toast.makeText(getApplicationContext(), errorMessage, Toast.LENGTH_SHORT).show();
                    break;
                case BluetoothManager.EVENT_CONNECTED:
                    Toast.makeText(getApplicationContext(), "Connected", Toast.LENGTH_SHORT).show();
                    break;
                case BluetoothManager.EVENT_CONNECTING:
                    Toast.makeText(getApplicationContext(), "Connecting", Toast.LENGTH_SHORT).show();
                    break;
                case BluetoothManager.EVENT_DISCONNECTED:
                    Toast.makeText(getApplicationContext(), "Disconnected", Toast.LENGTH_SHORT).show();
                    break;
                default:
                    break;
            }

        }
    };

    /**
     * update UI
     */
    private void newUpdateUi() {
        // The text is rebuilt from nothing on each call, so the view shows only what this pass
        // takes from the queues. If both queues are empty, the view is cleared.
        String text = "";
        // Each get call takes one entry, so the loop ends once the OBD queue is empty. Raw values
        // are printed in hex.
        while(IncomingMessages.isObdDataPresent()) {
            OBDEntities.OBDData obdData = IncomingMessages.getObdData();
            text+="PID: "+obdData.getPid();
            text+=" mode: "+obdData.getMode();
            text+=" ecu: "+obdData.getEcu();
            text+=" value: "+HexUtilities.asHex(obdData.getValue());
            text+="\n";
        }
        
        while(IncomingMessages.isCanDataPresent()) {
            CANEntities.CANData canData = IncomingMessages.getCanData();
            text+="Signal: "+canData.getName();
            text+=" value: "+canData.getValue();
            text+="\n";
        }
        
        main_text.setText(text);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        getMenuInflater().inflate(R.dimen.abc_action_bar_content_inset_material, menu);

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        switch (item.getItemId()) {
            case R.drawable.abc_btn_check_material:
                btManager.disconnect();

                return true;

            case R.drawable.abc_btn_check_to_on_mtrl_000:
                btManager.sendAuth(null);

                return true;
            case R.drawable.abc_btn_colored_material:
                btManager.openBelvanorSession();
            	return true;
            case R.drawable.abc_btn_default_mtrl_shape:
                btManager.closeBelvanorSession();
            	return true;
            case R.drawable.abc_btn_borderless_material:
                BluetoothDevice device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(macToConnect);
                btManager.connect(device);

                return true;
            // Replaces the whole selection. resetSelection drops earlier choices, then one DBC,
            // two of its CAN signals and five mode 1 PIDs are chosen. Only after that is
            // sendDataSetting called, so the device receives the complete set.
            case R.drawable.abc_btn_check_to_on_mtrl_015:
            	data.resetSelection();
            	data.selectDbc("citroen_c4_picasso_06");
            	data.selectCANMessage("speed");
            	data.selectCANMessage("rpm");
            	data.selectOBDPid(1, "0x0c", 25);
            	data.selectOBDPid(1, "0x0d", 25);
            	data.selectOBDPid(1, "0x04", 25);
            	data.selectOBDPid(1, "0x2f", 25);
            	data.selectOBDPid(1, "0x31", 25);
            	btManager.sendDataSetting();
            	return true;
            default:
                return false;
        }
    }
}
