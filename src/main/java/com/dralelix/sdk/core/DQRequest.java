package com.dralelix.sdk.core;

/**
 * A request sent to a unit whose acknowledgement was asked for.
 */
public abstract class DQRequest {

    private final DQRequestType requestType;

    DQRequest(DQRequestType requestType) {
        this.requestType = requestType;
    }

    public DQRequestType getRequestType() {
        return requestType;
    }
}
