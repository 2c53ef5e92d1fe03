/*
 * Shows the activity_tc layout, sets GblPref.close, then finishes itself two seconds later through
 * a Handler posted on the main thread.
 */
package pak.PMPiaggio;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;

public class TCActivity extends Activity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_tc);
		GblPref.close=true;
		final Activity context = this;
		new Handler().postDelayed(new Runnable() {
          
        // Using handler with postDelayed called runnable run method

            @Override
            public void run() {
                context.finish(); 
            }
        }, 2*1000); // wait for 2 seconds
		}

}
