/*
 * Runs an authentication handshake and then passes traffic through. connect resets the handshake
 * state. Incoming bytes are first collected into a challenge of at least 128 bytes, which is
 * answered through AuthenticationV1 and also used to set the unit's crypter. The next 16 or more
 * bytes are checked as the acknowledgement; on success the connecting unit becomes the connected
 * unit and onAuthenticationSucceded is called. After that, data goes straight to the listener, and
 * the read helpers use the connected unit's crypter, so they need a completed handshake.
 */
package com.dralelix.sdk.core;

import com.dralelix.sdk.utils.ByteUtils;
import com.dralelix.sdk.utils.DQLog;
import com.dralelix.sdk.utils.StringUtils;

import java.util.Vector;

/**
 * This class implements all common methods between different connections.
 */
public abstract class GenericDQHardwareModule extends HardwareModule {

    private DQUnit connectingUnit;
    private DQUnit connectedUnit;

    /**
     * Together these flags mark three phases: collecting the challenge, awaiting the ack, and
     * authenticated.
     */
    private boolean isAuthenticated = false;
    private boolean responseSent = false;

    private Vector<Byte> authBuffer = new Vector<>(128);
    private Vector<Byte> authAckBuffer = new Vector<>(16);

    private final static String TAG = "GenericDQHardwareModule";

    @Override
    public boolean connect(DQUnit unit) {
        connectingUnit = unit;

        // Lets run some tests on this unit
        if (unit == null) {
            // TODO: throw some error or something?
            DQLog.e(TAG, "Connect  method called on a null DraleLix Unit!");
            return false;
        }

        // Returns false for an already connected unit and leaves the current state untouched.
        if (unit.connected) {
            DQLog.i(TAG, "Called connect to a unit that is already connected (serial: {})", unit.serial);
            return false;
        }

        // New buffers and cleared flags make each connect attempt start again from the challenge
        // phase.
        authBuffer = new Vector<>(128);
        authAckBuffer = new Vector<>(16);
        isAuthenticated = false;
        responseSent = false;

        return true;
    }

    @Override
    public boolean disconnect(DQUnit unit) {
        isAuthenticated = false;
        responseSent = false;
        // Only the connected unit is cleared here; the auth buffers are renewed on the next
        // connect.
        connectedUnit = null;

        return true;
    }

    public void receivedData(byte[] data) {
        DQLog.d(TAG, "receivedData {}", StringUtils.bytesToHex(data));
        mReceiveData(data);
    }

    private void mReceiveData(byte[] data) {
        if (!isAuthenticated) {
            if (!responseSent) {
                for (byte b : data) {
                    authBuffer.add(b);
                }
                // All buffered bytes become the challenge, so a chunk that goes past 128 gives a
                // longer challenge. If no response comes back, the buffer is kept and the check
                // runs again with more data.
                if (authBuffer.size() >= 128) {
                    byte[] authResponse = null;
                    Object[] objects = authBuffer.toArray();
                    byte[] challenge = new byte[authBuffer.size()];
                    for(int i = 0; i < authBuffer.size(); i++) {
                        challenge[i] = (byte) objects[i];
                    }
                    Vector<byte[]> authMessage = AuthenticationV1.computePassword(challenge);
                    if(authMessage != null) authResponse = authMessage.elementAt(0);
                    if (authResponse != null) {
                        authBuffer = new Vector<>(128);
                        // So we've computed the authresponse, try to send it to DraleLix unit.
                        sendData(connectingUnit, authResponse);

                        // Done
                        responseSent = true;
                        // set the crypter
                        connectingUnit.crypter = new DraleLixBLECrypter(authMessage.elementAt(1), authMessage.elementAt(2));
                    }
                }
            } else {
                for (byte b : data) {
                    authAckBuffer.add(b);
                }
                // The ack buffer is reset after each check, matched or not, so a rejected ack is
                // dropped and the next 16 bytes are tried.
                if (authAckBuffer.size() >= 16) {
                    if (data != null && connectingUnit != null && connectingUnit.crypter != null) {
                        if (AuthenticationV1.isAuthAck(ByteUtils.getPrimitiveArray(authAckBuffer), connectingUnit.crypter)) {
                            DQLog.d(TAG, "Auth ack received, Connected!");

                            isAuthenticated = true;
                            connectedUnit = connectingUnit;
                            connectingUnit = null;
                            onAuthenticationSucceded(connectedUnit);

                        } else {
                            DQLog.w(TAG, "Expecting auth ack, received \"{}\" instead", StringUtils.bytesToHex(data));
                        }
                    }
                    authAckBuffer = new Vector<>(16);
                }
            }
        } else {
            // Once authenticated, bytes are forwarded as received, together with the connected
            // unit.
            listener.onDataReceived(this, connectedUnit, data);
        }
    }

    /**
     * Needs a completed handshake, because connectedUnit is null before it and dereferencing it
     * throws NullPointerException; idx is cast to short.
     */
    public void readPropertyById(int idx) {
        // get the command packet
        Vector<Byte> message = DraleLixIOProtocolParser.staticGetCommandMessageForMultipleIDs(new short[]{(short)idx},
                (byte) 0, connectedUnit.crypter, false);

        // send the command packet
        sendData(connectedUnit, ByteUtils.getPrimitiveArray(message));
    }

    /**
     * Also relies on the connected unit's crypter to unpack the packet, so it needs the handshake
     * done as well.
     */
    public byte[] getPayloadFromPacket(byte[] data) {
        return DraleLixIOProtocolParser.staticGetByteFromPacket(data, connectedUnit.crypter);
    }

    /**
     *
     * This method will be called when Authentication is done successfully
     *
     * @param connectedUnit the connected unit.
     */
    public abstract void onAuthenticationSucceded(DQUnit connectedUnit);
}
