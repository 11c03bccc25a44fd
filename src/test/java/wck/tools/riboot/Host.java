/*
 * Stands in for the device in Robolectric tests. The constructor installs three packages with
 * launch intents and sizes, registers a home activity, and sets five running processes, one
 * running service, a network and root. Tests then change that state through installPackage,
 * process, online, root and installedDaysAgo. service() creates RibootService once and wires its
 * binder to bindService. settle() pumps the main looper and hands each started RibootService
 * intent to onStartCommand, so callers settle after any action that posts work. Root goes through
 * files in SU_DIR: a deny file makes su refuse, and a log file collects the commands it ran.
 */
package wck.tools.riboot;

import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageStats;
import android.content.pm.ResolveInfo;
import android.net.ConnectivityManager;
import android.os.Looper;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowPausedAsyncTask;

/**
 * Plays the phone's part for the start and the tests: running processes and services, installed
 * packages with sizes, a home launcher, the bound RibootService, the service intents the app
 * starts, and root through the recording su (src/test/bin/su, first in the tests' PATH).
 */
public class Host {

    public static final String LAUNCHER = "com.example.launcher";
    public static final String MAIL = "com.example.mail";
    public static final String MUSIC = "com.example.music";
    public static final String MUSIC_SERVICE = "com.example.music.PlayerService";

    /**
     * The system property can move this directory. root() and suCommands() reach su only through
     * files here, so su must use the same directory.
     */
    public static final File SU_DIR = new File(System.getProperty("riboot.su.dir", "target/su"));

    public final Application app = RuntimeEnvironment.getApplication();
    public ServiceController<RibootService> serviceController;
    /**
     * Counts up so that each delivered intent gets a fresh start id, as the system would give.
     */
    private int startId = 0;

    /** Sets the device state: processes, services, packages, launcher; AsyncTasks run at once. */
    public Host() {
        // With the executor replaced by a direct call, an AsyncTask's background work is done by
        // the time execute returns.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        installPackage(LAUNCHER, "Launcher", 10010, 10, "1.0", 0);
        installPackage(MAIL, "Mail", 10020, 42, "4.2", 0);
        installPackage(MUSIC, "Music", 10030, 7, "0.7", 0);

        ComponentName home = new ComponentName(LAUNCHER, LAUNCHER + ".Home");
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(home);
        IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
        filter.addCategory(Intent.CATEGORY_HOME);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(home, filter);

        List<ActivityManager.RunningAppProcessInfo> processes = new ArrayList<>();
        // The app's own process carries its real uid, so lookups of its own package by uid match.
        processes.add(process(app.getPackageName(), 1000, app.getApplicationInfo().uid,
                ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND));
        processes.add(process(LAUNCHER, 1100, 10010,
                ActivityManager.RunningAppProcessInfo.IMPORTANCE_VISIBLE));
        processes.add(process(MAIL, 1200, 10020,
                ActivityManager.RunningAppProcessInfo.IMPORTANCE_BACKGROUND));
        processes.add(process(MUSIC, 1300, 10030,
                ActivityManager.RunningAppProcessInfo.IMPORTANCE_PERCEPTIBLE));
        // A process named after no installed package, with PID 400 and uid 1000. Uid 1000 is given
        // the two packages below so that a lookup by uid finds them.
        processes.add(process("system", 400, 1000,
                ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND));
        shadowOf(activityManager()).setProcesses(processes);
        shadowOf(app.getPackageManager()).setPackagesForUid(1000, "android", "com.android.settings");

        ActivityManager.RunningServiceInfo service = new ActivityManager.RunningServiceInfo();
        service.service = new ComponentName(MUSIC, MUSIC_SERVICE);
        service.pid = 1300;
        service.uid = 10030;
        service.started = true;
        // The one service runs in the Music process, PID 1300, so it is matched to that process by
        // PID.
        shadowOf(activityManager()).setServices(Collections.singletonList(service));
        online(true);
        root(true);
    }

    public void installPackage(String packageName, String label, int uid, int versionCode,
            String versionName, int flags) {
        PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        info.versionCode = versionCode;
        info.versionName = versionName;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = packageName;
        info.applicationInfo.uid = uid;
        // FLAG_INSTALLED is always added, so the package counts as installed whatever flags the
        // caller passes.
        info.applicationInfo.flags = flags | ApplicationInfo.FLAG_INSTALLED;
        info.applicationInfo.nonLocalizedLabel = label;
        // Every package gets the same sizes: 1.5, 2.5 and 0.5 million bytes, 4.5 million in all.
        PackageStats stats = new PackageStats(packageName);
        stats.cacheSize = 1500000L;
        stats.codeSize = 2500000L;
        stats.dataSize = 500000L;
        shadowOf(app.getPackageManager()).addPackage(info, stats);
        // This entry is what getLaunchIntentForPackage resolves. The activity started when an app
        // is restarted is the package name plus ".Main".
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(packageName);
        ResolveInfo launcher = new ResolveInfo();
        launcher.activityInfo = new ActivityInfo();
        launcher.activityInfo.packageName = packageName;
        launcher.activityInfo.name = packageName + ".Main";
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(launch, launcher);
    }

    public static ActivityManager.RunningAppProcessInfo process(String name, int pid, int uid,
            int importance) {
        // The process lists a single package, the one with its own name.
        ActivityManager.RunningAppProcessInfo info = new ActivityManager.RunningAppProcessInfo(
                name, pid, new String[]{name});
        info.uid = uid;
        info.importance = importance;
        return info;
    }

    public ActivityManager activityManager() {
        return (ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE);
    }

    /** Sets the package's first install time that many days back; the app reads it again. */
    public void installedDaysAgo(int days) {
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName())
                .firstInstallTime = System.currentTimeMillis() - days * 86400000L;
        // onCreate is run again because RibootApplication reads the install time only there.
        app.onCreate();
    }

    public void online(boolean online) {
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(
                Context.CONNECTIVITY_SERVICE);
        // Going online keeps an existing active network, or makes a connected Wi-Fi one if there
        // is none. Going offline sets the active network to null.
        shadowOf(cm).setActiveNetworkInfo(online ? cm.getActiveNetworkInfo() == null
                ? org.robolectric.shadows.ShadowNetworkInfo.newInstance(
                        android.net.NetworkInfo.DetailedState.CONNECTED,
                        ConnectivityManager.TYPE_WIFI, 0, true, true)
                : cm.getActiveNetworkInfo() : null);
    }

    /** The recording su answers as root, or refuses. */
    public void root(boolean root) {
        try {
            // The directory may not exist yet, and writing the deny file needs it.
            SU_DIR.mkdirs();
            File deny = new File(SU_DIR, "deny");
            if (root) {
                deny.delete();
            } else {
                // The deny file is empty, so su can only react to the file being there.
                Files.write(deny.toPath(), new byte[0]);
            }
        } catch (java.io.IOException e) {
            throw new RuntimeException(e);
        }
    }

    /** Commands that reached su, one a line, waiting a moment for the app's shell threads. */
    public List<String> suCommands() throws Exception {
        File log = new File(SU_DIR, "log");
        // The app sends its commands to su from its own threads, so a short wait lets them reach
        // the log before it is read.
        Thread.sleep(500);
        // No log means su was never run since the last clearSu().
        return log.exists() ? Files.readAllLines(log.toPath(), StandardCharsets.UTF_8)
                : new ArrayList<String>();
    }

    public void clearSu() {
        // Deleting the log makes the next count of commands start from empty.
        new File(SU_DIR, "log").delete();
    }

    /** Creates RibootService and hands its binder to bindService, as the system would. */
    public RibootService service() {
        // Created once per Host. Later calls return the same instance, so every bind and every
        // start reaches one service.
        if (serviceController == null) {
            serviceController = Robolectric.buildService(RibootService.class).create();
            Intent bind = new Intent(app, RibootService.class);
            shadowOf(app).setComponentNameAndServiceForBindService(
                    new ComponentName(app, RibootService.class),
                    serviceController.get().onBind(bind));
        }
        return serviceController.get();
    }

    /** Waits, up to 5 s, for a broadcast sent from one of the app's threads (a root check). */
    public void awaitBroadcast(String action) throws InterruptedException {
        // 250 tries of 20 ms give the 5 s limit. If the broadcast never comes, the method returns
        // quietly and the caller's own assertions fail instead.
        for (int i = 0; i < 250; i++) {
            settle();
            for (Intent sent : shadowOf(app).getBroadcastIntents()) {
                if (action.equals(sent.getAction())) {
                    // One more settle lets the broadcast's receivers and their follow-up work run
                    // before returning.
                    settle();
                    return;
                }
            }
            Thread.sleep(20);
        }
    }

    /** Runs the main looper, delivering each service intent the app started, until all is done. */
    public void settle() {
        // At most 20 rounds, so a service that keeps starting itself cannot loop forever.
        for (int round = 0; round < 20; round++) {
            // Idling first runs the posted work, which may start intents that the next round
            // delivers.
            shadowOf(Looper.getMainLooper()).idle();
            Intent started = shadowOf(app).getNextStartedService();
            if (started == null) {
                return;
            }
            // Robolectric lists bindService's intent (no action) among the started ones too.
            if (started.getAction() != null && started.getComponent().getClassName()
                    .equals(RibootService.class.getName())) {
                // Each delivery gets the next start id. Intents for any other service are taken
                // off the record and not delivered.
                service().onStartCommand(started, 0, ++startId);
            }
        }
    }
}
