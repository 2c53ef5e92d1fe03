package com.dralelix.dquidpmp2.btrouter.commandreply;

/**
 * Reply of the BT-router to its command; only its id and result are read.
 */
public class AbortAssociationReply extends BTRouterCommandReply
{
    AbortAssociationReply(byte[] data)
    {
        super(data);
    }
}
