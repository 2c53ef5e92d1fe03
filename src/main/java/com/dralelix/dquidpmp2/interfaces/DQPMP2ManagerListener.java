package com.dralelix.dquidpmp2.interfaces;

import com.dralelix.dquidpmp2.core.PMP2;

/**
 * Told of every PMP2 the manager finds and of the errors met while searching.
 */
public interface DQPMP2ManagerListener
{
    void onNewPMP2Discovered(PMP2 pmp2);

    void onErrorOccurred(Error error);
}
