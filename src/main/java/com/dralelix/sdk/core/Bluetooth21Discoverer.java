/*
 * Finds DraleLix units through classic Bluetooth inquiry. startDiscovering registers a receiver
 * for ACTION_FOUND broadcasts on the application context and starts adapter discovery, and the
 * receiver turns each device named "DQIO" plus a 16-character serial into an onDQUnitDiscovered
 * call. stopDiscovering unregisters the receiver and cancels any inquiry still running. The
 * receiverRegistered flag keeps registration and unregistration paired, and applicationContext
 * must have been set by an earlier startDiscovering before stop can unregister.
 */
package com.dralelix.sdk.core;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

/**
 * Finds DraleLix units by classic Bluetooth discovery, matching device names of the form "DQIO"
 * followed by the serial.
 */
class Bluetooth21Discoverer extends Discoverer {

	// String that precedes every serial in DQIO BT advertisement 
    private static final String DQIO_NAME_PREFIX = "DQIO";
    private Context applicationContext;
    /**
     * Keeps one registration at a time; unregistering a receiver that is not registered throws
     * IllegalArgumentException.
     */
    private boolean receiverRegistered = false;

    Bluetooth21Discoverer(DiscovererListener listener) {
        super(listener);
    }
    
    private DQConnectivityType connectivityType = DQConnectivityType.Bluetooth_2_1;

    /**
     * Read at construction; getDefaultAdapter returns null on hardware without Bluetooth, which
     * start reports as E_UNSUPPORTED and stop treats as nothing to do.
     */
    private BluetoothAdapter mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
    /**
     * The 4 characters of "DQIO" plus a 16-character serial give 20, so a 19- or 21-character name
     * starting with "DQIO" is ignored.
     */
    private static final int DQIO_NAME_LEN = 20;

    public void startDiscovering() {
    	try {
			// Fetched on each start and kept so that stopDiscovering unregisters from the same
			// context.
			applicationContext = SharedObjects.MAIN_INSTANCE.getAppCtx();
	        if (mBluetoothAdapter == null) {
	            listener.onDiscoveryError(new DQError(DQError.E_UNSUPPORTED, "Bluetooth"));
	            return;
	        }
	        if (!mBluetoothAdapter.isEnabled()) {
	        	listener.onDiscoveryError(new DQError(DQError.E_NOTENABLED, "Bluetooth not active"));
	            return;
	        }
	        
	        // Register the BroadcastReceiver
	        IntentFilter filter = new IntentFilter();
	        filter.addAction(BluetoothDevice.ACTION_FOUND);
	        if (!receiverRegistered) {
	            applicationContext.registerReceiver(mReceiver, filter);
	            receiverRegistered = true;
	        }
	        
	        // Start discovery
	        if (!mBluetoothAdapter.startDiscovery())
	        	listener.onDiscoveryError(new DQError(DQError.E_GENERIC, "Bluetooth discoverer can't start"));

		} catch (DQNullContextException e) {
			listener.onDiscoveryError(new DQError(DQError.E_GENERIC, "Bluetooth discoverer can't obtaing application context"));
			return;
		}
    }

    // Create a BroadcastReceiver to receive bluetooth scanning results 
    private final BroadcastReceiver mReceiver = new BroadcastReceiver() {
        // Runs once for each broadcast; exceptions thrown while handling one become listener
        // errors instead of leaving the receiver.
        public void onReceive(Context context, Intent intent) {
        	// intent is sent from BT stack
        	try{
	            // There will be an intent for each device. we process them only if we recognize the device
	            switch (intent.getAction()) {
		            case BluetoothDevice.ACTION_FOUND:
		                BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
		                if (device != null && 
		                        (device.getName() != null) && device.getName().startsWith(DQIO_NAME_PREFIX) && 
		                        (device.getName().length() == DQIO_NAME_LEN)){
		                	// The serial is the name without its first 4 characters: a name of
		                	// "DQIO" followed by 16 characters yields those 16 characters.
		                	try {
			                	// Create serial by subtracting prefix
			                	String serial = device.getName().substring(DQIO_NAME_PREFIX.length());
			                	// For BT connectivities is just implemented onDQUnitDiscovered() method 
			                	listener.onDQUnitDiscovered(serial, new BluetoothClassicIdentifier(device));
		                	} catch (Exception e){
		                		listener.onDiscoveryError(new DQError(e.getMessage()));
		                	}
		                }
		                break;
		            // The filter registers only ACTION_FOUND, so any other action is reported as
		            // unsupported.
		            default:
		                listener.onDiscoveryError(new DQError(DQError.E_UNSUPPORTED, "Bluetooth discoverer received an action it can't handle!"));
		                break;
	            }
        	} catch (IllegalStateException ex){
        		listener.onDiscoveryError(new DQError(ex.getMessage()));
        	} catch (Exception ex){
        		// Also catches the NullPointerException that a switch on a null action string
        		// throws.
        		listener.onDiscoveryError(new DQError("Fatal exception"));
        	}
        }
    };
    
    public void stopDiscovering() {
        if (mBluetoothAdapter == null) {
            return;
        }
        if (receiverRegistered) {
            // After this, ACTION_FOUND broadcasts no longer reach the listener, even if an inquiry
            // is still running.
            applicationContext.unregisterReceiver(mReceiver);
            receiverRegistered = false;
        }
        if (mBluetoothAdapter.isDiscovering()) {
            mBluetoothAdapter.cancelDiscovery();
        }
    }

    public DQConnectivityType getDQConnectivityType() {
        return connectivityType;
    }
    
    @Override
	public Integer getIdentifier() {
		return 2;
	}
}
