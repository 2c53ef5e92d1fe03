/*
 * Shows the legal notes and credits layout; the menu-bar button handler only closes the screen,
 * which returns to the one below.
 */
package pak.PMPiaggio;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;

/**
 * Legal notes and credits.
 */
public class Legal_note_Act extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.ly_legal);
    }

    public void ClickMenuBarsx(View v) {
        finish();
    }
}
