/*
 * Runs the BlueDash job end to end against a BlueDashDongle attached in Robolectric. It connects,
 * gets refused and then accepted on authentication, selects the ipiaggio signals and three K-line
 * identifiers, sends the data setting and filters, and opens a session. It then drains each
 * incoming queue and compares the values with ScriptedRide at the held time. A main-looper handler
 * records BluetoothManager's events, and await polls those records, so each step waits for an
 * event count before the next call.
 */
package belvanor.bluedash.SDK;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import pak.PMPiaggio.R;
import standin.bluedash.BlueDashDongle;
import standin.bluedash.ScriptedRide;

/** The BlueDash job: connect, auth, setting, session, then the ride's values out of the queues. */
@RunWith(RobolectricTestRunner.class)
public class BlueDashSessionTest {

    private final List<Integer> events = new ArrayList<>();
    private final List<String> errors = new ArrayList<>();
    private BlueDashDongle dongle;

    /**
     * BluetoothManager is a singleton, so it is disconnected here to make the next test start
     * again at status -1.
     */
    @After
    public void tearDown() {
        BluetoothManager.getInstance().disconnect();
        if (dongle != null) dongle.detach();
    }

    /**
     * Fails after 5 s. Idling the main looper delivers queued handler messages into events, and
     * the short sleep lets the background threads move on.
     */
    private void await(Callable<Boolean> done) throws Exception {
        long end = System.currentTimeMillis() + 5000;
        while (!done.call()) {
            assertTrue("timed out; events " + events, System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(5);
        }
    }

    private int count(int what) {
        int n = 0;
        for (int e : events) if (e == what) n++;
        return n;
    }

    @Test
    public void scriptedRideComesOutOfTheQueues() throws Exception {
        Context ctx = RuntimeEnvironment.getApplication();
        dongle = BlueDashDongle.attach(ctx, "BlueDash", BlueDashDongle.DEFAULT_MAC);
        // Each expected value below is computed from ScriptedRide at this same t.
        double t = 5.0;
        dongle.holdRideAt(t);

        DataManager dataManager = DataManager.getInstance(ctx, R.raw.class.getFields());
        BluetoothManager bt = BluetoothManager.getInstance();
        bt.setEventHandler(new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                events.add(msg.what);
                // Only event 400 carries an error text, under the key "error".
                if (msg.what == 400) errors.add(msg.getData().getString("error"));
            }
        });
        assertEquals(-1, bt.getSTATUS());
        bt.connect(BluetoothAdapter.getDefaultAdapter().getRemoteDevice(BlueDashDongle.DEFAULT_MAC));
        await(() -> events.contains(1));
        assertEquals(1, bt.getSTATUS());

        bt.sendAuth(null);                               // no password: refused
        // The refusal with no password comes as event 400; the retry with a ten-byte password is
        // expected to produce the first event 6.
        await(() -> events.contains(400));
        assertTrue(errors.get(0), errors.get(0).contains("refused"));

        ByteArray psw = new ByteArray(10);
        for (int i = 0; i < 10; i++) psw.add((byte) 0);
        bt.sendAuth(psw);
        await(() -> count(6) == 1);

        dataManager.resetSelection();
        dataManager.selectDbc("ipiaggio");
        for (String s : CANEntities.canDbReader.getDatabase().getDbcSignalsName("ipiaggio"))
            dataManager.selectCANMessage(s);
        dataManager.selectKRLI((byte) 0x21, (byte) 0x30, 0xFF);
        dataManager.selectKRLI((byte) 0x21, (byte) 0x34, 0xFF);
        dataManager.selectKRLI((byte) 0x21, (byte) 0x39, 0xFF);
        bt.sendDataSetting();
        bt.sendFiltersMsg("120", "260", "254", "180", "30", "0", "0", "0");
        // Data setting and filters each add one event 6, so the count goes from 1 to 3.
        await(() -> count(6) == 3);
        // One CAN id is requested for each selected message id that the dongle saw.
        assertEquals(List.of(256, 257, 258), dongle.requestedCanIds());
        // Index 1 holds the second filter argument, "260", read as a number.
        assertEquals(260, dongle.filters()[1]);

        bt.openBelvanorSession();
        await(() -> count(6) == 4 && count(3) >= 2);
        // Fixes the full order: 4 and 1 from connecting, 400 and 6 from the two auths, two more 6
        // from setting and filters, one 6 from the session, then the first 3.
        assertEquals(List.of(4, 1, 400, 6, 6, 6, 6, 3), events.subList(0, 8));

        Map<String, Double> can = new HashMap<>();
        while (IncomingMessages.isCanDataPresent()) {
            CANEntities.CANData d = IncomingMessages.getCanData();
            // A signal can be queued more than once, so the map keeps the last value for each
            // name.
            can.put(d.getName(), d.getValue());
        }
        assertEquals(ScriptedRide.rpm(t), can.get("EngineSpeed"), 0);          // 4500
        assertEquals(ScriptedRide.throttle(t), can.get("Throttle"), 0);        // 60
        assertEquals(ScriptedRide.waterTemp(t) + 40, can.get("th2o"), 0);      // 85
        assertEquals(ScriptedRide.speed(t) * 100, can.get("RearWheelSpeed"), 0);
        assertEquals(ScriptedRide.speed(t) * 4, can.get("Speed_mp3"), 0);
        assertEquals(1, can.get("asr_state"), 0);
        assertEquals(12, can.size());                          // every ipiaggio signal

        Map<Byte, byte[]> krli = new HashMap<>();
        while (IncomingMessages.isKRLIDataPresent()) {
            KLineEntities.KRLIData d = IncomingMessages.getKRLIData();
            krli.put(d.getRli(), d.getValue());
        }
        assertEquals(ScriptedRide.rpm(t), HexUtilities.toDouble(krli.get((byte) 0x30)), 0);   // 4500
        // Java integer arithmetic: 60 * 83 = 4980, and 4980 / 100 = 49, so the expected value is 4
        // + 49 + 1 = 54.
        assertEquals(4 + 60 * 83 / 100 + 1, HexUtilities.toDouble(krli.get((byte) 0x34)), 0);  // 53.8 -> 54

        KLineEntities.AnalogData analog = null;
        while (IncomingMessages.isAnalogicDataPresent()) analog = IncomingMessages.getAnalogicData();
        assertEquals(Math.round(ScriptedRide.battery(t) * 3640), HexUtilities.toDouble(analog.getvBatt()), 0);
        assertEquals(Math.round(73313.78125 / ScriptedRide.speed(t)), analog.getWheelsSpeedValue(), 0);

        assertEquals(ScriptedRide.arrows(t), IncomingMessages.getDigitalData().getArrows());
        KLineEntities.KDtcdData dtc = IncomingMessages.getKDTCData();
        // Fault codes come out in queue order: P0123 with status 3 first, then C1A05.
        assertEquals("P0123", dtc.getDtcValueAsString());
        assertEquals(3, dtc.getStatusValue());
        assertEquals("C1A05", IncomingMessages.getKDTCData().getDtcValueAsString());

        bt.closeBelvanorSession();
        // Closing the session adds the fifth event 6.
        await(() -> count(6) == 5);
        bt.disconnect();
        assertEquals(-1, bt.getSTATUS());
        shadowOf(Looper.getMainLooper()).idle();
        // The disconnect event reaches the handler only after the looper is idled, so the last
        // recorded event is 2.
        assertEquals(2, (int) events.get(events.size() - 1));
    }
}
