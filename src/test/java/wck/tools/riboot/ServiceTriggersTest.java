/*
 * Checks which triggers make RibootService run a kill pass, send a notice, or do nothing, and how
 * its persist alarm is scheduled and cancelled. Boot completed, screen on, screen off and a widget
 * message each run a kill pass within the trial once the three riboot-upon preferences are on. At
 * an age of 4 the same triggers post notifications that open A_Preferences instead, and with the
 * preferences off they do neither. setUp gets the service before each test, so its receivers are
 * registered and its alarm is already scheduled. A kill pass is detected through the activity
 * manager's shadow recording a background package.
 */
package wck.tools.riboot;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.preference.PreferenceManager;

import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;

import wck.tools.riboot.activity.A_Preferences;
import wck.tools.riboot.component.AWP_Widget;
import wck.tools.riboot.component.BCR_BootCompleted;
import wck.tools.riboot.component.BCR_ScreenOnOff;
import wck.tools.riboot.component.MessagesFromAWPWidgetReceiver;

/** RibootService's triggers, requests and persist alarm. */
@RunWith(RobolectricTestRunner.class)
public class ServiceTriggersTest {

    private Host host;
    private ShadowAlarmManager alarms;

    @Before
    public void setUp() {
        host = new Host();
        alarms = shadowOf((AlarmManager) host.app.getSystemService(Context.ALARM_SERVICE));
        // Creating the service here is what schedules the alarm the alarm tests read.
        host.service();
    }

    private void ribootUpon(boolean on) {
        // All three triggers are switched together, so one call turns on or off every path in
        // bootScreenOnScreenOff.
        PreferenceManager.getDefaultSharedPreferences(host.app).edit()
                .putBoolean("preference_checkbox_riboot_upon_boot", on)
                .putBoolean("preference_checkbox_riboot_upon_wake", on)
                .putBoolean("preference_checkbox_riboot_upon_sleep", on).commit();
    }

    /** Boot completed, screen on (to the service's own receiver) and screen off, as sent. */
    private void bootScreenOnScreenOff() {
        new BCR_BootCompleted().onReceive(host.app, new Intent(Intent.ACTION_BOOT_COMPLETED));
        // sendBroadcast reaches only registered receivers, so this works because setUp already
        // created the service.
        host.app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_ON));
        new BCR_ScreenOnOff().onReceive(host.app, new Intent(Intent.ACTION_SCREEN_OFF));
        host.settle();
    }

    private String killedPackage() {
        // getBackgroundPackage returns the last package passed to killBackgroundProcesses, or null
        // if there was none, so non-null means a kill pass ran.
        return shadowOf(host.activityManager()).getBackgroundPackage();
    }

    private List<Notification> notifications() {
        return shadowOf((NotificationManager) host.app.getSystemService(
                Context.NOTIFICATION_SERVICE)).getAllNotifications();
    }

    @Test
    public void bootCompletedRunsKillPass() {
        host.installedDaysAgo(0);
        ribootUpon(true);
        new BCR_BootCompleted().onReceive(host.app, new Intent(Intent.ACTION_BOOT_COMPLETED));
        host.settle();
        assertNotNull(killedPackage());
    }

    @Test
    public void screenOnReachesServiceReceiverAndRunsKillPass() {
        host.installedDaysAgo(0);
        ribootUpon(true);
        host.app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_ON));
        host.settle();
        assertNotNull(killedPackage());
    }

    @Test
    public void screenOffRunsKillPass() {
        host.installedDaysAgo(0);
        ribootUpon(true);
        new BCR_ScreenOnOff().onReceive(host.app, new Intent(Intent.ACTION_SCREEN_OFF));
        host.settle();
        assertNotNull(killedPackage());
    }

    @Test
    public void widgetMessageReceiverRunsKillPass() {
        host.installedDaysAgo(0);
        // No riboot-upon preference is set here, so the widget message path runs a kill pass
        // without them.
        new MessagesFromAWPWidgetReceiver().onReceive(host.app,
                new Intent("AWP_WIDGET_MESSAGE_KILL_RESTART_EVERYTHING"));
        host.settle();
        assertNotNull(killedPackage());
    }

    @Test
    public void lockedTriggersNotifyInsteadOfKilling() {
        host.installedDaysAgo(4);
        ribootUpon(true);
        bootScreenOnScreenOff();
        assertNull(killedPackage());
        List<Notification> shown = notifications();
        // One notification per trigger, three in all, each opening A_Preferences.
        assertEquals(3, shown.size());
        for (Notification notification : shown) {
            assertEquals(A_Preferences.class.getName(), shadowOf(notification.contentIntent)
                    .getSavedIntent().getComponent().getClassName());
        }
    }

    @Test
    public void triggersWithPrefsOffDoNothing() {
        host.installedDaysAgo(0);
        ribootUpon(false);
        bootScreenOnScreenOff();
        assertNull(killedPackage());
        host.installedDaysAgo(4);
        // At an age of 4 the preferences being off still mean no notification, so they are checked
        // before the lock.
        bootScreenOnScreenOff();
        assertEquals(0, notifications().size());
    }

    @Test
    public void persistAlarmStartsServiceAndIsCancelledOnDestroy() {
        // peekNextScheduledAlarm returns the earliest alarm; its interval must be 300000 ms, which
        // is five minutes.
        ShadowAlarmManager.ScheduledAlarm persist = alarms.peekNextScheduledAlarm();
        assertEquals(300000L, persist.getIntervalMs());
        Intent fired = shadowOf(persist.operation).getSavedIntent();
        assertEquals(RibootService.class.getName(), fired.getComponent().getClassName());
        // The alarm's own intent gives START_STICKY, while a null intent, as on a restart, gives
        // START_REDELIVER_INTENT.
        assertEquals(Service.START_STICKY, host.service().onStartCommand(fired, 0, 1));
        assertEquals(Service.START_REDELIVER_INTENT, host.service().onStartCommand(null, 0, 2));

        host.serviceController.destroy();
        // Destroying the service must cancel its persist alarm, leaving none scheduled.
        assertTrue(alarms.getScheduledAlarms().isEmpty());
    }

    @Test
    public void cancelRequestCancelsPersistAndWidgetTimers() {
        shadowOf(AppWidgetManager.getInstance(host.app)).createWidget(AWP_Widget.class,
                R.layout.app_widget_provider_ex_initial_layout);
        // Adding a widget schedules its timer next to the persist alarm, making two.
        assertEquals(2, alarms.getScheduledAlarms().size());
        // An explicit class sends the cancel action to RibootService itself; settle lets it run
        // before both alarms are checked gone.
        host.app.startService(new Intent(Constants.ACTION_CANCEL_ALL_PENDING_INTENTS_AND_TIMERS)
                .setClass(host.app, RibootService.class));
        host.settle();
        assertTrue(alarms.getScheduledAlarms().isEmpty());
    }
}
