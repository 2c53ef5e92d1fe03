package com.dralelix.cobolibrary.interfaces;

/**
 * Receives the whole DQ frames rebuilt from Cobo chunks, and the raw custom packets.
 */
public interface CoboParserListener {

    void onPacketReceived(byte[] packet);

    void onCustomPacketReceived(byte[] packet);
}
