package com.dralelix.sdk.core;

/**
 * How a property is read or written on its unit: the identifier the protocol uses for it and the
 * type of its data.
 */
class DraleLixPropertyConfiguration {

    int identifier;
    int dataType;

    DraleLixPropertyConfiguration(int identifier, int dataType) {
        this.identifier = identifier;
        this.dataType = dataType;
    }
}
