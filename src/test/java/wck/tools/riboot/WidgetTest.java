/*
 * Drives the home-screen widget and its configuration screen under Robolectric, checking what the
 * widget shows, which su commands a click runs and which per-id configuration rows stay stored.
 * Each test places widgets through the shadow widget manager and may seed their stored boot type.
 * It then sends the provider the broadcasts the launcher would, and settles the host before
 * asserting. The install age set on the host decides the trial state: zero days leaves everything
 * usable, while four days locks it, greying widgets and opening the configurator instead of
 * acting. Helpers read every result back from shadows and the data source.
 */
package wck.tools.riboot;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Dialog;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAppWidgetManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import wck.tools.riboot.activity.A_WidgetConfigure;
import wck.tools.riboot.component.AWP_Widget;
import wck.tools.riboot.db.WidgetConfigurationDataSource;

/** The widget configurator, with its buy-now dialog, and the widget. */
@RunWith(RobolectricTestRunner.class)
public class WidgetTest {

    /**
     * Rebuilt by setUp() before every test, so each test starts from its own application fixture.
     */
    private Host host;
    /**
     * Shadow of the widget manager from the host's application, used both to place widgets and to
     * read back the views the provider pushed for an id.
     */
    private ShadowAppWidgetManager widgets;
    /**
     * Shadow of the alarm service, used to find and fire the provider's repeating timer.
     */
    private ShadowAlarmManager alarms;

    @Before
    public void setUp() {
        host = new Host();
        // The su record starts cleared, which the exact-list assertions on suCommands() in the
        // tests depend on.
        host.clearSu();
        widgets = shadowOf(AppWidgetManager.getInstance(host.app));
        alarms = shadowOf((AlarmManager) host.app.getSystemService(Context.ALARM_SERVICE));
    }

    /** Places a widget on the home screen; with a boot type, its stored configuration too. */
    private int widget(String bootType) {
        int id = widgets.createWidget(AWP_Widget.class,
                R.layout.app_widget_provider_ex_initial_layout);
        // A null boot type leaves the id with no stored row, which is how a widget reaches the
        // configurator; a non-null one seeds the row as if configuration had already finished.
        if (bootType != null) {
            // The data source is opened for just this write and closed again; stored() does the
            // same for its read.
            WidgetConfigurationDataSource ds = new WidgetConfigurationDataSource(host.app);
            ds.open();
            ds.createWidgetConfiguration(id, bootType);
            ds.close();
        }
        return id;
    }

    /**
     * True when a configuration row exists for the id; the tests use it to show that OK stores a
     * row, cancel stores none and a delete removes only its own.
     */
    private boolean stored(int id) {
        WidgetConfigurationDataSource ds = new WidgetConfigurationDataSource(host.app);
        ds.open();
        boolean exists = ds.existsWidgetConfiguration(id);
        ds.close();
        return exists;
    }

    private void send(String action, int... ids) {
        // Addressed to the provider class so only it receives the broadcast. The first id goes in
        // the single-id extra and the whole array in the plural one, so a handler reading either
        // finds it; ids must hold at least one id or ids[0] throws.
        host.app.sendBroadcast(new Intent(action).setClass(host.app, AWP_Widget.class)
                .putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, ids[0])
                .putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, ids));
        // Settling lets the provider's work, and anything it starts, finish before the caller
        // asserts.
        host.settle();
    }

    /** The widget's two lines as the home screen shows them; greyed when disabled. */
    private String shown(int id) {
        // Alpha below 1 counts as greyed, so a full-alpha widget yields for example "Riboot
        // riboot" and a dimmed one "Riboot riboot (grey)".
        View view = widgets.getViewFor(id);
        return ((TextView) view.findViewById(R.id.text_view_widget1)).getText() + " "
                + ((TextView) view.findViewById(R.id.text_view_widget2)).getText()
                + (view.getAlpha() < 1 ? " (grey)" : "");
    }

    private void click(int id) {
        // The click fires whatever the provider attached to the image button; settle() then lets
        // the resulting broadcast or activity start play out.
        widgets.getViewFor(id).findViewById(R.id.image_button_widget).performClick();
        host.settle();
    }

    private ShadowAlarmManager.ScheduledAlarm hourlyTimer() {
        // Scans every scheduled alarm for the one whose saved intent carries the timer action, so
        // other alarms are ignored.
        for (ShadowAlarmManager.ScheduledAlarm alarm : alarms.getScheduledAlarms()) {
            if ("ACTION_WIDGET_ALARMMANAGER_TIMER".equals(
                    shadowOf(alarm.operation).getSavedIntent().getAction())) {
                // A matching alarm must also repeat hourly or the test fails here; with no match
                // the helper returns null, which shows the timer was cancelled.
                assertEquals(AlarmManager.INTERVAL_HOUR, alarm.getIntervalMs());
                return alarm;
            }
        }
        return null;
    }

    private String killedPackage() {
        // Package of the last background kill recorded by the activity manager shadow, or null if
        // none.
        return shadowOf(host.activityManager()).getBackgroundPackage();
    }

    private void assertConfigureOpened(int id) {
        // Consumes the next queued activity start and checks it opens the configurator for exactly
        // this widget id; -1 marks a missing extra.
        Intent started = shadowOf(host.app).getNextStartedActivity();
        assertEquals(A_WidgetConfigure.class.getName(), started.getComponent().getClassName());
        assertEquals(id, started.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, -1));
    }

    /** Starts the configurator and waits for its root check (su on a thread, then a broadcast). */
    private A_WidgetConfigure configure(Intent intent) throws InterruptedException {
        A_WidgetConfigure activity = Robolectric.buildActivity(A_WidgetConfigure.class, intent)
                .setup().get();
        // Polls while the status still shows the checking text: up to 100 rounds of 50 ms, about
        // five seconds, then returns anyway so a stuck check fails on the caller's assertions.
        for (int i = 0; i < 100 && activity.rootStatus.getText().toString()
                .equals(activity.getString(R.string.text_view_root_status_checking)); i++) {
            Thread.sleep(50);
            // Idling the main looper delivers the broadcast from the su thread; sleeping alone
            // would leave it queued.
            shadowOf(Looper.getMainLooper()).idle();
        }
        return activity;
    }

    private A_WidgetConfigure configure(int id) throws InterruptedException {
        // The configure action with the widget id, as the launcher sends it after a widget is
        // placed.
        return configure(new Intent(AppWidgetManager.ACTION_APPWIDGET_CONFIGURE)
                .setClass(host.app, A_WidgetConfigure.class)
                .putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id));
    }

    private String radiosEnabled(A_WidgetConfigure a) {
        // Joins the four radio buttons' enabled flags in order, e.g. "truefalsefalsefalse" when
        // only the riboot option is usable.
        return "" + a.ribootRadioButton.isEnabled() + a.warmBoot.isEnabled()
                + a.bootToRecovery.isEnabled() + a.shutDown.isEnabled();
    }

    @Test
    public void configureWithRootStoresRowAndDrawsWidget() throws Exception {
        // Zero days since install keeps the trial open, so no buy-now dialog appears.
        host.installedDaysAgo(0);
        int id = widget(null);
        A_WidgetConfigure a = configure(id);
        assertEquals("Riboot 1.0", ((TextView) a.findViewById(
                R.id.text_view_widget_configuration_title)).getText().toString());
        assertEquals(a.getString(R.string.text_view_it_appears_you_have_root_access2),
                a.rootStatus.getText().toString());
        assertEquals("truetruetruetrue", radiosEnabled(a));
        assertNull(ShadowDialog.getLatestDialog());
        // OK stays disabled until a boot type is chosen; picking warm boot enables it.
        assertFalse(a.okayButton.isEnabled());
        a.warmBoot.performClick();
        assertTrue(a.okayButton.isEnabled());
        a.okayButton.performClick();

        // A finished configuration returns RESULT_OK with the same widget id, stores its row and
        // redraws the widget with the chosen type.
        assertEquals(Activity.RESULT_OK, shadowOf(a).getResultCode());
        assertEquals(id, shadowOf(a).getResultIntent()
                .getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, -1));
        assertTrue(a.isFinishing());
        assertTrue(stored(id));
        assertEquals("Riboot warm-boot", shown(id));
        // Clicking a warm-boot widget runs exactly one su command, the plain reboot.
        click(id);
        assertEquals(Collections.singletonList("/system/bin/reboot"), host.suCommands());
    }

    @Test
    public void configureWithoutRootCancelOrWithoutId() throws Exception {
        host.installedDaysAgo(0);
        // Without root only the first radio stays enabled.
        host.root(false);
        int id = widget(null);
        A_WidgetConfigure a = configure(id);
        assertEquals(a.getString(R.string.text_view_widget_configuration_no_root_access),
                a.rootStatus.getText().toString());
        assertEquals("truefalsefalsefalse", radiosEnabled(a));
        // Cancel returns RESULT_CANCELED and stores nothing for the id.
        a.cancelButton.performClick();
        assertEquals(Activity.RESULT_CANCELED, shadowOf(a).getResultCode());
        assertTrue(a.isFinishing());
        assertFalse(stored(id));

        // An intent with no widget id makes the configurator finish straight away.
        assertTrue(configure(new Intent(host.app, A_WidgetConfigure.class)).isFinishing());
    }

    @Test
    public void lockedConfigureShowsBuyNowDialog() throws Exception {
        // Four days since install ends the trial: every radio is disabled and a buy-now dialog
        // opens over the configurator.
        host.installedDaysAgo(4);
        A_WidgetConfigure a = configure(widget(null));
        assertEquals(a.getString(R.string.demo_expired), a.rootStatus.getText().toString());
        assertEquals("falsefalsefalsefalse", radiosEnabled(a));
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());

        // Buying fails with billing unavailable; the dialog stays up and shows that response name.
        dialog.findViewById(R.id.buy_now_dialog_button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals("Status: BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE", ((TextView) dialog
                .findViewById(R.id.buy_now_dialog_status)).getText().toString());

        // Uninstall shows a toast first, then, once the host settles, starts a delete request for
        // the app's own package.
        dialog.findViewById(R.id.buy_now_dialog_uninstall_button).performClick();
        assertNotNull(ShadowToast.getLatestToast());
        host.settle();
        Intent uninstall = shadowOf(host.app).getNextStartedActivity();
        assertEquals(Intent.ACTION_DELETE, uninstall.getAction());
        assertEquals("package:wck.tools.riboot", uninstall.getDataString());

        // Backing out of the dialog also finishes the configurator.
        dialog.onBackPressed();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(a.isFinishing());
    }

    @Test
    public void widgetDrawnClickedDeletedDisabled() throws Exception {
        host.installedDaysAgo(0);
        // Two widgets with different stored types, updated by one broadcast carrying both ids; the
        // update also schedules the hourly timer.
        int riboot = widget("riboot");
        int reboot = widget("warm-boot");
        send(AppWidgetManager.ACTION_APPWIDGET_UPDATE, riboot, reboot);
        assertEquals("Riboot riboot", shown(riboot));
        assertEquals("Riboot warm-boot", shown(reboot));
        assertNotNull(hourlyTimer());

        // A riboot-type click records a background-package kill.
        click(riboot);
        assertNotNull(killedPackage());

        // Deleting one id removes only its row; disabling, which the platform sends when the last
        // widget goes, cancels the timer.
        send(AppWidgetManager.ACTION_APPWIDGET_DELETED, reboot);
        assertFalse(stored(reboot));
        assertTrue(stored(riboot));
        send(AppWidgetManager.ACTION_APPWIDGET_DISABLED, riboot);
        assertNull(hourlyTimer());
    }

    @Test
    public void bootTypesRunTheirSuCommands() throws Exception {
        host.installedDaysAgo(0);
        int[] ids = {widget("warm-boot"), widget("recovery"), widget("shut-down")};
        send(AppWidgetManager.ACTION_APPWIDGET_UPDATE, ids);
        for (int id : ids) {
            click(id);
        }
        List<String> commands = host.suCommands();
        // Sorted so the check does not depend on the order in which the three clicks' commands
        // were recorded.
        Collections.sort(commands);
        assertEquals(Arrays.asList("/system/bin/reboot", "/system/bin/reboot recovery",
                "/system/bin/shutdown"), commands);
    }

    @Test
    public void lockedWidgetsAreDisabledAndOpenConfigure() throws Exception {
        host.installedDaysAgo(0);
        int riboot = widget("riboot");
        int reboot = widget("warm-boot");
        send(AppWidgetManager.ACTION_APPWIDGET_UPDATE, riboot, reboot);
        // The trial is ended only after the widgets were drawn, so the steps below show how
        // widgets that are already placed react.
        host.installedDaysAgo(4);

        // While locked a click kills nothing, greys every widget, not just the clicked one, and
        // opens the configurator for that id.
        click(riboot);
        assertNull(killedPackage());
        assertEquals("Riboot riboot (grey)", shown(riboot));
        assertEquals("Riboot warm-boot (grey)", shown(reboot));
        assertConfigureOpened(riboot);

        // A fresh update keeps a locked widget grey and its click again opens the configurator; no
        // su command ran at all.
        send(AppWidgetManager.ACTION_APPWIDGET_UPDATE, reboot);
        assertEquals("Riboot warm-boot (grey)", shown(reboot));
        click(reboot);
        assertConfigureOpened(reboot);
        assertEquals(Collections.emptyList(), host.suCommands());
    }

    @Test
    public void serviceDisablesAndEnablesWidgets() {
        host.installedDaysAgo(0);
        int id = widget("riboot");
        send(AppWidgetManager.ACTION_APPWIDGET_UPDATE, id);
        // The service's disable action greys the widget and its enable action restores it.
        host.app.startService(new Intent("ACTION_DISABLE_WIDGETS")
                .setClass(host.app, RibootService.class));
        host.settle();
        assertEquals("Riboot riboot (grey)", shown(id));
        host.app.startService(new Intent("ACTION_ENABLE_WIDGETS")
                .setClass(host.app, RibootService.class));
        host.settle();
        assertEquals("Riboot riboot", shown(id));
    }

    @Test
    public void hourlyTimerDisablesWidgetsOnlyWhenLocked() {
        host.installedDaysAgo(0);
        int id = widget("riboot");
        send(AppWidgetManager.ACTION_APPWIDGET_UPDATE, id);
        // Firing the timer with the trial open leaves the widget as it was; after the install is
        // moved four days back, the same timer greys it. hourlyTimer() is looked up again each
        // time, so it must still repeat hourly.
        alarms.fireAlarm(hourlyTimer());
        host.settle();
        assertEquals("Riboot riboot", shown(id));

        host.installedDaysAgo(4);
        alarms.fireAlarm(hourlyTimer());
        host.settle();
        assertEquals("Riboot riboot (grey)", shown(id));
    }
}
