/*
 * The protocol manager's state while no link is up: every event and every send returns false, so
 * nothing received is used and nothing goes out.
 */
package com.dralelix.sdk.core;

/**
 * No link to the unit: nothing is sent, nothing received is used.
 */
class DisconnectedState extends DQV2ProtocolManagerState {

    DisconnectedState(DQV2ProtocolManager protocolManager) {
        super(protocolManager);
    }

    @Override
    boolean onDisconnectionOccurred() {
        // A second disconnection while already disconnected isn't taken either.
        return false;
    }

    @Override
    boolean onValueUpdated(ValueUpdatedMessage message) {
        return false;
    }

    @Override
    boolean onTimeBufferedValueUpdated(TimeBufferedDataRequestMessage message) {
        return false;
    }

    @Override
    boolean onFastStructuredUpdate(FastStructuredDataMessage message) {
        return false;
    }

    @Override
    boolean sendDataMessage(DQV2Message message) {
        return false;
    }
}
