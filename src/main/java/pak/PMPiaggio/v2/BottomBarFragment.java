/*
 * Provides the bottom navigation bar for the host activity and, when the host is a
 * DashboardActivity, a tyre icon driven by two timers. On every resume the fragment passes its
 * host to initNavigation. It marks the icon mapped to the host's class as selected and wires each
 * other mapped icon to open its activity through BaseActivity.goTo. On the dashboard it starts a
 * one-second poll that redraws the tyre icon on the UI thread from statopneum_fnc(). It also
 * starts a press-and-hold counter that acts at two and five ticks. All state is static, so the
 * last activity to resume owns the timers, the icon reference and the stored activity.
 */
package pak.PMPiaggio.v2;

import android.app.Activity;
import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import pak.Functions.Filters;
import pak.PMPiaggio.GblPref;
import pak.PMPiaggio.Legal_note_Act;
import pak.PMPiaggio.PLog;
import pak.PMPiaggio.Pref_Activity;
import pak.PMPiaggio.R;
import pak.PMPiaggio.StatoEng_Activity;
import pak.PMPiaggio.Trip_Activity;

public class BottomBarFragment extends Fragment {


    /**
     * Keys are view ids that every host layout must contain: initNavigation calls methods on each
     * findViewById result without a null check.
     */
    private static Map<Integer, Class<? extends Activity>> activitiesToButtons = new HashMap<Integer, Class<? extends Activity>>();
    /**
     * Hold counter, incremented by the counter timer and reset to 0 by StopCounter; the UI
     * runnable reacts only to the exact values 2 and 5, so each action runs once per hold.
     */
    private static int counter_status_pneumatici;
    private static boolean counterMoreThan5Status;
    private static boolean counterFrom2to4Status;
    private static boolean counterOtherStatus;
    static ImageView iv_tyres;

    /**
     * Drawable ids resolved by name in initNavigation; getIdentifier returns 0 when a name is not
     * found.
     */
    static int tyreId;
    static int tyreOnId;
    static int tyreAnimId;
    static AnimationDrawable frameAnimation;
    static Class<? extends Activity> currentClass;
    static Class<? extends Activity> activeClass;
    /**
     * Last resumed host, read by the static TimerPneumatici_UI runnable, which cannot capture a
     * parameter.
     */
    private static Activity activity;

    // Bottom bar icon -> activity opened by that icon
    static {
        activitiesToButtons.put(R.id.iv_dashboard, DashboardActivity.class);
        activitiesToButtons.put(R.id.iv_map, Navi_Activity_v2.class);
        activitiesToButtons.put(R.id.iv_trips, Trip_Activity.class);
        activitiesToButtons.put(R.id.iv_warnings, StatoEng_Activity.class);
        activitiesToButtons.put(R.id.iv_manuals, PdfActivity.class);
        activitiesToButtons.put(R.id.iv_help, AppManualPdfActivity.class);
        activitiesToButtons.put(R.id.iv_info, Legal_note_Act.class);
        activitiesToButtons.put(R.id.iv_settings, Pref_Activity.class);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // attachToRoot is false because the fragment manager attaches the returned view itself.
        final View v = inflater.inflate(R.layout.fragment_bottom_bar, container, false);

        // INVISIBLE rather than GONE keeps the icon's space, so the other icons stay where they
        // are.
        if(GblPref.vehicleSelected >= 3000) {
            ImageView bottomBarWarnings = v.findViewById(R.id.iv_warnings);
            bottomBarWarnings.setVisibility(View.INVISIBLE);
        }

        return v;
    }

    @Override
    public void onResume()
    {
        super.onResume();

        activity = getActivity();

        // Runs here, not in onCreateView, because initNavigation finds the icons through the
        // activity, which sees them only once the fragment's view is attached.
        initNavigation(activity);
    }


    public static void initNavigation(final Activity activity)
    {
        // Compared by identity against the map values, so a subclass of a mapped activity selects
        // no icon.
        Class<? extends Activity> activityClass = activity.getClass();

        String myPackageName = "pak.PMPiaggio";
        tyreId = activity.getResources().getIdentifier(myPackageName + ":drawable/bt_tyre", null, null);
        tyreOnId = activity.getResources().getIdentifier(myPackageName + ":drawable/bt_tyre_on", null, null);
        tyreAnimId = activity.getResources().getIdentifier(myPackageName + ":drawable/tyre_icon_anim", null, null);

        Iterator<Integer> iconsIdsIterator = activitiesToButtons.keySet().iterator();

        while(iconsIdsIterator.hasNext())
        {
            int iconId = iconsIdsIterator.next();

            View v = activity.findViewById(iconId);
            // A final local is needed so the anonymous listener can capture it; it shadows the
            // static field of the same name.
            final Class<? extends Activity> currentClass = activitiesToButtons.get(iconId);

            // The host's own icon is only highlighted and gets no click listener here, so tapping
            // it does not relaunch the screen.
            if(currentClass == activityClass)
            {
                v.setSelected(true);
            }
            else
            {
                v.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        BaseActivity.goTo(activity, currentClass);
                    }
                });
            }

        }

        // Runs on every resume, not only the first one. A logger stored as on by an earlier run has
        // no log file open until it is switched on again.
        if (GblPref.DATALOGGER && GblPref.fileWriter != null)
        {
            GblPref.Tmr.Start_Log(GblPref.fileWriter);
        }

        if (activity instanceof DashboardActivity) {
            // Forced visible on every resume; the status poll may hide it again when the state is
            // 6.
            activity.findViewById(R.id.iv_tyres).setVisibility(View.VISIBLE);
            iv_tyres = activity.findViewById(R.id.iv_tyres);

            // Creates the poll timer that StopCheckStatus cancels.
            StartCheckStatus(activity);

            // Press and hold counts seconds; release or a cancelled press stops and resets the
            // count. Returning true consumes ACTION_DOWN, which is needed to receive the matching
            // ACTION_UP or ACTION_CANCEL.
            activity.findViewById(R.id.iv_tyres).setOnTouchListener(new View.OnTouchListener(){
                public boolean onTouch(View view, MotionEvent event) {
                    try {
                        switch (event.getAction()) {
                            case MotionEvent.ACTION_DOWN:
                                Log.d("BottomBarFragment", "--> ACTION DOWN");
                                StartCounter(activity);
                                break;
                            case MotionEvent.ACTION_UP:
                            case MotionEvent.ACTION_CANCEL:
                                Log.d("BottomBarFragment", "--> ACTION UP");
                                StopCounter();
                                break;
                        }
                    }catch(Exception e)
                    {
                        // The handler still returns true after an exception, so the gesture stays
                        // consumed.
                        PLog.i("ERROR", e.getMessage());
                    }
                    return true;
                }
            });

        }

    }

    private static Timer timer_check_status;
    private static Runnable TimerPneumaticiIcon;
    /**
     * Any earlier poll timer is cancelled first, so repeated resumes never stack pollers. With
     * delay 0 the first check runs at once, then every 1000 ms on the Timer's background thread.
     */
    private static void StartCheckStatus(final Activity activity){
        if (timer_check_status != null){
            timer_check_status.cancel();
        }
        timer_check_status = new Timer();
        Log.d("BottomBarFragment", "--> start counter");
        timer_check_status.schedule(new TimerTask() {
            @Override
            public void run() {
                CheckStatusMethod(activity);
            }
        }, 0, 1000);
    }

    /**
     * Timer.cancel has no further effect when called again, and the field is left set, so a later
     * StartCheckStatus cancels it once more without harm.
     */
    public static void StopCheckStatus(){
        Log.d("BottomBarFragment", "--> stop counter");
        if (timer_check_status != null) {
            timer_check_status.cancel();
        }
    }
    static {
        // Maps the state to the icon: 1 runs the animation, 2 and 5 show bt_tyre, 3 and 4 show
        // bt_tyre_on, 6 hides it. Any other value below 6 only makes it visible, and values above
        // 6 change nothing. Every exception, for example iv_tyres still null, is swallowed so
        // later polls keep running.
        TimerPneumaticiIcon = new Runnable() {
            @Override
            public void run() {
                try {

                    Log.d("BottomBarFragment","stato pneumatici: " + GblPref.Bd.Filter.statopneum_fnc());
                    int stato_pneumatici = GblPref.Bd.Filter.statopneum_fnc();
                    //per far scomparirre l'icona pneumatici quando è uguale a 6
                    if (stato_pneumatici<6)
                        iv_tyres.setVisibility(View.VISIBLE);
                    switch(stato_pneumatici)
                    {
                        case 1:
                            iv_tyres.setImageResource(tyreAnimId);
                            // The cast needs tyre_icon_anim to be an animation-list drawable;
                            // otherwise the ClassCastException is swallowed below.
                            frameAnimation = (AnimationDrawable) iv_tyres.getDrawable();
                            frameAnimation.start();


                            break;
                        case 2:
                            iv_tyres.setImageResource(tyreId);
                            if(frameAnimation!=null && frameAnimation.isRunning())
                                frameAnimation.stop();
                            break;
                        case 3:
                            iv_tyres.setImageResource(tyreOnId);
                            if(frameAnimation!=null && frameAnimation.isRunning())
                                frameAnimation.stop();
                            break;
                        case 4:
                            Log.d("BottomBarFragment","-->prova vale 4 ");
                            iv_tyres.setImageResource(tyreOnId);
                            if(frameAnimation!=null && frameAnimation.isRunning())
                                frameAnimation.stop();
                            break;
                        case 5:
                            if(frameAnimation!=null && frameAnimation.isRunning())
                                frameAnimation.stop();
                            iv_tyres.setImageResource(tyreId);
                            break;
                        case 6:
                            if(frameAnimation!=null && frameAnimation.isRunning())
                                frameAnimation.stop();
                            iv_tyres.setVisibility(View.INVISIBLE);
                            break;
                    }
                }
                catch(Exception e){
                }
            }
        };

    }
    private static void CheckStatusMethod(final Activity activity) {
        // View changes must run on the UI thread, so each tick posts the same shared runnable
        // there.
        activity.runOnUiThread(TimerPneumaticiIcon);

    }
    private static Timer timer_counter_pnematici;
    /**
     * Also cancels any earlier counter, so a new ACTION_DOWN never runs two counters. Ticks start
     * immediately and repeat every 1000 ms.
     */
    private static void StartCounter(final Activity activity){
        if (timer_counter_pnematici != null){
            timer_counter_pnematici.cancel();
        }
        timer_counter_pnematici = new Timer();
        Log.d("BottomBarFragment", "--> start counter");
        timer_counter_pnematici.schedule(new TimerTask() {
            @Override
            public void run() {
                CounterMethod(activity);
            }
        }, 0, 1000);
    }

    public static void StopCounter(){
        Log.d("BottomBarFragment", "--> stop counter");
        if (timer_counter_pnematici != null) {
            timer_counter_pnematici.cancel();
        }
        // Reset after cancelling, so the next hold counts from zero; a tick already posted may
        // still read the old value.
        counter_status_pneumatici = 0;
    }
    private static Runnable TimerPneumatici_UI;
    static {
        // Because the first tick fires at once, a hold reaches 2 after about one second and 5
        // after about four seconds. The counter keeps rising past 5, so neither action repeats
        // within one hold.
        TimerPneumatici_UI = new Runnable() {
            @Override
            public void run() {
                try {
                    if (counter_status_pneumatici==2) {
                        counterFrom2to4Status = true;
                        counterMoreThan5Status = false;
                        counterOtherStatus = false;
                        // Filters.stato_pneumatici is set before Azzeramento_pneumatici2 is
                        // called.
                        Filters.stato_pneumatici=1;
                        GblPref.Bd.Filter.Azzeramento_pneumatici2();
                    }
                    if (counter_status_pneumatici==5) {
                        Log.d("BottomBarFragment","--> più di 5 secondi");
                        activity.getFragmentManager().beginTransaction();
                        counterFrom2to4Status = false;
                        counterMoreThan5Status = true;
                        counterOtherStatus = false;

                        // A static call on DashboardActivity; it is reached only while holding the
                        // tyre icon, which exists only on the dashboard.
                        DashboardActivity.ShowDlgReset();
                    }
                }
                catch (Exception e) {

                }
            }
        };

    }

    private static void CounterMethod(final Activity activity) {
        // Incremented on the Timer thread before the UI thread reads it in TimerPneumatici_UI.
        counter_status_pneumatici++;
        activity.runOnUiThread(TimerPneumatici_UI);
    }

}
