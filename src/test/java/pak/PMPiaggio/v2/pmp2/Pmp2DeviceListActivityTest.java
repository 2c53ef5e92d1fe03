/*
 * Runs the BT-router device list screen against a Pmp2Unit attached to the application and a bound
 * CoboBtClassicService, connected through Pmp2BackgroundService the way the app connects it.
 * waitFor advances the main looper until each reply lands. One long test walks through the
 * connected and associated lists, a pause and resume while a poll is pending, two device searches,
 * associating a device with a role, deleting it once connected, and setting the language and name
 * from the info panel. Two short tests check how device-list and table-row replies parse, with
 * packets built by reply(), and that a recycled role row shows its own role. tearDown undoes the
 * setup in reverse order.
 */
package pak.PMPiaggio.v2.pmp2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.os.Looper;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;
import android.widget.CheckedTextView;
import android.widget.ListView;
import android.widget.TextView;

import com.dralelix.cobolibrary.CoboBtClassicService;
import com.dralelix.dquidpmp2.btrouter.commandreply.BTRouterCommandReply;
import com.dralelix.dquidpmp2.btrouter.commandreply.GetDevicesListReply;
import com.dralelix.dquidpmp2.btrouter.commandreply.ReadAssociatedDeviceTableRowReply;
import com.dralelix.dquidpmp2.core.PMP2;
import com.hwangjr.rxbus.RxBus;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import pak.Functions.CTimers;
import pak.PMPiaggio.BlueDashMethod;
import pak.PMPiaggio.GblPref;
import pak.PMPiaggio.Pmp2BackgroundService;
import pak.PMPiaggio.R;
import pak.Utils.GPSTracker;
import pak.Utils.Pmp2DeviceConfigurationAdapter;
import pak.Utils.Pmp2DeviceListAdapter;
import standin.pmp2.BtRouter;
import standin.pmp2.Pmp2Unit;

/**
 * J12: the BT-router screens on the stand-in unit, connected as the app connects it (background
 * service, Pmp2Controller): lists, search, associate, delete, rename.
 */
@RunWith(RobolectricTestRunner.class)
public class Pmp2DeviceListActivityTest {

    private Pmp2Unit unit;
    private Pmp2BackgroundService service;
    private ActivityController<Pmp2DeviceListActivity> list;

    @After
    public void tearDown() throws Exception {
        // list stays null when a test fails before the screen is built, or when the test never
        // uses it.
        if (list != null) {
            shadowOf(list.get()).clickMenuItem(android.R.id.home); // stops the polling
            list.destroy();
        }
        if (service != null) RxBus.get().unregister(service);
        if (GblPref.Tmr != null) GblPref.Tmr.CancelTimers();
        // the SDK keeps the unit's object for the next test: leave it disconnected
        PMP2 pmp2 = Pmp2Controller.getInstance().getConnectedPMP2();
        // Waits only when disconnect() returns true; a false return skips the wait.
        if (pmp2 != null && pmp2.disconnect()) waitFor("disconnected", () -> !pmp2.isConnected());
        // The unit is detached only after the disconnect has finished, so the SDK sees a clean
        // close.
        if (unit != null) unit.detach();
    }

    @Test
    public void listsSearchAssociateDeleteAndRename() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        unit = Pmp2Unit.attach(app);
        // Binding to CoboBtClassicService returns the binder of a real service instance made by
        // Robolectric, so the app's BT layer runs its own code.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, CoboBtClassicService.class),
                Robolectric.setupService(CoboBtClassicService.class).onBind(null));
        // the PMP2 start as WorkerActivity makes it
        new GblPref(app);
        GblPref.vehicleSelected = 3000;
        // An empty version means the wait below can only pass once the unit's version has actually
        // been read.
        GblPref.pmp2SwVersion = "";
        GblPref.pmp2DeviceConfigurationWithChange = false;
        GblPref.Bd = new BlueDashMethod(app);
        GblPref.Tmr = new CTimers(app);
        GblPref.gps = new GPSTracker(app);
        service = Robolectric.buildService(Pmp2BackgroundService.class).create().startCommand(0, 1).get();
        waitFor("unit connected, version read", () -> BtRouter.SW_VERSION.equals(GblPref.pmp2SwVersion));

        // the settings' BT-router button
        Pmp2DeviceListActivity.start(app);
        // start() launches through the application; the intent the shadow caught builds the screen
        // exactly as launched.
        list = Robolectric.buildActivity(Pmp2DeviceListActivity.class, shadowOf(app).getNextStartedActivity()).setup();
        Pmp2DeviceListActivity screen = list.get();
        assertEquals(BtRouter.SW_VERSION, screen.pmp2SoftwareVersionTextview.getText().toString());
        waitForLists(screen, Arrays.asList("Rider phone"), Arrays.asList("Intercom"));
        // back to the screen while a poll waits for its associated list: each reply to its list
        waitFor("a poll half way", () -> screen.requestedDeviceLists.contains(0));
        list.pause();
        // Pausing must drop Timer_device_list, not just stop it.
        assertNull("no polling while away", screen.Timer_device_list);
        list.resume();
        waitForLists(screen, Arrays.asList("Rider phone"), Arrays.asList("Intercom"));

        // a search stopped after the first device found, then one that runs to its end
        shadowOf(screen).clickMenuItem(R.id.action_search);
        waitFor("first device found", () -> screen.mDiscoveredDeviceAdapter.getCount() == 1);
        // The dialog's negative button cancels the search after the first find.
        screen.mProgressDialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        // A stopped search is complete only when all four checks hold: one device kept, the screen
        // no longer inquiring, the router back in mode 0, and the dialog closed.
        waitFor("search stopped", () -> names(screen.mDiscoveredDeviceAdapter).equals(Arrays.asList("Passenger headset"))
                && !screen.isInquiring && unit.router().mode() == 0 && !screen.mProgressDialog.isShowing());
        // a moment for the unit's mode 0 status, which arrives after the dialog has closed
        long moment = System.currentTimeMillis() + 1000;
        // Busy-waits on wall time while the looper keeps running, so the late status is handled
        // before the next search starts.
        waitFor("a moment", () -> System.currentTimeMillis() > moment);
        shadowOf(screen).clickMenuItem(R.id.action_search);
        // The second search keeps the first find and adds the next, in that order.
        waitFor("search ends", () -> names(screen.mDiscoveredDeviceAdapter).equals(
                Arrays.asList("Passenger headset", "Navigator")) && !screen.isInquiring && unit.router().mode() == 0);

        // associate the navigator in the navigator role
        screen.mDiscoveredListView.performItemClick(null, 2, 0);
        ActivityController<Pmp2DeviceConfigurationActivity> config = openConfiguration(screen, "Navigator");
        ListView roles = config.get().findViewById(R.id.pmp2_device_configuration_roles);
        // The role at position 1 must reach the unit as connectionType 1 in table row 2.
        roles.performItemClick(null, 1, 1);
        closeConfiguration(config, R.id.pmp2_device_configuration_associate);
        waitForLists(screen, Arrays.asList("Rider phone"), Arrays.asList("Intercom", "Navigator"));
        assertEquals(1, unit.router().table().get(2).connectionType);

        // it comes in range, then is deleted
        unit.router().setConnected(2, true);
        waitForLists(screen, Arrays.asList("Rider phone", "Navigator"), Arrays.asList("Intercom"));
        screen.mConnectedListView.performItemClick(null, 2, 0);
        closeConfiguration(openConfiguration(screen, "Navigator"), R.id.pmp2_device_configuration_delete);
        waitForLists(screen, Arrays.asList("Rider phone"), Arrays.asList("Intercom"));
        // Deletion removes the row from the unit's table, not just from the screen.
        assertFalse(unit.router().table().containsKey(2));

        // info panel: the language, then a name typed in the name field and sent on Done
        shadowOf(screen).clickMenuItem(R.id.action_info);
        // Runs the posted work that shows the info panel before its widgets are used.
        shadowOf(Looper.getMainLooper()).idle();
        screen.pmp2SetLanguageSpinner.setSelection(2);
        waitFor("language", () -> unit.language() == 2);
        // Typing goes through an InputConnection as a keyboard would; a null connection would mean
        // the field can't be edited.
        InputConnection typing = screen.pmp2NameEdittext.onCreateInputConnection(new EditorInfo());
        assertNotNull("the name field takes typing", typing);
        typing.setSelection(0, screen.pmp2NameEdittext.length());
        typing.commitText("Scooter BT", 1);
        // The Done action is what sends the name; typing alone does not.
        typing.performEditorAction(EditorInfo.IME_ACTION_DONE);
        // Both the new router name and the confirmation toast are required, so a rename the unit
        // ignored still fails.
        waitFor("renamed", () -> "Scooter BT".equals(unit.router().name())
                && app.getString(R.string.pmp2_name_modified).equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void deviceListsAndTableRowsAsTheScreenReadsThem() {
        GetDevicesListReply none = (GetDevicesListReply) BTRouterCommandReply.createReplyFromPacket(
                new byte[]{0x41, (byte) 0xFE, 0x0A, 0, 0, 0, 0, 0});
        // A packet with no device entries gives an empty map, not null.
        assertTrue(none.getDevices().isEmpty());
        // the row after a name of multi-byte characters
        Map<Integer, String> devices = new HashMap<>();
        // Ten characters but twelve UTF-8 bytes, so a parser counting characters would start the
        // next row in the wrong place.
        devices.put(2, "Moto \u00d1and\u00fa");
        devices.put(4, "Navi");
        // Data here is 1 result byte, then 2, 2, the name (12 bytes plus NUL), 4, and "Navi" (4
        // plus NUL), 22 bytes in all; reply packs it into 1 + (22 - 4 + 6) / 7 = 4 blocks.
        assertEquals(devices, ((GetDevicesListReply) BTRouterCommandReply.createReplyFromPacket(
                reply(0xFE0A, 2, 2, "Moto \u00d1and\u00fa", 4, "Navi"))).getDevices());
        // the settings that modify sends back, and the role shown
        ReadAssociatedDeviceTableRowReply row = (ReadAssociatedDeviceTableRowReply) BTRouterCommandReply
                .createReplyFromPacket(reply(0xFE04, 1, 1, 3, 9, 4, "Intercom"));
        // The six values are compared as one list, so any shift in field order shows up as a
        // single mismatch.
        assertEquals(Arrays.asList(1, 1, 3, 9, 4, "Intercom"), Arrays.asList(row.getTableRow(),
                row.getAutoConnection(), row.getConnectionType(), row.getVolume(), row.getSource(), row.getFriendlyName()));
    }

    /**
     * A multi-frame reply without its type byte, as the parser hands it on: result 0, then the
     * data (numbers as bytes, strings NUL-terminated), 4 bytes in the first block, 7 in each next.
     */
    private static byte[] reply(int id, Object... parts) {
        ByteArrayOutputStream clear = new ByteArrayOutputStream();
        // The result byte always comes first, so the data is never empty.
        clear.write(0);
        for (Object part : parts) {
            if (part instanceof String) {
                // Strings go out as UTF-8 with a NUL terminator, matching the multi-byte name
                // check above.
                byte[] text = ((String) part).getBytes(StandardCharsets.UTF_8);
                clear.write(text, 0, text.length);
                clear.write(0);
            } else {
                // ByteArrayOutputStream.write(int) keeps only the low byte, so each number takes
                // exactly one byte.
                clear.write((Integer) part);
            }
        }
        byte[] data = clear.toByteArray();
        // This is a ceiling over the 7-byte blocks after the first block's 4 bytes. For 12 data
        // bytes: 1 + (12 - 4 + 6) / 7 = 1 + 2 = 3 blocks. For 1 to 4 bytes the division gives 0,
        // so 1 block.
        int blocks = 1 + (data.length - 4 + 6) / 7;
        // Each block is 8 bytes; any unused tail stays zero.
        byte[] packet = new byte[8 * blocks];
        // The data length is split across the first two bytes: its high bits are OR'd into byte 0
        // and its low byte goes into byte 1.
        packet[0] = (byte) (0xC0 | (data.length >> 8));
        packet[1] = (byte) data.length;
        packet[2] = (byte) (id >> 8);
        packet[3] = (byte) id;
        // Each following block opens with 0xA0 OR'd with its index k.
        for (int k = 1; k < blocks; k++) packet[8 * k] = (byte) (0xA0 | k);
        // The first 4 data bytes fill bytes 4 to 7; later ones skip each block's first byte. For
        // example, i = 4 goes to 9, i = 10 to 15, and i = 11 to 17.
        for (int i = 0; i < data.length; i++) packet[i < 4 ? 4 + i : 8 * ((i - 4) / 7 + 1) + 1 + (i - 4) % 7] = data[i];
        return packet;
    }

    /**
     * Expects the list screen to have started the configuration screen. The list is paused while
     * the configuration is in front; closeConfiguration resumes it, so the two calls must come in
     * pairs.
     */
    private ActivityController<Pmp2DeviceConfigurationActivity> openConfiguration(Pmp2DeviceListActivity screen, String name) throws Exception {
        waitFor("configuration screen", () -> shadowOf(screen).peekNextStartedActivity() != null);
        list.pause();
        ActivityController<Pmp2DeviceConfigurationActivity> config = Robolectric.buildActivity(
                Pmp2DeviceConfigurationActivity.class, shadowOf(screen).getNextStartedActivity()).setup();
        assertEquals(name, ((TextView) config.get().findViewById(R.id.pmp2_device_configuration_name)).getText().toString());
        return config;
    }

    /**
     * The configuration finishes only once the unit has taken the change, so waiting on
     * isFinishing also waits for the unit's reply.
     */
    private void closeConfiguration(ActivityController<Pmp2DeviceConfigurationActivity> config, int button) throws Exception {
        config.get().findViewById(button).performClick();
        waitFor("the unit takes the change", () -> config.get().isFinishing());
        config.pause().stop().destroy();
        list.resume();
    }

    private static List<String> names(Pmp2DeviceListAdapter adapter) {
        List<String> names = new ArrayList<>();
        for (int i = 0; i < adapter.getCount(); i++) names.add(adapter.getItem(i).getName());
        return names;
    }

    /**
     * Both lists must match in the same pass, so a device caught between lists never counts.
     */
    private static void waitForLists(Pmp2DeviceListActivity screen, List<String> connected, List<String> associated) throws Exception {
        waitFor("connected " + connected + ", associated " + associated,
                () -> names(screen.mConnectedDeviceAdapter).equals(connected)
                        && names(screen.mAssociatedDeviceAdapter).equals(associated));
    }

    /** Lets the main looper and its clock run (10 ms a step) until the condition holds. */
    private static void waitFor(String what, BooleanSupplier condition) throws InterruptedException {
        // A 20-second wall-clock limit fails the test with the awaited step's name.
        long end = System.currentTimeMillis() + 20000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out: " + what);
            // idleFor moves the looper's clock on by 10 ms so delayed messages run; the sleep
            // gives the BT threads real time to answer.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            Thread.sleep(10);
        }
    }

    /** A role row recycled for another position shows that position's role and check mark. */
    @Test
    public void recycledRoleRowShowsItsOwnRole() {
        Application app = RuntimeEnvironment.getApplication();
        String[] roles = app.getResources().getStringArray(R.array.pmp2_device_roles);
        // Built with 0, and row 0 is expected to come out checked.
        Pmp2DeviceConfigurationAdapter adapter = new Pmp2DeviceConfigurationAdapter(app, roles, 0);
        ListView parent = new ListView(app);
        View row = adapter.getView(0, null, parent);
        CheckedTextView role = row.findViewById(R.id.pmp2_device_configuration_role_name);
        assertTrue(role.isChecked());
        // The row passed in is reused as it is, so the text and check below come from rebinding
        // it.
        assertSame(row, adapter.getView(3, row, parent));
        assertEquals(roles[3], role.getText().toString());
        assertFalse(role.isChecked());
    }
}
