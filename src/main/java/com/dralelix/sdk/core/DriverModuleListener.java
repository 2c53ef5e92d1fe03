/*
 * Callbacks a driver module makes into its owner: it announces a unit's properties, delivers
 * decoded values grouped by property, reports acknowledgements and errors for requests, and hands
 * outgoing protocol bytes to sendData so the link can carry them.
 */
package com.dralelix.sdk.core;

import java.util.List;
import java.util.Map;

public interface DriverModuleListener {

    void onDQPropertiesAvailable(DriverModule driverModule, DQUnit dralelixUnit, List<DQProperty> properties);

    void onDQPropertyValueUpdate(DQObject dralelixObject, Map<DQProperty, List<DQData>> dataMap);

    void onACKReceived(DQObject dralelixObject, DQRequest request);

    void onACKError(DQObject dralelixObject, DQRequest request, DQError error);

    boolean sendData(DQUnit dralelixUnit, byte[] data);

    void onDriverError(DriverModule driverModule, DQUnit dralelixUnit, DQError error);

    void onDQUnitConnected(DriverModule driverModule, DQUnit dralelixUnit);

    void onDQUnitDisonnected(DriverModule driverModule, DQUnit dralelixUnit);
}
