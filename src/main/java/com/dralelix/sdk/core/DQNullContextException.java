package com.dralelix.sdk.core;

/**
 * Thrown when the SDK needs the application Context and none has been given
 * (DQManager.init).
 */
public class DQNullContextException extends Exception {
    private static final long serialVersionUID = 1L;

    public DQNullContextException() {
        super("No application Context set: call DQManager.MAIN_INSTANCE.init(Context) first");
    }
}
