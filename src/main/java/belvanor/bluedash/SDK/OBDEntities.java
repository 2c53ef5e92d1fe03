/*
 * Models OBD-II traffic: it splits raw response bodies, keeps a singleton database of modes and
 * PIDs loaded from a plist resource, turns response bytes into physical values or a VIN, and
 * decodes the mode 1 PID 1 status bytes and mode 3 trouble codes. registerMainContext must run
 * before loadDatabase, because parsing opens the resource through the stored Context.
 * setPIDResponse then marks PIDs as available from support bitmasks, and getAvailablePIDS* read
 * those flags back. selectPid builds request packets into a separate list, which is read through
 * getPidList.
 */
package belvanor.bluedash.SDK;

import android.content.Context;
import android.util.Log;

import com.dd.plist.NSArray;
import com.dd.plist.NSDictionary;
import com.dd.plist.NSObject;
import com.dd.plist.NSString;
import com.dd.plist.PropertyListParser;

import java.io.InputStream;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

public class OBDEntities {

	/**
	 * Reads mode, pid, ecu and length from fixed ProtocolUtils offsets; each is a signed Java byte
	 * widened to int, so a byte above 0x7F gives a negative number.
	 */
	static class InputOBDMessage {
		byte[] OBDMessageBody;
		int mode;
		int pid;
		int ecu;
		int length;
		ByteArray OBDMessageValue;

		public InputOBDMessage(byte[] obdMessageBody) {
			OBDMessageBody = obdMessageBody;
			mode = OBDMessageBody[ProtocolUtils.OBDMODE_POS];
			pid = OBDMessageBody[ProtocolUtils.OBDPID_POS];
			ecu = OBDMessageBody[ProtocolUtils.OBDECU_POS];
			length = OBDMessageBody[ProtocolUtils.OBDLEN_POS];

			int start = ProtocolUtils.OBDSBOV_POS;
			// length only goes to the ByteArray constructor; the loop copies every byte from the
			// value offset to the end of the body, whatever length says.
			OBDMessageValue = new ByteArray(length);

			for (int i = start; i < OBDMessageBody.length; i++)
				OBDMessageValue.add(OBDMessageBody[i]);

		}

	}

	public static class OBDdb {

		private Context context_;
		/**
		 * Lazily created by get(); delete() drops it so the next get() builds an empty instance
		 * that must be loaded again.
		 */
		private static OBDdb db = null;

		private List<ByteArray> pidsList = new ArrayList<ByteArray>();
		private List<OBDMode> modes_ = new ArrayList<OBDMode>();

		private boolean databaseLoaded = false;
		private boolean pid40Asked = false;
		private boolean pid20Asked = false;
		private boolean pid0Asked = false;

		public static void delete() {
			db = null;
		}

		public static OBDdb get() {
			if (db == null)
				db = new OBDdb();
			return db;
		}

		/**
		 * Mode 1 applies a per-PID scale with integer arithmetic, so fractions are truncated
		 * before widening to double, e.g. pid 4 with 0x80 gives 128*100/255 = 50. Any other mode
		 * joins length bytes big-endian.
		 */
		public static double getPhysicalValue(int mode, int pid, int length,
				byte[] value) {
			int val = 0;

			if (mode == 1) {
				// PIDs are compared as decimal ints. Example: pid 6 with 0x80 gives 0, and with
				// 0x00 gives (0-128)*100/128 = -100.
				if (((pid >= 6) && (pid <= 9)) || (pid == 45))
					val = (((value[0] & 0xFF) - 128) * 100) / 128;
				else if ((pid == 4) || (pid == 17) || (pid == 44) || (pid == 46)
						|| (pid == 47) || (pid == 69)
						|| ((pid >= 71) && (pid <= 76)) || (pid == 82)
						|| (pid == 90) || (pid == 91))
					val = ((value[0] & 0xFF) * 100) / 255;
				else if ((pid == 5) || (pid == 15) || (pid == 70) || (pid == 92))
					val = (value[0] & 0xFF) - 40;
				else if (pid == 10)
					val = 3 * (value[0] & 0xFF);
				else if ((pid == 12) || (pid == 50)) {
					// Only this branch and the voltage case keep a fraction, e.g. 0x1A 0xF8 gives
					// (26*256+248)/4 = 1726.0.
					return ((double) ((value[0] & 0xFF) * 256 + (value[1] & 0xFF)) / 4);
				} else if ((pid == 11) || (pid == 13) || (pid == 48)
						|| (pid == 51))
					val = (value[0] & 0xFF);
				else if ((pid >= 20) && (pid <= 27)) {
					if (length > 1) {
						// The sensor voltage, A/200, returns early as a double so its fraction is
						// kept; e.g. 0x8C gives 0.7. B (the fuel trim) is not part of it.
						return (double) (value[0] & 0xFF) / 200;
					} else
						val = (value[0] & 0xFF);
				} else {
					// Big-endian join, e.g. 0x01 0x02 gives 258; more than four bytes wrap the
					// int.
					for (int i = 0; i < length; i++) {
						val = val * 256 + (value[i] & 0xFF);
					}
				}
			}

			else {
				for (int i = 0; i < length; i++) {
					val = val * 256 + (value[i] & 0xFF);
				}
			}

			return val;
		}

		/**
		 * Problems are reported as text in the return value rather than thrown, so callers see the
		 * error string in place of a VIN.
		 */
		public static String getVinValue(int mode, int pid, byte[] value) {

			String val = "";

			if (!(mode == 9)) {
				return "mode not valid to get vin value";
			}
			if (!(pid == 2)) {
				return "pid not valid to get vin value";
			}
			if (!((value.length >= 17) && (value.length <= 18))) {
				return "input length not valid";
			}
			if (value.length == 17) {
				// new String(byte[]) decodes with the platform default charset.
				val = new String(value);
			}

			if (value.length == 18) {
				// An 18-byte input is taken as one leading byte followed by the 17 VIN characters,
				// so index 0 is dropped.
				byte[] byteVal = new byte[17]; // value without length of vin
												// number
				for (int i = 1; i < 18; i++) {
					byteVal[i - 1] = value[i];
				}
				val = new String(byteVal);
			}

			return val;
		}

		/**
		 * Public, so code can build instances that bypass the shared one from get().
		 */
		public OBDdb() {
			pidsList.clear();
		}

		public ByteArray[] getPidList() {
			return pidsList.toArray(new ByteArray[0]);
		}

		public int getQuantity() {
			return pidsList.size();
		}

		/**
		 * Packet layout is mode, the hex-decoded PID bytes, expected length, then a 0 trailer,
		 * e.g. (1, "0C", 2) gives 01 0C 02 00. Repeated calls are not deduplicated.
		 */
		void selectPid(int mode, String pid, int lengthExpected) {
			byte[] pidCodes = HexUtilities.hexStringToByteArray(pid);

			ByteArray packet = new ByteArray(pidCodes.length + 3);
			packet.add((byte) mode);
			for (byte code : pidCodes)
				packet.add(code);
			packet.add((byte) lengthExpected);
			packet.add((byte) 0);

			pidsList.add(packet);
		}

		/**
		 * Same layout as above, but the trailer is supplied by the caller and cast to a byte, so
		 * only its low 8 bits are kept.
		 */
		void selectPid(int mode, String pid, int lengthExpected, int trailer) {
			byte[] pidCodes = HexUtilities.hexStringToByteArray(pid);

			ByteArray packet = new ByteArray(pidCodes.length + 3);
			packet.add((byte) mode);
			for (byte code : pidCodes)
				packet.add(code);
			packet.add((byte) lengthExpected);
			packet.add((byte) trailer);
			pidsList.add(packet);
		}

		void clearPidSelection() {
			pidsList.clear();
		}

		public void registerMainContext(Context context) {
			context_ = context;
		}

		public boolean obdDataLoaded() {
			// True once any one of the three support responses has been recorded.
			return pid0Asked | pid20Asked | pid40Asked;
		}

		/**
		 * Searches the given reflected fields for one named obdiitable and reads its static int as
		 * the raw resource id. If none is found or reading fails, the id stays 0 and the error is
		 * swallowed.
		 */
		public void loadDatabase(Field[] ids) {
			int obdIiTable = 0;
			for (Field f : ids) {
				try {
					if (f.getName().equals("obdiitable")) {
						obdIiTable = f.getInt(null);
					}
				} catch (IllegalArgumentException | IllegalAccessException e) {
				}
			}
			parseOBDInformation(obdIiTable);
			// Set only if parsing returns normally; until then setPIDResponse and the getters do
			// nothing or return null.
			databaseLoaded = true;
		}

		public void setPIDResponse(byte[] value, int pid) {

			if (!databaseLoaded)
				return;

			Integer val = HexUtilities.byteArrayToInt(value);
			List<String> availPids = new ArrayList<String>();
			availPids.clear();

			// Bits are read least significant first while i counts down, so bit 0 maps to pid+32
			// and bit 31 to pid+1. Example: pid 0 and value 0x80000001 add "20" and "1". Names are
			// unpadded lowercase hex and must match the plist keys exactly.
			int i = 32;
			while (i > 0) {
				if ((val & 0x01) > 0)
					availPids.add(Integer.toHexString(pid + i));

				val = val >> 1;
				i--;
			}

			// The same availability list goes to every mode, and flags are only ever set to true,
			// so results build up across calls.
			for (OBDMode m : modes_) {
				m.setAvailablePid(availPids);
				if (BluetoothManager.debug)
					Log.d("OBDDB -> SETPIDRESPONSE()", "availPids: "
							+ availPids);

			}

			// Only the decimal values 0, 20 and 40 set a flag; any other pid still updates
			// availability but leaves obdDataLoaded unchanged.
			switch (pid) {
			case 0:
				this.pid0Asked = true;
				break;
			case 20:
				this.pid20Asked = true;
				break;
			case 40:
				this.pid40Asked = true;
				break;
			}
		}

		/**
		 * Expects a top-level dictionary keyed by mode in hex. Each value is a dictionary from PID
		 * name to an array of at least five strings: description, max, min, unit and conversion.
		 */
		private void parseOBDInformation(int plistID) {

			modes_.clear();
			InputStream plistStream = context_.getResources().openRawResource(plistID);
			NSDictionary plist = null;

			try {
				// If parsing fails, the exception is swallowed and plist stays null, so allKeys
				// below throws NullPointerException.
				plist = (NSDictionary) PropertyListParser.parse(plistStream);
			} catch (Exception e) {
			};

			String[] keys = plist.allKeys();
			NSDictionary subPlist;
			String[] subKeys;

			for (String key : keys) {
				subPlist = (NSDictionary) plist.objectForKey(key);

				subKeys = subPlist.allKeys();
				OBDMode m = new OBDMode();

				m.setName(key);
				// The key is read as hex, e.g. "09" gives 9; a non-hex key throws
				// NumberFormatException.
				m.setModeNumber(Integer.parseInt(key, 16));
				for (String s : subKeys) {

					if (BluetoothManager.debug)
						Log.d("OBDDB -> PARSEOBDINFORMATION()", "pid: " + s);

					OBDPid p = new OBDPid();
					NSArray pidArray = (NSArray) subPlist.objectForKey(s);
					List<String> fields = new ArrayList<String>();
					fields.clear();
					for (NSObject o : pidArray.getArray())
						fields.add(((NSString) o).toString());

					String[] pidInfo = fields.toArray(new String[0]);

					if (BluetoothManager.debug)
						Log.d("OBDDB -> PARSEOBDINFORMATION()",
								"description: " + pidInfo[0]);

					p.setPid(s);
					p.setDescription(pidInfo[0]);
					// The array order is max at index 1 and min at index 2, not min first.
					p.setMax(pidInfo[1]);
					p.setMin(pidInfo[2]);
					p.setUnit(pidInfo[3]);
					p.setPhysicalConversion(pidInfo[4]);
					m.addPid(p);
				}
				modes_.add(m);
			}

		}

		/**
		 * Returns null before loading or when no mode has the number; if several match, the last
		 * one wins.
		 */
		public String[] getAvailablePIDSForMode(int mode) {
			if (!databaseLoaded)
				return null;
			String[] res = null;

			for (OBDMode m : modes_)
				if (m.getModeNumber() == mode)
					res = m.getAvailablePids();

			return res;
		}

		/**
		 * Matched on the plist key string, so "01" and "1" are different modes.
		 */
		public OBDPid[] getAvailablePIDSObjsForMode(String mode) {
			if (!databaseLoaded)
				return null;
			OBDPid[] res = null;

			for (OBDMode m : modes_)
				if (m.getName().equals(mode))
					res = m.getAvailablePidsObjs();

			return res;
		}
	}

	public static class OBDData {

		private int pid_;
		private int mode_;
		private int ecu_;
		private ByteArray rawValue_;

		public OBDData(int pid, int mode, int ecu, ByteArray raw) {
			this.pid_ = pid;
			this.mode_ = mode;
			this.ecu_ = ecu;
			this.rawValue_ = raw;
		}

		public int getPid() {
			return pid_;
		}

		public int getMode() {
			return mode_;
		}

		public int getEcu() {
			return ecu_;
		}

		public byte[] getValue() {
			return rawValue_.toByteArray();
		}
	}

	/**
	 * One plist PID entry. All values stay as the plist strings, and avail_ starts false until
	 * setAvailablePid marks it.
	 */
	public static class OBDPid {
		private String pid_;
		private String description_;
		private String min_;
		private String max_;
		private String unit_;
		private String physicalConversion_;
		private boolean avail_ = false;

		public String getPid() {
			return pid_;
		}

		void setPid(String pid) {
			pid_ = pid;
		}


		public String getDescription() {
			return description_;
		}

		void setDescription(String description) {
			description_ = description;
		}

		public String getMin() {
			return min_;
		}

		void setMin(String min) {
			min_ = min;
		}

		public String getMax() {
			return max_;
		}

		void setMax(String max) {
			max_ = max;
		}

		public String getUnit() {
			return unit_;
		}

		void setUnit(String unit) {
			unit_ = unit;
		}

		public String getPhysicalConversion() {
			return physicalConversion_;
		}

		void setPhysicalConversion(String pc) {
			physicalConversion_ = pc;
		}
		
		public boolean isAvailable(){
			return this.avail_;
		}

		void setAvailability(boolean avail) {
			this.avail_ = avail;
		}
	}

	static class OBDMode {
		private String name_;
		private int modeNumber_;
		private List<OBDPid> pidList = new ArrayList<OBDPid>();

		OBDMode() {
			pidList.clear();
		}

		String getName() {
			return name_;
		}

		void setName(String name) {
			name_ = name;
		}

		int getModeNumber() {
			return modeNumber_;
		}

		void setModeNumber(int modeNumber) {
			this.modeNumber_ = modeNumber;
		}

		void addPid(OBDPid pid) {
			pidList.add(pid);
		}

		void clearPids(){
			pidList.clear();
		}
		
		/**
		 * Keeps list order and returns an empty array, not null, when nothing is available.
		 */
		OBDPid[] getAvailablePidsObjs() {
			List<OBDPid> list = new ArrayList<OBDPid>();
			list.clear();

			for (OBDPid p : pidList) {
				if (p.isAvailable()) {
					list.add(p);
					
					if (BluetoothManager.debug)
						Log.d("OBDMODE -> GETAVAILABLEPIDSOBS()", "p: "
							+ p.getPid());
				}
			}

			return list.toArray(new OBDPid[0]);
		}
		
		String[] getAvailablePids() {
			List<String> list = new ArrayList<String>();
			list.clear();

			for (OBDPid p : pidList) {
				if (p.isAvailable())
					list.add(p.getPid());
			}

			return list.toArray(new String[0]);

		}

		/**
		 * PIDs missing from l keep their current flag; nothing is ever cleared here.
		 */
		void setAvailablePid(List<?> l) {
			for (OBDPid p : pidList) {
				
				if (BluetoothManager.debug)
					Log.d("OBDMODE -> SETAVAILABLEPIDS()", "pid: "
					+ p.getPid());
				
				if (l.contains(p.getPid())) {
					p.setAvailability(true);
				}
			}
		}
	}
	
	/**
	 * Needs at least two bytes or setMask throws ArrayIndexOutOfBoundsException. Example: 0x83
	 * 0x08 gives MIL 1, DTC count 3 and ignition monitor 1.
	 */
	public static class OBDPid1Mode1{
		
		private byte[] dataVal;
		private int _mil_status = 0;
		private int _ignition_monitor = 0;
		private int	_dtc_number = 0;
		
		public OBDPid1Mode1(byte[] dataVal) {
			super();
			this.dataVal = dataVal;
			setMask();
		}
		
		private void setMask(){
			
			//first bit of high byte
			if((dataVal[0]&0x80)!=0){
				_mil_status = 1;
			}else{
				_mil_status = 0;
			}
			
			//fourth bit of low byte
			if((dataVal[1] & 0x08)!=0){
				_ignition_monitor = 1;
			}else{
				_ignition_monitor = 0;
			}
			//lower seven bits of high byte
			_dtc_number = dataVal[0] & 0x7F; 
			
		}
		
		public int get_mil_status(){
			return this._mil_status;
		}
		
		public int get_ignition_monitor(){
			return this._ignition_monitor;
		}
		
		public int get_dtc_number(){
			return this._dtc_number;
		}
		
		
		
	}
	
	/**
	 * Byte 0 is the code count and each code follows as two bytes. With null input nothing is
	 * built, so getDTCData then throws NullPointerException. Data shorter than 1 + 2*count throws
	 * inside setMask.
	 */
	public static class OBDMode3{
		
		private byte[] dataVal;
		private int dtc_number;
		private ArrayList<DtcObject> dtc_mode3;
		
	
	
		public OBDMode3(byte[] dataVal) {
			super();
			if(dataVal!=null){
				this.dataVal = dataVal;
				try{
					this.dtc_number = 0xFF & this.dataVal[0];
				}catch(Exception e){
					// Reached when the array is empty, so no codes are decoded.
					this.dtc_number = 0; //no data or no dtc in the system
				}
				setMask();
			}
		}
		
		private void setMask(){
			
			dtc_mode3 = new ArrayList<OBDEntities.OBDMode3.DtcObject>();
			
			DtcObject cur_dtc;
					
			for(int i = 0; i<dtc_number; i++){
				cur_dtc = new DtcObject();
				
			//Each DTC takes two bytes after the count byte
			byte [] bVal = new byte[2];
			bVal[0] = this.dataVal[1+i*2];
			bVal[1] = this.dataVal[2+i*2];			
			// Example: if toShort gives 0x0133, the top two bits 00 give 'P', the next two 00 give
			// '0', and the nibbles 1, 3, 3 complete "P0133".
			short shortVal = HexUtilities.toShort(bVal);
						
			//Letter Setting
			
			if ((shortVal & 0xC000) == 0x0000)
				cur_dtc.first = 'P';
			else if ((shortVal & 0xC000) == 0x4000)
				cur_dtc.first = 'C';
			else if ((shortVal & 0xC000) == 0x8000)
				cur_dtc.first = 'B';
			else if ((shortVal & 0xC000) == 0xC000)	 
				cur_dtc.first = 'U';			
			
			//Number Setting
			
			if ((shortVal & 0x3000) == 0x0000)
				cur_dtc.second = '0';
			else if ((shortVal & 0x3000) == 0x1000)
				cur_dtc.second = '1';
			else if ((shortVal & 0x3000) == 0x2000)
				cur_dtc.second = '2';
			else if ((shortVal & 0x3000) == 0x3000)
				cur_dtc.second = '3';
			
			// Tries every value 0 to 15 against each of the three low nibbles; exactly one x
			// matches each nibble, giving '0'-'9' or 'A'-'F'.
			for(int x = 0; x<16; x++){
				
				if ((shortVal & 0x0F00) == x * 0x100){	
					if(x>=0 && x<10)
						cur_dtc.third = (char)(x+0x30);
					else{
						switch(x){
						case 10:
							cur_dtc.third = 'A';
							break;
						case 11:
							cur_dtc.third = 'B';
							break;
						case 12:
							cur_dtc.third = 'C';
							break;			
						case 13:
							cur_dtc.third = 'D';
							break;
						case 14:
							cur_dtc.third = 'E';
							break;
						case 15:
							cur_dtc.third = 'F';
							break;	
						}
					}
				}	
				if ((shortVal & 0x00F0) == x * 0x10){
					
					if(x>=0 && x<10)
						cur_dtc.fourth = (char)(x+0x30);
					else{
						switch(x){
						case 10:
							cur_dtc.fourth = 'A';
							break;
						case 11:
							cur_dtc.fourth = 'B';
							break;
						case 12:
							cur_dtc.fourth = 'C';
							break;			
						case 13:
							cur_dtc.fourth = 'D';
							break;
						case 14:
							cur_dtc.fourth = 'E';
							break;
						case 15:
							cur_dtc.fourth = 'F';
							break;	
						}
					}
				}
				
				if ((shortVal & 0x000F) == x){
					
					if(x>=0 && x<10)
						cur_dtc.fifth = (char)(x+0x30);
					else{
						switch(x){
						case 10:
							cur_dtc.fifth = 'A';
							break;
						case 11:
							cur_dtc.fifth = 'B';
							break;
						case 12:
							cur_dtc.fifth = 'C';
							break;			
						case 13:
							cur_dtc.fifth = 'D';
							break;
						case 14:
							cur_dtc.fifth = 'E';
							break;
						case 15:
							cur_dtc.fifth = 'F';
							break;	
						}
					}
				}	
			
			}
				dtc_mode3.add(cur_dtc);
			}
			
		
			
		}
		
		/**
		 * One line per code, numbered from 0, such as "0: P0133\n"; returns an empty string when
		 * there are no codes.
		 */
		public String getDTCData(){
			String DTCdata = "";
			for(int j = 0; j<dtc_mode3.size();j++){
				
				DTCdata = DTCdata + Integer.toString(j)+": ";
				DTCdata = DTCdata + Character.toString(dtc_mode3.get(j).first) +
						Character.toString(dtc_mode3.get(j).second)+
						Character.toString(dtc_mode3.get(j).third) + 
						Character.toString(dtc_mode3.get(j).fourth) + 
						Character.toString(dtc_mode3.get(j).fifth);
				DTCdata = DTCdata + "\n"; 			
			}
			
		return DTCdata;	
		}
				
		private class DtcObject{
			char fifth;
			char fourth;			
			char third;
			char second;
			char first;
			
			DtcObject(){
				
			}
			
		}
		
		
	}
}
