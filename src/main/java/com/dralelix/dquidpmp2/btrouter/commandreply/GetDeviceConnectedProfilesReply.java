package com.dralelix.dquidpmp2.btrouter.commandreply;

/**
 * Reply of the BT-router to its command; only its id and result are read.
 */
public class GetDeviceConnectedProfilesReply extends BTRouterCommandReply
{
    GetDeviceConnectedProfilesReply(byte[] data)
    {
        super(data);
    }
}
