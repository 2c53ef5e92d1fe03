/*
 * Builds and parses the CIAO message of the version-2 protocol, whose payload is a run of
 * type-length-value entries: a code byte, a length byte, then that many value bytes. The
 * no-argument constructor sets the message id and default parameters for sending. The packet
 * constructor passes the packet to the superclass, resets to defaults, then overwrites each field
 * the payload carries with a valid length, so a missing or malformed parameter keeps its default.
 * getRawPayload writes the fields back out: four fixed parameters in 14 bytes, then the supported
 * mids entry only when the list is non-empty.
 */
package com.dralelix.sdk.core;

import com.dralelix.sdk.utils.DQLog;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;

/**
 * This class processes the CIAO message in accordance with the DraleLix protocol version 2
 *
 */
class CiaoMessage extends DQV2Message {

    final static private String TAG = CiaoMessage.class.getSimpleName();
    /**
     * Parameter codes, sent as the first byte of each entry. The LEN constants are the only value
     * lengths the fixed-size parameters accept, and the DEF constants are used until a payload
     * overrides them.
     */
    static  final int CIAO_PARAM_PROTOCOL_VERSION = 0;
    static  final int CIAO_PARAM_SUPPORTED_MIDS = 1;
    static  final int CIAO_PARAM_WIN_SIZE = 2;
    static  final int CIAO_PARAM_ACK_DELAYED_TIME_MS = 3;
    static  final int CIAO_PARAM_MSS = 4;
    static  final int CIAO_LEN_PROTOCOL_VERSION = 1;
    static  final int CIAO_LEN_WIN_SIZE = 1;
    static  final int CIAO_LEN_ACK_DELAYED_TIME_MS = 2;
    static  final int CIAO_LEN_MSS = 2;
    static  final int CIAO_DEF_PROTOCOL_VERSION = 1;
    static  final int CIAO_DEF_WIN_SIZE = 1;
    static  final int CIAO_DEF_ACK_DELAYED_TIME_MS = 0;
    static  final int CIAO_DEF_MSS = 255;

    int protocolVersion;
    ArrayList<Integer> supportedMids;
    int winSize;
    int ackDelayedTimeMs;
    int maximumSegmentSize;

    /**
     * Creates a default CIAO message
     *
     */
    CiaoMessage() {
        // CIAO message id
        this.mid = DQV2ProtocolManager.CIAO_MID;
        this.loadDefaultParameters();
    }

    /**
     * Creates a new CIAO message from an incoming message packet
     *
     */
    CiaoMessage(byte[] messagePacket) {
        super(messagePacket);
        // Defaults must be loaded before parsing, because the SUPPORTED_MIDS case appends to
        // supportedMids, which is still null until loadDefaultParameters creates it.
        this.loadDefaultParameters();

        /* Extract payload */
        byte[] payload = DQV2ProtocolParser.getPayloadForPacket(messagePacket);
        this.parsePayload(payload);
    }

    /**
     * Creates and sets default values for various parameters
     *
     */
    private void loadDefaultParameters() {
        this.protocolVersion = CIAO_DEF_PROTOCOL_VERSION;
        this.supportedMids = new ArrayList<Integer>();
        this.winSize = CIAO_DEF_WIN_SIZE;
        this.ackDelayedTimeMs = CIAO_DEF_ACK_DELAYED_TIME_MS;
        this.maximumSegmentSize = CIAO_DEF_MSS;
    }

    /**
     * Read and load the various TLV values in to local variables
     *
     */
    private void parsePayload(byte[] payloadToParse) {
        int payloadIndex = 0;

        // At least three bytes must remain: code, length and one value byte. For a 5-byte payload
        // {0,1,2,9,0}, the first entry is read at index 0; at index 3, 3+2<5 fails, so the
        // trailing entry is not read.
        while (payloadIndex + 2 < payloadToParse.length) {
            // The code is taken as a signed byte, so any code above 127 becomes negative and is
            // handled by the default case.
            int currentParameterCode = payloadToParse[payloadIndex++];
            int currentParameterLength = 0xff & payloadToParse[payloadIndex++];

            // When the declared length runs past the end, adding it pushes the index beyond the
            // payload, so the loop condition stops parsing on the next check.
            if (currentParameterLength > payloadToParse.length - payloadIndex) {
                DQLog.w(2, TAG, "Excessive length {} for parameter {} in CIAO message", currentParameterLength,
                        currentParameterCode);
                payloadIndex += currentParameterLength;
                continue;
            }

            switch (currentParameterCode) {

                case CIAO_PARAM_PROTOCOL_VERSION:
                    if (currentParameterLength == CIAO_LEN_PROTOCOL_VERSION)
                        this.protocolVersion = 0xff & payloadToParse[payloadIndex];
                    else
                        DQLog.w(2, TAG, "Invalid length {} for PROTOCOL_VERSION in CIAO message",
                                currentParameterLength);
                    break;

                case CIAO_PARAM_SUPPORTED_MIDS:
                    // Each value byte is one unsigned mid, appended in payload order. Duplicates
                    // are kept, and a repeated entry adds to the list instead of replacing it.
                    for (int index = payloadIndex; index < payloadIndex + currentParameterLength; index++)
                        this.supportedMids.add(0xff & payloadToParse[index]);
                    break;

                case CIAO_PARAM_WIN_SIZE:
                    if(currentParameterLength == CIAO_LEN_WIN_SIZE)
                        this.winSize = 0xff & payloadToParse[payloadIndex];
                    else
                        DQLog.w(2, TAG, "Invalid length {} for WIN_SIZE in CIAO message",
                                currentParameterLength);

                    break;

                case CIAO_PARAM_ACK_DELAYED_TIME_MS:
                    if(currentParameterLength == CIAO_LEN_ACK_DELAYED_TIME_MS) {
                        // Two bytes in big-endian order. The shift sign-extends a high byte of
                        // 0x80 or more, so the final mask keeps only 16 bits. For example, bytes
                        // 0x81,0x02 give 0xFFFF8102 before the mask and 0x8102 (33026) after it.
                        this.ackDelayedTimeMs = payloadToParse[payloadIndex] << 8;
                        this.ackDelayedTimeMs |= 0xff & payloadToParse[payloadIndex + 1];
                        this.ackDelayedTimeMs &= 0xFFFF;
                    } else {
                        DQLog.w(2, TAG, "Invalid length {} for ACK_DELAYED_TIME_MS in CIAO message",
                                currentParameterLength);
                    }

                    break;

                case CIAO_PARAM_MSS:
                    if(currentParameterLength == CIAO_LEN_MSS) {
                        // Same big-endian decoding as the ACK delay: bytes 0x00,0xF0 give an MSS
                        // of 240.
                        this.maximumSegmentSize = payloadToParse[payloadIndex] << 8;
                        this.maximumSegmentSize |= 0xff & payloadToParse[payloadIndex + 1];
                        this.maximumSegmentSize &= 0xFFFF;
                    } else {
                        DQLog.w(2, TAG, "Invalid length {} for MSS in CIAO message",
                                currentParameterLength);
                    }
                    break;

                default:
                    DQLog.w(2, TAG, "nhandled parameter id {} in CIAO message",
                            currentParameterCode);
                    break;
            }
            // Advancing by the declared length also skips the value of unknown codes and
            // wrong-length entries, which keeps the next entry aligned.
            payloadIndex += currentParameterLength;
        }
    }

    @Override
    byte[] getRawPayload() {
        // 14 bytes: 3 for version, 4 for ACK delay, 3 for window and 4 for MSS. Entries are
        // written in a different order from their codes, and parsePayload accepts entries in any
        // order.
        byte[] defaultPayload = new byte[14];

        /* Setup default fields */
        defaultPayload[0] = CIAO_PARAM_PROTOCOL_VERSION;
        defaultPayload[1] = CIAO_LEN_PROTOCOL_VERSION;
        defaultPayload[2] = (byte) this.protocolVersion;

        defaultPayload[3] = CIAO_PARAM_ACK_DELAYED_TIME_MS;
        defaultPayload[4] = CIAO_LEN_ACK_DELAYED_TIME_MS;
        // Only the low 16 bits are sent, high byte first. For example, 500 is written as
        // 0x01,0xF4.
        defaultPayload[5] = (byte) (this.ackDelayedTimeMs >> 8);
        defaultPayload[6] = (byte) (this.ackDelayedTimeMs & 0xFF);

        defaultPayload[7] = CIAO_PARAM_WIN_SIZE;
        defaultPayload[8] = CIAO_LEN_WIN_SIZE;
        defaultPayload[9] = (byte) this.winSize;

        defaultPayload[10] = CIAO_PARAM_MSS;
        defaultPayload[11] = CIAO_LEN_MSS;
        defaultPayload[12] = (byte) (this.maximumSegmentSize >> 8);
        defaultPayload[13] = (byte) (this.maximumSegmentSize & 0xFF);

        ByteArrayOutputStream outgoingPayload = new ByteArrayOutputStream();

        try {
            outgoingPayload.write(defaultPayload);

            /* Copy all supported mids for this device into payload */
            if (this.supportedMids.size() > 0) {
                // The mids entry is written as code, count, then one byte per mid. Both the count
                // cast and byteValue keep only the low 8 bits.
                outgoingPayload.write(new byte[]{
                        CIAO_PARAM_SUPPORTED_MIDS, (byte) this.supportedMids.size()});

                for (Integer mid : this.supportedMids)
                    outgoingPayload.write(mid.byteValue());

            }
        } catch (IOException e) {
            DQLog.e(2, TAG, e.getMessage());
            // The caller receives null instead of a partial payload.
            return null;
        }
        return outgoingPayload.size()>0?outgoingPayload.toByteArray():null;
    }
}
