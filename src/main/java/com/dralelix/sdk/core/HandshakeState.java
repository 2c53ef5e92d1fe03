package com.dralelix.sdk.core;

/**
 * The link is up and our CIAO has been sent: waiting for the unit's CIAO. Data messages are
 * neither sent nor taken until then.
 */
class HandshakeState extends DisconnectedState {

    HandshakeState(DQV2ProtocolManager protocolManager) {
        super(protocolManager);
    }

    @Override
    boolean onCiaoReceived(CiaoMessage message) {
        mProtocolManager.onHandshakeCompleted(message);
        return true;
    }

    @Override
    boolean onDisconnectionOccurred() {
        return true;
    }
}
