/*
 * Callbacks through which a Discoverer reports each unit found or a discovery error.
 */
package com.dralelix.sdk.core;

public interface DiscovererListener {

    void onDQUnitDiscovered(String serial, HardwareIdentifier hwIdentifier);

    void onDiscoveryError(DQError error);
}
