package belvanor.bluedash.SDK;

import java.util.ArrayList;
import java.util.List;

/**
 * Builds the frames sent to the dongle: [MH][LEN][command id][payload]
 * (see ProtocolUtils).
 */
public class OutgoingMessages {

	private static byte[] frame(byte mh, byte commandId, ByteArray payload)
	{
		int len = 1 + (payload == null ? 0 : payload.length());
		ByteArray out = new ByteArray(ProtocolUtils.RB_PK_ST_POS + len);
		out.add(mh);
		out.add((byte) (len - 1 + ProtocolUtils.SDPL));
		out.add(commandId);
		for (int i = 0; payload != null && i < payload.length(); i++)
			out.add(payload.byteAt(i));
		return out.toByteArray();
	}

	/**
	 * Authentication request: the password bytes follow the request id (none for null)
	 */
	static byte[] buildAuth(ByteArray password)
	{
		return frame(ProtocolUtils.BELVANOR_MH, ProtocolUtils.AUTH_REQ, password);
	}

	static byte[] buildOpenSession()
	{
		return frame(ProtocolUtils.BELVANOR_MH, ProtocolUtils.OPEN_SESSION_REQ, null);
	}

	static byte[] buildCloseSession()
	{
		return frame(ProtocolUtils.BELVANOR_MH, ProtocolUtils.CLOSE_SESSION_REQ, null);
	}

	/**
	 * Data setting, three lists each led by its count:
	 * CAN: the 4-byte ids (big-endian) of the messages holding selected signals of the selected DBC;
	 * OBD: each selected pid packet led by its length ([mode][pid bytes][expected length][trailer]);
	 * K-line: [diagnostic service][RLI][priority] per selected RLI
	 */
	static byte[] buildDataSetting()
	{
		ByteArray p = new ByteArray(64);

		CANEntities.CANdb db = CANEntities.canDbReader.getDatabase().getSelectedDbc();
		List<Integer> ids = db == null ? new ArrayList<Integer>() : db.getSelectedMessageIds();
		p.add((byte) ids.size());
		for (int id : ids) {
			p.add((byte) (id >> 24));
			p.add((byte) (id >> 16));
			p.add((byte) (id >> 8));
			p.add((byte) id);
		}

		ByteArray[] pids = OBDEntities.OBDdb.get().getPidList();
		p.add((byte) pids.length);
		for (ByteArray pid : pids) {
			p.add((byte) pid.length());
			for (int i = 0; i < pid.length(); i++)
				p.add(pid.byteAt(i));
		}

		KLineEntities.KLineReq[] reqs = KLineEntities.getKlineReqs();
		p.add((byte) reqs.length);
		for (KLineEntities.KLineReq r : reqs) {
			p.add(r.getDiag_srvc());
			p.add(r.getRli());
			p.add((byte) r.getPrty());
		}
		return frame(ProtocolUtils.DEV_MH, ProtocolUtils.DATA_SETTING, p);
	}

	/**
	 * Filters message: each value as 2 bytes, big-endian
	 * @throws NumberFormatException if a value is not a decimal integer
	 */
	static byte[] buildFilters(String... values)
	{
		ByteArray p = new ByteArray(values.length * 2);
		for (String v : values) {
			int n = Integer.parseInt(v.trim());
			p.add((byte) (n >> 8));
			p.add((byte) n);
		}
		return frame(ProtocolUtils.DEV_MH, ProtocolUtils.FILTERS, p);
	}
}
