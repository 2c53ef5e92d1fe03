package com.dralelix.dquidpmp2.btrouter.commandreply;

/**
 * Reply of the BT-router to its command; only its id and result are read.
 */
public class AbortInquiryReply extends BTRouterCommandReply
{
    AbortInquiryReply(byte[] data)
    {
        super(data);
    }
}
