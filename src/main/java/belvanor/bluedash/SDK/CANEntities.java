package belvanor.bluedash.SDK;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.security.InvalidParameterException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * CAN databases read from Vector DBC text, the selection of signals to read and the
 * decoding of received CAN messages.
 */
public class CANEntities {

	/**
	 * Reader of the DBC files; its database holds every DBC read and the selection
	 */
	public static CanDbReader canDbReader = new CanDbReader();

	public static class CanDbReader {

		private static final Pattern BO = Pattern.compile("^BO_\\s+(\\d+)\\s+(\\w+)\\s*:\\s*(\\d+)");
		private static final Pattern SG = Pattern.compile(
				"^SG_\\s+(\\w+)\\s*(?:\\w+\\s*)?:\\s*(\\d+)\\|(\\d+)@([01])([+-])\\s*\\(([^,]+),([^)]+)\\)");

		private final CanDatabase database = new CanDatabase();

		public CanDatabase getDatabase()
		{
			return database;
		}

		/**
		 * Reads a DBC: the BO_ lines and their SG_ lines; other lines are skipped
		 * @param name The name the DBC is kept under
		 * @return The DBC read, or null if the text holds no message
		 */
		CANdb read(String name, InputStream in) throws IOException
		{
			CANdb db = new CANdb(name);
			CANMessage current = null;
			BufferedReader reader = new BufferedReader(new InputStreamReader(in, "UTF-8"));
			String line;
			while ((line = reader.readLine()) != null) {
				line = line.trim();
				Matcher bo = BO.matcher(line);
				Matcher sg = SG.matcher(line);
				if (bo.find()) {
					// Extended ids carry bit 31 in the DBC
					current = new CANMessage((int) (Long.parseLong(bo.group(1)) & 0x1FFFFFFF), bo.group(2), Integer.parseInt(bo.group(3)));
					db.messages.add(current);
				} else if (sg.find() && current != null) {
					current.signals.add(new CANSignal(sg.group(1),
							Integer.parseInt(sg.group(2)),
							Integer.parseInt(sg.group(3)),
							sg.group(4).equals("1"),
							sg.group(5).equals("-"),
							Double.parseDouble(sg.group(6).trim()),
							Double.parseDouble(sg.group(7).trim())));
				}
			}
			if (db.messages.isEmpty())
				return null;
			database.dbcs.put(name, db);
			return db;
		}
	}

	/**
	 * Every DBC read, by name, and the selected one
	 */
	public static class CanDatabase {

		private final Map<String, CANdb> dbcs = new LinkedHashMap<String, CANdb>();
		private CANdb selected = null;

		/**
		 * @return The selected DBC, null before any selection
		 */
		public CANdb getSelectedDbc()
		{
			return selected;
		}

		/**
		 * @return The names of all signals of a DBC, none for an unknown name
		 */
		public String[] getDbcSignalsName(String dbcName)
		{
			List<String> names = new ArrayList<String>();
			CANdb db = dbcs.get(dbcName);
			if (db != null)
				for (CANMessage m : db.messages)
					for (CANSignal s : m.signals)
						names.add(s.getName());
			return names.toArray(new String[0]);
		}

		String[] getDbcNames()
		{
			return dbcs.keySet().toArray(new String[0]);
		}

		void selectDbc(String dbcName)
		{
			selected = dbcs.get(dbcName);
		}

		void clearSignalSelection()
		{
			for (CANdb db : dbcs.values())
				db.selectedSignals.clear();
		}
	}

	static class CANdb {

		final String name;
		final List<CANMessage> messages = new ArrayList<CANMessage>();
		final List<CANSignal> selectedSignals = new ArrayList<CANSignal>();

		CANdb(String name)
		{
			this.name = name;
		}

		/**
		 * Selects every signal of this name
		 * @return False if the DBC has no such signal
		 */
		boolean selectSignal(String signalName)
		{
			boolean found = false;
			for (CANMessage m : messages)
				for (CANSignal s : m.signals)
					if (s.getName().equals(signalName)) {
						if (!selectedSignals.contains(s))
							selectedSignals.add(s);
						found = true;
					}
			return found;
		}

		/**
		 * @return The ids of the messages holding a selected signal, in DBC order
		 */
		List<Integer> getSelectedMessageIds()
		{
			List<Integer> ids = new ArrayList<Integer>();
			for (CANMessage m : messages)
				for (CANSignal s : m.signals)
					if (selectedSignals.contains(s) && !ids.contains(m.id))
						ids.add(m.id);
			return ids;
		}

		/**
		 * @return The selected signals of the message with this id
		 */
		List<CANSignal> getSelectedSignals(int id)
		{
			List<CANSignal> list = new ArrayList<CANSignal>();
			for (CANMessage m : messages)
				if (m.id == id)
					for (CANSignal s : m.signals)
						if (selectedSignals.contains(s))
							list.add(s);
			return list;
		}
	}

	static class CANMessage {

		final int id;
		final String name;
		final int dlc;
		final List<CANSignal> signals = new ArrayList<CANSignal>();

		CANMessage(int id, String name, int dlc)
		{
			this.id = id;
			this.name = name;
			this.dlc = dlc;
		}
	}

	static class CANSignal {

		private final String name;
		final int startBit;
		final int length;
		final boolean intel;		//@1: little-endian; @0: big-endian (Motorola)
		final boolean signed;
		final double factor;
		final double offset;

		CANSignal(String name, int startBit, int length, boolean intel, boolean signed, double factor, double offset)
		{
			this.name = name;
			this.startBit = startBit;
			this.length = length;
			this.intel = intel;
			this.signed = signed;
			this.factor = factor;
			this.offset = offset;
		}

		String getName()
		{
			return name;
		}
	}

	/**
	 * A received CAN message: [id: 4 bytes, big-endian][DLC][DLC data bytes]
	 */
	static class InputCanMessage {

		final int id;
		final byte[] data;
		/**
		 * The selected signals of this message in the selected DBC
		 */
		final List<CANSignal> signalsToRead;

		InputCanMessage(byte[] message, int length)
		{
			if (length < ProtocolUtils.DLC_POS + 1 || message.length < length)
				throw new InvalidParameterException("CAN message too short");
			id = ((message[0] & 0xFF) << 24) | ((message[1] & 0xFF) << 16) | ((message[2] & 0xFF) << 8) | (message[3] & 0xFF);
			int dlc = message[ProtocolUtils.DLC_POS];
			if (dlc < 0 || ProtocolUtils.DLC_POS + 1 + dlc > length)
				throw new InvalidParameterException("CAN message shorter than its DLC");
			data = new byte[dlc];
			System.arraycopy(message, ProtocolUtils.DLC_POS + 1, data, 0, dlc);

			CANdb db = canDbReader.getDatabase().getSelectedDbc();
			signalsToRead = db == null ? new ArrayList<CANSignal>() : db.getSelectedSignals(id);
		}

		/**
		 * Physical value of a signal: raw * factor + offset
		 * @throws InvalidParameterException if the signal lies past the received bytes
		 */
		double computeSignalValue(CANSignal signal)
		{
			long raw = 0;
			if (signal.intel) {
				// Bit n is bit n%8 of byte n/8; the start bit is the least significant one
				for (int i = signal.length - 1; i >= 0; i--)
					raw = (raw << 1) | bit(signal.startBit + i);
			} else {
				// The start bit is the most significant one; bits run down inside a byte, then
				// on to the most significant bit of the next byte
				int pos = signal.startBit;
				for (int i = 0; i < signal.length; i++) {
					raw = (raw << 1) | bit(pos);
					pos = (pos % 8 == 0) ? pos + 15 : pos - 1;
				}
			}
			if (signal.signed && signal.length < 64 && ((raw >> (signal.length - 1)) & 1) == 1)
				raw -= (1L << signal.length);
			return raw * signal.factor + signal.offset;
		}

		private int bit(int n)
		{
			if (n / 8 >= data.length)
				throw new InvalidParameterException("Signal past the CAN data");
			return (data[n / 8] >> (n % 8)) & 1;
		}
	}

	/**
	 * A received signal value
	 */
	public static class CANData {

		private final String name;
		private final double value;
		private final long timestamp;

		public CANData(String name, double value, long timestamp)
		{
			this.name = name;
			this.value = value;
			this.timestamp = timestamp;
		}

		public String getName()
		{
			return name;
		}

		public double getValue()
		{
			return value;
		}

		public long getTimestamp()
		{
			return timestamp;
		}
	}
}
