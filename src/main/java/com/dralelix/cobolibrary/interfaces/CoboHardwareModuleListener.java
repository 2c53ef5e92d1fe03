package com.dralelix.cobolibrary.interfaces;

/**
 * Link events of a CoboHardwareModule and the DQ frames it receives.
 */
public interface CoboHardwareModuleListener {

    void onCoboHardwareModuleConnection();

    void onCoboHardwareModuleDisconnection();

    void onCoboHardwareModuleReceiveData(byte[] data);

    void onCoboHardwareModuleError(java.lang.Error error);
}
