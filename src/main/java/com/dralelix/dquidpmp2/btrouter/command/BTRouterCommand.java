package com.dralelix.dquidpmp2.btrouter.command;

import java.io.ByteArrayOutputStream;
import java.util.Collection;

/**
 * One command for the BT-router, framed as BTRouterParser reads frames, with type byte 1 and bit
 * 6 of the second byte clear (bit 6 set marks the router's reply):
 * <ul>
 * <li>up to 5 argument bytes: a single 9-byte frame {@code 01 len idHi idLo a0..a4}, zero padded;</li>
 * <li>more: a multi frame {@code 01 0x80|lenHi lenLo idHi idLo a0..a3}, then blocks of
 * {@code 0xA0|seq} and 7 argument bytes, the last one zero padded.</li>
 * </ul>
 * Integer arguments take one byte each.
 */
public class BTRouterCommand
{
    private static final int PACKET_TYPE_COMMAND = 1;
    private static final int SINGLE_FRAME_DATA = 5;
    private static final int FIRST_BLOCK_DATA = 4;
    private static final int BLOCK_DATA = 7;

    private int mCommandId;
    private byte[] mArgs;

    public BTRouterCommand(int commandId)
    {
        this(commandId, new byte[0]);
    }

    public BTRouterCommand(int commandId, Collection<Integer> args)
    {
        mCommandId = commandId & 0xFFFF;
        mArgs = new byte[args.size()];
        int i = 0;
        for (Integer arg : args)
        {
            mArgs[i++] = (byte) arg.intValue();
        }
    }

    public BTRouterCommand(int commandId, byte[] args)
    {
        mCommandId = commandId & 0xFFFF;
        mArgs = args.clone();
    }

    public int getCommandId()
    {
        return mCommandId;
    }

    public byte[] getPacket()
    {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(PACKET_TYPE_COMMAND);
        if (mArgs.length <= SINGLE_FRAME_DATA)
        {
            out.write(mArgs.length);
            out.write(mCommandId >> 8);
            out.write(mCommandId);
            out.write(mArgs, 0, mArgs.length);
            for (int i = mArgs.length; i < SINGLE_FRAME_DATA; i++)
            {
                out.write(0);
            }
            return out.toByteArray();
        }

        out.write(0x80 | ((mArgs.length >> 8) & 0x0F));
        out.write(mArgs.length);
        out.write(mCommandId >> 8);
        out.write(mCommandId);
        out.write(mArgs, 0, FIRST_BLOCK_DATA);
        int seq = 1;
        for (int ix = FIRST_BLOCK_DATA; ix < mArgs.length; ix += BLOCK_DATA)
        {
            out.write(0xA0 | (seq++ & 0x0F));
            for (int k = ix; k < ix + BLOCK_DATA; k++)
            {
                out.write(k < mArgs.length ? mArgs[k] : 0);
            }
        }
        return out.toByteArray();
    }
}
