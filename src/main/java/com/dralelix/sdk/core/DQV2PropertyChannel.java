package com.dralelix.sdk.core;

import org.json.JSONObject;

/**
 * Where the unit takes a property's value for fast-structured data: a channel (type 0 = CAN
 * signal, 1 = internal value; id) and its configuration (for CAN: messageId, endian, startBit,
 * len).
 */
class DQV2PropertyChannel {

    static final int CHANNEL_CAN = 0;
    static final int CHANNEL_INTERNAL = 1;

    final Channel channel;
    final JSONObject configuration;

    DQV2PropertyChannel(int channelType, int channelId, JSONObject configuration) {
        this.channel = new Channel(channelType, channelId);
        this.configuration = configuration != null ? configuration : new JSONObject();
    }

    static class Channel {
        final int channelType;
        final int channelId;

        Channel(int channelType, int channelId) {
            this.channelType = channelType;
            this.channelId = channelId;
        }
    }
}
