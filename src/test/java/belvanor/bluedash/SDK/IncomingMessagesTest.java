/*
 * Feeds hand-built byte frames to the static IncomingMessages parser and checks each of its
 * queues: decoded CAN signals, OBD records, K-line RLI and fault-code records, and digital and
 * analog readings. Before every test a small DBC text is loaded, so the decoder knows messages 100
 * to 102, and every queue is drained, so a test sees only its own frames. A frame starts with 0xA5
 * and a one-byte payload length. The payload is a CAN section tagged 0x20, then five sections that
 * are each a length byte followed by that many bytes. Other tests call the CAN decoder, the OBD
 * tables and the hex helpers directly.
 */
package belvanor.bluedash.SDK;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.security.InvalidParameterException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import pak.PMPiaggio.R;

/** Rules under the BlueDash job: data frame sections, CAN signal decoding, hex helpers. */
@RunWith(RobolectricTestRunner.class)
public class IncomingMessagesTest {

    /**
     * Message 100 has one signal for each decode path: a1 is little-endian with factor 0.5 and
     * offset -10, a2 is signed, and a3 is big-endian. Start bit 39 of a3 is the top bit of byte 4,
     * so a3 takes bytes 4 and 5. Message 101 carries no data and 102 carries two bytes, so one
     * frame can mix data lengths of 8, 0 and 2.
     */
    private static final String DBC = "BO_ 100 A: 8 X\n"
            + " SG_ a1 : 4|12@1+ (0.5,-10) [0|0] \"\" X\n"
            + " SG_ a2 : 16|8@1- (1,0) [0|0] \"\" X\n"
            + " SG_ a3 : 39|16@0+ (0.1,0) [0|0] \"\" X\n"
            + "BO_ 101 B: 0 X\n"
            + "BO_ 102 C: 2 X\n"
            + " SG_ c1 : 0|16@1+ (1,0) [0|0] \"\" X\n";
    private static final int[] A_DATA = {0x3C, 0x12, 0xF6, 0x00, 0x01, 0x2C, 0x00, 0x00};

    /**
     * The DBC reader and the IncomingMessages queues are static and outlive a test, so each run
     * reloads and selects the rules DBC and empties every queue.
     */
    @Before
    public void selectRulesDbc() throws Exception {
        CANEntities.canDbReader.read("rules", new ByteArrayInputStream(DBC.getBytes("UTF-8")));
        CANEntities.CanDatabase db = CANEntities.canDbReader.getDatabase();
        db.selectDbc("rules");
        // The selection is cleared before every rules signal is selected, so only a1, a2, a3 and
        // c1 are decoded.
        db.clearSignalSelection();
        for (String s : db.getDbcSignalsName("rules")) db.getSelectedDbc().selectSignal(s);
        while (IncomingMessages.isCanDataPresent()) IncomingMessages.getCanData();
        while (IncomingMessages.isObdDataPresent()) IncomingMessages.getObdData();
        while (IncomingMessages.isKRLIDataPresent()) IncomingMessages.getKRLIData();
        while (IncomingMessages.isKDTCDataPresent()) IncomingMessages.getKDTCData();
        while (IncomingMessages.isDigitalDataPresent()) IncomingMessages.getDigitalData();
        while (IncomingMessages.isAnalogicDataPresent()) IncomingMessages.getAnalogicData();
    }

    private static void put(ByteArrayOutputStream o, int... bytes) {
        for (int b : bytes) o.write(b);
    }

    /**
     * The identifier is written as three zero bytes and then one byte, because write(int) keeps
     * only the low eight bits, so ids must stay below 256. For message 102 the output is
     * 0,0,0,102,2,0x34,0x12.
     */
    private static void canMessage(ByteArrayOutputStream o, int id, int... data) {
        put(o, 0, 0, 0, id, data.length);
        put(o, data);
    }

    /**
     * Both the CAN section length and the payload length are single bytes, so each must stay under
     * 256. The three-message frame has a 25-byte CAN section and a 62-byte payload.
     */
    private static byte[] frame(ByteArrayOutputStream can) {
        ByteArrayOutputStream p = new ByteArrayOutputStream();
        put(p, 0x20, can.size());
        p.write(can.toByteArray(), 0, can.size());
        // After the length byte come mode 1, pid 0x0C, ecu 0x10, value length 2 and the value
        // 0x1AF8, then four zero bytes that yield no record.
        put(p, 10, 0x01, 0x0C, 0x10, 2, 0x1A, 0xF8, 0, 0, 0, 0);         // OBD: rpm, then an all-zero message
        put(p, 5, 0x21, 0x30, 2, 0x12, 0x34);                          // K-line RLI 0x30
        // The first two bytes of each three-byte record hold the code in the standard two-byte
        // form, whose top two bits pick the letter: 0x01 0x23 gives P0123 and 0x5A 0x05 gives
        // C1A05.
        put(p, 6, 0x01, 0x23, 0x60, 0x5A, 0x05, 0x20);                 // fault codes
        put(p, 1, 1);                                                  // digital: arrows
        // The raw values are big-endian pairs: 0x0E38 = 3640 reads as 1.0 V of battery, 0x2400 =
        // 9216 as fuel level and 0x07D0 = 2000 as wheel speed.
        put(p, 8, 0x0E, 0x38, 0x24, 0x00, 0x07, 0xD0, 0, 0);           // analog
        ByteArrayOutputStream f = new ByteArrayOutputStream();
        put(f, 0xA5, p.size());
        f.write(p.toByteArray(), 0, p.size());
        return f.toByteArray();
    }

    /**
     * Reading the names also empties the CAN queue. Each item is one decoded signal, so three
     * messages can give four names.
     */
    private static List<String> canNames() {
        List<String> names = new ArrayList<>();
        while (IncomingMessages.isCanDataPresent()) names.add(IncomingMessages.getCanData().getName());
        return names;
    }

    @Test
    public void dataFrameIsParsedSectionBySection() {
        IncomingMessages.parse(new byte[]{0, 5, 0x20, 0, 0, 0, 0});    // padding
        assertFalse(IncomingMessages.isCanDataPresent() || IncomingMessages.isAnalogicDataPresent());

        ByteArrayOutputStream one = new ByteArrayOutputStream();
        canMessage(one, 100, A_DATA);
        IncomingMessages.parse(frame(one));
        assertEquals(List.of("a1", "a2", "a3"), canNames());

        // More messages than the packet before, of mixed lengths: every one is read
        ByteArrayOutputStream three = new ByteArrayOutputStream();
        canMessage(three, 100, A_DATA);
        canMessage(three, 101);
        canMessage(three, 102, 0x34, 0x12);
        IncomingMessages.parse(frame(three));
        assertEquals(List.of("a1", "a2", "a3", "c1"), canNames());

        OBDEntities.OBDData obd = IncomingMessages.getObdData();
        assertEquals(1, obd.getMode());
        assertEquals(12, obd.getPid());
        assertEquals(16, obd.getEcu());
        assertArrayEquals(new byte[]{0x1A, (byte) 0xF8}, obd.getValue());
        // PID 0x0C follows the standard (A*256+B)/4 rule: 0x1AF8 = 6904, and 6904 / 4 = 1726.
        assertEquals(1726.0, OBDEntities.OBDdb.getPhysicalValue(1, 12, 2, obd.getValue()), 0);
        assertEquals(2, countObd());                                    // one per frame, zeros skipped

        KLineEntities.KRLIData krli = IncomingMessages.getKRLIData();
        assertEquals(0x30, krli.getRli());
        assertArrayEquals(new byte[]{0x12, 0x34}, krli.getValue());

        KLineEntities.KDtcdData dtc = IncomingMessages.getKDTCData();
        assertEquals("P0123", dtc.getDtcValueAsString());
        assertEquals(3, dtc.getStatusValue());
        dtc = IncomingMessages.getKDTCData();
        assertEquals("C1A05", dtc.getDtcValueAsString());
        assertEquals(1, dtc.getStatusValue());

        assertEquals(1, IncomingMessages.getDigitalData().getArrows());
        KLineEntities.AnalogData analog = IncomingMessages.getAnalogicData();
        assertEquals(1.0, analog.getVbattValue(), 0);
        assertEquals(9216.0, analog.getFuelLevelValue(), 0);
        assertEquals(2000.0, analog.getWheelsSpeedValue(), 0);
    }

    /**
     * The count starts at 1 for the record already taken, so a result of 2 means one record per
     * frame.
     */
    private static int countObd() {
        int n = 1;
        while (IncomingMessages.isObdDataPresent()) { IncomingMessages.getObdData(); n++; }
        return n;
    }

    @Test
    public void batteryAndOxygenSensorKeepTheirFraction() {
        ByteArrayOutputStream one = new ByteArrayOutputStream();
        canMessage(one, 100, A_DATA);
        byte[] f = frame(one);
        // The frame ends with the eight analog bytes, so these two offsets overwrite the battery
        // value.
        f[f.length - 8] = (byte) 0xB1;                                 // 45500 = 12.5 V * 3640
        f[f.length - 7] = (byte) 0xBC;
        IncomingMessages.parse(f);
        assertEquals(12.5, IncomingMessages.getAnalogicData().getVbattValue(), 0);
        // O2 sensor pid 0x14: A/200 V
        assertEquals(0.7, OBDEntities.OBDdb.getPhysicalValue(1, 20, 2, new byte[]{(byte) 0x8C, (byte) 0x80}), 1e-9);
    }

    @Test
    public void availablePidsAreFoundByModeNumber() throws Exception {
        DataManager.getInstance(RuntimeEnvironment.getApplication(), R.raw.class.getFields());
        // In the standard supported-PID bitmap the top bit of the first byte stands for PID 1.
        // Here 0x10 in the second byte is the twelfth bit from the top, which is PID 0x0C.
        OBDEntities.OBDdb.get().setPIDResponse(new byte[]{0x00, 0x10, 0x00, 0x00}, 0);  // pid 0x0c
        // PIDs come back as lowercase hex strings without padding, so PID 12 is "c".
        assertTrue(Arrays.asList(OBDEntities.OBDdb.get().getAvailablePIDSForMode(1)).contains("c"));
    }

    @Test
    public void signalValuesFollowBitPositionsFactorAndOffset() {
        // The buffer has the layout canMessage writes: the identifier in bytes 0 to 3, the length
        // in byte 4 and the data from byte 5 on.
        byte[] msg = new byte[13];
        msg[3] = 100;
        msg[4] = 8;
        for (int i = 0; i < 8; i++) msg[5 + i] = (byte) A_DATA[i];
        CANEntities.InputCanMessage in = new CANEntities.InputCanMessage(msg, 13);
        assertEquals(100, in.id);
        List<Double> values = new ArrayList<>();
        for (CANEntities.CANSignal s : in.signalsToRead) values.add(in.computeSignalValue(s));
        // a1: bits 4..15 = 0x123 -> 291 * 0.5 - 10; a2: signed 0xF6; a3: big-endian 0x012C * 0.1
        assertEquals(List.of(135.5, -10.0, 30.0), values);

        // A message shorter than its DBC: the signals past its data are not read
        byte[] shortMsg = {0, 0, 0, 100, 1, 0x3C};
        // Only one data byte exists, but a1 needs bits 4 to 15, so InvalidParameterException is
        // expected. The AssertionError fires only if the call returns.
        CANEntities.InputCanMessage cut = new CANEntities.InputCanMessage(shortMsg, 6);
        try {
            cut.computeSignalValue(cut.signalsToRead.get(0));
            throw new AssertionError("read past the data");
        } catch (InvalidParameterException expected) {
        }
    }

    @Test
    public void hexHelpersOnEdgeValues() {
        assertEquals(-1, HexUtilities.toShort(new byte[]{(byte) 0xFF, (byte) 0xFF}));
        assertEquals(0x0123, HexUtilities.toShort(new byte[]{0x01, 0x23}));
        assertEquals(65535.0, HexUtilities.toDouble(new byte[]{(byte) 0xFF, (byte) 0xFF}), 0);
        assertEquals(Integer.MIN_VALUE, HexUtilities.byteArrayToInt(new byte[]{(byte) 0x80, 0, 0, 0}));
        assertEquals(0xBE1FA813, HexUtilities.byteArrayToInt(new byte[]{(byte) 0xBE, 0x1F, (byte) 0xA8, 0x13}));
        // A 0x prefix is dropped, case is ignored and an odd-length string gets a leading zero, so
        // "abc" reads as 0abc.
        assertArrayEquals(new byte[]{0x0C}, HexUtilities.hexStringToByteArray("0x0c"));
        assertArrayEquals(new byte[]{0x0A, (byte) 0xBC}, HexUtilities.hexStringToByteArray("abc"));
        assertArrayEquals(new byte[]{(byte) 0xFF, 0x00}, HexUtilities.hexStringToByteArray("FF00"));
        assertEquals("0xFF", HexUtilities.getHexString((byte) 0xFF));
        assertEquals("1A F8", HexUtilities.asHex(new byte[]{0x1A, (byte) 0xF8}));
        assertEquals("", HexUtilities.asHex(new byte[0]));
    }
}
