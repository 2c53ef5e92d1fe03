/*
 * Receives what the server reports: a unit's object id and module ids by serial, an object's
 * details, or an error tied to the serial or object id asked about.
 */
package com.dralelix.sdk.core;

import java.util.List;

interface ServerRequestsListener {

    void onDQUnitInfoReceived(String serial, String objectId, List<Integer> hardwareModuleIds, List<Integer> driverModuleIds);

    void onDQObjectInfoReceived(DQObject dralelixObject);

    void onRequestErrorForSerial(String serial, DQError error);

    void onRequestErrorForDQObjectId(String objectId, DQError error);
}
