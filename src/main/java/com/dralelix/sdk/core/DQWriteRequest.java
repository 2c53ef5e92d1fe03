/*
 * A WRITE request that carries the values to write, one DQData per DQProperty; the map is kept as
 * passed, not copied.
 */
package com.dralelix.sdk.core;

import java.util.Map;

public class DQWriteRequest extends DQRequest {

    private final Map<DQProperty, DQData> propertiesAndDatas;

    DQWriteRequest(Map<DQProperty, DQData> propertiesAndDatas) {
        super(DQRequestType.WRITE);
        this.propertiesAndDatas = propertiesAndDatas;
    }

    public Map<DQProperty, DQData> getPropertiesAndDatas() {
        return propertiesAndDatas;
    }
}
