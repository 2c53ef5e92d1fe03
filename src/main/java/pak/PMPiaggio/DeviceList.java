/*
 * onCreate sets RESULT_CANCELED first, so any way out except a tap reports a cancel. It then fills
 * devices and a label list from the bonded devices in the same order, so a tapped position indexes
 * the matching device. Only bonded devices are listed; no scan is started.
 */
package pak.PMPiaggio;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import java.util.ArrayList;

/**
 * Lists the phone's paired Bluetooth devices. A tap returns RESULT_OK with the device's MAC in the
 * "address" extra; Back or the offline button return RESULT_CANCELED.
 */
public class DeviceList extends Activity {

    private final ArrayList<BluetoothDevice> devices = new ArrayList<BluetoothDevice>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.device_list);
        setResult(Activity.RESULT_CANCELED);

        ArrayList<String> names = new ArrayList<String>();
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        // A device without Bluetooth has no default adapter; the list then stays empty and the
        // empty view shows.
        if (adapter != null) {
            for (BluetoothDevice device : adapter.getBondedDevices()) {
                devices.add(device);
                // Each label is the name and the MAC on two lines; a device with no name shows
                // "null".
                names.add(device.getName() + "\n" + device.getAddress());
            }
        }

        ListView list = (ListView) findViewById(R.id.device_list);
        list.setEmptyView(findViewById(R.id.device_list_empty));
        list.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, names));
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Intent data = new Intent();
                // Only the MAC string is returned, in the "address" extra.
                data.putExtra("address", devices.get(position).getAddress());
                setResult(Activity.RESULT_OK, data);
                finish();
            }
        });
    }

    /**
     * Finishes with the RESULT_CANCELED set in onCreate.
     */
    public void ClickOffline(View v) {
        finish();
    }
}
