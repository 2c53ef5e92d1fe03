package com.dralelix.sdk.core;

/**
 * A state of the DQV2 link of one unit: DisconnectedState, HandshakeState (CIAO exchange), then
 * ReadyState. Each method returns whether the state took the event.
 */
abstract class DQV2ProtocolManagerState {

    final DQV2ProtocolManager mProtocolManager;

    DQV2ProtocolManagerState(DQV2ProtocolManager protocolManager) {
        this.mProtocolManager = protocolManager;
    }

    /** The unit's CIAO arrived. Only the handshake state uses it. */
    boolean onCiaoReceived(CiaoMessage message) {
        return false;
    }

    abstract boolean onDisconnectionOccurred();

    abstract boolean onValueUpdated(ValueUpdatedMessage message);

    abstract boolean onTimeBufferedValueUpdated(TimeBufferedDataRequestMessage message);

    abstract boolean onFastStructuredUpdate(FastStructuredDataMessage message);

    abstract boolean sendDataMessage(DQV2Message message);
}
