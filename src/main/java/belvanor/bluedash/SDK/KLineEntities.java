package belvanor.bluedash.SDK;

import java.util.ArrayList;
import java.util.List;

/**
 * Constants and record types for K-line requests and readouts, plus the static list of selected
 * RLI requests.
 */
public class KLineEntities {

	static final byte STD_DIAG_SVC = 0x21;		//Standard diagnostics service
	static final byte RLI_RPM = 0x30;			//Engine rpm record local id
	static final byte RLI_BUTT = 0x34;			//Something Record local id example
	static final byte RLI_FUELCONS = 0x39;		//Fuel consumption Record local id example

	static final int STD_RLI_REQ_LNT = 3;		//Standard RLI request length
	/**
	 * Matches the 3 bytes per DTC record read by IncomingMessages.parseKDTCMessages.
	 */
	static final int STD_DTC_DATA_LNT = 3;		//Standard DTC length

	

	/**
	 * Class containing a single RLI record request
	 */
	static class KLineReq {

		private byte diag_srvc;
		private byte rli;
		private int prty;

		public KLineReq(byte diag_srvc, byte rli, int  prty) {
			super();
			this.diag_srvc = diag_srvc;
			this.rli = rli;
			this.prty = prty;
		}

		//Gets the diagnostics service
		public byte getDiag_srvc()	{		return diag_srvc; 		}

		//Gets the RLI
		public byte getRli()		{		return rli; 			}

		//Gets the priority
		public int getPrty() 		{		return prty; 			}
	}

	/**
	 * Static and shared by every caller; entries stay until clearRliSelection().
	 */
	static List<KLineReq> rli_selected = new ArrayList<KLineReq> ();           //Keeps track of the selected on-board data records

	/**
	 * Keeps in memory a K line special 
	 * request
	 * @param diag_srvc the diagnostics service
	 * @param rli The RLI associated with the data
	 * @param prty Priority of the request
	 */
	static void selectRLI (byte diag_srvc, byte rli, int prty)
	{
		// Duplicates are not filtered: selecting the same RLI twice stores two requests.
		rli_selected.add(new KLineReq (diag_srvc, rli, prty));
	}

	/**
	 * Clears an RLI selection
	 */
	static void clearRliSelection()
	{
		rli_selected.clear();
	}
	
	/**
	 * Gets the selected KRLI requests
	 * @return KRequest[]
	 */
	public static KLineReq[] getKlineReqs(){

		// Returns a new array, so later selections do not change an array already handed out.
		return rli_selected.toArray(new KLineReq[]{});
	}

	/**
	 * Grants the number of selected RLIs
	 * @return Number of selected RLIs
	 */
	public static int getRliSelectionQty()
	{
		return rli_selected.size();
	}

	/**
	 * Returns true if there are selected RLIs
	 * @return True if there are selected RLIs
	 */
	public static boolean areThereRLISelected()
	{
		if (rli_selected.isEmpty())
			return false;
		else
			return true;
	}

	/**
	 * Class representing the structure of an on-board diagnostics data readout
	 */
	public static class KRLIData {

		byte diag_srv;
		byte rli;
		byte[] value;
		long timestamp;

		public KRLIData(byte diag_srv, byte rli, byte[] value, long timestamp) {

			this.diag_srv = diag_srv;
			this.rli = rli;
			this.value = value;
			this.timestamp = timestamp;
		}

		/**
		 * Gets the diagnostics service
		 * @return diag srvc
		 */
		public byte getDiag_srv() { return diag_srv; }

		/**
		 * Gets the RLI data record
		 * @return rli
		 */
		public byte getRli() { return  rli; }

		/**
		 * Gets the rli data record value
		 * @return value
		 */
		public byte[] getValue() { return value; }

		/**
		 * Gets the KDataTimeStamp
		 * @return timestamp
		 */
		public long getTimestamp() {return timestamp;}
	}


	/**
	 * Class representing a Diagnostic Trouble Code's description
	 * and status
	 */
	public static class KDtcdData {

		byte dtc_code1;			//first byte of dtc code
		byte dtc_code2;			//second byte of dtc code
		byte status;			//dtc status
		char[] dtcValue = new char[5];
		//Dtc value as a char array
		//i.e. XYMMM with X in {P, C, B, U}, Y in {0,1,2,3}, MMM are three digits
		long timestamp;			//timestamp of the data
		int statusValue;

		public KDtcdData(byte dtc_code1, byte dtc_code2, byte status, long timestamp) {

			this.dtc_code1 = dtc_code1;
			this.dtc_code2 = dtc_code2;
			this.status = status;

			//When we receive the data, compute directly its value
			computeValue();
			this.timestamp = timestamp;
		}

		/**
		 * Computes the value of the DTC from its two code bytes and its status
		 */
		private void computeValue(){

			byte[] value = {dtc_code1, dtc_code2};
			// e.g. a combined value of 0x0123 gives "P0123".
			short mask = HexUtilities.toShort(value);

			//Converting the first two bits in P/C/B/U
			mask = (short) (mask & 0xC000);
			
			// Widened to int, the short keeps its sign bits, so 0x8000 and 0xC000 match only after
			// masking with 0xC000 again; 0x0000 needs no re-mask.
			if(mask == 0x0000)
				dtcValue[0] = 0x50; 			//P
			else if ((mask & 0xC000) == 0x4000)
				dtcValue[0] = 0x43;				//C
			else if ((mask & 0xC000) == 0x8000)
				dtcValue[0] = 0x42;				//B
			else if ((mask & 0xC000) == 0xC000)
				dtcValue[0] = 0x55;				//U	
			else
				dtcValue[0] = 0x55;				//U
			
			//Converting the next two bits in 0/1/2/3
			mask = HexUtilities.toShort(value);
			mask &= 0x3000;
			if(mask == 0x0000)
				dtcValue[1] = 0x30; 			//0
			else if (mask == 0x1000)
				dtcValue[1] = 0x31;				//1
			else if (mask == 0x2000)
				dtcValue[1] = 0x32;				//2
			else if (mask == 0x3000)
				dtcValue[1] = 0x33;				//3

			//Computing the third nibble
			mask = HexUtilities.toShort(value);
			mask &= 0x0F00;
			for(int i=0; i<16; i++)
			{
				if(mask == i*0x0100){
					dtcValue[2] = Character.toUpperCase(Character.forDigit(i, 16));				 //i
				}
			}
			//Computing the fourth nibble
			mask = HexUtilities.toShort(value);
			mask &= 0x00F0;
			for(int i=0; i<16; i++)
			{
				if(mask == i*0x0010){
					dtcValue[3] = Character.toUpperCase(Character.forDigit(i, 16));				 //i
				}
			}
			//Computing the fifth nibble
			mask = HexUtilities.toShort(value);
			mask &= 0x000F;
			for(int i=0; i<16; i++)
			{
				if(mask == i){
					dtcValue[4] = Character.toUpperCase(Character.forDigit(i, 16));				 //i
				}
			}

			//Converting the status value
			byte mask2 = (byte) (status & 0x60); //Considering 6th and 7th bit of status as status

			// Bits 0x60 map to 0..3, i.e. (status >> 5) & 3; e.g. status 0x48 gives 0x40 and
			// statusValue 2. All four cases are covered.
			if(mask2 == 0x60){
				statusValue = 3;				
			} else if(mask2 == 0x00){
				statusValue = 0;									
			} else if(mask2 == 0x20){
				statusValue = 1;									
			} else if(mask2 == 0x40){
				statusValue = 2;									
			}
		}

		/**
		 * Gets the DTC value as a char array
		 * @return dtc value char array
		 */
		public char[] getDtcValue() { return dtcValue; }

		/**
		 * Gets the DTC value as a string
		 * @return dtc value string
		 */
		public String getDtcValueAsString()
		{
			String value = new String();
			value += dtcValue[0];
			value += dtcValue[1];
			value += dtcValue[2];
			value += dtcValue[3];
			value += dtcValue[4];
			return value;
		}

		/**
		 * Gets the current status of the DTC, from 0 to 3
		 * @return int
		 */
		public int getStatusValue() { return statusValue;  }

		/**
		 * Gets the timestamp of the DTC value
		 * @return timestamp
		 */
		public long getTimestamp() { return timestamp; }
	}

	/**
	 * Class representing the structure of an analogic data readout
	 */
	public static class AnalogData {

		byte[] vBatt		= new byte[2];
		byte[] fuel_lev		= new byte[2];
		byte[] wheels_speed	= new byte[2];
		byte[] spare		= new byte[2];
		double VbattValue;
		double FuelLevelValue;
		double WheelsSpeedValue;
		double SpareValue;
		long timestamp;

		public AnalogData(byte Vbatt1,
				byte Vbatt2,
				byte fuel_lev1,
				byte fuel_lev2,
				byte wheels_speed1,
				byte wheels_speed2,
				byte spare1,
				byte spare2,
				long timestamp) {
			this.vBatt[0] = Vbatt1;
			this.vBatt[1] = Vbatt2;
			this.fuel_lev[0] = fuel_lev1;
			this.fuel_lev[1] = fuel_lev2;
			this.wheels_speed[0] = wheels_speed1;
			this.wheels_speed[1] = wheels_speed2;		
			this.spare[0] = spare1;
			this.spare[1] = spare2;		
			this.timestamp = timestamp;

			computeValues();
		}

		/**
		 * Computes the values of data received
		 */
		private void computeValues(){
			
			int result=0;
			for (int i=0; i<vBatt.length; i++){
				// High byte first: 0x0E, 0x38 give 14*256+56 = 3640, which yields a value of 1.
				result = result*256 + (vBatt[i] & 0xFF); // bitwise shift
			}
			
			VbattValue = result / 3640.0;
			FuelLevelValue = HexUtilities.toDouble(fuel_lev);
			WheelsSpeedValue = HexUtilities.toDouble(wheels_speed);
			SpareValue = HexUtilities.toDouble(spare);
		}

		
		/**
		 * Returns the battery voltage
		 * @return The battery's voltage
		 */
		public double getVbattValue() {
			return VbattValue;
		}

		/**
		 * Returns the fuel level
		 * @return the fuel level
		 */
		public double getFuelLevelValue() {
			return FuelLevelValue;
		}

		/**
		 * Returns the wheels speed
		 * @return the speed
		 */
		public double getWheelsSpeedValue() {
			return WheelsSpeedValue;
		}

		/**
		 * Returns the spare data
		 * @return the spare value
		 */
		public double getSpareValue() {
			return SpareValue;
		}

		public byte[] getvBatt() {
			// The internal array is returned, so changes made by a caller alter this record. The
			// getters below do the same.
			return vBatt;
		}

		public byte[] getFuel_lev() {
			return fuel_lev;
		}

		public byte[] getWheels_speed() {
			return wheels_speed;
		}

		public byte[] getSpare() {
			return spare;
		}

		/**
		 * Gets the DataTimeStamp
		 * @return timestamp
		 */
		public long getTimestamp() {return timestamp;}
	}
	
	/**
	 * Class representing the structure of a digital data readout
	 */
	public static class DigitalData{
		int arrows;
		long timestamp;
		
		public DigitalData(byte arrows,
						   long timestamp)
		{
			// The byte is sign-extended, so 0xFF is stored as -1.
			this.arrows = arrows;
			this.timestamp = timestamp;
		}
		
		/**
		 * Returns the state of the arrows
		 * @return the arrows' state
		 */
		public int getArrows(){
			return arrows;
		}
		
		/**
		 * Gets the KDataTimeStamp
		 * @return timestamp
		 */
		public long getTimestamp() { return timestamp; }
	}
}
