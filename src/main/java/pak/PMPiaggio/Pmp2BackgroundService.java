/*
 * Keeps a background search running for the phone's paired unit and connects to it automatically
 * once it is found. initialize joins the RxBus once and starts a search. A discovery event pairs
 * an unpaired phone with the first unit it sees; if the serial matches and vehicleSelected is at
 * least 3000, it starts the timers and connects one second later. A connection triggers a
 * software-version read, whose reply is stored before the service stops itself. Disconnects and
 * discovery errors restart the search, and onDestroy leaves the bus.
 */
package pak.PMPiaggio;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.util.Log;

import com.dralelix.dquidpmp2.core.PMP2;
import com.hwangjr.rxbus.RxBus;
import com.hwangjr.rxbus.annotation.Subscribe;
import com.hwangjr.rxbus.annotation.Tag;
import com.hwangjr.rxbus.thread.EventThread;

import pak.PMPiaggio.v2.pmp2.Pmp2Controller;

public class Pmp2BackgroundService extends Service {

	/**
	 * Returned by onBind, so a caller in the same process can reach this instance through
	 * getService.
	 */
	private final IBinder mBinder = new LocalBinder();
	/**
	 * onStartCommand can run several times on one instance, and each run calls initialize; this
	 * flag keeps the bus registration single.
	 */
	private boolean isRegistered = false;
	
	
	public class LocalBinder extends Binder {
		Pmp2BackgroundService getService() {
			return Pmp2BackgroundService.this;
		}
	}

	public Pmp2BackgroundService() {

	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		initialize();
		// START_STICKY lets the system re-create the service after killing it; the intent may then
		// be null, which initialize never reads.
		return Service.START_STICKY;
	}

	@Override
	public IBinder onBind(Intent intent) {
		return mBinder;
	}

	public void initialize() {
		Log.e("PMPBACK","initialize");
		if (!isRegistered) {
			RxBus.get().register(this);
			isRegistered = true;
		}
		Pmp2Controller.getInstance().searchPmp2();
	}

	@Subscribe( tags = { @Tag("com.motoguzzi.multimediaplatform.v2.pmp2.Pmp2Controller.ACTION_PMP2_DISCOVERED") }, thread = EventThread.MAIN_THREAD)
	public void onPmp2Discovered(PMP2 pmp) {
		Log.e("PMPBACK","onPmp2Discovered");

		
		String myPmp2Sn=Pmp2Controller.getInstance().getMyPmp2Serial();
		
		// An empty stored serial means no unit is paired yet: the discovered unit's name and
		// serial are recorded and it becomes this phone's unit.
		if (myPmp2Sn.equals("")){
			String name = pmp.getName();
			String serialNumber = pmp.getSerial();
			
			GblPref.pmp2Name = name;
			GblPref.pmp2SerialNum = serialNumber;
			Pmp2Controller.getInstance().saveMyPmp2Serial(serialNumber);
			myPmp2Sn = serialNumber;
		}
		{
			// A unit with a different serial, or a vehicleSelected below 3000, is ignored here,
			// and no new search is started from this handler.
			if (myPmp2Sn.equals(pmp.getSerial()) && GblPref.vehicleSelected>=3000) {
				GblPref.pmp2Name = pmp.getName();
				GblPref.pmp2SerialNum = myPmp2Sn;
				GblPref.Tmr.StarTimers();
				//IN AUTOMATICO ESEGUO LA CONNECT
				
				final String mySerial=myPmp2Sn;
				// The subscriber runs on the main thread, so this Handler posts the connect back
				// to it one second after discovery; mySerial is a final copy so the Runnable can
				// capture it.
				Handler handler = new Handler();
				handler.postDelayed(new Runnable() {
				    public void run() {
		
						Pmp2Controller.getInstance().connectToPmp2WithSerial(mySerial);	
				    }
				 }, 1000);

			}				
		}
		
	}
	
	@Subscribe( tags = { @Tag("com.motoguzzi.multimediaplatform.v2.pmp2.Pmp2Controller.ACTION_GET_SW_VERSION") } )
	public void onReadSoftwareVersion(String version) {
		Log.e("PMPBACK","onReadSoftwareVersion");
		GblPref.pmp2SwVersion=version;
		// Reading the version is the last step of the cycle: stopping here leads to onDestroy,
		// which unregisters from the bus.
		stopSelf();
	    }	
	
	
	@SuppressWarnings("deprecation")
	@Subscribe( tags = { @Tag("com.motoguzzi.multimediaplatform.v2.pmp2.Pmp2Controller.ACTION_PMP2_CONNECTED") }, thread = EventThread.MAIN_THREAD)
	public void onPmp2Connected(PMP2 pmp) {
		GblPref.CONNECTEDMODE=false;
		pmp.readSwVersion();
		Log.e("PMPBACK","connected");
	}
	
	
	@SuppressWarnings("deprecation")
	@Subscribe( tags = { @Tag("com.motoguzzi.multimediaplatform.v2.pmp2.Pmp2Controller.ACTION_PMP2_DISCONNECTED") }, thread = EventThread.MAIN_THREAD)
	public void onPmp2Disconnected(PMP2 pmp) {
		Log.e("PMPBACK","disconnected");
		Pmp2Controller.getInstance().searchPmp2();
	}
	
	
	
	
	@Subscribe( tags = { @Tag("com.motoguzzi.multimediaplatform.v2.pmp2.Pmp2Controller.ACTION_PMP2_DISCOVERY_ERROR") }, thread = EventThread.MAIN_THREAD)
	public void onPmp2DiscoveryError(String message) {
		Pmp2Controller.getInstance().searchPmp2();
	}
	
	@Override
	public void onDestroy() {
		Log.e("PMPBACK","onDestroy");
		// The bus holds its subscribers: a destroyed service must leave it, or it keeps reacting
		// to events and a re-created one is registered beside it.
		if (isRegistered) {
			RxBus.get().unregister(this);
			isRegistered = false;
		}
		super.onDestroy();
	}
}
