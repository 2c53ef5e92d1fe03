/*
 * Runs the whole PMP2 path as one scenario against a Pmp2Unit attached to the Robolectric
 * application, with a real CoboBtClassicService bound in its place. The DQPMP2Manager singleton
 * finds the unit. The resulting PMP2 is connected, subscribed and sent router commands, then
 * disconnected and reconnected twice. Recorder puts each needed PMP2Listener callback on its own
 * queue, and the helpers wait on those queues while moving the main looper forward. The pmp2 and
 * unit fields let tearDown leave things disconnected even when an assertion fails.
 */
package com.dralelix.dquidpmp2.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.os.Looper;

import com.dralelix.cobolibrary.CoboBtClassicService;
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
import com.dralelix.dquidpmp2.interfaces.DQPMP2ManagerListener;
import com.dralelix.dquidpmp2.interfaces.PMP2Listener;
import com.dralelix.sdk.core.DQData;
import com.dralelix.sdk.core.DQProperty;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import standin.pmp2.Pmp2Unit;
import standin.pmp2.Ride;

/**
 * The PMP2 path through DQPMP2Manager and PMP2 (Pmp2Controller waits for the app layer): find
 * the stand-in unit, connect, subscribe, get the ride's values by their DBC names, and get the
 * BT-router's replies to commands; unsubscribe, and connect again after a disconnect and after the
 * unit drops the link.
 */
@RunWith(RobolectricTestRunner.class)
public class Pmp2JobTest {

    private Pmp2Unit unit;
    private PMP2 pmp2;

    @After
    public void tearDown() throws InterruptedException {
        // the SDK keeps the unit's object for the next test: leave it disconnected
        if (pmp2 != null && pmp2.disconnect()) {
            // This waits only when disconnect() returned true, for at most 1000 rounds of 10 ms
            // looper time plus a 10 ms sleep.
            for (int i = 0; i < 1000 && pmp2.isConnected(); i++) {
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
                Thread.sleep(10);
            }
        }
        if (unit != null) unit.detach();
    }

    @Test
    public void findsUnitConnectsStreamsRideAndAnswersRouterCommands() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        unit = Pmp2Unit.attach(app);
        // Robolectric runs no service on bindService: hand it the real one
        CoboBtClassicService service = Robolectric.setupService(CoboBtClassicService.class);
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, CoboBtClassicService.class), service.onBind(null));

        BlockingQueue<PMP2> found = new LinkedBlockingQueue<>();
        DQPMP2Manager manager = DQPMP2Manager.getInstance();
        manager.addListener(new DQPMP2ManagerListener() {
            @Override public void onNewPMP2Discovered(PMP2 pmp2) { found.add(pmp2); }
            @Override public void onErrorOccurred(Error error) { }
        });
        // A raw DBC resource is imported before the search starts, and the property names checked
        // later are its signal names.
        manager.importDbc(pak.PMPiaggio.R.raw.ipiaggio);
        manager.startSearchingPMP2();

        pmp2 = await(found);
        assertEquals(unit.serial(), pmp2.getSerial());
        assertEquals("BT-ROUTER", pmp2.getName());

        Recorder recorder = new Recorder();
        pmp2.addListener(recorder);
        assertTrue(pmp2.connect());
        // onConnection is awaited before isConnected is checked.
        assertNotNull(await(recorder.connected));
        assertTrue(pmp2.isConnected());

        assertTrue(pmp2.subscribeToAllProperties(100));
        // Reading rideMillis before and after the wait brackets the ride times the first value map
        // can come from.
        long from = unit.rideMillis();
        Map<String, Double> values = await(recorder.data);
        long to = unit.rideMillis();
        List<String> dbcNames = Arrays.asList("EngineSpeed", "Throttle", "th2o", "FUEL_CONSUMPTION",
                "battery_voltage", "FrontWheelSpeed", "FrontWheelSpeed2", "RearWheelSpeed", "Speed_mp3",
                "asr_state", "NST_stato", "NST_substato");
        assertEquals(new HashSet<>(dbcNames), values.keySet());
        assertTrue("values of one moment of the ride " + values, rideHadValuesBetween(values, from, to));

        assertTrue(pmp2.getDevicesList(1));
        // awaitReply skips replies to other commands until the reply to 0xFE0A arrives.
        GetDevicesListReply list = (GetDevicesListReply) awaitReply(recorder, 0xFE0A);
        assertTrue(list.isResultOk());
        Map<Integer, String> connected = new HashMap<>();
        connected.put(0, "Rider phone");
        assertEquals(connected, list.getDevices());

        assertTrue(pmp2.readSwVersion());
        ReadSwVersionReply version = (ReadSwVersionReply) awaitReply(recorder, 0xFF06);
        assertEquals("2.1.0", version.getApplicationSwVersion());

        assertTrue(pmp2.setBluetoothMode(1));
        assertEquals(1, await(recorder.status).getMode());
        assertTrue(pmp2.inquiry());
        // The two inquiry entries must arrive in this order, followed by a separate InquiryEnd
        // event.
        assertEquals("Passenger headset", await(recorder.inquiry).getFriendlyName());
        assertEquals("Navigator", await(recorder.inquiry).getFriendlyName());
        assertNotNull(await(recorder.inquiryEnd));

        // unsubscribing keeps the properties listed; unsubscribing every name left stops the values
        assertTrue(pmp2.unsubscribeFromProperties(Arrays.asList("EngineSpeed")));
        assertTrue(pmp2.getProperties().containsKey("EngineSpeed"));
        pmp2.unsubscribeFromProperties(dbcNames);
        // The first idle lets values already under way arrive before the queue is cleared. Only
        // the following second must bring none.
        idle(500);
        recorder.data.clear();
        idle(1000);
        assertTrue("values after unsubscribing", recorder.data.isEmpty());

        // disconnect and connect again: one reply to a command
        assertTrue(pmp2.disconnect());
        await(recorder.disconnected);
        idle(1000);                                                     // the unit takes its end of the link back
        assertTrue(pmp2.connect());
        await(recorder.connected);
        // Replies left over from before the reconnect are cleared, so the check below counts the
        // replies to one command only.
        recorder.replies.clear();
        assertTrue(pmp2.readSwVersion());
        awaitReply(recorder, 0xFF06);
        // A further second with no new reply shows that, after reconnecting, one command gets one
        // reply.
        idle(1000);
        assertTrue("replies to one command " + recorder.replies, recorder.replies.isEmpty());

        // the unit drops the link (it goes and comes back): connect again
        unit.detach();
        // Detaching the unit alone, without disconnect(), must raise onDisconnection.
        await(recorder.disconnected);
        // A newly attached unit replaces the old one, and the same PMP2 object connects to it.
        unit = Pmp2Unit.attach(app);
        assertTrue(pmp2.connect());
        await(recorder.connected);
        assertTrue(pmp2.readSwVersion());
        assertEquals("2.1.0", ((ReadSwVersionReply) awaitReply(recorder, 0xFF06)).getApplicationSwVersion());
    }

    /**
     * Moves the looper 10 ms with each real 10 ms sleep for about ms of wall time. SDK threads
     * running on real time and messages on Robolectric's clock both advance.
     */
    private static void idle(long ms) throws InterruptedException {
        for (long end = System.currentTimeMillis() + ms; System.currentTimeMillis() < end; Thread.sleep(10)) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
        }
    }

    /**
     * Looks for one millisecond between from and to, inclusive, at which every received value, cut
     * by longValue, equals Ride.raw for its name. A single matching instant shows that all the
     * values come from the same moment.
     */
    private static boolean rideHadValuesBetween(Map<String, Double> values, long from, long to) {
        for (long t = from; t <= to; t++) {
            boolean all = true;
            for (Map.Entry<String, Double> e : values.entrySet()) {
                all &= Ride.raw(e.getKey(), t) == e.getValue().longValue();
            }
            if (all) return true;
        }
        return false;
    }

    /**
     * Each await fails after 15 s without an item, so a missing reply fails the test instead of
     * looping forever. Replies to other ids are dropped.
     */
    private static BTRouterCommandReply awaitReply(Recorder recorder, int id) throws InterruptedException {
        BTRouterCommandReply reply;
        do {
            reply = await(recorder.replies);
        } while (reply.getCommandId() != id);
        return reply;
    }

    /**
     * Takes the next item, letting the main looper deliver the service's broadcasts meanwhile and
     * the clock move on (delayed messages of the SDK's threads follow Robolectric's clock).
     */
    private static <T> T await(BlockingQueue<T> queue) throws InterruptedException {
        // The 15 s limit is wall time. Each round idles the looper 10 ms and then polls for 10 ms,
        // so an item queued from another thread is seen within one round.
        long end = System.currentTimeMillis() + 15000;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            T item = queue.poll(10, TimeUnit.MILLISECONDS);
            if (item != null) return item;
        }
        throw new AssertionError("timed out");
    }

    /**
     * Each queue holds one callback type, and callbacks the test does not check are ignored.
     */
    static class Recorder implements PMP2Listener {
        final BlockingQueue<Boolean> connected = new LinkedBlockingQueue<>();
        final BlockingQueue<Boolean> disconnected = new LinkedBlockingQueue<>();
        final BlockingQueue<Map<String, Double>> data = new LinkedBlockingQueue<>();
        final BlockingQueue<BTRouterCommandReply> replies = new LinkedBlockingQueue<>();
        final BlockingQueue<BluetoothStatus> status = new LinkedBlockingQueue<>();
        final BlockingQueue<InquiryEntry> inquiry = new LinkedBlockingQueue<>();
        final BlockingQueue<InquiryEnd> inquiryEnd = new LinkedBlockingQueue<>();

        @Override public void onConnection() { connected.add(true); }
        @Override public void onConnectionFailed() { }
        @Override public void onDisconnection() { disconnected.add(true); }
        @Override public void onErrorOccurred(String error) { }
        /**
         * Only the first DQData of each property is kept, keyed by property name, so one map is
         * one delivery.
         */
        @Override public void onDataReceived(Map<DQProperty, List<DQData>> map) {
            Map<String, Double> byName = new HashMap<>();
            for (Map.Entry<DQProperty, List<DQData>> e : map.entrySet()) {
                byName.put(e.getKey().getName(), e.getValue().get(0).getDoubleValue());
            }
            data.add(byName);
        }
        @Override public void onCommandReplyMessageReceived(BTRouterCommandReply reply) { replies.add(reply); }
        @Override public void onReplyTimeoutFiredForCommand(BTRouterCommand command) { }
        @Override public void onBluetoothStatus(BluetoothStatus s) { status.add(s); }
        @Override public void onInquiryEntry(InquiryEntry e) { inquiry.add(e); }
        @Override public void onInquiryEnd(InquiryEnd e) { inquiryEnd.add(e); }
        @Override public void onDeviceConnected(DeviceConnected d) { }
        @Override public void onDeviceDisconnected(DeviceDisconnected d) { }
        @Override public void onDeviceAssociationEnd(DeviceAssociationEnd d) { }
    }
}
