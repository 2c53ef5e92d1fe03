package pak.PMPiaggio;

import android.app.Application;
import android.content.Context;

/**
 * The app's Application: keeps the application context for code that has no other (the PMP2
 * controller and its preferences).
 */
public class ApplicationContext extends Application {

    private static Context context;

    @Override
    public void onCreate() {
        super.onCreate();
        context = getApplicationContext();
    }

    /**
     * Null until the application has been created.
     */
    public static Context getAppContext() {
        return context;
    }
}
