package com.dralelix.dquidpmp2.btrouter.commandreply;

/**
 * Reply of the BT-router to its command; only its id and result are read.
 */
public class DeleteAssociatedDeviceReply extends BTRouterCommandReply
{
    DeleteAssociatedDeviceReply(byte[] data)
    {
        super(data);
    }
}
