/*
 * Runs the periodic background work behind the dashboard. Each java.util.Timer reads filtered
 * values from the static Filters fields and GblPref, then publishes them into
 * DashboardActivity.FRAGMENTS_VALUES. The timers also drive turn-indicator blinking, tyre-state
 * checks, GPS sampling and the battery-based shutdown signal, and can append a semicolon-separated
 * log line every 200 ms. StarTimers creates five timers, each only where its field is null;
 * CancelTimers cancels and nulls them and stops the log timer. Values and blinking reach the UI
 * only after setDash has supplied a DashboardActivity, and all state is shared through GblPref
 * static fields.
 */
package pak.Functions;

import android.annotation.SuppressLint;
import android.content.Context;
import android.util.Log;

import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

import pak.PMPiaggio.BlueDashMethod;
import pak.PMPiaggio.GblPref;
import pak.PMPiaggio.PLog;
import pak.PMPiaggio.v2.DashboardActivity;
import pak.PMPiaggio.v2.dash.AccFragment;
import pak.PMPiaggio.v2.dash.BaseFragment;
import pak.PMPiaggio.v2.dash.BatteryFragment;
import pak.PMPiaggio.v2.dash.EcoRideFragment;
import pak.PMPiaggio.v2.dash.FuelAvgFragment;
import pak.PMPiaggio.v2.dash.FuelInstFragment;
import pak.PMPiaggio.v2.dash.PowerFragment;
import pak.PMPiaggio.v2.dash.RPMFragment;
import pak.PMPiaggio.v2.dash.RollFragment;
import pak.PMPiaggio.v2.dash.SlipFragment;
import pak.PMPiaggio.v2.dash.SpeedAvgFragment;
import pak.PMPiaggio.v2.dash.SpeedFragment;
import pak.PMPiaggio.v2.dash.ThrustFragment;
import pak.PMPiaggio.v2.dash.TorqueFragment;
import pak.PMPiaggio.v2.dash.WaterTempFragment;
import pak.Utils.Utils;

public class CTimers {
	/**
	 * Used only to save the last position when the battery shutdown fires.
	 */
	private Context ctx;
	private boolean TIMEGIASTART = false;
	/**
	 * VBAT_ON arms the low-voltage shutdown for vehicle codes below 3000. VBAT_ON_FIRST makes the
	 * arming happen once, the first time the battery exceeds 11 V.
	 */
	private boolean VBAT_ON = false;
	private boolean VBAT_ON_FIRST = true;

	/**
	 * Counts consecutive ticks in which GblPref.pmp2Vbatt_contatoreAggiornamento did not change,
	 * capped at 2000; reaching exactly 150, about 4.5 s at 30 ms per tick, triggers shutdown.
	 */
	public int contatore_uscita = 0;
	/**
	 * Starts at -2 so the first comparison with a non-negative counter never counts as unchanged.
	 */
	public int contatore_aggiornamento_old = -2;
	public boolean vbatt_over_5 = false;
	
	public Timer FuelLevel_filter,Timer_filtering, Timer_StPneo, Timer_vbatt, Timer_freccie, Timer_log,Timer_KDTC, Timer_fuel_avg, Timer_fuel_ist, Timer_acc, Timer_Kgf, Timer_Kw, Timer_Nm, Timer_RPM, Timer_WaterT,Timer_Pos;
	public Timer Timer_farfalla,Timer_Speed,Timer_Speed_avg, Timer_gravity, Timer_Slip,Timer_rearSpeed, Timer_frontSpeed;
	private Timer Timer_emu_freccie;
	public Timer Rollio;
	/**
	 * While null, WriteToDashboard and both arrow methods do nothing.
	 */
	private DashboardActivity dash;
	private double fuel_level;
	public boolean running=false;
	
	/**
	 * Copied into GblPref.Bd.KDTCmessage by the test timer, skipping null and empty entries.
	 */
	String[] TestString=new String[]{"","P1000","P1170","P0650","P0110","P0115","P030","P0120","P0125","P0130","P0201","P0230"};


    /**
     * Index into TestString; it persists between calls and is reset to 0 at the end of each
     * Timer_KDTCMethod run.
     */
    int j = 0;
    double counter = 0.0;

	public CTimers(Context ctx) {
		this.ctx = ctx;		
	}

	/**
	 * Synchronized with StarTimers so a start and a cancel cannot interleave. A cancelled Timer
	 * cannot schedule again, so the fields are nulled to let StarTimers build new ones.
	 */
	public synchronized void CancelTimers() {
		
		running = false;	
		if (FuelLevel_filter != null)
			FuelLevel_filter.cancel();
	
        if (Timer_vbatt != null)
        	Timer_vbatt.cancel();

        if (Timer_StPneo != null)
        	Timer_StPneo.cancel();

        if (Timer_freccie != null)
        	Timer_freccie.cancel();
        
        if (Timer_filtering != null)
        	Timer_filtering.cancel();
        
        if (Timer_Pos != null)
        	Timer_Pos.cancel();
        FuelLevel_filter = Timer_vbatt = Timer_StPneo = Timer_freccie = Timer_filtering = Timer_Pos = null;
        
        StopTimer_log();
        
	}

	/**
	 * The null checks make repeated calls harmless; a timer that is already running is left alone.
	 */
	public synchronized void StarTimers() {
		running = true;	

		if (FuelLevel_filter == null) {
			FuelLevel_filter = new Timer();					
			FuelLevel_filter.schedule(new TimerTask() {
				public void run() {
					FuelLevel_filterMethod();
				}
			}, 0, 30);
		}		

		if (Timer_filtering == null) {
			Timer_filtering = new Timer();					
			Timer_filtering.schedule(new TimerTask() {
				public void run() {
					// The filter pass runs before publishing on the same timer thread, so each
					// publish follows a filter step.
					GblPref.Bd.Filter.variable_filtering_function();
					Filter_method();
				}
			}, 0, 30);

		}
			
		
		if (Timer_StPneo == null) {
			Timer_StPneo = new Timer();					
			Timer_StPneo.schedule(new TimerTask() {
				public void run() {
					Timer_StPneoMethod();
				}
			}, 0, 30);
		}		
		
		
		
		if (Timer_freccie == null) {
			Timer_freccie = new Timer();
			// The arrow source is chosen once, when the timer is created: code 3500 reads
			// GblPref.freccie_vespa_sport, and other codes read BlueDashMethod.Digital.
			if (GblPref.vehicleSelected == 3500) {
				Timer_freccie.schedule(new TimerTask() {
					public void run() {
						Timer_frecMethod_vespa_sport();
					}
				}, 0, 500);
			}					
			else {
				Timer_freccie.schedule(new TimerTask() {
					public void run() {
						Timer_frecMethod();
					}
				}, 0, 500);
			}
		}
		
		if (Timer_Pos == null) {
			Timer_Pos = new Timer();					
			Timer_Pos.schedule(new TimerTask() {
				public void run() {
					Timer_PosMeth();
				}
			}, 0, 1000);
		}				

	}
	
	/**
	 * Exceptions are swallowed because an uncaught exception in a TimerTask would end the Timer's
	 * thread and stop all later runs.
	 */
	private void FuelLevel_filterMethod() {
		try {		
			if ((GblPref.vehicleSelected == 911) || (GblPref.vehicleSelected == 912)||
					(GblPref.vehicleSelected == 921) || (GblPref.vehicleSelected == 922))
				GblPref.Bd.Filter.fuelLevelFilter_fnc_vespa();
			else if (GblPref.vehicleSelected == 3500)
				GblPref.Bd.Filter.fuelLevelFilter_fnc_vespa_sport();
			else
				GblPref.Bd.Filter.fuelLevelFilter_fnc();
		}
		catch(Exception e){}
	}
		

	private void Filter_method() {
        WriteToDashboard(WaterTempFragment.class, Filters.water_temp_filter);
        WriteToDashboard(ThrustFragment.class, Filters.thrust_filter);
        WriteToDashboard(RPMFragment.class, Filters.rpm_filter);
        WriteToDashboard(SpeedFragment.class, Filters.speed_filter);
        WriteToDashboard(SpeedAvgFragment.class, Filters.speed_media);

        double fuel_avg = Filters.fuelConsumption_lh_medio;
        // A NaN average is shown as 0 instead of being written into the float map.
        fuel_avg = Double.isNaN(fuel_avg) ? 0 : fuel_avg;
        WriteToDashboard(FuelAvgFragment.class, fuel_avg);

        WriteToDashboard(FuelInstFragment.class, Filters.fuelConsumption_kml_filter);
        WriteToDashboard(EcoRideFragment.class, GblPref.Bd.Filter.efficienza_inst);

        WriteToDashboard(TorqueFragment.class, Filters.torque_filter);
        WriteToDashboard(PowerFragment.class, Filters.potenza_filter);
        WriteToDashboard(SlipFragment.class, Filters.slip_filter);
        WriteToDashboard(AccFragment.class, Filters.acc_filter);

        // Unless ENTOUCH is set, ENABLE turns off above 5 speed units; for example, 6 gives false
        // and 5 gives true.
        if (!GblPref.ENTOUCH){
    		if (Filters.speed_filter>5)
    			GblPref.ENABLE=false;
    	    else
    	    	GblPref.ENABLE=true;
    	}

		    
		    double roll=(Filters.gravity_filter);
		    // Clamps roll to the range -40 to 40; for example, 55 is shown as 40.
		    if (roll>40) roll=40;
		    if (roll<-40) roll=-40;
		    WriteToDashboard(RollFragment.class, roll);

			// The battery check rides on the 30 ms filtering tick rather than having its own
			// timer.
			Timer_vbattMethod();

	}
	
    
	
	private void Timer_vbattMethod() {
		
		try {
			WriteToDashboard(BatteryFragment.class, Filters.vBatt_filter);

			double pend = GblPref.stepVBATT - Filters.vBatt_filter;
			int num = Math.abs(GblPref.xvalSm[3] * 2);
			pend = (pend * num) / 4;
				
					
			// Vehicle codes below 3000 use a latch: voltage must first exceed 11 V before a later
			// reading of 1 V or below signals shutdown.
			if (Filters.vBatt_filter > 11 && VBAT_ON_FIRST && 
					(GblPref.vehicleSelected < 3000)) {
				Log.i("VBATT","v VBAT_ON_FIRST: " + Filters.vBatt_filter);
				VBAT_ON_FIRST = false;
				PLog.i("VBATTON",String.valueOf(Filters.vBatt_filter));
				VBAT_ON = true;
			}
			if ((Filters.vBatt_filter <= 1) && VBAT_ON  && 
					(GblPref.vehicleSelected < 3000)) {
				Log.i("VBATT","v VBAT_ON: " + Filters.vBatt_filter);
				PLog.i("VBATTOFF", String.valueOf(Filters.vBatt_filter));
				// Saves the position before setting the exit flags. The timers themselves keep
				// running until something calls CancelTimers.
				Utils.SavelastPosition2(ctx);
				// spegnimento dashboard
				GblPref.closeVBatt = true;	
				GblPref.errorMessage = "EXIT";
			}
			
			// Codes 3000 and above exit only in pmp2Mode 0, either when voltage drops below 4
			// after having exceeded 5, or when the update counter has been stale for 150 ticks.
			if (GblPref.vehicleSelected >= 3000) {
					if (GblPref.pmp2Mode == 0){
						if (Filters.vBatt_filter > 5) vbatt_over_5 = true;
						if (GblPref.pmp2Vbatt_contatoreAggiornamento >= 0){
							if (GblPref.pmp2Vbatt_contatoreAggiornamento == contatore_aggiornamento_old)
								{contatore_uscita++;contatore_uscita=Math.min(contatore_uscita,2000);}
							else
								contatore_uscita=0;
						}
						else
							contatore_uscita=0;
						
						
						// For example, a reading of 3.8 after an earlier 12 triggers the exit.
						// Clearing vbatt_over_5 makes it fire once until the voltage rises above 5
						// again.
						if (vbatt_over_5 && (Filters.vBatt_filter < 4 || contatore_uscita == 150)){
							Log.i("VBATT","v VBAT_ON: " + Filters.vBatt_filter);
							PLog.i("VBATTOFF", String.valueOf(Filters.vBatt_filter));
							Utils.SavelastPosition2(ctx);
							// spegnimento dashboard
							GblPref.closeVBatt = true;	
							GblPref.errorMessage = "EXIT";
							vbatt_over_5 = false;
						}
					}
					else{
						GblPref.pmp2Vbatt_contatoreAggiornamento = 0;
						contatore_aggiornamento_old = -2;
						contatore_uscita = 0;
					}
					// Stored for comparison on the next tick.
					contatore_aggiornamento_old = GblPref.pmp2Vbatt_contatoreAggiornamento;
				}
				

		} catch (Exception e) { 
			PLog.i("VBAT","FAIL");
		}
	}
	
	/**
	 * Acts only when ACTIVITY_CALLER is 1. States 0, 2 and 4 run the warning check, 1 runs the
	 * zeroing routine, 5 runs the reset, and any other state does nothing.
	 */
	private void Timer_StPneoMethod() {
		try {
			
			int statopneum=GblPref.Bd.Filter.statopneum_fnc();
			if (GblPref.ACTIVITY_CALLER==1){
				switch(statopneum){
					case 0:
					    GblPref.Bd.Filter.CheckWarning2();  
					    break;
					case 1:
						GblPref.Bd.Filter.Azzeramento_pneumatici2();
						break;
					case 2:
						GblPref.Bd.Filter.CheckWarning2();
						break;
					case 4:
						GblPref.Bd.Filter.CheckWarning2();
						break;
					case 5:
						GblPref.Bd.Filter.reset_Pneumatici2();
						break;
					}
			}
		} catch (Exception e) { }
	}

	/**
	 * The writer is not closed here, so the caller must keep it open until StopTimer_log. A second
	 * call is ignored while a log timer exists.
	 */
	public void Start_Log(FileWriter writer) {
		
		if (Timer_log==null){
			Timer_log = new Timer();
			GblPref.counter=0;
				Timer_log.schedule(new TimerTask() {
					public void run() {
						Timer_logMethod(writer);
					}
				}, 0, 200);
			
		}
	}

	public void Start_TestKDTC() {
		if (Timer_KDTC==null){
			Timer_KDTC = new Timer();
			Timer_KDTC.schedule(new TimerTask() {
				public void run() {
					Timer_KDTCMethod(); }
			}, 0, 100);
		}
	}
	/**
	 * Nulling the field lets Start_TestKDTC create a new timer later.
	 */
	public void StopTestKDTC() {
		if (Timer_KDTC != null) 
			Timer_KDTC.cancel();		
		Timer_KDTC = null;
	}
	
	/**
	 * Rebuilds the message array on every 100 ms tick. With the current list, the empty first
	 * entry is skipped and 11 codes are published; an empty result becomes a single empty string.
	 */
	private void Timer_KDTCMethod(){
	
	    ArrayList<String> testCodes = new ArrayList<>();
		if (GblPref.Bd.KDTCmessage!=null)
			GblPref.Bd.KDTCmessage=null;
		while(j<TestString.length){
			if(TestString[j]!=null && TestString[j]!=""){
				testCodes.add(TestString[j]); }
			j++; }
		
		if (testCodes.size() > 0) {
            GblPref.Bd.KDTCmessage=new String[testCodes.size()];
            for (int i=0;i< testCodes.size(); i++ ) {
                GblPref.Bd.KDTCmessage[i] = testCodes.get(i);		}
	        } else 
		    {
			GblPref.Bd.KDTCmessage=new String[1];
			GblPref.Bd.KDTCmessage[0] = "";
}
j=0;
		}
	
	private void Timer_PosMeth() {
		// posizione del veicolo
		if (GblPref.gps.canGetLocation()) {
				GblPref.gps.getLocation();		
				GblPref.LATITUDINE  = GblPref.gps.getLatitude();
				GblPref.LONGITUDINE = GblPref.gps.getLongitude();
		}
	}

	@SuppressLint("DefaultLocale")
	private void Timer_logMethod(FileWriter writer) {
		// Adds 0.2 per 200 ms tick, so the first line shows 0.2 and the column tracks roughly
		// elapsed seconds.
		GblPref.counter=GblPref.counter+0.2;
		String counter=Utils.round(GblPref.counter, 3);
		String rpm=Utils.round(Filters.rpm_filter, 2);	
		String farfalla=Utils.round(Filters.farfalla_datalog, 2);
		String speed=Utils.round(Filters.speed_filter, 2);
		String acc=Utils.round(Filters.acc_filter, 2);
		String gravity=Utils.round(Filters.gravity_filter, 2);
		String torque=Utils.round(Filters.torque_filter, 2);
		String potenza=Utils.round(Filters.potenza_filter, 2);
		String fuel_inst=Utils.round(Filters.fuelConsumption_kml_filter, 2);
		String thrust=Utils.round(Filters.thrust_filter, 2);
		String slip_filter=Utils.round(Filters.slip_filter, 2);
		String latitude=String.valueOf(GblPref.LATITUDINE);
		String longitude=String.valueOf(GblPref.LONGITUDINE);
		String asr_state=Utils.round(Filters.asr_state, 2);
		String temp_acqua=Utils.round(Filters.water_temp_filter, 2);
		String efficienza=Utils.round(GblPref.Bd.Filter.efficienza_inst, 2);
		String slip=Utils.round(GblPref.Bd.Filter.slip, 2);
		String slip_warning=Utils.round(Filters.slip_warning2, 2);
		String slip_tires=Utils.round(GblPref.Bd.Filter.slip_tires, 2);
		String rear_radius=Utils.round(GblPref.Bd.Filter.rear_radius, 2);
		String slip_azzeramento2=Utils.round(GblPref.Bd.Filter.slip_azzeramento2, 2);
		
		
		// Sixteen semicolon-separated fields in a fixed order, which readers of the file rely on.
		String logl=counter + ";" + rpm + ";" + farfalla + ";" + speed + ";" + acc + ";" + 
		gravity + ";" + torque + ";" + potenza + ";" + fuel_inst + ";" + thrust + ";" + 
		latitude + ";" + longitude + ";" + asr_state + ";" + temp_acqua + ";" + efficienza + ";"+slip_filter;
		try {
			writer.write(logl + "\r\n");
			// Flushing each line keeps rows on disk even if the timer is stopped without closing
			// the writer.
			writer.flush();
		} catch (IOException e) {
			e.printStackTrace();
		}
		Log.d("CTimer", "sto scrivendo");
		
	}
	/**
	 * Purge drops the cancelled tasks, and nulling the field allows Start_Log to restart. The
	 * counter is reset even when no log was running.
	 */
	public void StopTimer_log(){
		if (Timer_log != null){
			Timer_log.cancel();
			Timer_log.purge();
			Timer_log=null;
		}

		GblPref.counter=0;
	}

	
	/**
	 * Debounces the indicator flag: 5 consecutive on ticks (2.5 s at 500 ms) call BlinkFrec(true),
	 * and 5 consecutive off ticks call BlinkFrec(false). Both counters then restart, so the call
	 * repeats every 5 ticks while the state holds.
	 */
	private void Timer_frecMethod_vespa_sport() {
		if (dash!=null){
			if (GblPref.freccie_vespa_sport==true){
				GblPref.arrowCountRun+=1;
				GblPref.arrowCountNotRun=0;
				GblPref.blinking=false;				
			}
			if (GblPref.freccie_vespa_sport==false)
				GblPref.arrowCountNotRun+=1;
			if (GblPref.arrowCountNotRun > 4) {
				GblPref.arrowCountRun=0; 
				GblPref.arrowCountNotRun=0;
				dash.BlinkFrec(false);
			}
			if (GblPref.arrowCountRun > 4) {
				GblPref.arrowCountNotRun=0; 
				GblPref.arrowCountRun=0;
				dash.BlinkFrec(true);						
			}
		}
	}
	
	/**
	 * Same debounce as the sport variant, with BlueDashMethod.Digital of 1 or more counted as on.
	 */
	private void Timer_frecMethod() {
		if (dash!=null){
			if (BlueDashMethod.Digital>=1){
				GblPref.arrowCountRun+=1;
				GblPref.arrowCountNotRun=0;
				GblPref.blinking=false;				
			}
			if (BlueDashMethod.Digital<1)
				GblPref.arrowCountNotRun+=1;
			if (GblPref.arrowCountNotRun > 4) {
				GblPref.arrowCountRun=0; 
				GblPref.arrowCountNotRun=0;
				dash.BlinkFrec(false);
			}
			if (GblPref.arrowCountRun > 4) {
				GblPref.arrowCountNotRun=0; 
				GblPref.arrowCountRun=0;
				dash.BlinkFrec(true);						
			}
		}
	}
	

	/**
	 * The map is static and keyed by fragment class, and each value is narrowed to float.
	 */
	private void WriteToDashboard(Class<? extends BaseFragment> fragment, double value) {
        if (dash != null) {
            DashboardActivity.FRAGMENTS_VALUES.put(fragment, (float) value);
        }
    }

	public void setDash(DashboardActivity dash) {
		this.dash = dash;
	}



}
