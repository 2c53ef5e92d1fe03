/*
 * Process-wide registry singleton. Its constructor builds the built-in discoverers, hardware
 * modules and driver modules, wires each one to CoreLogic as listener and files them in
 * SparseArrays by identifier; loadModule adds more at run time by reflection and refuses an
 * identifier that is already taken. It also keeps the registers of units by serial and objects by
 * id, with get, obtain (get or create) and remove methods, and it holds the application Context.
 * The cache methods read and write one private SharedPreferences file and return false or null
 * until setAppCtx has supplied a context.
 */
package com.dralelix.sdk.core;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.SparseArray;

import java.lang.reflect.Constructor;
import java.util.Collection;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Holds the objects shared between different classes,
 * managed as a Singleton
 */
enum SharedObjects {

    MAIN_INSTANCE;

    // available discoverers, driver modules and hardware modules
    SparseArray<Discoverer> availableDiscoverers = new SparseArray<>();
    /**
     * Each array maps a module's identifier to one instance, and put on an existing key replaces
     * the earlier module.
     */
    SparseArray<DriverModule> availableDriverModules = new SparseArray<>();
    SparseArray<HardwareModule> availableHardwareModules = new SparseArray<>();

    // currently enabled discoverers
    SparseArray<Discoverer> enabledDiscoverers;

    // stores all registered entities
    private ConcurrentHashMap<String, DQUnit> unitsBySerial = new ConcurrentHashMap<>();
    /**
     * These maps are concurrent, and every accessor below is also synchronized on this instance,
     * so the get-then-create step in the obtain methods cannot create two entries for one key.
     */
    private ConcurrentHashMap<String, DQObject> objectsById = new ConcurrentHashMap<>();

    /**
     * Null until setAppCtx runs. getAppCtx throws rather than returning null, and the cache
     * methods turn that into false or null.
     */
    private Context appCtx;

    SharedObjects() {
        // ============= DISCOVERERS =============
        Discoverer testDiscoverer = new TestDiscoverer(CoreLogic.MAIN_INSTANCE);
        Discoverer bleDiscoverer = new BLEDiscoverer(CoreLogic.MAIN_INSTANCE);
        Discoverer bt21Discoverer = new Bluetooth21Discoverer(CoreLogic.MAIN_INSTANCE);
        Discoverer mqttDiscoverer = new MqttDiscoverer(CoreLogic.MAIN_INSTANCE);
        // Keyed by each discoverer's own identifier, so two discoverers with the same identifier
        // would leave only the later one.
        availableDiscoverers.put(testDiscoverer.getIdentifier(), testDiscoverer);
        availableDiscoverers.put(bleDiscoverer.getIdentifier(), bleDiscoverer);
        availableDiscoverers.put(bt21Discoverer.getIdentifier(), bt21Discoverer);
        availableDiscoverers.put(mqttDiscoverer.getIdentifier(), mqttDiscoverer);
        // clone() copies the array but not the discoverers, so later changes to enabledDiscoverers
        // leave availableDiscoverers intact while both share the same instances. All four
        // discoverers start enabled.
        enabledDiscoverers = availableDiscoverers.clone();


        // ============= HARDWARE MODULES =============
        HardwareModule testHardwareModule = new TestHardwareModule();
        HardwareModule bleHardwareModule = new BluetoothLEHardwareModule();
        HardwareModule bt21HardwareModule = new Bluetooth21HardwareModule();
        testHardwareModule.setListener(CoreLogic.MAIN_INSTANCE);
        bleHardwareModule.setListener(CoreLogic.MAIN_INSTANCE);
        bt21HardwareModule.setListener(CoreLogic.MAIN_INSTANCE);
        // Hardware modules are keyed by fixed numbers rather than getIdentifier().
        // MqttHardwareModule reports 3, matching its key below, so loadModule's duplicate check by
        // identifier sees it.
        availableHardwareModules.put(0, testHardwareModule);
        availableHardwareModules.put(1, bleHardwareModule);
        availableHardwareModules.put(2, bt21HardwareModule);

        // register the MQTT module only if the Paho classes are in the classpath
        if (isClassLoaded("org.eclipse.paho.android.service.MqttAndroidClient") &&
                isClassLoaded("org.eclipse.paho.client.mqttv3.MqttCallback")) {
            // MqttHardwareModule, which uses Paho types, is created only when both classes can be
            // loaded; otherwise key 3 stays free.
            HardwareModule mqttHardwareModule = new MqttHardwareModule();
            mqttHardwareModule.setListener(CoreLogic.MAIN_INSTANCE);
            availableHardwareModules.put(3, mqttHardwareModule);
        }


        // ============= DRIVER MODULES =============
        DraleLixIODriverModule dralelixIoDriverModule = new DraleLixIODriverModule();
        DraleLixIOGprsDriverModule dralelixIoGprsDriverModule = new DraleLixIOGprsDriverModule();
        DraleLixV2DriverModule dralelixV2DriverModule = new DraleLixV2DriverModule();
        dralelixIoDriverModule.setListener(CoreLogic.MAIN_INSTANCE);
        dralelixIoGprsDriverModule.setListener(CoreLogic.MAIN_INSTANCE);
        dralelixV2DriverModule.setListener(CoreLogic.MAIN_INSTANCE);
        // Driver modules use their own identifiers as keys.
        availableDriverModules.put(dralelixIoDriverModule.getIdentifier(), dralelixIoDriverModule);
        availableDriverModules.put(dralelixIoGprsDriverModule.getIdentifier(), dralelixIoGprsDriverModule);
        availableDriverModules.put(dralelixV2DriverModule.getIdentifier(), dralelixV2DriverModule);
    }

    /**
     * @return The Android Application Context
     */
    Context getAppCtx() throws DQNullContextException {
        if (appCtx == null) {
            throw new DQNullContextException();
        } else {
            return appCtx;
        }
    }

    void setAppCtx(Context appCtx) throws DQNullContextException {
        // A null context is refused, and any earlier context is kept.
        if (appCtx == null) {
            throw new DQNullContextException();
        } else {
            this.appCtx = appCtx;
        }
    }

    /**
     * Picks the module kind by the first matching supertype: Discoverer, then HardwareModule, then
     * DriverModule. Discoverers need a constructor taking a DiscovererListener and are given
     * CoreLogic; the other two kinds need a no-argument constructor and get CoreLogic as listener.
     * Any reflection failure, a taken identifier or an unrelated class yields false.
     */
    synchronized boolean loadModule(Class<?> moduleClass) {
        Class<?>[] constructorArgs = null;
        Constructor<?> constructor;

        if (Discoverer.class.isAssignableFrom(moduleClass)) {
            try {
                constructorArgs = new Class<?>[1];
                constructorArgs[0] = DiscovererListener.class;
                constructor = moduleClass.getDeclaredConstructor(constructorArgs);
                Discoverer discoverer = (Discoverer) constructor.newInstance(CoreLogic.MAIN_INSTANCE);
                // The instance is built before the duplicate check, so when the identifier is
                // taken the new instance is discarded and the registered module is kept.
                if (availableDiscoverers.get(discoverer.getIdentifier()) == null) {
                    availableDiscoverers.put(discoverer.getIdentifier(), discoverer);
                    // A newly loaded discoverer is enabled straight away as well as made
                    // available.
                    enabledDiscoverers.put(discoverer.getIdentifier(), discoverer);
                } else {
                    return false;
                }
            } catch (Exception e) {
                return false;
            }
        } else if (HardwareModule.class.isAssignableFrom(moduleClass)) {
            try {
                constructor = moduleClass.getDeclaredConstructor();
                HardwareModule hardwareModule = (HardwareModule) constructor.newInstance();
                if (availableHardwareModules.get(hardwareModule.getIdentifier()) == null) {
                    hardwareModule.setListener(CoreLogic.MAIN_INSTANCE);
                    availableHardwareModules.put(hardwareModule.getIdentifier(), hardwareModule);
                } else {
                    return false;
                }
            } catch (Exception e) {
                return false;
            }
        } else if (DriverModule.class.isAssignableFrom(moduleClass)) {
            try {
                constructor = moduleClass.getDeclaredConstructor();
                DriverModule driverModule = (DriverModule) constructor.newInstance();
                if (availableDriverModules.get(driverModule.getIdentifier()) == null) {
                    driverModule.setListener(CoreLogic.MAIN_INSTANCE);
                    availableDriverModules.put(driverModule.getIdentifier(), driverModule);
                } else {
                    return false;
                }
            } catch (Exception e) {
                return false;
            }
        } else {
            return false;
        }

        return true;
    }


    synchronized DQUnit getDQUnitFromSerial(String serial) {
        return MAIN_INSTANCE.unitsBySerial.get(serial);
    }

    synchronized DQUnit obtainDQUnitFromSerial(String serial) {
        // Gets or creates the unit. It is registered under its serial on the first request, so
        // every later caller gets the same instance.
        DQUnit unit = getDQUnitFromSerial(serial);
        if (unit == null) {
            unit = new DQUnit(serial);
            MAIN_INSTANCE.unitsBySerial.put(serial, unit);
        }
        return unit;
    }


    synchronized void removeDQUnitFromRegister(String serial) {
        MAIN_INSTANCE.unitsBySerial.remove(serial);
    }


    synchronized DQObject getDQObjectFromId(String id) {
        // Checks containsKey and then calls get under the lock; an absent id yields null.
        if (!SharedObjects.MAIN_INSTANCE.objectsById.containsKey(id)) {
            return null;
        } else {
            return MAIN_INSTANCE.objectsById.get(id);
        }
    }

    synchronized DQObject obtainDQObjectFromId(String id) {
        DQObject object = getDQObjectFromId(id);
        if (object == null) {
            object = new DQObject(id);
            MAIN_INSTANCE.objectsById.put(id, object);
        }
        return object;
    }

    synchronized void removeAllObjects() {
        MAIN_INSTANCE.objectsById.clear();
    }

    synchronized Collection<DQObject> getAllDQObjects() {
        // Returns the map's live values view, not a copy. Later registrations and removals show
        // through, and iterating it does not lock this instance.
        return objectsById.values();
    }

    synchronized void removeDQObjectFromRegister(String id) {
        MAIN_INSTANCE.objectsById.remove(id);
    }


    /**
     * Deletes the whole application cache
     *
     * @return true if cache could be successfully cleared
     */
    @SuppressWarnings("UnusedDeclaration")
    synchronized boolean deleteCache() {
        // Clears every key in the shared preferences file, including the object info that
        // ServerRequests caches under DQObject- keys.
        try {
            Context ctx = getAppCtx();
            // All cache methods open the same private file, named after the package plus a fixed
            // suffix. commit() writes synchronously and returns whether it succeeded.
            SharedPreferences prefs = ctx.getSharedPreferences(ctx.getPackageName() + "-DraleLixSdk", Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = prefs.edit();
            editor.clear();
            return editor.commit();
        } catch (DQNullContextException e) {
            // no context set yet
            return false;
        }
    }

    /**
     * Deletes the cached entry for the given key
     *
     * @param name the cache key
     * @return true if cache could be successfully cleared
     */
    synchronized boolean deleteCache(String name) {
        try {
            Context ctx = getAppCtx();
            SharedPreferences prefs = ctx.getSharedPreferences(ctx.getPackageName() + "-DraleLixSdk", Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = prefs.edit();
            editor.remove(name);
            return editor.commit();
        } catch (DQNullContextException e) {
            // no context set yet
            return false;
        }
    }

    /**
     * Returns cached info for the given key, without performing any kind of backend operation
     *
     * @param serial The key to search for
     * @return the requested info or null if not in cache (or invalid appCtx)
     */
    synchronized String readStringFromCache(String serial) {
        try {
            Context ctx = getAppCtx();
            SharedPreferences prefs = ctx.getSharedPreferences(ctx.getPackageName() + "-DraleLixSdk", Context.MODE_PRIVATE);
            // Yields null for a key that was never saved.
            return prefs.getString(serial, null);
        } catch (DQNullContextException e) {
            // no context set yet
            return null;
        }
    }

    /**
     * Saves info into the application cache
     *
     * @param serial  Key that will be used for saving
     * @param content Text or data to be saved
     * @return true if it could be saved, false if not (or invalid appCtx)
     */
    synchronized boolean saveToCache(String serial, String content) {
        try {
            // MAIN_INSTANCE is the only constant, so this is the same as calling getAppCtx() on
            // this instance.
            Context ctx = MAIN_INSTANCE.getAppCtx();
            SharedPreferences prefs = ctx.getSharedPreferences(ctx.getPackageName() + "-DraleLixSdk", Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = prefs.edit();
            editor.putString(serial, content);
            return editor.commit();
        } catch (DQNullContextException e) {
            // no context set yet
            return false;
        }
    }

    /**
     * Checks if a certain class is loaded in current classpath
     *
     * @param className fully qualified name of the class
     * @return true if class is loaded, false otherwise
     */
    private boolean isClassLoaded(String className) {
        try {
            // forName loads and initialises the class. A class that is not on the classpath throws
            // ClassNotFoundException and yields false.
            Class t = Class.forName(className);
            return t != null;
        } catch (ClassNotFoundException e) {
            return false;
        }
    }
}
