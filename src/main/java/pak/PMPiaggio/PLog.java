/*
 * Wraps android.util.Log so that output appears only while GblPref._debug is true. A null tag is
 * replaced with LOG and a null message with a fixed placeholder.
 */
package pak.PMPiaggio;

import android.util.Log;

public class PLog  {

    public static void d (String tag, String message) {
        if( GblPref._debug ) {
            Log.d((tag == null?"LOG":tag), (message == null?"NO MESSAGE PASSED":message));
        }
    }

    /**
     * Writes nothing even in debug mode, so every PLog.i call is silent.
     */
    public static void i (String tag, String message) {
        if( GblPref._debug ) {
            // i log di livello info sono disattivati
        }
    }

    public static void w (String tag, String message) {
        if( GblPref._debug ) {
            Log.w((tag == null?"LOG":tag), (message == null?"NO MESSAGE PASSED":message));
        }
    }

    public static void e (String tag, String message) {
        if( GblPref._debug ) {
            Log.e((tag == null?"LOG":tag), (message == null?"NO MESSAGE PASSED":message));
        }
    }



}
