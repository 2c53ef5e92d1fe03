/*
 * Shows the devices that a connected PMP2 Bluetooth router reports, in three lists (connected,
 * associated and discovered), and lets the user rename the unit, pick its language, search for new
 * devices and open a configuration screen for one. Commands go out through the PMP2 object held by
 * Pmp2Controller. Replies come back later as RxBus events to the @Subscribe methods, so boolean
 * flags and a request queue record which operation each reply belongs to. A Timer polls the
 * connected list every five seconds, each connected-list reply asks for the associated list, and
 * the associated reply is filtered against the connected one. Searching and renaming both switch
 * the unit to Bluetooth mode 1, act when a status event confirms that mode, then return to mode 0,
 * with polling cancelled meanwhile.
 */
package pak.PMPiaggio.v2.pmp2;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.transition.TransitionManager;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.dralelix.dquidpmp2.btrouter.commandreply.ReadAssociatedDeviceTableRowReply;
import com.dralelix.dquidpmp2.btrouter.commandreply.SetBluetoothNameReply;
import com.dralelix.dquidpmp2.btrouter.event.BluetoothStatus;
import com.dralelix.dquidpmp2.btrouter.event.DeviceConnected;
import com.dralelix.dquidpmp2.btrouter.event.DeviceDisconnected;
import com.dralelix.dquidpmp2.btrouter.event.InquiryEntry;
import com.dralelix.dquidpmp2.core.PMP2;
import com.hwangjr.rxbus.RxBus;
import com.hwangjr.rxbus.annotation.Subscribe;
import com.hwangjr.rxbus.annotation.Tag;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ConcurrentLinkedQueue;

import pak.PMPiaggio.GblPref;
import pak.PMPiaggio.R;
import pak.Utils.NonScrollListView;
import pak.Utils.Pmp2DeviceListAdapter;
import pak.Utils.Pmp2DeviceListAdapter.Device;

/**
 * Must be registered on RxBus, which onCreate does, for any list, search or rename reply to reach
 * it; onDestroy unregisters it.
 */
public class Pmp2DeviceListActivity extends AppCompatActivity {

    private final static String TAG = "Pmp2DeviceConfiguration";

    NonScrollListView mConnectedListView;
    Pmp2DeviceListAdapter mConnectedDeviceAdapter;
    NonScrollListView mAssociatedListView;
    Pmp2DeviceListAdapter mAssociatedDeviceAdapter;
    NonScrollListView mDiscoveredListView;
    Pmp2DeviceListAdapter mDiscoveredDeviceAdapter;
    ProgressDialog mProgressDialog;
    // The lists asked for (1 connected, 0 associated), oldest first: the unit answers one command
    // at a time, in order, so each device list reply answers the oldest one.
    final ConcurrentLinkedQueue<Integer> requestedDeviceLists = new ConcurrentLinkedQueue<>();
    /**
     * True from startInquiry until a mode 0 status event or the next polling tick; while true, a
     * mode 1 status starts the inquiry instead of a rename.
     */
    boolean isInquiring = false;
    /**
     * True while a rename is in progress, from the editor action until the mode 0 status event
     * that follows the name reply.
     */
    boolean isChangingName = false;
    boolean isInfoLayoutVisible = false;
    /**
     * Set only by a click on a connected or associated row, so that the next table-row reply opens
     * the configuration screen rather than being added to the associated list.
     */
    boolean isWaitingForAssociatedTableRow = false;
    /**
     * Swallows the first onItemSelected call, which the Spinner makes for its initial selection,
     * so opening the screen does not send a language to the unit.
     */
    boolean isInitializationCall = true;
    ViewGroup infoLayout;
    EditText pmp2NameEdittext;
    Spinner pmp2SetLanguageSpinner;
    TextView pmp2SoftwareVersionTextview;
    String newPmp2Name;
    //Timers
    public Timer Timer_device_list;
    private Handler handler = new Handler();
    //Misc var
    private HashMap<Integer, String> cur_connected_devices, cur_associated_devices;
    private boolean cur_connected_devices_check = false, cur_associated_devices_check = false;

    /**
     * FLAG_ACTIVITY_NEW_TASK lets a Context that is not an Activity, such as a service or the
     * application, start this screen.
     */
    public static void start(Context context) {
        Intent intent = new Intent(context, Pmp2DeviceListActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_pmp2_device_list);

        // Keeps the display on while the screen is open, since the lists update from periodic
        // polling.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setTitle("BT-Router");
            actionBar.setDisplayHomeAsUpEnabled(true);
        }

        infoLayout = findViewById(R.id.pmp2_device_list_info_layout);
        pmp2NameEdittext = findViewById(R.id.pmp2_device_name_edittext);
        pmp2SetLanguageSpinner = findViewById(R.id.pmp2_device_language_spinner);
        pmp2SoftwareVersionTextview = findViewById(R.id.pmp2_device_fw_version_textview);

        pmp2NameEdittext.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Reacts to the keyboard's Done action or a hardware Enter key-down; other editor
                // actions fall through to the final return.
                if (actionId == EditorInfo.IME_ACTION_DONE ||
                        (event.getAction() == KeyEvent.ACTION_DOWN &&
                                event.getKeyCode() == KeyEvent.KEYCODE_ENTER)) {

                    newPmp2Name = v.getText().toString().trim();
                    PMP2 pmp2 = Pmp2Controller.getInstance().getConnectedPMP2();

                    // An empty or whitespace-only name, or no connected unit, sends nothing, but
                    // the keyboard below is still hidden.
                    if (!newPmp2Name.isEmpty() && !newPmp2Name.equals("") && pmp2 != null) {
                        // Stops polling for the rest of the rename; it is not restarted here, only
                        // by onResume or onInquiryEnd.
                        if (Timer_device_list != null) {
                            Timer_device_list.cancel();
                            Timer_device_list = null;
                            cur_associated_devices_check = cur_connected_devices_check = false;
                        }
                        isChangingName = true;
                        mProgressDialog = new ProgressDialog(Pmp2DeviceListActivity.this);
                        mProgressDialog.setMessage(getResources().getString(R.string.pmp2_modifying_name));
                        mProgressDialog.setCancelable(false);
                        mProgressDialog.show();
                        // The name is not sent yet: onBluetoothStatus sends it once the unit
                        // reports mode 1, and onPmp2NameChanged then switches back to mode 0.
                        pmp2.setBluetoothMode(1);
                        GblPref.pmp2Mode = 1;

                    }
                    pmp2NameEdittext.clearFocus();
                    InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(pmp2NameEdittext.getWindowToken(), 0);
                }
                // Returning false leaves the framework's default handling of the action in place.
                return false;
            }
        });

        pmp2SetLanguageSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                if (isInitializationCall) {
                    isInitializationCall = false;
                    return;
                }
                // Sends the Spinner position directly as the language index, so the entry order
                // must match the order the unit expects.
                PMP2 pmp2 = Pmp2Controller.getInstance().getConnectedPMP2();
                if (pmp2 != null) {
                    pmp2.setLanguage(position);
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });

        mConnectedListView = findViewById(R.id.pmp2_device_configuration_connected_device_list);
        mAssociatedListView = findViewById(R.id.pmp2_device_configuration_associated_device_list);
        mDiscoveredListView = findViewById(R.id.pmp2_device_configuration_discovered_device_list);

        View headerConnectedView = getLayoutInflater().inflate(R.layout.list_header, null);
        TextView headerConnectedText = headerConnectedView.findViewById(R.id.header_text);
        headerConnectedText.setText(getResources().getString(R.string.pmp2_section_connected));
        // Each list gets a header row, which takes position 0, so the click handlers below skip
        // position 0 and read the adapter at position - 1.
        mConnectedListView.addHeaderView(headerConnectedView);

        View headerAssociatedView = getLayoutInflater().inflate(R.layout.list_header, null);
        TextView headerAssociatedText = headerAssociatedView.findViewById(R.id.header_text);
        headerAssociatedText.setText(getResources().getString(R.string.pmp2_section_associated));
        mAssociatedListView.addHeaderView(headerAssociatedView);

        View headerDiscoveredView = getLayoutInflater().inflate(R.layout.list_header, null);
        TextView headerDiscoveredText = headerDiscoveredView.findViewById(R.id.header_text);
        headerDiscoveredText.setText(getResources().getString(R.string.pmp2_section_discovered));
        mDiscoveredListView.addHeaderView(headerDiscoveredView);

        //Fill connected DeviceList
        mConnectedDeviceAdapter = new Pmp2DeviceListAdapter(this, R.layout.list_row_right_arrow, R.id.device_name_textview);
        mConnectedListView.setAdapter(mConnectedDeviceAdapter);
        mConnectedListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                // Position 0 is the header; a click on it, or on an empty list, does nothing.
                if (mConnectedDeviceAdapter.getCount() == 0 || position <= 0) {
                    return;
                }

                Device device = mConnectedDeviceAdapter.getItem(position - 1);
                PMP2 pmp2 = Pmp2Controller.getInstance().getConnectedPMP2();
                if (pmp2 != null) {
                    // Set before sending the read so that onReadAssociatedTableRow treats the
                    // reply as this click's answer and opens the configuration screen.
                    isWaitingForAssociatedTableRow = true;
                    pmp2.readAssociatedDevicesTableRow(device.getTableRow());
                }
            }
        });

        //Fill associated DeviceList
        mAssociatedDeviceAdapter = new Pmp2DeviceListAdapter(this, R.layout.list_row_right_arrow, R.id.device_name_textview);
        mAssociatedListView.setAdapter(mAssociatedDeviceAdapter);
        mAssociatedListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                if (mAssociatedDeviceAdapter.getCount() == 0 || position <= 0) {
                    return;
                }

                Device device = mAssociatedDeviceAdapter.getItem(position - 1);
                PMP2 pmp2 = Pmp2Controller.getInstance().getConnectedPMP2();
                if (pmp2 != null) {
                    isWaitingForAssociatedTableRow = true;
                    pmp2.readAssociatedDevicesTableRow(device.getTableRow());
                }
            }
        });

        //Fill discovered DeviceList
        mDiscoveredDeviceAdapter = new Pmp2DeviceListAdapter(this, R.layout.list_row_right_arrow, R.id.device_name_textview);
        mDiscoveredListView.setAdapter(mDiscoveredDeviceAdapter);
        mDiscoveredListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                if (mDiscoveredDeviceAdapter.getCount() == 0 || position <= 0) {
                    return;
                }

                // Discovered entries already carry their InquiryEntry, so no round trip to the
                // unit is needed before opening the configuration screen.
                InquiryEntry entry = mDiscoveredDeviceAdapter.getItem(position - 1).getEntry();
                Pmp2DeviceConfigurationActivity.startWithInquiryEntry(Pmp2DeviceListActivity.this, entry);
            }
        });

        // Registering only after the adapters exist means the subscriber methods, which use those
        // adapters, never see them null.
        RxBus.get().register(this);

        // Fills the info fields from values cached in GblPref; with no connected unit they stay as
        // laid out.
        PMP2 pmp2 = Pmp2Controller.getInstance().getConnectedPMP2();
        if (pmp2 != null) {
            pmp2NameEdittext.setText(GblPref.pmp2Name);
            pmp2SoftwareVersionTextview.setText(GblPref.pmp2SwVersion);
        }

    }

    @Override
    protected void onResume() {
        super.onResume();

        // Every return to the screen starts from empty lists that are rebuilt from fresh replies.
        mConnectedDeviceAdapter.clear();
        mAssociatedDeviceAdapter.clear();
        mDiscoveredDeviceAdapter.clear();

        mConnectedDeviceAdapter.notifyDataSetChanged();
        mAssociatedDeviceAdapter.notifyDataSetChanged();
        mDiscoveredDeviceAdapter.notifyDataSetChanged();

        PMP2 pmp2 = Pmp2Controller.getInstance().getConnectedPMP2();
        if (pmp2 != null) {

            if (Timer_device_list == null) {
                Timer_device_list = new Timer();
                // The first poll runs after 3 s and then every 5 s, for example at 3, 8 and 13 s
                // after resuming, on the Timer's own thread.
                Timer_device_list.schedule(new TimerTask() {
                    @Override
                    public void run() {
                        Timer_device_list_fnc();
                    }
                }, 3000, 5000);
            }

            // When GblPref.pmp2DeviceConfigurationWithChange is false, the connected list is
            // requested at once instead of waiting for the first poll; the 1 is queued before
            // sending so the reply can be matched.
            if (!GblPref.pmp2DeviceConfigurationWithChange) {
                requestedDeviceLists.add(1);
                Log.d(TAG, "getDevicesList ret: " + pmp2.getDevicesList(1));
            }
        }
        // Drops any click still waiting for its reply, so a late table-row reply goes to the
        // associated list instead of opening a second configuration screen.
        isWaitingForAssociatedTableRow = false;
    }

    @Override
    protected void onPause() {
        // Polling stops while the screen is away; onResume starts it again.
        if (Timer_device_list != null) {
            Timer_device_list.cancel();
            Timer_device_list = null;
            cur_associated_devices_check = cur_connected_devices_check = false;
        }
        super.onPause();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.pmp2_device_list_menu, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        switch (item.getItemId()) {
            case android.R.id.home:
                // Polling stops before leaving, and the cleared flag fields go with it.
                if (Timer_device_list != null) {
                    Timer_device_list.cancel();
                    Timer_device_list = null;
                    cur_associated_devices_check = cur_connected_devices_check = false;
                }
                onBackPressed();
                return true;
            // Stops polling for the whole search; onInquiryEnd restarts it with no initial delay.
            case R.id.action_search:
                if (Timer_device_list != null) {
                    Timer_device_list.cancel();
                    Timer_device_list = null;
                    cur_associated_devices_check = cur_connected_devices_check = false;
                }
                startInquiry();
                break;
            case R.id.action_info:
                // On API 19 and above, the info panel's show/hide is animated; older versions
                // switch it instantly.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                    ViewGroup container = findViewById(R.id.pmp2_device_list_container);
                    TransitionManager.beginDelayedTransition(container);
                }
                isInfoLayoutVisible = !isInfoLayoutVisible;
                infoLayout.setVisibility(isInfoLayoutVisible ? View.VISIBLE : View.GONE);
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onDestroy() {
        RxBus.get().unregister(this);
        if (mProgressDialog != null) {
            mProgressDialog.dismiss();
        }
        super.onDestroy();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    /**
     * Opens a progress dialog whose negative button aborts the search and asks for mode 1; the
     * inquiry itself starts in onBluetoothStatus once the unit reports mode 1.
     */
    private void startInquiry() {
        Log.e("INQUIRY","startInquiry - init");
        PMP2 pmp2 = Pmp2Controller.getInstance().getConnectedPMP2();
        // A second search while one is running is ignored, as is a search with no connected unit.
        if (pmp2 != null && !isInquiring) {
            Log.e("INQUIRY","startInquiry - not inquiring");

            mDiscoveredDeviceAdapter.clear();

            mProgressDialog = new ProgressDialog(Pmp2DeviceListActivity.this);
            mProgressDialog.setMessage(getResources().getString(R.string.pmp2_alert_searching_device));
            mProgressDialog.setCancelable(false);
            mProgressDialog.setButton(DialogInterface.BUTTON_NEGATIVE, getResources().getString(R.string.pmp2_alert_stop_searching_device), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    stopInquiry();
                }
            });
            mProgressDialog.show();
            isInquiring = true;
            // The mode change is mirrored in GblPref.pmp2Mode right away, before the unit confirms
            // it.
            pmp2.setBluetoothMode(1);
            GblPref.pmp2Mode = 1;
        }
    }

    /**
     * Only asks the unit to abort; the flags and dialog are cleared later by onInquiryEnd and the
     * mode 0 status event.
     */
    private void stopInquiry() {
        Log.e("INQUIRY","stopInquiry - init");

        if (isInquiring) {
            Log.e("INQUIRY","stopInquiry - is inquiring");

            PMP2 pmp2 = Pmp2Controller.getInstance().getConnectedPMP2();
            if (pmp2 != null) {
                pmp2.abortInquiry();
            }
        }
    }

    @Subscribe(tags = {@Tag(Pmp2Controller.ACTION_GET_DEVICE_LIST)})
    public void onDeviceList(HashMap<Integer, String> mapDevices) {

        Log.e("INQUIRY","onDeviceList - init");
        // Takes the oldest pending request; a reply with nothing pending polls null and is
        // ignored, as is any value other than 1 or 0.
        Integer requested = requestedDeviceLists.poll();
        if (requested != null && requested == 1) {
            Log.e("INQUIRY","onDeviceList Connected. Size: "+mapDevices.size());
            // Map keys are table rows and values are names; entries are appended to what the
            // adapter already holds, and this branch does not notify the connected list, which is
            // refreshed at the end of the associated branch.
            for(Map.Entry<Integer, String> entry : mapDevices.entrySet()) {
                Device device = new Device(entry.getValue(), entry.getKey());
                mConnectedDeviceAdapter.add(device);
            }

            // The associated list is asked for only after the connected reply, and 0 is queued
            // first so that the next reply is read as associated.
            requestedDeviceLists.add(0);
            PMP2 pmp2 = Pmp2Controller.getInstance().getConnectedPMP2();
            pmp2.getDevicesList(0);
        } else if (requested != null && requested == 0) {
            Log.e("INQUIRY","onDeviceList Associated. Size: "+mapDevices.size());
            for(Map.Entry<Integer, String> entry : mapDevices.entrySet()) {
                Device device = new Device(entry.getValue(), entry.getKey());
                mAssociatedDeviceAdapter.add(device);
            }

            // Devices in both lists are removed from the associated one. For example, connected
            // rows {2} and an associated reply {1: "A", 2: "B"} leave only "A" shown as
            // associated.
            ArrayList<Device> devicesToRemove = new ArrayList<>();
            for (int i=0; i<mConnectedDeviceAdapter.getCount(); i++) {
                for (int k=0; k<mAssociatedDeviceAdapter.getCount(); k++) {
                    // Table rows are matched with ==; the removals are collected first and made
                    // after the loops so that the loop indexes do not shift.
                    if (mConnectedDeviceAdapter.getItem(i).getTableRow()==mAssociatedDeviceAdapter.getItem(k).getTableRow()) {
                        devicesToRemove.add(mAssociatedDeviceAdapter.getItem(k));
                    }
                }
            }

            if (devicesToRemove.size()>0) {
                for (Device device : devicesToRemove) {
                    mAssociatedDeviceAdapter.remove(device);
                }
            }

            // One refresh of both lists after the connected and associated replies are both in.
            mConnectedDeviceAdapter.notifyDataSetChanged();
            mAssociatedDeviceAdapter.notifyDataSetChanged();
        }
    }

    @Subscribe(tags = {@Tag(Pmp2Controller.ACTION_INQUIRY_ENTRY)})
    public void onInquiryEntry(InquiryEntry entry) {
        Log.e("INQUIRY","onInquiryEntry- init");
        // Each search result is appended as it arrives; startInquiry clears the list when a new
        // search begins.
        mDiscoveredDeviceAdapter.add(new Device(entry));
        mDiscoveredDeviceAdapter.notifyDataSetChanged();
    }

    /**
     * Runs both when the search ends on its own and when it is aborted; the event object is not
     * read.
     */
    @Subscribe(tags = {@Tag(Pmp2Controller.ACTION_INQUIRY_END),@Tag(Pmp2Controller.ACTION_ABORT_INQUIRY)})
    public void onInquiryEnd(Object event) {
        Log.e("INQUIRY","onInquiryEnd- init");

        PMP2 pmp2 = Pmp2Controller.getInstance().getConnectedPMP2();
        if (pmp2 != null) {
            // Returns the unit to mode 0, which leads to the mode 0 status event that clears
            // isInquiring.
            pmp2.setBluetoothMode(0);
            GblPref.pmp2Mode = 0;

            // Restarts polling with no initial delay, so the lists refresh right after the search;
            // it is skipped if a timer already exists.
            if (Timer_device_list == null) {
                Timer_device_list = new Timer();
                Timer_device_list.schedule(new TimerTask() {
                    @Override
                    public void run() {
                        Timer_device_list_fnc();
                    }
                }, 0, 5000);
            }
        }
        // The dialog reference is kept here; onBluetoothStatus may dismiss it again and null it.
        if (mProgressDialog != null) {
            mProgressDialog.dismiss();
        }
    }

    @Subscribe(tags = {@Tag(Pmp2Controller.ACTION_GET_SW_VERSION)})
    public void onReadSoftwareVersion(String pmp2SwVersion) {
        pmp2SoftwareVersionTextview.setText(pmp2SwVersion);
    }

    @Subscribe(tags = {@Tag(Pmp2Controller.ACTION_PMP2_BT_STATUS)})
    public void onBluetoothStatus(BluetoothStatus bluetoothStatus) {

        PMP2 pmp2 = Pmp2Controller.getInstance().getConnectedPMP2();
        Log.e("INQUIRY","onBluetoothStatus- init");
        if (pmp2 == null) {
            return;
        }

        // Mode 1 is when searching or renaming can act; if both flags are set, the search runs and
        // the rename waits.
        if (bluetoothStatus.getMode()==1) {
            GblPref.pmp2Mode = 1;
            if (isInquiring) {
                pmp2.inquiry();
            } else if (isChangingName) {
                // The name saved by the editor action is sent now that the unit is in mode 1;
                // onPmp2NameChanged handles the reply.
                if (newPmp2Name != null) {
                    pmp2.setBluetoothName(newPmp2Name);
                }
            }
        } else if (bluetoothStatus.getMode()==0) {
            // Mode 0 ends whichever operation was running, closing its dialog; the toast is shown
            // only for a rename.
            GblPref.pmp2Mode = 0;
            if (isInquiring) {
                isInquiring = false;
                if (mProgressDialog != null) {
                    mProgressDialog.dismiss();
                    mProgressDialog = null;
                }
            }
            if (isChangingName) {
                isChangingName = false;
                newPmp2Name = null;
                if (mProgressDialog != null) {
                    mProgressDialog.dismiss();
                    mProgressDialog = null;
                }
                Toast.makeText(Pmp2DeviceListActivity.this, getResources().getString(R.string.pmp2_name_modified), Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * Confirms the rename by moving the unit back to mode 0; the resulting status event finishes
     * the rename in onBluetoothStatus.
     */
    @Subscribe(tags = {@Tag(Pmp2Controller.ACTION_PMP2_NAME_CHANGED)})
    public void onPmp2NameChanged(SetBluetoothNameReply reply) {

        PMP2 pmp2 = Pmp2Controller.getInstance().getConnectedPMP2();
        if (pmp2 == null) {
            return;
        }

        pmp2.setBluetoothMode(0);
        GblPref.pmp2Mode = 0;

    }

    @Subscribe(tags = {@Tag(Pmp2Controller.ACTION_PMP2_READ_ASSOCIATED_TABLE_ROW)})
    public void onReadAssociatedTableRow(ReadAssociatedDeviceTableRowReply reply) {

        Log.e("INQUIRY","onReadAssociatedTableRow- init");

        // A reply to a row click opens the configuration screen once and clears the flag; any
        // other reply is added as an associated device unless its table row is already connected.
        if (isWaitingForAssociatedTableRow) {
            isWaitingForAssociatedTableRow = false;
            Pmp2DeviceConfigurationActivity.startWithDevice(Pmp2DeviceListActivity.this, reply);
        } else {
            // A row that is already in the connected list returns here without being added, so no
            // device appears in both lists.
            for (int i = 0; i < mConnectedDeviceAdapter.getCount(); i++) {
                if (reply.getTableRow() == mConnectedDeviceAdapter.getItem(i).getTableRow()) {
                    return;
                }
            }
            mAssociatedDeviceAdapter.add(new Device(reply.getFriendlyName(), reply.getTableRow()));
            mAssociatedDeviceAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Moves the first associated device with the same table row to the connected list; if none
     * matches, nothing changes.
     */
    @Subscribe(tags = {@Tag(Pmp2Controller.ACTION_PMP2_DEVICE_CONNECTED)})
    public void onDeviceConnected(DeviceConnected deviceConnected) {
        for (int i = 0; i < mAssociatedDeviceAdapter.getCount(); i++) {
            if (deviceConnected.getTableRow() == mAssociatedDeviceAdapter.getItem(i).getTableRow()) {
                Device device = mAssociatedDeviceAdapter.getItem(i);
                mAssociatedDeviceAdapter.remove(device);
                mConnectedDeviceAdapter.add(device);
                mAssociatedDeviceAdapter.notifyDataSetChanged();
                mConnectedDeviceAdapter.notifyDataSetChanged();
                return;
            }
        }
    }

    /**
     * The reverse of onDeviceConnected: the matching connected device goes back to the associated
     * list, and an unknown row is ignored.
     */
    @Subscribe(tags = {@Tag(Pmp2Controller.ACTION_PMP2_DEVICE_DISCONNECTED)})
    public void onDeviceDisconnected(DeviceDisconnected deviceDisconnected) {
        for (int i = 0; i < mConnectedDeviceAdapter.getCount(); i++) {
            if (deviceDisconnected.getTableRow() == mConnectedDeviceAdapter.getItem(i).getTableRow()) {
                Device device = mConnectedDeviceAdapter.getItem(i);
                mConnectedDeviceAdapter.remove(device);
                mAssociatedDeviceAdapter.add(device);
                mAssociatedDeviceAdapter.notifyDataSetChanged();
                mConnectedDeviceAdapter.notifyDataSetChanged();
                return;
            }
        }
    }


    /**
     * Runs on the Timer's thread. It queues a connected-list request, which onDeviceList then
     * chains into the associated request.
     */
    private void Timer_device_list_fnc() {
        PMP2 pmp2 = Pmp2Controller.getInstance().getConnectedPMP2();

        if (pmp2 != null) {
            requestedDeviceLists.add(1);
            Log.d(TAG, "getDevicesList ret: " + pmp2.getDevicesList(1));
            // Each poll also clears isInquiring, so a search left marked as running by a lost
            // status event does not block the next startInquiry for longer than one poll.
            isInquiring=false;
        }
    }
}
