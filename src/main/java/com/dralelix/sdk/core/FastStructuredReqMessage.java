/*
 * Builds the request for a fast structured read. It takes the properties that have a channel
 * binding and encodes a payload: a leading zero byte, the rate as a big-endian 16-bit value, then
 * one entry per CAN or internal channel. In the same key order it records how many bytes each
 * value will take in the reply, and then works out the expected reply length from the finished
 * payload. Passing false for isRequestPacket instead gives a message with a different id and an
 * empty payload.
 */
package com.dralelix.sdk.core;

import android.util.SparseArray;

import com.dralelix.sdk.utils.DQLog;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.ArrayList;

import org.json.JSONException;

class FastStructuredReqMessage extends DQV2Message {
    /**
     * Three header bytes plus the smallest channel entry, which is a three-byte internal one.
     */
    private final static int MIN_FAST_STRUCTURED_REQ_MSG_LEN = 6;
    private final static String TAG = "FastStructuredReqMessage";
    private final static int CAN_FIRST_BIT_LEN_POSITION = 10;
    /**
     * Bit position at which the CAN endianness flag is merged into the 32-bit message id.
     */
    private final static int ENDIANNESS_SHIFT = 29;
    /**
     * Bytes per CAN entry: type, channel id, four-byte message id, start bit and bit length.
     */
    private final static int CAN_SIGNAL_CONFIG_LEN = 8;

    private byte[] mPayload;
    private int mRate;
    private ArrayList<FastReplyStructure> mStructuredConfiguration;
    /**
     * Expected reply size in bytes; -1 when the payload cannot be parsed, and 0 when no payload
     * was built.
     */
    private int mReplyPacketLength;
    DQUnit unit;

    FastStructuredReqMessage() {
        super();
    }

    FastStructuredReqMessage(byte[] data) {
        super(data);
    }

    FastStructuredReqMessage(SparseArray<DraleLixProperty> requestProperties, int rate, boolean isRequestPacket, DQUnit unit) {
        if (isRequestPacket)   {
            this.mid = DQV2ProtocolManager.FAST_STRUCTURED_MID;
            this.unit = unit;
            mRate = rate;
            // If no property has a channel binding this returns null, so mPayload and
            // mStructuredConfiguration stay null and mReplyPacketLength keeps its default of 0.
            FastReplyParseDataStructure structuredData = parseDataToRequest(requestProperties);
            if (structuredData != null) {
                mPayload = structuredData.payload;
                mStructuredConfiguration = structuredData.structure;
                mReplyPacketLength = calculateReplyPacketLen(mPayload);
            }
        } else {
            this.mid = 0x29;
            mStructuredConfiguration = null;
            mReplyPacketLength = 0;
            mPayload = new byte[0];
        }
    }

    int getReplyPacketLength() {
        return mReplyPacketLength;
    }

    ArrayList<FastReplyStructure> getStructuredConfiguration() {
        return mStructuredConfiguration;
    }

    @Override
    byte[] getRawPayload() {
        return mPayload;
    }

    private FastReplyParseDataStructure parseDataToRequest(SparseArray<DraleLixProperty> requestProperties) {
        if (requestProperties == null) {
            return null;
        }

        SparseArray<DQV2PropertyChannel> supportedProperties = getChannelPropertyFromProperties(requestProperties);
        if (supportedProperties == null) {
            return null;
        }

        ByteArrayOutputStream data = new ByteArrayOutputStream();
        ArrayList<FastReplyStructure> structures = new ArrayList<>();
        int baseIndex = 0;
        data.write(0x0);
        // Only the low 16 bits are kept; for example a rate of 1000 is written as the bytes 0x03,
        // 0xE8, since ByteBuffer is big-endian by default.
        int rate = mRate & 0x00FFFF;
        // ByteArrayOutputStream.write(byte[]) inherits a checked IOException from OutputStream,
        // hence the try block.
        try {
            data.write(ByteBuffer.allocate(2).putShort((short) rate).array());
        } catch (IOException e) {
            DQLog.e(2, TAG, e.getMessage());
            return null;
        }
        // SparseArray iterates by ascending key, so payload entries and the structure list follow
        // one order and the i-th structure describes the i-th entry.
        for(int i = 0; i < supportedProperties.size(); i++) {
            int key = supportedProperties.keyAt(i);
            DQV2PropertyChannel property = supportedProperties.get(key);
            int type = property.channel.channelType & (0x000000FF);
            int idx = property.channel.channelId & (0x000000FF);
            // Each entry starts with its channel type and channel id, one byte each.
            data.write(type);
            data.write(idx);
            switch(type) {
                case DQV2PropertyChannel.CHANNEL_CAN:
                    int canMsgId;
                    int endianness;
                    int canMsgStartBit;
                    int canMsgLen;
                    try {
                        canMsgId = property.configuration.getInt("messageId");
                        endianness = property.configuration.getInt("endian") & 0xFF;
                        canMsgStartBit = property.configuration.getInt("startBit") & 0xFF;
                        canMsgLen = property.configuration.getInt("len") & 0xFF;
                        // Endianness goes into the top bits of the id; for example id 0x123 with
                        // endian 1 becomes 0x20000123.
                        canMsgId = canMsgId | (endianness << ENDIANNESS_SHIFT);
                    } catch (JSONException e) {
                        DQLog.e(2, TAG, e.getMessage());
                        return null;
                    }
                    try {

                        data.write(ByteBuffer.allocate(4).putInt(canMsgId).array());
                    } catch (IOException e) {
                        DQLog.e(2, TAG, e.getMessage());
                        return null;
                    }
                    data.write(canMsgStartBit);
                    data.write(canMsgLen);
                    // Reply size is the bit length rounded up to whole bytes: 12 bits take 2
                    // bytes, 16 bits also take 2.
                    int dataLen = (canMsgLen / 8) + (canMsgLen % 8 == 0 ? 0 : 1);
                    // baseIndex counts the entries added so far, so adding at it appends to the
                    // end.
                    structures.add(baseIndex++, new FastReplyStructure(key, dataLen));
                    break;
                case DQV2PropertyChannel.CHANNEL_INTERNAL:
                    // ByteArrayOutputStream.write(int) keeps only the low 8 bits of the key, which
                    // makes a three-byte internal entry whose value takes 2 reply bytes.
                    data.write(key);
                    structures.add(baseIndex++, new FastReplyStructure(key, 2));
            }
        }

        return new FastReplyParseDataStructure(data.toByteArray(), structures);
    }

    private SparseArray<DQV2PropertyChannel> getChannelPropertyFromProperties(SparseArray<DraleLixProperty> requestProperties) {

        SparseArray<DQV2PropertyChannel> supportedProperties = new SparseArray<>();
        // discover CAN/INTERNAL properties
        for (int i = 0; i < requestProperties.size(); i++) {
            // The returned array keeps the request keys, so they later identify each reply value.
            DraleLixProperty property = requestProperties.get(requestProperties.keyAt(i));
            DQV2PropertyChannel channel = property.getChannelProperty();
            if (channel != null) {
                supportedProperties.put(requestProperties.keyAt(i), channel);
            }

        }
        // Returning null when no property has a channel makes the caller skip building a payload.
        if (supportedProperties.size() > 0) {
            return supportedProperties;
        }

        return null;
    }

    private int calculateReplyPacketLen(byte[] data) {
        if (data == null || data.length < MIN_FAST_STRUCTURED_REQ_MSG_LEN) {
            return -1;
        }
        // Counts one byte on top of the signal data, and starts at index 3 to skip the zero byte
        // and the two rate bytes.
        int len = 1;
        for(int i = 3; i< data.length; i++) {
            int type = data[i] & 0xFF;
            switch (type) {
                case DQV2PropertyChannel.CHANNEL_CAN:
                    // the bit length is the last byte of a CAN signal entry
                    int bitLen = data[i + CAN_SIGNAL_CONFIG_LEN - 1] & 0xFF;
                    // i points at the type byte, so the bit length sits seven bytes ahead, in the
                    // last byte of the entry.
                    len += (bitLen / 8) + (bitLen % 8 == 0 ? 0 : 1);
                    // Together with the loop increment this moves i past the eight-byte CAN entry;
                    // an internal entry is skipped the same way, by 2 plus 1.
                    i += CAN_SIGNAL_CONFIG_LEN - 1;
                    break;
                case DQV2PropertyChannel.CHANNEL_INTERNAL:
                    len += 2;
                    i += 2;
                    break;
                default:
                    // An unknown type byte makes the whole length invalid.
                    return -1;
            }
        }
        // For one 12-bit CAN signal and one internal value the payload is 3 + 8 + 3 = 14 bytes and
        // the result is 1 + 2 + 2 = 5.
        return len;
    }

    private class FastReplyParseDataStructure {
        byte[] payload;
        ArrayList<FastReplyStructure> structure;

        FastReplyParseDataStructure(byte[] payload, ArrayList<FastReplyStructure> structure) {
            this.payload = payload;
            this.structure = structure;
        }
    }

    /**
     * Describes one value in the reply: the request key it belongs to and its size in bytes.
     */
    class FastReplyStructure {
        Integer length;
        Integer identifier;

        FastReplyStructure(Integer identifier, Integer length) {
            this.identifier = identifier;
            this.length = length;
        }

    }
}
