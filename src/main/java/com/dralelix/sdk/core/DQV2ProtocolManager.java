package com.dralelix.sdk.core;

import com.dralelix.sdk.utils.DQLog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The DQV2 link of one unit. Built with the unit (cheap: no thread until the handshake ends).
 *
 * startHandshake() sends our CIAO (mid 112) and waits in HandshakeState; the unit's CIAO moves it
 * to ReadyState, which reports onProtocolConnected() to the driver. Received bytes are framed by
 * DQV2ProtocolParser and passed, by mid, to the current state: value updates (0x30),
 * fast-structured data (0x28). Only ReadyState hands them back here, on its thread, to be decoded
 * into property values for the driver. Messages to send go through the state too.
 */
class DQV2ProtocolManager {

    private static final String TAG = "DQV2ProtocolManager";
    static final int CIAO_MID = 112;
    static final int FAST_STRUCTURED_MID = 0x28;

    private final DQUnit unit;
    private DraleLixV2DriverModule driver;
    private volatile DQV2ProtocolManagerState state;
    private final GNOCCA receiveBuffer = new GNOCCA();
    /** The fast-structured request in force: its structure decodes the fast data */
    private volatile FastStructuredReqMessage fastRequest;
    /** The parameters the unit sent in its CIAO */
    volatile CiaoMessage unitCiao;

    DQV2ProtocolManager(DQUnit unit) {
        this.unit = unit;
        this.state = new DisconnectedState(this);
    }

    DQV2ProtocolManagerState getState() {
        return state;
    }

    /**
     * The link to the unit is up: start the CIAO exchange.
     *
     * @return whether our CIAO could be sent
     */
    synchronized boolean startHandshake(DraleLixV2DriverModule driver) {
        this.driver = driver;
        state.onDisconnectionOccurred();
        synchronized (receiveBuffer) {
            while (!receiveBuffer.isEmpty()) {
                receiveBuffer.take(receiveBuffer.bytesCount());
            }
        }
        fastRequest = null;
        unitCiao = null;
        state = new HandshakeState(this);
        return sendMessage(new CiaoMessage());
    }

    synchronized void onDisconnection() {
        state.onDisconnectionOccurred();
        state = new DisconnectedState(this);
        fastRequest = null;
    }

    synchronized void onHandshakeCompleted(CiaoMessage ciao) {
        DQLog.d(TAG, "CIAO from unit {}: version {}, window {}, mss {}", unit.serial, ciao.protocolVersion,
                ciao.winSize, ciao.maximumSegmentSize);
        unitCiao = ciao;
        state = new ReadyState(this);
    }

    /**
     * Bytes from the unit, in any cut: whole frames are taken out and handled by mid.
     */
    void onDataReceived(byte[] data) {
        List<byte[]> packets = new ArrayList<>();
        synchronized (receiveBuffer) {
            receiveBuffer.put(data);
            byte[] packet;
            while ((packet = DQV2ProtocolParser.nextPacket(receiveBuffer)) != null) {
                packets.add(packet);
            }
        }
        for (byte[] packet : packets) {
            DQV2ProtocolManagerState current = state;
            int mid = DQV2ProtocolParser.getMidForPacket(packet);
            switch (mid) {
                case CIAO_MID:
                    current.onCiaoReceived(new CiaoMessage(packet));
                    break;
                case ValueUpdatedMessage.MID:
                    current.onValueUpdated(new ValueUpdatedMessage(packet));
                    break;
                case FAST_STRUCTURED_MID:
                    current.onFastStructuredUpdate(new FastStructuredDataMessage(packet));
                    break;
                default:
                    DQLog.w(2, TAG, "Unhandled message id {} from unit {}", mid, unit.serial);
                    break;
            }
        }
    }

    /**
     * @return whether the message was taken (only once the handshake is done)
     */
    boolean sendDataMessage(DQV2Message message) {
        return state.sendDataMessage(message);
    }

    // ========== Called by ReadyState on its thread ==========

    void onProtocolConnected() {
        // onHandshakeCompleted may still be setting the state
        synchronized (this) {
            DQLog.d(TAG, "DQV2 protocol connected with unit {}", unit.serial);
        }
        if (driver != null) {
            driver.onProtocolConnected(unit);
        }
    }

    void onValueUpdated(ValueUpdatedMessage message) {
        Map<DQProperty, List<DQData>> values = new HashMap<>();
        for (int i = 0; i < message.values.size(); i++) {
            DraleLixProperty property = DraleLixProperty.getDraleLixPropertyForReadIdentifier(unit,
                    (short) message.values.keyAt(i));
            if (property != null) {
                addValue(values, property, message.values.valueAt(i));
            }
        }
        deliver(values);
    }

    void onTimeBufferedValueUpdated(TimeBufferedDataRequestMessage message) {
        DQLog.w(2, TAG, "Time-buffered data from unit {} is not supported", unit.serial);
    }

    /**
     * Splits the payload into replies of the request's reply length and each reply, after its
     * sequence byte, into the requested entries' values.
     */
    void onFastStructuredUpdate(FastStructuredDataMessage message) {
        FastStructuredReqMessage request = fastRequest;
        if (request == null || request.getStructuredConfiguration() == null) {
            DQLog.w(2, TAG, "Fast-structured data from unit {} with no request in force", unit.serial);
            return;
        }
        int replyLength = request.getReplyPacketLength();
        byte[] payload = message.payload;
        if (replyLength <= 0 || payload.length == 0 || payload.length % replyLength != 0) {
            DQLog.w(2, TAG, "Fast-structured data of {} bytes does not fit replies of {} bytes", payload.length,
                    replyLength);
            return;
        }
        Map<DQProperty, List<DQData>> values = new HashMap<>();
        for (int offset = 0; offset < payload.length; offset += replyLength) {
            int index = offset + 1;
            for (FastStructuredReqMessage.FastReplyStructure entry : request.getStructuredConfiguration()) {
                byte[] value = Arrays.copyOfRange(payload, index, index + entry.length);
                index += entry.length;
                DraleLixProperty property = DraleLixProperty.getDraleLixPropertyForReadIdentifier(unit,
                        (short) (int) entry.identifier);
                if (property != null) {
                    addValue(values, property, value);
                }
            }
        }
        deliver(values);
    }

    boolean sendMessage(DQV2Message message) {
        byte[] packet = DQV2ProtocolParser.getPacketForMessage(message);
        if (packet == null) {
            DQLog.e(2, TAG, "Message {} has no payload to send", message.mid);
            return false;
        }
        if (message instanceof FastStructuredReqMessage) {
            fastRequest = message.mid == FAST_STRUCTURED_MID ? (FastStructuredReqMessage) message : null;
        }
        return driver != null && driver.sendPacket(unit, packet);
    }

    private static void addValue(Map<DQProperty, List<DQData>> values, DQProperty property, byte[] value) {
        List<DQData> list = values.get(property);
        if (list == null) {
            list = new ArrayList<>();
            values.put(property, list);
        }
        list.add(new DQData(value));
    }

    private void deliver(Map<DQProperty, List<DQData>> values) {
        if (!values.isEmpty() && driver != null) {
            driver.onValuesReceived(unit, values);
        }
    }
}
