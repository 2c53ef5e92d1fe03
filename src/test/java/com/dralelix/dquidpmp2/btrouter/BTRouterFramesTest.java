/*
 * Tests BT-router framing. BTRouterParser must rebuild replies and events from bytes cut at
 * arbitrary points, BTRouterCommand must build packets, and the reply and event factories must
 * read their fields. A full block here is eight bytes after a one-byte stream type. A multi frame
 * opens with a block headed 0x80, or 0xC0 when the 0x40 reply bit is set, which holds the data
 * length, the 16-bit id and four data bytes. Each following block, headed 0xA1, 0xA2 and so on,
 * adds seven data bytes. The dispatcher test checks that a reply arriving after its command timed
 * out is not matched to the next command.
 */
package com.dralelix.dquidpmp2.btrouter;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.dralelix.dquidpmp2.btrouter.command.BTRouterCommand;
import com.dralelix.dquidpmp2.btrouter.command.BTRouterCommandDispatcher;
import com.dralelix.dquidpmp2.btrouter.commandreply.BTRouterCommandReply;
import com.dralelix.dquidpmp2.btrouter.commandreply.GetDevicesListReply;
import com.dralelix.dquidpmp2.btrouter.commandreply.ReadAssociatedDeviceTableRowReply;
import com.dralelix.dquidpmp2.btrouter.commandreply.ReadSwVersionReply;
import com.dralelix.dquidpmp2.btrouter.event.BTRouterEvent;
import com.dralelix.dquidpmp2.btrouter.event.BluetoothStatus;
import com.dralelix.dquidpmp2.btrouter.event.DeviceConnected;
import com.dralelix.dquidpmp2.btrouter.event.InquiryEntry;
import com.dralelix.dquidpmp2.interfaces.BTRouterCommandDispatcherListener;
import com.dralelix.dquidpmp2.interfaces.BTRouterParserListener;
import com.dralelix.sdk.core.DQData;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/** BT-router frames: splitting and reassembly, and what replies and events read from them. */
@RunWith(RobolectricTestRunner.class)
public class BTRouterFramesTest {

    /**
     * Strings go in as their default-charset bytes and Integers as their low byte, so 0xFF becomes
     * the single byte -1.
     */
    private static byte[] bytes(Object... parts) {
        List<Byte> out = new ArrayList<>();
        for (Object p : parts) {
            if (p instanceof String) for (byte b : ((String) p).getBytes()) out.add(b);
            else out.add((byte) (int) (Integer) p);
        }
        byte[] a = new byte[out.size()];
        for (int i = 0; i < a.length; i++) a[i] = out.get(i);
        return a;
    }

    /** A parser that queues each reply and event it rebuilds */
    private static BTRouterParser parser(BlockingQueue<Object> received) {
        return new BTRouterParser(new BTRouterParserListener() {
            @Override public boolean onCommandReplyReceived(BTRouterCommandReply reply) { return received.add(reply); }
            @Override public boolean onEventReceived(BTRouterEvent event) { return received.add(event); }
        });
    }

    @Test
    public void parserRebuildsSplitSingleAndMultiFramesAndSkipsStrayBlocks() throws Exception {
        BlockingQueue<Object> received = new LinkedBlockingQueue<>();
        BTRouterParser parser = parser(received);
        // sw version reply "1.0", a single frame in three reads
        byte[] version = bytes(1, 0x45, 0xFF, 0x06, 0, "1.0", 0);
        // a stray consecutive block, then BluetoothStatus(mode 1)
        byte[] strayThenStatus = bytes(1, 0xA1, 0x33, 0x44, 0x55, 0x66, 0x77, 0x88, 2, 1, 0, 0, 1, 0, 0, 0, 0);
        // devices list {3: Helmet, 5: Phone X}: a multi frame of 19 data bytes (result first)
        byte[] list = bytes(1, 0xC0, 19, 0xFE, 0x0A, 0, 2, 3, "H", 0xA1, "elmet", 0, 5, 0xA2, "Phone X",
                0xA3, 0, 0, 0, 0, 0, 0, 0);
        // The version frame arrives in reads of 4, 3 and 2 bytes, all cutting inside its one
        // block.
        parser.appendData(Arrays.copyOfRange(version, 0, 4));
        parser.appendData(Arrays.copyOfRange(version, 4, 7));
        parser.appendData(Arrays.copyOfRange(version, 7, 9));
        // The BluetoothStatus after the stray block must still come out, so the stray bytes must
        // not take the event with them.
        parser.appendData(strayThenStatus);
        // The 33-byte list is cut at 5 and 25, inside the first and third blocks. Its 19 data
        // bytes fill 4 in the first block, 7 each in 0xA1 and 0xA2, and 1 in 0xA3, which is padded
        // with zeros.
        parser.appendData(Arrays.copyOfRange(list, 0, 5));
        parser.appendData(Arrays.copyOfRange(list, 5, 25));
        parser.appendData(Arrays.copyOfRange(list, 25, list.length));

        Map<Class<?>, Object> byType = new HashMap<>();
        // Exactly three items are taken and keyed by class, so the checks below do not depend on
        // arrival order.
        for (int i = 0; i < 3; i++) {
            Object item = received.poll(5, TimeUnit.SECONDS);
            assertNotNull("frame " + i, item);
            byType.put(item.getClass(), item);
        }
        parser.destroy();
        assertEquals("1.0", ((ReadSwVersionReply) byType.get(ReadSwVersionReply.class)).getApplicationSwVersion());
        assertEquals(1, ((BluetoothStatus) byType.get(BluetoothStatus.class)).getMode());
        GetDevicesListReply devices = (GetDevicesListReply) byType.get(GetDevicesListReply.class);
        assertTrue("result byte of a multi frame", devices.isResultOk());
        Map<Integer, String> expected = new HashMap<>();
        expected.put(3, "Helmet");
        expected.put(5, "Phone X");
        assertEquals(expected, devices.getDevices());
    }

    @Test
    public void aListLongerThan255BytesComesWholeAndALateReplyAnswersNoLaterCommand() throws Exception {
        BlockingQueue<Object> received = new LinkedBlockingQueue<>();
        BTRouterParser parser = parser(received);
        // devices list of 100 named devices (2392 data bytes), framed as commands are, reply bit set
        Map<Integer, String> expected = new HashMap<>();
        // Each row is its number, the name and a zero: 2 + 10 × 23 + 90 × 24 = 2392 bytes, more
        // than a one-byte length can count.
        java.io.ByteArrayOutputStream data = new java.io.ByteArrayOutputStream();
        data.write(0);
        data.write(100);
        for (int row = 0; row < 100; row++) {
            expected.put(row, "Device named number " + row);
            data.write(row);
            data.write(expected.get(row).getBytes(), 0, expected.get(row).length());
            data.write(0);
        }
        byte[] frame = new BTRouterCommand(0xFE0A, data.toByteArray()).getPacket();
        // Byte 0 is the type byte, so this sets the reply bit in the first block's header and
        // turns the command packet into a reply.
        frame[1] |= 0x40;
        parser.appendData(Arrays.copyOfRange(frame, 0, 1000));
        parser.appendData(Arrays.copyOfRange(frame, 1000, frame.length));
        GetDevicesListReply list = (GetDevicesListReply) received.poll(5, TimeUnit.SECONDS);
        parser.destroy();
        assertEquals(expected, list.getDevices());

        BlockingQueue<Integer> timedOut = new LinkedBlockingQueue<>();
        // The listener records the id of every command whose reply did not arrive within the 200
        // given to the dispatcher.
        BTRouterCommandDispatcher dispatcher = new BTRouterCommandDispatcher(new BTRouterCommandDispatcherListener() {
            @Override public void onCommandDispatcherNeedsToSendDQDataToUnit(DQData packet) { }
            @Override public void onTimeoutFiredForCommand(BTRouterCommand command) { timedOut.add(command.getCommandId()); }
        }, 200);
        dispatcher.sendCommandToBTRouter(0xFF06);
        // No reply is sent, so 0xFF06 is expected to time out.
        assertEquals(Integer.valueOf(0xFF06), timedOut.poll(5, TimeUnit.SECONDS));
        // its reply comes too late: the next command still waits for its own
        dispatcher.receivedCommandReply(BTRouterCommandReply.createReplyFromPacket(bytes(0x41, 0xFF, 0x06, 0, 0, 0, 0, 0)));
        dispatcher.sendCommandToBTRouter(0xFE0A, Arrays.asList(1));
        assertEquals(Integer.valueOf(0xFE0A), timedOut.poll(5, TimeUnit.SECONDS));
    }

    @Test
    public void repliesAndEventsReadTheirFieldsAndCommandsFrameTheirArguments() {
        // packets without their type byte, as the parser hands them on
        ReadAssociatedDeviceTableRowReply row = (ReadAssociatedDeviceTableRowReply) BTRouterCommandReply
                .createReplyFromPacket(bytes(0xC0, 15, 0xFE, 0x04, 0, 1, 1, 2, 0xA1, 8, 0, "Inter", 0xA2, "com", 0, 0, 0, 0));
        // The fifteen data bytes start with result 0 and row 1. The name begins in the 0xA1 block
        // and ends in the 0xA2 block, so it must be joined across blocks.
        assertEquals(1, row.getTableRow());
        assertEquals("Intercom", row.getFriendlyName());
        // A result byte of 1 makes isResultOk false, while result 0 in the other replies reads as
        // OK.
        assertFalse(BTRouterCommandReply.createReplyFromPacket(bytes(0x41, 0xFE, 0x06, 1, 0, 0, 0, 0)).isResultOk());
        // An unknown command id 0x1234 gives null.
        assertNull(BTRouterCommandReply.createReplyFromPacket(bytes(0x41, 0x12, 0x34, 0, 0, 0, 0, 0)));

        InquiryEntry entry = (InquiryEntry) BTRouterEvent.createEventFromPacket(
                bytes(0x80, 17, 0x7E, 0x00, 1, 0x22, 0x33, 0x44, 0xA1, 0x55, 0x66, 0x02, "Navi", 0xA2, "gator", 0, 0));
        // The entry's name also spans the 0xA1 and 0xA2 blocks.
        assertEquals(1, entry.getEntryNumber());
        assertEquals("Navigator", entry.getFriendlyName());
        assertEquals(2, ((DeviceConnected) BTRouterEvent.createEventFromPacket(bytes(1, 0x7E, 0x02, 2, 0, 0, 0, 0))).getTableRow());
        // A packet shorter than a full block gives null, and so does the unknown event id on the
        // next line.
        assertNull(BTRouterEvent.createEventFromPacket(bytes(1, 0x7E, 0x02, 2)));
        assertNull(BTRouterEvent.createEventFromPacket(bytes(1, 0x12, 0x34, 0, 0, 0, 0, 0)));

        // A single frame is type byte 1, header 1, the id, the one argument, and zero padding up
        // to eight bytes.
        assertArrayEquals(bytes(1, 1, 0xFE, 0x0A, 1, 0, 0, 0, 0), new BTRouterCommand(0xFE0A, Arrays.asList(1)).getPacket());
        // "MY-ROUTER\0" is 10 bytes. Four go into the first block after length 10 and the id, six
        // go into the 0xA1 block, and one zero pads that block.
        assertArrayEquals(bytes(1, 0x80, 10, 0xFE, 0x0C, "MY-R", 0xA1, "OUTER", 0, 0),
                new BTRouterCommand(0xFE0C, "MY-ROUTER\0".getBytes()).getPacket());
    }
}
