package com.dralelix.dquidpmp2.btrouter.commandreply;

/**
 * Reply to readSwVersion (FF06): the application software version as NUL-terminated text.
 */
public class ReadSwVersionReply extends BTRouterCommandReply
{
    private String mApplicationSwVersion;

    ReadSwVersionReply(byte[] data)
    {
        super(data);
        mApplicationSwVersion = ReplyData.string(ReplyData.of(data), 0);
    }

    public String getApplicationSwVersion()
    {
        return mApplicationSwVersion;
    }
}
