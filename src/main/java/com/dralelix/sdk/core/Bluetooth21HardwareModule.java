package com.dralelix.sdk.core;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.content.pm.PackageManager;

import com.dralelix.sdk.utils.ByteUtils;
import com.dralelix.sdk.utils.DQLog;
import com.dralelix.sdk.utils.StringUtils;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.UUID;
import java.util.Vector;

/**
 * Drives an RFCOMM link to a unit. The unit first sends a 128-byte authentication request and gets
 * a response. It then sends a 16-byte ack. Only after that is data forwarded to the listener.
 */
class Bluetooth21HardwareModule extends HardwareModule {
	
	// Authentication
	/** Bytes received as acknowledgement of the authentication response */
	Vector<Byte> authAckBuffer; 
	/** Bytes received as authentication request */
	Vector<Byte> authBuffer; 
    private boolean isAuthenticated = false;
    private boolean responseSent = false;
	
    private static final String TAG = "Bluetooth21HardwareModule";
    
	private ConnectedThread connectedThread;
	private ConnectThread connectThread;
	
	/** The unit passed to connect that is being attempted to connect */
	private DQUnit connectingUnit;
	/** The unit connected (authentication succesfully done) */
	private DQUnit connectedUnit;
	
	@Override
	public Integer getIdentifier() {
		return 2;
	}
	
	Bluetooth21HardwareModule(){
		super();
		// Authentication
		authBuffer = new Vector<Byte>(128); 
		authAckBuffer = new Vector<Byte>(16); 
	}
	
	@Override
	public boolean connect(DQUnit deviceToConnect) {
    	synchronized (this) {
    		DQLog.i(TAG, "connect");
    		if (deviceToConnect==null){
    			DQLog.e(TAG, "Connect  method called on a null DraleLix Unit!");
        		return false;
        	}
    		if (deviceToConnect.connected){
    			DQLog.i(TAG,"Called connect to a unit that is already connected (serial: {})", deviceToConnect.serial);
        		return false;
        	}
    		HardwareIdentifier hwId = null;
    		// Takes the first classic identifier that wraps a BluetoothDevice. If there is none,
    		// the method returns false and leaves the existing threads running.
    		for (HardwareIdentifier hwI : deviceToConnect.hardwareIdentifiers){
        		// Use the first Bluetooth classic identifier
                if (hwI instanceof BluetoothClassicIdentifier &&
                	hwI.getDeviceIdentifier() instanceof BluetoothDevice){
                	hwId = hwI;
                    break;
                }
            }
    		if (hwId!=null){
    			connectingUnit = deviceToConnect;
	    		if (connectThread != null) {
	    			connectThread.cancel();
	    			connectThread = null;
	    		}
	    		// Cancel any thread currently running a connection
	    		if (connectedThread != null) {
	    			connectedThread.cancel(); 
	    			connectedThread = null;
	    		}
    			// we are not authenticated
    			isAuthenticated = false; 
    			responseSent = false;
    			// Start the thread to connect with the given device
	    		connectThread = new ConnectThread((BluetoothDevice) hwId.getDeviceIdentifier());
	    		connectThread.start();
	    		// reset auth buffers
	    		authBuffer = new Vector<Byte>(128);
	    		authAckBuffer = new Vector<Byte>(16);
	    		return true;
	    	}
        	return false;
        }
	}

	@Override
	public synchronized boolean disconnect(DQUnit deviceToDisconnect) {
		DQLog.i(TAG, "disconnect");
		if (connectThread != null) {
			// Cancel Connect thread
			connectThread.cancel();
			connectThread = null;
		}
		if (connectedThread != null) {
			// Cancel Connected Thread, after stopping reading from unit
			connectedThread.stopReading();
			connectedThread.cancel();
			connectedThread = null;
		}
		// Set states to not Authenticated and null units
		isAuthenticated = false;
		responseSent = false;
		connectedUnit=null;
		// Notify the listener directly
		listener.onDisconnection(this, deviceToDisconnect);
		return true;
	}

	@Override
	public boolean isAvailable() {
		Context appCtx;
		try {
			appCtx = SharedObjects.MAIN_INSTANCE.getAppCtx();
		} catch (DQNullContextException e) {
			e.printStackTrace();
			return false;
		}
        if (!appCtx.getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH)) {
            return false;
        }
        return true;
	}
	@Override
	public boolean sendData(DQUnit device, byte[] data){
		if (connectedThread==null)
			return false;
		else return connectedThread.write(data);
	}
	
	/**
     * Start the ConnectedThread to begin managing a Bluetooth connection
     * @param socket  The BluetoothSocket on which the connection was made
     * @param device  The BluetoothDevice that has been connected
     */
    private void connected(BluetoothSocket socket, BluetoothDevice device) {
    	DQLog.i(TAG, "connected");

        // Cancel the thread that completed the connection
        if (connectThread != null) {
        	connectThread.cancel();
        	connectThread = null;
        }

        // Cancel any thread currently running a connection
        if (connectedThread != null) {
        	connectedThread.cancel(); 
        	connectedThread = null;
        }

        // Start the thread to manage the connection and perform transmissions
        connectedThread = new ConnectedThread(socket);
        connectedThread.start();
    }
    
    private void receivedData(byte[] preData){
    	DQLog.d(TAG, "receivedData "+StringUtils.bytesToHex(preData));
    	if (!isAuthenticated){
    		// Wait for 128 bytes
    		if (!responseSent){
    			for (byte datum : preData){
        			authBuffer.add(datum);
    			}
    			// Bytes from several reads are collected, and everything buffered is passed on,
    			// not just 128 bytes. For example, chunks of 100 and 60 bytes pass 160 bytes.
    			if (authBuffer.size()>=128){
    				Vector<byte[]> auth = null;
    				// Holds the response followed by the crypter parameters
    				byte[] authResponse = null;
    				Object[] objects = authBuffer.toArray();
    				byte[] challenge = new byte[authBuffer.size()];
    		        for (int i = 0; i < authBuffer.size(); i++) {
    		        	challenge[i] = (byte) objects[i];
    		        }
    				auth = AuthenticationV1.computePassword(challenge);
    				// Element 0 is the reply to send. Elements 1 and 2 set up the crypter.
    				if (auth!=null) authResponse = auth.elementAt(0);
    				// If valid auth message
    				if (authResponse!=null){
    					authBuffer = new Vector<Byte>(128);
    		        	// send response
    		        	connectedThread.write(authResponse);
    		    		// From here on, incoming bytes go to the ack buffer.
    		    		responseSent = true;
    		    		// prepare the crypter for the response expected
    		    		connectingUnit.crypter = new DraleLixBLECrypter(auth.elementAt(1),auth.elementAt(2));
    				}
    			}
    		} else {
    			for (byte datum : preData){
        			authAckBuffer.add(datum);
    			}
    			if (authAckBuffer.size()>= 16){
    			// Wait for 16 bytes the auth ack from the device
    				if (preData != null && 
    					connectingUnit != null &&
    					connectingUnit.crypter != null){
	    				if (AuthenticationV1.isAuthAck(ByteUtils.getPrimitiveArray(authAckBuffer),connectingUnit.crypter)){
	    					DQLog.d(TAG, "Auth ack received, Connected!");
	    					isAuthenticated = true;
	    					// it is the unit we are trying to connect to: change status
	    					connectedUnit = connectingUnit;
	    					connectingUnit = null;
	    					listener.onConnection(this, connectedUnit);
	    				} else {
	    					DQLog.w(TAG, "Expecting auth ack, received \"{}\" instead", StringUtils.bytesToHex(preData));	
	    				}
    				}
    				// Cleared after every check, whether it passed or failed. A failed ack means
    				// waiting for another 16 bytes.
    				authAckBuffer = new Vector<Byte>(16);
    			}
    		}
    	} else {
    		// we assume unit, crypter and hardwareModule != null here
    		listener.onDataReceived(this, connectedUnit, preData);
    	}
    }
    
    private void manageError(String message){
    	DQLog.i(TAG, "manageError");
    	// The error is attributed to the connected unit once authenticated, and to the unit being
    	// connected before that.
    	listener.onHardwareError(this, isAuthenticated?connectedUnit:connectingUnit, new DQError("Driver Manage Error"));
    }
	
    /**
     * This thread runs while attempting to make an outgoing connection
     * with a device. It runs straight through; the connection either
     * succeeds or fails.
     */
    private class ConnectThread extends Thread {
        private final BluetoothSocket mmSocket;
        private final BluetoothDevice mmDevice;

        public ConnectThread(BluetoothDevice device) {
            BluetoothSocket tmpSocket = null;
            mmDevice = device;
            try {
                // This UUID is the standard Serial Port Profile service.
                tmpSocket = device.createInsecureRfcommSocketToServiceRecord(UUID.fromString("00001101-0000-1000-8000-00805F9B34FB"));
                DQLog.i(TAG, "Bt 2.1 Socket created");
            } catch (Exception e) {
            	DQLog.i(TAG, "Bt 2.1 Socket creation error");
                tmpSocket = null;
                manageError(e.getMessage());
    		}
            mmSocket = tmpSocket;
        }

        public void run() {
            // Make a connection to the BluetoothSocket
            if (mmSocket == null) {
            	manageError("ConnectThread socket not created");
            	disconnect(connectingUnit);
                return;
            }
            try {
                // This is a blocking call and will only return on a
                // successful connection or an exception
                mmSocket.connect();
                DQLog.i(TAG, "Bt 2.1 Socket connected");
            } catch (Exception e) {
                try {
                	DQLog.i(TAG, "Bt 2.1 Socket connection error: {}", e.getLocalizedMessage());
                    mmSocket.close();
                } catch (Exception e2) {
                	manageError(e2.getMessage());
                }
                // A thread cancelled by connect() or disconnect() is no longer the current one:
                // its failure is not an error of the link now in use
                synchronized (Bluetooth21HardwareModule.this) {
                	if (connectThread != this) return;
                }
                manageError(e.getMessage());
                disconnect(connectingUnit);
                return;
            }
            // Reset the ConnectThread reference since the connection is done
            connectThread = null;
            // Start the connected thread
            connected(mmSocket, mmDevice);
        }

        public void cancel() {
    		try {
    			if (mmSocket!=null) mmSocket.close();
                else manageError("ConnectThread socket not created");
    		} catch (IOException e) {
    			manageError(e.getMessage());
    		}
        }
    }

	/**
     * This thread runs during a connection with a remote device.
     * It handles all incoming and outgoing transmissions.
     */
    private class ConnectedThread extends Thread {
        private final BluetoothSocket mmSocket;
        private final InputStream mmInStream;
        private final OutputStream mmOutStream;
        volatile boolean reading = true;

        public ConnectedThread(BluetoothSocket socket) {
            mmSocket = socket;
            InputStream tmpIn = null;
            OutputStream tmpOut = null;

            // Get the BluetoothSocket input and output streams
            try {
                tmpIn = socket.getInputStream();
                tmpOut = socket.getOutputStream();
            } catch (IOException e) {
            	tmpIn = null;
            	tmpOut = null;
            	manageError(e.getMessage());
            }

            mmInStream = tmpIn;
            mmOutStream = tmpOut;
        }

        public void run() {
            // A single read yields at most 1024 bytes, so receivedData sees arbitrary chunks
            // rather than whole messages. This is why the handshake buffers accumulate bytes.
            byte[] buffer = new byte[1024];  
            int bytes;
            byte[] received; 
            if (mmInStream==null || mmOutStream==null){
            	manageError("Unable to open Streams");
            	disconnect(connectingUnit);
            	return;
            }
            // Keep listening to the InputStream while connected
            while (reading) {
                try {
                    // Read from the InputStream
                    bytes = mmInStream.read(buffer);
                    // -1: the unit closed the link
                    if (bytes < 0) throw new IOException("End of stream");
                    received = new byte[bytes];
                    System.arraycopy(buffer, 0, received, 0, bytes);
                    // Handle the received bytes
                    receivedData(received);
                } catch (IOException e) {
                    // stopReading() closed the streams: an ordinary disconnection, not an error
                    if (!reading) break;
                	DQLog.e(TAG, "Error while reading data from unit: {}", e.getLocalizedMessage());
                    manageError(e.getMessage());
                    break;
                }
            }
        }
        
        public boolean write(byte[] buffer) {
            try {
                mmOutStream.write(buffer);
                return true;
            } catch (Exception e) {
                manageError(e.getMessage());
                return false;
            }
        }
        public void cancel() {
            try {
            	if (mmSocket!=null) mmSocket.close();
                else manageError("ConnectedThread socket not created");
            } catch (IOException e) {
                manageError(e.getMessage());
            }
        }
        
        public void stopReading() {
            reading = false;
            try {
                if (mmInStream != null) mmInStream.close();
                if (mmOutStream != null) mmOutStream.close();
            } catch (IOException e) {
                manageError(e.getMessage());
            }
        }
    }

	@Override
	public DQConnectivityType getDQConnectivityType() {
		return DQConnectivityType.Bluetooth_2_1;
	}
}
