/*
 * Turns raw bytes from the Bluetooth link into packets and builds outgoing frames. appendData
 * sends a frame that fits in one chunk straight to the listener without its first byte; otherwise
 * it adds the bytes to a receive buffer on a private handler thread, where nextPacketInBuffer
 * reassembles sequences of 128-byte first, middle and last frames. The static createPacketForData
 * splits outgoing data into frames with the same headers, while isCustomDataOut and
 * createPacketForCustomDataOut handle a separate header-tagged format. After destroy quits the
 * handler thread, nothing more is posted.
 */
package com.dralelix.cobolibrary;

import android.os.Handler;
import android.os.HandlerThread;
import android.util.Log;

import com.dralelix.cobolibrary.interfaces.CoboParserListener;
import com.dralelix.sdk.core.GNOCCA;
import com.dralelix.sdk.utils.DQLog;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Arrays;
import java.util.Vector;

public class CoboParser {
    private static final String TAG = "CoboParser";

    private CoboParserListener mListener;

    private HandlerThread mListenerHandlerThread;
    private Handler mListenerHandler;
    /**
     * Collects multi-frame data across appendData calls; it is only accessed while holding mLock
     * on the handler thread.
     */
    private GNOCCA mRxBuffer;

    private final Object mLock = new Object();

    public CoboParser(CoboParserListener theListener) {
        mListener = theListener;

        // Each parser owns a handler thread, so the module starts a new thread on every
        // authorization.
        mListenerHandlerThread = new HandlerThread("com.dralelix.cobolibrary.CoboParser.mListenerHandlerThread");
        mListenerHandlerThread.start();
        mListenerHandler = new Handler(mListenerHandlerThread.getLooper());

        mRxBuffer = new GNOCCA();
    }

    /**
     * Quitting the looper discards runnables still queued, and the null handler turns later
     * postToListener calls into no-ops.
     */
    public void destroy() {
        mListenerHandlerThread.quit();
        mListenerHandlerThread = null;
        mListenerHandler = null;
    }

    public void appendData(final byte[] data) {
        if (data == null || data.length == 0) {
            return;
        }

        // The checks run in order: a 0xc0 frame of up to 128 bytes is a complete packet; any other
        // frame of up to 128 bytes whose header is not a first, middle or last marker is a custom
        // packet; everything else goes to the buffer.
        if(isSinglePacket(data)){
            try{
                // Drops the 0xc0 header byte and keeps the rest as the payload.
                final byte[] thePacket = Arrays.copyOfRange(data, 1, data.length);
                postToListener(new Runnable() {
                @Override
                    public void run() {
                        mListener.onPacketReceived(thePacket);
                    }
                });
            }
            catch(Exception e){
                Log.e(TAG,e.getMessage());
            }
        }
        else if(isSingleCustomPacket(data)){
            try{
                // The first byte is dropped here as well, whatever its value.
                final byte[] thePacket = Arrays.copyOfRange(data, 1, data.length);
                postToListener(new Runnable() {
                    @Override
                    public void run() {
                        mListener.onCustomPacketReceived(thePacket);
                    }
                });
            }
            catch(Exception e){
                Log.e(TAG,e.getMessage());
            }
        }
        else{
            postToListener(new Runnable() {
                @Override
                public void run() {
                    // Buffering and extraction run on the handler thread; the loop keeps emitting
                    // packets until nextPacketInBuffer finds no complete sequence, leaving partial
                    // data for a later call.
                    synchronized (mLock) {
                        mRxBuffer.put(data);
                        while (true) {
                            final byte[] finalNextPacket = nextPacketInBuffer(mRxBuffer);
                            if (finalNextPacket == null)
                                return;
                            postToListener(new Runnable() {
                                @Override
                                public void run() {
                                    mListener.onPacketReceived(finalNextPacket);
                                }
                            });
                        }
                    }

                }
            });
        }
    }

    /**
     * Each frame holds one header byte and at most 127 payload bytes. Example: 300 bytes give cap
     * 3, so the frames are 0xc1 with bytes 0 to 126, 0xd0 with bytes 127 to 253, then 0xe1 with
     * the last 46 bytes. With 254 bytes the middle loop is skipped and the last frame is 0xe0 with
     * 127 bytes.
     */
    public static Vector<byte[]> createPacketForData(byte[] data) {
        if (data == null)
            return null;
        Vector<byte[]> frames = new Vector<byte[]>();
        int maxchunk = 127;
        if (data.length <= maxchunk) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            try {
                out.write((byte) (0xc0)); // single-packet
                out.write(data);
            } catch (IOException e) {
                Log.e(TAG, e.getMessage());
                return new Vector<byte[]>();
            }

            if (out.size() > 0)
                frames.add(out.toByteArray());
        } else {
            // Ceiling of the length divided by 127, which is the total frame count.
            int cap = data.length / maxchunk + (data.length % maxchunk == 0 ? 0 : 1);

            //first packet
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            out.write((byte) (0xc1)); // first packet
            out.write(data, 0, maxchunk);
            frames.add(out.toByteArray());

            int i;
            //for each middle packets
            for (i = 1; i < cap - 1; i++) {
                out = new ByteArrayOutputStream();
                // The low bits carry the middle frame's sequence number, starting at 0.
                out.write((byte) ((0xd0 | (i - 1)) & 0xff)); // middle packet
                out.write(data, i * maxchunk, maxchunk);
                frames.add(out.toByteArray());
            }

            // for last packet
            out = new ByteArrayOutputStream();
            // After the loop, i - 1 equals the number of middle frames, which is 0 when there are
            // only two frames.
            out.write((byte) ((0xe0 | (i - 1)) & 0xff)); // last packet
            // A length that is a multiple of 127 fills the last frame completely.
            out.write(data, i * maxchunk, (data.length % maxchunk == 0 ? maxchunk : data.length % maxchunk));
            frames.add(out.toByteArray());
        }

        return frames;
    }

    private boolean isSinglePacket(final byte[] data){
        if (data == null || data.length == 0)
            return false;

        if((data[0] & 0xFF) == 0xc0){
            if((data.length - 1) <= 127){
                return true;
            }
        }
        return false;
    }

    /**
     * Returns false for the multi-frame headers; any other frame of up to 128 bytes, 0xc0
     * included, counts as custom, which is why appendData tests isSinglePacket first.
     */
    private boolean isSingleCustomPacket(final byte[] data){
        if (data == null || data.length == 0)
            return false;

        if((data[0] & 0xFF) == 0xc1 || (data[0] & 0xF0) == 0xd0 || (data[0] & 0xF0) == 0xe0){
            return false;
        }
        else{
            if((data.length - 1) <= 127){
                return true;
            }
        }
        return false;
    }

    private void postToListener(Runnable runnable) {
        if (mListenerHandler == null || mListener == null)
            return;
        mListenerHandler.post(runnable);
    }

    /**
     * Returns one reassembled payload, or null. Bytes before the first 0xc1 are discarded, and the
     * buffer is then read as 128-byte frames, where the position at which the last frame should
     * start must hold a last-frame header; otherwise null is returned and the data waits for more.
     * Example: 303 buffered bytes give expLastSequence 2 and index 256; if that byte is 0xe1, the
     * two frames before it yield 127 bytes each after their headers and the last yields the
     * remaining 46, 300 in total.
     */
    private byte[] nextPacketInBuffer(GNOCCA rxBuffer) {
        int fpIndex = 0;
        for (fpIndex = 0; fpIndex < rxBuffer.bytesCount(); fpIndex++) {
            if ((rxBuffer.getByte(fpIndex) & 0xff) == 0xc1) // check first packet header
                break;
        }
        //if there is unused data before the first packet, flush it
        if (fpIndex > 0) {
            rxBuffer.take(fpIndex);
        }

        if (rxBuffer.bytesCount() == 0)
            return null;

        //will only accept if this is first packet header
        if ((rxBuffer.getByte(0) & 0xff) == 0xc1) {
            int fpLength = 128;
            // Below one full frame nothing can be complete; exactly 128 bytes also fail, because
            // the expected last index is 0 and holds 0xc1.
            if (rxBuffer.bytesCount() >= fpLength) {
                //check if the last packet has header

                int expLastSequence = (rxBuffer.bytesCount() / fpLength + (rxBuffer.bytesCount() % fpLength == 0 ? 0 : 1)) - 1;
                int expLastSeqIndex = (expLastSequence * fpLength);
                if ((rxBuffer.getByte(expLastSeqIndex) & 0xe0) == 0xe0) {
                    ByteArrayOutputStream os = new ByteArrayOutputStream();
                    for (int k = 0; k < expLastSequence; k++) {
                        rxBuffer.take();
                        //first and middle packets carry maxchunk bytes
                        try {
                            os.write(rxBuffer.take(127));
                        } catch (IOException e) {
                            DQLog.e(TAG, e.getMessage());
                            return null;
                        }
                    }
                    // last packet
                    rxBuffer.take();
                    try {
                        os.write(rxBuffer.take((rxBuffer.bytesCount() % 128 != 0) ? rxBuffer.bytesCount() % 128 : 127));
                    } catch (IOException e) {
                        DQLog.e(TAG, e.getMessage());
                        return null;
                    }
                    return os.toByteArray();
                }
            }
        }
        return null;
    }

    /**
     * Extracts a custom packet's payload into a single frame. When bit 7 of byte 4 is clear, the
     * length is byte 7 and the payload starts at 8; otherwise the length is byte 8 and the payload
     * starts at 9. Copying also stops at the end of the array, so a 12-byte input with byte 7 = 10
     * yields only bytes 8 to 11. Inputs under 8 bytes, or inputs that copy nothing, give an empty
     * vector, which sendData treats as failure.
     */
    public static Vector<byte[]> createPacketForCustomDataOut(byte[] data) {
        if (data == null)
            return null;
        Vector<byte[]> frames = new Vector<byte[]>();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        if (data.length < 8)
            return frames;

        //data length at index 7, data starts at index 8
        if((data[4] & 0x80) == 0){
            byte lengthData = data[7];
            for(int i = 8 ; i < (lengthData + 8) && i < data.length; i++) {
                out.write(data[i]);
            }
        }

        /**
         * Data length at index 8, data starts at index 9
         * */
        else{
            int lengthData = data.length > 8 ? data[8] & 0xff : 0;
            for (int i = 9; i < (lengthData+9) && i < data.length; i++){
                out.write(data[i]);
            }
        }

        if (out.size() > 0) {
            frames.add(out.toByteArray());
        }

        return frames;
    }

    /**
     * Recognised by fixed bytes at 0 to 3 plus a two-byte marker that sits at 5 and 6, or at 6 and
     * 7 when bit 7 of byte 4 is set, matching the one-byte shift in createPacketForCustomDataOut.
     */
    public static boolean isCustomDataOut(byte[] data){
        if (data == null || data.length < 8)
            return false;

        if((data[4] & 0x80) == 0){
            if (data[0] == 68 && data[1] == 81 && data[2] == 0 &&data[3] == 39 && data[5] == 1 && data[6] == 12){
                return true;
            }
        }
        else{
            if (data[0] == 68 && data[1] == 81 && data[2] == 0 &&data[3] == 39 && data[6] == 1 && data[7] == 12){
                return true;
            }
        }
        return false;
    }

}
