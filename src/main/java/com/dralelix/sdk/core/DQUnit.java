package com.dralelix.sdk.core;

import com.dralelix.sdk.utils.DQLog;

import java.util.HashSet;

/**A DQUnit allows the communication with an hardware device
 * 
 * 
 */
public class DQUnit {
    /**
     * One hardware device, identified by serial. Connection state is held in connected, and
     * DQObject reads it to derive the object's own state.
     */
    private static final String TAG = "DQUnit";
    // ========== Status ==========
    /** Serial of the unit */
    String serial = null;
    /** Whether or not the unit is connected to the device it handles*/
    boolean connected = false;
    // ========= DQUnit Crypter
    /** Used to encrypt data send to the device*/
    Crypter crypter = null;

    // ========== Object data ==========
    HashSet<HardwareIdentifier> hardwareIdentifiers = null;
    /** The id of the DQObject to which this unit is assigned */
    String objectId = null;
    // The modules used to connect to the unit
    HardwareModule hardwareModule;
    DriverModule driverModule;
    DQV2ProtocolManager protocolManager;

    /**
     * Reached only through DQUnit(String). Every unit starts with a NullCrypter.
     */
    private DQUnit() {
        this.crypter = new NullCrypter();
    }

    DQUnit(String serial) {
        this();
        this.serial = serial;
        this.hardwareIdentifiers = new HashSet<HardwareIdentifier>();
        // protocolManager receives this only after serial and hardwareIdentifiers are set.
        this.protocolManager = new DQV2ProtocolManager(this);
    }

    /**
     * @return Whether the hardware module, the driver module and the objectId
     *         are all set.
     */
    synchronized boolean isReady() {
        return hardwareModule != null && driverModule != null && objectId != null;
    }

    /**
     * Asks the hardware module to connect the unit to the device.
     * 
     * @return Whether or not a connection attempt has been started
     */
    boolean connect() {
        // Returns false when already connected, which DQObject logs as a failed connect request.
        if (connected) {
            return false;
        }
        DQLog.d(TAG, "DQUnit ({}) calling connect on its hw module", serial);
        // Without a hardware module this returns false. The connected flag is not changed here.
        return hardwareModule != null ? hardwareModule.connect(this) : false;
    }

    /**
     * Asks the hardware module to disconnect the unit from the device.
     * 
     * @return Whether or not a disconnection attempt has been started
     */
    boolean disconnect() {
        if (!connected) {
            return false;
        }
        DQLog.d(TAG, "DQUnit ({}) calling disconnect on its hw module", serial);
        return hardwareModule != null ? hardwareModule.disconnect(this) : false;
    }

    @Override
    public boolean equals(Object o) {
        if (o instanceof DQUnit) {
            // Equality is by serial. The other unit's serial must be non-null or this throws.
            return ((DQUnit) o).serial.equals(serial);
        }
        return false;
    }

    @Override
    public int hashCode() {
        // By serial, as equals
        return serial != null ? serial.hashCode() : 0;
    }

    public HashSet<HardwareIdentifier> getHardwareIdentifiers() {
        // Returns the live set, not a copy.
        return hardwareIdentifiers;
    }
}
