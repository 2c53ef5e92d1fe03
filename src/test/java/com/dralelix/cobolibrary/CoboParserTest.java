package com.dralelix.cobolibrary;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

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
        for (int length : new int[]{20, 127, 254, 300}) {
            byte[] frame = new byte[length];
            for (int i = 0; i < length; i++) frame[i] = (byte) (i * 7 + length);
            Vector<byte[]> chunks = CoboParser.createPacketForData(frame);
            assertEquals(length + " bytes", (length + 126) / 127, chunks.size());
            int header = chunks.get(0)[0] & 0xFF;
            assertEquals(length <= 127 ? 0xC0 : 0xC1, header);
            if (chunks.size() > 1) assertEquals(0xE0 | (chunks.size() - 2), chunks.lastElement()[0] & 0xFF);
            for (byte[] chunk : chunks) parser.appendData(chunk);
            assertArrayEquals(length + " bytes", frame, frames.poll(5, TimeUnit.SECONDS));
        }
        parser.destroy();
        assertEquals(Arrays.asList(), Arrays.asList(frames.toArray()));
    }
}
