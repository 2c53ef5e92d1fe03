/*
 * Routes events between discovery, server lookups, hardware transports and protocol drivers
 * through one enum-held instance. A discovered serial is registered and sent for a server lookup.
 * The reply sets the unit's object id, picks its hardware and driver modules and registers this
 * instance as listener on both; the object is then either announced or looked up in turn. After
 * that, hardware callbacks are forwarded to the unit's driver, and driver callbacks update the
 * unit's and object's connected state and notify DQManager. DQObject listener callbacks are posted
 * to a private HandlerThread, so they run off the caller's thread in the order posted.
 */
package com.dralelix.sdk.core;

import android.os.Handler;
import android.os.HandlerThread;

import com.dralelix.sdk.utils.DQLog;

import java.util.List;
import java.util.Map;

/*
	Here lies the DraleLix SDK's main logic, which is executed in the CoreLogic singleton
	
	It works as an event driven mechanism, receiving callbacks from the discoverer, the hardware and driver modules and the server requests
 */
enum CoreLogic implements DiscovererListener, DriverModuleListener, HardwareModuleListener, ServerRequestsListener {

	/**
	 * The single enum constant is created when the enum class is initialised, and its constructor
	 * starts the handler thread at that point.
	 */
	MAIN_INSTANCE; // Singleton instance

	private static final String TAG = "CoreLogic";
	/**
	 * Background looper thread used only to deliver DQObject listener callbacks; it is started
	 * once in the constructor and never quit here.
	 */
	private HandlerThread mHandlerThread = new HandlerThread("com.dralelix.sdk.core.CoreLogic.mHandlerThread");
	private Handler mCallbackHandler;

	// Constructor
	CoreLogic() {
		mHandlerThread.start();
		// getLooper() returns null if the thread was never started, so start() has to come first
		// for the Handler to get a valid looper.
		mCallbackHandler = new Handler(mHandlerThread.getLooper());
	}


	// HardwareModuleListener's callbacks
    @Override
    public void onConnection(HardwareModule hardwareModule, DQUnit dralelixUnit) {
		// Units that fail isReady() are logged and dropped instead of forwarded, so driverModule
		// is only dereferenced after this check.
		if (dralelixUnit == null || !dralelixUnit.isReady()) {
			DQLog.e(TAG, "Received onConnection() for a null or not ready DQUnit: {}", dralelixUnit);
			return;
		}
		dralelixUnit.driverModule.onConnection(dralelixUnit);
    }

    @Override
    public void onDisconnection(HardwareModule hardwareModule, DQUnit dralelixUnit) {
		if (dralelixUnit == null || !dralelixUnit.isReady()) {
			DQLog.e(TAG, "Received onDisconnection() for a null or not ready DQUnit: {}", dralelixUnit);
			return;
		}
    	dralelixUnit.driverModule.onDisconnection(dralelixUnit);
	}

    @Override
    public void onDataReceived(HardwareModule hardwareModule, DQUnit dralelixUnit, byte[] data) {
		if (dralelixUnit == null || !dralelixUnit.isReady()) {
			// Incoming bytes for an unready unit are logged at wtf level and discarded; the driver
			// never sees them.
			DQLog.wtf(TAG, "Received onDataReceived() for a null or not ready DQUnit: {}", dralelixUnit);
			return;
		}
    	dralelixUnit.driverModule.onDataReceivedFromUnit(dralelixUnit, data);
    }

	@Override
	public void onHardwareError(HardwareModule hardwareModule, DQUnit dralelixUnit, DQError error) {
		if (dralelixUnit == null || !dralelixUnit.isReady()) {
			DQLog.e(TAG, "Received onHardwareError() (Error: {}) for a null or not ready DQUnit: ", error.description, dralelixUnit);
			return;
		}
		// A hardware error is not retried or passed to the driver: it is logged and the unit is
		// disconnected.
		DQLog.e(TAG, "HardwareModule {} threw an error communicating with unit {}: {}", hardwareModule.getClass().getName(), dralelixUnit.serial, error.description);
		dralelixUnit.disconnect();
	}

	// DriverModuleListener's callbacks
    @Override
    public void onDQPropertiesAvailable(DriverModule driverModule, DQUnit dralelixUnit, List<DQProperty> properties) {
    	// The object is found through the unit's object id, so this only works after
    	// onDQUnitInfoReceived has set that id.
    	DQObject dralelixObject = SharedObjects.MAIN_INSTANCE.getDQObjectFromId(dralelixUnit.objectId);
		if (dralelixObject != null) {
			if (properties != null) {			
				dralelixObject.registerNewProperties(dralelixUnit, properties);
				// If the object is already connected, the new unit is asked to connect as well and
				// listeners hear about it later via onDQUnitConnected; otherwise the property
				// update is announced right away.
				if (dralelixObject.connected) {
					if (!dralelixUnit.connect()) {
						DQLog.w(TAG, "Connect request to unit {} failed", dralelixUnit.serial);
					}
				} else {
					DQManager.MAIN_INSTANCE.onObjectPropertiesUpdated(dralelixObject);
					if (dralelixObject.listener != null) {
						// The listener runs on the handler thread, not the thread that delivered
						// the properties.
						mCallbackHandler.post(new Runnable() {
							@Override
							public void run() {
								dralelixObject.listener.onPropertiesUpdated();
							}
						});
					}
				}
				if (dralelixObject.isReady()) {
					DQLog.d(TAG, "DQObject ({}) received new properties", dralelixUnit.objectId);
				} else {
					DQLog.d(TAG, "DQObject ({}) ) received properties but it is not yet ready", dralelixUnit.objectId);
				}
			} else {
				DQLog.e(TAG, "Trying to register a null list of  DQProperties for DQObject (Name: {} , id:{})", dralelixObject.getName(), dralelixObject.getObjectId());
			}
		} else {
    		DQLog.e(TAG, "Received properties for unregistered object ({})", dralelixUnit.objectId);
    	}
    }
    
    @Override
    public void onDQPropertyValueUpdate(DQObject dralelixObject, Map<DQProperty, List<DQData>> dataMap) {
    	// dataMap must be non-null; every value list is walked only for debug logging before the
    	// whole map goes to the object.
    	for (DQProperty key : dataMap.keySet()) {
    		List<DQData> pdatas = dataMap.get(key);
    		for (DQData data : pdatas) {
    			DQLog.d(TAG, data.getStringValue());
    		}
    	}
    	dralelixObject.onPropertiesReceivedData(dataMap);
    }

	@Override
	public void onACKReceived(DQObject dralelixObject, DQRequest request) {
		dralelixObject.onRequestACKed(request);
	}

	@Override
	public void onACKError(DQObject dralelixObject, DQRequest request, DQError error) {
		dralelixObject.onRequestACKError(request, error);
	}

	/**
	 * Drivers send outbound bytes through here; they go to the hardware module chosen in
	 * onDQUnitInfoReceived, and its success flag is returned unchanged.
	 */
	@Override
	public boolean sendData(DQUnit dralelixUnit, byte[] data) {
		return dralelixUnit.hardwareModule.sendData(dralelixUnit, data);
	}

	@Override
	public void onDriverError(DriverModule driverModule, DQUnit dralelixUnit, DQError error) {
		// Driver errors are only logged; no state changes and nobody else is notified.
		DQLog.e(TAG, error.description);
	}

    @Override
    public void onDQUnitConnected(DriverModule driverModule, DQUnit dralelixUnit) {
    	if (dralelixUnit == null) {
    		DQLog.e(TAG, "Received onDQUnitConnected() for a null dralelixUnit");
    		return;
    	}
		// The unit's flag is set before the object lookup, so it stays recorded even when the
		// object is missing or not ready.
		dralelixUnit.connected = true;
    	DQObject dralelixObject = SharedObjects.MAIN_INSTANCE.getDQObjectFromId(dralelixUnit.objectId);
    	if (dralelixObject == null || !dralelixObject.isReady()) {
    		DQLog.e(TAG, "Received onConnection() for a dralelixUnit referring to null or not ready DQObject: {}", dralelixObject);
    		return;
    	}

    	// Read before onDQUnitStatusChanged, which may change dralelixObject.connected. The first
    	// connected unit reports a new connection; later units report only updated properties.
    	final boolean wasConnected = dralelixObject.connected;
    	dralelixObject.onDQUnitStatusChanged(dralelixUnit);

		// Example with two units on one object: the first connection finds wasConnected false and
		// fires onObjectConnected and onConnectionEstablished; the second finds it true and fires
		// only the properties-updated pair.
		if (!wasConnected) {
			DQManager.MAIN_INSTANCE.onObjectConnected(dralelixObject);
			if (dralelixObject.listener != null) {
				mCallbackHandler.post(new Runnable() {
					@Override
					public void run() {
						dralelixObject.listener.onConnectionEstablished();
					}
				});
			}
		} else if (wasConnected) {
			DQManager.MAIN_INSTANCE.onObjectPropertiesUpdated(dralelixObject);
			if (dralelixObject.listener != null) {
				mCallbackHandler.post(new Runnable() {
					@Override
					public void run() {
						dralelixObject.listener.onPropertiesUpdated(); // new properties were discovered, a connection occurred that involved different units
					}
				});
			}  
		}
    }

    @Override
    public void onDQUnitDisonnected(DriverModule driverModule, DQUnit dralelixUnit) {    	
    	if (dralelixUnit == null) {
    		DQLog.e(TAG, "Received onDQUnitDisonnected() for a null dralelixUnit");
    		return;
    	}
		// Cleared before the lookup for the same reason as in onDQUnitConnected.
		dralelixUnit.connected = false;
    	final DQObject dralelixObject = SharedObjects.MAIN_INSTANCE.getDQObjectFromId(dralelixUnit.objectId);
    	if (dralelixObject == null || !dralelixObject.isReady()) {
    		DQLog.e(TAG, "Received onDisconnection() for a dralelixUnit referring to null or not ready DQObject: {}", dralelixObject);
    		return;
    	}
		final boolean wasConnected = dralelixObject.connected;
    	dralelixObject.onDQUnitStatusChanged(dralelixUnit);
		// Only a change from connected to not connected is reported; if the object is still
		// connected after the status change, for example because another unit is up, nothing is
		// sent.
		if (wasConnected && !dralelixObject.connected) {
			DQManager.MAIN_INSTANCE.onObjectDisonnected(dralelixObject);
			if (dralelixObject.listener != null) {
				mCallbackHandler.post(new Runnable() {
					@Override
					public void run() {
						dralelixObject.listener.onDisconnection();
					}
				});
			}
		}
    }


	// DiscovererListener's callbacks
	@Override
	public void onDQUnitDiscovered(String serial, HardwareIdentifier hwIdentifier) {
		DQLog.d(TAG, "DQUnit discovered (serial: {} , HW ID: {})", serial, hwIdentifier);
		// The unit is taken from the shared register and a server lookup is requested on every
		// discovery, including repeated ones for the same serial.
		DQUnit discoveredUnit = SharedObjects.MAIN_INSTANCE.obtainDQUnitFromSerial(serial);
		discoveredUnit.hardwareIdentifiers.add(hwIdentifier);

		// TODO: Decide whether to immediately send unit inforequest to server or not
		ServerRequests.MAIN_INSTANCE.getDQUnitInfoForSerial(serial);
	}

	@Override
	public void onDiscoveryError(DQError error) {
		DQLog.e(TAG, error.description);
		DQManager.MAIN_INSTANCE.onDiscoveryError(error);
	}


	// ServerRequestsListener's callbacks
	@Override
	public void onDQUnitInfoReceived(String serial, String objectId, List<Integer> hardwareModuleIds, List<Integer> driverModuleIds) {
		// Locks the same monitor as the synchronized onDQObjectInfoReceived, so the two server
		// replies never interleave.
		synchronized (this) {
			DQLog.d(TAG, "DQUnit info received (serial: {} , DQObject ID: {})", serial, objectId);
			DQUnit dralelixUnit = SharedObjects.MAIN_INSTANCE.getDQUnitFromSerial(serial);
			if (dralelixUnit == null) {
				DQLog.e(TAG, "Received info for nonexistant DQUnit ({})", serial);
				return;
			}
			// The object id is stored before the module checks, so a unit with no usable module
			// still keeps it.
			dralelixUnit.objectId = objectId;
			// Both id lists must be non-null and non-empty; otherwise the unit is left without
			// modules.
			if (!(hardwareModuleIds != null && hardwareModuleIds.size() > 0) || !(driverModuleIds != null && driverModuleIds.size() > 0)) {
				DQLog.i(TAG, "No suitable HW/DRV module found for DQUnit {} (Obj ID: {})", serial, objectId);
				return;
			}

			// Pick the right HardwareModule and DriverModule
			// Logic: Take the first one in hardwareModuleIds among the available hardware modules that is NOT disabled, and the first one in driverModuleIds
			// The hardwareModuleIds array is a priority ranking, meaning that higher ranked modules should be used first if available
			HardwareModule preferredHardwareModule = null;
			// Ids are tried in order until the first known, available and enabled module. Example:
			// for ids [3, 1], if 3 has no module it is skipped; if 1 is available and its
			// connectivity type is enabled, 1 is chosen.
			for (Integer hwmodid : hardwareModuleIds) {
				HardwareModule hwmod = SharedObjects.MAIN_INSTANCE.availableHardwareModules.get(hwmodid);
				if (hwmod == null) {
					DQLog.i(TAG, "HwModule with id '{}' was specified by server, but there is no HardwareModule with this id", hwmodid);
					continue;
				}
				if (hwmod.isAvailable()) {
					if (hwmod.getDQConnectivityType() != null && hwmod.getDQConnectivityType().isEnabled) {
						DQLog.i(TAG, "HardwareModule {}  (id '{}') was specified by server and it is available, chosing it as preferred", hwmod.getClass().getName(), hwmodid);
						preferredHardwareModule = hwmod;
						break;
					} else {
						DQLog.i(TAG, "HardwareModule {} (id '{}') was specified by server and is available but user explicitly disabled it, discarding it", hwmod.getClass().getName(), hwmodid);
					}
				}
				DQLog.i(TAG, "HardwareModule {} (id '{}') was specified by server but it is not available, discarding it", hwmod.getClass().getName(), hwmodid);
			}
			// Returning here leaves both hardwareModule and driverModule unset on the unit.
			if (!(preferredHardwareModule != null)) {
				DQLog.e(TAG, "No preferred hardware module found for DQUnit ({})", serial);
				return;
			}
			dralelixUnit.hardwareModule = preferredHardwareModule;
			dralelixUnit.hardwareModule.setListener(this);

			// Only the first driver id is tried; there is no fallback to later entries.
			Integer driverModuleId = driverModuleIds.get(0);
			DriverModule prefferredDriverModule = SharedObjects.MAIN_INSTANCE.availableDriverModules.get(driverModuleId);
			if (!(prefferredDriverModule != null)) {
				DQLog.e(TAG, "No preferred driver module found for DQUnit ({})", serial);
				return;
			}
			dralelixUnit.driverModule = prefferredDriverModule;
			dralelixUnit.driverModule.setListener(this); 

			// The object is obtained before the driver is told the unit is available. If it is not
			// ready yet, its details are requested from the server and the announcement waits for
			// onDQObjectInfoReceived.
			DQObject dralelixObject = SharedObjects.MAIN_INSTANCE.obtainDQObjectFromId(objectId);
			dralelixUnit.driverModule.onDQUnitAvailable(dralelixUnit);
			// DQUnit is ready to work
			if (!dralelixObject.isReady()) {
				// Unregistered or unknown DQObject

				// Do a server request
				ServerRequests.MAIN_INSTANCE.getDQObjectInfoForId(objectId);


			} else {
				// Known DQObject

				// Callback			
				DQManager.MAIN_INSTANCE.onNewObjectDiscovered(dralelixObject);		
			}
		}
	}

	@Override
	public synchronized void onDQObjectInfoReceived(DQObject dralelixObject) {
		DQLog.d(TAG, "DQObject info received (id: {}, name: {}, lat: {}, lon: {})", dralelixObject.getObjectId(), dralelixObject.getName(), dralelixObject.getLat(), dralelixObject.getLon());

		// The instance from the shared register is announced, not the argument, so callers get the
		// registered object.
		DQObject obj = SharedObjects.MAIN_INSTANCE.getDQObjectFromId(dralelixObject.getObjectId());
		if (obj != null) {
			DQManager.MAIN_INSTANCE.onNewObjectDiscovered(obj);	
		} else {
			DQLog.wtf(TAG, "Received info for nonexistant DQObject ({})", dralelixObject.getObjectId());
		}
	}

	// TODO: Come up with a more meaningful priority and timeout system and expand error handling logic
	@Override
	public void onRequestErrorForSerial(String serial, DQError error) {
		// Only E_TIMEOUT is handled; the unit is removed from the register, so a later discovery
		// of the serial starts over. Other codes are only logged.
		switch (error.code) {
		case DQError.E_TIMEOUT:
			DQLog.d(TAG, error.description);
			// Simply remove the DQUnit from the register
			SharedObjects.MAIN_INSTANCE.removeDQUnitFromRegister(serial);
			// The DQError constructor builds the description from the code, e.g. serial "A1" gives
			// "Timeout: Requesting info for serial A1".
			DQManager.MAIN_INSTANCE.onErrorOccurred(new DQError(DQError.E_TIMEOUT, "Requesting info for serial "+serial));
			break;
			
		default:
			DQLog.wtf(TAG, "Unhandled error: {} (code {})", error.description, error.code);
			break;
		}
		
	}

	@Override
	public void onRequestErrorForDQObjectId(String objectId, DQError error) {
		switch (error.code) {
		case DQError.E_TIMEOUT:
			DQLog.d(TAG, error.description);
			// Simply remove the DQObject from the register
			SharedObjects.MAIN_INSTANCE.removeDQObjectFromRegister(objectId);
			DQManager.MAIN_INSTANCE.onErrorOccurred(new DQError(DQError.E_TIMEOUT, "Requesting info for object "+objectId));
			break;
			
		default:
			DQLog.wtf(TAG, "Unhandled error: {} (code {})", error.description, error.code);
			break;
		}
		
	}


}
