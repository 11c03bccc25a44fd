/*
 * Keeps a background Android service that takes a snapshot of running processes and services,
 * kills or restarts the selected apps behind a system overlay, and reacts to screen, boot, widget
 * and alarm intents. Every intent passed to onStartCommand goes through each handle method, and
 * each one checks the action itself. A kill run uses ShowOverlayAndKillTasks: the overlay appears
 * on the main thread, processKillsAndRestart runs on a worker thread and then calls
 * initializeDataItems, and the overlay is removed afterwards. Shared state includes the b-flags,
 * which handlers set before a run and which are reset at its end, and whiteListHashMap, which
 * mirrors the "skip_list" preferences.
 */
package wck.tools.riboot;

import android.app.ActivityManager;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.appwidget.AppWidgetManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.IPackageStatsObserver;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.PackageStats;
import android.content.pm.PermissionInfo;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.PixelFormat;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Binder;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.RemoteException;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.RemoteViews;
import android.widget.TextView;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import wck.tools.riboot.activity.A_Dialogs;
import wck.tools.riboot.activity.A_Preferences;
import wck.tools.riboot.activity.A_WidgetConfigure;
import wck.tools.riboot.component.AWP_Widget;
import wck.tools.riboot.db.WidgetConfiguration;
import wck.tools.riboot.db.WidgetConfigurationDataSource;

public class RibootService extends Service {
    private String _TAG = "wck.RibootService";
    /**
     * Set in onCreate and cleared in onDestroy, so other components can reach the running instance
     * without binding. It is null whenever the service is not alive.
     */
    public static RibootService ribootService = null;
    /**
     * Changed only inside the DEBUG-guarded log calls in onCreate and onDestroy, so it only counts
     * instances while debug logging is enabled for this tag.
     */
    private static int objectCount = 0;

    /**
     * onBind returns this same object on every call. Clients cast it to LocalBinder and call
     * getServerInstance to talk to the service directly in-process.
     */
    IBinder mBinder = new LocalBinder();

    /**
     * showProgressDialogOverlay creates these overlay fields together on first use.
     * hideProgressDialogOverlay removes the view from the window manager and nulls it, so the next
     * show inflates a fresh layout.
     */
    private View progressDialogOverlayPositionView = null;
    private View progressDialogOverlayView = null;
    private WindowManager.LayoutParams progressDialogOverlayLayoutParams = null;
    /**
     * The posted runnables in updateProgressOverlayKilledAndRestartedApps write into this view.
     * hideProgressDialogOverlay does not null it, and it is replaced on the next inflate.
     */
    private TextView progressDialogOverlayTextView = null;
    /**
     * Built when the field is initialised, so the Handler binds to the looper of the thread that
     * created the service (the main thread). Runnables posted from worker threads therefore touch
     * views on the UI thread.
     */
    private Handler handler = new Handler();
    /**
     * initializeDataItems adds each process's truncated whole-MB figure here on every rebuild, and
     * no method of this class resets it, so it grows across rebuilds.
     */
    private long totalUsedMemory = 0;
    /**
     * Static, so showDialog opens A_Dialogs at most once per process. The flag is set before the
     * activity starts and no method here clears it.
     */
    private static boolean errorDialogShown = false;
    public Object synchronizationObject = new Object();
    /**
     * Rebuilt on every initializeDataItems call. Neither item is placed in appItemArrayList, but
     * their PIDs and names are used by the kill and restart path.
     */
    private AppItem launcherAppItem = null;
    private AppItem ribootAppItem = null;
    /**
     * The getters hand out these exact list objects. initializeDataItems clears and refills them
     * in place, so a client holding a reference sees each new snapshot without fetching it again.
     */
    private ArrayList<AppItem> appItemArrayList = new ArrayList<AppItem>();
    private ArrayList<ServiceItem> serviceItemArrayList = new ArrayList<ServiceItem>();
    /**
     * Keys have the form "package/process", for example "com.example.app/com.example.app:remote".
     * A true value means skip during kills. A false value is kept after removal and means not
     * skipped.
     */
    private HashMap<String, Boolean> whiteListHashMap = new HashMap<String, Boolean>();
    /**
     * Loaded once from the process_ignore_list resource in onCreate and compared by exact process
     * name in isInASkipList, isInRedSkipList, getColorForRow and initializeDataItems.
     */
    private String[] redListArray = null;

    /**
     * When true, every non-skipped, non-persistent item is killed or restarted. When false, only
     * items whose bChecked is set are acted on. The automatic triggers set it to true, and
     * processKillsAndRestart resets it to false at the end.
     */
    public boolean bRibootButtonPressed = false;
    /**
     * When true and at least one app was restarted, processKillsAndRestart also kills the launcher
     * and relaunches this app. Every automatic trigger clears it, and the end of
     * processKillsAndRestart sets it back to true.
     */
    public boolean bRestartRiboot = true;
    /**
     * Re-read from preferences in handleScreenOnOff. The overlay-text runnable reads it together
     * with bActionScreenOff to decide whether to show messages.
     */
    public boolean bKillOnScreenOff = false;
    /**
     * Set only for screen-off runs, and cleared after the closing rebuild in
     * processKillsAndRestart, so the whole screen-off run posts no overlay text.
     */
    public boolean bActionScreenOff = false;

    /**
     * Raw AsyncTask that wraps a kill run: onPreExecute shows the overlay on the UI thread,
     * doInBackground kills and rebuilds on a worker thread, and onPostExecute hides the overlay.
     * Callers create a new instance each time because an AsyncTask can execute only once, and
     * execute must be called from the main thread.
     */
    private class ShowOverlayAndKillTasks extends AsyncTask {

        private String _TAG = "wck.ShwOvrlyAndKillTsks";

        @Override
        protected Object doInBackground(Object... params) {
            if (Log.isLoggable(_TAG, Log.DEBUG)) {
                Log.d(_TAG, "doInBackground()" + " thread id "
                        + Thread.currentThread().getId());
            }
            // Example: right after onDestroy has cleared the list, or on a fresh start, size 0 is
            // below 5, so a full snapshot is built before any kill decision. A device with only
            // four listed processes rebuilds on every run.
            if (appItemArrayList.size() < 5) {
                // safety check to make sure this is run
                initializeDataItems();
            }
            // processKillsAndRestart ends by calling initializeDataItems itself, so the lists are
            // already fresh when onPostExecute hides the overlay.
            processKillsAndRestart();
            return null;

        }

        /**
         * Runs on the UI thread only after doInBackground has returned, so the overlay stays up
         * for the whole kill and rebuild.
         */
        protected void onPostExecute(Object result) {
            super.onPostExecute(result);

            hideProgressDialogOverlay();

        };

        /**
         * The overlay is added before doInBackground starts, so the progress runnables posted
         * during the run find progressDialogOverlayTextView already inflated.
         */
        protected void onPreExecute() {
            super.onPreExecute();
            showProgressDialogOverlay();

        }

    }

    /**
     * Same overlay wrapping as the kill task, but the background step only rebuilds the process
     * and service snapshot. showResetDataItemsOverlay starts it.
     */
    private class ShowOverlayAndResetDataItems extends AsyncTask {
        private String _TAG = "ShowOverlayAndReset";

        @Override
        protected Object doInBackground(Object... params) {
            if (Log.isLoggable(_TAG, Log.DEBUG)) {
                Log.d(_TAG, "doInBackground" + " thread id "
                        + Thread.currentThread().getId());
            }

            // initializeDataItems is synchronized on the service, so this rebuild cannot
            // interleave with one started by a concurrent kill task.
            initializeDataItems();

            return null;

        }

        protected void onPostExecute(Object result) {
            super.onPostExecute(result);
            hideProgressDialogOverlay();
        };

        protected void onPreExecute() {
            if (Log.isLoggable(_TAG, Log.DEBUG)) {
                Log.d(_TAG, "onPreExecute()");
            }
            super.onPreExecute();
            showProgressDialogOverlay();

        }
    }

    /**
     * Returned through onBind. Because the binder lives in the same process, getServerInstance
     * gives clients the service object itself, and they call its public methods directly.
     */
    public class LocalBinder extends Binder {
        private String _TAG = "wck.LocalBinder";

        public RibootService getServerInstance() {
            if (Log.isLoggable(_TAG, Log.DEBUG)) {
                Log.d(_TAG, "getServerInstance()" + ":thread["
                        + Thread.currentThread().getId() + "]");
            }
            return RibootService.this;
        }
    }

    /**
     * Prepares state the handlers rely on before any intent arrives. It loads the skip map and red
     * list, registers the screen receiver (unregistered again in onDestroy), starts the keep-alive
     * alarm, and publishes the instance both in the static field and on RibootApplication.
     */
    public void onCreate() {

        if (Log.isLoggable(_TAG, Log.DEBUG)) {
            Log.d(_TAG, "onCreate()" + ":" + (++objectCount));
        }

        ribootService = this;

        SharedPreferences skipListSharedPreferences = getSharedPreferences(
                "skip_list", Context.MODE_PRIVATE);

        // Loaded here so isInASkipList gives correct answers even before the first
        // initializeDataItems call, which reloads the same preferences.
        whiteListHashMap = (HashMap<String, Boolean>) skipListSharedPreferences
                .getAll();

        // Must be non-null before any skip-list check or getColorForRow runs, because those loops
        // iterate it without a null test.
        redListArray = getResources().getStringArray(
                R.array.process_ignore_list);

        if (Log.isLoggable(_TAG, Log.DEBUG)) {
            int i = 0;
            for (String s : redListArray) {
                Log.d(_TAG, "redListArray[" + i + "]=" + s);
                i++;
            }
        }

        registerBCR_ScreenOnOff();
        // Called on every onCreate, so a recreated service schedules the alarm again.
        startAlarmToPersistService();
        RibootApplication.ribootService = this;
        super.onCreate();
    }

    /**
     * The alarm's delivery through startService is enough to keep the service started. This
     * handler only logs the action; any other action falls through untouched.
     */
    public void handleServiceUpdate(Intent in_intent) {
        if (Log.isLoggable(_TAG, Log.DEBUG)) {
            Log.d(_TAG, "handleServiceUpdate()");
        }
        String action = in_intent.getAction();

        if (action.equals("ACTION_PERSIST_SERVICE_ALARM_TIMER")) {
            if (Log.isLoggable(_TAG, Log.DEBUG)) {
                Log.d(_TAG, "Constants.ACTION_PERSIST_SERVICE_ALARM_TIMER");
            }
            // does nothing right now
        }

    }

    /**
     * Schedules a repeating alarm that sends ACTION_PERSIST_SERVICE_ALARM_TIMER to this service
     * every 300000 ms (five minutes). Because the PendingIntent is a service intent, each firing
     * starts the service again if the system has stopped it.
     */
    public void startAlarmToPersistService() {
        if (Log.isLoggable(_TAG, Log.DEBUG)) {
            Log.d(_TAG, "startAlarmToPersistService()");
        }
        AlarmManager alarm = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
        Intent timeoutIntent = new Intent();
        timeoutIntent.setClass(this, RibootService.class);
        timeoutIntent.setAction("ACTION_PERSIST_SERVICE_ALARM_TIMER");
        // FLAG_CANCEL_CURRENT cancels any existing PendingIntent for the same intent and request
        // code 0 before creating a new one, so repeated onCreate calls hand the alarm manager a
        // fresh token. destroyTimerPersistService and the cancel handler rebuild this same intent
        // to find it.
        PendingIntent timeoutPendingIntent = PendingIntent.getService(this, 0,
                timeoutIntent, PendingIntent.FLAG_CANCEL_CURRENT);
        // The first trigger time is now, so the alarm fires once right away and then repeats.
        long timestamp = new Date().getTime();

        // RTC alarms do not wake the device; a firing while the device sleeps is delivered at the
        // next wake. From KitKat on, the inexact variant lets the system batch firings near the
        // 300000 ms interval.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
            alarm.setRepeating(AlarmManager.RTC, timestamp,
                    300000L, timeoutPendingIntent);
        } else {

            alarm.setInexactRepeating(AlarmManager.RTC, timestamp,
                    300000L, timeoutPendingIntent);
        }
    }

    /**
     * Acts only for ACTION_CANCEL_ALL_PENDING_INTENTS_AND_TIMERS. FLAG_NO_CREATE looks up an
     * existing PendingIntent without creating one, so a null result means nothing matching was
     * registered and nothing is cancelled. A match needs the same action, target class and request
     * code 0.
     */
    public void handleCancelAllPendingIntentsAndTimers(Intent in_intent) {
        AlarmManager alarm = null;
        String action = in_intent.getAction();
        if (action.equals(Constants.ACTION_CANCEL_ALL_PENDING_INTENTS_AND_TIMERS)) {
            alarm = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
            Intent persist_timer = new Intent();
            persist_timer.setClass(this, RibootService.class);
            persist_timer
                    .setAction("ACTION_PERSIST_SERVICE_ALARM_TIMER");
            PendingIntent pendInt = PendingIntent.getService(this, 0,
                    persist_timer, PendingIntent.FLAG_NO_CREATE);
            if (pendInt != null) {
                // alarm.cancel removes the scheduled firing. pendInt.cancel invalidates the token
                // itself, so later FLAG_NO_CREATE lookups return null.
                alarm.cancel(pendInt);
                pendInt.cancel();
                Log.d(_TAG,
                        "cancelling ACTION_PERSIST_SERVICE_ALARM_TIMER");
            }

            Intent widget_timer = new Intent(
                    "ACTION_WIDGET_ALARMMANAGER_TIMER");
            widget_timer.setClass(this, AWP_Widget.class);
            pendInt = PendingIntent.getBroadcast(this, 0, widget_timer,
                    PendingIntent.FLAG_NO_CREATE);
            if (pendInt != null) {
                alarm.cancel(pendInt);
                pendInt.cancel();
                Log.d(_TAG,
                        "cancelling ACTION_WIDGET_ALARMMANAGER_TIMER");
            }

        }
    }

    /**
     * Reads both preferences on each call, so a changed setting takes effect at the next screen
     * event without restarting the service. bKillOnScreenOff is stored in a field because the
     * overlay runnable reads it later on the main thread.
     */
    public void handleScreenOnOff(Intent in_intent) {
        if (Log.isLoggable(_TAG, Log.DEBUG)) {
            Log.d(_TAG, "handleScreenOnOff()");
        }
        boolean bKillOnScreenOn = false;
        SharedPreferences preferences = PreferenceManager
                .getDefaultSharedPreferences(getApplicationContext());
        bKillOnScreenOn = preferences.getBoolean(
                "preference_checkbox_riboot_upon_wake", false);
        bKillOnScreenOff = preferences.getBoolean(
                "preference_checkbox_riboot_upon_sleep", false);
        if (in_intent != null) {
            String action = in_intent.getAction();
            if (action != null) {
                if (action.equals(Intent.ACTION_SCREEN_ON) && bKillOnScreenOn) {
                    if (Log.isLoggable(_TAG, Log.DEBUG)) {
                        Log.d(_TAG, "Intent.ACTION_SCREEN_ON");
                    }
                    // When expired, no kill happens and notification 2 is posted instead.
                    // Otherwise bRibootButtonPressed makes the run act on every non-skipped app,
                    // and bRestartRiboot false stops the launcher kill and relaunch at the end.
                    boolean expired = isPreferencesExpired();

                    if (expired) {
                        if (Log.isLoggable(_TAG, Log.DEBUG)) {
                            Log.d(_TAG, "expired==true");
                        }

                        createScreenOnExpiredNotification();
                    } else {
                        bRibootButtonPressed = true;
                        bRestartRiboot = false;
                        ShowOverlayAndKillTasks showOverlayAndKillTasks = new ShowOverlayAndKillTasks();
                        showOverlayAndKillTasks.execute();
                    }

                }
                // A separate if rather than else-if, but an action can equal only one of the two
                // constants. The screen-off branch also sets bActionScreenOff, which keeps the
                // overlay text empty for this run.
                if (action.equals(Intent.ACTION_SCREEN_OFF) && bKillOnScreenOff) {
                    if (Log.isLoggable(_TAG, Log.DEBUG)) {
                        Log.d(_TAG, "Intent.ACTION_SCREEN_OFF");
                    }
                    boolean expired = isPreferencesExpired();

                    if (expired) {
                        if (Log.isLoggable(_TAG, Log.DEBUG)) {
                            Log.d(_TAG, "expired==true");
                        }
                        createScreenOffExpiredNotification();
                    } else {
                        bRibootButtonPressed = true;
                        bActionScreenOff = true;
                        bRestartRiboot = false;
                        ShowOverlayAndKillTasks showOverlayAndKillTasks = new ShowOverlayAndKillTasks();
                        showOverlayAndKillTasks.execute();
                    }

                }
            }
        }
    }

    /**
     * Same pattern as the screen-on path, gated by the boot preference and posting notification 1
     * when expired. Nothing happens unless the preference is on and the action is exactly
     * ACTION_BOOT_COMPLETED.
     */
    public void handleBootCompleted(Intent in_intent) {
        if (Log.isLoggable(_TAG, Log.DEBUG)) {
            Log.d(_TAG, "handleBootCompleted()");
        }
        SharedPreferences preferences = PreferenceManager
                .getDefaultSharedPreferences(getApplicationContext());
        boolean bKillOnBootCompleted = preferences.getBoolean(
                "preference_checkbox_riboot_upon_boot", false);
        boolean bProcessKillsAndRestart = bKillOnBootCompleted;
        if (in_intent != null) {
            String action = in_intent.getAction();

            if (action != null
                    && action.equals(Intent.ACTION_BOOT_COMPLETED)
                    && bProcessKillsAndRestart) {
                boolean shouldLock = isPreferencesExpired();
                if (shouldLock) {
                    if (Log.isLoggable(_TAG, Log.DEBUG)) {
                        Log.d(_TAG, "shouldLock==true");
                    }
                    createOnBootExpiredNotification();
                } else {
                    if (Log.isLoggable(_TAG, Log.DEBUG)) {
                        Log.d(_TAG, "Intent.ACTION_BOOT_COMPLETED");
                    }
                    bRibootButtonPressed = true;
                    bRestartRiboot = false;
                    ShowOverlayAndKillTasks showOverlayAndKillTasks = new ShowOverlayAndKillTasks();
                    showOverlayAndKillTasks.execute();
                }

            }
        }
    }

    /**
     * Tapping opens A_Preferences. FLAG_ACTIVITY_NEW_TASK is required because the start comes from
     * a service context. All three expired notifications build identical intents with request code
     * 0 and so share one PendingIntent.
     */
    public void createScreenOnExpiredNotification() {
        if (Log.isLoggable(_TAG, Log.DEBUG)) {
            Log.d(_TAG, "createScreenOnExpiredNotification()");
        }

        Intent intent = new Intent(this, A_Preferences.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        PendingIntent pIntent = PendingIntent.getActivity(this, 0, intent, 0);
        Notification noti = new Notification.Builder(this)
                .setContentTitle("Riboot Screen-On Event Expired")
                .setContentText("Riboot Event Expired")
                .setContentIntent(pIntent)
                .setSmallIcon(R.drawable.azureus_light_green_stroked)
                .build();
        NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);

        // FLAG_AUTO_CANCEL removes the notification when tapped. Posting again under id 2 replaces
        // the earlier screen-on notice instead of stacking a second one.
        noti.flags |= Notification.FLAG_AUTO_CANCEL;
        notificationManager.notify(2, noti);

    }

    /**
     * Posted under id 3, separate from the screen-on notice (2) and the boot notice (1), so all
     * three can be visible at once and each replaces only its own previous copy.
     */
    public void createScreenOffExpiredNotification() {
        if (Log.isLoggable(_TAG, Log.DEBUG)) {
            Log.d(_TAG, "createScreenOnExpiredNotification()");
        }

        Intent intent = new Intent(this, A_Preferences.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        PendingIntent pIntent = PendingIntent.getActivity(this, 0, intent, 0);
        Notification noti = new Notification.Builder(this)
                .setContentTitle("Riboot Screen-Off Event Expired")
                .setContentText("Riboot Event Expired")
                .setContentIntent(pIntent)
                .setSmallIcon(R.drawable.azureus_light_green_stroked)
                .build();
        NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);

        noti.flags |= Notification.FLAG_AUTO_CANCEL;
        notificationManager.notify(3, noti);
    }

    /**
     * Posted under id 1 and reached only from handleBootCompleted when isPreferencesExpired
     * returns true.
     */
    public void createOnBootExpiredNotification() {
        Intent intent = new Intent(this, A_Preferences.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        PendingIntent pIntent = PendingIntent.getActivity(this, 0, intent, 0);
        Notification noti = new Notification.Builder(this)
                .setContentTitle("Riboot On-Boot Event Expired")
                .setContentText("Riboot Event Expired")
                .setContentIntent(pIntent)
                .setSmallIcon(R.drawable.azureus_light_green_stroked)
                .build();

        NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);

        noti.flags |= Notification.FLAG_AUTO_CANCEL;
        notificationManager.notify(1, noti);
    }

    /**
     * Returns true only when all three hold: more than 259200000 ms (72 hours) have passed since
     * RibootApplication.installationDate, a network is connected, and the widgets purchase flag is
     * false. Example: installed 80 hours ago, online, not purchased gives true; the same while
     * offline gives false.
     */
    public boolean isWidgetsExpired() {
        SharedPreferences prefs = PreferenceManager
                .getDefaultSharedPreferences(this);
        Date currentDate = new Date();

        boolean demo = (currentDate.getTime() - RibootApplication.installationDate
                .getTime()) > 259200000L;
        boolean alreadyPurchased = prefs.getBoolean(
                Constants.IAB_ALREADY_PURCHASED_WIDGETS, false);
        boolean isOnline = isOnline();
        boolean shouldLock = false;

        // Precedence makes this demo && (isOnline & (alreadyPurchased == false)). The single &
        // evaluates both sides but gives the same boolean result as &&.
        if (demo && isOnline & alreadyPurchased == false) {
            shouldLock = true;
        }

        // Each line commits synchronously on its own. "demo_expired" and "online" are shared with
        // the other two expiry checks, so whichever check ran last sets them.
        prefs.edit().putBoolean("demo_expired", demo).commit();
        prefs.edit().putBoolean("should_lock_widgets", shouldLock).commit();
        prefs.edit().putBoolean("online", isOnline).commit();

        return shouldLock;
    }

    /**
     * Same rule as isWidgetsExpired, but it reads the task-manager purchase flag and writes
     * "should_lock_task_manager". None of the handlers here call it.
     */
    public boolean isTaskManagerExpired() {
        SharedPreferences prefs = PreferenceManager
                .getDefaultSharedPreferences(this);
        Date currentDate = new Date();

        boolean demo = (currentDate.getTime() - RibootApplication.installationDate
                .getTime()) > 259200000L;
        boolean alreadyPurchased = prefs.getBoolean(
                Constants.IAB_ALREADY_PURCHASED_TASK_MANAGER, false);
        boolean isOnline = isOnline();
        boolean shouldLock = false;

        if (demo && isOnline & alreadyPurchased == false) {
            shouldLock = true;
        }

        prefs.edit().putBoolean("demo_expired", demo).commit();
        prefs.edit().putBoolean("should_lock_task_manager", shouldLock)
                .commit();
        prefs.edit().putBoolean("online", isOnline).commit();

        return shouldLock;
    }

    /**
     * Same rule, using the preferences purchase flag. The screen-on, screen-off and boot handlers
     * call it to decide between a kill run and an expired notification.
     */
    public boolean isPreferencesExpired() {
        SharedPreferences prefs = PreferenceManager
                .getDefaultSharedPreferences(this);
        Date currentDate = new Date();
        boolean demo = (currentDate.getTime() - RibootApplication.installationDate
                .getTime()) > 259200000L;
        boolean alreadyPurchased = prefs.getBoolean(
                Constants.IAB_ALREADY_PURCHASED_PREFERENCES, false);
        boolean isOnline = isOnline();
        boolean shouldLock = false;

        if (demo && isOnline & alreadyPurchased == false) {
            shouldLock = true;
        }

        prefs.edit().putBoolean("demo_expired", demo).commit();
        prefs.edit().putBoolean("should_lock_preferences", shouldLock).commit();
        prefs.edit().putBoolean("online", isOnline).commit();

        return shouldLock;
    }

    /**
     * Uses the ConnectivityManager kept statically on RibootApplication. A null active network
     * counts as offline, which keeps the expiry checks from locking anything.
     */
    public boolean isOnline() {
        NetworkInfo info = RibootApplication.connectivityManager
                .getActiveNetworkInfo();
        if (info == null) {
            return false;
        }
        return info.isConnected();
    }

    /**
     * Handles two widget actions. For the kill message, a non-expired state starts a full kill
     * run. An expired state asks the service to redraw every widget as disabled and opens the
     * configure screen. The expiration check only disables widgets.
     */
    public void handleAWPWidgetMessage(Intent in_intent) {
        if (in_intent != null) {
            String action = in_intent.getAction();
            if (action != null) {
                if (Log.isLoggable(_TAG, Log.DEBUG)) {
                    Log.d(_TAG, "action " + action);
                }
                if (action.equals("AWP_WIDGET_MESSAGE_KILL_RESTART_EVERYTHING")) {
                    boolean expired = isWidgetsExpired();
                    if (expired == false) {
                        if (Log.isLoggable(_TAG, Log.DEBUG)) {
                            Log.d(_TAG,
                                    "equals AWP_WIDGET_MESSAGE_KILL_RESTART_EVERYTHING");
                        }

                        bRibootButtonPressed = true;
                        bRestartRiboot = false;
                        ShowOverlayAndKillTasks showOverlayAndKillTasks = new ShowOverlayAndKillTasks();
                        showOverlayAndKillTasks.execute();
                    } else {
                        if (Log.isLoggable(_TAG, Log.DEBUG)) {
                            Log.d(_TAG, "expired");
                        }
                        Intent serviceIntent = new Intent(
                                "ACTION_DISABLE_WIDGETS");
                        serviceIntent.setClass(this, RibootService.class);
                        // startService to itself only queues another onStartCommand on the main
                        // thread, so handleDisableWidgets runs after this call returns, not during
                        // the current pass through the handlers.
                        startService(serviceIntent);

                        // start up the widget configuration immediately
                        startWidgetConfigure(in_intent);

                    }
                }
                if (action.equals("ACTION_WIDGET_CHECK_EXPIRATION")) {
                    if (Log.isLoggable(_TAG, Log.DEBUG)) {
                        Log.d(_TAG,
                                "Constants.ACTION_WIDGET_CHECK_EXPIRATION");
                    }

                    if (isWidgetsExpired()) {
                        Intent serviceIntent = new Intent();
                        serviceIntent
                                .setAction("ACTION_DISABLE_WIDGETS");
                        serviceIntent.setClass(this, RibootService.class);
                        startService(serviceIntent);
                    }
                }

            }
        }
    }

    // launch widgetconfigure
    public void startWidgetConfigure(Intent in_intent) {
        // Forwards the widget id from the incoming intent, or -1 when it has none, to
        // A_WidgetConfigure. A new task is required because the start comes from a service.
        Intent configureIntent = new Intent();
        configureIntent.setClass(this.getApplicationContext(), A_WidgetConfigure.class);
        int appWidgetId = in_intent.getIntExtra(
                AppWidgetManager.EXTRA_APPWIDGET_ID, -1);
        configureIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
        configureIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(configureIntent);

    }

    /**
     * Acts only for ACTION_WRONG_API_VERSION and requests dialog type 2 from A_Dialogs, subject to
     * the once-per-process guard in showDialog.
     */
    public void handleWrongAPIVersionError(Intent in_intent) {

        String action = in_intent.getAction();
        if (action.equals(Constants.ACTION_WRONG_API_VERSION)) {
            if (Log.isLoggable(_TAG, Log.DEBUG)) {
                Log.d(_TAG, "handleWrongAPIVersionError()");
            }
            showDialog(2);
        }
    }

    /**
     * The static errorDialogShown flag is set before the activity starts. Any later request,
     * whatever its type, is ignored for the rest of the process's life.
     */
    public void showDialog(int intWhichDialog) {
        if (!errorDialogShown) {
            if (Log.isLoggable(_TAG, Log.DEBUG)) {
                Log.d(_TAG, "showDialog()");
            }
            errorDialogShown = true;
            Intent dialogIntent = new Intent();
            dialogIntent.setClass(this, A_Dialogs.class);
            dialogIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            dialogIntent
                    .putExtra("DIALOG_TYPE_EXTRA", intWhichDialog);
            startActivity(dialogIntent);
        }
    }

    /**
     * With a null intent (a sticky restart) nothing is dispatched and START_REDELIVER_INTENT is
     * returned. Otherwise the intent passes through every handler in this fixed order, each
     * filtering on its own action, and START_STICKY is returned. The return value of
     * super.onStartCommand is not used.
     */
    public int onStartCommand(Intent in_intent, int flags, int startId) {

        boolean noIntent = false;
        int resultcode = START_REDELIVER_INTENT;
        super.onStartCommand(in_intent, flags, startId);

        if (Log.isLoggable(_TAG, Log.DEBUG)) {
            Log.d(_TAG, "onStartCommand()");
        }

        if (in_intent == null) {
            noIntent = true;
        }

        String action = (noIntent ? "-> null" : in_intent.getAction());
        action = "onStartCommand::" + action;
        if (Log.isLoggable(_TAG, Log.DEBUG)) {
            Log.d(_TAG, action);
        }

        if (!noIntent) {
            handleWrongAPIVersionError(in_intent);
            handleAWPWidgetMessage(in_intent);
            handleDisableWidgets(in_intent);
            handleEnableWidgets(in_intent);
            handleScreenOnOff(in_intent);
            handleBootCompleted(in_intent);
            handleServiceUpdate(in_intent);
            handleUninstallApplication(in_intent);
            handleCancelAllPendingIntentsAndTimers(in_intent);
            resultcode = START_STICKY;
        }
        return resultcode;
    }

    /**
     * Builds the same intent as startAlarmToPersistService. AlarmManager.cancel matches
     * PendingIntents by intent equality, so the freshly created token still removes the scheduled
     * alarm.
     */
    public void destroyTimerPersistService() {
        if (Log.isLoggable(_TAG, Log.DEBUG)) {
            Log.d(_TAG, "destroyTimerPersistService()");
        }
        AlarmManager alarm = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
        Intent timeoutIntent = new Intent();
        timeoutIntent.setClass(this, RibootService.class);
        timeoutIntent.setAction("ACTION_PERSIST_SERVICE_ALARM_TIMER");
        PendingIntent timeoutPendingIntent = PendingIntent
                .getService(this, 0, timeoutIntent,
                        PendingIntent.FLAG_CANCEL_CURRENT);
        alarm.cancel(timeoutPendingIntent);
    }

    /**
     * Clears state, unregisters the screen receiver and cancels the timer. The list is kept, empty,
     * for any task still running.
     */
    public void onDestroy() {

        if (Log.isLoggable(_TAG, Log.DEBUG)) {
            Log.d(_TAG, "onDestroy()" + ":" + (--objectCount));
        }
        // Any kill task still running sees an empty list. Because the list object survives, client
        // references stay valid.
        appItemArrayList.clear();
        // Only this static field is cleared. RibootApplication.ribootService, set in onCreate, is
        // left pointing at this instance.
        ribootService = null;

        // Pairs with the registration in onCreate. unregisterReceiver throws if the receiver is
        // not registered, so this relies on onCreate having run.
        unregisterBCR_ScreenOnOff();
        destroyTimerPersistService();
        super.onDestroy();
    }

    /**
     * Scans the running-process list linearly and returns the first process name whose pid
     * matches. It returns the empty string when no process has that pid.
     */
    public static String getAppNameByPID(Context context, int pid) {
        ActivityManager manager = (ActivityManager) context.getSystemService(
                Context.ACTIVITY_SERVICE);
        for (ActivityManager.RunningAppProcessInfo processInfo : manager.getRunningAppProcesses()) {
            if (processInfo.pid == pid) {
                return processInfo.processName;
            }
        }
        return "";
    }

    /**
     * Starts a kill run without touching the b-flags, so their current values decide the run. With
     * the defaults (button false, restart true) only checked items are acted on, and a restart can
     * end in the launcher kill and relaunch.
     */
    public void showProcessKillsOverlay() {
        if (Log.isLoggable(_TAG, Log.DEBUG)) {
            Log.d(_TAG, "processKills()");
        }
        ShowOverlayAndKillTasks showOverlayAndKillTasks = new ShowOverlayAndKillTasks();

        showOverlayAndKillTasks.execute();
    }

    /**
     * Shows the overlay and rebuilds the snapshot only. Like the kill task, it must be started
     * from the main thread.
     */
    public void showResetDataItemsOverlay() {
        if (Log.isLoggable(_TAG, Log.DEBUG)) {
            Log.d(_TAG, "resetDataItems()" + ":thread["
                    + Thread.currentThread().getId() + "]");
        }

        ShowOverlayAndResetDataItems showOverlayAndResetDataItems = new ShowOverlayAndResetDataItems();
        showOverlayAndResetDataItems.execute();

    }

    /**
     * Null and BitmapDrawable inputs return unchanged. Any other drawable, such as an adaptive or
     * vector icon, is drawn at its intrinsic size into a new ARGB_8888 bitmap; a 108x108 vector
     * gives a 108x108 bitmap. A drawable with no intrinsic size (-1) makes createBitmap throw.
     */
    private static BitmapDrawable asBitmapDrawable(Drawable drawable) {
        if (drawable == null || drawable instanceof BitmapDrawable) {
            return (BitmapDrawable) drawable;
        }
        Bitmap bitmap = Bitmap.createBitmap(drawable.getIntrinsicWidth(),
                drawable.getIntrinsicHeight(), Bitmap.Config.ARGB_8888);
        drawable.setBounds(0, 0, bitmap.getWidth(), bitmap.getHeight());
        drawable.draw(new Canvas(bitmap));
        return new BitmapDrawable(bitmap);
    }

    /**
     * Returns the live list, not a copy. initializeDataItems may be clearing and refilling it on a
     * worker thread at the same moment.
     */
    public ArrayList<AppItem> getAppItemArrayList() {
        return appItemArrayList;
    }

    public ArrayList<ServiceItem> getServiceItemArrayList() {
        return serviceItemArrayList;
    }

    /**
     * Fills a Bundle with the item's fixed fields, then asks the package manager for storage sizes
     * through reflection. The result comes back in the observer callback, which adds the sizes and
     * broadcasts GET_STATS_COMPLETED. If reflection fails, the catch block broadcasts "--" values
     * at once instead. Either way the method returns before any sizes are known.
     */
    public void getAppItemAsBundle(final AppItem appItem) {

        final Bundle bundle = new Bundle();
        PackageManager packageManager = getPackageManager();
        if (Log.isLoggable(_TAG, Log.DEBUG)) {
            Log.d(_TAG, "getAppItemAsBundle: rowIndex " + appItem.iIndex);
        }

        // Service class names go in the order the services were attached to the item. An item with
        // no services gets the single placeholder "--", so receivers always find a non-empty
        // array.
        if (appItem.services.size() > 0) {
            String[] serviceArray = new String[appItem.services.size()];
            for (int i = 0; i < serviceArray.length; i++) {
                ServiceItem serviceItem = appItem.services.get(i);
                serviceArray[i] = serviceItem.sClassName;
            }
            bundle.putStringArray("services", serviceArray);
        } else {
            String[] serviceArray = {"--"};
            bundle.putStringArray("services", serviceArray);
        }

        bundle.putInt("rowIndex", appItem.iIndex);
        bundle.putString("packageName", appItem.sPackageName);
        bundle.putString("processLabel", appItem.sLabel);
        bundle.putString("processName", appItem.sProcessName);
        String sVersionCode = "--", sVersionName = "--";
        int i = appItem.iVersionCode;
        // -1 means no version code was read and is shown as "--". A null version name is shown the
        // same way.
        if (i == -1) {
            sVersionCode = "--";
        } else {
            sVersionCode = Integer.toString(i);
        }
        if (appItem.sVersionName == null) {
            sVersionName = "--";

        } else {
            sVersionName = appItem.sVersionName;
        }
        bundle.putString("versionCode", sVersionCode);
        bundle.putString("versionName", sVersionName);
        bundle.putInt("applicationFlags", appItem.iApplicationFlags);

        bundle.putInt("importance", appItem.iImportance);

        bundle.putStringArrayList("permissions", appItem.permissions);
        bundle.putBoolean("whiteList", appItem.bWhiteList);
        bundle.putBoolean("redList", appItem.bRedList);
        bundle.putBoolean("persistent", appItem.bPersistent);
        bundle.putBoolean("osProcess", appItem.bOSProcess);

        // PSS values are in KB. Each is divided by 1024 and truncated to one decimal: 15360 gives
        // 15.0, and 1500 gives 1.4648…, then floor(14.648)/10 = 1.4.
        double dPss = appItem.memoryInfo.dalvikPss, nativePss = appItem.memoryInfo.nativePss, otherPss = appItem.memoryInfo.otherPss;

        dPss = dPss / 1024.0;
        nativePss = nativePss / 1024.0;
        otherPss = otherPss / 1024.0;
        dPss = Math.floor(dPss * 10.0) / 10.0;
        nativePss = Math.floor(nativePss * 10.0) / 10.0;
        otherPss = Math.floor(otherPss * 10.0) / 10.0;

        // appItem.memory was already computed in initializeDataItems as the truncated MB sum of
        // the three PSS values, so totalPss can differ slightly from the sum of the three
        // truncated parts shown here.
        double dMemory = appItem.memory;

        bundle.putString("dalvikPss", Double.toString(dPss) + "MB");
        bundle.putString("nativePss", Double.toString(nativePss) + "MB");
        bundle.putString("otherPss", Double.toString(otherPss) + "MB");

        bundle.putString("totalPss", Double.toString(dMemory) + "MB");

        try {

            // getPackageSizeInfo is not public PackageManager API, so it is looked up by name at
            // run time. A missing method, a refused permission or an invocation failure all land
            // in the catch block below.
            Class<?> packageManagerClass = packageManager.getClass();
            final Method getPackageSizeInfo = packageManagerClass
                    .getMethod(
                            "getPackageSizeInfo",
                            String.class, IPackageStatsObserver.class);

            getPackageSizeInfo.invoke(packageManager,
                    appItem.sPackageName,
                    new IPackageStatsObserver.Stub() {

                        @Override
                        public void onGetStatsCompleted(
                                PackageStats packageStats,
                                boolean succeeded) throws RemoteException {

                            if (Log.isLoggable(_TAG, Log.DEBUG)) {
                                Log.d(_TAG, "succeeded " + succeeded);
                            }
                            if (succeeded) {
                                // Sizes are bytes divided by 1,000,000 (decimal MB, unlike the
                                // 1024 used for PSS) and truncated to one decimal: codeSize
                                // 2,345,678 gives 2.3. The total is taken from the unrounded sum,
                                // so 1.06 + 1.06 shows a total of 2.1 while both parts show 1.0.
                                double db = 1000000,

                                size = packageStats.codeSize
                                        + packageStats.cacheSize
                                        + packageStats.dataSize;

                                size = size / db;
                                size = Math.floor(size * 10.0) / 10.0;
                                double dCodeSize = packageStats.codeSize;
                                dCodeSize = dCodeSize / db;
                                dCodeSize = Math.floor(dCodeSize * 10.0) / 10.0;

                                double dCacheSize = packageStats.cacheSize;
                                dCacheSize = dCacheSize / db;
                                dCacheSize = Math.floor(dCacheSize * 10.0) / 10.0;
                                double dDataSize = packageStats.dataSize;
                                dDataSize = dDataSize / db;
                                dDataSize = Math.floor(dDataSize * 10.0) / 10.0;
                                // The callback runs on a binder thread after the outer method has
                                // returned. The bundle is final so the callback can keep adding to
                                // the same object.
                                bundle.putInt("rowIndex", appItem.iIndex);
                                bundle.putString("codeSize",
                                        Double.toString(dCodeSize) + "MB");
                                bundle.putString("cacheSize",
                                        Double.toString(dCacheSize) + "MB");
                                bundle.putString("dataSize",
                                        Double.toString(dDataSize) + "MB");
                                bundle.putString("totalPackageStatsSize",
                                        Double.toString(size) + "MB");
                            } else {
                                bundle.putInt("rowIndex", appItem.iIndex);
                                bundle.putString("codeSize", "--");
                                bundle.putString("cacheSize", "--");
                                bundle.putString("dataSize", "--");
                                bundle.putString("totalPackageStatsSize", "--");
                            }

                            // Receivers match on the action string only. The whole bundle,
                            // including the fields filled before the size query, travels as the
                            // single extra "bundle".
                            final Intent intent = new Intent("GET_STATS_COMPLETED");
                            intent.putExtra("bundle", bundle);
                            sendBroadcast(intent);
                        }

                    });

        } catch (Exception exc) {
            if (Log.isLoggable(_TAG, Log.DEBUG)) {
                Log.d(_TAG, "Exception " + exc.getMessage());
            }
            bundle.putInt("rowIndex", appItem.iIndex);
            bundle.putString("codeSize", "--");
            bundle.putString("cacheSize", "--");
            bundle.putString("dataSize", "--");
            bundle.putString("totalPackageStatsSize", "--");

            // On failure the services entry is overwritten with "--", even when the item had
            // services listed earlier in the method.
            String[] serviceArray = {"--"};

            bundle.putStringArray("services", serviceArray);
            final Intent intent = new Intent("GET_STATS_COMPLETED");
            intent.putExtra("bundle", bundle);
            sendBroadcast(intent);
        }

        // Logged before any asynchronous callback, so it shows the bundle without the size fields
        // on the reflection path.
        if (Log.isLoggable(_TAG, Log.DEBUG)) {
            Log.d(_TAG, bundle.toString());
        }
    }

    /**
     * For every placed AWP_Widget, draws the disabled layout with the app name and stored boot
     * type. The button is wired to send ACTION_LAUNCH_A_WIDGETCONFIGURE with that widget's id.
     * Unlike handleEnableWidgets, every id is redrawn without an existsWidgetConfiguration check.
     */
    public void handleDisableWidgets(Intent in_intent) {
        if (in_intent.getAction().equals("ACTION_DISABLE_WIDGETS")) {
            if (Log.isLoggable(_TAG, Log.DEBUG)) {
                Log.d(_TAG, "disableWidgets()");
            }
            AppWidgetManager appWidgetManager = AppWidgetManager
                    .getInstance(getApplicationContext());
            WidgetConfigurationDataSource ds = new WidgetConfigurationDataSource(
                    this);
            ComponentName thisWidget = new ComponentName(
                    getApplicationContext(), AWP_Widget.class);
            // The data source is opened once around the loop and closed after it, so all
            // per-widget lookups share one open handle.
            ds.open();
            RemoteViews remoteViews = null;

            int[] appWidgetIds = appWidgetManager.getAppWidgetIds(thisWidget);
            for (Integer widgetId : appWidgetIds) {
                remoteViews = new RemoteViews(getPackageName(),
                        R.layout.app_widget_provider_ex_disabled_layout);
                WidgetConfiguration widgetConfig = ds
                        .getWidgetConfigurationFromId(widgetId);
                String strAppName = getResources()
                        .getString(R.string.app_name);
                remoteViews.setTextViewText(R.id.text_view_widget1, strAppName);
                remoteViews.setTextViewText(R.id.text_view_widget2,
                        widgetConfig.getBootType());
                Intent widgetIntent = new Intent(
                        getApplicationContext(), AWP_Widget.class);
                widgetIntent
                        .setAction("ACTION_LAUNCH_A_WIDGETCONFIGURE");
                widgetIntent.putExtra(
                        AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId);
                // The widget id doubles as the request code. PendingIntents that differ only in
                // extras would otherwise collapse into one, so every button would carry the last
                // widget's id. FLAG_UPDATE_CURRENT refreshes the extras of an existing one.
                PendingIntent pendingIntent = PendingIntent.getBroadcast(this,
                        widgetId, widgetIntent,
                        PendingIntent.FLAG_UPDATE_CURRENT);
                remoteViews.setOnClickPendingIntent(R.id.image_button_widget,
                        pendingIntent);

                appWidgetManager.updateAppWidget(widgetId, remoteViews);
            }
            ds.close();
        }

    }

    /**
     * Restores the normal layout and the WIDGET_ACTION_BUTTON_CLICKED button only for widgets that
     * have a stored configuration. Widgets without one keep whatever they last showed.
     */
    public void handleEnableWidgets(Intent in_intent) {
        String prefAction = in_intent.getAction();

        if (prefAction.equals("ACTION_ENABLE_WIDGETS")) {
            if (Log.isLoggable(_TAG, Log.DEBUG)) {
                Log.d(_TAG, "enableWidgets()");
            }
            AppWidgetManager appWidgetManager = AppWidgetManager
                    .getInstance(getApplicationContext());
            WidgetConfigurationDataSource ds = new WidgetConfigurationDataSource(
                    this);
            ComponentName thisWidget = new ComponentName(
                    getApplicationContext(), AWP_Widget.class);

            ds.open();

            RemoteViews remoteViews = null;

            int[] appWidgetIds = appWidgetManager.getAppWidgetIds(thisWidget);
            for (Integer widgetId : appWidgetIds) {
                if (ds.existsWidgetConfiguration(widgetId)) {
                    if (Log.isLoggable(_TAG, Log.DEBUG)) {
                        Log.d(_TAG, "onUpdate() " + widgetId);
                    }

                    remoteViews = new RemoteViews(getPackageName(),
                            R.layout.app_widget_provider_ex_initial_layout);
                    WidgetConfiguration widgetConfig = ds
                            .getWidgetConfigurationFromId(widgetId);
                    String strAppName = getResources().getString(
                            R.string.app_name);

                    remoteViews.setTextViewText(R.id.text_view_widget1,
                            strAppName);
                    remoteViews.setTextViewText(R.id.text_view_widget2,
                            widgetConfig.getBootType());
                    Intent widgetIntent = new Intent(
                            getApplicationContext(), AWP_Widget.class);
                    widgetIntent
                            .setAction("WIDGET_ACTION_BUTTON_CLICKED");
                    widgetIntent
                            .putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID,
                                    widgetId);
                    PendingIntent pendingIntent = PendingIntent
                            .getBroadcast(this, widgetId, widgetIntent,
                                    PendingIntent.FLAG_UPDATE_CURRENT);
                    remoteViews.setOnClickPendingIntent(
                            R.id.image_button_widget, pendingIntent);

                    appWidgetManager.updateAppWidget(widgetId, remoteViews);

                }
            }
            ds.close();
        }

    }

    public IBinder onBind(Intent intent) {
        if (Log.isLoggable(_TAG, Log.DEBUG)) {
            Log.d(_TAG, "onBind()");
        }
        return mBinder;
    }

    /**
     * Returning false tells the system not to call onRebind when clients bind again later.
     */
    public boolean onUnbind(Intent intent) {
        if (Log.isLoggable(_TAG, Log.DEBUG)) {
            Log.d(_TAG, "all clients have now unbinded");
        }
        return false;
    }

    /**
     * Synchronized on the service, so two rebuilds never overlap. It lists qualifying running
     * services, then builds one AppItem per running process. The label goes through several
     * fallbacks, and permissions, importance, colour, skip flags, icon and memory are attached.
     * The items are then sorted by the saved order and ON_DATA_ITEMS_RECREATED_ACTION is
     * broadcast. It is called from AsyncTask worker threads.
     */
    private synchronized void initializeDataItems() {
        if (Log.isLoggable(_TAG, Log.DEBUG)) {
            Log.d(_TAG, "initializeAppItemArrayList()");
        }
        final ActivityManager activityManager = (ActivityManager) getSystemService(ACTIVITY_SERVICE);

        ArrayList<ActivityManager.RunningAppProcessInfo> procList = (ArrayList<ActivityManager.RunningAppProcessInfo>) activityManager
                .getRunningAppProcesses();
        // The system returns at most 100 running services, so services beyond that limit are never
        // attached to any item.
        ArrayList<ActivityManager.RunningServiceInfo> serviceList = (ArrayList<ActivityManager.RunningServiceInfo>) activityManager
                .getRunningServices(100);

        appItemArrayList.clear();
        serviceItemArrayList.clear();
        // The old map is cleared first and then replaced with a fresh map loaded from the
        // "skip_list" preferences below, so deleted keys do not linger.
        whiteListHashMap.clear();
        AppItem appItem = null;
        ApplicationInfo applicationInfo = null;
        launcherAppItem = null;
        ribootAppItem = null;
        SharedPreferences prefs = PreferenceManager
                .getDefaultSharedPreferences(getApplicationContext());
        boolean bSlowProgress = prefs.getBoolean(
                "preference_checkbox_visual_slow_progress", false);
        // The name passed to AppItem is later compared with each process name through
        // sProcessName, which picks out this app's own main process.
        ribootAppItem = new AppItem(getPackageName());

        Intent localIntent = new Intent(Intent.ACTION_MAIN);
        localIntent.addCategory(Intent.CATEGORY_HOME);

        // Resolves the default handler for the HOME intent so the launcher's process can be
        // singled out and kept off the list.
        final ResolveInfo res = getPackageManager().resolveActivity(
                localIntent, PackageManager.MATCH_DEFAULT_ONLY);

        launcherAppItem = new AppItem(res.activityInfo.packageName);

        // The first overlay message of a rebuild. With slow progress on, this call also sleeps 500
        // ms on the worker thread.
        updateProgressOverlayKilledAndRestartedApps("Working", bSlowProgress);

        SharedPreferences skipListSharedPreferences = getSharedPreferences(
                "skip_list", Context.MODE_PRIVATE);

        whiteListHashMap = (HashMap<String, Boolean>) skipListSharedPreferences
                .getAll();

        int i = 0;
        for (ActivityManager.RunningServiceInfo service : serviceList) {
            final ServiceItem serviceItem = new ServiceItem();
            serviceItem.sClassName = service.service.getClassName();
            serviceItem.sPackageName = service.service.getPackageName();
            boolean bAddItem = true;
            // A service is skipped when it is neither started nor carrying a client label, when it
            // is waiting to restart (restarting is non-zero), or when it has no live pid. Example:
            // a bound-only service with clientLabel 0 is skipped, while a started service in pid
            // 1234 is kept.
            if ((service.started == false && service.clientLabel == 0)
                    || service.restarting != 0
                    || service.pid <= 0) {
                bAddItem = false;
            }
            if (bAddItem) {
                serviceItem.service = service.service;
                serviceItem.iPID = service.pid;
                serviceItem.iUID = service.uid;
                serviceItem.iClientCount = service.clientCount;
                serviceItem.iClientLabel = service.clientLabel;
                serviceItem.sClientPackage = service.clientPackage;

                try {
                    serviceItem.serviceInfo = getPackageManager()
                            .getServiceInfo(serviceItem.service,
                                    PackageManager.GET_UNINSTALLED_PACKAGES);

                    // A label is loaded only when the manifest declares one. Otherwise sLabel
                    // stays null and the class name fallback below applies.
                    if (serviceItem.serviceInfo.labelRes != 0
                            || serviceItem.serviceInfo.nonLocalizedLabel != null) {
                        serviceItem.sLabel = serviceItem.serviceInfo.loadLabel(
                                getPackageManager()).toString();
                    }

                } catch (PackageManager.NameNotFoundException e) {

                }
                // Falls back to the part after the last dot: "com.example.sync.SyncService"
                // becomes "SyncService". A name without a dot is used whole.
                if (serviceItem.sLabel == null) {
                    serviceItem.sLabel = serviceItem.sClassName;
                    int iLastDot = serviceItem.sLabel.lastIndexOf(".");
                    if (iLastDot >= 0) {
                        serviceItem.sLabel = serviceItem.sLabel.substring(
                                iLastDot + 1, serviceItem.sLabel.length());
                    }
                }

                if (Log.isLoggable(_TAG, Log.DEBUG)) {
                    Log.d(_TAG, "service item label: " + serviceItem.sLabel);
                }
                // The index counts only services that were kept, so indices run 0, 1, 2 with no
                // gaps even when some services were skipped.
                serviceItem.index = i;
                serviceItemArrayList.add(serviceItem);
                i++;
            }
        }
        if (Log.isLoggable(_TAG, Log.DEBUG)) {
            Log.d(_TAG, "=========");
            for (ServiceItem item : serviceItemArrayList) {
                Log.d(_TAG,
                        item.sPackageName + "|" + item.sClassName);
            }
            Log.d(_TAG, "=========");
        }

        int iProcIndex = 0;
        for (ActivityManager.RunningAppProcessInfo proc : procList) {

            // This app's own process and the launcher reuse the items built above, marked
            // invisible with their PIDs recorded. Every other process gets a fresh AppItem.
            boolean isThisPackage = ribootAppItem.sProcessName
                    .equals(proc.processName), isLauncher = launcherAppItem.sProcessName
                    .equals(proc.processName);
            if (isThisPackage == false && isLauncher == false) {
                appItem = new AppItem(proc.processName);

            } else {
                if (Log.isLoggable(_TAG, Log.DEBUG)) {
                    Log.d(_TAG, "isThisPackage " + isThisPackage
                            + " isLauncher " + isLauncher);
                }
                if (isThisPackage) {
                    appItem = ribootAppItem;
                    ribootAppItem.bVisible = false;
                    ribootAppItem.iPID = proc.pid;

                }
                if (isLauncher) {
                    appItem = launcherAppItem;
                    launcherAppItem.bVisible = false;
                    launcherAppItem.iPID = proc.pid;
                }
            }

            try {
                if (appItem.sLabel != null && isThisPackage == false
                        && isLauncher == false) {
                    if (Log.isLoggable(_TAG, Log.DEBUG)) {
                        Log.d(_TAG,
                                "appItem.sLabel!=null&&isThisPackage==false&&isLauncher==false");
                    }
                    System.exit(1);
                }

                appItem.iUID = proc.uid;
                // Processes with this UID are skipped with continue. The skip also bypasses memory
                // info and the add to the list, so they never appear.
                if (appItem.iUID == 9999) {
                    continue;
                }
                appItem.sUID = getPackageManager()
                        .getNameForUid(appItem.iUID);
                appItem.iPID = proc.pid;

                if (Log.isLoggable(_TAG, Log.DEBUG)) {
                    Log.d(_TAG, "process " + appItem.sProcessName);
                    Log.d(_TAG, "iUID " + appItem.iUID);
                    Log.d(_TAG, "sUID " + appItem.sUID);
                    Log.d(_TAG, "iPID " + appItem.iPID);

                }

                // Attaches every kept service whose PID equals this process's PID, so a process
                // hosting three services gets all three.
                for (ServiceItem serviceItem : serviceItemArrayList) {
                    if (serviceItem.iPID == appItem.iPID) {
                        appItem.services.add(serviceItem);
                    }
                }

                try {
                    // First label attempt treats the process name as a package name and accepts it
                    // only when the UIDs match. "com.example.app:remote" is not a package, so the
                    // NameNotFoundException is swallowed and the next fallback is tried.
                    applicationInfo = getPackageManager().getApplicationInfo(
                            appItem.sProcessName,
                            PackageManager.GET_UNINSTALLED_PACKAGES);
                    if (appItem.iUID == applicationInfo.uid) {
                        appItem.sPackageName = applicationInfo.packageName;
                        appItem.sLabel = applicationInfo.loadLabel(
                                getPackageManager()).toString();
                    }
                } catch (PackageManager.NameNotFoundException e) {

                }

                // Second attempt applies when the UID owns exactly one package. That package's
                // label and name are used.
                if (appItem.sLabel == null) {
                    String packages[] = getPackageManager()
                            .getPackagesForUid(appItem.iUID);
                    try {
                        if (packages.length == 1) {
                            if (Log.isLoggable(_TAG, Log.DEBUG)) {
                                Log.d(_TAG,
                                        "getPackageManager().getPackagesForUid() " + appItem.iUID +
                                        " UID LENGTH " + packages.length);
                            }
                            applicationInfo = getPackageManager()
                                    .getApplicationInfo(packages[0],
                                            PackageManager.GET_UNINSTALLED_PACKAGES);
                            appItem.sLabel = applicationInfo.loadLabel(
                                    getPackageManager()).toString();
                            appItem.sPackageName = applicationInfo.packageName;
                        }
                    } catch (PackageManager.NameNotFoundException e) {

                    }

                }
                // Third attempt, for UIDs shared by several packages: the first package declaring
                // a sharedUserLabel supplies the label through getText, and the loop stops there.
                if (appItem.sLabel == null) {
                    String packages[] = getPackageManager()
                            .getPackagesForUid(appItem.iUID);
                    for (String packageName : packages) {
                        try {
                            PackageInfo packageInfo = getPackageManager()
                                    .getPackageInfo(
                                            packageName,
                                            0);
                            if (packageInfo.sharedUserLabel != 0) {
                                if (Log.isLoggable(_TAG, Log.DEBUG)) {
                                    Log.d(_TAG,
                                            "getPackageManager().getPackagesForUid() " + appItem.iUID +
                                            " UID LENGTH "
                                            + packages.length);
                                }
                                if (Log.isLoggable(_TAG, Log.DEBUG)) {
                                    Log.d(_TAG, "FOUND SHARED USER LABEL "
                                            + packageInfo.sharedUserId);
                                }
                                if (Log.isLoggable(_TAG, Log.DEBUG)) {
                                    Log.d(_TAG,
                                            "String label=getPackageManager().getText(packageName,"
                                                    + packageInfo.sharedUserLabel
                                                    + ",packageInfo.applicationInfo).toString();");
                                }
                                String label = getPackageManager()
                                        .getText(packageName,
                                                packageInfo.sharedUserLabel,
                                                packageInfo.applicationInfo)
                                        .toString();

                                if (label != null) {
                                    if (Log.isLoggable(_TAG, Log.DEBUG)) {
                                        Log.d(_TAG, "label!=null");
                                    }
                                    appItem.sLabel = label;
                                    appItem.sPackageName = packageName;
                                    break;
                                }
                            }
                        } catch (PackageManager.NameNotFoundException e) {

                        }
                    }

                }

                // check if any of the services match.
                if (appItem.sLabel == null && appItem.services.size() > 0) {
                    // Fourth attempt borrows the label of the application owning the first
                    // attached service. sPackageName is left unchanged here.
                    ApplicationInfo packageInfo = appItem.services.get(0).serviceInfo.applicationInfo;
                    appItem.sLabel = packageInfo.loadLabel(getPackageManager())
                            .toString();
                    if (Log.isLoggable(_TAG, Log.DEBUG)) {
                        Log.d(_TAG, "using service info");

                        Log.d(_TAG, "slabel " + appItem.sLabel);
                        Log.d(_TAG, "spackagename "
                                + appItem.sPackageName);
                        Log.d(_TAG, "sprocessname "
                                + appItem.sProcessName);
                    }

                }

                if (appItem.sLabel == null) {
                    // Last resort: the process name becomes both package name and label. For a
                    // name like "com.example.app:remote", the getApplicationInfo call below then
                    // throws and control moves to the catch block.
                    appItem.sPackageName = appItem.sProcessName;

                    appItem.sLabel = appItem.sPackageName;

                    if (Log.isLoggable(_TAG, Log.DEBUG)) {
                        Log.d(_TAG, "====sLabel still null=======");
                        Log.d(_TAG, "sLabel null");
                        Log.d(_TAG, "sPackageName "
                                + appItem.sPackageName);
                        Log.d(_TAG, "sProcessName "
                                + appItem.sProcessName);
                        Log.d(_TAG, "iUID " + appItem.iUID);
                        Log.d(_TAG, "iPID " + appItem.iPID);
                        for (ServiceItem serviceItem : appItem.services) {
                            Log.d(_TAG, serviceItem.sClassName);
                        }

                    }

                } else {
                    if (Log.isLoggable(_TAG, Log.DEBUG)) {
                        Log.d(_TAG, "==========final result========");

                        Log.d(_TAG, "sLabel " + appItem.sLabel);
                        Log.d(_TAG, "sPackageName "
                                + appItem.sPackageName);
                        Log.d(_TAG, "sProcessName "
                                + appItem.sProcessName);
                        Log.d(_TAG, "iUID " + appItem.iUID);
                        Log.d(_TAG, "iPID " + appItem.iPID);
                        for (ServiceItem serviceItem : appItem.services) {
                            Log.d(_TAG, serviceItem.sClassName);
                        }

                    }

                }

                // applicationInfo is declared outside the loop, so it can still hold the previous
                // process's info, or a package whose UID did not match. It is re-fetched unless it
                // is this item's package.
                if (applicationInfo == null
                        || !applicationInfo.packageName.equals(appItem.sPackageName)) {
                    // Throws NameNotFoundException when sPackageName is not an installed package.
                    // The catch block then gives the item a default icon and iApplicationFlags -1
                    // instead of real flags and permissions.
                    applicationInfo = getPackageManager().getApplicationInfo(
                            appItem.sPackageName,
                            PackageManager.GET_UNINSTALLED_PACKAGES);
                }

                // WE HAVE TO GET A LIST OF APP ITEM PERMISSIONS
                appItem.permissions = new ArrayList<String>();
                // PackageInfo.permissions holds the permissions the package declares itself. The
                // requested (uses-permission) list is read separately into requestedPermissions.
                PermissionInfo list[] = getPackageManager().getPackageInfo(
                        appItem.sPackageName,
                        PackageManager.GET_PERMISSIONS).permissions;

                // WE HAVE TO GET A LIST OF REQUESTED PERMISSIONS
                String[] rPermissionsArray = getPackageManager()
                        .getPackageInfo(appItem.sPackageName,
                                PackageManager.GET_PERMISSIONS).requestedPermissions;

                if (rPermissionsArray != null) {

                    // Left at the AppItem's own value when the package requests no permissions,
                    // because the array is then null.
                    appItem.requestedPermissions = new ArrayList(
                            Arrays.asList(rPermissionsArray));

                }
                if (list != null) {
                    for (PermissionInfo p : list) {
                        if (p.name != null) {
                            appItem.permissions.add(p.name);
                        }
                    }
                }
                // Exact equality tests, so at most one of the four flags is set per item.
                // Importance values such as service or empty set none of them. The launcher and
                // own items, made invisible earlier, can become visible again here.
                appItem.iImportance = proc.importance;
                if (appItem.iImportance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_VISIBLE) {
                    appItem.bVisible = true;
                }
                if (appItem.iImportance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_PERCEPTIBLE) {
                    appItem.bPerceptible = true;
                }

                if (appItem.iImportance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND) {
                    appItem.bForeground = true;
                }
                if (appItem.iImportance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_BACKGROUND) {
                    appItem.bBackground = true;
                }

                appItem.iVersionCode = getPackageManager().getPackageInfo(
                        appItem.sPackageName, 0).versionCode;
                appItem.sVersionName = getPackageManager().getPackageInfo(
                        appItem.sPackageName, 0).versionName;

                // The importance colour is overridden for persistent apps and then for stopped
                // apps. An app that is both ends with the stopped colour because that test runs
                // last.
                appItem.iBackgroundColor = getColorForRow(proc, appItem);
                appItem.bPersistent = ((applicationInfo.flags & ApplicationInfo.FLAG_PERSISTENT) != 0);
                appItem.bStopped = ((applicationInfo.flags & ApplicationInfo.FLAG_STOPPED) != 0);
                if (appItem.bPersistent == true) {
                    appItem.iBackgroundColor = 0xff880000;
                }
                if (appItem.bStopped == true) {
                    appItem.iBackgroundColor = 0xff333333;
                }
                appItem.iApplicationFlags = applicationInfo.flags;

                // Each non-match writes false and a match writes true and breaks, so the flag ends
                // true exactly when some entry equals the process name. An empty array leaves the
                // AppItem's default.
                for (String s : redListArray) {
                    if (s.equals(appItem.sProcessName)) {
                        if (Log.isLoggable(_TAG, Log.DEBUG)) {
                            Log.d(_TAG, "found red list item "
                                    + appItem.sProcessName);
                        }
                        appItem.bRedList = true;
                        break;
                    } else {
                        appItem.bRedList = false;
                    }
                }

                // low PIDs, red list and persistent apps count as OS processes
                if (appItem.iPID <= 500) {
                    appItem.bOSProcess = true;
                }

                if (appItem.bRedList) {
                    appItem.bOSProcess = true;
                }
                if (appItem.bPersistent) {
                    appItem.bOSProcess = true;
                }

                // Same "package/process" key format used by addItemToWhiteList. When the key is
                // absent, bWhiteList keeps its default, and a stored false sets it to false
                // explicitly.
                String nameandprocess = appItem.sPackageName + "/"
                        + appItem.sProcessName;

                for (Map.Entry<String, Boolean> entry : whiteListHashMap
                        .entrySet()) {
                    String key = entry.getKey();
                    boolean value = entry.getValue().booleanValue();

                    if (key.equals(nameandprocess)) {
                        appItem.bWhiteList = value;
                        break;
                    }
                }

                float density = getResources().getDisplayMetrics().density;

                BitmapDrawable bitmapDrawable = null;

                // The default activity icon sets the target size, so all icons are scaled to one
                // size. Example: at 48 px and density 2.0, icons become 96x96. Icons that are not
                // BitmapDrawables (adaptive icons, SDK 26+) are drawn into a bitmap first.
                BitmapDrawable bddefault = asBitmapDrawable(getPackageManager()
                        .getDefaultActivityIcon());

                // getApplicationIcon with an ApplicationInfo does not throw NameNotFoundException.
                // The null check below covers a missing icon.
                bitmapDrawable = asBitmapDrawable(getPackageManager()
                        .getApplicationIcon(applicationInfo));

                if (bitmapDrawable == null) {
                    bitmapDrawable = asBitmapDrawable(getPackageManager()
                            .getDefaultActivityIcon());
                }

                // The target size comes from the default activity icon, not from the app's own
                // icon. Passing false for filtering scales without bilinear smoothing.
                Bitmap bitmap = bitmapDrawable.getBitmap();
                int bitmapWidth = bddefault.getIntrinsicWidth();
                int bitmapHeight = bddefault.getIntrinsicHeight();

                bitmap = Bitmap.createScaledBitmap(bitmap,
                        (int) (bitmapWidth * density),
                        (int) (bitmapHeight * density), false);

                bitmapDrawable = new BitmapDrawable(bitmap);
                appItem.applicationIcon = bitmapDrawable;

                if (Log.isLoggable(_TAG, Log.DEBUG)) {
                    Log.d(_TAG, "x " + bitmapWidth + " y " + bitmapHeight);
                }
                // The gid list only feeds the debug log, but a NameNotFoundException from this
                // lookup still sends the item into the catch block after its icon is set.
                int gids[] = getPackageManager().getPackageInfo(
                        appItem.sPackageName, PackageManager.GET_GIDS).gids;

                if (Log.isLoggable(_TAG, Log.DEBUG)) {
                    Log.d(_TAG, Arrays.toString(gids));
                }
                if (Log.isLoggable(_TAG, Log.DEBUG)) {
                    Log.d(_TAG, "uid " + appItem.iUID + " " + appItem.sUID);
                }
            } catch (PackageManager.NameNotFoundException e) {
                if (Log.isLoggable(_TAG, Log.DEBUG)) {
                    Log.d(_TAG, "====NameNotFoundException=======");
                }
                if (appItem.sPackageName == null) {
                    appItem.sPackageName = appItem.sProcessName;
                }
                if (appItem.sLabel == null) {
                    appItem.sLabel = appItem.sPackageName;
                }
                if (Log.isLoggable(_TAG, Log.DEBUG)) {
                    Log.d(_TAG, "sLabel " + appItem.sLabel);
                }
                if (Log.isLoggable(_TAG, Log.DEBUG)) {
                    Log.d(_TAG, "sPackageName "
                            + appItem.sPackageName);
                }
                if (Log.isLoggable(_TAG, Log.DEBUG)) {
                    Log.d(_TAG, "sProcessName "
                            + appItem.sProcessName);
                }
                if (Log.isLoggable(_TAG, Log.DEBUG)) {
                    Log.d(_TAG, "iUID " + appItem.iUID);
                }
                if (Log.isLoggable(_TAG, Log.DEBUG)) {
                    Log.d(_TAG, "iPID " + appItem.iPID);
                }
                if (Log.isLoggable(_TAG, Log.DEBUG)) {
                    Log.d(_TAG, "================================");
                }

                appItem.iApplicationFlags = -1;

                // The default icon is scaled by its own intrinsic size times density, so these
                // items match the size used on the normal path.
                float density = getResources().getDisplayMetrics().density;

                BitmapDrawable bitmapDrawable = asBitmapDrawable(getPackageManager()
                        .getDefaultActivityIcon());

                Bitmap bitmap = bitmapDrawable.getBitmap();
                int bitmapWidth = bitmapDrawable.getIntrinsicWidth();
                int bitmapHeight = bitmapDrawable.getIntrinsicHeight();

                bitmap = Bitmap.createScaledBitmap(bitmap,
                        (int) (bitmapWidth * density),
                        (int) (bitmapHeight * density), false);

                bitmapDrawable = new BitmapDrawable(bitmap);
                appItem.applicationIcon = bitmapDrawable;

                if (Log.isLoggable(_TAG, Log.DEBUG)) {
                    Log.d(_TAG, "x " + bitmapWidth + " y " + bitmapHeight);
                }

            }

            // MEMORY INFO
            appItem.memoryInfo = (activityManager
                    .getProcessMemoryInfo(new int[]{proc.pid}))[0];
            // PSS values are in KB. They are summed, divided by 1024 and truncated to one decimal:
            // 10240 + 5120 + 2048 = 17408 KB gives 17.0 MB. totalUsedMemory receives the
            // long-truncated value, so 1.4 MB adds 1.
            if (appItem.memoryInfo != null) {
                long d = appItem.memoryInfo.dalvikPss;
                long n = appItem.memoryInfo.nativePss;
                long o = appItem.memoryInfo.otherPss;

                appItem.memory = d + n + o;
                appItem.memory = appItem.memory / 1024.0;
                appItem.memory = Math.floor(appItem.memory * 10) / 10;
                totalUsedMemory += (long) appItem.memory;

                if (Log.isLoggable(_TAG, Log.DEBUG)) {
                    Log.d(_TAG, appItem.sPackageName + " "
                            + appItem.memory);
                }
            }

            // Reset on every rebuild, so selections made in the list do not survive a refresh. A
            // kill run started after a rebuild acts on checked items only if they were checked
            // again.
            appItem.bChecked = false;

            // The launcher and this app are still measured above but never added. iIndex records
            // the position before sorting, so after the sort below it need not match the list
            // position.
            if (isThisPackage == false && isLauncher == false) {
                appItemArrayList.add(appItem);
                appItem.iIndex = iProcIndex;
                iProcIndex++;

            }
        }

        SharedPreferences preferences = PreferenceManager
                .getDefaultSharedPreferences(this);

        // Both preferences store radio-button view ids. The defaults mean label, ascending. Any
        // orderBy other than button_4 sorts descending, and an unrecognised sortBy leaves the
        // insertion order unchanged.
        int sortBy = preferences.getInt("sortBy",
                R.id.layout_fragment_task_list_tasks_radio_button_0);
        int orderBy = preferences.getInt("orderBy",
                R.id.layout_fragment_task_list_tasks_radio_button_4);

        switch (sortBy) {
            case R.id.layout_fragment_task_list_tasks_radio_button_0:
                if (orderBy == R.id.layout_fragment_task_list_tasks_radio_button_4) {
                    Collections.sort(appItemArrayList, orderByLabel);
                } else {
                    Collections.sort(appItemArrayList, orderByLabelDesc);
                }
                break;
            case R.id.layout_fragment_task_list_tasks_radio_button_1:
                if (orderBy == R.id.layout_fragment_task_list_tasks_radio_button_4) {
                    Collections.sort(appItemArrayList, orderByPackage);
                } else {
                    Collections.sort(appItemArrayList, orderByPackageDesc);
                }
                break;
            case R.id.layout_fragment_task_list_tasks_radio_button_2:
                if (orderBy == R.id.layout_fragment_task_list_tasks_radio_button_4) {
                    Collections.sort(appItemArrayList, orderByProcess);
                } else {
                    Collections.sort(appItemArrayList, orderByProcessDesc);
                }
                break;
            case R.id.layout_fragment_task_list_tasks_radio_button_3:
                if (orderBy == R.id.layout_fragment_task_list_tasks_radio_button_4) {
                    Collections.sort(appItemArrayList, orderByPID);
                } else {
                    Collections.sort(appItemArrayList, orderByPIDDesc);
                }
                break;
        }

        // Sent from the worker thread after sorting, so receivers read the lists in their final
        // order.
        Intent intent = new Intent("ON_DATA_ITEMS_RECREATED_ACTION");
        sendBroadcast(intent);

        if (Log.isLoggable(_TAG, Log.DEBUG)) {
            Log.d(_TAG, "appItemArrayList count " + appItemArrayList.size());
        }

    }

    /**
     * Re-sorts the existing list with the same preference rules, without rebuilding it. Unlike
     * initializeDataItems it is not synchronized.
     */
    public void sortAppItemArrayList() {
        SharedPreferences preferences = PreferenceManager
                .getDefaultSharedPreferences(this);

        int sortBy = preferences.getInt("sortBy",
                R.id.layout_fragment_task_list_tasks_radio_button_0);
        int orderBy = preferences.getInt("orderBy",
                R.id.layout_fragment_task_list_tasks_radio_button_4);

        switch (sortBy) {
            case R.id.layout_fragment_task_list_tasks_radio_button_0:
                if (orderBy == R.id.layout_fragment_task_list_tasks_radio_button_4) {
                    Collections.sort(appItemArrayList, orderByLabel);
                } else {
                    Collections.sort(appItemArrayList, orderByLabelDesc);
                }
                break;
            case R.id.layout_fragment_task_list_tasks_radio_button_1:
                if (orderBy == R.id.layout_fragment_task_list_tasks_radio_button_4) {
                    Collections.sort(appItemArrayList, orderByPackage);
                } else {
                    Collections.sort(appItemArrayList, orderByPackageDesc);
                }
                break;
            case R.id.layout_fragment_task_list_tasks_radio_button_2:
                if (orderBy == R.id.layout_fragment_task_list_tasks_radio_button_4) {
                    Collections.sort(appItemArrayList, orderByProcess);
                } else {
                    Collections.sort(appItemArrayList, orderByProcessDesc);
                }
                break;
            case R.id.layout_fragment_task_list_tasks_radio_button_3:
                if (orderBy == R.id.layout_fragment_task_list_tasks_radio_button_4) {
                    Collections.sort(appItemArrayList, orderByPID);
                } else {
                    Collections.sort(appItemArrayList, orderByPIDDesc);
                }
                break;
        }

        Intent intent = new Intent("ON_DATA_ITEMS_RECREATED_ACTION");
        sendBroadcast(intent);
    }

    /**
     * A red-list match returns its colour immediately, before importance is looked at. Otherwise
     * the colour depends on proc.importance, and the empty importance and any value not in the
     * switch keep the initial default.
     */
    public int getColorForRow(
            ActivityManager.RunningAppProcessInfo proc, AppItem appItem) {
        int color = 0xff333333;
        if (Log.isLoggable(_TAG, Log.DEBUG)) {
            Log.d(_TAG, "getColorFromImportance()");
        }
        for (String s : redListArray) {
            if (s.equals(appItem.sProcessName)) {
                if (Log.isLoggable(_TAG, Log.DEBUG)) {
                    Log.d(_TAG, "found red list item "
                            + appItem.sProcessName);
                }
                color = 0xff470000;
                return color;
            }

        }

        switch (proc.importance) {
            case ActivityManager.RunningAppProcessInfo.IMPORTANCE_BACKGROUND:
                if (Log.isLoggable(_TAG, Log.DEBUG)) {
                    Log.d(_TAG, " IMPORTANCE_BACKGROUND");
                }
                color = 0xff006700;
                break;
            case ActivityManager.RunningAppProcessInfo.IMPORTANCE_EMPTY:
                if (Log.isLoggable(_TAG, Log.DEBUG)) {
                    Log.d(_TAG, " IMPORTANCE_EMPTY");
                }
                break;
            case ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND:
                if (Log.isLoggable(_TAG, Log.DEBUG)) {
                    Log.d(_TAG, " IMPORTANCE_FOREGROUND");
                }
                color = 0xff000067;

                break;
            case ActivityManager.RunningAppProcessInfo.IMPORTANCE_PERCEPTIBLE:
                if (Log.isLoggable(_TAG, Log.DEBUG)) {
                    Log.d(_TAG, " IMPORTANCE_PERCEPTIBLE");
                }
                color = 0xff000088;
                break;
            case ActivityManager.RunningAppProcessInfo.IMPORTANCE_SERVICE:
                if (Log.isLoggable(_TAG, Log.DEBUG)) {
                    Log.d(_TAG, " IMPORTANCE_SERVICE");
                }

                color = 0xff670000;
                break;
            case ActivityManager.RunningAppProcessInfo.IMPORTANCE_VISIBLE:
                if (Log.isLoggable(_TAG, Log.DEBUG)) {
                    Log.d(_TAG, " IMPORTANCE_VISIBLE");
                }
                color = 0xff0000a0;
                break;
        }
        return color;
    }

    /**
     * Walks the current snapshot and decides per item. Skip-list and persistent items only get a
     * message. An item is acted on when the button flag is set, or when it is checked with the
     * flag clear. bJustKillApps (default true) chooses between killing and relaunching. It ends
     * with a rebuild and a reset of the three b-flags.
     */
    private void processKillsAndRestart() {
        PackageManager pm = getPackageManager();
        final ActivityManager activityManager = (ActivityManager) getSystemService(ACTIVITY_SERVICE);
        boolean bVisibleAppRestarted = false;

        if (Log.isLoggable(_TAG, Log.DEBUG)) {
            Log.d(_TAG, "RibootService::processKillsAndRestart()");
        }
        SharedPreferences prefs = PreferenceManager
                .getDefaultSharedPreferences(getApplicationContext());

        boolean bSlowProgress = prefs.getBoolean(
                "preference_checkbox_visual_slow_progress", false);

        boolean bJustKillApps = prefs.getBoolean(
                "preference_checkbox_just_kill_apps", true);
        Intent launchIntent = null;

        try {
            Method method = null;
            for (AppItem appItem : getAppItemArrayList()) {
                String nameandprocess = appItem.sPackageName + "/"
                        + appItem.sProcessName;

                if (Log.isLoggable(_TAG, Log.DEBUG)) {
                    Log.d(_TAG, "processKillsAndRestart()" + "::"
                            + nameandprocess);
                }
                // True for a whitelist entry set to true, or for a process name in the red list.
                // Either way the item is never killed or restarted.
                boolean bInSkipList = isInASkipList(appItem);

                if (bInSkipList) {
                    if (Log.isLoggable(_TAG, Log.DEBUG)) {
                        Log.d(_TAG, "in skip list" + "::" + nameandprocess);
                    }
                    updateProgressOverlayKilledAndRestartedApps("Skipping App "
                            + appItem.sLabel, bSlowProgress);
                } else {
                    if (appItem.bPersistent) {
                        if (Log.isLoggable(_TAG, Log.DEBUG)) {
                            Log.d(_TAG, "persistent" + "::" + nameandprocess);
                        }
                        updateProgressOverlayKilledAndRestartedApps(
                                "Skipping Persistent App " + nameandprocess,
                                bSlowProgress);
                    } else {
                        if (bRibootButtonPressed == false && appItem.bChecked) {
                            if (bJustKillApps == false) {
                                bVisibleAppRestarted = true;
                                updateProgressOverlayKilledAndRestartedApps(
                                        "Restarting App " + appItem.sLabel,
                                        bSlowProgress);
                                Log.d(_TAG, "KILL/REFRESH button. restarting app "
                                        + nameandprocess);

                                // makeRestartActivityTask adds NEW_TASK and CLEAR_TASK, so
                                // starting it from the service relaunches the app's main activity
                                // in a fresh task. Packages without a launch intent are passed
                                // over silently.
                                launchIntent = pm
                                        .getLaunchIntentForPackage(appItem.sPackageName);
                                if (launchIntent != null) {
                                    startActivity(Intent.makeRestartActivityTask(launchIntent
                                            .getComponent()));
                                }
                            } else {
                                if (bJustKillApps == true) {
                                    updateProgressOverlayKilledAndRestartedApps(
                                            "Killing App " + appItem.sLabel,
                                            bSlowProgress);
                                    Log.d(_TAG,
                                            "KILL/REFRESH button. killing app "
                                                    + nameandprocess);
                                    // killBackgroundProcesses takes a package name, so the first
                                    // call matches only when the process name equals the package
                                    // name. After each killed app the launcher PID is also
                                    // targeted, so the launcher is hit once per killed item.
                                    method = activityManager.getClass()
                                            .getMethod(
                                                    "killBackgroundProcesses",
                                                    String.class);
                                    method.invoke(activityManager,
                                            appItem.sProcessName);
                                    method.invoke(activityManager,
                                            appItem.sPackageName);
                                    android.os.Process
                                            .killProcess(launcherAppItem.iPID);

                                }
                            }
                        } else {
                            if (bRibootButtonPressed == true) {
                                if (bJustKillApps == false) {
                                    bVisibleAppRestarted = true;
                                    updateProgressOverlayKilledAndRestartedApps(
                                            "Restarting App " + appItem.sLabel,
                                            bSlowProgress);
                                    Log.d(_TAG,
                                            "bRibootButtonPressed==true. restarting App "
                                                    + nameandprocess);

                                    launchIntent = pm
                                            .getLaunchIntentForPackage(appItem.sPackageName);
                                    if (launchIntent != null) {
                                        startActivity(Intent.makeRestartActivityTask(launchIntent
                                                .getComponent()));
                                    }
                                } else {
                                    if (bJustKillApps == true) {
                                        updateProgressOverlayKilledAndRestartedApps(
                                                "Killing App " + appItem.sLabel,
                                                bSlowProgress);
                                        Log.d(_TAG,
                                                "bRibootButtonPressed==true. killing app "
                                                        + nameandprocess);
                                        method = activityManager.getClass()
                                                .getMethod(
                                                        "killBackgroundProcesses",
                                                        String.class);
                                        method.invoke(activityManager,
                                                appItem.sProcessName);
                                        method.invoke(activityManager,
                                                appItem.sPackageName);
                                        android.os.Process
                                                .killProcess(launcherAppItem.iPID);

                                    }
                                }
                            }
                        }
                    }
                }
            }

            // Automatic triggers clear bRestartRiboot, so this block runs only for a restart-mode
            // run started with the default flags. It kills the launcher, ignoring any failure,
            // relaunches this app and broadcasts DO_RESTART_RIBOOT_NOW.
            if (bVisibleAppRestarted == true && bRestartRiboot) {

                try {
                    updateProgressOverlayKilledAndRestartedApps("Killing Launcher", bSlowProgress);
                    updateProgressOverlayKilledAndRestartedApps("Killing App " + launcherAppItem.sLabel, bSlowProgress);
                    method = activityManager.getClass().getMethod(
                            "killBackgroundProcesses", String.class);
                    method.invoke(activityManager, launcherAppItem.sPackageName);
                    android.os.Process.killProcess(launcherAppItem.iPID);
                } catch (Exception exc) {
                }
                updateProgressOverlayKilledAndRestartedApps("Restarting App "
                        + ribootAppItem.sLabel, bSlowProgress);
                if (Log.isLoggable(_TAG, Log.DEBUG)) {
                    Log.d(_TAG, "restarting " + ribootAppItem.sProcessName);
                }
                launchIntent = pm
                        .getLaunchIntentForPackage(ribootAppItem.sPackageName);
                if (launchIntent != null) {
                    startActivity(Intent.makeRestartActivityTask(launchIntent
                            .getComponent()));
                }

                Intent intent = new Intent("DO_RESTART_RIBOOT_NOW");
                sendBroadcast(intent);

            } else {
                if (Log.isLoggable(_TAG, Log.DEBUG)) {
                    Log.d(_TAG, "reset()");
                }
            }

        } catch (Exception e) {
        }

        // Reached even when the catch below swallowed an exception partway through the list. The
        // rebuild runs before the flags reset, so a screen-off run keeps its overlay text
        // suppressed through the rebuild's "Working" message as well.
        initializeDataItems();
        bRibootButtonPressed = false;
        bActionScreenOff = false;
        bRestartRiboot = true;
    }

    /**
     * With slow progress on, it sleeps 500 ms on the calling worker thread before each message, so
     * 20 killed apps add at least 10 seconds. The text is then set on the main thread through the
     * handler.
     */
    private void updateProgressOverlayKilledAndRestartedApps(
            final String message, boolean bSlowProgress) {
        if (Log.isLoggable(_TAG, Log.DEBUG)) {
            Log.d(_TAG, "updateProgressOverlayKilledAndRestartedApps())"
                            + ":thread[" + Thread.currentThread().getId() + "]");
        }
        if (bSlowProgress) {
            try {
                Thread.sleep(500);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
        // Posted in order, so the overlay ends on the latest message.
        handler.post(new Runnable() {
            // Messages run on the main thread in the order they were posted, so the overlay ends
            // on the latest message.
            public void run() {

                if (Log.isLoggable(_TAG, Log.DEBUG)) {
                    Log.d(_TAG, "running in handler");
                }
                // Both flags must be true: only a screen-off run with the screen-off preference on
                // leaves the text untouched. Every other run shows the message.
                if (bActionScreenOff && bKillOnScreenOff) {
                    if (Log.isLoggable(_TAG, Log.DEBUG)) {
                        Log.d(_TAG, "no text");
                    }

                } else {
                    if (Log.isLoggable(_TAG, Log.DEBUG)) {
                        Log.d(_TAG, message);
                    }

                    progressDialogOverlayTextView.setText(message);

                }

            }
        });

    }

    /**
     * Tells listening components to show or hide an indeterminate progress bar by action name. It
     * is used when the overlay is hidden by preference, or when the overlay is removed.
     */
    private void activateIndeterminateProgressBar(boolean bActivate) {
        Intent intent = null;
        if (bActivate) {
            intent = new Intent("SHOW_INDETERMINATE_PROGRESS_BAR_ACTION");

        } else {
            intent = new Intent("HIDE_INDETERMINATE_PROGRESS_BAR_ACTION");

        }
        sendBroadcast(intent);

    }

    /**
     * Adds a full-screen TYPE_SYSTEM_OVERLAY window on first use and reuses it while it exists.
     * Windows of this type do not take input focus. Any exception, such as a refused addView, is
     * swallowed, and the background work still runs without an overlay.
     */
    private void showProgressDialogOverlay() {

        try {
            if (Log.isLoggable(_TAG, Log.DEBUG)) {
                Log.d(_TAG, "showProgressDialogOverlay()"
                                + ":thread[" + Thread.currentThread().getId()
                                + "]");
            }
            if (progressDialogOverlayPositionView == null) {
                if (Log.isLoggable(_TAG, Log.DEBUG)) {
                    Log.d(_TAG, "showProgressDialogOverlay==null");
                }
                WindowManager wm = (WindowManager) getSystemService(WINDOW_SERVICE);
                progressDialogOverlayLayoutParams = new WindowManager.LayoutParams(
                        WindowManager.LayoutParams.MATCH_PARENT,
                        WindowManager.LayoutParams.MATCH_PARENT,
                        WindowManager.LayoutParams.TYPE_SYSTEM_OVERLAY, 0,
                        PixelFormat.TRANSLUCENT);
                LayoutInflater inflater = (LayoutInflater) getApplicationContext()
                        .getSystemService(LAYOUT_INFLATER_SERVICE);
                progressDialogOverlayPositionView = inflater
                        .inflate(
                                R.layout.layout_position_progress_overlay,
                                null, false);
                progressDialogOverlayView = progressDialogOverlayPositionView
                        .findViewById(R.id.systemOverlayProgressDialog1);
                progressDialogOverlayTextView = (TextView) progressDialogOverlayView
                        .findViewById(R.id.layout_progress_dialog_text_view);

                wm.addView(progressDialogOverlayPositionView,
                        progressDialogOverlayLayoutParams);
            }

            SharedPreferences preferences = PreferenceManager
                    .getDefaultSharedPreferences(getApplicationContext());

            boolean bShowVisualOverlay = preferences.getBoolean(
                    "preference_checkbox_visual_show_overlay", true);
            // The overlay preference defaults to true. When it is off, the overlay stays invisible
            // and the indeterminate progress bar broadcast is sent instead.
            if (bShowVisualOverlay) {
                progressDialogOverlayPositionView.setVisibility(View.VISIBLE);
                activateIndeterminateProgressBar(false);
            } else {
                progressDialogOverlayPositionView
                        .setVisibility(View.INVISIBLE);
                activateIndeterminateProgressBar(true);
            }

        } catch (Exception e) {
        }
    }

    /**
     * Removes the window and nulls the references, so the next show inflates again. If two runs
     * overlap, the first to finish removes the overlay for both.
     */
    private void hideProgressDialogOverlay() {
        try {
            if (Log.isLoggable(_TAG, Log.DEBUG)) {
                Log.d(_TAG, "hideProgressDialogOverlay()");
            }
            if (progressDialogOverlayPositionView != null) {

                progressDialogOverlayPositionView.setVisibility(View.INVISIBLE);

                WindowManager wm = (WindowManager) getSystemService(WINDOW_SERVICE);
                wm.removeView(progressDialogOverlayPositionView);

                progressDialogOverlayPositionView = null;
                progressDialogOverlayLayoutParams = null;
                progressDialogOverlayView = null;
                activateIndeterminateProgressBar(false);
            }
        } catch (Exception e) {
        }
    }

    /**
     * Commits true under "package/process" synchronously, reloads the whole map from preferences,
     * and flags any matching item in the current list. The next kill run therefore skips it
     * without waiting for a rebuild.
     */
    public synchronized void addItemToWhiteList(String sPackageName, String sProcessName) {

        if (Log.isLoggable(_TAG, Log.DEBUG)) {
            Log.d(_TAG, "addItemToSkipList()");
        }
        String skipListItem = sPackageName + "/" + sProcessName;
        SharedPreferences skipListSharedPreferences = getSharedPreferences(
                "skip_list", Context.MODE_PRIVATE);

        skipListSharedPreferences.edit().putBoolean(skipListItem, true)
                .commit();
        whiteListHashMap.clear();
        whiteListHashMap = (HashMap<String, Boolean>) skipListSharedPreferences
                .getAll();
        if (Log.isLoggable(_TAG, Log.DEBUG)) {
            Log.d(_TAG, "skipListItem:" + skipListItem);
        }
        Set<String> keys = whiteListHashMap.keySet();
        if (Log.isLoggable(_TAG, Log.DEBUG)) {
            Log.d(_TAG, "*begin list*");
            for (String key : keys) {
                boolean value = whiteListHashMap.get(key);
                Log.d(_TAG, key + "=" + value);
            }
        }
        for (AppItem appItem : getAppItemArrayList()) {
            String item = appItem.sPackageName + "/" + appItem.sProcessName;
            if (skipListItem.equals(item)) {
                appItem.bWhiteList = true;
            }

        }

    }

    /**
     * The whitelist is checked before the red list. Either match makes processKillsAndRestart
     * leave the item alone. A whitelist key stored as false does not count.
     */
    public boolean isInASkipList(AppItem appItem) {
        String nameandprocess = appItem.sPackageName + "/"
                + appItem.sProcessName;

        if (Log.isLoggable(_TAG, Log.DEBUG)) {
            Log.d(_TAG, "isInSkipList()::" + nameandprocess);
        }
        for (Map.Entry<String, Boolean> entry : whiteListHashMap
                .entrySet()) {
            if (entry.getKey().equals(nameandprocess)
                    && entry.getValue().booleanValue() == Boolean.TRUE
                    .booleanValue()) {
                if (Log.isLoggable(_TAG, Log.DEBUG)) {
                    Log.d(_TAG, entry.getKey() + " in whiteListHashMap");
                }
                return true;
            }
        }
        for (String redListItem : redListArray) {
            if (redListItem.equals(appItem.sProcessName)) {
                if (Log.isLoggable(_TAG, Log.DEBUG)) {
                    Log.d(_TAG, redListItem + " is in redListArray");
                }
                return true;
            }
        }

        return false;
    }

    /**
     * Checks only the whitelist map, with the same "package/process" key and the same rule that a
     * stored false means not listed.
     */
    public boolean isInWhiteSkipList(String sPackageName, String sProcessName) {
        String nameandprocess = sPackageName + "/" + sProcessName;

        if (Log.isLoggable(_TAG, Log.DEBUG)) {
            Log.d(_TAG, "isInWhiteSkipList()::" + nameandprocess);
        }
        for (Map.Entry<String, Boolean> entry : whiteListHashMap
                .entrySet()) {
            if (entry.getKey().equals(nameandprocess)
                    && entry.getValue().booleanValue()) {
                if (Log.isLoggable(_TAG, Log.DEBUG)) {
                    Log.d(_TAG, entry.getKey() + " in whiteListHashMap");
                }
                return true;
            }
        }
        return false;

    }

    /**
     * Exact, case-sensitive match of the process name against the red-list resource entries.
     */
    public boolean isInRedSkipList(String sProcessName) {
        if (Log.isLoggable(_TAG, Log.DEBUG)) {
            Log.d(_TAG, "isInRedSkipList()::" + sProcessName);
        }

        for (String redListItem : redListArray) {
            if (Log.isLoggable(_TAG, Log.DEBUG)) {
                Log.d(_TAG, "redListItem=" + redListItem + ",sProcessName=" + sProcessName);
            }
            if (redListItem.equals(sProcessName)) {

                if (Log.isLoggable(_TAG, Log.DEBUG)) {
                    Log.d(_TAG, redListItem + " is in redListArray");
                }
                return true;
            }
        }
        return false;
    }

    /**
     * Writes false instead of removing the key, so the entry stays in preferences and in the
     * reloaded map. Every skip check tests the value, so false is treated as not skipped.
     */
    public synchronized void removeItemFromWhiteList(String sPackageName,
                                        String sProcessName) {
        if (Log.isLoggable(_TAG, Log.DEBUG)) {
            Log.d(_TAG,
                    "removeItemFromSkipList(String sPackageName,String sProcessName)");
        }
        String skipListItem = sPackageName + "/" + sProcessName;
        SharedPreferences skipListSharedPreferences = getSharedPreferences(
                "skip_list", Context.MODE_PRIVATE);

        skipListSharedPreferences.edit().putBoolean(skipListItem, false)
                .commit();
        whiteListHashMap.clear();
        whiteListHashMap = (HashMap<String, Boolean>) skipListSharedPreferences
                .getAll();
        if (Log.isLoggable(_TAG, Log.DEBUG)) {
            Log.d(_TAG, "skipListItem:" + skipListItem);
        }
        Set<String> keys = whiteListHashMap.keySet();
        for (String key : keys) {
            boolean value = whiteListHashMap.get(key).booleanValue();
            if (Log.isLoggable(_TAG, Log.DEBUG)) {
                Log.d(_TAG, key + "=" + value);
            }
        }

        for (AppItem appItem : getAppItemArrayList()) {
            String item = appItem.sPackageName + "/" + appItem.sProcessName;
            if (skipListItem.equals(item)) {
                appItem.bWhiteList = false;
            }

        }
    }

    /**
     * Screen on/off broadcasts reach only receivers registered at run time. This receiver forwards
     * the same intent object to the service, retargeted by class, so it reaches handleScreenOnOff
     * through onStartCommand.
     */
    public BroadcastReceiver BCRScreenOnOff = new BroadcastReceiver() {
        private static final String _TAG = "wck.BCRScreenOnOff";

        @Override
        public void onReceive(Context context, Intent intent) {

            if (intent != null) {
                String action = intent.getAction();
                if (action != null) {

                    if (action.equals(Intent.ACTION_SCREEN_ON)) {
                        if (Log.isLoggable(_TAG, Log.DEBUG)) {
                            Log.d(_TAG, "Intent.ACTION_SCREEN_ON");
                        }
                        intent.setClass(RibootService.this, RibootService.class);
                        startService(intent);
                    }
                    if (action.equals(Intent.ACTION_SCREEN_OFF)) {
                        if (Log.isLoggable(_TAG, Log.DEBUG)) {
                            Log.d(_TAG, "Intent.ACTION_SCREEN_OFF");
                        }
                        intent.setClass(RibootService.this, RibootService.class);
                        startService(intent);
                    }
                }
            }

        }
    };

    /**
     * Registered from onCreate and removed in onDestroy, so screen events are heard only while the
     * service exists.
     */
    private void registerBCR_ScreenOnOff() {
        if (Log.isLoggable(_TAG, Log.DEBUG)) {
            Log.d(_TAG, "registerActionScreenOnOffReceiver()");
        }
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(Intent.ACTION_SCREEN_ON);
        intentFilter.addAction(Intent.ACTION_SCREEN_OFF);

        registerReceiver(BCRScreenOnOff, intentFilter);
    }

    private void unregisterBCR_ScreenOnOff() {
        if (Log.isLoggable(_TAG, Log.DEBUG)) {
            Log.d(_TAG, "unregisterBCR_ScreenOnOff()");
        }
        unregisterReceiver(BCRScreenOnOff);

    }

    /**
     * For UNINSTALL_APPLICATION_ACTION, opens the system uninstall screen for the package named in
     * the URI. The user still has to confirm the removal.
     */
    public void handleUninstallApplication(Intent in_intent) {
        String action = in_intent.getAction();

        if (action.equals(Constants.UNINSTALL_APPLICATION_ACTION)) {
            if (Log.isLoggable(_TAG, Log.DEBUG)) {
                Log.d(_TAG, "uninstallApplication() executed");
            }
            Uri packageURI = Uri.parse("package:wck.tools.riboot");
            Intent uninstallIntent = new Intent(Intent.ACTION_DELETE, packageURI);
            uninstallIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(uninstallIntent);
        }
    }

    /**
     * String.compareTo compares UTF-16 code units, so the order is case-sensitive: "Zebra" sorts
     * before "apple". Every listed item has a label, because initializeDataItems fills a fallback
     * on both paths.
     */
    Comparator<AppItem> orderByLabel = new Comparator<AppItem>() {
        public int compare(AppItem s1, AppItem s2) {
            return s1.sLabel.compareTo(s2.sLabel);
        }
    };

    Comparator<AppItem> orderByPackage = new Comparator<AppItem>() {
        public int compare(AppItem s1, AppItem s2) {
            return s1.sPackageName.compareTo(s2.sPackageName);
        }
    };

    Comparator<AppItem> orderByProcess = new Comparator<AppItem>() {
        public int compare(AppItem s1, AppItem s2) {
            return s1.sProcessName.compareTo(s2.sProcessName);
        }
    };

    /**
     * Ascending by PID. The equality test gives 0, which the subtraction would give anyway.
     * orderByPIDDesc swaps the operands for the reverse order.
     */
    Comparator<AppItem> orderByPID = new Comparator<AppItem>() {
        public int compare(AppItem s1, AppItem s2) {
            return (s1.iPID == s2.iPID) ? 0 : (s1.iPID - s2.iPID);
        }
    };

    /**
     * Each Desc comparator negates its ascending counterpart. Ties still return 0, so
     * Collections.sort keeps equal items in their existing relative order.
     */
    Comparator<AppItem> orderByLabelDesc = new Comparator<AppItem>() {
        public int compare(AppItem s1, AppItem s2) {
            return -s1.sLabel.compareTo(s2.sLabel);
        }
    };

    Comparator<AppItem> orderByPackageDesc = new Comparator<AppItem>() {
        public int compare(AppItem s1, AppItem s2) {
            return -s1.sPackageName.compareTo(s2.sPackageName);
        }
    };

    Comparator<AppItem> orderByProcessDesc = new Comparator<AppItem>() {
        public int compare(AppItem s1, AppItem s2) {
            return -s1.sProcessName.compareTo(s2.sProcessName);
        }
    };

    Comparator<AppItem> orderByPIDDesc = new Comparator<AppItem>() {
        public int compare(AppItem s1, AppItem s2) {
            return (s1.iPID == s2.iPID) ? 0 : (-s1.iPID + s2.iPID);
        }
    };
}
