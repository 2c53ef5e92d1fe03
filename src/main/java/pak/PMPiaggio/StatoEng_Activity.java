/*
 * Shows the fault codes read from the vehicle control unit as a tappable list, and lets the user
 * open a vehicle manual or move to other screens. When the shared GblPref.Bd link has a manager
 * whose status is not -1, onCreate resets the CAN and K-line message state, requests settings 2
 * and starts a 700 ms timer that polls printReceivedKdtc. Otherwise the screen is offline and
 * shows whatever GblPref.Bd.KDTCmessage already holds. Either way TimerKDTC_UI runs on the UI
 * thread to build the list and the OK indicator. onStop cancels the timer and requests settings 1.
 */
package pak.PMPiaggio;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.res.AssetManager;
import android.graphics.Color;
import android.location.Location;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.content.FileProvider;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import pak.PMPiaggio.v2.BaseActivity;
import pak.Utils.Adapter_Check;
import pak.Utils.Utils;

public class StatoEng_Activity extends BaseActivity{
	
	/**
	 * Static handle to the most recently created instance, set in onCreate.
	 */
	public static StatoEng_Activity mCtx;
	private ListView lv;
	/**
	 * Parallel lists: messaggi holds the raw codes and definitions holds their text, at matching
	 * indexes.
	 */
	private List<String> definitions,messaggi;
	/**
	 * Counts polling ticks. It starts at 1, so the tenth tick makes it 11 and ends polling at
	 * about 6.3 s (9 × 700 ms after the first tick).
	 */
	private int count = 1;
	private Context ctx;
	/**
	 * Created only on the connected path, so it stays null offline, and onStop checks for that.
	 */
	private Timer TimerKDTC;
	private boolean test=false;
	Adapter_Check listAdapter;
	boolean FIRST=true;
	/**
	 * True when no live connection is available, so TimerKDTCMethod skips polling and goes
	 * straight to the UI update.
	 */
	boolean offline=false;
	
	/**
	 * Only request code 10 is handled, and it is only logged.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		if(requestCode==10)
			try{
				PLog.i("", "HERE");
			}catch(Exception e){
				PLog.i("ERROR", e.getMessage());
			}
		
	}

	public void onCreate(Bundle savedInstanceState){
		super.onCreate(savedInstanceState);
		mCtx = this;
		setContentView(R.layout.ly_check);
		test=false;
		ctx=this;
		GblPref.ACTIVITY_CALLER=4;
		lv=(ListView) findViewById(R.id.listView1);
		lv.setOnItemClickListener(new AdapterView.OnItemClickListener(){
			// Taps are ignored unless GblPref.ENABLE is set.
			public void onItemClick(AdapterView<?> parent, View view, int position, long id){
				if(GblPref.ENABLE)
				{
					String rawmsg=messaggi.get(position);
					// The placeholder row added by TimerKDTC_UI uses this same literal, so tapping
					// it opens no detail screen.
					if(rawmsg!="NONE")
					{
						((TextView)(parent.getChildAt(position - lv.getFirstVisiblePosition()).findViewById(R.id.textView1))).setTextColor(Color.parseColor("#0086ea"));
						Intent intent = new Intent();					
						intent.setClass(ctx,Check_det_Activity.class);
						intent.putExtra("CODICE",rawmsg);
						((Activity)ctx).startActivity(intent);
					}
				}
			}
		});
		definitions=new ArrayList<String>();
		messaggi=new ArrayList<String>();
		
		if(!test)
		{	definitions=new ArrayList<String>();
			messaggi=new ArrayList<String>();
			if(GblPref.Bd.btManager_!=null)
			{
				if(GblPref.Bd.btManager_.getSTATUS()!=-1)
				{
					// Reset the stale message state before flagging and sending the settings
					// request, so the poll reads only replies to this request.
					GblPref.Bd.resetCanMessagesStuff();
					GblPref.Bd.resetKlineMessagesStuff();
					offline=false;
					GblPref.Bd.settingRequested=true;
					GblPref.Bd.SendSettings(2);
					definitions=new ArrayList<String>();	
					messaggi=new ArrayList<String>();
					GblPref.Bd.entered=false;
					TimerKDTC = new Timer();
					// Runs on a Timer thread with no initial delay and a 700 ms period, which is
					// why TimerKDTCMethod hands UI work over with runOnUiThread.
					TimerKDTC.schedule(new TimerTask() {
					    @Override
					    public void run() {
					        TimerKDTCMethod();
					    }
					}, 0, 700);
				}
				else
				{
					offline=true;
		        	// Offline, a previously stored code list is reused as is. With nothing stored,
		        	// a single NONE entry makes the list show the no-codes row.
		        	if(GblPref.Bd.KDTCmessage==null)
					{
						GblPref.Bd.KDTCmessage=new String [1];
						GblPref.Bd.KDTCmessage[0]="NONE";
					}
		        	TimerKDTCMethod();
				}
			}
			else
			{
				offline=true;
	        	if(GblPref.Bd.KDTCmessage==null)
				{
					GblPref.Bd.KDTCmessage=new String [1];
					GblPref.Bd.KDTCmessage[0]="NONE";
				}
	        	TimerKDTCMethod();
			}
		}
		// The OK indicator is shown only when the list holds just the no-codes entry; while
		// connected the list is built later and TimerKDTC_UI sets it again.
		if(messaggi.size() == 1 && messaggi.contains("NONE")){
			ImageView iv = (ImageView) findViewById(R.id.iv_ok_indicator);
			iv.setVisibility(View.VISIBLE);
			
		}
		else {
			ImageView iv = (ImageView) findViewById(R.id.iv_ok_indicator);
			iv.setVisibility(View.GONE);
		}
	}
			
	//Timer for Communication with ECU
	public void TimerKDTCMethod() {
		if(!offline){
			// Its result decides whether the received codes are complete enough to display now.
			boolean found=GblPref.Bd.printReceivedKdtc();	
			count=count+1;
			//if flag found is true then canceling the timer and ready to display the received codes.
			if(found){
				// Cancelling first prevents later ticks from queuing further UI rebuilds.
				TimerKDTC.cancel();
				((Activity)ctx).runOnUiThread(TimerKDTC_UI);
			}
			else if(count>10)
			{	if(GblPref.Bd.KDTCmessage==null)
				{
					GblPref.Bd.KDTCmessage=new String [1];
					GblPref.Bd.KDTCmessage[0]="NONE";
				}
				TimerKDTC.cancel();
				((Activity)ctx).runOnUiThread(TimerKDTC_UI);
			}
		}	
		else
			((Activity)ctx).runOnUiThread(TimerKDTC_UI);
	}

	//Runnable to display received KDTC messages on this UI
	private Runnable TimerKDTC_UI = new Runnable(){
		// Rebuilds messaggi and definitions as parallel lists: entry k of definitions is the definition of
		// code k in messaggi. Codes without a string resource are dropped, and duplicates are kept
		// once.
		public void run(){ 
			try{
				//called last after All requests are processed
				//clearing out the messaages content to show new received KDTCs
				if(messaggi!=null)
					messaggi.clear();
				//checking the received KDTC codes with respect to the KDTC's avable in the string.xml
				if(GblPref.Bd.KDTCmessage!=null)
				for(int j=0;j<GblPref.Bd.KDTCmessage.length;j++){
					String code= GblPref.Bd.KDTCmessage[j];
					PLog.d("TAG", "MSG "+ code);
					String message=getStringResourceByName(code);
					// Codes without a string resource resolve to "" and are dropped, and repeats
					// are added once. For example, [A, A, B] with no resource for B gives [A].
					if(message!="" && message!=null)
						if(!messaggi.contains(code))
						{
							 messaggi.add(code);
						}
				}
				definitions.clear();
				//Reading the KDTCs and code definitions
				int size=messaggi.size();
				for(int k=0;k<size;k++){
					// The definitions are looked up again here, so both lists stay the same length
					// and order.
					String mess=getStringResourceByName(messaggi.get(k));
					if(mess!="" && mess!=null){
						definitions.add(mess);
					}
				}
				//Forming the messgaind definitions display list
				if(definitions.size()==0 || (definitions.size()==1 && definitions.contains("")))
				{	
					if(definitions.size()!=0 && definitions!=null && messaggi.size()!=0)
				{	definitions.remove(0);
				messaggi.remove(0);
				}
				definitions.add(getStringResourceByName("NONE"));
				messaggi.add("NONE");
				}
				// A new adapter is built on every run over the rebuilt lists.
				listAdapter= new Adapter_Check(ctx, R.layout.list_simple,definitions,messaggi);
				lv.setAdapter(listAdapter);
				findViewById(R.id.iv_ok_indicator).setVisibility(messaggi.size() == 1 && messaggi.contains("NONE") ? View.VISIBLE : View.GONE);
			}
			catch (Exception e) {
            	PLog.i("ERROR", e.getMessage());
            }
		}
	};
	
	private String getStringResourceByName(String aString)
	{
		// Resolves the code as a string resource name in package pak.PMPiaggio. getIdentifier
		// returns 0 when there is no such resource, and that maps to "".
		int resId = ctx.getResources().getIdentifier(aString, "string", "pak.PMPiaggio");
		if(resId==0)
			return "";
		else
			return ctx.getString(resId);
	}
	
	
	@Override
	protected void onDestroy(){
		super.onDestroy();
	}

	/**
	 * Runs only when GblPref.ENABLE is set. It opens Menu_Activity and finishes this screen, and
	 * any exception is reported through Utils.SetError.
	 */
	public void ClickMain(View v){
		try{
			if(GblPref.ENABLE)
			{
				Intent it = new Intent();				
				it.setClass(this,Menu_Activity.class);
				startActivity(it);
				StatoEng_Activity.this.finish();				
			}
		}	catch (Exception e) {
            Utils.SetError(e.getMessage(), this);
        }
	}
	
	/**
	 * Returns the same layout that onCreate sets.
	 */
	protected int getContentView() {	
		return R.layout.ly_check;
	}

	/**
	 * Same pattern as ClickMain, but the target is Trip_Activity.
	 */
	public void ClickMenuBarsx(View v){
		try {
			if(GblPref.ENABLE)
			{
				Intent it = new Intent();
				it.setClass(this,Trip_Activity.class);
				startActivity(it);		
				StatoEng_Activity.this.finish();	
			}
        }
        catch (Exception e) {
            Utils.SetError(e.getMessage(), this);
        }
	}
	
	public void ClickMenuBardx(View v){
		try {
			if(GblPref.ENABLE)
			{
				OpenPDF();				
			}
        }
        catch (Exception e) {
            Utils.SetError(e.getMessage(), this);
        }
	}
	
	/**
	 * Picks a manual PDF asset from GblPref.vehicleSelected, copies it into the app's internal
	 * files directory and asks a viewer app to open it. Several vehicle codes share one file, for
	 * example 41 and 42, or 1000 and 1001. Any exception is logged.
	 */
	public void OpenPDF(){
		try
		{
			AssetManager assetManager = getAssets();

			InputStream in = null;
			OutputStream out = null;
			File file = null;
			Uri path = null;
	
			switch(GblPref.vehicleSelected){
							
				case 11:file = new File(this.getFilesDir(), "x10_125.pdf");
						in = assetManager.open("x10_125.pdf");
						path = Uri.parse("file://" + this.getFilesDir() + "/x10_125.pdf");
						break;
					case 12:file = new File(this.getFilesDir(), "x10_125_ABSASR.pdf");
						in = assetManager.open("x10_125_ABSASR.pdf");
						path = Uri.parse("file://" + this.getFilesDir() + "/x10_125_ABSASR.pdf");
						break;
						
					// no manual for this vehicle
					default:
						break;	
			
				case 31:file = new File(this.getFilesDir(), "x10_350.pdf");
						in = assetManager.open("x10_350.pdf");
						path = Uri.parse("file://" + this.getFilesDir() + "/x10_350.pdf");
				break;
				case 32:file = new File(this.getFilesDir(), "x10_350_ABSASR.pdf");
						in = assetManager.open("x10_350_ABSASR.pdf");
						path = Uri.parse("file://" + this.getFilesDir() + "/x10_350_ABSASR.pdf");
				break;

				case 311:file = new File(this.getFilesDir(), "mp3_300.pdf");
						 in = assetManager.open("mp3_300.pdf");
						 path = Uri.parse("file://" + this.getFilesDir() + "/mp3_300.pdf");
				break;

				case 511:file = new File(this.getFilesDir(), "mp3_500.pdf");
						 in = assetManager.open("mp3_500.pdf");
						 path = Uri.parse("file://" + this.getFilesDir() + "/mp3_500.pdf");
				break;

				case 512:file = new File(this.getFilesDir(), "MP3_500_ABSASR.pdf");
						 in = assetManager.open("MP3_500_ABSASR.pdf");
						 path = Uri.parse("file://" + this.getFilesDir() + "/MP3_500_ABSASR.pdf");
				break;

				
				case 911:file = new File(this.getFilesDir(), "GTS_125_ABSASR.pdf");
						in = assetManager.open("GTS_125_ABSASR.pdf");
						path = Uri.parse("file://" + this.getFilesDir() + "/GTS_125_ABSASR.pdf");
				break;
				

				case 912:file = new File(this.getFilesDir(), "GTS_300_ABSASR.pdf");
						in = assetManager.open("GTS_300_ABSASR.pdf");
						path = Uri.parse("file://" + this.getFilesDir() + "/GTS_300_ABSASR.pdf");
				break;
			
				case 921:file = new File(this.getFilesDir(), "vespa_946_itaeng.pdf");
						 in = assetManager.open("vespa_946_itaeng.pdf");
						 path = Uri.parse("file://" + this.getFilesDir() + "/vespa_946_itaeng.pdf");
				break;

				case 922:file = new File(this.getFilesDir(), "vespa_946_itaeng.pdf");
						 in = assetManager.open("vespa_946_itaeng.pdf");
						 path = Uri.parse("file://" + this.getFilesDir() + "/vespa_946_itaeng.pdf");
				break;

				case 1000:file = new File(this.getFilesDir(), "liberty.pdf");
						 in = assetManager.open("liberty.pdf");
						 path = Uri.parse("file://" + this.getFilesDir() + "/liberty.pdf");
				break;
						 			
				case 1001:file = new File(this.getFilesDir(), "liberty.pdf");
						  in = assetManager.open("liberty.pdf");
						  path = Uri.parse("file://" + this.getFilesDir() + "/liberty.pdf");
				break;

				case 1100: file = new File(this.getFilesDir(), "mp3_300abs.pdf");
							 in = assetManager.open("mp3_300abs.pdf");
							 path = Uri.parse("file://" + this.getFilesDir() + "/mp3_300abs.pdf");
				break;

				case 2000: file = new File(this.getFilesDir(), "medley.pdf");
							 in = assetManager.open("medley.pdf");
							 path = Uri.parse("file://" + this.getFilesDir() + "/medley.pdf");
				break;

				case 2100: file = new File(this.getFilesDir(), "medley.pdf");
							 in = assetManager.open("medley.pdf");
							 path = Uri.parse("file://" + this.getFilesDir() + "/medley.pdf");
				break;

				case 3000: file = new File(this.getFilesDir(), "vespa_300_E4_ita_en.pdf");
							 in = assetManager.open("vespa_300_E4_ita_en.pdf");
							 path = Uri.parse("file://" + this.getFilesDir() + "/vespa_300_E4_ita_en.pdf");
				break;

				case 3100: file = new File(this.getFilesDir(), "mp3_300_E4_ita_eng.pdf");
							 in = assetManager.open("mp3_300_E4_ita_eng.pdf");
							 path = Uri.parse("file://" + this.getFilesDir() + "/mp3_300_E4_ita_eng.pdf");
				break;
				
				case 3200: file = new File(this.getFilesDir(), "mp3_500_E4_ita_eng.pdf");
							 in = assetManager.open("mp3_500_E4_ita_eng.pdf");
							 path = Uri.parse("file://" + this.getFilesDir() + "/mp3_500_E4_ita_eng.pdf");
				break;
					 
				case 3300: file = new File(this.getFilesDir(), "Bevery300_ita_eng.pdf");
							 in = assetManager.open("Bevery300_ita_eng.pdf");
							 path = Uri.parse("file://" + this.getFilesDir() + "/Bevery300_ita_eng.pdf");
				break;
			
				case 3400: file = new File(this.getFilesDir(), "Bevery350_ita_eng.pdf");
							 in = assetManager.open("Bevery350_ita_eng.pdf");
							 path = Uri.parse("file://" + this.getFilesDir() + "/Bevery350_ita_eng.pdf");
				break;
					
				case 3500: file = new File(this.getFilesDir(), "vespa_Sport.pdf");
							 in = assetManager.open("vespa_Sport.pdf");
							 path = Uri.parse("file://" + this.getFilesDir() + "/vespa_Sport.pdf");
				break;
				
				case 41:
					 	file = new File(this.getFilesDir(), "x10_500_ABSASR.pdf");
					 	in = assetManager.open("x10_500_ABSASR.pdf");
					 	path = Uri.parse("file://" + this.getFilesDir() + "/x10_500_ABSASR.pdf");
				break;
					
				case 42:
					 	file = new File(this.getFilesDir(), "x10_500_ABSASR.pdf");
					 	in = assetManager.open("x10_500_ABSASR.pdf");
					 	path = Uri.parse("file://" + this.getFilesDir() + "/x10_500_ABSASR.pdf");
				break;
			}	
			
			
			// openFileOutput takes a bare name in the same files directory, so it writes the file
			// that path points to. The viewer app reads it through the app's FileProvider.
			out = openFileOutput(file.getName(), Context.MODE_PRIVATE);
			// Copy, then flush and close before starting the viewer, so the whole PDF is on disk
			// when it opens.
			copyFile(in, out);
			in.close();
			out.flush();
			out.close();
			
			Intent objIntent = new Intent(android.content.Intent.ACTION_VIEW);
			// path only supplies the file location. The Uri given to the viewer comes from the
			// FileProvider with authority pak.PMPiaggio.
			objIntent.setDataAndType(FileProvider.getUriForFile(this, "pak.PMPiaggio", new File(path.getPath())), "application/pdf");
			// setFlags replaces all flags, so the read grant has to be added after it. In the
			// other order the grant would be wiped.
			objIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
			objIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
			
			try{
				startActivity(objIntent);
			}catch(ActivityNotFoundException e){
				PLog.d("Error", e.getMessage());
				Utils.SetError(Utils.Lang(R.string.lb_err_app,this),this);
			}
		}
		catch(Exception e){
            PLog.i("ERROR", e.getMessage());
        }
		
	}
	
	/**
	 * Runs on every stop, but only a screen that started polling cancels its timer and, if still
	 * connected, resets the message state and requests settings 1.
	 */
	@Override
	protected void onStop(){
		super.onStop();
		try {
			if(TimerKDTC!=null){
				TimerKDTC.cancel();		
				if(GblPref.Bd.btManager_!=null)
				{
					if(GblPref.Bd.btManager_.getSTATUS()!=-1)
					{
						GblPref.Bd.resetCanMessagesStuff();
						GblPref.Bd.resetKlineMessagesStuff();
						GblPref.Bd.settingRequested=true;
						GblPref.Bd.SendSettings(1);
					}
				}
			}
		}
		catch (Exception e) {
        	PLog.i("ERROR", e.getMessage());
        }
	}
	
	/**
	 * Copies in 1024-byte chunks until read returns -1, writing only the bytes actually read. It
	 * closes neither stream, so the caller does that.
	 */
	private void copyFile(InputStream in, OutputStream out) throws IOException 
    {
		byte[] buffer = new byte[1024];
		int read;
		while ((read = in.read(buffer)) != -1)
		{
			out.write(buffer, 0, read);
		}
	}

	/**
	 * Location and connection callbacks are left empty, and nothing in this screen uses them.
	 */
	@Override
	public void onLocationChanged(Location location) {
		
	}

	@Override
	public void onConnectionSuspended(int cause) {
		
	}
	
}
