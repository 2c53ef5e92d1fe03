/*
 * Scans for DraleLix units over Bluetooth LE and hands each match to the listener as a serial plus
 * a BluetoothLEIdentifier. startDiscovering sets up the manager and adapter through
 * initializeBluetooth when needed, arms a 30-second timeout on a Handler and starts the scan
 * strategy held in bleDiscoverer. stopDiscovering stops that scan and removes the timeout. The
 * constructor picks the startLeScan-based BLEDiscovery on API 18 and above, while
 * BLEDiscoveryLollipop offers the same start/stop contract through BluetoothLeScanner with a name
 * and service UUID filter. Both strategies read mBluetoothAdapter, so initialization must succeed
 * before either starts.
 */
package com.dralelix.sdk.core;

import android.annotation.TargetApi;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Handler;
import android.os.ParcelUuid;

import com.dralelix.sdk.utils.DQLog;

import java.util.ArrayList;
import java.util.List;

/**
 * Discovers DraleLix units over Bluetooth LE. Below API 18, bleDiscoverer stays null, so start and
 * stop do nothing.
 */
@TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
class BLEDiscoverer extends Discoverer {

    /**
     * Length of one scan in milliseconds; after it the posted stopTimer ends the scan unless
     * startDiscovering re-arms it first.
     */
    private static final int TIME_DISCOVERING = 30000; // 30 seconds 
    private static final String TAG = "BLEDiscoverer"; 
    /**
     * Chooses the scan strategy once; a null bleDiscoverer makes both _startDiscovering and
     * _stopDiscovering return at once.
     */
    BLEDiscoverer(DiscovererListener listener) {
        super(listener);
        // From 4.3 (API 18) only it is possible to support BLE
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
            bleDiscoverer = new BLEDiscovery();
        } else {
        	DQLog.e(TAG, "Will not use BLE since Android API < 18");
            bleDiscoverer = null;
        }
    }
    
    private DQConnectivityType connectivityType = DQConnectivityType.Bluetooth_LE;
      
	/**
	 * Start/stop contract shared by the two scan strategies, so the outer methods need not know
	 * which scanning API is in use.
	 */
	private interface MyBLEDiscovery{
    	public void startDiscovery();
    	public void stopDiscovery();
    }
	
	private MyBLEDiscovery bleDiscoverer; 
    
    /**
     * Set only by initializeBluetooth; while it is null, start and stop run initialization first.
     */
    private BluetoothManager mBluetoothManager;
    
    /**
     * Obtained from mBluetoothManager during initialization; both strategies check it before
     * touching the radio.
     */
    private BluetoothAdapter mBluetoothAdapter;
    
    // When started will expire after TIME_DISCOVERING ms
    private Handler mHandler;
    
	/**
	 * Posted on mHandler by _startDiscovering, so it runs on the thread that started the scan
	 * unless it is removed first.
	 */
	private Runnable stopTimer = new Runnable() {
        
		public void run() {
            // Stops scanning after max possible time.
            stopDiscovering();
        }
    };
    
    private class BLEDiscovery implements MyBLEDiscovery{
    	
    	/**
    	 * Legacy callback that parses the raw advertisement bytes itself, because startLeScan is
    	 * called here without any filter.
    	 */
    	private BluetoothAdapter.LeScanCallback mLeScanCallback = new BluetoothAdapter.LeScanCallback() {

            public void onLeScan(final BluetoothDevice device, final int rssi,
                                 final byte[] scanRecord) {
            	
                /* Check record
	 			 * Byte  4 --> must be 0x09
	 			 * Byte  5-8 --> must be 'DQIO'
	 			 * Byte  10 --> must be 0xFF
	 			 * Bytes 13-28 --> DraleLix serial (reverse order)
	 			 * Byte  30 --> must be 6
                 */


                if (scanRecord == null || scanRecord.length < 31) return;

                // Bytes are signed, so 0xFF reads as -1; masking with 0xFF turns it into 255 for
                // the compare. The length check above guarantees that index 30 exists.
                if (scanRecord[4] == 0x09 && ((scanRecord[10] & 0xFF) == 0xFF) && scanRecord[30]==6) {
                	
                	// Decodes bytes 5..8 with the platform default charset; any other text drops
                	// the record.
                	String testDQIOstr = new String(scanRecord, 5, 4);
                	if (!testDQIOstr.equals("DQIO")) return;
                	byte[] mySerial = new byte[16];
                	// Copies bytes 13..28, then the loop swaps index i with 15-i for i from 0 to
                	// 7, restoring the serial's order: record bytes spelling "FEDCBA9876543210"
                	// give the serial "0123456789ABCDEF".
                	System.arraycopy(scanRecord, 13, mySerial, 0, 16);
                	// Switch order of serial bytes
                	for (int i=0; i<mySerial.length/2; i++){
                		byte tmp=mySerial[i];
                		mySerial[i]=mySerial[mySerial.length-1-i];
                		mySerial[mySerial.length-1-i]=tmp;
                	}
                	String serial = new String(mySerial, 0, mySerial.length);
                	DQLog.d(TAG, "BLEDiscovery - found new device with serial: "+serial);
                	// Called for every matching advertisement, so the same unit can be reported
                	// many times during one scan.
                	listener.onDQUnitDiscovered(serial, new BluetoothLEIdentifier(device));
                }
            }
        };

		public void startDiscovery() {
			DQLog.d(TAG, "BLEDiscovery - startDiscovery");
			// Does nothing, and tells the listener nothing, if the adapter is missing or turned
			// off.
			if (mBluetoothAdapter!=null && mBluetoothAdapter.isEnabled())
				mBluetoothAdapter.startLeScan(mLeScanCallback);
		}

		public void stopDiscovery() {
			DQLog.d(TAG, "BLEDiscovery - stopDiscovery");
			if (mBluetoothAdapter!=null && mBluetoothAdapter.isEnabled())
				mBluetoothAdapter.stopLeScan(mLeScanCallback);
		}
    }
    
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    private class BLEDiscoveryLollipop implements MyBLEDiscovery{
    	
		private BluetoothLeScanner leScanner;
		
		/**
		 * Only the first 16 bytes of the manufacturer data are used, so a longer block is cut to
		 * 16. Those bytes are then reversed exactly as in the legacy callback.
		 */
		private ScanCallback leScanCallback = new ScanCallback() {
		    @Override
		    public void onScanResult(int callbackType, ScanResult result) {
		        DQLog.d(TAG, "BLEDiscoveryLollipop - onScanResult");
		        if (result.getScanRecord() == null) return;
		        byte[] mySerial = result.getScanRecord().getManufacturerSpecificData(48059);
		        if (mySerial==null || mySerial.length < 16) return;
		        // Keep the first 16 bytes of the manufacturer data
		        byte newS []= new byte[16];
		        System.arraycopy(mySerial, 0, newS, 0, 16);
		        mySerial=newS;
		        // revert order of bytes
		        for(int i=0; i<mySerial.length/2; i++){
		        	byte tmp = mySerial[i];
		        	mySerial[i]=mySerial[mySerial.length-1-i];
		        	mySerial[mySerial.length-1-i]=tmp;
		        }
		        String serial = new String(mySerial,0,16);
		        DQLog.d(TAG, "BLEDiscoveryLollipop - found new device with serial: "+serial);
		        listener.onDQUnitDiscovered(serial, new BluetoothLEIdentifier(result.getDevice()));
		    }
		    @Override
		    public void onScanFailed (int errorCode){
		    	DQLog.e(TAG, "BLEDiscoveryLollipop - onScanFailed with errorcode "+errorCode);
		    	// Scan failures are passed on as E_GENERIC errors that carry the platform error
		    	// code.
		    	listener.onDiscoveryError(new DQError(DQError.E_GENERIC, "onScanFailed with errorcode "+errorCode));
		    }
		};

		public void startDiscovery() {
			DQLog.d(TAG, "BLEDiscoveryLollipop - startDiscovery");
		    // The scanner is fetched once and cached; getBluetoothLeScanner can return null, which
		    // is reported and aborts the start.
		    if (leScanner==null && mBluetoothAdapter!= null){
		    	leScanner = mBluetoothAdapter.getBluetoothLeScanner();
		    	if (leScanner==null){
		    		DQLog.e(TAG, "Unable to obtain a BluetoothLeScanner");
		            listener.onDiscoveryError(new DQError(DQError.E_GENERIC, "Unable to obtain a BluetoothLeScanner"));
		    		return;
		    	}
		    }
		    
		    // Filter advertisement packets by device name and service UUID
		    ScanFilter.Builder scanFilterBuilder = new ScanFilter.Builder();
		    // Name and service UUID must both match, so the platform delivers only those
		    // advertisements to leScanCallback.
		    scanFilterBuilder.setDeviceName("DQIO")
		    				 .setServiceUuid(
		    						 ParcelUuid.fromString(BluetoothLEService.PROTO_SERVICE)
		    				 );
		    List<ScanFilter> scanFilters = new ArrayList<ScanFilter>();
		    scanFilters.add(scanFilterBuilder.build());

		    ScanSettings.Builder scanSettingsBuilder = new ScanSettings.Builder();
		    // A report delay of 0 delivers each result at once instead of batching results.
		    scanSettingsBuilder.setReportDelay(0)
		    				   .setScanMode(ScanSettings.SCAN_MODE_BALANCED);

		    if (mBluetoothAdapter.isEnabled())
		    	leScanner.startScan(scanFilters, scanSettingsBuilder.build(), leScanCallback);
		}

		public void stopDiscovery() {
			DQLog.d(TAG, "BLEDiscoveryLollipop - stopDiscovery");
			// leScanner stays null if startDiscovery never obtained it, and stop is then a no-op.
			if (leScanner!=null && mBluetoothAdapter.isEnabled())
				leScanner.stopScan(leScanCallback);
		}
	}


    public void startDiscovering() {
        _startDiscovering();
    }

    private void _startDiscovering() {
    	if (bleDiscoverer==null){
    		return;
    	}
    	// If initialization fails, the listener has already been told why and no scan or timer is
    	// started.
    	if (mBluetoothManager == null) {
            if (!initializeBluetooth()) {
                return;
            }
        }
        // A live handler means a scan is running: its timeout is removed and the scan stopped
        // before a fresh 30-second window starts, so calling start twice extends the scan rather
        // than running two.
        if (mHandler!=null){
        	mHandler.removeCallbacks(stopTimer); // if already active lets refresh the timer
        	stopDiscovering(); // stops the previous scan
        }
        // new Handler() binds to the calling thread's Looper, so startDiscovering must be called
        // from a thread that has one; stopTimer runs on that thread.
        mHandler = new Handler();
        mHandler.postDelayed(stopTimer, TIME_DISCOVERING);
        bleDiscoverer.startDiscovery();
    }

    public void stopDiscovering() {
        _stopDiscovering();
    }

    private void _stopDiscovering() {
    	if (bleDiscoverer==null){
    		return;
    	}
    	if (mBluetoothManager == null) {
            if (!initializeBluetooth()) {
                return;
            }
        }
    	bleDiscoverer.stopDiscovery();
        // The pending timeout goes with the scan, so it can't stop a later one.
        if (mHandler != null) mHandler.removeCallbacks(stopTimer);
        // A null handler marks that no scan is running, which _startDiscovering checks before
        // arming a new timeout.
        mHandler = null;
    }

    public DQConnectivityType getDQConnectivityType() {
        return connectivityType;
    }
    
	@Override
	public Integer getIdentifier() {
		return 1;
	}

    
    /**
     * Checks the context, the LE feature, the manager, the adapter and the enabled state in that
     * order, and returns false at the first failure. A missing context is only printed; every
     * other failure is also reported to the listener.
     */
    private boolean initializeBluetooth(){
    	Context appCtx;
		try {
			appCtx = SharedObjects.MAIN_INSTANCE.getAppCtx();
		} catch (DQNullContextException e) {
			e.printStackTrace();
			return false;
		}

        if (!appCtx.getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)) {
        	DQLog.e(TAG, "Bluetooth LE not supported.");
            listener.onDiscoveryError(new DQError(DQError.E_UNSUPPORTED, "Bluetooth LE not supported."));
            return false;
        }
        // Initializes a Bluetooth adapter.  For API level 18 and above, get a reference to
        // BluetoothAdapter through BluetoothManager.
        if (mBluetoothManager == null) {
            mBluetoothManager = (BluetoothManager) appCtx.getSystemService(Context.BLUETOOTH_SERVICE);
            if (mBluetoothManager == null) {
            	DQLog.e(TAG, "Unable to initialize BluetoothManager.");
                listener.onDiscoveryError(new DQError(DQError.E_UNSUPPORTED, "Unable to initialize BluetoothManager."));
                return false;
            }
        }
        // The adapter is read again on every call, even when the manager was kept from an earlier
        // call.
        mBluetoothAdapter = mBluetoothManager.getAdapter();
        if (mBluetoothAdapter == null) {
        	DQLog.e(TAG, "Unable to obtain a BluetoothAdapter.");
            listener.onDiscoveryError(new DQError(DQError.E_UNSUPPORTED, "Unable to obtain a BluetoothAdapter."));
            return false;
        }
        // A radio that is turned off is reported as E_NOTENABLED and makes initialization fail.
        if (!mBluetoothAdapter.isEnabled()) {
        	DQLog.e(TAG, "Bluetooth not enabled.");
            listener.onDiscoveryError(new DQError(DQError.E_NOTENABLED, "Bluetooth LE"));
            return false;
        }
        return true;
    }

}
