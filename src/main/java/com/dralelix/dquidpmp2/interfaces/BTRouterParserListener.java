package com.dralelix.dquidpmp2.interfaces;

import com.dralelix.dquidpmp2.btrouter.commandreply.BTRouterCommandReply;
import com.dralelix.dquidpmp2.btrouter.event.BTRouterEvent;

/**
 * Receives the replies and events BTRouterParser cuts out of the read property's bytes.
 */
public interface BTRouterParserListener
{
    boolean onCommandReplyReceived(BTRouterCommandReply commandReply);

    boolean onEventReceived(BTRouterEvent event);
}
