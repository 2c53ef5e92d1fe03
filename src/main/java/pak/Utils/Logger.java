/*
 * Only stores a context and a flag; it has no methods.
 */
package pak.Utils;

import android.content.Context;

public class Logger {
	Context ctx;
	private boolean NOINT = false;
	public Logger(Context ctx){
		this.ctx = ctx;
	}
}
