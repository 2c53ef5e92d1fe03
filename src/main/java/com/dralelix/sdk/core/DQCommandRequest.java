package com.dralelix.sdk.core;

import java.util.Collection;

/**
 * A request on properties that carries no values (read, subscribe...).
 */
public class DQCommandRequest extends DQRequest {

    private final Collection<DQProperty> properties;

    DQCommandRequest(DQRequestType requestType, Collection<DQProperty> properties) {
        super(requestType);
        this.properties = properties;
    }

    public Collection<DQProperty> getProperties() {
        return properties;
    }
}
