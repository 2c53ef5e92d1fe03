/*
 * Settings screen whose widgets mirror static fields in GblPref: four option boxes (touch,
 * find-my-bike, arrows, data logger), a unit box, and seek bars for the speed and roll limits.
 * onCreate and onResume copy GblPref into the widgets, and listeners write changes straight back
 * to GblPref. onPause and ClickMenuBarsx persist the values through SetPreferences. Checking the
 * logger box opens a dated log file, keeps its FileWriter in GblPref and starts logging;
 * unchecking it closes the file and has it media-scanned. The screen also requests storage write
 * permission and opens the device list.
 */
package pak.PMPiaggio;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.media.MediaScannerConnection;
import android.media.MediaScannerConnection.OnScanCompletedListener;
import android.net.Uri;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Environment;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.SeekBar.OnSeekBarChangeListener;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.Calendar;

import pak.PMPiaggio.v2.BaseActivity;
import pak.PMPiaggio.v2.pmp2.Pmp2DeviceListActivity;
import pak.Utils.Utils;

public class Pref_Activity extends BaseActivity {
	
	Context ctx;
	Dialog dlg;
	/**
	 * Static reference to the latest instance, set in onCreate; the permission request and the
	 * denial toast use it.
	 */
	public static Pref_Activity mCtx;
	File logFile;
	
	/**
	 * Holds the inverse of GblPref.ENTOUCH: CheckBox01 is checked when ENTOUCH is false.
	 */
	boolean check=false;
	private String VEL_MET;
	/**
	 * Unit suffix appended to the roll seek bar label while it is dragged.
	 */
	private String ROLL_MET ="deg";
	private CheckBox ch400;
	
	/**
	 * Request code that onRequestPermissionsResult matches to recognise the answer to the storage
	 * request.
	 */
	private static final int REQUEST_WRITE_STORAGE = 112;
	
	@Override
	protected void onStop() {
		super.onStop();
		
	    }
	
    @Override
    public void onCreate(Bundle savedInstanceState) {
    	super.onCreate(savedInstanceState);
    	
    	
    	mCtx = Pref_Activity.this;

		int permissionCheck = ContextCompat.checkSelfPermission(mCtx,
				Manifest.permission.WRITE_EXTERNAL_STORAGE);

        boolean permissionGranted = permissionCheck == PackageManager.PERMISSION_GRANTED;
        
        // The request is asynchronous and onCreate carries on; until permission is granted,
        // opening the log file fails and ends in the IOException branch of the logger listener.
        if (!permissionGranted) {
            ActivityCompat.requestPermissions(
            mCtx, new String[] {
            	Manifest.permission.WRITE_EXTERNAL_STORAGE
            }, REQUEST_WRITE_STORAGE);        	
        	
		}

    	VEL_MET="km/h";
    	
    	if (GblPref.UNITMEASURE)
    		VEL_MET="mph";
    	
        setContentView(R.layout.ly_pref);
        
        if(GblPref.vehicleSelected == 3500){
     	   ImageView img = (ImageView) findViewById(R.id.logo);
     	   img.setImageResource(R.drawable.vespa_logo_grigio);
        }
        
        GblPref.ACTIVITY_CALLER=3;
        
        ctx=getApplicationContext();
        
        // ENTOUCH is shown inverted, so CheckBox01 starts checked when touch is disabled.
        if (!GblPref.ENTOUCH) 	{PLog.d("TAG","QUA");check=true;} else check=false;
        
        ((CheckBox)findViewById(R.id.CheckBox01)).setChecked(check);
        ((CheckBox)findViewById(R.id.CheckBox02)).setChecked(GblPref.FINDMYBIKE);
        ((CheckBox)findViewById(R.id.CheckBox03)).setChecked(GblPref.ARROWCHECK);
        ((CheckBox)findViewById(R.id.CheckBox04)).setChecked(GblPref.DATALOGGER);
        
        // Only the initial state is set here; the unit listener is attached further down after a
        // second lookup.
        ch400 = ((CheckBox)findViewById(R.id.CheckBox0400));
        ch400.setChecked(GblPref.UNITMEASURE);
    	
        
          //ACENSIONE/SPEGNIMENTO REGISTRAZIONE LOG
          ((CheckBox)findViewById(R.id.CheckBox04)).setOnCheckedChangeListener(new
	       OnCheckedChangeListener() {
	      
	       @Override
	       public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
	    	  	  	   
	    	   // The boxes receive their stored states before this listener is attached, so a
	    	   // DATALOGGER restored as true shows the box checked without opening any file.
	    	   if (isChecked){	    
	    		   dlg = new Dialog(Pref_Activity.this);
		                           dlg.requestWindowFeature(Window.FEATURE_NO_TITLE);
		                           dlg.setContentView(R.layout.custom_dialog);  
		                          TextView tv=(TextView)dlg.findViewById(R.id.Wait_Tv);
		                          tv.setTextSize(12);
		                          tv.setText("wait");
		                           dlg.show();
		                       // Keeps the wait dialog on screen for one second; onTick has
		                       // nothing to do.
		                       new CountDownTimer(1000,1000) {
		                                         public void onTick(long millisUntilFinished) {}
		                                         public void onFinish() {dlg.dismiss();
		                                             }
		                                       }.start();  
		                       
		                       GblPref.STRING_FINAL_LOG_HOUR=Utils.GetTimeNow();
		                       Calendar cal = Calendar.getInstance();
		                                       // Calendar.MONTH counts from zero, hence the +1;
		                                       // month and day are padded to two digits, so month 3
		                                       // and day 5 become "03" and "05".
		                                       String STRG_MONTH=String.valueOf(cal.get(Calendar.MONTH)+1);
		                           if (cal.get(Calendar.MONTH)+1 <10)STRG_MONTH="0"+String.valueOf(cal.get(Calendar.MONTH)+1);
		                                           
		                                           String STRG_DAY=String.valueOf(cal.get(Calendar.DAY_OF_MONTH));
		                                           if (cal.get(Calendar.DAY_OF_MONTH)<10)STRG_DAY="0"+String.valueOf(cal.get(Calendar.DAY_OF_MONTH));
		                                           
		                                           // Name pattern is "logfile_", then year, month and
		                                           // day run together, then "_", the GetTimeNow string
		                                           // and ".txt"; the same time string is kept in
		                                           // GblPref.STRING_FINAL_LOG_HOUR.
		                                           String NAME="logfile_"+String.valueOf(cal.get(Calendar.YEAR))+STRG_MONTH+STRG_DAY+"_"+GblPref.STRING_FINAL_LOG_HOUR+".txt";
		                           
		                       // Writes to a folder on external storage when a card is present,
		                       // otherwise to a private directory inside the app's own storage.
		                       if( Utils.isSdPresent() ){	                	   
		                           File f = new File(Environment.getExternalStorageDirectory()+"/PMPiaggio_log/");
		                             if(!f.exists()){
		                                   // mkdir creates only this one folder level, directly
		                                   // under the external storage root.
		                                   f.mkdir();
		                                   }
		                          logFile = new File(Environment.getExternalStorageDirectory()+"/PMPiaggio_log/"+NAME);
		                          GblPref.file=logFile;
		                       }else{	                	   
		                          File directory = ctx.getDir("PMPiaggio_log", Context.MODE_PRIVATE);
		                          logFile = new File(directory, "/" + NAME );
		                             GblPref.file=logFile;	                              	  
		                       }
		                                   FileWriter fileWriter = null;
		                                   // The shared writer is cleared before the open, so a
		                                   // failed open leaves GblPref.fileWriter null and the
		                                   // uncheck path below skips the close.
		                                   GblPref.fileWriter=fileWriter;
		                            try {
		                                  // Opens in append mode, so an existing file with the
		                                  // same name is extended, not overwritten.
		                                  fileWriter = new FileWriter(logFile,  true );
		                                   GblPref.fileWriter=fileWriter;
		                      	          
		                              } catch (IOException e) {
		                                             e.printStackTrace();
		                                             // No log file: the error is shown and the box
		                                             // unchecked, which clears the logging flags.
		                                             Utils.SetError(e.getMessage(), Pref_Activity.this);
		                                             buttonView.setChecked(false);
		                                             return;
		                              }
		                     
		                              // Header row of 16 semicolon-separated column names; a
		                              // failure here is only printed and logging is still started.
		                              try {GblPref.fileWriter.write("CLOCK (s);RPM;THROTTLE (%);SPEED (Km/h);ACCELERATION (g);ROLL (deg);CRANK TORQUE (Nm);CRANK POWER (kW);INST_FUEL_CONSUMPTION (km/l);FORWARD_THRUST (Kgf);LATITUDE;LONGITUDE;ASR;WATER TEMP(C);INST. EFF.;ACC SLIP\r\n");
		                              } catch (IOException e) {
		                              e.printStackTrace();
		                             }
		                                                                               	          
     	          // The flags are set before Start_Log is called, and Start_Log receives the
     	          // writer that was just opened.
     	          GblPref.NOINT=false; 
     	          GblPref.STARTLOG=true;
     	 	      GblPref.DATALOGGER=true;	     	       		
     	 	      GblPref.Tmr.Start_Log(GblPref.fileWriter);
     	 	      
	    	   }else{
		       // A logger stored as on by an earlier run has no file open to close.
		       if (GblPref.fileWriter != null) try {
		     	   GblPref.fileWriter.close();
		     	  // Scanning the closed file adds it to the media index, so other apps and a
		     	  // connected computer can list it.
		     	  MediaScannerConnection.scanFile(ctx,
		     			  new String[]{GblPref.file.toString()},
		     			                null, 
		     			                new OnScanCompletedListener(){
		     			               public void onScanCompleted(String path, Uri uri) {
		     			                   		Log.i("ExternalStorage", "Scanned " + path + ":");
		     			                   		Log.i("ExternalStorage", "-> uri=" + uri);
		     			         		  }
		     			        }); 
		     	  
		     	  
		     	} catch (IOException e) {
		     	     e.printStackTrace();
		     	}
		      	
		         // The logging flags are cleared and the log timer stopped even when closing the
		         // file failed.
		         GblPref.STARTLOG=false; 
		         GblPref.Tmr.StopTimer_log();  	 	   
		         GblPref.DATALOGGER=false;

	    	   }
	    	   
	       }
	      });  
          

          ch400 = ((CheckBox)findViewById(R.id.CheckBox0400));

          // Only this box saves its value at once; the other boxes are persisted in onPause or
          // ClickMenuBarsx.
          ch400.setOnCheckedChangeListener(new
    	       OnCheckedChangeListener() {	      
    	       @Override
    	       public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {	    	  	  	   
    	    	   if (isChecked){	    
    	    		   GblPref.UNITMEASURE=true;
    	    	   }else{
    	    		   GblPref.UNITMEASURE=false;
    	    	   }
    	    	   
    	    	   TextView tv_vel = (TextView) findViewById(R.id.sbbar_vel_lbl);
    	    	   
    	    	   // GblPref.SPEED is always held in km/h and only the label is converted,
    	    	   // truncating the result: 100 km/h shows as 62 mph.
    	    	   if (GblPref.UNITMEASURE)
    	    		   tv_vel.setText(String.valueOf((int)(GblPref.SPEED/1.61)) + " mph");
    	    	   else
    	    		   tv_vel.setText(String.valueOf((int)(GblPref.SPEED)) +" km/h");
    	    	   
    	    	   GblPref.SetPreferences(false, "UNITMEASURE", String.valueOf(GblPref.UNITMEASURE), "Bool");
    	    	   
    	       }
    	      });  
    
           ((CheckBox)findViewById(R.id.CheckBox01)).setOnCheckedChangeListener(new
     	       OnCheckedChangeListener() {
     	      
     	       @Override
     	       public void onCheckedChanged(final CompoundButton buttonView, boolean isChecked) {
     	    	   // Unchecking asks for confirmation. YES sets ENTOUCH and ENABLE to true and
     	    	   // leaves the box unchecked; CANCEL sets ENTOUCH to false and checks the box
     	    	   // again. Checking the box shows no dialog, and its value is taken in onPause.
     	    	   if (!isChecked) 
     	    	   	{
     	    		   String touchwarn=Utils.Lang(R.string.PopTouchWarn,Pref_Activity.this)+"\n";

     		    		   AlertDialog.Builder aboutDialog =
     		                   new AlertDialog.Builder(Pref_Activity.this);
     		    		   aboutDialog.setTitle(Utils.Lang(R.string.lb_warn,Pref_Activity.this));
     		    		   aboutDialog.setMessage(touchwarn);
     	     	   
     		    		   aboutDialog.setPositiveButton(Utils.Lang(R.string.YES,Pref_Activity.this), new DialogInterface.OnClickListener() {
   	     		               @Override
   	     		             public void onClick(DialogInterface dialog, int which) {
   	     		            		GblPref.ENTOUCH=true; GblPref.ENABLE=true;
   	     		        	   		dialog.cancel();
   	     		        	   	}
     		    		   });
     		    		   aboutDialog.setNegativeButton(R.string.CANCEL, new DialogInterface.OnClickListener() {       	     		  
   	     		        	 @Override
   	     		        	 public void onClick(DialogInterface dialog, int which) {
   	     		           		dialog.cancel();
   	     		           		GblPref.ENTOUCH=false;		           		
   	     	 		            // Re-checking runs this listener again with isChecked true, which
   	     	 		            // does nothing, so the dialog does not reopen.
   	     	 		            buttonView.setChecked(true);
   	     		        	 
   	     		        	 }

     		    		   });
     		    		   aboutDialog.create().show();

     	    	   	}
     	    	   
     	       }
     	      });
           
          final TextView tv_vel = (TextView) findViewById(R.id.sbbar_vel_lbl);
          final TextView tv_rol = (TextView) findViewById(R.id.sbbar_roll_lbl);
          
           ((SeekBar) findViewById(R.id.sbBar_vel)).setProgress((int)GblPref.SPEED);
           ((SeekBar) findViewById(R.id.sbBar_roll)).setProgress((int)GblPref.GRAVI);
           
           if (GblPref.UNITMEASURE)
 	    		   tv_vel.setText(String.valueOf((int)(GblPref.SPEED/1.61)) + " mph");
 	      else
 	    		   tv_vel.setText(String.valueOf(GblPref.SPEED) +" km/h");
           
           // Roll value 40 is shown as "OFF" instead of a number of degrees.
           if (GblPref.GRAVI==40)
        	   tv_rol.setText("OFF");
           else
        	   tv_rol.setText(String.valueOf((int)GblPref.GRAVI) +" deg");
           
           ((SeekBar) findViewById(R.id.sbBar_vel)).setOnSeekBarChangeListener(new OnSeekBarChangeListener() {

       	   @Override
       	    public void onStopTrackingTouch(SeekBar seekBar) {
       	    }

       	    @Override
       	    public void onStartTrackingTouch(SeekBar seekBar) {
       	    }

       	    @Override
       	    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
       	        // Progress 180 is labelled "OFF"; other values show km/h or a truncated mph value,
       	        // so 80 shows as 49 mph.
       	        if (progress == 180)
       	        	tv_vel.setText("OFF");
       	        else if (GblPref.UNITMEASURE)
       	        	tv_vel.setText(String.valueOf((int)(progress/1.61)) + " mph");
       	        else
       	        	tv_vel.setText(String.valueOf(progress) +" km/h");
       	        	
       	        // A progress of 0 is shown but not stored, so SPEED keeps the last nonzero value
       	        // and that value is what onResume restores.
       	        if (progress!=0) GblPref.SPEED=progress;
       	    }
       	});

   ((SeekBar) findViewById(R.id.sbBar_roll)).setOnSeekBarChangeListener(new OnSeekBarChangeListener() {

       	    @Override
       	    public void onStopTrackingTouch(SeekBar seekBar) {
       	    }

       	    @Override
       	    public void onStartTrackingTouch(SeekBar seekBar) {
       	    }

       	    @Override
       	    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
       	        if (progress == 40)
       	        	tv_rol.setText("OFF");
       	        else
       	        	tv_rol.setText(String.valueOf(progress) +" "+ROLL_MET);
       	        	
       	        // Same rule as the speed bar: a roll of 0 leaves GRAVI at its previous nonzero
       	        // value.
       	        if (progress!=0) GblPref.GRAVI=progress;
       	        
       	        PLog.d("TAG", "progress" + progress + " gravi "+ GblPref.GRAVI);
       	        
       	    }
       	});
   
        LinearLayout bt_but=(LinearLayout)findViewById(R.id.bt_router);
		bt_but.setOnClickListener(new View.OnClickListener() {
    		@Override
    		
    	    public void onClick(View v) {
				// Opens the device list with the application context instead of this activity.
				Pmp2DeviceListActivity.start(getApplicationContext());
				
    	    	}
    		});    	

        
    }

 	@Override
	protected int getContentView(){
		return R.layout.ly_pref;
	} 
	
 	@Override
	protected void onPause() {
        super.onPause(); 
        // Main save point: the four boxes are copied back into GblPref, with ENTOUCH inverted from
        // CheckBox01, and then persisted together with both limits.
        check=((CheckBox)findViewById(R.id.CheckBox01)).isChecked();
        if (check)GblPref.ENTOUCH=false; else GblPref.ENTOUCH=true;
        GblPref.FINDMYBIKE=((CheckBox)findViewById(R.id.CheckBox02)).isChecked();
        GblPref.ARROWCHECK=((CheckBox)findViewById(R.id.CheckBox03)).isChecked();
        GblPref.DATALOGGER=((CheckBox)findViewById(R.id.CheckBox04)).isChecked(); 
	        
	    GblPref.SetPreferences(false, "TOUCH",String.valueOf(GblPref.ENTOUCH), "Bool");
	    GblPref.SetPreferences(false, "ARROWS",String.valueOf(GblPref.ARROWCHECK), "Bool");
	    GblPref.SetPreferences(false, "FINDBIKE",String.valueOf(GblPref.FINDMYBIKE), "Bool");
	    GblPref.SetPreferences(false, "DATALOG",String.valueOf(GblPref.DATALOGGER), "Bool");
	    // Both limits are stored as whole numbers, so any fraction in SPEED or GRAVI is dropped.
	    GblPref.SetPreferences(false, "SPEEDLIMIT",String.valueOf((int)GblPref.SPEED), "Int");
	    GblPref.SetPreferences(false, "GRAVILIMIT",String.valueOf((int)GblPref.GRAVI), "Int");
 	} 
 	
 	@Override
	protected void onResume() {
	    super.onResume(); 
    	PLog.d("TAG", "ONRESUME "+ GblPref.GRAVI);
    	

 	   final TextView tv_vel = (TextView) findViewById(R.id.sbbar_vel_lbl);
 	  final TextView tv_rol = (TextView) findViewById(R.id.sbbar_roll_lbl);
 	      
          ((SeekBar) findViewById(R.id.sbBar_vel)).setProgress((int)GblPref.SPEED);
          ((SeekBar) findViewById(R.id.sbBar_roll)).setProgress((int)GblPref.GRAVI);
          
          if (GblPref.UNITMEASURE)
	    		   tv_vel.setText(String.valueOf((int)(GblPref.SPEED/1.61)) + " mph");
	      else
	    		   tv_vel.setText(String.valueOf((int)GblPref.SPEED) +" km/h");
          
          if (GblPref.GRAVI==40)
       	   tv_rol.setText("OFF");
          else
       	   tv_rol.setText(String.valueOf((int)GblPref.GRAVI) +" deg");

 	}
    

    @Override
    protected void onDestroy() {
    	super.onDestroy();
    	// Detaches the drawables from the destroyed view tree, starting at the root layout, so
    	// they keep no callback into this activity.
    	unbindDrawables(findViewById(R.id.Root));
        System.gc();
 	}
    
    /**
     * Walks depth first: it clears the view's background callback, then handles each child, then
     * removes all children from the group.
     */
    private void unbindDrawables(View view) {
        if (view.getBackground() != null) {
    		view.getBackground().setCallback(null);
    	}
        if (view instanceof ViewGroup) {
        	for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
        		unbindDrawables(((ViewGroup) view).getChildAt(i));
        	}
        	((ViewGroup) view).removeAllViews();
    	}
    }
   
    /**
     * Saves the four boxes like onPause but not the limits, returns result code 10 and finishes;
     * onPause still runs afterwards and saves the limits as well.
     */
    public void ClickMenuBarsx(View view) {
    	
    	
        check=((CheckBox)findViewById(R.id.CheckBox01)).isChecked();
        if (check)GblPref.ENTOUCH=false; else GblPref.ENTOUCH=true;
        GblPref.FINDMYBIKE=((CheckBox)findViewById(R.id.CheckBox02)).isChecked();
        GblPref.ARROWCHECK=((CheckBox)findViewById(R.id.CheckBox03)).isChecked();
        GblPref.DATALOGGER=((CheckBox)findViewById(R.id.CheckBox04)).isChecked();  
	        
	    GblPref.SetPreferences(false, "TOUCH",String.valueOf(GblPref.ENTOUCH), "Bool");
	    GblPref.SetPreferences(false, "ARROWS",String.valueOf(GblPref.ARROWCHECK), "Bool");
	    GblPref.SetPreferences(false, "FINDBIKE",String.valueOf(GblPref.FINDMYBIKE), "Bool");
	    GblPref.SetPreferences(false, "DATALOG",String.valueOf(GblPref.DATALOGGER), "Bool");
	    
	    Intent returnIntent = new Intent();
		setResult(10,returnIntent);
        finish();
        
    }

    @Override
    public void onConnectionSuspended(int cause) {

    }

    @Override
    public void onLocationChanged(Location location) {

    }
    
    
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
    	super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    	
	// Only the storage request is handled; an empty result, as when the request is interrupted,
	// counts as a denial and shows the toast, while a grant needs no action.
	switch (requestCode) {
		case REQUEST_WRITE_STORAGE: {
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
	
			} else {
				Toast.makeText(mCtx, "The app was not allowed to write to your storage. Hence, it cannot function properly. Please consider granting it this permission", Toast.LENGTH_LONG).show();
			}
		}
	}

	}
    
    
}
