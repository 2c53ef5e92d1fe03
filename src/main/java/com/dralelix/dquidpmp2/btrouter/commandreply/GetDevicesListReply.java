package com.dralelix.dquidpmp2.btrouter.commandreply;

import java.util.HashMap;

/**
 * Reply to getDevicesList (FE0A): the devices of the asked list (1 connected, 0 associated). Its
 * data is a count, then per device its table row and its NUL-terminated name.
 */
public class GetDevicesListReply extends BTRouterCommandReply
{
    private HashMap<Integer, String> mDevices = new HashMap<>();

    GetDevicesListReply(byte[] data)
    {
        super(data);
        byte[] payload = ReplyData.of(data);
        if (payload.length == 0)
        {
            return;
        }
        int count = payload[0] & 0xFF;
        int ix = 1;
        for (int i = 0; i < count && ix < payload.length; i++)
        {
            int row = payload[ix++] & 0xFF;
            String name = ReplyData.string(payload, ix);
            ix += name.getBytes(java.nio.charset.StandardCharsets.UTF_8).length + 1;
            mDevices.put(row, name);
        }
    }

    /**
     * @return table row -> friendly name
     */
    public HashMap<Integer, String> getDevices()
    {
        return mDevices;
    }
}
