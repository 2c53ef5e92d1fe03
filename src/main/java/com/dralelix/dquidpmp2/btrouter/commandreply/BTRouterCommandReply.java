/*
 * Holds a router reply to a command and builds the matching subclass from a frame whose type byte
 * has been removed. createReplyFromPacket reads the 16-bit command id and picks a subclass by it.
 * The constructor then decodes the id and result byte through BTRouterParser's static helpers and
 * keeps the frame for getPacket.
 */
package com.dralelix.dquidpmp2.btrouter.commandreply;

import com.dralelix.dquidpmp2.btrouter.BTRouterParser;

public class BTRouterCommandReply
{
    private int mCommandId = 0;
    /**
     * getClass gives the runtime subclass, so an InquiryReply reports "InquiryReply".
     */
    private String mName = getClass().getSimpleName();
    
    protected boolean mOverrun;
    protected boolean mResult;
    
    private byte[] mData;
    
    BTRouterCommandReply()
    {
        
    }
    
    BTRouterCommandReply(byte[] data)
    {
        this();
        
        mCommandId = BTRouterParser.getCommandIdForPacket(data);
        
        // Masked to 0-255 because getResultForPacket returns a signed byte. Low 7 bits of zero set
        // mResult and bit 7 sets mOverrun, so 0x80 is ok with overrun and 0x01 is not ok.
        int result = BTRouterParser.getResultForPacket(data) & 0xFF;
        
        mResult = (( result & 0x7F ) == 0 );
        mOverrun = ( ( result & 0x80 ) != 0 );
        
        mData = data;
    }
    
    public static BTRouterCommandReply createReplyFromPacket(byte[] data)
    {
        // Eight bytes is a single frame without its type byte, enough for the id and result reads.
        // Shorter input and ids not listed below yield null.
        if ( data.length < 8 ) return null;
        
        int command = BTRouterParser.getCommandIdForPacket(data) & 0xFFFF;
        
        switch (command)
        {
            case 0xFE01:
                return new InquiryReply(data);
            case 0xFE02:
                return new AbortInquiryReply(data);
            case 0xFF06:
                return new ReadSwVersionReply(data);
            case 0xfe03:
                return new AssociateWithDeviceReply(data);
            case 0xfe04:
                return new ReadAssociatedDeviceTableRowReply(data);
            case 0xfe05:
                return new ModifyAssociatedDeviceReply(data);
            case 0xfe06:
                return new DeleteAssociatedDeviceReply(data);
            case 0xfe07:
                return new DeleteAllAssociatedDevicesReply(data);
            case 0xfe08:
                return new SelectDriverReply(data);
            case 0xfe0e:
                return new AbortAssociationReply(data);
            case 0xfe0b:
                return new ReadBluetoothInformationReply(data);
            case 0xfe0c:
                return new SetBluetoothNameReply(data);
            case 0xfe0d:
                return new GetDeviceConnectedProfilesReply(data);
            case 0xfe00:
                return new SetBluetoothModeReply(data);
            case 0xfe0a:
                return new GetDevicesListReply(data);
            case 0xf909:
                return new ShuffleOnOffReply(data);
            case 0xfb00:
                return new MuteNavigatorReply(data);
            case 0xfd05:
                return new ActivateIntercomReply(data);
        }
        
        return null;
    }
    
    public int getCommandId()
    {
        return mCommandId;
    }
    
    public String getName()
    {
        return mName;
    }
    
    public boolean isResultOk()
    {
        return mResult;
    }
    
    public boolean isOverrun()
    {
        return mOverrun;
    }
    
    /**
     * Returns the stored array itself, not a copy, so a caller's changes to it show up in this
     * reply.
     */
    public byte[] getPacket()
    {
        return mData;
    }
    
}
