/*
 * The kinds of request a DQRequest carries and its acknowledgement reports.
 */
package com.dralelix.sdk.core;

public enum DQRequestType {
    READ,
    SUBSCRIBE,
    UNSUBSCRIBE,
    FAST_SUBSCRIBE,
    FAST_UNSUBSCRIBE,
    WRITE
}
