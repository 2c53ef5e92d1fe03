/*
 * Receives a configuration request's outcome; ConfigurationRequest only ever calls
 * onConfigurationRequestFailed.
 */
package com.dralelix.sdk.core;

interface ConfigurationRequestListener {

    void onConfigurationReceived(DQUnit unit, String response);

    void onConfigurationRequestFailed(DQUnit unit, DQError error);
}
