package pak.PMPiaggio;

import android.app.Activity;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

/**
 * Legal notes and credits, with the app's version.
 */
public class Legal_note_Act extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.ly_legal);
        try {
            String version = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
            ((TextView) findViewById(R.id.legal_version)).setText(getString(R.string.legal_version, version));
        } catch (PackageManager.NameNotFoundException e) {
            PLog.e("Legal_note_Act", e.getMessage());
        }
    }

    public void ClickMenuBarsx(View v) {
        finish();
    }
}
