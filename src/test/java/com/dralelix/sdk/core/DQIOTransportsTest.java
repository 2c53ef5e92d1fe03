/*
 * Runs end-to-end Robolectric tests of DQIO units through DQManager, one per transport, and holds
 * the helpers DQIORulesTest also uses. Each test caches a unit config, attaches a unit that
 * answers as the device on the Bluetooth shadows or on the MQTT broker, discovers it with
 * discover, connects with connect, and checks values through Events. await drives every step: it
 * advances the main looper 10 ms at a time and sleeps 10 ms of real time, so work on the looper
 * and on real threads both move forward. setUp rebuilds the Bluetooth modules on the shared
 * singletons, and tearDown stops discovery, because those singletons outlive each test.
 */
package com.dralelix.sdk.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothSocket;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;

import org.eclipse.paho.android.service.MqttService;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowBluetoothDevice;

import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.Callable;

import standin.dqio.DQIOGprsUnit;
import standin.dqio.DQIOUnit;

/**
 * DQIO units through DQManager as an app uses it (discover, connect, subscribe, read, write), on
 * each transport: Bluetooth 2.1 and BLE on stand-in units on the Bluetooth shadows, MQTT through
 * the local broker (.ci/run starts it on 127.0.0.1:1883).
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = DQIOTransportsTest.ShadowInsecureRfcomm.class)
public class DQIOTransportsTest {

    /**
     * Also stored as a system property in setUp, before DQManager.init.
     */
    static final String BROKER = "tcp://127.0.0.1:1883";
    /**
     * Pump has level, read with id 16, and relay, read and written with id 32; the Bluetooth units
     * in these tests hold their values under the same ids.
     */
    static final String IO_CONFIG = "{name:'Pump', properties:["
            + "{name:'level', read:{id:16}}, {name:'relay', read:{id:32}, write:{id:32}}]}";

    /** The shadow hands out its one RFCOMM socket for the secure call only; the insecure call gets the same link */
    @Implements(BluetoothDevice.class)
    public static class ShadowInsecureRfcomm extends ShadowBluetoothDevice {
        /**
         * Delegates the insecure call to the secure one, so an SDK asking for an insecure socket
         * still reaches the single socket the shadow offers for the device.
         */
        @Implementation
        protected BluetoothSocket createInsecureRfcommSocketToServiceRecord(UUID uuid) throws IOException {
            return createRfcommSocketToServiceRecord(uuid);
        }
    }

    Context ctx;
    /**
     * Objects reported by the Manager listener; discover drains it.
     */
    final BlockingQueue<DQObject> discovered = new LinkedBlockingQueue<>();
    /**
     * One Events per test; a test that connects a second time resets its flags by hand.
     */
    final Events events = new Events();

    @Before
    public void setUp() throws Exception {
        System.setProperty(MqttHardwareModule.BROKER_PROPERTY, BROKER);
        ctx = RuntimeEnvironment.getApplication();
        Shadows.shadowOf(ctx.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH, true);
        Shadows.shadowOf(ctx.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        DQManager.MAIN_INSTANCE.init(ctx);
        freshBluetoothModules();
        DQManager.MAIN_INSTANCE.setListener(new Manager(discovered));
    }

    /**
     * Each test has its own Bluetooth adapter and application: the SDK's singletons get Bluetooth
     * discoverers and the BLE module built anew on them, as in a new process
     */
    static void freshBluetoothModules() {
        // put by identifier replaces an earlier test's discoverer in both the available and
        // enabled maps, so each test scans on its own adapter.
        SharedObjects shared = SharedObjects.MAIN_INSTANCE;
        for (Discoverer d : new Discoverer[]{new BLEDiscoverer(CoreLogic.MAIN_INSTANCE), new Bluetooth21Discoverer(CoreLogic.MAIN_INSTANCE)}) {
            shared.availableDiscoverers.put(d.getIdentifier(), d);
            shared.enabledDiscoverers.put(d.getIdentifier(), d);
        }
        // The BLE module sits under key 1 and reports to CoreLogic.
        HardwareModule ble = new BluetoothLEHardwareModule();
        ble.setListener(CoreLogic.MAIN_INSTANCE);
        shared.availableHardwareModules.put(1, ble);
    }

    @After
    public void tearDown() {
        // DQManager is a singleton, so discovery or a listener left in place would carry over into
        // the next test.
        DQManager.MAIN_INSTANCE.stopDiscovery();
        DQManager.MAIN_INSTANCE.setListener(null);
    }

    static void cache(Context ctx, String objectId, String json) {
        // commit writes synchronously, so a discovery started right after this can already find
        // the config.
        ctx.getSharedPreferences(ctx.getPackageName() + "-DraleLixSdk", Context.MODE_PRIVATE).edit()
                .putString("DQObject-" + objectId, json).commit();
    }

    /** Runs the main looper and the clock until the condition holds (15 s at most) */
    static <T> T await(Callable<T> condition) throws Exception {
        // 1500 rounds of 10 ms of looper time make the 15 s. Each round also sleeps 10 ms of real
        // time, so threads other than the test's can run.
        for (int i = 0; i < 1500; i++) {
            Shadows.shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            T value = condition.call();
            // Any value other than null and Boolean.FALSE ends the wait and is returned, so a
            // condition can hand back the object it was waiting for.
            if (value != null && !Boolean.FALSE.equals(value)) {
                return value;
            }
            Thread.sleep(10);
        }
        // An exception thrown by the condition propagates as it is; running out of rounds raises
        // this one.
        throw new AssertionError("timed out");
    }

    static DQObject discover(BlockingQueue<DQObject> discovered, String serial) throws Exception {
        DQManager.MAIN_INSTANCE.startDiscovery();
        return await(() -> {
            // Objects with another id are taken off the queue and dropped while the wait goes on
            // for this serial.
            DQObject o = discovered.poll();
            return o != null && o.getObjectId().equals(serial) ? o : null;
        });
    }

    static void connect(DQObject object, Events events) throws Exception {
        // The listener is set before connect, so the connection callback cannot be missed.
        object.setListener(events);
        assertTrue(object.connect());
        // true from connect only means the attempt started; the listener's flag shows it finished.
        assertTrue(await(() -> events.connected));
    }

    @Test
    public void bluetooth21UnitIsFoundAuthenticatedAndExchangesValues() throws Exception {
        String serial = "0100000000000021";     // '1' at index 1: Bluetooth 2.1 only
        cache(ctx, serial, IO_CONFIG);
        DQIOUnit unit = DQIOUnit.attach(ctx, serial, "00:11:22:33:44:21");
        try {
            // Level 0x012C = 300 and relay 0 are the values the first reports should show.
            unit.setValue(16, new byte[]{0x01, 0x2C});
            unit.setValue(32, new byte[]{0});
            DQObject object = discover(discovered, serial);
            DQManager.MAIN_INSTANCE.stopDiscovery();
            assertEquals("Pump", object.getName());

            connect(object, events);
            // Connecting includes the challenge and the answer, after which the unit counts itself
            // authenticated.
            assertTrue(unit.isAuthenticated());

            assertTrue(object.subscribe("level", false));
            assertEquals(Arrays.asList(300.0), events.next("level"));
            // A change made on the unit is pushed to the subscriber: 0x0190 = 400.
            unit.setValue(16, new byte[]{0x01, (byte) 0x90});
            assertEquals(Arrays.asList(400.0), events.next("level"));

            assertTrue(object.write(new DQData(new byte[]{1}), "relay", false));
            // The write is complete once the unit holds the byte; the read then reports it back as
            // 1.0.
            await(() -> Arrays.equals(new byte[]{1}, unit.getValue(32)));
            assertTrue(object.read("relay", false));
            assertEquals(Arrays.asList(1.0), events.next("relay"));

            // the unit is switched off: the app hears of it
            unit.hangUp();
            assertTrue(await(() -> events.disconnected));
            assertFalse(object.isConnected());

            // connected again and disconnected by the app: no hardware error
            events.connected = events.disconnected = false;
            connect(object, events);
            // Module 2's listener is swapped for one that records errors; the finally block hands
            // it back to CoreLogic, so later tests get the usual routing.
            List<DQError> errors = hardwareErrors(2);
            assertTrue(object.disconnect());
            assertTrue(await(() -> events.disconnected));
            // Errors reported shortly after the disconnection still reach the list before it is
            // checked.
            Thread.sleep(300);
            assertEquals(Arrays.asList(), errors);
        } finally {
            SharedObjects.MAIN_INSTANCE.availableHardwareModules.get(2).setListener(CoreLogic.MAIN_INSTANCE);
            unit.detach();
        }
    }

    /** Records the module's hardware errors, handing on all it reports */
    static List<DQError> hardwareErrors(int module) {
        // Copy-on-write, so the test can read the list while callbacks on other threads add to it.
        final List<DQError> errors = new CopyOnWriteArrayList<>();
        final CoreLogic core = CoreLogic.MAIN_INSTANCE;
        // Every callback is passed on to CoreLogic, so the connection behaves as usual; the error
        // list is the only addition.
        SharedObjects.MAIN_INSTANCE.availableHardwareModules.get(module).setListener(new HardwareModuleListener() {
            @Override public void onConnection(HardwareModule h, DQUnit u) { core.onConnection(h, u); }
            @Override public void onDisconnection(HardwareModule h, DQUnit u) { core.onDisconnection(h, u); }
            @Override public void onDataReceived(HardwareModule h, DQUnit u, byte[] d) { core.onDataReceived(h, u, d); }
            @Override public void onHardwareError(HardwareModule h, DQUnit u, DQError e) { errors.add(e); core.onHardwareError(h, u, e); }
        });
        return errors;
    }

    /** paho's client binds MqttService: the test hands it the service's binder */
    void bindMqttService() {
        Intent intent = new Intent();
        intent.setClassName(ctx, MqttService.class.getName());
        // The service is built through Robolectric, so onCreate has run, and any bindService whose
        // intent matches the one above receives its binder.
        MqttService service = Robolectric.buildService(MqttService.class).create().get();
        Shadows.shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindServiceForIntent(
                intent, new ComponentName(ctx, MqttService.class), service.onBind(intent));
    }

    @Test
    public void mqttUnitIsFoundThroughTheBrokerAndExchangesValues() throws Exception {
        String serial = "0001000000000031";     // '1' at index 3: reached through MQTT
        // Tank has temperature, read with id 1, and relay, read and written with id 2.
        cache(ctx, serial, "{name:'Tank', properties:["
                + "{name:'temperature', read:{id:1}}, {name:'relay', read:{id:2}, write:{id:2}}]}");
        bindMqttService();

        Map<String, String> values = new LinkedHashMap<>();
        values.put("temperature", "21.5");
        values.put("relay", "off");
        // Connects the unit to BROKER under this serial, holding these starting values.
        DQIOGprsUnit unit = DQIOGprsUnit.attach(BROKER, serial, values);
        try {
            DQObject object = discover(discovered, serial);
            DQManager.MAIN_INSTANCE.stopDiscovery();
            assertEquals("Tank", object.getName());

            connect(object, events);
            assertTrue(object.subscribeToProperties(Arrays.asList("temperature", "relay"), false));
            Map<String, String> seen = new LinkedHashMap<>();
            // The values may arrive in one update or several, so the loop merges them until both
            // properties have been seen.
            while (seen.size() < 2) {
                seen.putAll(events.nextTexts());
            }
            assertEquals(values, seen);

            // Written as "ON", the value comes back as "on", both in the next update and on the
            // unit itself.
            assertTrue(object.write(new DQData("ON".getBytes()), "relay", false));
            assertEquals("on", events.nextTexts().get("relay"));
            assertEquals("on", unit.getValue("relay"));

            assertTrue(object.disconnect());
            assertTrue(await(() -> events.disconnected));
            // the client's service binding is released
            assertEquals(0, Shadows.shadowOf(RuntimeEnvironment.getApplication()).getBoundServiceConnections().size());
        } finally {
            unit.detach();
        }
    }

    @Test
    public void mqttUnitIsDisconnectedWhenASubscribeFails() throws Exception {
        String serial = "0001000000000032";
        // Well's second property has a '#' in its name.
        cache(ctx, serial, "{name:'Well', properties:[{name:'level', read:{id:1}}, {name:'pump #2', read:{id:2}}]}");
        bindMqttService();
        Map<String, String> values = new LinkedHashMap<>();
        values.put("level", "3");
        DQIOGprsUnit unit = DQIOGprsUnit.attach(BROKER, serial, values);
        try {
            DQObject object = discover(discovered, serial);
            DQManager.MAIN_INSTANCE.stopDiscovery();

            // '#' may not stand inside a topic filter: the subscribe fails
            connect(object, events);
            // subscribeToProperties still returns true. The failure shows up later as a
            // disconnection, and the MQTT service binding is released just as after an ordinary
            // disconnect.
            assertTrue(object.subscribeToProperties(Arrays.asList("pump #2"), false));
            assertTrue(await(() -> events.disconnected));
            assertEquals(0, Shadows.shadowOf(RuntimeEnvironment.getApplication()).getBoundServiceConnections().size());
        } finally {
            unit.detach();
        }
    }

    @Test
    public void bleUnitIsFoundAuthenticatedAndExchangesValuesOverGatt() throws Exception {
        String serial = "0000000000000041";     // BLE first, then Bluetooth 2.1
        cache(ctx, serial, IO_CONFIG);
        // Binding BluetoothLEService returns this service's binder, so the SDK uses this same
        // instance, and the test can write on its characteristic below.
        Intent intent = new Intent(ctx, BluetoothLEService.class);
        BluetoothLEService service = Robolectric.buildService(BluetoothLEService.class).create().get();
        Shadows.shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindServiceForIntent(
                intent, new ComponentName(ctx, BluetoothLEService.class), service.onBind(intent));
        DQIOUnit unit = DQIOUnit.attachLE(ctx, serial, "00:11:22:33:44:41");
        try {
            // Level starts at 0x000E = 14 and becomes 0x0010 = 16 after the change below.
            unit.setValue(16, new byte[]{0, 14});
            unit.setValue(32, new byte[]{0});
            DQObject object = discover(discovered, serial);
            DQManager.MAIN_INSTANCE.stopDiscovery();
            assertTrue(object.getPropertiesByName().keySet().containsAll(Arrays.asList("level", "relay")));

            // advertisement, GATT connection, service discovery, notifications, the challenge
            // and the answer written to the unit all run on the shadows
            connect(object, events);
            assertTrue(unit.isAuthenticated());

            assertTrue(object.subscribe("level", false));
            assertEquals(Arrays.asList(14.0), events.next("level"));
            unit.setValue(16, new byte[]{0, 16});
            assertEquals(Arrays.asList(16.0), events.next("level"));

            assertTrue(object.write(new DQData(new byte[]{1}), "relay", false));
            await(() -> Arrays.equals(new byte[]{1}, unit.getValue(32)));
            assertTrue(object.read("relay", false));
            assertEquals(Arrays.asList(1.0), events.next("relay"));

            // a write the unit refuses, and one with no data, hold up no later write
            BluetoothGattCharacteristic out = service.getSupportedGattServices().get(0)
                    .getCharacteristic(UUID.fromString(BluetoothLEService.PROTO_OUT_CHAR));
            // The unit refuses the write of 2. writeData with null data goes out on the SDK's
            // outgoing characteristic and still returns true.
            unit.refuseNextWrite();
            assertTrue(object.write(new DQData(new byte[]{2}), "relay", false));
            assertTrue(service.writeData(out, null));
            assertTrue(object.write(new DQData(new byte[]{3}), "relay", false));
            // The write of 3 must still land on the unit after both of those.
            await(() -> Arrays.equals(new byte[]{3}, unit.getValue(32)));

            assertTrue(object.disconnect());
            assertTrue(await(() -> events.disconnected));

            // the device's data went to this app alone
            int data = 0;
            // Every data broadcast must be limited to this app's package.
            for (Intent sent : Shadows.shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents()) {
                if (BluetoothLEService.ACTION_DATA_AVAILABLE.equals(sent.getAction())) {
                    assertEquals(ctx.getPackageName(), sent.getPackage());
                    data++;
                }
            }
            // A count above 0 keeps the check above from passing when no broadcast was sent at
            // all.
            assertTrue(data > 0);
        } finally {
            unit.detach();
        }
    }

    static class Events implements DQObjectListener {
        /**
         * Volatile, because the SDK may set these on other threads while await reads them on the
         * test thread.
         */
        volatile boolean connected, disconnected, failed;
        /**
         * Each onDataReceived map is queued whole, so next and nextTexts consume one update at a
         * time.
         */
        final BlockingQueue<Map<DQProperty, List<DQData>>> data = new LinkedBlockingQueue<>();

        List<Double> next(String name) throws Exception {
            // Takes the next update whatever properties it holds, and returns null if name is not
            // among them.
            return byName(await(() -> data.poll())).get(name);
        }

        static Map<String, List<Double>> byName(Map<DQProperty, List<DQData>> map) {
            // Keeps the update's own order; if two properties shared a name, the last one would
            // remain.
            Map<String, List<Double>> byName = new LinkedHashMap<>();
            for (Map.Entry<DQProperty, List<DQData>> entry : map.entrySet()) {
                List<Double> list = new ArrayList<>();
                for (DQData d : entry.getValue()) {
                    list.add(d.getDoubleValue());
                }
                byName.put(entry.getKey().getName(), list);
            }
            return byName;
        }

        Map<String, String> nextTexts() throws Exception {
            Map<String, String> texts = new LinkedHashMap<>();
            for (Map.Entry<DQProperty, List<DQData>> entry : await(() -> data.poll()).entrySet()) {
                // Reads only the first value of each property, decoded with the platform's default
                // charset.
                texts.put(entry.getKey().getName(), new String(entry.getValue().get(0).getRawValue()));
            }
            return texts;
        }

        @Override public void onConnectionEstablished() { connected = true; }
        /**
         * The only place failed is set; the refusal test checks it.
         */
        @Override public void onConnectionFailed(DQError error) { failed = true; }
        @Override public void onDisconnection() { disconnected = true; }
        @Override public void onErrorOccurred(DQError error) { }
        @Override public void onPropertiesUpdated() { }
        @Override public void onDataReceived(Map<DQProperty, List<DQData>> updates) { data.add(updates); }
        @Override public void onCommandRequestACKed(DQRequestType t, Collection<? extends DQProperty> p) { }
        @Override public void onCommandRequestACKError(DQRequestType t, Collection<? extends DQProperty> p, DQError e) { }
        @Override public void onWriteRequestACKed(Map<? extends DQProperty, ? extends DQData> m) { }
        @Override public void onWriteRequestACKError(Map<? extends DQProperty, ? extends DQData> m, DQError e) { }
    }

    static class Manager implements DQManagerListener {
        final BlockingQueue<DQObject> discovered;
        Manager(BlockingQueue<DQObject> discovered) { this.discovered = discovered; }
        /**
         * Discovery is the only callback the tests queue; all the others are ignored.
         */
        @Override public void onNewObjectDiscovered(DQObject object) { discovered.add(object); }
        @Override public void onObjectPropertiesUpdated(DQObject object) { }
        @Override public void onObjectConnected(DQObject object) { }
        @Override public void onObjectDisconnected(DQObject object) { }
        @Override public void onDataReceived(DQObject object, Map<DQProperty, List<DQData>> data) { }
        @Override public void onRequestACKed(DQObject object, DQRequest request) { }
        @Override public void onDiscoveryError(DQError error) { }
        @Override public void onErrorOccurred(DQError error) { }
    }
}
