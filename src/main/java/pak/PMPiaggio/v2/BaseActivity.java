package pak.PMPiaggio.v2;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.FragmentActivity;
import android.view.View;

import com.androidquery.AQuery;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationListener;

/**
 * Base of the app's screens: sets the layout named by getContentView, gives view lookups, a main
 * thread handler, AQuery and navigation between screens. Subclasses supply the location callbacks
 * onConnectionSuspended and onLocationChanged.
 */
public abstract class BaseActivity extends FragmentActivity implements GoogleApiClient.ConnectionCallbacks, LocationListener {

    /** The dashboard, for its static dialogs. */
    protected static Context mContextDash;

    protected Handler handler = new Handler();
    protected AQuery $;
    private int contentViewId;

    protected abstract int getContentView();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(getContentView());
        $ = new AQuery(this);
    }

    /**
     * Subclasses set the same layout again after onCreate; inflating it twice would duplicate its
     * fragments, so a repeat is ignored.
     */
    @Override
    public void setContentView(int layoutResID) {
        if (layoutResID == contentViewId)
            return;
        contentViewId = layoutResID;
        super.setContentView(layoutResID);
    }

    @Override
    protected void onDestroy() {
        handler.removeCallbacksAndMessages(null);
        super.onDestroy();
    }

    protected View byId(int id) {
        return findViewById(id);
    }

    protected View byId(View parent, int id) {
        return parent.findViewById(id);
    }

    protected void goTo(Class<? extends Activity> to) {
        goTo(this, to);
    }

    /**
     * Opens the screen to, reusing it (and closing the screens above it) if it is already open.
     */
    public static void goTo(Activity from, Class<? extends Activity> to) {
        Intent intent = new Intent(from, to);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        from.startActivity(intent);
    }

    @Override
    public void onConnected(Bundle bundle) {
    }
}
