/*
 * Splits a stream of received bytes into frames and turns each frame into a command reply or an
 * event for a listener. appendData adds bytes to mRxBuffer under mLock and pulls out every
 * complete frame with nextPacketInBuffer. Each frame is parsed by parsePacket on a pool thread,
 * and the result is posted to the listener through a handler on its own thread. Incomplete frames
 * stay in the buffer until later calls supply the rest. The static helpers read the command id,
 * result byte and payload of a frame whose leading type byte has been removed.
 */
package com.dralelix.dquidpmp2.btrouter;

import android.os.Handler;
import android.os.HandlerThread;

import com.dralelix.dquidpmp2.btrouter.commandreply.BTRouterCommandReply;
import com.dralelix.dquidpmp2.btrouter.event.BTRouterEvent;
import com.dralelix.dquidpmp2.interfaces.BTRouterParserListener;
import com.dralelix.dquidpmp2.utils.DQPMP2Log;
import com.dralelix.sdk.core.GNOCCA;

import java.io.ByteArrayOutputStream;
import java.util.Arrays;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class BTRouterParser
{
    private static final String TAG = "BTRouterParser";
    
    /**
     * Listener callbacks run on this thread's looper one at a time, whichever pool thread parsed
     * the frame.
     */
    private HandlerThread mListenerHandlerThread;
    private Handler mListenerHandler;
    
    /**
     * Separate frames are parsed in parallel, so the order in which two frames reach the listener
     * is not fixed by the order they arrived in.
     */
    private ExecutorService mParserExecutor;
    
    /**
     * Guards mRxBuffer so that appending and frame extraction from concurrent appendData calls do
     * not interleave.
     */
    private final Object mLock = new Object();
    
    private BTRouterParserListener mListener;
    private GNOCCA mRxBuffer;
    
    public BTRouterParser(BTRouterParserListener listener)
    {
        mListener = listener;
        
        mListenerHandlerThread = 
                new HandlerThread( "com.dralelix.dquidpmp2.btrouter.BTRouterParser.mListenerHandlerThread");
        
        mListenerHandlerThread.start();
        mListenerHandler = new Handler(mListenerHandlerThread.getLooper());
        
        mParserExecutor = Executors.newFixedThreadPool(20);
        mRxBuffer = new GNOCCA();
    }
    
    /**
     * quit drops messages still queued on the listener handler, and shutdown lets submitted parse
     * tasks finish but makes a later submit from appendData throw RejectedExecutionException.
     */
    public void destroy()
    {
        mListenerHandlerThread.quit();
        mParserExecutor.shutdown();
    }
    
    public void appendData(byte[] buffer)
    {
        
        synchronized (mLock)
        {
            mRxBuffer.put(buffer);
            // Keeps extracting until nextPacketInBuffer finds no complete frame, so a chunk
            // holding several frames dispatches them all; a trailing partial frame stays buffered,
            // and the return releases the lock.
            while ( true )
            {
                final byte[] finalNextPacket = nextPacketInBuffer(mRxBuffer);
                if ( finalNextPacket == null )
                {
                    return;
                }
                mParserExecutor.submit(new Runnable() {
                    
                    @Override
                    public void run()
                    {
                        parsePacket(finalNextPacket);
                    }
                });
            }
        }
    }
    
    /**
     * Expects the frames without their type byte, in 8-byte frames, and joins the payload: bytes
     * 4-7 of the first frame, then bytes 1-7 of each later frame, with the last cut to the
     * remainder. Example: a length field of 20 gives dataLength 16, so three payload frames plus
     * the first are needed, 32 bytes must be passed, and 4 + 7 + 7 + 2 = 20 bytes come back.
     * Returns null when the array length disagrees with the length field.
     */
    public static byte[] getClearDataFromMultipacket(byte[] packet)
    {
        // Count of expected packets
        int dataLength = ( (packet[0] & 0x0F) << 8 | (packet[1] & 0xFF) ) - 4; 
        int appPayloadLengthPerPacket = 7; 
        
        int numberOfPacketsExpected = dataLength / appPayloadLengthPerPacket;
        
        int numberOfPacketsExpectedRemainder = 
                dataLength % appPayloadLengthPerPacket;
        
        if ( numberOfPacketsExpectedRemainder != 0 )
            ++numberOfPacketsExpected; 
        
        ++numberOfPacketsExpected;
        
        // Validate DataLength Against Previous Computation
        if ( packet.length != numberOfPacketsExpected * 8 )
        {
            return null;
        }
        
        // Extract Bytes ...
        ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
        
        // First Packet {0, 4}
        outputStream.write(packet, 4, 4);
        
        for ( int pidx = 1 ; pidx < numberOfPacketsExpected ; ++pidx )
        {
            // Last Packet
            if ( pidx == numberOfPacketsExpected - 1 )
            {
                // We're removing the unused bytes
                int unused = 7 - numberOfPacketsExpectedRemainder;
                // A remainder of 0 gives unused 7 and 7 - 0 = 7, so an exactly full last frame is
                // copied whole; a remainder of 2 copies 2 bytes.
                int newToClear = 7 - ( unused % 7 );
                outputStream.write(packet, pidx * 8 + 1, newToClear);
            }
            else
            {
                // We skip first byte, n+1,+2,+3 and pidx*8
                // { 1, 2, 3, 4, 5, 6, 7,  8,  9, 10, 11, 12, 13, 14, 15,16  17, 18, 19, 20, 21, 22, 23,24, 25, 26, 27, 28, 29, 30, 31 }
                //          First Byte |      Full Body of packet       |Remainder| First Byte|    ... etc
                outputStream.write(packet, pidx * 8 + 1, 7);
            }
        }
        
        return outputStream.toByteArray();
    }
    
    public static int getCommandIdForPacket(byte[] packet)
    {
        int command = 0;
        // Bit 7 of the first byte marks a multi frame, whose id sits one byte later. The 0xFFFF
        // mask removes sign extension: bytes 0xFE and 0x01 give (-2 << 8) | 1 = -511, which masks
        // to 0xFE01.
        if ( ( packet[0] & 0x80 ) > 0 )
        {
            // Multi Packet
            command = ( packet[2] << 8 | ( packet[3] & 0xFF ) ) & 0xFFFF; 
        }
        else
        {
            command =  ( packet[1] << 8 | ( packet[2] & 0xFF ) ) & 0xFFFF;
        }
        return command;
    }
    
    public static int getResultForPacket(byte[] packet)
    {
        // Returned as a signed byte; callers mask it with 0xFF. A multi frame's id ends one byte
        // later, so its result is at 4.
        return packet[( packet[0] & 0x80 ) > 0 ? 4 : 3];
    }
    
    /**
     * Returns one complete frame including its type byte, or null when none is complete yet. Bytes
     * before the first 1 or 2 are discarded, and if no such byte exists the whole buffer is
     * dropped.
     */
    private byte[] nextPacketInBuffer(GNOCCA buffer)
    {
        
        byte [] packet = null;
        
        int ix;
        
        for (ix = 0 ; ix < buffer.bytesCount() ; ++ix)
        {
            if ( ( (buffer.getByte(ix + 0) & 0xFF) == 1 ) || 
                    ( (buffer.getByte(ix + 0) & 0xFF) == 2) )
            {
                break;
            }
        }
        
        // We have garbage at start
        if ( ix > 0 )
        {
            buffer.take(ix);
        }
        // Nine bytes is a single frame (type byte plus 8), and also the minimum needed to read a
        // multi frame's length field.
        if ( buffer.bytesCount() >= 9 )
        {
            int dataReports = buffer.getByte(0) & 0xFF;
            int magicByte = buffer.getByte(1) & 0xFF;
            
            if ( ( dataReports == 1 ) || ( dataReports == 2 ) ) 
            {
                // Bit 7 set with bit 5 clear starts a multi frame. With bit 5 set it is no frame
                // start: the start byte is dropped and the search goes on.
                if ( ( magicByte & 0x80 ) == 0x80 )
                {
                    if ( ( magicByte & 0x20 ) == 0  )
                    {
                        // Multi packet first
                        // Extract DataLength, minus the 4 header bytes
                        int dataLength = ( ( (magicByte & 0x0F) << 8 | ( buffer.getByte(2) & 0xFF ) ) & 0xFFFF ) - 4 & 0xFFFF;
                        
                        int appPayloadLengthPerPacket = 7; 
                        int numberOfPacketsExpected = dataLength / appPayloadLengthPerPacket;
                        int numberOfPacketsExpectedRemainder = dataLength  % appPayloadLengthPerPacket;
                        
                        if ( numberOfPacketsExpectedRemainder != 0 )
                        {
                            ++numberOfPacketsExpected;
                        }
                        
                        ++numberOfPacketsExpected;
                        
                        // + 1 because we have skipped the packet type byte
                        int lengthOfPackets = ( numberOfPacketsExpected * 8 + 1) & 0xFFFF;
                        // With fewer bytes buffered, packet stays null and the partial frame waits
                        // for the next appendData.
                        if ( lengthOfPackets <= buffer.bytesCount() )
                        {
                            packet = buffer.take(lengthOfPackets);
                        }
                    }
                    else
                    {
                        buffer.take();
                        return nextPacketInBuffer(buffer);
                    }
                }
                else  // Else we have single packet (always size 9)
                {
                    packet = buffer.take(9);
                }
            }
        }
        
        // No packet extracted
        return packet;
    }
    
    /**
     * Returns false without posting when there is no handler or listener; parsePacket ignores this
     * result, so that reply or event gets no callback.
     */
    private boolean postToListener(Runnable runnable)
    {
        if ( ( mListenerHandler != null ) && ( mListener != null ) )
        {
            return mListenerHandler.post(runnable);
        }
        return false;
    }
    
    /**
     * Receives the frame with its type byte. Type 1 with bit 6 of the second byte set is a command
     * reply, type 2 with that bit clear is an event, and anything else is only logged. The type
     * byte is stripped before the factories are called, and frames they return null for are
     * dropped without a callback.
     */
    private void parsePacket(final byte[] packet) 
    {
        int packetType = packet[0] & 0xFF;
        int inspect = packet[1] & 0xFF;
        
        if ( (packetType == 1 ) && ((inspect & 0x40) == 0x40))
        {
            final BTRouterCommandReply commandReply = BTRouterCommandReply.createReplyFromPacket(Arrays.copyOfRange(packet, 1, packet.length));
            
            if ( commandReply == null ) return;
            
            postToListener(new Runnable() {
                
                @Override
                public void run()
                {
                    mListener.onCommandReplyReceived(commandReply);
                }
            });
        }
        else if ( ( packetType == 2 ) && ((inspect & 0x40) == 0) )
        {
            final BTRouterEvent event = BTRouterEvent.createEventFromPacket(Arrays.copyOfRange(packet, 1, packet.length));
            
            if ( event == null ) return;
            
            postToListener(new Runnable() {
                
                @Override
                public void run()
                {
                    mListener.onEventReceived(event);
                }
            });
        }
        else
        {
            DQPMP2Log.wtf(TAG, "What kind of packet is it????");
        }
    }
}
