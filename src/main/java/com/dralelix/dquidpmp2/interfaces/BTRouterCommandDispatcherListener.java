package com.dralelix.dquidpmp2.interfaces;

import com.dralelix.dquidpmp2.btrouter.command.BTRouterCommand;
import com.dralelix.sdk.core.DQData;

/**
 * Receives the frames the dispatcher wants sent to the unit and the commands left without a
 * reply.
 */
public interface BTRouterCommandDispatcherListener
{
    void onCommandDispatcherNeedsToSendDQDataToUnit(DQData data);

    void onTimeoutFiredForCommand(BTRouterCommand command);
}
