/*
 * Shows live ride values as a looping pager of gauge pages, with a scrolling strip of titles above
 * it, four corner readouts the rider can change, and alarm and status indicators. onCreate builds
 * TITLES and UNITS in the same order as FRAGMENTS for the selected vehicle, then sets up the
 * pager, the title strip and the corners. It then starts two handler loops that push
 * FRAGMENTS_VALUES through onValueChanged to the visible page and to any corner showing that
 * value. A Timer polls the vehicle's ASR and roll lock states every 30 ms for most vehicles, and
 * it changes the views only through runOnUiThread. Left and right taps move the pager and the
 * title strip together through the shared deltas counter.
 */
package pak.PMPiaggio.v2;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.AnimationDrawable;
import android.location.Location;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.SlowViewPager;
import android.util.DisplayMetrics;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.androidquery.AQuery;
import com.imbryk.viewPager.LoopViewPager;
import com.nineoldandroids.animation.Animator;
import com.nineoldandroids.animation.ObjectAnimator;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import pak.PMPiaggio.GblPref;
import pak.PMPiaggio.PLog;
import pak.PMPiaggio.R;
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

/**
 * Dashboard activity showing the ride values as pages and in the four corners.
 *
 * @see pak.PMPiaggio.v2.BaseActivity
 * @see android.app.Activity
 */
public class DashboardActivity extends BaseActivity
{
    /** RES IDs for each corner */
    private static int[] CORNERS_RES_IDS = new int[] { R.id.ll_top_left, R.id.ll_top_right, R.id.ll_bottom_left, R.id.ll_bottom_right };
    /**
     * Chosen for each dashboard, when it is constructed, from the selected vehicle. TITLES and
     * UNITS are built in its onCreate with the same vehicle list and must keep the same order and
     * length, since all three are read by the same index.
     */
    private final List<Class<? extends BaseFragment>> FRAGMENTS = (GblPref.vehicleSelected == 3500 || GblPref.vehicleSelected == 31 || GblPref.vehicleSelected == 11 ||
            GblPref.vehicleSelected == 1000 || GblPref.vehicleSelected == 1001 || GblPref.vehicleSelected == 311 || GblPref.vehicleSelected == 2000 ||
            GblPref.vehicleSelected == 2100) ? new ArrayList<Class<? extends BaseFragment>>()
    {
        {
            // Used for the vehicle list tested above: twelve pages, with no slip page and no water
            // temperature page.
            add(EcoRideFragment.class);
            add(RollFragment.class);
            add(AccFragment.class);
            add(FuelInstFragment.class);
            add(FuelAvgFragment.class);
            add(BatteryFragment.class);
            add(SpeedFragment.class);
            add(SpeedAvgFragment.class);
            add(RPMFragment.class);
            add(TorqueFragment.class);
            add(ThrustFragment.class);
            add(PowerFragment.class);
        }
    } : new ArrayList<Class<? extends BaseFragment>>()
    {
        {
            // Used for every other vehicle: fourteen pages, adding slip after eco ride and water
            // temperature after battery.
            add(EcoRideFragment.class);
            add(SlipFragment.class);
            add(RollFragment.class);
            add(AccFragment.class);
            add(FuelInstFragment.class);
            add(FuelAvgFragment.class);
            add(BatteryFragment.class);
            add(WaterTempFragment.class);
            add(SpeedFragment.class);
            add(SpeedAvgFragment.class);
            add(RPMFragment.class);
            add(TorqueFragment.class);
            add(ThrustFragment.class);
            add(PowerFragment.class);
        }
    };
    /**
     * Number of pages: the smaller of the FRAGMENTS and TITLES sizes. The adapter and the modulo
     * in onPageSelected both use it. It is static, so each onCreate overwrites it.
     */
    private static int COUNT;
    private static List<String> TITLES;
    private static List<String> UNITS;
    /**
     * Looks up a corner's unit from the title stored in its tag.
     */
    private Map<String, String> TITLES_TO_UNITS;
    /**
     * Lets onValueChanged find the corners whose tag matches the title of the class being updated.
     */
    private static Map<Class<? extends BaseFragment>, String> FRAGMENTS_TO_TITLES;
    /**
     * Width and height of the background logo artwork; initVelAndRoll uses their ratio to size the
     * side readouts.
     */
    private static final float BG_LOGO_W = 668;
    private static final float BG_LOGO_H = 634;
    /**
     * The title strip repeats the whole TITLES list this many times, so there are titles to scroll
     * to on both sides of the centred start.
     */
    private static final int TITLES_BLOCKS = 10;

    /**
     * onCreate starts every page of FRAGMENTS not yet stored at 0.0. The injectors read from here,
     * so every class in FRAGMENTS must have an entry.
     */
    public static final Map<Class<? extends BaseFragment>, Float> FRAGMENTS_VALUES = new HashMap<Class<? extends BaseFragment>, Float>();

    private LinearLayout titlesPager;
    private ScrollView titlesPagerContainer;
    private LoopViewPager dashPager;
    private DashPagerAdapter dashPagerAdapter;
    /**
     * Length of the longer screen side in pixels; each title slot in the strip is a third of it
     * wide.
     */
    int longSide;
    protected boolean blinking;
    private boolean ecoRideFragmentSelected = false;
    /**
     * Scroll offset that the title container is centred to once the strip is built.
     */
    private int currentTitlesPagerPosition = 0;
    /**
     * Net page steps taken since start, positive to the right; onPageSelected reduces it modulo
     * COUNT to a page index.
     */
    private int deltas = 0;
    /**
     * Runs asr_fcn every 30 ms when scheduled in onCreate; onDestroy cancels it.
     */
    private Timer asrTimer = new Timer();
    /**
     * Blink timer for the ASR indicator; it only exists while asr_state is 2, and states 0 and 1
     * cancel it and set it to null.
     */
    private Timer asr_timer;
    /**
     * Starts from GblPref and is refreshed in every onResume; onValueChanged compares the stored
     * speed against it.
     */
    private float speedLimit = (float)GblPref.SPEED;
    private float rollLimit = (float)GblPref.GRAVI;
    private Button bn_start;
    private Button bn_stop;
    private ValuesInjector valuesInjector = new ValuesInjector();
    private ValuesInjectorFast valuesInjectorFast = new ValuesInjectorFast();
    private RelativeLayout rl_blinking;
    /**
     * Name of the private SharedPreferences file that holds each corner's chosen title under
     * "corner_title_" plus the corner view id.
     */
    private static final String PREF_CORNERS = "corners";
    private AnimationDrawable drawable;
    private Animation animBlink;
    protected boolean blink;
    protected boolean hasBlink;
    /**
     * Read by blinkingRunnableGrey; once it is true, the green/grey loop ends after the current
     * grey step.
     */
    protected boolean stopBlink = false;
    private ImageView ivBgLogo2;
    private ImageView ivBgLogo;
    private ImageView ivBgLogoHigh;
    private ImageView ivSlideIndicator;
    private boolean BlinkStatus;
    public RelativeLayout rl_main_dash;
    private RelativeLayout sfondo_asr;

    /**
     * DashActive in GblPref stays true between onStart and onStop.
     */
    @Override
    public void onStart()
    {
        super.onStart();
        GblPref.DashActive = true;
    }

    @Override
    public void onStop()
    {
        super.onStop();
        GblPref.DashActive = false;
    }

    /**
     * Green half of a one-second blink cycle: sets hasBlink, then schedules the grey half 500 ms
     * later.
     */
    private final Runnable blinkingRunnableGreen = new Runnable()
    {
        @Override
        public void run()
        {
            hasBlink = true;
            rl_blinking.setBackgroundColor(Color.GREEN);
            handler.postDelayed(blinkingRunnableGrey, 500L);
        }
    };

    /**
     * Grey half: always restores the colour, and schedules green again only while stopBlink is
     * false.
     */
    private final Runnable blinkingRunnableGrey = new Runnable()
    {
        @Override
        public void run()
        {
            rl_blinking.setBackgroundColor(getResources().getColor(R.color.dark_gray));
            if(!stopBlink)
            {
                hasBlink = false;
                handler.postDelayed(blinkingRunnableGreen, 500L);
            }
        }
    };

    /**
     * The order matters here. TITLES and UNITS must exist before the two maps, the maps before
     * initCorners, and COUNT and longSide before initDashPager and initTitlesPager, which use them
     * for the page count and the strip width.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // Uses the same vehicle test as FRAGMENTS, so each title sits at the same index as its
        // page class.
        TITLES = (GblPref.vehicleSelected == 3500 || GblPref.vehicleSelected == 31 || GblPref.vehicleSelected == 11 ||
                GblPref.vehicleSelected == 1000 || GblPref.vehicleSelected == 1001 || GblPref.vehicleSelected == 311 || GblPref.vehicleSelected == 2000 ||
                GblPref.vehicleSelected == 2100) ? Arrays.asList(getResources().getString(R.string.label_eco_ride), getResources().getString(R.string.label_roll),
                getResources().getString(R.string.label_acc), getResources().getString(R.string.label_fuel_inst), getResources().getString(R.string.label_fuel_avg),
                getResources().getString(R.string.label_battery),
                getResources().getString(R.string.label_speed), getResources().getString(R.string.label_speed_avg), getResources().getString(R.string.label_rpm),
                getResources().getString(R.string.label_torque), getResources().getString(R.string.label_thrust), getResources().getString(R.string.label_power)) :
                Arrays.asList(getResources().getString(R.string.label_eco_ride), getResources().getString(R.string.label_slip), getResources().getString(R.string.label_roll),
                        getResources().getString(R.string.label_acc), getResources().getString(R.string.label_fuel_inst), getResources().getString(R.string.label_fuel_avg),
                        getResources().getString(R.string.label_battery), getResources().getString(R.string.label_water_temp),
                        getResources().getString(R.string.label_speed),
                        getResources().getString(R.string.label_speed_avg), getResources().getString(R.string.label_rpm), getResources().getString(R.string.label_torque),
                        getResources().getString(R.string.label_thrust), getResources().getString(R.string.label_power));

        // UNITMEASURE chooses the imperial labels; onValueChanged converts the values under the
        // same flag, so labels and numbers agree.
        if(GblPref.UNITMEASURE)
        {
            UNITS = (GblPref.vehicleSelected == 3500 || GblPref.vehicleSelected == 31 || GblPref.vehicleSelected == 11 ||
                    GblPref.vehicleSelected == 1000 || GblPref.vehicleSelected == 1001 || GblPref.vehicleSelected == 311 || GblPref.vehicleSelected == 2000 ||
                    GblPref.vehicleSelected == 2100) ? Arrays.asList("%", "deg.", "g", "mpg", "mpg", "V", "mph", "mph", "x1000", "Nm", "kgf", "kW") :
                    Arrays.asList("%", "%", "deg.", "g", "mpg", "mpg", "V", "F", "mph", "mph", "x1000", "Nm", "kgf", "kW");
        }
        else
        {
            UNITS = (GblPref.vehicleSelected == 3500 || GblPref.vehicleSelected == 31 || GblPref.vehicleSelected == 11 ||
                    GblPref.vehicleSelected == 1000 || GblPref.vehicleSelected == 1001 || GblPref.vehicleSelected == 311 || GblPref.vehicleSelected == 2000 ||
                    GblPref.vehicleSelected == 2100) ? Arrays.asList("%", "deg.", "g", "km/l", "km/l", "V", "km/h", "km/h", "x1000", "Nm", "kgf", "kW") :
                    Arrays.asList("%", "%", "deg.", "g", "km/l", "km/l", "V", "C", "km/h", "km/h", "x1000", "Nm", "kgf", "kW");
        }
        TITLES_TO_UNITS = new HashMap<String, String>()
        {
            {
                for (int i = 0; i < TITLES.size(); i++)
                    put(TITLES.get(i), UNITS.get(i));
            }
        };
        FRAGMENTS_TO_TITLES = new HashMap<Class<? extends BaseFragment>, String>()
        {
            {
                for (int i = 0; i < FRAGMENTS.size(); i++)
                    put(FRAGMENTS.get(i), TITLES.get(i));
            }
        };
        // FRAGMENTS_VALUES is static, so values left by an earlier dashboard are kept and only
        // missing classes start at 0.0. This keeps the injectors from unboxing a null.
        for (int i = 0; i < FRAGMENTS.size(); i++)
            if (!FRAGMENTS_VALUES.containsKey(FRAGMENTS.get(i)))
                FRAGMENTS_VALUES.put(FRAGMENTS.get(i), 0.0f);
        COUNT = Math.min(FRAGMENTS.size(), TITLES.size());
        // The static ShowDlgReset builds its dialog on this context.
        mContextDash = this;
        rl_main_dash = findViewById(R.id.rl_main_dash);
        rl_blinking = findViewById(R.id.rl_blinking);
        DisplayMetrics metrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(metrics);
        longSide = Math.max(metrics.heightPixels, metrics.widthPixels);
        initDashPager();
        initTitlesPager();
        initCorners();
        initVelAndRoll();
        GblPref.ACTIVITY_CALLER = 1;
        $.id(R.id.v_left).clicked(this, "onLeftPressed");
        $.id(R.id.v_right).clicked(this, "onRightPressed");
        // The ASR indicator stays hidden until the poll sees asr_state 0 or 2.
        sfondo_asr = findViewById(R.id.layout_asr_indicator);
        sfondo_asr.setVisibility(View.INVISIBLE);
        // For the four vehicles listed, no poll is scheduled, so the ASR, roll lock and slide
        // indicators are never updated; asrTimer is still cancelled in onDestroy.
        if (GblPref.vehicleSelected!=11 && GblPref.vehicleSelected!=31 &&
                GblPref.vehicleSelected!=1000 && GblPref.vehicleSelected!=1001)
            asrTimer.schedule(new TimerTask()
            {
                @Override
                public void run()
                {
                    asr_fcn();
                }
            }, 0, 30);

        // For the listed vehicles, the grey and blue logo images replace the default ones.
        if(GblPref.vehicleSelected==3500 || GblPref.vehicleSelected==3000 || GblPref.vehicleSelected==911 ||
                GblPref.vehicleSelected==912 || GblPref.vehicleSelected==921 || GblPref.vehicleSelected==922)
        {
            ivBgLogo2 = findViewById(R.id.logo);
            ivBgLogo = findViewById(R.id.iv_bg_logo);
            ivBgLogo2.setImageResource(R.drawable.vespa_logo_grigio);
            ivBgLogo.setImageResource(R.drawable.vespa_logo_grigio);
            ivBgLogoHigh = findViewById(R.id.logo_high);
            ivBgLogoHigh.setImageResource(R.drawable.vespa_logo_blu);
        }
        // Each injector posts itself again at the end of run, so this one post starts a loop that
        // never ends.
        handler.post(valuesInjector);
        handler.post(valuesInjectorFast);
        // The intent may name a page class to open; if it doesn't, the pager stays on its first
        // page.
        goToFragment((Class<? extends BaseFragment>)getIntent().getSerializableExtra("fragment"));
        // The overlay returns true, and so takes every touch, while GblPref.ENABLE is false; this
        // blocks the controls beneath it.
        findViewById(R.id.disable_touch).setOnTouchListener(new View.OnTouchListener()
        {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent)
            {
                return !GblPref.ENABLE;
            }
        });
    }

    /**
     * Looks up the class by identity in FRAGMENTS and calls onGoToPage with its index. That call
     * is a relative move: from page 0, a class at index 3 moves three pages right.
     */
    private void goToFragment(Class<? extends BaseFragment> fragmentClass)
    {
        if (fragmentClass != null)
            for (int i = 0; i < FRAGMENTS.size(); i++)
            {
                Class<? extends BaseFragment> classFragment = FRAGMENTS.get(i);

                if (classFragment == fragmentClass)
                    onGoToPage(i);
            }
    }

    /**
     * Saves the class of the page that getFragment returns for the current item, so a rebuilt
     * activity can return to it.
     */
    @Override
    protected void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);
        if (dashPagerAdapter != null && dashPager != null)
            outState.putSerializable("fragment", dashPagerAdapter.getFragment(dashPager.getCurrentItem()).getClass());
    }

    /**
     * Moves to the saved page, using the same relative move as the intent extra in onCreate.
     */
    @SuppressWarnings("unchecked")
    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
        super.onRestoreInstanceState(savedInstanceState);
        goToFragment((Class<? extends BaseFragment>) savedInstanceState.getSerializable("fragment"));
    }

    @Override
    protected int getContentView()
    {
        return R.layout.activity_dashboard;
    }

    @Override
    protected void onDestroy()
    {
        // The ASR poller first: its ticks are what start the two blink timers below.
        asrTimer.cancel();
        if (asr_timer != null)
            asr_timer.cancel();
        if (lock_timer != null)
            lock_timer.cancel();
        super.onDestroy();
    }

    /**
     * Registers this dashboard with GblPref.Tmr and starts its timers, then reloads both alarm
     * limits, so limits changed while paused apply on return.
     */
    @Override
    protected void onResume() {
        super.onResume();
        GblPref.Tmr.setDash(this);
        GblPref.Tmr.StarTimers();
        setSpeedLimit((float)GblPref.SPEED);
        setRollLimit((float)GblPref.GRAVI);
    }

    /**
     * false sets stopBlink, so the grey step ends the loop; true clears it and posts the green
     * step at once.
     */
    public void BlinkFrec(boolean blink)
    {
        if(!blink)
        {
            hasBlink = false;
            stopBlink = true;
        }
        if(blink)
        {
            stopBlink = false;
            handler.post(blinkingRunnableGreen);
        }
    }

    /**
     * Each side readout gets half the width left beside the logo once the logo is scaled to the
     * short side. On 1920x1080: 1080/634*668 ≈ 1137.9, and (1920 − 1137.9)/2 ≈ 391 px.
     */
    private void initVelAndRoll()
    {
        DisplayMetrics metrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(metrics);
        int longSide = Math.max(metrics.heightPixels, metrics.widthPixels);
        int shortSide = Math.min(metrics.heightPixels, metrics.widthPixels);
        float velSize = (longSide - (shortSide / BG_LOGO_H * BG_LOGO_W)) / 2;
        int vel = (int) velSize;
        byId(R.id.tv_velocity).getLayoutParams().width = vel;
        byId(R.id.tv_roll).getLayoutParams().width = vel;
        // Both alarm icons start disabled; onValueChanged enables them when a limit is passed.
        byId(R.id.iv_velocity).setEnabled(false);
        byId(R.id.iv_roll).setEnabled(false);
    }

    /**
     * Fills the strip with TITLES_BLOCKS copies of every title. With 14 titles and a long side of
     * 1920, that is 140 views of 640 px in a strip 89600 px wide. After 500 ms the container
     * scrolls to 89600/2 − 640 = 44160, which is 69 slots. Slot 70 is then next, and 70 mod 14 =
     * 0, the first title, which onPageSelected(0) highlights.
     */
    private void initTitlesPager()
    {
        titlesPagerContainer = (ScrollView) byId(R.id.pc_titles);
        titlesPager = (LinearLayout) byId(R.id.lvp_titles);
        for (int k = 0; k < TITLES_BLOCKS; k++)
            for (String title : TITLES)
            {
                View view = getLayoutInflater().inflate(R.layout.fragment_dash_title, null);
                TextView tvTitle = (TextView) byId(view, android.R.id.title);
                tvTitle.setText(title);
                ViewGroup.LayoutParams lp = tvTitle.getLayoutParams();
                lp.width = longSide / 3;
                tvTitle.setLayoutParams(lp);
                titlesPager.addView(view);
            }
        ViewGroup.LayoutParams lp = titlesPager.getLayoutParams();
        lp.width = (longSide / 3) * TITLES_BLOCKS * COUNT;
        titlesPager.setLayoutParams(lp);
        handler.postDelayed(new Runnable()
        {
            @Override
            public void run()
            {
                currentTitlesPagerPosition = lp.width / 2 - (longSide / 3);
                titlesPagerContainer.scrollTo(currentTitlesPagerPosition, 0);
                onPageSelected(0);
            }
        }, 500);
    }

    /**
     * Turns a step count into a page index with a modulo that never goes negative: deltas −1 with
     * COUNT 14 gives −1 % 14 = −1, plus 14 = 13, the last page. Titles are matched by text, so
     * every copy of the current title turns blue and all other titles turn gray.
     */
    private void onPageSelected(int deltas)
    {
        int currentIndex = deltas % COUNT;
        if (currentIndex < 0)
            currentIndex += COUNT;
        ecoRideFragmentSelected = FRAGMENTS.get(currentIndex).equals(EcoRideFragment.class);
        ViewGroup container = (ViewGroup) byId(R.id.lvp_titles);
        for (int i = 0; i < container.getChildCount(); i++)
        {
            TextView title = (TextView) byId(container.getChildAt(i), android.R.id.title);
            int resId = title.getText().toString().equalsIgnoreCase(TITLES.get(currentIndex)) ? R.color.blue : R.color.gray;
            title.setTextColor(getResources().getColor(resId));
        }
    }

    private void initDashPager()
    {
        dashPager = (LoopViewPager) byId(R.id.lvp_dash);
        dashPagerAdapter = new DashPagerAdapter(getSupportFragmentManager());
        dashPager.setAdapter(dashPagerAdapter);
    }

    /**
     * Corner i defaults to TITLES.get(i), so the first four titles fill the corners until the
     * rider changes them. The tag holds the title shown, and both onCornerPressed and
     * onValueChanged read it. A saved title with no entry in TITLES_TO_UNITS gives a null unit,
     * which setCornerValues skips.
     */
    private void initCorners()
    {
        SharedPreferences preferences;
        for (int i = 0; i < CORNERS_RES_IDS.length; i++)
        {
            int id = CORNERS_RES_IDS[i];
            preferences = getSharedPreferences(PREF_CORNERS, MODE_PRIVATE);
            String defValue = TITLES.get(i);
            String value = preferences.getString("corner_title_" + id, defValue);
            setCornerValues(id, TITLES_TO_UNITS.get(value), "0.0", value);
            $.id(id).tag(value);
            $.id(id).clicked(this, "onCornerPressed");
        }
    }

    /**
     * Moves a corner to the next title after its current one that no other corner shows, wrapping
     * round to the start.
     */
    public void onCornerPressed(View v)
    {
        int cornerId = v.getId();
        String oldTitle = (String) v.getTag();
        // Titles shown in the other three corners are removed, so no two corners show the same
        // value.
        List<String> titles = new ArrayList<String>(TITLES);
        for (int id : CORNERS_RES_IDS)
            if (id != cornerId)
                titles.remove(byId(id).getTag());
        // Clears the corner first. The final setCornerValues passes a null value, so the zero
        // stays until the next injector tick writes the new value.
        setCornerValues(cornerId, "", getResources().getString(R.string.zero), "");
        String newTitle = null;
        int index = 0;
        boolean found = false;
        // index counts entries up to and including oldTitle, which gives the position just after
        // it. With [A, E, F] and old A, index is 1 and the new title is E. With old F, index
        // reaches 3, equal to the size, and wraps to A. If oldTitle is missing, index also ends at
        // the size and wraps to the first title.
        for (String string : titles)
        {
            if (!found)
            {
                found = string.equals(oldTitle);
                index++;
            }
        }
        if (index == titles.size())
            index = 0;
        newTitle = titles.get(index);
        SharedPreferences.Editor editor = getSharedPreferences(PREF_CORNERS, MODE_PRIVATE).edit();
        try
        {
            editor.putString("corner_title_" + cornerId, newTitle);
        }
        catch (Exception e)
        {
            // a failed write still shows the new title below
        }
        finally
        {
            if(editor != null)
                editor.commit();
        }
        setCornerValues(cornerId, TITLES_TO_UNITS.get(newTitle), null, newTitle);
        $.id(cornerId).tag(newTitle);
    }

    /**
     * A null argument leaves that text as it is. text1 holds the unit, text2 the value and title
     * the name; the value-only updates in onValueChanged rely on this.
     */
    private void setCornerValues(int id, String unit, String value, String name)
    {
        View view = byId(id);
        TextView tvUnit = (TextView) byId(view, android.R.id.text1);
        TextView tvValue = (TextView) byId(view, android.R.id.text2);
        TextView tvTitle = (TextView) byId(view, android.R.id.title);
        if (unit != null)
            tvUnit.setText(unit);
        if (value != null)
            tvValue.setText(value);
        if (name != null)
            tvTitle.setText(name);
    }
    /**
     * Looks the view up again on each call and sets its alpha directly from the argument.
     */
    private void setOpacityLogo(Float speed)
    {
        ivBgLogo = findViewById(R.id.iv_bg_logo);
        ivBgLogo.setAlpha(speed);
    }

    public void setSpeedLimit(float limit)
    {
        speedLimit = limit;
    }
    public void setRollLimit(float limit)
    {
        rollLimit = limit;
    }
    public void onLeftPressed(View v)
    {
        onGoToPage(-1);
    }
    public void onRightPressed(View v)
    {
        onGoToPage(1);
    }

    /**
     * Moves both pagers by deltas steps; the arrows stay disabled for half of
     * SlowViewPager.ANIMATION_DURATION, so a second tap can't start before the move is under way.
     */
    private void onGoToPage(int deltas)
    {
        this.deltas += deltas;
        byId(R.id.v_right).setEnabled(false);
        byId(R.id.v_left).setEnabled(false);
        int currentDashItem = dashPager.getCurrentItem() + deltas;
        // this.deltas is the running total, so delta is an absolute scrollX target, not a step.
        // For example, with a long side of 1920, two right taps give 2 × 640 = 1280.
        int delta = (longSide / 3) * this.deltas;
        currentTitlesPagerPosition += delta;
        // On ICE_CREAM_SANDWICH and later, the strip animates over a third of the pager's duration
        // and is highlighted when the animation ends; earlier versions jump and highlight at once.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH)
        {
            ObjectAnimator animator = ObjectAnimator.ofInt(titlesPager, "scrollX", delta).setDuration(SlowViewPager.ANIMATION_DURATION / 3);
            animator.addListener(new Animator.AnimatorListener()
            {
                @Override public void onAnimationStart(Animator animation){ }
                @Override
                public void onAnimationEnd(Animator animation)
                {
                    onPageSelected(DashboardActivity.this.deltas);
                }
                @Override public void onAnimationCancel(Animator animation) { }
                @Override public void onAnimationRepeat(Animator animation) { }
            });
            animator.start();
        }
        else
        {
            titlesPager.scrollTo(delta, 0);
            onPageSelected(this.deltas);
        }
        dashPager.setCurrentItem(currentDashItem, true);
        handler.postDelayed(new Runnable()
        {
            @Override
            public void run()
            {
                byId(R.id.v_right).setEnabled(true);
                byId(R.id.v_left).setEnabled(true);
            }
        }, SlowViewPager.ANIMATION_DURATION / 2);
    }

    /**
     * Called by the injectors with raw stored values. The visible page gets the value unchanged if
     * its class matches. Every corner showing this class's title gets a converted and formatted
     * value, and the speed and roll alarms are updated last.
     */
    public void onValueChanged(Class<? extends BaseFragment> fragmentClass, float value)
    {
        Fragment activeFragment = dashPagerAdapter.getFragment(dashPager.getCurrentItem());
        if (activeFragment != null && fragmentClass.isAssignableFrom(activeFragment.getClass()))
            BaseFragment.class.cast(activeFragment).onValueChanged(value);
        for (int id : CORNERS_RES_IDS)
        {
            String cornerTitle = (String)byId(id).getTag();
            if (FRAGMENTS_TO_TITLES.get(fragmentClass).equals(cornerTitle))
            {
                // Logo alpha comes from instantaneous efficiency clamped at 100, where (e − 30)/70
                // is taken from 1. For example, 65 gives 1 − 35/70 = 0.5, and 100 gives 0. Values
                // under 30 are first set to 0. The logo is updated every time any corner is
                // refreshed.
                float efficiency = (float)GblPref.Bd.Filter.efficienza_inst;
                if(efficiency > 100) efficiency = 100;
                if(efficiency < 30) efficiency = 0;
                setOpacityLogo(1 - ((efficiency - 30) * 0.014285714f));
                // The conversions overwrite value; the speed alarm below reads the stored km/h
                // value instead.
                if((fragmentClass.equals(SpeedFragment.class) || fragmentClass.equals(SpeedAvgFragment.class)) && GblPref.UNITMEASURE)
                    value = (float) (value / 1.61); //KM 2 MILES
                // Multiplies km/l by 2.352 to show mpg; for example, 20 km/l shows as 47.0.
                if((fragmentClass.equals(FuelAvgFragment.class) || fragmentClass.equals(FuelInstFragment.class)) && GblPref.UNITMEASURE)
                    value = (float) (value * 2.352); //KM/l 2 MPG
                // Changes Celsius to Fahrenheit; for example, 90 shows as 194.0.
                if(fragmentClass.equals(WaterTempFragment.class) && GblPref.UNITMEASURE)
                    value = (float) (value * 1.8 + 32); //C 2 F
                // Acceleration gets two decimals and RPM none. Locale.US keeps the decimal point a
                // dot whatever the device locale.
                String format = "%.1f";
                if(fragmentClass.equals(AccFragment.class)) format = "%.2f";
                if(fragmentClass.equals(RPMFragment.class)) format = "%.0f";

                // Roll shows its magnitude, so a lean either way reads as a positive number.
                if(fragmentClass.equals(RollFragment.class))
                    setCornerValues(id, null, String.format(Locale.US, format, Math.abs(value)), null);
                else
                    setCornerValues(id, null, String.format(Locale.US, format, value), null);
            }
        }
        boolean enable;
        if (fragmentClass == SpeedFragment.class)
        {
            enable = FRAGMENTS_VALUES.get(SpeedFragment.class) > speedLimit;
            byId(R.id.iv_velocity).setEnabled(enable);
        }
        // The roll alarm only changes while rollLimit is under 40; at 40 or more, the icon keeps
        // its last state.
        if ((fragmentClass == RollFragment.class) && rollLimit<40)
        {
            enable = Math.abs(value) > rollLimit;
            byId(R.id.iv_roll).setEnabled(enable);
        }
    }


    //ASR INIZIO
    private void asr_fcn()
    {
        // Runs on asrTimer's thread every 30 ms, so every view change below goes through
        // runOnUiThread.
        PLog.d("ASR","ASR FUNCTION" + GblPref.Bd.Filter.asr_state);

        // State 1 hides the indicator and state 0 shows it steadily at 0.7 alpha; both stop any
        // blink timer. Other values leave the indicator as it is.
        if (GblPref.Bd.Filter.asr_state == 1)
        {
            runOnUiThread(new Runnable()
            {
                public void run() {
                    //metto giu l'indicatore ASR
                    sfondo_asr.setVisibility(View.INVISIBLE);
                }
            });
            if (asr_timer != null)
            {
                asr_timer.cancel();
                asr_timer = null;
            }
        }
        else if (GblPref.Bd.Filter.asr_state == 0)
        {
            //ora va fissa, non a blinking
            runOnUiThread(new Runnable()
            {
                public void run()
                {
                    //alzo l'indicatore ASR
                    sfondo_asr.setVisibility(View.VISIBLE);

                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
                        sfondo_asr.setAlpha(0.7f);

                }
            });
            if (asr_timer != null)
            {
                asr_timer.cancel();
                asr_timer = null;
            }
        }
        else if (GblPref.Bd.Filter.asr_state == 2)
        {
            // The blink timer is created only if none exists, so polling every 30 ms doesn't stack
            // timers.
            if (asr_timer == null)
            {
                asr_timer = new Timer();
                asr_timer.schedule(new TimerTask()
                {
                    public void run()
                    {
                        asr_blink_fcn();
                    }
                }, 0, 200);
            }

        }

        // Substatus 10 with status other than 3 hides the lock icon on the current page and drops
        // the lock blink timer, on the UI thread and also at once on this thread.
        if((GblPref.Bd.Filter.roll_lock_substatus == 10) && (GblPref.Bd.Filter.roll_lock_status != 3))
        {
            runOnUiThread(new Runnable()
            {
                public void run()
                {
                    View v = null;
                    ImageView iv_roll_lock = null;
                    if(dashPager != null && dashPagerAdapter != null && dashPagerAdapter.getFragment(dashPager.getCurrentItem()) != null)
                    {
                        v = dashPagerAdapter.getFragment(dashPager.getCurrentItem()).getView();
                        if(v != null)
                        {
                            iv_roll_lock = (ImageView) byId(v,R.id.iv_roll_lock);
                        }
                    }
                    if(iv_roll_lock != null) iv_roll_lock.setVisibility(View.GONE);
                    if (lock_timer != null)
                    {
                        lock_timer.cancel();
                        lock_timer = null;
                    }
                }
            });
            if (lock_timer != null)
            {
                lock_timer.cancel();
                lock_timer = null;
            }
        }

        // Status 3 with substatus 10 blinks the lock icon every 400 ms, starting the timer only if
        // none is running.
        if (GblPref.Bd.Filter.roll_lock_status == 3 && GblPref.Bd.Filter.roll_lock_substatus == 10)
        {
            if (lock_timer == null)
            {
                lock_timer = new Timer();
                lock_timer.schedule(new TimerTask()
                {
                    public void run()
                    {
                        roll_lock_blink();
                    }
                }, 0, 400);
            }

        }

        // Substatus 12 shows the lock icon steadily and stops its blinking.
        if (GblPref.Bd.Filter.roll_lock_substatus == 12)
        {
            runOnUiThread(new Runnable()
            {
                public void run()
                {
                    View v = null;
                    ImageView iv_roll_lock = null;
                    if(dashPager != null && dashPagerAdapter != null && dashPagerAdapter.getFragment(dashPager.getCurrentItem()) != null)
                    {
                        v = dashPagerAdapter.getFragment(dashPager.getCurrentItem()).getView();
                        if(v != null)
                        {
                            iv_roll_lock = (ImageView) byId(v,R.id.iv_roll_lock);
                        }
                    }
                    if(iv_roll_lock != null) iv_roll_lock.setVisibility(View.VISIBLE);
                }
            });
            if (lock_timer != null)
            {
                lock_timer.cancel();
                lock_timer = null;
            }
        }
        // Looks up the slide indicator on the current page at each poll. If the page has none, the
        // field keeps the view found earlier.
        if(dashPager != null && dashPagerAdapter != null && dashPagerAdapter.getFragment(dashPager.getCurrentItem()) != null)
        {
            View vi = dashPagerAdapter.getFragment(dashPager.getCurrentItem()).getView();
            {
                if(vi != null)
                    ivSlideIndicator = (ImageView) byId(vi, R.id.iv_slide_indicator);
            }
        }
        if(ivSlideIndicator != null)
        runOnUiThread(new Runnable()
        {
            @Override
            public void run()
            {
                // slide_driving2 is read as a percentage; for example, 50 gives an alpha of 0.5.
                ivSlideIndicator.setAlpha((float)GblPref.Bd.Filter.slide_driving2 / 100.0f);
            }
        });
    }

    /**
     * Each 200 ms tick flips the indicator between shown and hidden, making a 400 ms cycle.
     * stato_asr starts false, so the first tick hides it.
     */
    private void asr_blink_fcn()
    {
        if (stato_asr)
        {
            runOnUiThread(new Runnable()
            {
                public void run() {
                    sfondo_asr.setVisibility(View.VISIBLE);
                }
            });
            stato_asr = false;
        }
        else
        {
            runOnUiThread(new Runnable()
            {
                public void run() {
                    sfondo_asr.setVisibility(View.INVISIBLE);
                }
            });
            stato_asr = true;
        }
    }

    /**
     * Each 400 ms tick flips the lock icon, making an 800 ms cycle. stato_spia_blocco starts true,
     * so the first tick shows it.
     */
    private void roll_lock_blink()
    {
        if (stato_spia_blocco)
        {
            runOnUiThread(new Runnable()
            {
                public void run() {
                    View v = null;
                    ImageView iv_roll_lock = null;
                    if(dashPager != null && dashPagerAdapter != null && dashPagerAdapter.getFragment(dashPager.getCurrentItem()) != null)
                    {
                        v = dashPagerAdapter.getFragment(dashPager.getCurrentItem()).getView();
                        if(v != null)
                        {
                            iv_roll_lock = (ImageView) byId(v,R.id.iv_roll_lock);
                        }
                    }
                    if(iv_roll_lock != null) iv_roll_lock.setVisibility(View.VISIBLE);
                }
            });
            stato_spia_blocco = false;
        }
        else
        {
            runOnUiThread(new Runnable()
            {
                public void run()
                {
                    View v = null;
                    ImageView iv_roll_lock = null;
                    if(dashPager != null && dashPagerAdapter != null && dashPagerAdapter.getFragment(dashPager.getCurrentItem()) != null)
                    {
                        v = dashPagerAdapter.getFragment(dashPager.getCurrentItem()).getView();
                        if(v != null)
                        {
                            iv_roll_lock = (ImageView) byId(v,R.id.iv_roll_lock);
                        }
                    }
                    if(iv_roll_lock != null) iv_roll_lock.setVisibility(View.GONE);
                }
            });
            stato_spia_blocco = true;
        }
    }

    /**
     * Both the poll thread and UI runnables cancel this timer and set it to null; onDestroy
     * cancels whatever is left.
     */
    private Timer lock_timer = null;
    boolean stato_asr = false;

    boolean stato_spia_blocco = true;
    //ASR FINE

    @Override
    public void onConnectionSuspended(int cause)
    {

    }

    /**
     * Location updates are ignored.
     */
    @Override
    public void onLocationChanged(Location location)
    {
    }

    /**
     * Every 100 ms, pushes every stored value except roll; roll has its own faster loop.
     */
    private class ValuesInjector implements Runnable
    {
        private float value = 0;

        @Override
        public void run()
        {
            for (Class fragment : FRAGMENTS)
                if (!fragment.equals(RollFragment.class))
                    onValueChanged(fragment, FRAGMENTS_VALUES.get(fragment));
            handler.postDelayed(this, 100);
        }
    }

    /**
     * Every 25 ms, 40 times a second, pushes only the roll value, so the roll readout moves
     * smoothly.
     */
    private class ValuesInjectorFast implements Runnable
    {
        private float value = 0;
        @Override
        public void run()
        {
            for (Class fragment : FRAGMENTS)
                if (fragment.equals(RollFragment.class))
                    onValueChanged(fragment, FRAGMENTS_VALUES.get(fragment));
            handler.postDelayed(this, 25);
        }
    }

    /**
     * Builds each page from FRAGMENTS through its no-argument constructor, passing its title and
     * unit. The map keeps the last page made for each real index, so getFragment works on real
     * indices.
     */
    private class DashPagerAdapter extends FragmentStatePagerAdapter
    {
        private Map<Integer, Fragment> pageReferenceMap = new HashMap<Integer, Fragment>();

        public DashPagerAdapter(FragmentManager fm)
        {
            super(fm);
        }

        @Override
        public Fragment getItem(int position)
        {
            // LoopViewPager's positions include its loop padding; toRealPosition maps them back to
            // the range 0 to COUNT − 1.
            int i = LoopViewPager.toRealPosition(position, COUNT);
            try
            {
                Fragment fragment = FRAGMENTS.get(i).newInstance();
                Bundle args = new Bundle();
                args.putString("title", TITLES.get(i));
                args.putString("units", UNITS.get(i));
                fragment.setArguments(args);
                pageReferenceMap.put(i, fragment);
                return fragment;
            }
            catch (Exception e)
            {
                // A page class that can't be created fails with an unchecked exception holding the
                // cause.
                throw new RuntimeException(e);
            }
        }

        @Override
        public int getCount()
        {
            return COUNT;
        }

        /**
         * Returns null for an index whose page has not been created yet; the poll and injector
         * code check for this.
         */
        public Fragment getFragment(int key)
        {
            return pageReferenceMap.get(key);
        }
    }
    /**
     * Sets the exit flags, records the end time and lets the screen sleep. If a Bluetooth manager
     * exists with a status other than −1, it closes the session and disconnects one second later.
     * The delay uses a Handler on the calling thread.
     */
    public void Exit()
    {
        GblPref.FROMEXIT = true;
        GblPref.STRING_FINAL_LOG = Utils.GetTimeNow();
        GblPref.NOINT = false;
        getWindow().clearFlags(android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        if (GblPref.Bd.btManager_ != null && GblPref.Bd.btManager_.getSTATUS() != -1)
        {
            GblPref.Bd.btManager_.closeBelvanorSession();
            (new Handler()).postDelayed(new Runnable()
            {
                @Override
                public void run()
                {
                    GblPref.Bd.btManager_.disconnect();
                }
            }, 1000);
        }
    }
    /**
     * Static, so it builds the dialog on mContextDash, the dashboard created last. YES resets
     * through GblPref.Bd.Filter, and NO only dismisses.
     */
    public static void ShowDlgReset() {
        DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
                switch (which){
                case DialogInterface.BUTTON_POSITIVE:
                    GblPref.Bd.Filter.reset_Pneumatici2();
                    break;
                case DialogInterface.BUTTON_NEGATIVE:
                    dialog.dismiss();
                    break;
                }
            }
        };
        AlertDialog.Builder builder = new AlertDialog.Builder(mContextDash);
        // show() builds and displays the dialog; the message is padded with a blank line above and
        // below.
        builder.setMessage("\n"+Utils.Lang(R.string.PopReset,mContextDash)+"\n").setPositiveButton(Utils.Lang(R.string.YES,mContextDash), dialogClickListener)
            .setNegativeButton(Utils.Lang(R.string.NO,mContextDash), dialogClickListener).show();
        builder.create();
    }
}
