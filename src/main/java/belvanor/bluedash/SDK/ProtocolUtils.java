package belvanor.bluedash.SDK;

/**
 * Frame layout and constants of the dongle protocol.
 *
 * A frame is [MH][LEN][packet: LEN bytes]. MH tells who speaks (DEV_MH: a device command or
 * a device message; BELVANOR_MH: an android-protocol request; BELVANOR_ACK_MH: its ack),
 * LEN counts the packet bytes and the packet starts with its command id.
 * A NULL_BYTE where a header is expected is padding.
 */
class ProtocolUtils {

	//Frame positions
	static final int MH_POS = 0;				//Message header
	static final int PAYL_POS = 1;				//Packet length
	static final int RB_PK_ST_POS = 2;			//First byte of the packet (its command id)
	static final int SDPL = 1;					//Packet length minus the index of its last byte

	//Dev/general ack: [DEV_MH][3][ack id][result][original command id]
	static final int ORIG_CMD_ID_POS = 4;

	//Belvanor ack: [BELVANOR_ACK_MH][2][related request][status]
	static final int REPLY_POS = 2;
	static final int VAL_POS = 3;

	//CAN message inside the data packet: [id: 4 bytes, big-endian][DLC][DLC bytes]
	static final int DLC_POS = 4;

	//OBD message inside the data packet: [mode][pid][ecu][len][len bytes]
	static final int OBDMODE_POS = 0;
	static final int OBDPID_POS = 1;
	static final int OBDECU_POS = 2;
	static final int OBDLEN_POS = 3;
	static final int OBDSBOV_POS = 4;

	//Message headers
	static final byte NULL_BYTE = 0x00;
	static final byte DEV_MH = (byte) 0xA5;
	static final byte BELVANOR_MH = (byte) 0xB5;
	static final byte BELVANOR_ACK_MH = (byte) 0xBA;

	//Device command ids
	static final byte DATA_SETTING = 0x10;
	static final byte FILTERS = 0x11;
	static final byte DATA_RECEIVING = 0x20;
	static final byte DEV_ACK = 0x06;
	static final byte GENERAL_ACK = 0x07;

	//Android-protocol request ids
	static final byte AUTH_REQ = 0x01;
	static final byte OPEN_SESSION_REQ = 0x02;
	static final byte CLOSE_SESSION_REQ = 0x03;

	//Result of an ack
	static final byte STATUS_OK = 0x00;

	/**
	 * Gets the command id of a frame
	 * @param data The whole frame
	 * @return The first byte of its packet
	 */
	static byte getCommandId(byte[] data)
	{
		return data[RB_PK_ST_POS];
	}
}
