/*
 * Runs the whole app under Robolectric as a hand-driven activity stack. stack holds the
 * ActivityControllers, and requests holds, in step with it, the request code each activity was
 * opened with. On each turn of the loop, the main looper is idled, tap picks entries in lists, and
 * any services the app asked for are started. Then either the next started activity is pushed,
 * with the one below paused and stopped, or, when the top is finishing, the top is destroyed, its
 * result goes to the one below if it was started for a result, and that one resumes. show prints
 * the visible text and saves a PNG each time the screen changes; the run ends when the stack
 * empties or the -Dseconds time runs out.
 */
package pak.PMPiaggio;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.TextView;

import com.dralelix.cobolibrary.CoboBtClassicService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.ArrayDeque;
import java.util.Arrays;
import java.util.Deque;

import standin.bluedash.BlueDashDongle;
import standin.pmp2.Pmp2Unit;

/**
 * Starts the app in its host, as Android would: the manifest's launcher activity, with the PMP2
 * unit and the BlueDash dongle bonded; it starts the activities and services the app asks for,
 * hands back results, and prints each screen's visible text and a PNG of it (target/start/).
 * The rider's taps: the vehicle -Dvehicle (code, default 3000) in the vehicle list, and the
 * dongle in the device list. Run: mvn -q test -Dtest=AppStart [-Dvehicle=311] [-Dseconds=20]
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = PerDeviceSocketShadow.class)
public class AppStart {

    private final Application app = RuntimeEnvironment.getApplication();
    private final Deque<ActivityController<? extends Activity>> stack = new ArrayDeque<>();
    /**
     * -1 marks an activity not started for a result; each push and pop here matches one on stack.
     */
    private final Deque<Integer> requests = new ArrayDeque<>();
    /**
     * Numbers the PNG files in the order they are taken.
     */
    private int shots;
    /**
     * The activity last captured, so the same screen is not printed twice in a row.
     */
    private Activity shown;

    @Test
    public void start() throws Exception {
        // Granted up front so the app's permission checks pass without a prompt.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        Pmp2Unit.attach(app);
        BlueDashDongle.attach(app, "BlueDash", BlueDashDongle.DEFAULT_MAC);
        // Makes a bind to CoboBtClassicService return the binder of a service created here.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, CoboBtClassicService.class),
                Robolectric.setupService(CoboBtClassicService.class).onBind(null));

        // -1 because the launcher activity is not started for a result.
        open(app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()), -1);
        long end = System.currentTimeMillis() + 1000L * Long.getLong("seconds", 20);
        while (System.currentTimeMillis() < end && !stack.isEmpty()) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            // A real pause as well as looper time, so work on other threads can move on.
            Thread.sleep(20);
            Activity top = stack.peek().get();
            tap(top);
            Intent service;
            while ((service = shadowOf(app).getNextStartedService()) != null) {
                // Each requested service is created and handed its command with flags 0 and start
                // id 1.
                Robolectric.buildService(serviceClass(service), service).create().startCommand(0, 1);
            }
            Intent next = shadowOf(app).getNextStartedActivity();
            if (next != null) {
                ShadowActivity.IntentForResult forResult = shadowOf(top).peekNextStartedActivityForResult();
                // The request code is taken only when the top's pending for-result intent is the
                // same one; otherwise -1.
                int request = forResult != null && forResult.intent.filterEquals(next)
                        ? shadowOf(top).getNextStartedActivityForResult().requestCode : -1;
                // Captures the top screen before the new activity covers it.
                show(top);
                stack.peek().pause().stop();
                open(next, request);
            } else if (top.isFinishing()) {
                stack.pop().pause().stop().destroy();
                int request = requests.pop();
                if (!stack.isEmpty()) {
                    // A result is delivered only if the finished activity was opened for one,
                    // using its result code and intent.
                    if (request >= 0) {
                        shadowOf(stack.peek().get()).receiveResult(top.getIntent(),
                                shadowOf(top).getResultCode(), shadowOf(top).getResultIntent());
                    }
                    stack.peek().restart().start().resume();
                }
            }
        }
        // Cleared so the final screen is captured even if it was the last one shown.
        shown = null;
        if (!stack.isEmpty()) show(stack.peek().get());
    }

    @SuppressWarnings("unchecked")
    private void open(Intent intent, int request) throws Exception {
        // Needs an intent with an explicit component to find the activity class.
        Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
        // setup() takes the activity through create, start and resume.
        stack.push(Robolectric.buildActivity(type, intent).setup());
        requests.push(request);
    }

    @SuppressWarnings("unchecked")
    private static Class<? extends android.app.Service> serviceClass(Intent i) throws Exception {
        return (Class<? extends android.app.Service>) Class.forName(i.getComponent().getClassName());
    }

    /** The rider's part: picks the vehicle and the dongle in their lists. */
    private void tap(Activity top) throws Exception {
        String want = top instanceof DeviceList ? "BlueDash" : System.getProperty("vehicle", "3000");
        AdapterView<?> list = findList(top.getWindow().getDecorView());
        if (list == null || list.getCount() == 0 || top.isFinishing()) return;
        // On the vehicle screen the position is the index of the vehicle code in
        // sa_motorize_value; for the device list, or when the code is not found, the first item
        // whose text contains it is used.
        int pos = top instanceof DeviceList ? -1 : Arrays.asList(top.getResources()
                .getStringArray(R.array.sa_motorize_value)).indexOf(want);
        for (int i = 0; pos < 0 && i < list.getCount(); i++) {
            if (String.valueOf(list.getItemAtPosition(i)).contains(want)) pos = i;
        }
        // Only the device list and the vehicle screen are clicked; the screen is captured before
        // the click changes it.
        if (pos >= 0 && (top instanceof DeviceList || top instanceof pak.PMPiaggio.v2.MotorizeActivity)) {
            show(top);
            list.performItemClick(list, pos, pos);
        }
    }

    /**
     * Depth-first, returning the first AdapterView in the view tree, or null.
     */
    private static AdapterView<?> findList(View v) {
        if (v instanceof AdapterView) return (AdapterView<?>) v;
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                AdapterView<?> found = findList(((ViewGroup) v).getChildAt(i));
                if (found != null) return found;
            }
        }
        return null;
    }

    private void show(Activity activity) throws Exception {
        if (activity == shown) return;
        shown = activity;
        Dialog dialog = ShadowDialog.getLatestDialog();
        // A dialog that is showing is captured instead of the activity behind it.
        View view = dialog != null && dialog.isShowing() ? dialog.getWindow().getDecorView()
                : activity.getWindow().getDecorView();
        StringBuilder text = new StringBuilder();
        collect(view, text);
        System.out.println("== " + activity.getClass().getSimpleName() + ":" + text);
        // A view that was never laid out is measured and laid out at 480 by 800 so it can be
        // drawn.
        if (view.getWidth() == 0) {
            view.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
            view.layout(0, 0, 480, 800);
        }
        Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        File dir = new File("target/start");
        dir.mkdirs();
        try (FileOutputStream out = new FileOutputStream(new File(dir,
                String.format("%02d-%s.png", ++shots, activity.getClass().getSimpleName())))) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }

    private static void collect(View v, StringBuilder text) {
        // Hidden or off-screen views are skipped together with all their children.
        if (!v.isShown() || !v.getGlobalVisibleRect(new android.graphics.Rect())) return;
        if (v instanceof TextView && ((TextView) v).getText().length() > 0) {
            text.append(" | ").append(((TextView) v).getText());
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) collect(((ViewGroup) v).getChildAt(i), text);
        }
    }
}
