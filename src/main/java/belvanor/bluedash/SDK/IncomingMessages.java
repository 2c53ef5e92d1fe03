package belvanor.bluedash.SDK;

import android.util.Log;

import java.security.InvalidParameterException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Static parser for incoming packets; all state is class-wide, and the queues below are FIFO,
 * filled by parse() and drained by the public get*Data methods.
 */
public class IncomingMessages extends OutgoingMessages {

	//********************  Attributes  ******************************************
	//Map with the data inserted as <name,object> (i.e. <CAN, object> OR <OBD, object>)
	private static HashMap<String, Object> data = new HashMap<String, Object>();

	//Queue of only-OBDData received
	private static List<OBDEntities.OBDData> obdData = new ArrayList<OBDEntities.OBDData>();

	//Queue of only-canData received
	private static List<CANEntities.CANData> canData = new ArrayList<CANEntities.CANData>();

	//Queue of only-KRliData received
	private static List<KLineEntities.KRLIData> kRliData = new ArrayList<KLineEntities.KRLIData>();

	//Queue of only-KDtcData received
	private static List<KLineEntities.KDtcdData> kdtcData = new ArrayList<KLineEntities.KDtcdData>();

	//Queue of only-AnalogicData received
	private static List<KLineEntities.AnalogData> analogData = new ArrayList<KLineEntities.AnalogData>();

	//Queue of only-DigitalData received
	private static List<KLineEntities.DigitalData> digitalData = new ArrayList<KLineEntities.DigitalData>();

	//Incoming can payload size
	private static int canPayloadLength = 0;

	//Incoming obd payload size
	private static int obdPayloadLength = 0;

	//Incoming KRli payload size
	private static int krliPayloadLength = 0;

	//Incoming KDtc payload size
	private static int kdtcPayloadLength = 0;
	
	//Incoming Analogic payload size
	private static int analogicPayloadLength = 0;
	
	//Incoming Digital payload size
	private static int digitalPayloadLength = 0;

	//Incoming data (payload) byte array
	private static ByteArray belvanorPacket = null;

	//Incoming CAN payload bytearray
	private static ByteArray canPayload = null;
	
	//Incoming OBD payload bytearray
	private static ByteArray OBDPayload = null;

	//Incoming KRLI payload bytearray
	private static ByteArray KRLIPayload = null;

	//Incoming KDTC payload bytearray
	private static ByteArray KDTCPayload = null;
	
	//Incoming ANALOGIC payload bytearray
	private static ByteArray ANALOGICPayload = null;
	
	//Incoming Digital payload bytearray
	private static ByteArray DIGITALPayload = null;

	/**
	 * Selected database
	 */
	static CANEntities.CANdb selectedDB = CANEntities.canDbReader.getDatabase().getSelectedDbc();

	//Number of CAN-Messages present in the actual transmission
	private static int messageQty = 0; 

	/**
	 * Clears the incoming data map
	 */
	public static void clearData(){
		data.clear();
	}

	/**
	 * Gets the data from the incoming data map, given the CAN message's name
	 * @param name The CAN/OBD message's name
	 * @return The selected CAN/OBD message
	 */
	public static Object getData(String name){
		// Returns null for a name that was never stored or after clearData().
		return data.get(name);
	}

	/**
	 * Returns true if the selected element contained in
	 * the incoming data map is contained in a byte array
	 * @param name Name of the selected element
	 * @return True if it is a byte array
	 */
	static boolean isByteArray(String name)
	{
		// Throws NullPointerException when name is not in the map; the test matches on the class
		// name text, so any class whose name contains "ByteArray" counts.
		String objStr = data.get(name).getClass().toString();
		if (objStr.contains("ByteArray"))
			return true;
		else
			return false;
	}

	static void addAnalogicData(KLineEntities.AnalogData data){
		analogData.add(data);
	}
	
	public static KLineEntities.AnalogData getAnalogicData(){
		// Removes the oldest entry; on an empty queue remove(0) throws IndexOutOfBoundsException,
		// so callers check isAnalogicDataPresent() first. The other get*Data methods follow the
		// same rule.
		return analogData.remove(0);
	}
	
	public static boolean isAnalogicDataPresent() {
		return !analogData.isEmpty();
	}
	
	static void addDigitalData(KLineEntities.DigitalData data){
		digitalData.add(data);
	}
	
	public static KLineEntities.DigitalData getDigitalData(){
		return digitalData.remove(0);
	}
	
	public static boolean isDigitalDataPresent() {
		return !digitalData.isEmpty();
	}

	/**
	 * Adds a received <code>KDTC</code> data to the queue 
	 * @param data The received container
	 */
	static void addKDTCData(KLineEntities.KDtcdData data){
		kdtcData.add(data);
	}

	public static KLineEntities.KDtcdData getKDTCData(){
		return kdtcData.remove(0);
	}

	/**
	 * Checks whether a <code>KDTC</code> data has been received
	 * @return True if there is a received data
	 */
	public static boolean isKDTCDataPresent()
	{
		if (kdtcData.isEmpty())
			return false;
		else
			return true;
	}


	/**
	 * Adds a received <code>KRLI</code> data to the queue 
	 * @param data The received container
	 */
	static void addKRLIData(KLineEntities.KRLIData data){
		kRliData.add(data);
	}

	public static KLineEntities.KRLIData getKRLIData(){
		return kRliData.remove(0);
	}

	/**
	 * Checks whether a <code>KRLI</code> data has been received
	 * @return True if there is a received data
	 */
	public static boolean isKRLIDataPresent()
	{
		if (kRliData.isEmpty())
			return false;
		else
			return true;
	}


	/**
	 * Adds a received <code>OBD</code> data to the queue 
	 * @param data The received container
	 */
	static void addObdData(OBDEntities.OBDData data){
		obdData.add(data);
	}

	public static OBDEntities.OBDData getObdData(){
		return obdData.remove(0);
	}

	/**
	 * Checks whether a <code>OBD</code> data has been received
	 * @return True if there is a received data
	 */
	public static boolean isObdDataPresent()
	{
		if (obdData.isEmpty())
			return false;
		else
			return true;
	}

	/**
	 * Adds a received <code>CAN</code> data to the queue 
	 * @param data The received container
	 */
	static void addCanData(CANEntities.CANData data){
		canData.add(data);
	}

	/**
	 * Gets and removes the oldest queued canData 
	 *  @return the oldest added canData
	 */
	public static CANEntities.CANData getCanData(){
		return canData.remove(0);
	}

	/**
	 * Checks whether a <code>CAN</code> data has been received
	 * @return True if there is a received data
	 */
	public static boolean isCanDataPresent()
	{
		if (canData.isEmpty())
			return false;
		else
			return true;
	}

	/**
	 * Gets a portion of the CAN payload array
	 * @param from The array's element from which the
	 * selection of the array portion begins (included)
	 * @param to The array's element to which the 
	 * selection of the array portion ends (included)
	 * @return The selected array portion 
	 */
	private static byte[] getCanMessageArray(int from, int to)
	{
		// Both ends are inclusive and to must exceed from, so from 3 to 10 gives 8 bytes, and a
		// one-byte range (to == from) throws InvalidParameterException.
		if (to>from)
		{
			byte[] message = new byte[to-from+1];

			// With no CAN payload loaded, a zero-filled array of the requested size is returned
			// instead of throwing.
			if (canPayload != null) {
				int i=0;

				for (int j=from; j<=to; j++)
				{
					message[i] = canPayload.byteAt(j);
					i++;
				}
				return message;
			}
			else {
				return message;
			}

		} else {
			throw new InvalidParameterException ("Parameter end must be greater than parameter start");
		}
	}

	/**
	 * Returns the number of CAN messages present in the incoming data
	 * @return The CAN messages' number
	 */
	private static int getCanMessagesQty()
	{
		int messageQty=0;
		int posCnt = 0; // *** Position counter ***

		// Once messageQty is positive it is returned as is, without counting the current payload
		// again.
		if (IncomingMessages.messageQty>0){
			return IncomingMessages.messageQty;
		}
		else {
			if (canPayloadLength>0) {     //i.e. we have received can messages too
				// Index 4 of the CAN payload holds the DLC of the first message.
				posCnt = 4; 		 //Initializes the DLC pos counter
				if (posCnt >= canPayload.length())
					return messageQty;
				byte CanDlc = canPayload.byteAt(posCnt); //gets the Dlc of the first canMessage
				if (CanDlc < 0)
					return messageQty;

				while (posCnt < canPayloadLength && CanDlc >= 0)
				{
					// Every step uses the current message's DLC, so messages of mixed lengths are
					// counted; e.g. length 26 and DLC 8 step 4, 17, 30 and count 2.
					posCnt = posCnt + 5 + CanDlc; //Sum DLC, DLC number of bytes and next Message-ID
					messageQty++;
					if (posCnt < canPayloadLength)
						CanDlc = canPayload.byteAt(posCnt); //gets the Dlc of the next canMessage
				}
				return messageQty;
			}
			else { // Not even a msg
				return messageQty;
			}
		}
	}

	/**
	 * Gets the CAN data received from ONIX
	 */
	private static void getCanPayload()
	{
		byte[] tmp = belvanorPacket.toByteArray();
		// tmp[0] is the command byte and tmp[1] the CAN section length; as a signed byte, a length
		// above 127 reads negative and is treated as no CAN data.
		canPayloadLength = tmp.length > 1 ? tmp[1] : 0;
		// On an empty or out-of-range CAN section all CAN state is reset, so later offsets start
		// right after the length byte.
		if (canPayloadLength < 0 || canPayloadLength + 2 >= tmp.length)
		{
			canPayloadLength = 0;
			canPayload = new ByteArray(0);
			messageQty = 0;
			return;
		}
		canPayload = new ByteArray(canPayloadLength);
		messageQty = 0; // counted again for every packet

		// The bound is inclusive: indices 2 to canPayloadLength+2 are copied, canPayloadLength+1
		// bytes, and the guard above keeps the last index inside tmp.
		for(int i=2; i<=canPayloadLength+2; i++)
		{
			canPayload.add(tmp[i]);
		}
	}

	private static void parseAnalogicDataMessages(){
		if (BluetoothManager.debug)
			Log.d("MESSAGEPARSER -> PARSEKCDATAMESSAGES()", "PARSEKCDATAMESSAGES()");
		byte[] tmp = belvanorPacket.toByteArray();
		
		//Position of the Analogic payload length, after the CAN, OBD, KRLI, KDTC and Digital sections
		int	posCnt = canPayloadLength + 2 + 1 + obdPayloadLength + 1 + krliPayloadLength + 1 + kdtcPayloadLength + 1 + digitalPayloadLength; 
		// The offset sums the lengths stored by the earlier section parsers, so this must run
		// after parseDigitalDataMessages.
		if (posCnt < 0 || posCnt >= tmp.length)
			return;
		analogicPayloadLength = tmp[posCnt]; 
		posCnt += 1; //Sets the pos cnt at the beginning of Analogic Payload

		// Unlike the other sections, this check lets the analogic payload end on the last byte of
		// the packet.
		if (analogicPayloadLength < 0 || posCnt + analogicPayloadLength > tmp.length) // else, no analogic payload inside
			return;
		else
			ANALOGICPayload = new ByteArray(analogicPayloadLength);
		
		for (int i=0; i<analogicPayloadLength; i++){
			ANALOGICPayload.add(tmp[posCnt + i]);
		}


		// Only an 8-byte payload, four 2-byte values, becomes an AnalogData; other lengths are
		// copied but not queued.
		if (analogicPayloadLength == 8){
			KLineEntities.AnalogData toAdd = new KLineEntities.AnalogData(	ANALOGICPayload.byteAt(0),
					ANALOGICPayload.byteAt(1),
					ANALOGICPayload.byteAt(2),
					ANALOGICPayload.byteAt(3),
					ANALOGICPayload.byteAt(4),
					ANALOGICPayload.byteAt(5),
					ANALOGICPayload.byteAt(6),
					ANALOGICPayload.byteAt(7),
					System.currentTimeMillis());
			addAnalogicData(toAdd);
		}
	}

	private static void parseDigitalDataMessages() {
		byte[] tmp = belvanorPacket.toByteArray();

		//Position of the Digital payload length, after the CAN, OBD, KRLI and KDTC sections
		int	posCnt = canPayloadLength + 2 + 1 + obdPayloadLength + 1 + krliPayloadLength + 1 + kdtcPayloadLength; 
		if (posCnt < 0 || posCnt >= tmp.length)
			return;
		digitalPayloadLength = tmp[posCnt];
		if (BluetoothManager.debug)
			Log.d("AAAAAA", " digitalPayloadLength: " + digitalPayloadLength);
		posCnt += 1; //Sets the pos cnt at the beginning of Digital Payload

		if (digitalPayloadLength < 0 || posCnt + digitalPayloadLength >= tmp.length) // else, no digital payload inside
			return;
		else
			DIGITALPayload = new ByteArray(digitalPayloadLength);
		
		for (int i=0; i<digitalPayloadLength; i++){
			DIGITALPayload.add(tmp[posCnt + i]);
		}
		// Only a 1-byte digital payload is queued; other lengths are copied and dropped.
		if (digitalPayloadLength == 1){
			KLineEntities.DigitalData toAdd = new KLineEntities.DigitalData(	DIGITALPayload.byteAt(0),
													System.currentTimeMillis());
			addDigitalData(toAdd);
		}
	}
	
	private static void parseKDTCMessages()
	{
		if (BluetoothManager.debug)
			Log.d("MESSAGEPARSER -> PARSEKDTCMESSAGES()", "PARSEKDTCMESSAGES()");
		byte[] tmp = belvanorPacket.toByteArray();

		// Each earlier section is a length byte plus its payload; e.g. CAN 10, OBD 6 and KRLI 5
		// put the KDTC length at 10+2+1+6+1+5 = 25.
		int	posCnt = canPayloadLength + 2 + 1 + obdPayloadLength + 1 + krliPayloadLength; //Position of the KDTC payload length
		if (posCnt < 0 || posCnt >= tmp.length)
			return;
		kdtcPayloadLength = tmp[posCnt]; 
		if (BluetoothManager.debug)
			Log.d("AAAAAA", " kdtcPayloadLength: " + kdtcPayloadLength);
		posCnt += 1; //Sets the pos cnt at the beginning of KDTC Payload

		if (kdtcPayloadLength < 0 || posCnt + kdtcPayloadLength >= tmp.length) // else, no kdtc payload inside
			return;
		else
			KDTCPayload = new ByteArray(kdtcPayloadLength);

		for (int i=0; i<kdtcPayloadLength; i++)
		{ 
			KDTCPayload.add(tmp[posCnt+i]);
			if (BluetoothManager.debug)
				Log.d("AAAAAA", " KDTCPayload: " + tmp[posCnt + i]);
		}
		/**
		 * Add all the kdtc data to the queue
		 */
		for (int i=0; i<kdtcPayloadLength;)
		{
			// Records are 3 bytes (code1, code2, status); a trailing 1 or 2 bytes that do not fill
			// a record are ignored.
			if (i + 2 >= kdtcPayloadLength)
				break;
			byte dtc_code1 	= KDTCPayload.byteAt(i); 
			i++; 
			byte dtc_code2	= KDTCPayload.byteAt(i); 
			i++; 
			byte status		= KDTCPayload.byteAt(i); 
			i++; 

			addKDTCData(new KLineEntities.KDtcdData(dtc_code1,
					dtc_code2,
					status,
					System.currentTimeMillis()));
		}

	}

	private static void parseKlineMessages()
	{
		if (BluetoothManager.debug)
			Log.d("MESSAGEPARSER -> PARSEKLINEMESSAGES()", "PARSEKLINEMESSAGES()");
		byte[] tmp = belvanorPacket.toByteArray();

		int	posCnt = canPayloadLength + 2 + 1 + obdPayloadLength; //Position of the KRLI payload length
		if (posCnt < 0 || posCnt >= tmp.length)
			return;
		krliPayloadLength = tmp[posCnt]; 
		if (BluetoothManager.debug)
			Log.d("AAAAAA", " krliPayloadLength: " + krliPayloadLength);
		posCnt += 1; //Sets the pos cnt at the beginning of KRLI Payload

		if (krliPayloadLength < 0 || posCnt + krliPayloadLength >= tmp.length) // else, no krli payload inside
			return;
		else
			KRLIPayload = new ByteArray(krliPayloadLength);

		for (int i=0; i<krliPayloadLength; i++)
		{ 
			KRLIPayload.add(tmp[posCnt+i]);
			if (BluetoothManager.debug)
				Log.d("AAAAAA", " KRLIPayload: " + tmp[posCnt + i]);
		}

		/**
		 * Add all KRLI data to the queue
		 */
		for (int i=0; i<krliPayloadLength;)
		{
			// A record needs at least its 3 header bytes: service, RLI and value length.
			if (i + 2 >= krliPayloadLength)
				break;
			byte diag_srvc  = KRLIPayload.byteAt(i);
			i++;
			byte rli 		= KRLIPayload.byteAt(i);
			i++;
			if (BluetoothManager.debug)
				Log.d("AAAAAA", "rli: " + rli);
			byte plLength 	= KRLIPayload.byteAt(i);
			i++;
			if (BluetoothManager.debug)
				Log.d("AAAAAA", "plLength: " + plLength);
			// A negative length or a value running past the section stops parsing; records already
			// queued stay.
			if (plLength < 0 || i + plLength > krliPayloadLength)
				break;
			byte[] value	= new byte[plLength];
			for (int j=0; j<plLength; j++){
				if (BluetoothManager.debug)
					Log.d("AAAAAA", "i: " + j + " - cursor: " + i);
				value[j] = KRLIPayload.byteAt(i);
				i++;
			}

			addKRLIData(new KLineEntities.KRLIData(diag_srvc,
					rli,
					value,
					System.currentTimeMillis()));
		}
	}

	/**
	 * Gets the OBD data received from ONIX
	 */
	private static void parseOBDMessages()
	{
		if (BluetoothManager.debug)
			Log.d("MESSAGEPARSER -> PARSEODBMESSAGES()", "PARSEODBMESSAGES()");

		OBDEntities.InputOBDMessage OBD_message;
		byte[] tmp = belvanorPacket.toByteArray();
		int OBDPayloadStart;

		// The OBD section's length byte follows the CAN length byte at index 1 and the CAN
		// payload.
		OBDPayloadStart = canPayloadLength + 2;	//Position of the OBD payload length
		if (OBDPayloadStart < 0 || OBDPayloadStart >= tmp.length)
			return;
		obdPayloadLength = tmp[OBDPayloadStart];
		OBDPayloadStart++;						//First byte of the OBD payload

		if (obdPayloadLength < 0 || OBDPayloadStart + obdPayloadLength >= tmp.length) //no obd payload inside
			return;
		else
			OBDPayload = new ByteArray(obdPayloadLength);

		// Inclusive bound: obdPayloadLength+1 bytes are copied, and the guard above keeps the last
		// index inside tmp.
		for (int i=OBDPayloadStart; i<=obdPayloadLength + OBDPayloadStart; i++)
		{ 
			OBDPayload.add(tmp[i]);
		}

		/**
		 * Add all the OBD data to the queue
		 */
		int end=0;
		int start=0;

		while (end < OBDPayload.length()-1){
			if (start + 3 >= OBDPayload.length())
				break;
			// Within an OBD message the byte at offset 3 holds the number of data bytes that
			// follow it.
			int plLength = OBDPayload.byteAt(start+3); // position of the payload length inside the obd message
			if (plLength < 0 || start + 3 + plLength >= OBDPayload.length())
				break;
			// Message length is plLength+4; e.g. plLength 2 spans start..start+5, 6 bytes, and the
			// next message starts at start+6.
			int lnt = (start + 3 + plLength) - start + 1; 
			if (lnt >= 0)
			{
				ByteArray obdToParse = new ByteArray(lnt);
				for (int i=start; i<=start+3+plLength; i++)
				{
					obdToParse.add(OBDPayload.byteAt(i));
				}
				end = start+3+plLength;
				start = end+1;
				/**
				 * If the entire message is not received
				 * We skip the parsing and storing of data
				 */
				if (!obdToParse.isZero()) {
					OBD_message = new OBDEntities.InputOBDMessage(obdToParse.toByteArray());

					addObdData(new OBDEntities.OBDData(OBD_message.pid,
							OBD_message.mode,
							OBD_message.ecu,
							OBD_message.OBDMessageValue));
				}
			}
		}
	}

	private static void loadDatabase()
	{
		selectedDB = CANEntities.canDbReader.getDatabase().getSelectedDbc();
	}

	/**
	 * Parses the packet: fills in the fields for incoming data
	 * and can/obd/krli/kdtc data
	 */
	public static void parse(byte[] data)
	{
		if (BluetoothManager.debug)
			Log.d("MESSAGEPARSER -> PARSE()", "PARSE()");
		BluetoothManager btManager = BluetoothManager.getInstance();

		/**
		 * If the packet has been read
		 * from a buffer, we have to check
		 * that it is not a "padding packet"
		 */
		if (data[ProtocolUtils.MH_POS]==ProtocolUtils.NULL_BYTE)
			return;

		// The selected database is read again for every non-padding packet, so a new selection
		// applies from the next packet.
		loadDatabase();

		int payloadLength, i, j;
		// data must be long enough to reach MH_POS and PAYL_POS, or indexing throws
		// ArrayIndexOutOfBoundsException.
		payloadLength = data[ProtocolUtils.PAYL_POS]-ProtocolUtils.SDPL;
		i = ProtocolUtils.RB_PK_ST_POS;    
		if (payloadLength < 0 || i + payloadLength >= data.length)
			return;
		belvanorPacket = new ByteArray(payloadLength);

		// Inclusive bound: payloadLength+1 bytes from RB_PK_ST_POS are copied, so belvanorPacket[0]
		// is the command byte tested below.
		for (j=i; j<=i+payloadLength; j++)   // Packet Payload copy
		{
			belvanorPacket.add(data[j]);

		}

		/**
		 * Selection on what to do based on the message received
		 */
		if (data[i] == ProtocolUtils.DATA_RECEIVING)
		{
			if (BluetoothManager.debug)
				Log.d("MESSAGEPARSER -> PARSE()", "DATA");
			// Order matters: every section's offset is built from the lengths stored by the
			// parsers before it.
			parseCanMessages();
			parseOBDMessages();
			parseKlineMessages();
			parseKDTCMessages();
			parseDigitalDataMessages();
			parseAnalogicDataMessages();
			// The event is reported only after every section has been queued.
			btManager.reportEvent(BluetoothManager.EVENT_DATA);
		}
	}

	private static void parseCanMessages()
	{
		if (BluetoothManager.debug)
			Log.d("MESSAGEPARSER -> PARSECANMESSAGES()", "PARSECANMESSAGES()");

		getCanPayload();

		messageQty = getCanMessagesQty();

		try
		{
			// Messages saved before the exception keep their queued signal values.
			saveCanMessages();
		} catch (ArrayIndexOutOfBoundsException e)
		{
			// Truncated CAN payload: the remaining messages are dropped
		}
	}

	/**
	 * Saves CAN data received
	 */
	private static void saveCanMessages()
	{
		// DLC first indexes the DLC byte of the current message and then moves to that message's
		// last payload byte.
		int DLC = ProtocolUtils.DLC_POS;	

		int nextStart = 0; 


		/**
		 * For each message, locates its end from its DLC, builds the
		 * input message and queues the computed value of each of
		 * its signals to read
		 */
		for (int i=0; i<getCanMessagesQty(); i++)				      // For each msg, we compute 3 fields:  Id, DLC, Payload    
		{		
			//Point to the last byte of the payload
			DLC += canPayload.byteAt(DLC);

			//Get the length of a single message (i.e. DLC+msg)	
			int lnt = DLC - nextStart + 1;

			// For a DLC byte at index p holding 8, the last byte is at p+8 and the message spans
			// p+9 bytes from nextStart.
			nextStart += lnt; 

			//The condition to process the message 
			try
			{
				// A range with DLC not past its start, e.g. a DLC of 0, throws
				// InvalidParameterException, and only that message is skipped.
				CANEntities.InputCanMessage msg = new CANEntities.InputCanMessage(getCanMessageArray(nextStart - lnt, DLC), lnt);

				/**
				 * Queues the signal values
				 */
				for (CANEntities.CANSignal signal : msg.signalsToRead)
				{
					addCanData(new CANEntities.CANData(signal.getName(), msg.computeSignalValue(signal), System.currentTimeMillis()));
				}

			} catch (InvalidParameterException ex) {
				/**
				 * MESSAGE TOO SHORT TO BE VALID,
				 * DO NOTHING
				 */
			}
			// The next message's DLC sits DLC_POS bytes after its start, as for the first.
			DLC = nextStart+ProtocolUtils.DLC_POS;   // Points to the DLC of the next message
		}
	}

	/**
	 * Given a <code>DevAck<code> message,
	 * returns its <code>OriginalCommandId</code>
	 * @param data Bytearray containing the devAck
	 * @return The original command id 
	 */
	static byte getDevAckOriginalCommandId (byte[] data)
	{
		if (BluetoothManager.debug)
			Log.d("MESSAGETYPES -> GETDEVACKORIGINALCOMMANDID()", "GETDEVACKORIGINALCOMMANDID()");
		if (ProtocolUtils.getCommandId(data) == ProtocolUtils.DEV_ACK || ProtocolUtils.getCommandId(data) == ProtocolUtils.GENERAL_ACK)
		{
			return data[ProtocolUtils.ORIG_CMD_ID_POS];
		} else {
			// 0 is returned both for packets that are not acks and for an ack whose original
			// command id is 0.
			return 0;
		} 
	}

	/**
	 * Returns whether the argument DevAck is a positive ack or not
	 * @param data Bytearray containing the DevAck packet
	 * @return True if is positive
	 */
	static boolean getDevAckIsPositive (byte[] data)
	{
		if (BluetoothManager.debug)
			Log.d("MESSAGETYPES -> GETDEVACKISPOSITIVE()", "GETDEVACKISPOSITIVE()");
		if (ProtocolUtils.getCommandId(data) == ProtocolUtils.DEV_ACK || ProtocolUtils.getCommandId(data) == ProtocolUtils.GENERAL_ACK)
		{
			// The byte just before the original command id holds the result; only 0x00 counts as
			// positive.
			return (data[ProtocolUtils.ORIG_CMD_ID_POS-1] == 0x00 ? true : false);
		} else {
			return false;
		} 
	}


	/* ***************************************************************************************************************************
	 ***********************        ANDROID PROTOCOL MESSAGES        **********************************************************/    

	/**
	 * Checks if an input message is
	 * a belvanor ack message
	 * @param message Input message
	 * @return True if <code>message</code> is a belvanor ack message
	 */
	static boolean isBelvanorAck(byte[] message) {

		// Only the message header byte is checked; message must reach MH_POS.
		if(message[ProtocolUtils.MH_POS] == ProtocolUtils.BELVANOR_ACK_MH) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Returns the related-to field of a belvanor ack message
	 * @param message The related packet
	 * @return belvanor ack answer-related type
	 */
	static byte getBelvanorAckType(byte[] message) {
		return message[ProtocolUtils.REPLY_POS];
	}

	/**
	 * Returns the value field of a belvanor ack message
	 * @param message The related packet
	 * @return belvanor ack payload
	 */
	static byte getBelvanorAckValue(byte[] message) {
		return message[ProtocolUtils.VAL_POS];
	}

	/**
	 * Checks if a belvanor ack message
	 * is related to a successful operation
	 * @param message Input message
	 * @return True if <code>message</code> is successful
	 */
	static boolean belvanorAckIsOK(byte[] message) {
		return getBelvanorAckValue(message) == ProtocolUtils.STATUS_OK;
	}


}
