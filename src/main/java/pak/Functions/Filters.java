/*
 * Turns raw per-frame vehicle signals into smoothed dashboard values: speed, rpm, throttle,
 * torque, thrust, power, fuel consumption and range, roll angle, wheel slip and a tyre state code.
 * The constructor picks calibration constants and lookup tables by GblPref.vehicleSelected and
 * loads them through CsvReader. After that, ReceivedData (or ReceivedData_vespa_sport) decodes
 * each frame into raw fields, and variable_filtering_function, called separately, blends those
 * fields into the *_filter values and accumulates distance, fuel and time. Torque, thrust and slip
 * read filtered values from the previous pass, so the two calls feed each other. Many results are
 * public static fields or GblPref entries, so all instances share them.
 */
package pak.Functions;

import android.content.Context;
import android.util.Log;

import com.dralelix.sdk.core.DQData;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.List;
import java.util.Map;
import java.util.Timer;

import pak.PMPiaggio.CanDataObject;
import pak.PMPiaggio.GblPref;
import pak.PMPiaggio.KRLIDataObject;
import pak.PMPiaggio.PLog;
import pak.Utils.CsvReader;

/**
 * Holds one vehicle's calibration plus the running state of every filter. Static outputs such as
 * speed_filter, rpm_filter and stato_pneumatici are shared by every instance and keep their values
 * when a new instance is built.
 */
public class Filters {
	private double consumo_can;
	/**
	 * Both defaults are rewritten on every legacy frame and on the 31xx/3200 dataMap path; the
	 * other dataMap vehicles keep whatever was last set.
	 */
	public int roll_lock_status = 1;
	public int roll_lock_substatus = 10;
	
	static int velLimit = 150;
	static double farLimit = 700;
	static double rpmLimit = 10000;
	static double fuelLimit = 40;

	static int limit_counter = 0;

	public static double wheel_ratio = 1;
	public static double frontspeed_filter, frontspeed_filter2, rearspeed_filter;
	
	/**
	 * gravity_filter is the low-passed roll angle in degrees, clamped to ±41.5 in
	 * variable_filtering_function.
	 */
	public static double gravity_filter = 0, vBatt_filter, potenza_filter, thrust_filter;
	double water_temp = 0;
	public static double fuel_level_filter;
	public static int trac_level = 1;
	public static int asr_state=1;
	public static int level_ASR;
	private double temp_ASR2;
	/**
	 * slip_filter is the low-passed slip percentage; rollioFilter_fnc compares it with the
	 * speed-dependent threshold from the slip tables.
	 */
	public static double slip_filter, slip_warning_mean;
	public static double speed_filter, torque_filter, water_temp_filter, rpm_filter, fuelConsumption_kml_filter, fuelConsumption_lh_medio_filter;
	public static double acc_filter, acc_filter2, farfalla_datalog, farfalla_filter;
	public static double distanza_iniziale, speed_iniziale, speed_max, speed_media, rollio_max;
	/**
	 * Holds distanzaTotale divided by fuelConsumption_lh_total, which is distance per litre given
	 * how both are integrated; the small start value keeps the first division finite.
	 */
	public static double fuelConsumption_lh_medio = 0.0001;
	public double ASR_state;
	Timer _t;
	private Object fuel_reserve;
	long fuel_timestamp_valuePrec;
	private int soglia_slip;
	double torque, vel_ant2;
	double[] colonne, righe;
	private double[] vettoreFarfalleV7Fuel, vettoreRpmV7Fuel;
	int sizeRighe, sizeColonne;
	String[][] matrixCoppia, matrixFuel;
	private double[][] matrixBenzinaV7;
	/**
	 * The float literal is widened to double, so the stored coefficient is only close to 0.045,
	 * not exactly 0.045.
	 */
	double coeffAcc_lowFilter = 0.045f;
	public double speed = 0;
	double vel_valuePrec = 0;
	long vel_timestamp_valuePrec = 0;
	double speed_raw = 0,speed_gain = 0;
	public double vBatt = 0;
	double frecce_timeInterval = 0.01;
	double gravity_filter2 = 0, coeffRoll_lowFilter2 = 0.025f;
	
	double coeffTorque_lowFilter = 0.17f, coeffFarfalla_lowFilter = 0.07f, slip_tires = 0, slip_marcia2 = 0, slip_azzeramento2 = 1, slip_azzeramento_counter2 = 0, count_azzeramento2 = 0, indice_slip2 = 0, s_warn_avg = 0;
	
	public static double slip_warning2 =0;
	
	double potenza = 0, tensioneSensoreRino = 0;
	int VBATT_FILTER_1SEC_VAL = 10; 	// # elementi vettore lettura vbatt
	double[] vbatt_filter_1sec = new double[VBATT_FILTER_1SEC_VAL];
	public boolean signalAutonomia_ack = false;

	int vbatt_filter_counter_1sec = 0;		// contatore
	double farfalla = 0;
	long timeStampRpm = 0;
	long timeStampFarfalla = 0;
	double rpm = 0;
	long rpm_timestamp_valuePrec = 0;
	double rpm_valuePrec = 0, far_valuePrec = 0;
	long far_timestamp_valuePrec = 0;
	public double thrust = 0;
	double fuelConsumption_lh = 0;
	public double tensi = 0;
	private double sensore_folle;
	double[] slipArray = new double[101];
	double fuel_valuePrec = 0;
	double fuelConsumption_kml = 0;
	
	public double fuelConsumption_lh_total = 0.0001;
	double totalDeltaTime_fuelconskml_min = 0, fuelConsumption_kml_minuto_tot = 0;
	int counter_fuelconskml_min = 0;
	double fuelConsumption_kml_minuto = 0;
	
	public double distanzaTotale = 0, deltaInitTimeTotal = 0;
	int counterTime = 0;
	/**
	 * timeArray[1] is the newest frame time in milliseconds and timeArray[0] the one before it.
	 */
	long[] timeArray = new long[2];
	
	double slip = 0, vel_ant = 0, vel_ant_valuePrec = 0;
	long vel_ant_timestamp_valuePrec = 0;
	double vel_post = 0, vel_post_valuePrec = 0;
	long vel_post_timestamp_valuePrec = 0;
	double [] slip_warning = new double [6];
	/**
	 * rear_radius / radius_ref scales the front wheel speed before slip is computed; with the
	 * defaults 2835 / 2826 the front speed is raised by about 0.32 %.
	 */
	double radius_base = 2835;		// radius_base: raggio imbardamento
	double radius_ref  = 2826;		// raggio dinamico ruota (libera)
	public double rear_radius = 2835;		// raggio dinamico ruota (propulsione)
	int statoPneum_warning_counter = 0;
	int statoPneum_counter = 0;
	int autonomia_km = 0;
	/**
	 * Moving-average window for the fuel level; the constructor resizes it from
	 * vettore_dimensione_filtri.txt and sets referenceVal_fuel_level to the same length.
	 */
	double [] timerBuffer_fuel_level = new double [200];
	int fuel_timerCounter = 0;
	int referenceVal_fuel_level = 200;
	double ultimoArrivatoBluedash_fuel_level = 0;
	/**
	 * ultimiDueOutput_fuel_level keeps the last two averaged outputs, [1] being the newer, for
	 * extrapolation when a reading repeats.
	 */
	double [] ultimiDueOutput_fuel_level = new double[2];
	int contatore2_fuel_level = 0;

	/**
	 * Tyre state code: 2 after reset or a finished calibration, 3 when Azzeramento_pneumatici2
	 * counts past 4000 calls, 4 while the slip average is outside ±1.5, 6 from
	 * retrieveDataFromDefaults for vehicles outside its list.
	 */
	public static int stato_pneumatici = 2;
	public double slide_driving2 ;
	double roll_kal = 0;
	double speed_filter_prec = 0;
	
	/**
	 * tau and raggioRuota are replaced per vehicle in the constructor; vehicles that match no
	 * branch keep 11.0 and 0.27.
	 */
	double acc2 = 0, tinj, tdead, kstat, raggioRuota = 0.27, tau= 11.0 , massa = 3000;

	boolean vbatt_over_5 = false;
	
	private String error = "";
	private String [] farfalle_array = null, rpm_array = null, adattivita_coeff_arr = null;
	
	private double [] freccia_sx_30sec = new double [200];
	private int freccia_sx_counter_30sec = 0;
	private int freccia_sx_counter_global = 0;
	private double fuel_bars_vespa_sport = 0;
	private boolean freccia_sport = false;
	private double reserve_vespa_sport = 0;
	private double speed_units = 0;
	private double coeffVbatt_lowFilter = 0.05;
	private double coeffSpeed_lowFilter = 0.25;
	private double coeffWater_lowFilter = 0.12;
	private double coeffRpm_lowFilter = 0.27;
	private double coeffRoll_lowFilter = 0.065; 
	private double coeffFuelcons_inst_kmlh_lowFilter = 0.27;
	private double coeffTcslip_lp_inst = 0.07;
	private double coeffVelpost_lowFilter = 0.07;
	private double coeffVelant_lowFilter = 0.07;
	private double coeffThrust_lowFilter = 0.17;
	/**
	 * Fixed step, in seconds, used for every integration in variable_filtering_function; callers
	 * are expected to run that pass about this often.
	 */
	private float variableFiltering_timeInterval = 0.03f;
	/**
	 * Both counters start at -2. ReceivedData adds one per frame, so the first frame gives -1 and
	 * the second 0, and only then does variable_filtering_function start working.
	 */
	public double contatore_aggiornamento_old = -2;
	public double contatore_aggiornamento = -2;
	private int contatore_uscita = 0;
	private int Digital = 0;
	private double outEfficienzaLowFilter2 = 0;
	private double coeffEfficienza_lowFilter2 = 0.1;

	double deltaTime = 0, deltaTime_hours = 0;
	float incrementalDistance = 0;
	public double efficienza_inst, efficienza_avg; 
	long millis = 0;
	double freqCount = 0;

	Context ctx;
	private CsvReader csv;
	String[] consumo_stabilizzato_array, voto_array, speed_array, speed_slip_array, slip_array;

	/**
	 * Loads every calibration value and table for GblPref.vehicleSelected. A CsvReader result
	 * whose first element contains ArrayError: is only logged, and construction goes on with the
	 * next file.
	 */
	public Filters(Context context) {
		// Sizes the axes from the 125 tables so they exist before initializeFuelLevelTorque; for a
		// vehicle matching none of its groups, these zero-filled arrays of the 125 sizes stay in
		// place.
		colonne = new double [colonne125.length];
		righe = new double [righe125.length];
		sizeRighe = righe125.length;
		sizeColonne = colonne125.length;
		matrixFuel = matrixCoppia = null;
		
		ctx = context;
		csv = new CsvReader(ctx);
		String[] fattoreMoltiplicativoVelocita_array = csv.ArrayFromFile("fattoreMoltiplicativoVelocita.txt", false);
		error = fattoreMoltiplicativoVelocita_array[0];
		if (error.contains("ArrayError:")){
			PLog.d("ERRORE", "ERRORE");
		}

		// Vehicles 911, 912, 921, 922 and any code from 3000 up take the speed gain from the
		// file's second entry; all others take the first.
		if(GblPref.vehicleSelected==911||GblPref.vehicleSelected==912||
		   GblPref.vehicleSelected==921||GblPref.vehicleSelected==922||
		   GblPref.vehicleSelected >=3000)
		   speed_gain = Double.valueOf(fattoreMoltiplicativoVelocita_array[1]);
		else
		   speed_gain = Double.valueOf(fattoreMoltiplicativoVelocita_array[0]);
		freccia_sx_over_30 = false;
		freccia_sx_fillin = false;
		for (int i=0; i<200; i++){
			freccia_sx_30sec[i] = 0;}
		freccia_sx_counter_30sec = 0;

		String [] vettore_dimensione = csv.ArrayFromFile("vettore_dimensione_filtri.txt", false);
		error = vettore_dimensione[0];
		if (error.contains("ArrayError:")){
			PLog.d("ERRORE", "ERRORE");
		}

		// The eighth entry of vettore_dimensione_filtri.txt sets the fuel moving-average length;
		// with 200, the level is the mean of the last 200 samples.
		int fuel_size = Integer.valueOf(vettore_dimensione[7]);
		timerBuffer_fuel_level = new double[fuel_size];
		referenceVal_fuel_level = fuel_size;

		String [] fuelConsumptionCoeff = csv.ArrayFromFile("fuelConsumptionCoeff.txt", false);
		error = fuelConsumptionCoeff[0];
		if (error.contains("ArrayError:")){
			PLog.d("ERRORE", "ERRORE");
		}
		// kstat and tdead come in pairs from fuelConsumptionCoeff.txt, entries 0-1, 2-3, 4-5 or
		// 6-7 by vehicle group; other vehicles keep both at 0.
		if(GblPref.vehicleSelected == 11
				||GblPref.vehicleSelected == 12 
				||GblPref.vehicleSelected == 311
			    ||GblPref.vehicleSelected == 911
			    ||GblPref.vehicleSelected == 912
			    ||GblPref.vehicleSelected == 921
			    ||GblPref.vehicleSelected == 922
			    ||GblPref.vehicleSelected == 1100) {
			kstat = Double.valueOf(fuelConsumptionCoeff[0]);
			tdead = Double.valueOf(fuelConsumptionCoeff[1]);
		} 
		else if(GblPref.vehicleSelected == 31
			    ||GblPref.vehicleSelected == 32) {
			kstat = Double.valueOf(fuelConsumptionCoeff[2]);
			tdead = Double.valueOf(fuelConsumptionCoeff[3]);				
		} 
		else if(GblPref.vehicleSelected == 41
			    ||GblPref.vehicleSelected == 511
			    ||GblPref.vehicleSelected == 512) {
			kstat = Double.valueOf(fuelConsumptionCoeff[4]);
			tdead = Double.valueOf(fuelConsumptionCoeff[5]);				
		} 
		else if(GblPref.vehicleSelected == 1000
		    ||GblPref.vehicleSelected == 1001
		    ||GblPref.vehicleSelected == 3500
		    ||GblPref.vehicleSelected == 2000
		    ||GblPref.vehicleSelected == 2100) {
			kstat = Double.valueOf(fuelConsumptionCoeff[6]);
			tdead = Double.valueOf(fuelConsumptionCoeff[7]);				
		} 

		String [] tauCoeff = csv.ArrayFromFile("tauCoeff.txt", false);
		error = tauCoeff[0];
		if (error.contains("ArrayError:")){
			PLog.d("ERRORE", "ERRORE");
		}
		// tau is picked from tauCoeff.txt by vehicle; a vehicle in no branch keeps the field
		// default 11.0.
		if(GblPref.vehicleSelected == 31
				||GblPref.vehicleSelected == 32
				||GblPref.vehicleSelected == 3400) {
			tau = Double.valueOf(tauCoeff[1]);			
		} 
		else if(GblPref.vehicleSelected == 11
				||GblPref.vehicleSelected == 12) {
			tau = Double.valueOf(tauCoeff[0]);	
		}
		else if(GblPref.vehicleSelected == 41
				||GblPref.vehicleSelected == 42) {
			tau = Double.valueOf(tauCoeff[2]);	
		} 
		else if(GblPref.vehicleSelected == 41
				||GblPref.vehicleSelected == 42) {
			tau = Double.valueOf(tauCoeff[2]);			
		} 
		else if(GblPref.vehicleSelected == 311
				||GblPref.vehicleSelected == 1100
				||GblPref.vehicleSelected == 3000
				||GblPref.vehicleSelected == 3100
				||GblPref.vehicleSelected == 3101
				||GblPref.vehicleSelected == 3102
				||GblPref.vehicleSelected == 3300) {
			tau = Double.valueOf(tauCoeff[3]);			
		} 
		else if(GblPref.vehicleSelected == 511) {
			tau = Double.valueOf(tauCoeff[4]);			
		} 
		else if(GblPref.vehicleSelected == 512
				||GblPref.vehicleSelected == 3200) {
			tau = Double.valueOf(tauCoeff[4]);			
		} 
		else if(GblPref.vehicleSelected == 911) {
			tau = Double.valueOf(tauCoeff[7]);			
		} 
		else if(GblPref.vehicleSelected == 912
				||GblPref.vehicleSelected == 3500) {
			tau = Double.valueOf(tauCoeff[8]);			
		} 
		else if(GblPref.vehicleSelected == 921
				||GblPref.vehicleSelected == 1000) {
			tau = Double.valueOf(tauCoeff[5]);			
		} 
		else if(GblPref.vehicleSelected == 922
				||GblPref.vehicleSelected == 1001) {
			tau = Double.valueOf(tauCoeff[6]);			
		} 
		
		String name = "vettore_speed.csv";

		// Wheel radius used as the divisor in the thrust formula; 0.27 remains for vehicles not
		// named here.
		if(GblPref.vehicleSelected==911
		 ||GblPref.vehicleSelected==912
		 ||GblPref.vehicleSelected==921
		 ||GblPref.vehicleSelected==922	
		) {
			raggioRuota = 0.235;
		} else {
			if(	GblPref.vehicleSelected == 1000
			 || GblPref.vehicleSelected == 1001	
			 || GblPref.vehicleSelected == 2000
			 || GblPref.vehicleSelected == 2100) {
				raggioRuota = 0.248;
			}
			else if(GblPref.vehicleSelected==3500) {
				raggioRuota = 0.2363;
			}
		}
	
		// Clears the battery latch, its ten-slot buffer and the slip history before the saved
		// totals are restored.
		vbatt_over_5 = false;
		
		for (int i=0; i<VBATT_FILTER_1SEC_VAL;i++)
			 vbatt_filter_1sec[i] = 0;
		
		vbatt_filter_counter_1sec = 0;

		stato_pneumatici = 2;

		for(int i=0; i<100; i++)
			slipArray[i] = 0;

		statoPneum_warning_counter = 0;
		statoPneum_counter = 0;
		autonomia_km = 0;
		
		// Must run before the first fuel-level call, because it creates GblPref.datiUtenteCorrenti
		// when it is null and fuelLevelFilter_fnc_vespa reads slot 5 of it.
		retrieveDataFromDefaults();
		// initializeFuelLevelTorque returns "" or "Error: " plus the message, so this check
		// matches only failures raised by its own ArrayError checks.
		error=initializeFuelLevelTorque();
		if (error.contains("ArrayError:")){
			PLog.d("ERRORE", "ERRORE");
		}
		
		error = "";
		String[] consumo_stabilizzato_retrive_array = csv.ArrayFromFile("consumi_stabilizzato_prove.csv", false);
		error = consumo_stabilizzato_retrive_array[0];
		if (error.contains("ArrayError:")){
			PLog.d("ERRORE", "ERRORE");
		}

		// Value column for vectorComputation; it must have at least as many entries as the speed
		// breakpoints it is paired with, since both are read with the same indices.
		consumo_stabilizzato_array = consumo_stabilizzato_retrive_array;

		String[] voto_retrive_array = csv.ArrayFromFile("vettore_voti.csv", false);
		error = voto_retrive_array[0];
		if (error.contains("ArrayError:")){
			PLog.d("ERRORE", "ERRORE");
		}
		
		voto_array = voto_retrive_array;
		
		// Only the error of this default read is checked; speed_array is taken from the file
		// chosen by name below.
		String[] speed_retrive_array = csv.ArrayFromFile("vettore_speed.csv", false);
		error = speed_retrive_array[0];
		if (error.contains("ArrayError:")){
			PLog.d("ERRORE", "ERRORE");
		}
		
		// The breakpoint file depends on the vehicle; unlisted vehicles read vettore_speed.csv
		// again.
		if(	GblPref.vehicleSelected==11
			|| GblPref.vehicleSelected==12
			|| GblPref.vehicleSelected==911
		
				) {
		    name = "vettore_speed 125ie.csv";

		} else if (	GblPref.vehicleSelected==41
				|| GblPref.vehicleSelected==511
				|| GblPref.vehicleSelected==512
				|| GblPref.vehicleSelected==3200
			
				) {
			    name = "vettore_speed.csv";
		
		}else if (	GblPref.vehicleSelected==311						    
					|| GblPref.vehicleSelected==912
					|| GblPref.vehicleSelected==1100
					|| GblPref.vehicleSelected==3000
					|| GblPref.vehicleSelected==3100
					|| GblPref.vehicleSelected==3101
					|| GblPref.vehicleSelected==3300
				) 
		{
			name = "vettore_speed 300.csv";
		}
		else if (	GblPref.vehicleSelected==31
				|| GblPref.vehicleSelected==32
				|| GblPref.vehicleSelected==3400
				|| GblPref.vehicleSelected==3102) 
		{
			name = "vettore_speed 350.csv";
	
		} else if(GblPref.vehicleSelected==921
				|| GblPref.vehicleSelected==1000
				|| GblPref.vehicleSelected==2000
				)
		
		{
			name = "vettore_speed 946_eu.csv";
		}
		else if(GblPref.vehicleSelected==922
				|| GblPref.vehicleSelected==1001
				|| GblPref.vehicleSelected==2100
				|| GblPref.vehicleSelected==3500
				)
		{
			name = "vettore_speed 946_us.csv";
		}

		
		PLog.d("TAG","LEGGO SPEED");
		

		String[] name_array = csv.ArrayFromFile(name, false);
		error = name_array[0];
		if (error.contains("ArrayError:")){
			PLog.d("ERRORE", "ERRORE");
		}
		
		speed_array = name_array;

		// Breakpoints and thresholds for rollioFilter_fnc: speeds in vettore_speed_slip.csv, slip
		// limits in vettore_slip.csv.
		String[] speed_slip_retrive_array = csv.ArrayFromFile("vettore_speed_slip.csv", false);
		error = speed_slip_retrive_array[0];
		if (error.contains("ArrayError:")){
			PLog.d("ERRORE", "ERRORE");
		}


		speed_slip_array = speed_slip_retrive_array;

		
		String[] slip_retrive_array = csv.ArrayFromFile("vettore_slip.csv", false);
		error = slip_retrive_array[0];
		if (error.contains("ArrayError:")){
			PLog.d("ERRORE", "ERRORE");
		}

		
		slip_array = slip_retrive_array;
				
	}

	/**
	 * Returns the last value stored in error; after construction that is the first element read
	 * from vettore_slip.csv, which contains ArrayError: only if that read failed.
	 */
	public String getError(){
		return error;
	}

	/**
	 * Reads the first DQData of the key's list; a missing key or an empty list yields 0, so absent
	 * signals behave like zero readings.
	 */
	private double getDoubleValueFromMap(Map<String,List<DQData>> map, String key){		
		if (map.get(key)!=null && map.get(key).size() > 0)		  
			return map.get(key).get(0).getDoubleValue();

		return 0;
		
	}
	
	/**
	 * Same lookup for flags; a missing key or empty list yields false.
	 */
	private boolean getBooleanValueFromMap(Map<String,List<DQData>> map, String key){
	
		if (map.get(key)!=null && map.get(key).size() > 0)
            
            return map.get(key).get(0).getBoolValue();
		
		return false;
	}

	/**
	 * Per-frame decode for the variant fed only by dataMap: throttle, rpm period, battery, speed,
	 * turn indicator, fuel bars and reserve. Torque uses the previous pass's filtered throttle and
	 * rpm, and fuel use comes from injection time.
	 */
	public String ReceivedData_vespa_sport(KRLIDataObject[] KRLIDO, CanDataObject[] CDO, double[] IDO, int interrupt, Map<String, List<DQData>> dataMap){
	
		Log.e("PMPSPORT","ReceivedData_vespa_sport");
	
		// The modulo keeps the counter in 0..99 once it is non-negative; vBattFilter_fnc_new
		// compares it with its previous value to see whether frames are still arriving.
		contatore_aggiornamento++;
	
		contatore_aggiornamento = contatore_aggiornamento % 100.0;
	
			fuel_bars_vespa_sport = getDoubleValueFromMap(dataMap, "fuel_bars");
			freccia_sport = getBooleanValueFromMap(dataMap, "turn_indicator");
			GblPref.freccie_vespa_sport = freccia_sport;
			reserve_vespa_sport = getDoubleValueFromMap(dataMap, "reserve");


			farfalla = getDoubleValueFromMap(dataMap, "ANG_FAR");
	
			// Throttle readings above 100 are treated as closed.
			if (farfalla > 100){
				farfalla = 0;
			}
	
			farfalla_datalog = farfalla;
	
			// Maps 0..100 % onto 3.8..88.0, the throttle axis of the torque table; 50 % gives
			// 45.9, and 100 % is later clamped to the table's last breakpoint.
			farfalla = farfalla_datalog * 84.2 / 100.0 + 3.8;
	
			rpm = getDoubleValueFromMap(dataMap, "RPM");
	
			// The RPM signal is a period: 60 * 250000 / raw, so raw 3000 gives 5000 rpm; 0 and
			// 0xffff read as 0 rpm.
			if ((rpm != 0xffff) && (rpm != 0)) {
				rpm = (60 * 250000) / rpm;
			} else {
				rpm = 0;
			}

			vBatt = getDoubleValueFromMap(dataMap, "battery_meter");
	
		    // Battery comes in tenths of a volt, so 125 becomes 12.5.
		    vBatt = vBatt / 10.0;

			speed = getDoubleValueFromMap(dataMap, "speedometer");

			speed_units = getDoubleValueFromMap(dataMap, "speed_units");

			// speed_units 1 means the speedometer reports miles, converted with 1.61.
			if (speed_units == 1.0) {
				speed *= 1.61;
			}

			ASR_state = 1.0;

			// Uses farfalla_filter and rpm_filter from the last filtering pass, not the throttle
			// and rpm decoded just above.
			torque = matrixComputation(farfalla_filter, rpm_filter, false);

			torque =  ((torque * 10.7) / 9.1);

			// Thrust is the smaller of wheel force, tau * torque / raggioRuota, and power divided
			// by speed in m/s (floored at 1 m/s), then divided by 10. At 20 Nm, tau 11, radius
			// 0.27 and 6000 rpm, 36 km/h: min(814.8, 12560 / 10) / 10 = 81.48.
			thrust = Math.min(tau * torque / raggioRuota, torque * rpm / 60.0 * 6.28 / Math.max(1,(speed / 3.6)))/10.0;

			tinj = getDoubleValueFromMap(dataMap, "Tinj");

			// rpm / 120 is half the revolutions per second, multiplied by the net injection time
			// (tinj - tdead) / kstat and scaled to litres per hour.
			fuelConsumption_lh = (tinj - tdead) / kstat * rpm / 120.0 * 3.6 / 1000.0 / 0.72;

			// Closed throttle overrides the formula: above 2000 rpm consumption is 0, from 300 to
			// 2000 rpm it is a fixed 0.2 l/h, below 300 rpm the formula stands.
			if ((rpm > 2000) && (farfalla_datalog == 0)) {
				fuelConsumption_lh = 0;
			}

			if ((rpm >= 300) && (rpm <= 2000) && (farfalla_datalog == 0)) {
				fuelConsumption_lh = 0.2;
			}

			speed_raw = speed / speed_gain;

			// Distance per litre with consumption floored at 0.1 l/h: 50 km/h at 2 l/h gives 25;
			// any result above 60 is cut to 60.
			fuelConsumption_kml = speed_raw / Math.max(0.1, fuelConsumption_lh);

			// A non-positive result, such as at standstill, is shown as 60.
			if (fuelConsumption_kml <= 0){
				fuelConsumption_kml = 60;
			}

			if (fuelConsumption_kml > 60){
				fuelConsumption_kml = 60;
			}

			// Speed and rpm are clamped only after fuel use is computed, so those figures see the
			// unclamped values.
			if (speed < 0) {
				speed = 0;
			} else if (speed > 180) {
				speed = 180;
			}
	
			if (rpm > 12000) {
				rpm = 12000;
			} else if (rpm < 0) {
				rpm = 0;
			}

			// rpm / 60 * 6.28 turns rpm into rad/s, so 20 Nm at 6000 rpm gives 12.56 kW.
			potenza = torque_filter * rpm_filter / 60.0 * 6.28 / 1000.0;

			return "";
		}

	/**
	 * Per-frame decode with two paths: vehicles from 3000 up read named signals from dataMap, all
	 * others read the indexed KRLIDO, CDO and IDO arrays. Both paths set speed, rpm, throttle,
	 * torque, thrust, power, fuel use and slip, and the frame ends by mirroring the totals into
	 * GblPref.datiUtenteCorrenti.
	 */
	public String ReceivedData(KRLIDataObject[] KRLIDO, CanDataObject[] CDO, double[] IDO, int interrupt, Map<String, List<DQData>> dataMap) {

		contatore_aggiornamento++;
		contatore_aggiornamento = contatore_aggiornamento % 100.0;
		// The BlueDash turn-signal state (arrows) of this frame, read by segnaleFreccia_fnc.
		Digital = interrupt;

		if (GblPref.vehicleSelected >= 3000) {

			farfalla = getDoubleValueFromMap(dataMap, "Throttle");

			farfalla_datalog = farfalla;

			// Throttle percent is mapped linearly onto the torque table's throttle axis; with
			// breakpoints 3.8..85, 50 % gives 44.4.
			farfalla = (farfalla_datalog / 100.0) * (colonne[sizeColonne - 1] - colonne[0]) + colonne[0];

			vBatt = getDoubleValueFromMap(dataMap, "battery_voltage");

			vBatt = vBatt / 10.0;

			water_temp = getDoubleValueFromMap(dataMap, "th2o");

			// The coolant signal carries a +40 offset, so raw 130 means 90.
			water_temp = water_temp - 40;

			rpm = getDoubleValueFromMap(dataMap, "EngineSpeed");

			vel_ant = getDoubleValueFromMap(dataMap, "FrontWheelSpeed");

			// Wheel speeds arrive in hundredths: 4523 becomes 45.23.
			vel_ant = vel_ant / 100.0;

			vel_post = getDoubleValueFromMap(dataMap, "RearWheelSpeed");

			vel_post = vel_post / 100.0;

			vel_ant2 = getDoubleValueFromMap(dataMap, "FrontWheelSpeed2");

			vel_ant2 = vel_ant2 / 100.0;

			asr_state = (int) getDoubleValueFromMap(dataMap, "asr_state");

			// These vehicles take speed as the mean of both front wheels; the others use the rear
			// wheel.
			if ((GblPref.vehicleSelected == 3100) || (GblPref.vehicleSelected == 3101) || (GblPref.vehicleSelected == 3102) || (GblPref.vehicleSelected == 3200)) {
				speed = ((vel_ant + vel_ant2) / 2.0) * speed_gain;
				roll_lock_status = (int) getDoubleValueFromMap(dataMap, "NST_substato");
				roll_lock_substatus = (int) getDoubleValueFromMap(dataMap, "NST_stato");
			} else {
				speed = (vel_post) * speed_gain;
			}

			// torque is refreshed here, but thrust on the next line uses torque_filter, which only
			// picks up this value on the next filtering pass.
			torque = matrixComputation(farfalla_filter, rpm_filter, false);
			if ((GblPref.vehicleSelected == 3101)) {
				torque *= 1.08;
			}
			thrust = Math.min(tau * torque_filter / raggioRuota, torque_filter * rpm_filter / 60.0 * 6.28f / Math.max(1, (speed_filter / 3.6f))) / massa * massa / 9.81f;

			Log.d("Slip", "rear_radius: " + rear_radius);
			Log.d("Slip", "rear_radius_ref: " + radius_ref);

			// Slip in percent of rear speed, front speed scaled by the radius ratio: front 50,
			// rear 52 and radii 2835 / 2826 give (52 - 50.159) / 52 * 100 ≈ 3.54. While either
			// filtered wheel speed is 4 or below, slip is 0.
			if ((frontspeed_filter > 4) && (rearspeed_filter > 4))
				slip = ((rearspeed_filter - (frontspeed_filter * rear_radius / radius_ref)) / rearspeed_filter) * 100;
			else if (farfalla_filter > 4)
				slip = 0;
			else
				slip = 0;

			if (speed < 0)
				speed = 0.0;
			else if (speed > 180)
				speed = 180;

			Log.d("dati", "fule_total: " + fuelConsumption_lh_total);

			potenza = torque_filter * rpm_filter / 60.0 * 6.28f / 1000.0;

			millis = System.currentTimeMillis();

			// The first frame only stores its time; deltaTime is computed from the second frame
			// on.
			if (counterTime == 0) {
				timeArray[1] = millis;
				counterTime = 1;
			} else {
				timeArray[0] = timeArray[1];
				timeArray[1] = millis;

				deltaTime = (timeArray[1] - timeArray[0]) / 1000.0;
				deltaTime_hours = deltaTime / 3600.0;

				Log.d("dati", "fule_total: " + fuelConsumption_lh_total);

			}

			if (GblPref.vehicleSelected == 3200) {
				// Fuel from the per-vehicle injection table: table value * 60 / 10^6 / 0.72 *
				// rpm_filter / 2. Vehicle 3200 looks up the raw throttle percent, the others the
				// filtered, table-scaled throttle.
				fuelConsumption_lh = ((matrixComputation2((farfalla_datalog), rpm_filter, matrixBenzinaV7, vettoreFarfalleV7Fuel, vettoreRpmV7Fuel) * 60.0) / Math.pow(10, 6) / 0.72f) * rpm_filter / 2;
			} else {
				fuelConsumption_lh = ((matrixComputation2((farfalla_filter), rpm_filter, matrixBenzinaV7, vettoreFarfalleV7Fuel, vettoreRpmV7Fuel) * 60.0) / Math.pow(10, 6) / 0.72f) * rpm_filter / 2;
			}

			// Overrides in order: engine stopped gives 0, no torque above 2000 rpm gives 0, and
			// torque of at most 1 between 300 and 2000 rpm gives 0.2 l/h.
			if (rpm == 0) {
				fuelConsumption_lh = 0;
			}

			if ((rpm > 2000) && (torque == 0)) {
				fuelConsumption_lh = 0;
			}

			if ((rpm >= 300) && (rpm <= 2000) && (torque <= 1)) {
				fuelConsumption_lh = 0.2;
			}
			
			// Vehicle 3101 replaces everything above with its own consumption signal scaled by
			// 0.05.
			if (GblPref.vehicleSelected == 3101) {
				fuelConsumption_lh = (0.05 * getDoubleValueFromMap(dataMap, "FUEL_CONSUMPTION"));
			}

			speed_raw = speed / speed_gain;

			Log.d("Ugo" , "Speed_raw: " + speed_raw);
			Log.d("Ugo" , "Speed: " + speed);

			fuelConsumption_kml = speed_raw / Math.max(0.1, fuelConsumption_lh);

			if (fuelConsumption_kml <= 0) {
				fuelConsumption_kml = 60;
			}

			if (fuelConsumption_kml > 60) {
				fuelConsumption_kml = 60;
			}
		} else {
            Log.d("dati", "fule_total: " + fuelConsumption_lh_total);

			// The legacy path reads the battery from IDO[0], dividing by 3640; 45864 gives 12.6 V.
			vBatt = IDO[0];
		
		    vBatt = vBatt / 3640;
		
		    if((GblPref.vehicleSelected == 11)
                  ||(GblPref.vehicleSelected == 12)
                  ||(GblPref.vehicleSelected == 31)
                  ||(GblPref.vehicleSelected == 32)
                  ||(GblPref.vehicleSelected == 41)
                  ||(GblPref.vehicleSelected == 42)
				  ||(GblPref.vehicleSelected == 911)
			      ||(GblPref.vehicleSelected == 912)
			      ||(GblPref.vehicleSelected == 921)
			      ||(GblPref.vehicleSelected == 922)
			      ||(GblPref.vehicleSelected == 1000)
				  ||(GblPref.vehicleSelected == 1001)
				  ||(GblPref.vehicleSelected == 2000)
				  ||(GblPref.vehicleSelected == 2100)
				
				) {
				
		    	// The IDO[2] speed signal is a period: 73313.78125 / raw, so raw 1466 gives about
		    	// 50.0; 65535 reads as stopped.
		    	speed = IDO[2];
			
                double speed1= IDO[3];
                
                if (speed != 65535)
					speed = 73313.78125 / speed;
				 else
					speed = 0;

			     roll_lock_status = 1;
			     roll_lock_substatus = 10;
			     water_temp = 0;
			     asr_state=1;
			
		    } else {
			
		    	// CAN speed in quarter units: 200 becomes 50.
		    	speed = (CDO[4].getSignalValue()) * 0.25;

				long timestamp = CDO[4].getTimestamp();

		        roll_lock_status = (int) CDO[5].getSignalValue();
		        roll_lock_substatus = (int) CDO[6].getSignalValue() ;
		        water_temp = 0; 
		        asr_state=1;	        
		    }

		    // vel_ant still holds the previous frame's CDO[3] value here, because it is refreshed
		    // further down.
		    if(GblPref.vehicleSelected == 512
		    		||GblPref.vehicleSelected == 1100) {
		    	
				vel_ant2 = (CDO[7].getSignalValue()) / 100.0;
				asr_state = (int) CDO[10].getSignalValue();
				speed = (vel_ant + vel_ant2) / 2.0;
                water_temp = CDO[8].getSignalValue() - 40;
		    }
			if(GblPref.vehicleSelected == 911
		    		||GblPref.vehicleSelected == 912) {

				asr_state = (int) CDO[10].getSignalValue();
				speed = (speed * 4.0 / 5.0);
				water_temp = CDO[8].getSignalValue() - 40;
			}
			
			if(	GblPref.vehicleSelected == 1000
					||GblPref.vehicleSelected == 1001 ) {

				speed = speed / 10.0;
				
			}
			if(	GblPref.vehicleSelected == 2000
					||GblPref.vehicleSelected == 2100 ) {

				speed = (speed / 10.0 * 0.81f);

			}
			
			// The gain is applied once for every legacy vehicle, before the clamp to 0..180.
			speed = speed * speed_gain;
		
		    if (speed < 0) {
			  speed = 0.0;
            } else if (speed > 180) {
                speed = 180;
            }

		     // speed_raw divides the gain back out of the clamped speed; distance and distance per
		     // litre are built from it.
		     speed_raw = speed / speed_gain;

		    if((GblPref.vehicleSelected == 11)
				||(GblPref.vehicleSelected == 31)
				||(GblPref.vehicleSelected == 41)
            	||(GblPref.vehicleSelected == 1000)
				||(GblPref.vehicleSelected == 1001)
            	||(GblPref.vehicleSelected == 2000)
            	||(GblPref.vehicleSelected == 2100)) {

				// Vehicles 11, 31 and 41 read rpm directly; the 1000/1001/2000/2100 group reads a
				// period decoded as 60 * 250000 / raw.
				rpm = KRLIDO[0].getSignalValue();

				if (GblPref.vehicleSelected==1000||GblPref.vehicleSelected==1001||GblPref.vehicleSelected==2000||GblPref.vehicleSelected==2100) {
					if ((KRLIDO[0].getSignalValue() != 0xffff) && (KRLIDO[0].getSignalValue() != 0)) {
						rpm = (60 * 250000) / KRLIDO[0].getSignalValue();
					} else rpm = 0;
				}		        

				Log.d("rpm", "rpm:" + rpm);
				
				timeStampRpm = KRLIDO[0].getTimestamp();

				if ((GblPref.vehicleSelected==1000)||(GblPref.vehicleSelected==1001)||(GblPref.vehicleSelected==2100)||(GblPref.vehicleSelected==2000)) {
				    farfalla_datalog = KRLIDO[1].getSignalValue();
					// For this group the throttle signal is a percentage mapped onto 4..88.
					farfalla = KRLIDO[1].getSignalValue() * 84.0 / 100.0 + 4.0;			        
	     		}
				else{		    
					// Other KRLIDO vehicles report throttle on a 4..87 scale: raw 45.5 gives 50 %,
					// clamped to 0..100, while the torque lookup gets raw / 10.
					farfalla_datalog = (KRLIDO[1].getSignalValue() - 4) * 100.0 / (87 - 4);
	
					if (farfalla_datalog < 0) {
						farfalla_datalog = 0;
					} else if (farfalla_datalog > 100) {
						farfalla_datalog = 100;
					}

					farfalla = KRLIDO[1].getSignalValue() / 10.0;	 	    
				}	
				timeStampFarfalla = KRLIDO[1].getTimestamp();

			} else {
		        rpm = CDO[1].getSignalValue();
		        timeStampRpm = CDO[1].getTimestamp();

				// farfalla_datalog e' in %
			    farfalla_datalog = CDO[0].getSignalValue();

				Log.d("Farfalla", "farfalla_datalog: " + farfalla_datalog);

			    // Same linear map from percent onto the torque table's throttle axis as on the
			    // dataMap path.
			    farfalla = (CDO[0].getSignalValue() / 100.0) * (colonne[sizeColonne - 1] - colonne[0]) + colonne[0];

			    timeStampFarfalla = CDO[0].getTimestamp();

			    if (GblPref._debug) {
			    	PLog.i("SignalFilter:", String.valueOf(rpm));
			    	PLog.i("SignalFilterFarf:", String.valueOf(farfalla));
				}
			}

			// The legacy path caps rpm at 10000.
			if(rpm > 10000) {
				rpm = 10000;
			}
		    else if (rpm < 0){
		      rpm = 0;
		    }
		    
			if (GblPref._debug) {
				PLog.i("SignalFilter_rpm", String.valueOf(rpm));
			}
			
			Log.d("DEB","1");

		    // Torque() reads the previous pass's filtered throttle and rpm; the thrust below uses
		    // torque_filter, which still holds the previous pass's torque.
		    Torque();

		    Log.d("DEB","2");
	
		    thrust = Math.min(tau * torque_filter / raggioRuota, torque_filter * rpm_filter / 60.0 * 6.28f / Math.max(1, (speed_filter / 3.6f))) / massa * massa / 9.81f;

		    if ((GblPref.vehicleSelected==1000)||(GblPref.vehicleSelected==1001)||(GblPref.vehicleSelected==2000)||(GblPref.vehicleSelected==2100)) {
		    	tinj = KRLIDO[2].getSignalValue();
		    }
			else{
			// Vehicles outside the 1000/1001/2000/2100 group report injection time at half scale,
			// so it is doubled.
			tinj = KRLIDO[2].getSignalValue() * 2.0;
			}
						
			Log.d("Filters_tinj", "tinj : " + tinj);

			long timestamp = KRLIDO[2].getTimestamp();
	
			if ((GblPref.vehicleSelected==2000)||(GblPref.vehicleSelected==2100)) {
			// Vehicles 2000 and 2100 use a linear injector model instead of kstat and tdead, and a
			// negative result becomes 0.
			fuelConsumption_lh = ((tinj * 0.0012f - 0.5603f) * 0.95f) * rpm / 120.0 * 3.6f / 1000.0 / 0.72f;
		    if (fuelConsumption_lh < 0){
		    fuelConsumption_lh = 0;
		    }
			}
			else{
			fuelConsumption_lh = (tinj - tdead) / kstat * rpm / 120.0 * 3.6f / 1000.0 / 0.72f;
			}

			Log.d("cons", "tdead : " + tdead);
			Log.d("cons", "kstat : " + kstat);
			Log.d("cons", "rpm : " + rpm);
			Log.d("cons", "fuelConsumption_lh : " + fuelConsumption_lh);

			// Vehicles 921 and 922 scale consumption down by 0.9.
			if ((GblPref.vehicleSelected==921)||(GblPref.vehicleSelected==922)) {
				fuelConsumption_lh = fuelConsumption_lh * 0.9f;
			}

		    // The 0.1 l/h floor also covers negative consumption, so the result is never negative
		    // because speed_raw is clamped at 0.
		    fuelConsumption_kml = speed_raw / Math.max(0.1, fuelConsumption_lh);
			  
		    Log.d("cons","fuelConsumption_kml PRIMA DEL LIMIT: " + fuelConsumption_kml);
			  
			if (fuelConsumption_kml > 60) {
				fuelConsumption_kml = 60;
			}

		    Log.d("cons","fuelConsumption_kml DOPO IL LIMIT: " + fuelConsumption_kml);
		  		
    		millis = System.currentTimeMillis();	
    		
    		if(counterTime == 0){
    			timeArray[1] = millis;
    			counterTime = 1;
    		}
    		else{
    			timeArray[0] = timeArray[1];
    			timeArray[1] = millis;
    			
    			deltaTime = (timeArray[1]-timeArray[0])/(1000.0);
    			deltaTime_hours = deltaTime / 3600.0; 
    		}

		    // On this path a negative or NaN average becomes 60, and 60 is also the cap.
		    if (fuelConsumption_lh_medio >= 60)
				fuelConsumption_lh_medio = 60;
			else if (fuelConsumption_lh_medio == Double.POSITIVE_INFINITY)
				fuelConsumption_lh_medio = 60;
			else if (fuelConsumption_lh_medio < 0 || Double.isNaN(fuelConsumption_lh_medio))
				fuelConsumption_lh_medio = 60.0;

			// Raw fuel-sensor reading consumed by fuelLevelFilter_fnc and
			// fuelLevelFilter_fnc_vespa.
			tensi = IDO[1];
		    		    				   
		    potenza = torque_filter * rpm_filter / 60.0 * 6.28f / 1000.0;
			
			if (GblPref._debug) {
	    		PLog.i("VAL_TORQUE", String.valueOf(torque_filter));
	    		PLog.i("VAL_RPM", String.valueOf(rpm_filter));
			}

			slip = 0;

		    timestamp = CDO[3].getTimestamp();
	
		    // Front and rear wheel speeds come in hundredths and are clamped to 0..180 before the
		    // filtering pass smooths them.
		    vel_ant = CDO[3].getSignalValue() / 100.0;
	
		    if (vel_ant > 180) {
				vel_ant = 180;
			} 
	        else if (vel_ant < 0){
		    	vel_ant = 0;
		    }
	    
		    timestamp = CDO[2].getTimestamp();

			vel_post = CDO[2].getSignalValue() / 100.0;

			if (vel_post > 180) {
				vel_post = 180;
			} 
	        else if (vel_post < 0) {
				vel_post = 0;
			}

			// A zero radius, for example restored from saved data, falls back to
			// GblPref.rear_radius or else to 2835.
			if (rear_radius == 0.0) {
				if (GblPref.rear_radius != 0) {
					rear_radius = GblPref.rear_radius;
				} else {
					rear_radius = 2835.0;
				}
			}

			if ((frontspeed_filter > 4) && (rearspeed_filter > 4))
				slip = ((rearspeed_filter - (frontspeed_filter * rear_radius / radius_ref)) / rearspeed_filter) * 100;
			else if (farfalla_filter > 4)
				slip = 0;
			else
				slip = 0;

			limit_counter = 1;
		}

		// Mirrors the running totals into GblPref.datiUtenteCorrenti on every frame without
		// persisting them.
		saveDataInDefaultsMids();

		return "";
	}

	/**
	 * 2D table lookup on matrix[rpm][farfalle]. Both breakpoint arrays must be ascending and match
	 * the matrix dimensions. Inputs are clamped to the table range and the nearest breakpoint is
	 * found, with ties picking the higher index. Slopes are taken along the nearest row and
	 * column, and spans of 0.1 or less give slope 0. The result is floored at 0. With rpm
	 * breakpoints {1000, 2000}, farfalle {0, 100} and matrix {{0, 10}, {20, 30}}, inputs 1500 and
	 * 50 give 10 + 0.02 * 500 = 20 (at throttle 100, the higher of the tie), then 20 - 0.1 * 50 =
	 * 15.
	 */
	double matrixComputation2(double farfalle, double rpm, double[][] matrix, double[] farfalle_array, double[] rpm_array) {

		double result = 0;

		int farfallaMax, farfallaMin, rpmMax, rpmMin, rpmASize, farfalleASize;
		farfalleASize = farfalle_array.length;
		// Breakpoints are copied to float, so comparisons and slopes run at float precision.
		float[] farfalle_float = new float[farfalle_array.length];
		for (int i = 0; i < farfalle_array.length; i++) {
			farfalle_float[i] = (float) farfalle_array[i];
		}

		rpmASize = rpm_array.length;
		float[] rpm_float = new float[rpm_array.length];
		for (int i = 0; i < rpm_array.length; i++) {
			rpm_float[i] = (float) rpm_array[i];
		}

		farfallaMax = farfalleASize - 1;
		farfallaMin = 0;
		rpmMax = rpmASize - 1;
		rpmMin = 0;

		if (farfalle >= farfalle_float[farfallaMax]) {
			farfalle = farfalle_float[farfallaMax];
		} else if (farfalle <= farfalle_float[farfallaMin]) {
			farfalle = farfalle_float[farfallaMin];
		}

		if (rpm >= rpm_float[rpmMax]) {
			rpm = rpm_float[rpmMax];
		} else if (rpm <= rpm_float[rpmMin]) {
			rpm = rpm_float[rpmMin];
		}

		float min_delta, min_delta2;
		int indice_min = 0, indice_min_2 = 0;
		// 12000 is the starting distance for the nearest-breakpoint search; because <= is used,
		// the later of two equally near breakpoints wins.
		min_delta = 12000;
		min_delta2 = 12000;

		for (int rpmIndice = rpmMin; rpmIndice <= rpmMax; rpmIndice++) {
			if (Math.abs(rpm_float[rpmIndice] - rpm) <= min_delta) {
				min_delta = (float) Math.abs(rpm_float[rpmIndice] - rpm);
				indice_min = rpmIndice;
			}
		}

		for (int farfallaIndice = farfallaMin; farfallaIndice <= farfallaMax; farfallaIndice++) {
			if (Math.abs(farfalle_float[farfallaIndice] - farfalle) <= min_delta2) {
				min_delta2 = (float) Math.abs(farfalle_float[farfallaIndice] - farfalle);
				indice_min_2 = farfallaIndice;
			}
		}

		int up_break, down_break;
		int upFar, downFar;
		// The bracketing pair is the nearest breakpoint and its neighbour on the input's side; an
		// exact hit makes both ends the same index.
		if (rpm_float[indice_min] - rpm > 0) {
			up_break = indice_min;
			down_break = indice_min - 1;
		} else if (rpm_float[indice_min] - rpm < 0) {
			up_break = indice_min + 1;
			down_break = indice_min;
		} else {
			up_break = indice_min;
			down_break = up_break;
		}

		if (farfalle_float[indice_min_2] - farfalle > 0) {
			upFar = indice_min_2;
			downFar = indice_min_2 - 1;
		} else if (farfalle_float[indice_min_2] - farfalle < 0) {
			upFar = indice_min_2 + 1;
			downFar = indice_min_2;
		} else {
			upFar = indice_min_2;
			downFar = upFar;
		}

		// Clamping keeps the neighbour index inside the table when the nearest breakpoint is the
		// first or last.
		if (down_break < rpmMin)
			down_break = rpmMin;
		if (up_break > rpmMax)
			up_break = rpmMax;

		if (downFar < farfallaMin)
			downFar = farfallaMin;
		if (upFar > farfallaMax)
			upFar = farfallaMax;

		float[] moltOutput = new float[2];
		float[] coppia_mid = new float[2];
		float[] coppia_mid2 = new float[2];

		coppia_mid[0] = (float) matrix[down_break][indice_min_2];
		coppia_mid[1] = (float) matrix[up_break][indice_min_2];
		coppia_mid2[0] = (float) matrix[indice_min][downFar];
		coppia_mid2[1] = (float) matrix[indice_min][upFar];

		float varPrecDown, varPrecUp;

		double farfalle_intervallo = Math.abs(farfalle_float[upFar] - farfalle_float[downFar]);
		if (farfalle_intervallo <= 0.1) {
			moltOutput[0] = 0;
		} else {
			moltOutput[0] = (coppia_mid2[1] - coppia_mid2[0]) / (farfalle_float[upFar] - farfalle_float[downFar]);
		}
		if (Math.abs(rpm_float[up_break] - rpm_float[down_break]) <= 0.1) {
			moltOutput[1] = 0;
		} else {
			moltOutput[1] = (coppia_mid[1] - coppia_mid[0]) / (rpm_float[up_break] - rpm_float[down_break]);
		}

		varPrecDown = (float) (rpm - rpm_float[down_break]);
		varPrecUp = (float) (rpm_float[up_break] - rpm);
		float varFarf1 = (float) (farfalle - farfalle_float[downFar]);
		float varFarf2 = (float) (farfalle_float[upFar] - farfalle);

		float temp_rpm;

		// Interpolation starts from whichever rpm end is nearer, then adds the throttle term
		// measured from the nearer throttle end.
		if (varPrecDown > varPrecUp) {
			temp_rpm = coppia_mid[1] - moltOutput[1] * varPrecUp;

			if (varFarf1 >= varFarf2)
				result = temp_rpm - moltOutput[0] * varFarf2;
			else if (varFarf1 <= varFarf2)
				result = temp_rpm + moltOutput[0] * varFarf1;
		} else {
			temp_rpm = coppia_mid[0] + moltOutput[1] * varPrecDown;

			if (varFarf1 >= varFarf2)
				result = temp_rpm - moltOutput[0] * varFarf2;
			else if (varFarf1 <= varFarf2)
				result = temp_rpm + moltOutput[0] * varFarf1;
		}

		if (result < 0)
			result = 0;

		return result;
	}

	/**
	 * Looks up torque from the filtered throttle and rpm, then applies a per-vehicle ratio: 13/12
	 * for 1000, 10.7/9.1 for 1001, 14.4/12 for 2100 and 11.5/9.1 for 2000. The result goes into
	 * torque, which variable_filtering_function then blends into torque_filter.
	 */
	public void Torque() {
		torque = matrixComputation(farfalla_filter, rpm_filter, false);
		if (GblPref.vehicleSelected == 1000) {
			torque = torque * 13.0 / 12.0;
		} else if (GblPref.vehicleSelected == 1001) {
			torque = torque * 10.7f / 9.1f;
		} else if (GblPref.vehicleSelected == 2100) {
			torque = torque * 14.4f / 12.0;
		} else if (GblPref.vehicleSelected == 2000) {
			torque = torque * 11.5 / 9.1f;
		}
		Log.d("torque", "Torque: " + torque);
	}
	
	/**
	 * Built-in axes for the 125 and 500 torque tables: 20 throttle breakpoints (colonne) and 32
	 * rpm breakpoints (righe). The 350 pair stays null until initializeFuelLevelTorque loads it
	 * from files.
	 */
	static double[] colonne125 = new double[] {3.8, 4.4, 5.0, 5.6 , 6.2 , 7.2, 8.6, 10.2, 12.3, 14.6, 17.5, 20.8, 24.8, 29.6, 35.3, 42, 50, 59.8, 71.3, 85};
	static double[] righe125 = new double[] {1300, 1400, 1500, 1600, 1700, 1800, 1900, 2000, 2250, 2500, 3000, 3500, 4000, 4500, 5000, 5500, 6000, 6500, 7000, 7250, 7500, 7750, 8000, 8250, 8500, 8750, 9000, 9250, 9500, 9750, 10000, 10500};

	static double[] colonne350 = null;
	static double[] righe350 = null;

	static double[] colonne500 = new double[] {3.5, 4.2, 4.9, 6, 7.2, 8.7, 10.4, 12.4, 14.7, 17.3, 20.4, 24,28.2,32.9,38.5,45,52.5,61.2,71.4,83.2};
	static double[] righe500 = new double[] {1200, 1300, 1400, 1500, 1600, 1700, 1800, 2000, 2250, 2500, 2750, 3000, 3250, 3500, 3750, 4000, 4250, 4500, 4750, 5000, 5250, 5500, 5750, 6000, 6250, 6500, 6750, 7000, 7250, 7500, 8000, 8500};

	/**
	 * Converts the raw sensor reading tensi into a fuel level. It solves the divider for the
	 * sender resistance with a 110 series resistor and a 0.7 drop, picks the nearest tabulated
	 * resistance, and maps it to a level. Example: vBatt 12.7 and Vs 2 give 110 * 2 / 10 = 22 ohm,
	 * index 22, level 11. The level is then averaged over referenceVal_fuel_level samples.
	 */
	public double fuelLevelFilter_fnc() { 
		double []voltaggi = new double []  
				{0.2, 0.5, 1, 1.5, 2, 2.5, 3, 3.5, 4, 4.5, 5, 5.5, 6, 6.5, 7, 7.5, 8, 8.5, 9, 9.5, 10, 10.5, 11, 11.5, 12, 12.5, 13, 13.5, 14, 14.5, 15, 15.5, 15.85};
		 
		double []ohm = new double [] 
				{95, 93.3, 85.85, 79.8, 76, 72.2, 69.3, 66.45, 62.8, 60.8, 57.05, 53.3, 51.2, 47.4, 44.75, 42.4, 39.15, 36.85, 34.4, 31.15, 27.9, 25.3, 22, 19.1, 16, 12.5, 10.25, 8, 6.3, 4.65, 4.65, 4.65, 3};
		 
		tensioneSensoreRino = tensi;
		double Vs = (tensi / 3640.0);

		final double fuel_val_err = 0;
		 
		final double fuel_val_ok = 7.0;
				
		double val_h = 0, ohm_teorici = 0, Vres = 110, fuel_val = 0, fuel_level_out = fuel_val_ok; 
		 
		int i = 0, index = 0;
		double min = 9999;
			
		if((vBatt - Vs) > 0){
				 
		  val_h = (Vres * Vs)/(vBatt - 0.7f - Vs);
			
		  ohm_teorici = val_h;

		  // The strict < keeps the first of equal resistances, since 4.65 appears three times, so
		  // the chain below yields voltaggi[index].
		  for (i = 0; i < ohm.length; i++){
			 if(Math.abs(ohm_teorici - ohm[i]) < min){
			   min = Math.abs(ohm_teorici - ohm[i]);
			   index = i;
			  }
		   }
					  
		   if(  ohm[index] == ohm[0] ) 
		    	 fuel_val = voltaggi[0];
		   else if(  ohm[index] == ohm[1] )
	     		 fuel_val = voltaggi[1];
		   else if(  ohm[index] == ohm[2] )
	     		 fuel_val = voltaggi[2];
		   else if(  ohm[index] == ohm[3] )
	     		 fuel_val = voltaggi[3];
		   else if(  ohm[index] == ohm[4] )
	     		 fuel_val = voltaggi[4];
		   else if(  ohm[index] == ohm[5] )
	     		 fuel_val = voltaggi[5];
		   else if(  ohm[index] == ohm[6] )
	     		 fuel_val = voltaggi[6];
		   else if(  ohm[index] == ohm[7] )
	     		 fuel_val = voltaggi[7];
		   else if(  ohm[index] == ohm[8] )
	     		 fuel_val = voltaggi[8];
		   else if(  ohm[index] == ohm[9] )
	     		 fuel_val = voltaggi[9];
		   else if(  ohm[index] == ohm[10] )
			     fuel_val = voltaggi[10];
		   else if(  ohm[index] == ohm[11] )
			     fuel_val = voltaggi[11];
		   else if(  ohm[index] == ohm[12] )
			     fuel_val = voltaggi[12];
		   else if(  ohm[index] == ohm[13] )
			     fuel_val = voltaggi[13];
		   else if(  ohm[index] == ohm[14] )
			     fuel_val = voltaggi[14];
		   else if(  ohm[index] == ohm[15] )
			     fuel_val = voltaggi[15];
		   else if(  ohm[index] == ohm[16] )
			     fuel_val = voltaggi[16];
		   else if(  ohm[index] == ohm[17] )
			     fuel_val = voltaggi[17];
		   else if(  ohm[index] == ohm[18] )
			     fuel_val = voltaggi[18];
		   else if(  ohm[index] == ohm[19] )
			     fuel_val = voltaggi[19];
		   else if(  ohm[index] == ohm[20] )
			     fuel_val = voltaggi[20];
		   else if(  ohm[index] == ohm[21] )
			     fuel_val = voltaggi[21];
		   else if(  ohm[index] == ohm[22] )
			     fuel_val = voltaggi[22];
		   else if(  ohm[index] == ohm[23] )
			     fuel_val = voltaggi[23];
		   else if(  ohm[index] == ohm[24] )
			     fuel_val = voltaggi[24];
		   else if(  ohm[index] == ohm[25] )
				 fuel_val = voltaggi[25];
		   else if(  ohm[index] == ohm[26] )
				 fuel_val = voltaggi[26];
		   else if(  ohm[index] == ohm[27] )
				 fuel_val = voltaggi[27];
		   else if(  ohm[index] == ohm[28] )
				 fuel_val = voltaggi[28];
		   else if(  ohm[index] == ohm[29] )
				 fuel_val = voltaggi[29];
		   else if(  ohm[index] == ohm[30] )
				 fuel_val = voltaggi[30];
		   else if(  ohm[index] == ohm[31] )
				 fuel_val = voltaggi[31];
		   else if(  ohm[index] == ohm[32] )
				 fuel_val = voltaggi[32];
		   else 
			     fuel_val = 0;

		   // filtro a media mobile
		   if(fuel_timerCounter >= referenceVal_fuel_level){
		        
		        // A reading equal to the previous stored one is replaced by a linear extrapolation
		        // 2 * last - previous of the averaged outputs, clamped to 0..17; outputs 8.0 then
		        // 7.9 give 7.8.
		        if (fuel_val == ultimoArrivatoBluedash_fuel_level) {
					fuel_val = ultimiDueOutput_fuel_level[1] + (ultimiDueOutput_fuel_level[1] - ultimiDueOutput_fuel_level[0]);
						    
					if(fuel_val <= 0){
						fuel_val = 0;
					}
					else if (fuel_val >= 17)
						fuel_val = 17;	    
		        }
		        
		        for (int k = 1; k<referenceVal_fuel_level; k++){
					 timerBuffer_fuel_level[k-1] = timerBuffer_fuel_level[k];
				 }
			
		    	 timerBuffer_fuel_level[referenceVal_fuel_level-1] = fuel_val;
		    	 double sum_fuel_level = 0;
					   
		    	 for (int k = 0; k < referenceVal_fuel_level; k++){
		    		 sum_fuel_level += timerBuffer_fuel_level[k];
		    	 }
				 fuel_level_out = (sum_fuel_level / referenceVal_fuel_level);
		    	 	
		    	 // The output history shifts only after its two seed slots have been filled by the
		    	 // block below.
		    	 if(contatore2_fuel_level >= 2){
					 ultimiDueOutput_fuel_level[0] = ultimiDueOutput_fuel_level[1];
					 ultimiDueOutput_fuel_level[1] = fuel_level_out;
		    	 }
				 	
		     }
			 else{
				timerBuffer_fuel_level[fuel_timerCounter] = fuel_val_ok;
				    	  
			    fuel_timerCounter++;
			    fuel_val = fuel_val_err;	    	 
					        
			 }
				 
					    
			//Filtro2 in cascata
			if(contatore2_fuel_level < 2){
				ultimiDueOutput_fuel_level[contatore2_fuel_level] = fuel_level_out;	
				contatore2_fuel_level++;
			}

			ultimoArrivatoBluedash_fuel_level = fuel_val;

			fuel_level_filter = fuel_level_out;

			// Range is level times distance per litre, written before the clamp below, so it uses
			// the unclamped level.
			GblPref.AUTONOMIA_KM = fuel_level_filter * fuelConsumption_lh_medio;

			// The low-fuel warning is latched once per instance, the first time the level reaches
			// 3 or less.
			if(signalAutonomia_ack==false){
				if(fuel_level_filter <= 3.0f)
				{
					signalAutonomia_ack=true;
					GblPref.AUTONOMIA_WARN=true;
				}
			}

			if(fuel_level_filter > 15.85) {
				fuel_level_filter = 15.85;
			}
			else if(fuel_level_filter < 0) {
				fuel_level_filter = 0;
			}

		   }
			
		   else {
			   // When the battery voltage does not exceed the sensor voltage, the divider cannot
			   // be solved; the level reads 7.0 and the window is left untouched.
			   fuel_level_filter = fuel_val_ok;
			   if(fuel_level_filter<= 0.0) fuel_level_filter =  fuel_val_ok;
		   }
		 
		  return fuel_level_filter;
		  
	}
	
	/**
	 * Range comes from fuel bars: max(20, bars * 3 * distance per litre) truncated to int, so 4
	 * bars at 30 give 360. The warning latches when reserve equals 1, and the return value is
	 * fixed at 1.
	 */
	public double fuelLevelFilter_fnc_vespa_sport() {
		autonomia_km =  (int) ( Math.max(20.0 , (fuel_bars_vespa_sport * 3.0 * fuelConsumption_lh_medio)));

		GblPref.AUTONOMIA_KM = autonomia_km;

		if(signalAutonomia_ack==false){
			if(reserve_vespa_sport == 1)
			{
				signalAutonomia_ack=true;
				GblPref.AUTONOMIA_WARN=true;
			}		
		}

		return 1;
	}
		 
	/**
	 * Fuel level for a 5 V sender divider with eight table points. The result is averaged like
	 * fuelLevelFilter_fnc, but the window is seeded with the last saved level instead of a fixed
	 * value.
	 */
	public double fuelLevelFilter_fnc_vespa() {

		double []voltaggi = new double []  
				{1, 1.4, 2.4, 3.4, 4.6, 5.8, 7, 8.5};
		 
		double []ohm = new double [] 
				{91, 74.5, 63.5, 52.5, 42.5, 30.1, 12.3, 5};
		 
		int num_byte = 2;
		double valTemp = 0;
		 
		// The two passes give valTemp = tensi * 256 + tensi, i.e. tensi * 257, before scaling by
		// 3640.
		for(int i=0; i<num_byte; i++) {
			valTemp *= 256;
			valTemp += tensi;
		}
		
		tensioneSensoreRino = valTemp;
		valTemp = valTemp / 3640.0;
		 
		double Vs = valTemp, Vres = 0, Vcc = 5.0, fuel_val = 0, fuel_level_out;
		double ohm_teorici = 0;

		// Vehicles 911 and 912 use a 40 ohm reference resistor, others 94; with 94 and Vs 2.5, R =
		// 94 * 2.5 / 2.5 = 94, nearest 91, level 1.
		if(GblPref.vehicleSelected == 911
			|| GblPref.vehicleSelected == 912)
			Vres = 40;
		else
			Vres = 94;

		double value = Vcc - Vs;

		if(value > 0) {
			double val_h = (Vres * Vs)/(Vcc - Vs); // Valore resistenza

			ohm_teorici = val_h;

			float err = 9999;
			int index = 0;

			for(int i=0; i<ohm.length; i++) {
				if(Math.abs(ohm_teorici - ohm[i]) < err) {
					err = (float) Math.abs(ohm_teorici - ohm[i]);
					index = i;
				}
			}

			if(ohm[index] == ohm[0])
				fuel_val = voltaggi[0];
			else if(ohm[index] == ohm[1])
				fuel_val = voltaggi[1];
			else if(ohm[index] == ohm[2])
				fuel_val = voltaggi[2];
			else if(ohm[index] == ohm[3])
				fuel_val = voltaggi[3];
			else if(ohm[index] == ohm[4])
				fuel_val = voltaggi[4];
			else if(ohm[index] == ohm[5])
				fuel_val = voltaggi[5];
			else if(ohm[index] == ohm[6])
				fuel_val = voltaggi[6];
			 else if(ohm[index] == ohm[7])
				fuel_val = voltaggi[7];
			else 
				fuel_val = 0;

			if(fuel_timerCounter >= referenceVal_fuel_level){

		        // A repeated reading is extrapolated from the last two outputs, as in
		        // fuelLevelFilter_fnc, but clamped to 0..8.5.
		        if (fuel_val == ultimoArrivatoBluedash_fuel_level){
					fuel_val = ultimiDueOutput_fuel_level[1] + (ultimiDueOutput_fuel_level[1] - ultimiDueOutput_fuel_level[0]);
							    
					if(fuel_val <= 0){
						fuel_val = 0;
					}
					else if (fuel_val >= 8.5)
						fuel_val = 8.5;	
				}

		        for (int k = 1; k<referenceVal_fuel_level; k++){
					 timerBuffer_fuel_level[k-1] = timerBuffer_fuel_level[k];
				}
				 
				 timerBuffer_fuel_level[referenceVal_fuel_level-1] = fuel_val;			    	

				double sum_fuel_level = 0;

		    	 for (int k = 0; k < referenceVal_fuel_level; k++){
		    		sum_fuel_level = sum_fuel_level + timerBuffer_fuel_level[k];
		    	 }

		    	fuel_level_out = (sum_fuel_level/referenceVal_fuel_level);
				    	
				if(contatore2_fuel_level >= 2){
					ultimiDueOutput_fuel_level[0] = ultimiDueOutput_fuel_level[1];
					ultimiDueOutput_fuel_level[1] = fuel_level_out;
		    	 }
			}
			else {
				// While filling, the window is seeded with the last saved level from
				// datiUtenteCorrenti slot 5, or 4.25 when the array is empty or the level is not
				// positive.
				if(GblPref.datiUtenteCorrenti.length !=0)
					fuel_level_out = GblPref.datiUtenteCorrenti[5];
				else
					fuel_level_out = 4.25;
				
				if(fuel_level_out <= 0.0)
					fuel_level_out =  4.25;
				 
				timerBuffer_fuel_level[fuel_timerCounter] = fuel_level_out;
					    	  
			    fuel_timerCounter++;
				
			    fuel_val = 0;	    	 
			}
				    	
			if(contatore2_fuel_level < 2){
				 ultimiDueOutput_fuel_level[contatore2_fuel_level] = fuel_level_out;	
				 contatore2_fuel_level++;
			}

			ultimoArrivatoBluedash_fuel_level = fuel_val;

			fuel_level_filter = fuel_level_out;

			// Range is stored in autonomia_km only; this method does not write
			// GblPref.AUTONOMIA_KM.
			autonomia_km = (int) (fuelConsumption_lh_medio * fuel_level_filter);

			if(signalAutonomia_ack==false){
				// The warning latches at 1.4 or below on this sensor's scale.
				if(fuel_level_filter <= 1.4)
				{
					signalAutonomia_ack=true;
					GblPref.AUTONOMIA_WARN=true;
				}		
			} 

			if(fuel_level_filter > 8.5) {
				fuel_level_filter = 8.5;
			}
			else if(fuel_level_filter < 0) {
				 fuel_level_filter = 0;
			}
		}
		else {
			// Without a solvable reading the level falls back to the saved value or 7.0, and a
			// non-positive value also becomes 7.0.
			if(GblPref.datiUtenteCorrenti.length != 0)
				fuel_level_filter = GblPref.datiUtenteCorrenti[5];
			else
				fuel_level_filter = 7.0;

			if(fuel_level_filter <= 0.0)
				fuel_level_filter = 7.0;
		}

		return fuel_level_filter;
	}
	
	/**
	 * Shared by segnaleFreccia_fnc and segnaleFreccia_vespa_sport_fnc, so calling both on one
	 * instance mixes their windows.
	 */
	private boolean freccia_sx_over_30 = false, freccia_sx_fillin = false;
	
	/**
	 * Same computation as fuelConsFilter_fnc_new, but it also returns the filtered instantaneous
	 * distance per litre.
	 */
	public double fuelConsFilter_fnc() { 

		double consumo_stabilizzato_value = vectorComputation((fuelConsumption_kml_filter), consumo_stabilizzato_array, speed_array);

		// Below 4 km/h a fixed 30 is fed into the efficiency low-pass instead of the table value.
		efficienza_inst = efficienzaFilter_fnc((speed_filter >= 4) ? consumo_stabilizzato_value : 30) ;

		efficienza_avg = vectorComputation((fuelConsumption_lh_medio), consumo_stabilizzato_array, speed_array);
		
		 return fuelConsumption_kml_filter;
	
	}
	
	
	/**
	 * First-order low-pass with weight 0.1: from 0 with a steady 30 the output runs 3, 5.7, 8.13.
	 */
	private double efficienzaFilter_fnc(double vettore) {
	    outEfficienzaLowFilter2 = outEfficienzaLowFilter2 * (1 - coeffEfficienza_lowFilter2) + coeffEfficienza_lowFilter2 * vettore;
		return outEfficienzaLowFilter2;
	}

	public int statopneum_fnc() {
		return stato_pneumatici;
	}
		 	
	/**
	 * Builds a slow slip average only while cruising: 30 < speed < 120, acceleration from -0.05 up
	 * to 0.1 - 0.0007 * speed, and roll within ±10. A speed outside the range or braking harder
	 * resets the run count, while a failed inner test only skips the sample.
	 */
	public void CheckWarning2() {

		if ((speed_filter > 30) && (speed_filter < 120) && (acc_filter2 >= (-0.05))) {
			if ((acc_filter2 <= (0.1 + (speed_filter * (-0.0007)))) && (Math.abs(gravity_filter2) <= 10)) {
				// Above 65 km/h a speed allowance is removed: at 89 km/h slip drops by (89 - 50) /
				// 240 = 0.1625.
				if (speed_filter > 65) {
					slip_tires = slip - (speed_filter - 50) / 240;
				} else {
					slip_tires = slip;
				}
				slip_marcia2 = slip_marcia2 * 0.99 + slip_tires * 0.01;
				indice_slip2++;
			}
		} else
			indice_slip2 = 0;

		// Each run of 100 qualifying samples moves slip_warning2 15 % toward slip_marcia2.
		if (indice_slip2 == 100) {
			indice_slip2 = 0;
			slip_warning2 = slip_warning2 * 0.85 + slip_marcia2 * 0.15;
		}

		s_warn_avg = slip_warning2;

		// Hysteresis: the state becomes 4 beyond ±1.5 and returns to 2 only once the magnitude
		// falls below 1.2.
		if ((slip_warning2 > 1.5) || (slip_warning2 < (-1.5))) {

			stato_pneumatici = 4;

		} else if (stato_pneumatici == 4) {
			if (Math.abs(slip_warning2) < 1.2)
				stato_pneumatici = 2;
		}

	}
	

	/**
	 * Calibrates the rear radius while riding steadily at 25..50 km/h with |acceleration| below
	 * 0.085 and |roll| at most 15. It averages the rear/front speed ratio with weight 0.015 and,
	 * after 200 qualifying calls in a row, sets rear_radius = radius_ref * ratio. For example, a
	 * ratio of 1.003 gives 2834.48, which is stored under REARRADIUS.
	 */
	public void Azzeramento_pneumatici2() {
		Log.d("Filters", "--> Azzeramento_pneumatici2");
		if ((speed_filter <= 50) && (speed_filter > 25) && (Math.abs(acc_filter2) < 0.085) && (Math.abs(gravity_filter2) <= 15)) {
			slip_azzeramento2 = slip_azzeramento2 * 0.985 + 0.015 * (rearspeed_filter / frontspeed_filter);
			slip_azzeramento_counter2++;}
		else
			slip_azzeramento_counter2 = 0;

		if (slip_azzeramento_counter2 == 200) {
			rear_radius = radius_ref * slip_azzeramento2;
		    stato_pneumatici = 2;

			count_azzeramento2 = 0;
			slip_azzeramento_counter2 = 0;
			GblPref.SetPreferences(false,"REARRADIUS",String.valueOf(rear_radius),"Double");
		}
		
		// Counts every call; if no calibration completes within 4000 calls, the state becomes 3
		// and both counters restart.
		count_azzeramento2++;
		
		if (count_azzeramento2 > 4000)
			{stato_pneumatici = 3;
			count_azzeramento2 = 0;
			slip_azzeramento_counter2 = 0;
			}

	}
	

	/**
	 * Restores the default radii, clears the slip and calibration state, and stores the default
	 * rear radius under REARRADIUS.
	 */
	public void reset_Pneumatici2() {
		stato_pneumatici = 2;
		slip_azzeramento2 = 1;
		slip_warning2 = 0;
		rear_radius = 2835.0;
		radius_base = 2835.0;
		radius_ref = 2826.0;
		indice_slip2 = 0;
		slip_azzeramento_counter2 = 0;
		count_azzeramento2 = 0;
		GblPref.SetPreferences(false,"REARRADIUS",String.valueOf(rear_radius),"Double");

	}

	/**
	 * Same on-time detector as segnaleFreccia_fnc, fed by the dataMap turn indicator.
	 */
	public int segnaleFreccia_vespa_sport_fnc() {


		int freccia_sx_filtered = 0;
	
		int freccia_sx_filtered_bit = (freccia_sport ? 1 : 0);
	
		// The first on sample opens a 200-sample window. A window with at least 10 on samples
		// counts and starts another, while a window with fewer ends detection. After 10 counting
		// windows in a row the method returns 1 for that single call and rearms.
		if((freccia_sx_filtered_bit == 1) && (freccia_sx_over_30 == false)){
			freccia_sx_counter_global = 0;//Azzera contatori
			freccia_sx_counter_30sec = 0;//Azzera contatori
	
			freccia_sx_over_30 = true;
			freccia_sx_fillin = true;
	
			freccia_sx_30sec[freccia_sx_counter_30sec] = freccia_sx_filtered_bit;
			freccia_sx_counter_30sec++;
		}
		else if (freccia_sx_fillin == true){
			if(freccia_sx_counter_30sec < 200){
				freccia_sx_30sec[freccia_sx_counter_30sec] = freccia_sx_filtered_bit;
				freccia_sx_counter_30sec++;
			}
			else {
				int freccia_sx_count = 0;
				
				for(int i=0 ; i<200 ; i++){
					if(freccia_sx_30sec[i] == 1)
						freccia_sx_count++;
				}
				if(freccia_sx_count >= 10){
							freccia_sx_counter_30sec = 0;//Azzera contatori
							freccia_sx_counter_global++;
				}
				else{
							freccia_sx_fillin = false;
							freccia_sx_over_30 = false;
				}
				
				if(freccia_sx_counter_global == 10){
					freccia_sx_counter_global = 0;
					freccia_sx_fillin = false;
					freccia_sx_over_30 = false;
	
					//Imposta il messaggio
					freccia_sx_filtered = 1;
				}
			}
		}
	
		return freccia_sx_filtered;
	}

	/**
	 * Detects a turn signal left on, from the frame's interrupt value, where 1 or 2 count as on.
	 * It returns 1 only on the call that completes the tenth consecutive 200-sample window holding
	 * at least 10 on samples.
	 */
	public int segnaleFreccia_fnc() {

		
		int freccia_sx_filtered = 0;

		int freccia_sx_filtered_bit = ((Digital == 1) || (Digital == 2) ? 1 : 0);

		if((freccia_sx_filtered_bit == 1) && (freccia_sx_over_30 == false)){
			freccia_sx_counter_global = 0;//Azzera contatori
			freccia_sx_counter_30sec = 0;//Azzera contatori

			freccia_sx_over_30 = true;
			freccia_sx_fillin = true;

			freccia_sx_30sec[freccia_sx_counter_30sec] = freccia_sx_filtered_bit;
			freccia_sx_counter_30sec++;
		}
		else if (freccia_sx_fillin == true){
			if(freccia_sx_counter_30sec < 200){
				freccia_sx_30sec[freccia_sx_counter_30sec] = freccia_sx_filtered_bit;
				freccia_sx_counter_30sec++;
			}
			else {
				int freccia_sx_count = 0;
				
				for(int i=0 ; i<200 ; i++){
					if(freccia_sx_30sec[i] == 1)
						freccia_sx_count++;
				}
				
				// Slots are not cleared between windows; each new window overwrites them from
				// index 0 as it fills.
				if(freccia_sx_count >= 10){
							freccia_sx_counter_30sec = 0;//Azzera contatori
							freccia_sx_counter_global++;
				}
				else{
						freccia_sx_fillin = false;
						freccia_sx_over_30 = false;
				}
				
				if(freccia_sx_counter_global == 10){
								freccia_sx_counter_global = 0;
								freccia_sx_fillin = false;
								freccia_sx_over_30 = false;

								//Imposta il messaggio
								freccia_sx_filtered = 1;
				}
			}
		}

		return freccia_sx_filtered;
	}
	
    /**
     * Estimates roll in degrees into roll_kal and updates slide_driving2. Above 10 km/h with a
     * gyro, gyrox times speed in m/s over 9.81 is clamped to ±0.75 and turned into an angle with
     * asin. That angle is blended 5 % with 95 % of the previous roll advanced by gyroz over 0.03
     * s. Example: gyrox 0.2 at 54 km/h and gain 1 gives 0.306 and 17.8°.
     */
    public void rollioFilter_fnc(double accx, double accy, double gyroz, double gyrox, boolean hasGyro){

		PLog.i("ROLL","gyroX_raw: " + gyrox);
		PLog.i("ROLL","gyroZ_raw: " + gyroz);
		double temp=0;
		double a = -0.75;
		
		if (speed_filter > 10) {
			if (hasGyro) {
				temp = gyrox * speed_filter / speed_gain / 3.6f / 9.81f;
				
				if((GblPref.vehicleSelected==911)
				                   ||(GblPref.vehicleSelected==912)
				                   ||(GblPref.vehicleSelected==921)
				                   ||(GblPref.vehicleSelected==922)
				                   ||(GblPref.vehicleSelected==3500)) temp/=1.15f;
				
				// The ±0.75 clamp limits the asin input, capping the estimate near 48.6°.
				if (temp >= 0.75) a = 0.75;
				else if (temp <= -0.75) a = -0.75;
				else a = temp;

				temp = Math.asin(a) * (float) (180.0 / 3.14);
			
				// fusione tra velocita' angolare integrata e angolo stimato dall'accelerazione laterale
				roll_kal = ((gyroz * 0.03 * 180.0 / 3.14f + roll_kal) * 950 + temp * 50) / 1000;
			
			} else if (!hasGyro) {
				roll_kal = 0;
			}
		} else if (speed_filter <= 10) {
			// At 10 km/h or less the roll comes straight from the negated lateral acceleration,
			// with the same clamp and asin.
			temp = -1 * accy;
			if (temp >= 0.75) a = 0.75;
			else if (temp <= -0.75) a = -0.75;
			else a = temp;
			roll_kal = Math.asin(a) * (180.0 / 3.14);
		}

		double slip_array2;

		// Slip threshold for the current filtered speed, taken from the slip tables.
		slip_array2 = vectorComputation(speed_filter, slip_array, speed_slip_array);

		if((GblPref.vehicleSelected == 911)
        ||(GblPref.vehicleSelected == 912)
        ||(GblPref.vehicleSelected == 921)
        ||(GblPref.vehicleSelected == 922) 
		||(GblPref.vehicleSelected == 512)
		||(GblPref.vehicleSelected == 1100)
		||(GblPref.vehicleSelected == 3101)
		||(GblPref.vehicleSelected == 3102)){
				
			// For these vehicles asr_state 1 bleeds slide_driving2 down by 0.1 and 2 raises it by
			// 0.7 up to 200. With asr_state 0, slip at or above the threshold raises it, slip at
			// least 1 below lowers it, and in between it holds.
			if (asr_state==1) {
				temp_ASR2 = 0;
				slide_driving2 -= 0.1;
				slide_driving2 = Math.max(0,slide_driving2);
			}
		     if (asr_state==2) {
		    	 temp_ASR2 += 0.03;
		    	 slide_driving2 += 0.7;
		    	 slide_driving2 = Math.min(200,slide_driving2);
		     }
		     if (asr_state==0) {
		    	 if (slip_filter <= (slip_array2 - 1)) {
				temp_ASR2 = 0;
				slide_driving2 -= 0.1;
				slide_driving2 = Math.max(0,slide_driving2);
			}
				if (slip_filter >= (slip_array2)) {
				temp_ASR2 += 0.03;
				slide_driving2 += 0.7;
				slide_driving2 = Math.min(200,slide_driving2);
		    	 }
			}
		}
		else {
			// Other vehicles always use the slip comparison, with a faster 0.2 bleed.
			if (slip_filter <= (slip_array2 - 1)){
				temp_ASR2 = 0;
				slide_driving2 -= 0.2;
				slide_driving2 = Math.max(0,slide_driving2);
			}
			if (slip_filter >= (slip_array2)) {
				temp_ASR2 += 0.03;
				slide_driving2 += 0.7;
				slide_driving2 = Math.min(200,slide_driving2);
			}

		}
	}
	
	/**
	 * One-dimensional table lookup: breakpoints are parsed from strings on every call, the input
	 * is clamped to their range, and the value is interpolated from the nearer bracket end with
	 * the result floored at 0. Breakpoints {0, 50, 100}, values {10, 20, 40} and input 70 give 20
	 * + 0.4 * 20 = 28. The strict < keeps the first of equally near breakpoints.
	 */
	private double vectorComputation(double valore, String matrice[], String righe_senza_coppia[]) {
		
		double out = 0;
		double [] righe_filter = new double [righe_senza_coppia.length];
			
		int  up_break, down_break, size, base, break_size;
		
		break_size = righe_senza_coppia.length;
		
		Log.d("vector","break_size: " + break_size );
		
		for (int i = 0; i < righe_senza_coppia.length ; i++){
			righe_filter[i] = Double.valueOf(righe_senza_coppia[i]);
		}
		
		size = matrice.length;
		
		double min_delta , val_up, val_down, m_up = 0;
		int indice_min = 0;
		min_delta = 9999;
		
		base = break_size - 1;
		
		if(valore >= righe_filter[base]){
			valore = righe_filter[base];
		}
		else if(valore <= righe_filter[0]){
			valore = righe_filter[0];
		}

		for (int rpmIndice = 0; rpmIndice <= base; rpmIndice++){
			
			Log.d("vector","break_value: " + righe_filter[rpmIndice] );
			if (Math.abs(righe_filter[rpmIndice] - valore) < min_delta){
				
					min_delta = Math.abs(righe_filter[rpmIndice] - valore);
					indice_min = rpmIndice;

			}
			Log.d("vector","mindelta: " + min_delta);
		}
		
		 
		if (righe_filter[indice_min] - valore > 0) { 
			 
			up_break = indice_min;
			down_break = indice_min - 1;
			
		}
		
		else if (righe_filter[indice_min] - valore < 0) {
			
			up_break = indice_min + 1;
			down_break = indice_min;
			
		}
		else {
			
			up_break = indice_min;
			down_break = up_break;
		
		}
		
		if(down_break < 0) down_break = 0;
		if(up_break > base) up_break = base;
		
		Log.d("vector", "up_break: " + up_break );
		Log.d("vector","down_break: " + down_break );			
		
		double [] mid_value = new double [2];
		
		mid_value[0] = Double.valueOf(matrice[down_break]);
		mid_value[1] = Double.valueOf(matrice[up_break]);
		
		Log.d("vector","mid_up: " + mid_value[1]);
		Log.d("vector","mid_down: " + mid_value[0]);
		
		
		// Bracket spans of 0.1 or less, including an exact hit, give slope 0 and return the
		// bracket value.
		if(Math.abs(righe_filter[up_break] - righe_filter[down_break]) <= 0.1)
			  m_up = 0;
		else
			m_up = (mid_value[1] - mid_value[0]) / (righe_filter[up_break] - righe_filter[down_break]);
		
	    val_down = valore - righe_filter[down_break];
	     
	    val_up = righe_filter[up_break] - valore;
	    
	    if(val_down >= val_up)
	     out = mid_value[1] - (m_up * val_up);
	    else
	     out = mid_value[0] + (m_up * val_down);
	    
	     
	    if(out < 0)
	     out = 0;
	     return out;
	}


	/**
	 * Chooses torque and fuel table files and the throttle and rpm axes by vehicle group, from
	 * built-in arrays or text files, then loads both string matrices and, for some vehicles, the
	 * double-valued injection tables. A read flagged ArrayError, or any other exception, ends in
	 * the catch, which returns "Error: " plus the message; success returns "".
	 */
	private String initializeFuelLevelTorque(){

        String err="";
		try{

		String file_name_coppia = "";
		String file_name_fuel = "";

		if(GblPref.vehicleSelected == 11
			|| GblPref.vehicleSelected == 12
			|| GblPref.vehicleSelected == 911
			) {

			file_name_coppia = "coppia125.csv";
			file_name_fuel = "benzina_125.csv";

			// colonne and righe are new arrays filled by copying, so later changes to them leave
			// the static tables untouched.
			int size_col = colonne125.length;
			colonne = new double [size_col];
			sizeColonne = size_col;

			for(int i=0; i<size_col; i++)
				colonne[i] = colonne125[i];

			int size_righe = righe125.length;
			righe = new double [size_righe];

			for(int i=0; i<size_righe; i++)
				righe[i] = righe125[i];

			sizeRighe = size_righe;

		}
		else if(GblPref.vehicleSelected == 31
				|| GblPref.vehicleSelected == 32
				|| GblPref.vehicleSelected == 311
				|| GblPref.vehicleSelected == 313
				|| GblPref.vehicleSelected == 912
				|| GblPref.vehicleSelected == 1100
				|| GblPref.vehicleSelected == 3101
				|| GblPref.vehicleSelected == 3102
				) {
			if(GblPref.vehicleSelected == 32 || GblPref.vehicleSelected == 31 || GblPref.vehicleSelected == 3102)
				file_name_coppia = "coppia350.csv";
			else
				file_name_coppia = "coppia300.csv";	
			
			file_name_fuel = "benzina_350.csv";

			farfalle_array = csv.ArrayFromFile("vettore_farfalle_350.txt", false);
			err = farfalle_array[0];
			if (err.contains("ArrayError:")){
                throw new Exception(err);
			}

			int arraySize = farfalle_array.length;
			// colonne350 and righe350 are static, so loading them here replaces the tables seen by
			// every instance.
			colonne350 = new double [arraySize];

			for(int i=0; i<farfalle_array.length; i++)
				colonne350[i] = Double.valueOf(farfalle_array[i]);
			
			rpm_array = csv.ArrayFromFile("vettore_rpm_350.txt", false);
			err = rpm_array[0];
			if (err.contains("ArrayError:")){
                throw new Exception(err);
			}

			int arraySize2 = rpm_array.length;
			righe350 = new double [arraySize2];

			for(int i=0; i<rpm_array.length; i++)
				righe350[i] = Double.valueOf(rpm_array[i]);

			int size_col = colonne350.length;
			colonne = new double [size_col];
			sizeColonne = size_col;

			for(int i=0; i<size_col; i++)
				colonne[i] = colonne350[i];

			int size_righe = righe350.length;
			righe = new double [size_righe];

			for(int i=0; i<size_righe; i++)
				righe[i] = righe350[i];

			sizeRighe = size_righe;

		}
		else if(GblPref.vehicleSelected == 41
				|| GblPref.vehicleSelected == 42
				|| GblPref.vehicleSelected == 511
				|| GblPref.vehicleSelected == 512
				) {
			file_name_coppia = "coppia500.csv";
			file_name_fuel = "benzina_500.csv";

			int size_col = colonne500.length;
			colonne = new double [size_col];
			sizeColonne = size_col;

			for(int i=0; i<size_col; i++)
				colonne[i] = colonne500[i];

			int size_righe = righe500.length;
			righe = new double [size_righe];

			for(int i=0; i<size_righe; i++)
				righe[i] = righe500[i];

			sizeRighe = size_righe;
		}

		else if(GblPref.vehicleSelected == 3000
				|| GblPref.vehicleSelected == 3100
				|| GblPref.vehicleSelected == 3200
				|| GblPref.vehicleSelected == 3300
				|| GblPref.vehicleSelected == 3400
				) {

			if(GblPref.vehicleSelected == 3000 || GblPref.vehicleSelected == 3100 || GblPref.vehicleSelected == 3300)
				file_name_coppia = "coppia300.csv";	
			else if (GblPref.vehicleSelected == 3200) 
				file_name_coppia = "coppia500.csv";	
			else if (GblPref.vehicleSelected == 3400) 
				file_name_coppia = "coppia350.csv";	
			
			file_name_fuel = "benzina_350.csv";
			
			if(GblPref.vehicleSelected == 3000 || GblPref.vehicleSelected == 3100 || GblPref.vehicleSelected == 3300 || GblPref.vehicleSelected == 3400) {

				farfalle_array = csv.ArrayFromFile("vettore_farfalle_350.txt", false);
				err = farfalle_array[0];
				if (err.contains("ArrayError:")){
                    throw new Exception(err);
				}

				int arraySize = farfalle_array.length;
				colonne350 = new double [arraySize];

				for(int i=0; i<farfalle_array.length; i++)
					colonne350[i] = Double.valueOf(farfalle_array[i]);

				rpm_array = csv.ArrayFromFile("vettore_rpm_350.txt", false);
				err = rpm_array[0];
				if (err.contains("ArrayError:")){
                    throw new Exception(err);
				}

				int arraySize2 = rpm_array.length;
				righe350 = new double [arraySize2];

				for(int i=0; i<rpm_array.length; i++)
					righe350[i] = Double.valueOf(rpm_array[i]);

				int size_col = colonne350.length;
				colonne = new double [size_col];
				sizeColonne = size_col;

				for(int i=0; i<size_col; i++)
					colonne[i] = colonne350[i];

				int size_righe = righe350.length;
				righe = new double [size_righe];

				for(int i=0; i<size_righe; i++)
					righe[i] = righe350[i];

				sizeRighe = size_righe;
			} else if (GblPref.vehicleSelected == 3200) {
				file_name_fuel = "benzina_500.csv";

				farfalle_array = csv.ArrayFromFile("vettore_farfalle_500.txt", false);
				err = farfalle_array[0];
				if (err.contains("ArrayError:")){
                    throw new Exception(err);
				}

				int arraySize = farfalle_array.length;
				colonne350 = new double [arraySize];

				for(int i=0; i<farfalle_array.length; i++)
					colonne350[i] = Double.valueOf(farfalle_array[i]);

				rpm_array = csv.ArrayFromFile("vettore_rpm_500.txt", false);
				err = rpm_array[0];
				if (err.contains("ArrayError:")){
                    throw new Exception(err);
				}

				int arraySize2 = rpm_array.length;
				righe350 = new double [arraySize2];

				for(int i=0; i<rpm_array.length; i++)
					righe350[i] = Double.valueOf(rpm_array[i]);

				int size_col = colonne350.length;
				colonne = new double [size_col];
				sizeColonne = size_col;

				for(int i=0; i<size_col; i++)
					colonne[i] = colonne350[i];

				int size_righe = righe350.length;
				righe = new double [size_righe];

				for(int i=0; i<size_righe; i++)
					righe[i] = righe350[i];

				sizeRighe = size_righe;
			}
		}

		else if(GblPref.vehicleSelected == 921
				|| GblPref.vehicleSelected == 922
				|| GblPref.vehicleSelected == 1000
				|| GblPref.vehicleSelected == 1001
				|| GblPref.vehicleSelected == 2000
				|| GblPref.vehicleSelected == 2100
			   	|| GblPref.vehicleSelected == 3500) 
		{
			
			if( GblPref.vehicleSelected == 921 || GblPref.vehicleSelected == 1000
					|| GblPref.vehicleSelected == 2000|| GblPref.vehicleSelected == 3500) {
			
					file_name_coppia = "Coppia_946.csv";
					file_name_fuel = "benzina_350.csv";
			}
			else {
					file_name_coppia = "Coppia_946_150bis.csv";
					file_name_fuel = "Coppia_946_150bis.csv";
			}

			farfalle_array = csv.ArrayFromFile("Farfalla_946.csv", false);
			err = farfalle_array[0];
			if (err.contains("ArrayError:")){
                    throw new Exception(err);
			}

			int arraySize = farfalle_array.length;
			colonne350 = new double [arraySize];

			for(int i=0; i<farfalle_array.length; i++)
				colonne350[i] = Double.valueOf(farfalle_array[i]);

			rpm_array = csv.ArrayFromFile("Giri_946.csv", false);
            err = rpm_array[0];
            if (err.contains("ArrayError:")){
                  throw new Exception(err);
            }

			int arraySize2 = rpm_array.length;
			righe350 = new double [arraySize2];

			for(int i=0; i<rpm_array.length; i++)
				righe350[i] = Double.valueOf(rpm_array[i]);

			int size_col = farfalle_array.length;
			colonne = new double [size_col];
			sizeColonne = size_col;

			for(int i=0; i<size_col; i++)
				colonne[i] = colonne350[i];

			int size_righe = rpm_array.length;
			righe = new double [size_righe];

			for(int i=0; i<size_righe; i++)
				righe[i] = righe350[i];

			sizeRighe = size_righe;

		}

		// Matrices are checked only through their first cell, which carries ArrayError: when the
		// read failed.
		matrixCoppia = csv.MatrixArrayFromFile(file_name_coppia);
        err = matrixCoppia[0][0];
		if (err.contains("ArrayError:")){
                throw new Exception(err);
		}

		matrixFuel = csv.MatrixArrayFromFile(file_name_fuel);
        err = matrixFuel[0][0];
        if (err.contains("ArrayError:")){
                throw new Exception(err);
        }

		// The double-valued injection tables feed matrixComputation2 and are loaded only for the
		// vehicles named in these branches.
		if(GblPref.vehicleSelected == 3000
		||GblPref.vehicleSelected == 3100
		||GblPref.vehicleSelected == 3101) {

				vettoreRpmV7Fuel = csv.ArrayFromFileToDouble("giri_b_mp3_300_E4.csv", false);
				vettoreFarfalleV7Fuel = csv.ArrayFromFileToDouble("farfalle_b_mp3_300_E4.csv", false);
				matrixBenzinaV7 = csv.MatrixArrayFromFileToDouble("benzina_mp3_300_E4.csv");

			} else if (GblPref.vehicleSelected == 3200) {

				vettoreRpmV7Fuel = csv.ArrayFromFileToDouble("giri_b_mp3_500_E4.csv", false);
				vettoreFarfalleV7Fuel = csv.ArrayFromFileToDouble("farfalla_b_mp3_500_E4.csv", false);
				matrixBenzinaV7 = csv.MatrixArrayFromFileToDouble("benzina_mp3_500_E4.csv");

			} else if (GblPref.vehicleSelected == 3300) {

				vettoreRpmV7Fuel = csv.ArrayFromFileToDouble("giri_b_beverly_300.csv", false);
				vettoreFarfalleV7Fuel = csv.ArrayFromFileToDouble("farfalle_b_beverly_300.csv", false);
				matrixBenzinaV7 = csv.MatrixArrayFromFileToDouble("benzina_beverly_300.csv");

			} else if (GblPref.vehicleSelected == 3400 || GblPref.vehicleSelected == 3102) {

				vettoreRpmV7Fuel = csv.ArrayFromFileToDouble("giri_b_beverly_350.csv", false);
				vettoreFarfalleV7Fuel = csv.ArrayFromFileToDouble("farfalle_b_beverly_350.csv", false);
				matrixBenzinaV7 = csv.MatrixArrayFromFileToDouble("benzina_beverly_350.csv");

			}
		}
        catch (Exception e) {
			// The full stack trace goes to the log, while the caller gets only the message.
			StringWriter errors = new StringWriter();
			e.printStackTrace(new PrintWriter(errors));

			Log.i("HEREX3", "A " + errors.toString());
			Log.i("HEREX3", "B " + e.getMessage());

			return ("Error: " + e.getMessage());

		}
        
		return "";
	}

	/**
	 * Torque lookup in matrixCoppia[rpm row][farfalle column], parsing four cells on every call.
	 * Inputs are clamped to the breakpoint range. Between breakpoints the value steps from the
	 * nearest cell along each axis's own slope. Spans under 1, or a nearest index at either end
	 * of its axis, give that axis slope 0. Inputs lying exactly on breakpoints return that cell
	 * unchanged. The result is floored at 0.
	 */
	private double matrixComputation(double farfalle, double rpm, boolean isFuel) {

		double result=0;

		int farfalleMinT = 0, rpmMinT = 0;
		
		int farfalleMaxT = sizeColonne - 1, rpmMaxT = sizeRighe - 1;

		if(farfalle >= colonne[farfalleMaxT]){
			farfalle = colonne[farfalleMaxT];
		}
		else if(farfalle <= colonne[farfalleMinT]){
			farfalle = colonne[farfalleMinT];
		}
		
		if(rpm >= righe[rpmMaxT]){
			rpm = righe[rpmMaxT];
		}
		else if(rpm <= righe[rpmMinT]){
			rpm = righe[rpmMinT];
		}
		
		double min_delta, min_delta2;
		int indice_min = 0, indice_min_2 = 0;
		min_delta = 9999;
		min_delta2 = 9999;

		for (int i = rpmMinT; i <= rpmMaxT; i++){
			if (Math.abs(righe[i] - rpm) <= min_delta){
				min_delta = Math.abs(righe[i] - rpm);
				indice_min = i;
			}
		}

		for (int i = farfalleMinT; i <= farfalleMaxT; i++){
			if (Math.abs(colonne[i] - farfalle) <= min_delta2){
				min_delta2 = Math.abs(colonne[i] - farfalle);
				indice_min_2 = i;
			}
		}
	  
		int up_break, down_break, upFar, downFar; 
		
		if (righe[indice_min] - rpm > 0) {
			up_break = indice_min;
			down_break = indice_min - 1; 
		}
		else if  (righe[indice_min] - rpm < 0) {
			down_break = indice_min;
			up_break = indice_min + 1; 
		}
		else up_break = down_break = indice_min;
			
		if (colonne[indice_min_2] - farfalle > 0) {
			upFar = indice_min_2;
			downFar = indice_min_2 - 1;
		}
		else if (colonne[indice_min_2] - farfalle < 0) {
			upFar = indice_min_2 + 1;
			downFar = indice_min_2;
		}
		else downFar = upFar = indice_min_2;

		if (down_break < rpmMinT)
			down_break = rpmMinT;
		if (up_break > rpmMaxT)
			up_break = rpmMaxT;
		
		if (downFar < farfalleMinT)
			downFar = farfalleMinT;
		if (upFar > farfalleMaxT)
			upFar = farfalleMaxT;
		
		double[] moltOutput = new double [2];
		double varFarf1, varFarf2;
		double[] coppia_mid = new double [2];
		double[] coppia_mid2 = new double [2];
		Log.i("DEB","1.5.1.2");
		Log.i("DEB","1.5.1.2 midIndexRpm " + indice_min);
		Log.i("DEB","1.5.1.2 downFar " + downFar);
		String a = matrixCoppia[indice_min][downFar];

		Log.i("DEB","1.5.1.3");
		String b = matrixCoppia[indice_min][upFar];

		coppia_mid2[0] = Double.valueOf(a);	
		coppia_mid2[1] = Double.valueOf(b);		
		coppia_mid[0] = Double.valueOf(matrixCoppia[down_break][indice_min_2]);
		coppia_mid[1] = Double.valueOf(matrixCoppia[up_break][indice_min_2]);
		
		double varPrecDown, varPrecUp, temp_far;
		
		if ((colonne[upFar] - colonne[downFar]) < 1) {
			moltOutput[0] = 0;
		} else {
			moltOutput[0] = (coppia_mid2[1] - coppia_mid2[0]) / (colonne[upFar] - colonne[downFar]);
		}
		
		if ((righe[up_break] - righe[down_break]) < 1) {
			moltOutput[1] = 0;
		} else {
			moltOutput[1] = (coppia_mid[1] - coppia_mid[0]) / (righe[up_break] - righe[down_break]);
		}
		
		// At either end of an axis the slope for that axis is forced to 0, so edge values return
		// the nearest cell.
		if ((indice_min_2 == farfalleMinT) || (indice_min_2 == farfalleMaxT))
			moltOutput[0] = 0;
		
		if ((indice_min == rpmMinT) || (indice_min == rpmMaxT))
			moltOutput[1] = 0;


		varFarf1 = farfalle - colonne[downFar];
		varFarf2 = colonne[upFar] - farfalle;
		varPrecDown = rpm - righe[down_break];
		varPrecUp = righe[up_break] - rpm;
		
		if(GblPref._debug) {
				PLog.i("V_fara", String.valueOf(varFarf1));
				PLog.i("V_farb", String.valueOf(varFarf2));
				PLog.i("V_farm", String.valueOf(moltOutput[0]));
				PLog.i("V_rpma", String.valueOf(varPrecDown));
				PLog.i("V_rpmb", String.valueOf(varPrecUp));
		}

		// The throttle term is measured from the nearer throttle end: negative when stepping down
		// from the upper end, positive when stepping up from the lower end.
		if (varFarf1 >= varFarf2)
			temp_far = - moltOutput[0] * varFarf2;
		else
			temp_far = moltOutput[0] * varFarf1;
	
		// On an exact rpm breakpoint both distances are 0, so the second branch returns
		// coppia_mid[0], that cell, plus the throttle term.
		if (varPrecDown > varPrecUp)
			result = coppia_mid[1] - moltOutput[1] * varPrecUp + temp_far;
		else if (varPrecDown <= varPrecUp)
			result = coppia_mid[0] + moltOutput[1] * varPrecDown + temp_far;
		else
			result = 0;
		
		if(result < 0)
			 result = 0;

		if(GblPref._debug){
				PLog.i("V_Final", String.valueOf(result));
		}
			
		return  result;

	}

	/**
	 * Copies totals into GblPref.datiUtenteCorrenti slots 0-7 and 9 without persisting; slot 8 is
	 * left as it is, and the array must already exist.
	 */
	public void saveDataInDefaultsMids() {
		GblPref.datiUtenteCorrenti[0] = distanzaTotale;
		GblPref.datiUtenteCorrenti[1] = speed_max;
		GblPref.datiUtenteCorrenti[2] = speed_media;
		GblPref.datiUtenteCorrenti[3] = fuelConsumption_lh_total;
		GblPref.datiUtenteCorrenti[4] = deltaInitTimeTotal;
		GblPref.datiUtenteCorrenti[5] = fuel_level_filter;
		GblPref.datiUtenteCorrenti[6] = rear_radius;
		GblPref.datiUtenteCorrenti[7] = slip_warning2;
		GblPref.datiUtenteCorrenti[9] = rollio_max;

	}
	
	/**
	 * Writes the same slots as saveDataInDefaultsMids, storing roll as its absolute value, and
	 * then persists each total through GblPref.SetPreferences together with the speed and roll
	 * limits truncated to int.
	 */
	public void saveDataInDefaults() {

		GblPref.datiUtenteCorrenti[0] = distanzaTotale;
		GblPref.datiUtenteCorrenti[1] = speed_max;
		GblPref.datiUtenteCorrenti[2] = speed_media;
		GblPref.datiUtenteCorrenti[3] = fuelConsumption_lh_total;
		GblPref.datiUtenteCorrenti[4] = deltaInitTimeTotal;
		GblPref.datiUtenteCorrenti[5] = fuel_level_filter;
		GblPref.datiUtenteCorrenti[6] = rear_radius;
		GblPref.datiUtenteCorrenti[7] = slip_warning2;
		GblPref.datiUtenteCorrenti[9] = Math.abs(rollio_max);

		GblPref.SetPreferences(false, "TOTALDIST", String.valueOf(distanzaTotale), "Double");
		GblPref.SetPreferences(false, "SPEEDMAX", String.valueOf(speed_max), "Double");
		GblPref.SetPreferences(false, "SPEEDMEDIA", String.valueOf(speed_media), "Double");
		GblPref.SetPreferences(false, "FUELCONSTOT", String.valueOf(fuelConsumption_lh_total), "Double");
		GblPref.SetPreferences(false, "DELTATIMETOT", String.valueOf(deltaInitTimeTotal), "Double");
		GblPref.SetPreferences(false, "FUELEVEL", String.valueOf(fuel_level_filter), "Double");
		GblPref.SetPreferences(false, "REARRADIUS", String.valueOf(rear_radius), "Double");
		GblPref.SetPreferences(false, "SLIPWARN", String.valueOf(slip_warning2), "Double");
		GblPref.SetPreferences(false, "ROLLIOMAX", String.valueOf(rollio_max), "Double");
		GblPref.SetPreferences(false, "SPEEDLIMIT", String.valueOf((int)GblPref.SPEED), "Int");
		GblPref.SetPreferences(false, "GRAVILIMIT", String.valueOf((int)GblPref.GRAVI), "Int");

}
	
	/**
	 * With no saved array, it creates a ten-slot zero array and resets all totals; otherwise it
	 * restores them from the slot layout used by the save methods. Both paths pick tyre state 2
	 * for the listed vehicles and 6 for the rest.
	 */
	private void retrieveDataFromDefaults() {		
		if(GblPref.datiUtenteCorrenti == null) {
				GblPref.datiUtenteCorrenti= new double[10];
				
				distanzaTotale = 0;
				distanza_iniziale = 0;
				speed_max = 0;
				speed_media = 0;
				fuelConsumption_lh_medio = 0.0001;
				speed_iniziale = 0;
				fuelConsumption_lh_total = 0.0001;
				rear_radius = 2835;
				deltaInitTimeTotal = 0;

				slip_warning2 = 0;

				if((GblPref.vehicleSelected == 12)
						|| (GblPref.vehicleSelected == 32)
						|| (GblPref.vehicleSelected == 41)
					    || (GblPref.vehicleSelected == 313)
						|| (GblPref.vehicleSelected == 512) 
						|| (GblPref.vehicleSelected == 1100)
			    		|| (GblPref.vehicleSelected == 922)
                        || (GblPref.vehicleSelected == 921)
						|| (GblPref.vehicleSelected == 911)
						|| (GblPref.vehicleSelected == 912)
						|| (GblPref.vehicleSelected == 3000)
						|| (GblPref.vehicleSelected == 3100)
						|| (GblPref.vehicleSelected == 3200)
						|| (GblPref.vehicleSelected == 3300)
						|| (GblPref.vehicleSelected == 3400)
						|| (GblPref.vehicleSelected == 3101)
						|| (GblPref.vehicleSelected == 3102)
						){
					stato_pneumatici = 2;
				}

				else{
					stato_pneumatici = 6;
				}

				rollio_max = 0;

			}
			else {
				
				distanza_iniziale = GblPref.datiUtenteCorrenti[0];
				// The cast keeps only float precision for the restored distance.
				distanzaTotale = (float)distanza_iniziale;
				speed_max = GblPref.datiUtenteCorrenti[1];
				speed_media = GblPref.datiUtenteCorrenti[2];
				speed_iniziale = speed_media;
				fuelConsumption_lh_total =  GblPref.datiUtenteCorrenti[3];	
				deltaInitTimeTotal = GblPref.datiUtenteCorrenti[4];
				rear_radius = GblPref.datiUtenteCorrenti[6];
				slip_warning2 = GblPref.datiUtenteCorrenti[7];
				rollio_max = GblPref.datiUtenteCorrenti[9];
				
				for(int i=0; i<slip_warning.length; i++)
					slip_warning[i] = 0;

				if((GblPref.vehicleSelected == 12)
						|| (GblPref.vehicleSelected == 32)
						|| (GblPref.vehicleSelected == 41)
					    || (GblPref.vehicleSelected == 512)
						|| (GblPref.vehicleSelected == 1100)
			    		|| (GblPref.vehicleSelected == 922) 
                        || (GblPref.vehicleSelected == 921)
						|| (GblPref.vehicleSelected == 911)	
						|| (GblPref.vehicleSelected == 912)
						|| (GblPref.vehicleSelected == 3000)
						|| (GblPref.vehicleSelected == 3100)
						|| (GblPref.vehicleSelected == 3200)
						|| (GblPref.vehicleSelected == 3300)
						|| (GblPref.vehicleSelected == 3400)	
						|| (GblPref.vehicleSelected == 3101)
						|| (GblPref.vehicleSelected == 3102)
						){
					stato_pneumatici = 2;
				}

				else {
			    	stato_pneumatici = 6;
			    }				
			}
	
		// Distance per litre from the restored totals; a fresh start gives 0 / 0.0001 = 0.
		fuelConsumption_lh_medio = distanzaTotale / fuelConsumption_lh_total ;
	}
	
	/**
	 * One filtering pass, assumed 0.03 s after the last, that does nothing until
	 * contatore_aggiornamento reaches 0. Each signal follows y = (1 - k) * y + k * x: speed with k
	 * 0.25, starting at 0 and held at 40, goes 10, 17.5, 23.1. It then integrates fuel, distance
	 * and time and refreshes efficiency and the battery latch.
	 */
	public void variable_filtering_function(){

		if(contatore_aggiornamento > -1){

			// vBatt is blended here and again in vBattFilter_fnc_new, so each pass moves the
			// filter by 1 - 0.95² = 9.75 % of the gap.
			vBatt_filter = (1.0-coeffVbatt_lowFilter) * vBatt_filter + coeffVbatt_lowFilter * vBatt;

			// Roll runs before speed_filter is updated, so it uses the previous pass's speed.
			rollioFilter_fnc(GblPref.accx, GblPref.accy, GblPref.gyroz, GblPref.gyrox, GblPref.HasGyro);

            farfalla_filter = farfalla_filter * (1 - coeffFarfalla_lowFilter) + coeffFarfalla_lowFilter * farfalla;
			speed_filter = speed_filter * (1 -coeffSpeed_lowFilter) + coeffSpeed_lowFilter * speed;
			Log.d("Ugo", "Speed: " + speed + "Speed filter: " + speed_filter);
			
			// The top speed is recorded only while rpm_filter, still the previous pass's value, is
			// at least 2000.
			if(speed_filter >= speed_max && rpm_filter >= 2000)
				speed_max = speed_filter;
																
				water_temp_filter = (1.0 - coeffWater_lowFilter) * water_temp_filter + (coeffWater_lowFilter) * water_temp;
				rpm_filter = (1 - coeffRpm_lowFilter) * rpm_filter + coeffRpm_lowFilter * rpm;

			  gravity_filter = (1.0-coeffRoll_lowFilter) * gravity_filter + coeffRoll_lowFilter * roll_kal;

			  // gravity_filter2 blends the already updated gravity_filter with the raw roll at
			  // weight 0.025.
			  gravity_filter2 = (1.0- coeffRoll_lowFilter2)*gravity_filter+ coeffRoll_lowFilter2*roll_kal;
			
			slip_filter = (1-coeffTcslip_lp_inst)*slip_filter+coeffTcslip_lp_inst*slip;
			// Acceleration in g from the speed change over 0.03 s: a rise of 0.1 km/h per pass
			// gives 0.1 / 0.03 / 3.6 / 9.81 ≈ 0.094.
			acc2 = ((speed_filter - speed_filter_prec) / 0.03 / 3.6 / 9.81);
			acc_filter = acc_filter * (1-coeffAcc_lowFilter) + coeffAcc_lowFilter*acc2;
			// A third of the coefficient gives the slower acceleration used by the tyre routines.
			acc_filter2 = acc_filter2 * (1-coeffAcc_lowFilter/3) + coeffAcc_lowFilter/3*acc2;

			rearspeed_filter = (1.0 - coeffVelpost_lowFilter) * rearspeed_filter + coeffVelpost_lowFilter * vel_post;
			frontspeed_filter = (1.0 - coeffVelant_lowFilter) * frontspeed_filter + coeffVelant_lowFilter * vel_ant;
			frontspeed_filter2 = (1.0 - coeffVelant_lowFilter) * frontspeed_filter2 + coeffVelant_lowFilter * vel_ant2;

			fuelConsumption_kml_filter = (1 - coeffFuelcons_inst_kmlh_lowFilter) * fuelConsumption_kml_filter + coeffFuelcons_inst_kmlh_lowFilter * fuelConsumption_kml;
            torque_filter = (1- coeffTorque_lowFilter)*torque_filter + coeffTorque_lowFilter* torque;
             
            potenza_filter = torque_filter * rpm_filter / 60.0 * 6.28 / 1000.0;
			thrust_filter = thrust_filter * (1 - coeffThrust_lowFilter) + coeffThrust_lowFilter * thrust;
				
			if(acc_filter > 1.1)
				acc_filter = 1.1;
				
			if(acc_filter < -1.1)
				acc_filter = -1.1;

			if(fuelConsumption_kml_filter >= 60)
			{
				fuelConsumption_kml_filter = 60;
			}
			// Below 500 rpm the instantaneous distance per litre reads 0.
			if((fuelConsumption_kml_filter <= 0) || (rpm_filter < 500))
			{
				fuelConsumption_kml_filter = 0;	
			}
				
			if(gravity_filter >= 41.5)
			{
				gravity_filter = 41.5;
			}
				
			if(gravity_filter <= -41.5)
			{
				gravity_filter = -41.5;
			}
				
			if(speed_filter >= 180)
			{
				speed_filter = 180;
			}
				
			if((Math.abs(gravity_filter) >= Math.abs(rollio_max)) && (rpm_filter > 2000))
			{
				rollio_max = Math.abs(gravity_filter);
			}
			
			// Litres: l/h / 3600 times 0.03 s, so 3 l/h adds 0.000025 l per pass.
			fuelConsumption_lh_total = fuelConsumption_lh_total + ((fuelConsumption_lh / 3600.0) * variableFiltering_timeInterval);

			// Kilometres: speed_raw / 3.6 gives m/s, times 0.03 s, divided by 1000.
			distanzaTotale = distanzaTotale + ((speed_raw / 3.6) * variableFiltering_timeInterval / 1000.0);
			if(fuelConsumption_lh_total > 0)
				fuelConsumption_lh_medio = distanzaTotale / fuelConsumption_lh_total;
			else
				fuelConsumption_lh_medio = 0;
			  
			// On this path a negative or NaN average becomes 0, and 60 is the cap.
			if (fuelConsumption_lh_medio >= 60)
				fuelConsumption_lh_medio = 60;
			else if (fuelConsumption_lh_medio == Double.POSITIVE_INFINITY)
				fuelConsumption_lh_medio = 60;
			else if (fuelConsumption_lh_medio < 0 || Double.isNaN(fuelConsumption_lh_medio))
				fuelConsumption_lh_medio = 0.0;

			Log.d("CONS", "CONSUMO MEDIO: " + fuelConsumption_lh_medio);
			Log.d("CONS", "Litri consumati: " + fuelConsumption_lh_total);
			Log.d("CONS", "Distanza: " + distanzaTotale);
			
			// Ride time in hours, 0.03 / 3600 per pass; distance over it gives the average speed
			// in km/h.
			deltaInitTimeTotal = deltaInitTimeTotal + variableFiltering_timeInterval / 3600;
			
			if(deltaInitTimeTotal > 0)
				speed_media = distanzaTotale / deltaInitTimeTotal;
			else
				speed_media = 0;

			// Kept for the next pass's acceleration difference.
			speed_filter_prec = speed_filter;

			fuelConsFilter_fnc_new();

			vBattFilter_fnc_new();
		}
	}
	
	/**
	 * Latches vbatt_over_5 once the filtered battery exceeds 5 V. contatore_uscita counts passes
	 * in which contatore_aggiornamento has not changed, capped at 2000. The latch clears when the
	 * voltage falls below 4 or when that count exceeds 150 passes without a new frame.
	 */
	public void vBattFilter_fnc_new() {

		vBatt_filter = (1.0 - coeffVbatt_lowFilter) * vBatt_filter + coeffVbatt_lowFilter * vBatt;

		if(vBatt_filter > 5)
		vbatt_over_5 = true;

		if((contatore_aggiornamento >= 0) && (contatore_aggiornamento == contatore_aggiornamento_old)){
		  contatore_uscita++;
		  if (contatore_uscita > 2000)
			  contatore_uscita = 2000;
		}
		else 
		  contatore_uscita = 0;

		if((vbatt_over_5 == true) && ((vBatt_filter < 4.0) || (contatore_uscita > 150)))
		  vbatt_over_5 = false;
		
		contatore_aggiornamento_old = contatore_aggiornamento;
	}
	
	/**
	 * Refreshes efficienza_inst from the filtered instantaneous distance per litre and
	 * efficienza_avg from the running average, both through the stabilised-consumption table on
	 * the speed breakpoints.
	 */
	public void fuelConsFilter_fnc_new() {

		double consumo_stabilizzato_value = vectorComputation((fuelConsumption_kml_filter), consumo_stabilizzato_array, speed_array);

		Log.d("efficienza","efficienza_inst : " + consumo_stabilizzato_value);

		efficienza_inst = efficienzaFilter_fnc((speed_filter >= 4) ? consumo_stabilizzato_value : 30) ;

		efficienza_avg = vectorComputation((fuelConsumption_lh_medio), consumo_stabilizzato_array, speed_array);
	}
	
}
