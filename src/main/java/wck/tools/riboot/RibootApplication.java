package wck.tools.riboot;

import android.app.Application;
import android.content.Context;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.util.Log;

import java.util.Date;

/**
 * Fills the static fields once per process, before any activity or service of the app runs.
 */
public class RibootApplication extends Application {
    private static final String _TAG = "wck.RibootApplication";

    // the trial counts from the package's first install time
    public static Date installationDate = null;
    public static ConnectivityManager connectivityManager = null;
    // set by Riboot and RibootService
    public static Riboot riboot = null;
    public static RibootService ribootService = null;
    /**
     * Compile-time constants: code that tests them is fixed when it is built.
     */
    public static final boolean skipBillingCheck = false;
    public static final boolean skipGooglePlusButton = false;

    @Override
    public void onCreate() {
        if (Log.isLoggable(_TAG, Log.DEBUG)) {
            Log.d(_TAG, "onCreate()");
        }

        try {
            // firstInstallTime is in milliseconds since the epoch, as Date expects.
            installationDate = new Date(getPackageManager().getPackageInfo(
                    getPackageName(), 0).firstInstallTime);
        } catch (PackageManager.NameNotFoundException e) {
            // Our own package is always found. Should it not be, the epoch is used, so the trial
            // counts as over rather than starting again.
            if (Log.isLoggable(_TAG, Log.DEBUG)) {
                Log.d(_TAG, "NameNotFoundException " + e.getMessage());
            }
            installationDate = new Date(0);
        }
        if (Log.isLoggable(_TAG, Log.DEBUG)) {
            Log.d(_TAG, "installationDate " + installationDate);
        }

        // Kept for the process's lifetime; a new process runs onCreate again and fills it anew.
        connectivityManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);

        super.onCreate();
    }
}
