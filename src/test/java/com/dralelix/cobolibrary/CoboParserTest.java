/*
 * Checks CoboParser both ways. createPacketForData cuts frames of several lengths into 127-byte
 * chunks, and feeding those chunks to a parser must hand each frame back exactly once through its
 * listener. A second test checks that a custom data-out packet is recognised and its value
 * extracted.
 */
package com.dralelix.cobolibrary;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.dralelix.cobolibrary.interfaces.CoboParserListener;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.Vector;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/** Cobo chunks: a frame cut into 127-byte chunks comes back whole, one chunk per read. */
@RunWith(RobolectricTestRunner.class)
public class CoboParserTest {

    @Test
    public void framesAreChunkedAndReassembled() throws Exception {
        BlockingQueue<byte[]> frames = new LinkedBlockingQueue<>();
        CoboParser parser = new CoboParser(new CoboParserListener() {
            @Override public void onPacketReceived(byte[] packet) { frames.add(packet); }
            @Override public void onCustomPacketReceived(byte[] packet) { }
        });
        // 20 and 127 bytes fit in one chunk, 254 needs two and 300 needs three. (length + 126) /
        // 127 is the length over 127, rounded up.
        for (int length : new int[]{20, 127, 254, 300}) {
            byte[] frame = new byte[length];
            for (int i = 0; i < length; i++) frame[i] = (byte) (i * 7 + length);
            Vector<byte[]> chunks = CoboParser.createPacketForData(frame);
            assertEquals(length + " bytes", (length + 126) / 127, chunks.size());
            int header = chunks.get(0)[0] & 0xFF;
            assertEquals(length <= 127 ? 0xC0 : 0xC1, header);
            // The last chunk's header is 0xE0 plus the chunk count minus two: 0xE0 for 254 bytes
            // and 0xE1 for 300.
            if (chunks.size() > 1) assertEquals(0xE0 | (chunks.size() - 2), chunks.lastElement()[0] & 0xFF);
            for (byte[] chunk : chunks) parser.appendData(chunk);
            assertArrayEquals(length + " bytes", frame, frames.poll(5, TimeUnit.SECONDS));
        }
        parser.destroy();
        // Nothing may remain after destroy, which shows that each input frame gave exactly one
        // packet.
        assertEquals(Arrays.asList(), Arrays.asList(frames.toArray()));
    }

    @Test
    public void customDataOutOfTheTwoByteLengthLayoutSendsItsValue() {
        // a write of 200 bytes to write id 12: "DQ" 0x0027, length 0x80 203, payload 1 12 200 value
        byte[] value = new byte[200];
        for (int i = 0; i < value.length; i++) value[i] = (byte) (i * 3);
        // The packet is six header bytes, three payload head bytes, the 200-byte value and one
        // trailing byte left at zero.
        byte[] packet = new byte[6 + 3 + value.length + 1];
        byte[] head = {0x44, 0x51, 0, 0x27, (byte) 0x80, (byte) 203, 1, 12, (byte) 200};
        System.arraycopy(head, 0, packet, 0, head.length);
        System.arraycopy(value, 0, packet, head.length, value.length);
        assertTrue(CoboParser.isCustomDataOut(packet));
        // The first element is only the 200 value bytes, without the heads or the trailing byte.
        assertArrayEquals(value, CoboParser.createPacketForCustomDataOut(packet).get(0));
    }
}
