/*
 * Lets the user pick a role from a list and send one request to the connected PMP2 unit: associate
 * a newly found device, modify an associated device's role, or delete it. The caller hands over
 * the device through one of the two static start methods before the screen opens. onCreate picks
 * the mode from whichever static is set and hides the buttons that don't apply. Each request shows
 * a wait dialog. The router's reply arrives on RxBus, and onDone then either finishes with the
 * change flag set or shows an error.
 */
package pak.PMPiaggio.v2.pmp2;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.CheckedTextView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.dralelix.dquidpmp2.btrouter.commandreply.BTRouterCommandReply;
import com.dralelix.dquidpmp2.btrouter.commandreply.ReadAssociatedDeviceTableRowReply;
import com.dralelix.dquidpmp2.btrouter.event.InquiryEntry;
import com.dralelix.dquidpmp2.core.PMP2;
import com.hwangjr.rxbus.RxBus;
import com.hwangjr.rxbus.annotation.Subscribe;
import com.hwangjr.rxbus.annotation.Tag;

import pak.PMPiaggio.GblPref;
import pak.PMPiaggio.R;
import pak.Utils.Pmp2DeviceConfigurationAdapter;

/**
 * One BT-Router device with its role (the router's connection type, index of
 * R.array.pmp2_device_roles). A device found by a search is associated with the chosen role; an
 * associated device can get another role or be deleted. A change the router confirms sets
 * GblPref.pmp2DeviceConfigurationWithChange and closes the screen.
 */
public class Pmp2DeviceConfigurationActivity extends AppCompatActivity {

    // SDK objects can't travel in an Intent, so the device to show is handed over here.
    private static InquiryEntry sInquiryEntry;
    /**
     * Each start method sets one of these and clears the other, so onCreate's null test on sDevice
     * chooses between the modify/delete mode and the associate mode.
     */
    private static ReadAssociatedDeviceTableRowReply sDevice;

    /**
     * Row index in the roles list; -1 means no role is chosen yet, and associate and modify refuse
     * to send until one is.
     */
    private int selectedRole = -1;
    private ProgressDialog mProgressDialog;

    /**
     * Call this before the screen is created, because onCreate reads sInquiryEntry directly.
     */
    public static void startWithInquiryEntry(Context context, InquiryEntry entry) {
        sInquiryEntry = entry;
        sDevice = null;
        context.startActivity(new Intent(context, Pmp2DeviceConfigurationActivity.class));
    }

    public static void startWithDevice(Context context, ReadAssociatedDeviceTableRowReply device) {
        sDevice = device;
        sInquiryEntry = null;
        context.startActivity(new Intent(context, Pmp2DeviceConfigurationActivity.class));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.pmp2_device_configuration);
        setTitle("BT-Router");
        // Cleared on each opening, so a caller only sees true if this visit's request succeeded.
        GblPref.pmp2DeviceConfigurationWithChange = false;

        String[] roles = getResources().getStringArray(R.array.pmp2_device_roles);
        TextView name = findViewById(R.id.pmp2_device_configuration_name);
        if (sDevice != null) {
            name.setText(sDevice.getFriendlyName());
            int role = sDevice.getConnectionType();
            // A connection type outside the roles array leaves nothing checked; with three roles,
            // for example, a type of 3 gives -1.
            selectedRole = (role >= 0 && role < roles.length) ? role : -1;
            findViewById(R.id.pmp2_device_configuration_associate).setVisibility(View.GONE);
        } else {
            name.setText(sInquiryEntry.getFriendlyName());
            findViewById(R.id.pmp2_device_configuration_modify).setVisibility(View.GONE);
            findViewById(R.id.pmp2_device_configuration_delete).setVisibility(View.GONE);
        }

        final ListView list = findViewById(R.id.pmp2_device_configuration_roles);
        list.setAdapter(new Pmp2DeviceConfigurationAdapter(this, roles, selectedRole));
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                selectedRole = position;
                ((Pmp2DeviceConfigurationAdapter) parent.getAdapter()).setCurrentRole(position);
                // Only the rows now on screen are rechecked here; rows bound later take their
                // state from the adapter's current role set just above.
                for (int i = 0; i < list.getChildCount(); i++) {
                    View row = list.getChildAt(i);
                    ((CheckedTextView) row.findViewById(R.id.pmp2_device_configuration_role_name)).setChecked(row == view);
                }
            }
        });

        // Registers the @Subscribe methods below; onDestroy must unregister, or the bus keeps
        // delivering replies to a finished screen.
        RxBus.get().register(this);
    }

    @Override
    protected void onDestroy() {
        RxBus.get().unregister(this);
        // Dismissing here keeps a wait dialog from outliving the screen if it closes before the
        // reply.
        if (mProgressDialog != null)
            mProgressDialog.dismiss();
        super.onDestroy();
    }

    /**
     * Returns the connected unit after showing the wait dialog, or null (nothing to send to).
     */
    private PMP2 startRequest(boolean needsRole) {
        PMP2 pmp2 = Pmp2Controller.getInstance().getConnectedPMP2();
        // With no connected unit the tap does nothing and shows no message.
        if (pmp2 == null)
            return null;
        // Associate and modify need a role; delete passes false because it sends only the table
        // row.
        if (needsRole && selectedRole < 0) {
            Toast.makeText(this, R.string.pmp2_configuration_choose_role, Toast.LENGTH_SHORT).show();
            return null;
        }
        mProgressDialog = new ProgressDialog(this);
        mProgressDialog.setMessage(getString(R.string.pmp2_configuration_working));
        mProgressDialog.show();
        return pmp2;
    }

    /**
     * The router pairs with the device itself, so no link key is passed.
     */
    public void onAssociate(View v) {
        // Associate mode only: sInquiryEntry is set, and the associate button is the only one
        // visible.
        PMP2 pmp2 = startRequest(true);
        if (pmp2 != null)
            pmp2.associateWithDevice(sInquiryEntry.getEntryNumber(), 0, 0, selectedRole);
    }

    /**
     * Changes only the role; the device's other settings are sent back as read.
     */
    public void onModify(View v) {
        PMP2 pmp2 = startRequest(true);
        if (pmp2 != null)
            pmp2.modifyAssociatedDeviceWithTableRow(sDevice.getTableRow(), sDevice.getAutoConnection(),
                    selectedRole, sDevice.getVolume(), sDevice.getSource());
    }

    public void onDelete(View v) {
        // Delete mode only: sDevice is set here, because onCreate hides this button for a found
        // device.
        PMP2 pmp2 = startRequest(false);
        if (pmp2 != null)
            pmp2.deleteAssociatedDeviceWithTableRow(sDevice.getTableRow());
    }

    @Subscribe(tags = {@Tag(Pmp2Controller.ACTION_PMP2_DEVICE_ASSOCIATION_END)})
    public void onAssociationEnd(Object associationEnd) {
        // Any association-end event counts as success; its payload is not examined.
        onDone(true);
    }

    @Subscribe(tags = {@Tag(Pmp2Controller.ACTION_PMP2_MODIFIED_ASSOCIATED_DEVICE), @Tag(Pmp2Controller.ACTION_PMP2_DELETE_ASSOCIATED_DEVICE)})
    public void onDeviceChanged(BTRouterCommandReply reply) {
        // Modify and delete replies share this handler; the router's result flag decides success
        // or failure.
        onDone(reply.isResultOk());
    }

    /**
     * Replies that come while no request of this screen is pending are ignored.
     */
    private void onDone(boolean ok) {
        if (mProgressDialog == null)
            return;
        mProgressDialog.dismiss();
        // Clearing the dialog means a later or duplicate reply finds it null and is dropped.
        mProgressDialog = null;
        if (ok) {
            GblPref.pmp2DeviceConfigurationWithChange = true;
            finish();
        } else {
            // On failure the screen stays open, so the user can choose again and retry.
            Toast.makeText(this, R.string.pmp2_configuration_failed, Toast.LENGTH_SHORT).show();
        }
    }
}
