/*
 * Callbacks a hardware module makes when its link to a unit comes up or goes down, carries
 * received bytes, or fails.
 */
package com.dralelix.sdk.core;

public interface HardwareModuleListener {

    void onConnection(HardwareModule hardwareModule, DQUnit dralelixUnit);

    void onDisconnection(HardwareModule hardwareModule, DQUnit dralelixUnit);

    void onDataReceived(HardwareModule hardwareModule, DQUnit dralelixUnit, byte[] data);

    void onHardwareError(HardwareModule hardwareModule, DQUnit dralelixUnit, DQError error);
}
