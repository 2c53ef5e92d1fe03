package com.dralelix.sdk.core;

import com.dralelix.sdk.utils.ByteUtils;
import com.dralelix.sdk.utils.DQLog;
import com.dralelix.sdk.utils.StringUtils;

import java.util.Collection;
import java.util.Collections;
import java.util.List;

/**
 * Driver 1: DQIO units over Bluetooth 2.1 / BLE (DraleLixIOProtocolParser). Properties come from
 * the object's cached JSON-V1 configuration; read, subscribe and unsubscribe send command packets
 * with the properties' read ids. The decoding of the values DQIO units send is not defined for
 * this SDK yet: received packets are only logged.
 */
class DraleLixIODriverModule extends DriverModule {

    private static final String TAG = "DraleLixIODriverModule";

    @Override
    public Integer getIdentifier() {
        return 1;
    }

    @Override
    public void onDQUnitAvailable(DQUnit unit) {
        String json = SharedObjects.MAIN_INSTANCE.readStringFromCache("DQObject-" + unit.objectId);
        List<DQProperty> properties = json != null
                ? ConfigurationJSONV1ParsingUtilities.getDraleLixPropertiesFromJSON(unit, json) : null;
        if (properties != null) {
            listener.onDQPropertiesAvailable(this, unit, properties);
        }
    }

    @Override
    public void onConnection(DQUnit unit) {
        listener.onDQUnitConnected(this, unit);
    }

    @Override
    public void onDisconnection(DQUnit unit) {
        listener.onDQUnitDisonnected(this, unit);
    }

    @Override
    public void onDataReceivedFromUnit(DQUnit unit, byte[] data) {
        byte[] payload = DraleLixIOProtocolParser.staticGetByteFromPacket(data, unit.crypter);
        DQLog.w(TAG, "DQIO data from {} not decoded: {}", unit.serial, StringUtils.bytesToHex(payload));
    }

    private boolean sendCommand(DQUnit unit, Collection<DQProperty> properties, byte command, boolean ack) {
        short[] ids = new short[properties.size()];
        int count = 0;
        for (DQProperty property : properties) {
            if (!(property instanceof DraleLixProperty) || ((DraleLixProperty) property).getReadPropConf() == null) {
                return false;
            }
            ids[count++] = (short) ((DraleLixProperty) property).getReadPropConf().identifier;
        }
        byte[] packet = ByteUtils.getPrimitiveArray(
                DraleLixIOProtocolParser.staticGetCommandMessageForMultipleIDs(ids, command, unit.crypter, ack));
        return packet.length > 0 && listener.sendData(unit, packet);
    }

    @Override
    public boolean readProperty(DQUnit unit, DQProperty property, boolean ack) {
        return sendCommand(unit, Collections.singletonList(property), DraleLixIOProtocolParser.CMD_READ, ack);
    }

    @Override
    public boolean readProperties(DQUnit unit, Collection<DQProperty> properties, boolean ack) {
        return sendCommand(unit, properties, DraleLixIOProtocolParser.CMD_READ, ack);
    }

    @Override
    public boolean subscribeToProperty(DQUnit unit, DQProperty property, boolean ack) {
        return sendCommand(unit, Collections.singletonList(property), DraleLixIOProtocolParser.CMD_SUBSCRIBE, ack);
    }

    @Override
    public boolean subscribeToProperties(DQUnit unit, Collection<DQProperty> properties, boolean ack) {
        return sendCommand(unit, properties, DraleLixIOProtocolParser.CMD_SUBSCRIBE, ack);
    }

    @Override
    public boolean unsubscribeFromProperty(DQUnit unit, DQProperty property, boolean ack) {
        return sendCommand(unit, Collections.singletonList(property), DraleLixIOProtocolParser.CMD_UNSUBSCRIBE, ack);
    }

    @Override
    public boolean unsubscribeFromProperties(DQUnit unit, Collection<DQProperty> properties, boolean ack) {
        return sendCommand(unit, properties, DraleLixIOProtocolParser.CMD_UNSUBSCRIBE, ack);
    }

    @Override
    public boolean fastSubscribeToProperties(DQUnit unit, Collection<DQProperty> properties, int frequency, boolean ack) {
        return false;
    }

    @Override
    public boolean fastUnsubscribeFromProperties(DQUnit unit, Collection<DQProperty> properties, boolean ack) {
        return false;
    }

    @Override
    public boolean writeToProperty(DQProperty property, DQData data, boolean ack) {
        return false;
    }
}
