package com.dralelix.dquidpmp2.btrouter.event;

/**
 * Event 7E01: the inquiry is over.
 */
public class InquiryEnd extends BTRouterEvent
{
    InquiryEnd(byte[] packet)
    {
        super(packet);
    }
}
