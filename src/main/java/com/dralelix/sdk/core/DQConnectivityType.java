package com.dralelix.sdk.core;

/**
 * The links a hardware module can use. A type whose isEnabled is false is skipped when a hardware
 * module is chosen for a unit (CoreLogic.onDQUnitInfoReceived).
 */
public enum DQConnectivityType {
    Bluetooth_LE,
    Bluetooth_2_1,
    Mqtt;

    public boolean isEnabled = true;
}
