/*
 * Drives the Riboot activity in Robolectric against a Host that supplies the application, the
 * service and the install age. Each test goes through launch, which sets the age, gets the
 * service, builds Riboot from the package's launch intent and calls host.settle. The tests then
 * read the action bar, the pager, the dialogs and the application's started-activity and broadcast
 * queues. In these tests an age of 4 days means the trial is over and 0 means it is still running.
 * Owned purchases are kept in IabHelper's static test state, so they are cleared after each test.
 */
package wck.tools.riboot;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

import com.android.vending.billing.util.IabHelper;
import com.google.android.gms.plus.PlusOneButton;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import wck.tools.riboot.activity.A_About;
import wck.tools.riboot.activity.A_Dialogs;
import wck.tools.riboot.activity.A_Preferences;
import wck.tools.riboot.activity.A_WidgetConfigure;
import wck.tools.riboot.component.AWP_Widget;
import wck.tools.riboot.fragment.F_Home;

/** Riboot launched through its launcher intent, its menu and +1 button, and the trial lock rule. */
@RunWith(RobolectricTestRunner.class)
public class RibootTest {

    /**
     * JUnit makes a new RibootTest for each test method, so each test gets its own Host.
     */
    private final Host host = new Host();
    /**
     * Set by launch and holds the latest launch, so the first test can recreate that activity.
     */
    private ActivityController<Riboot> controller;

    @After
    public void forgetPurchases() {
        // Without this, products marked owned in the lock test would stay owned and unlock the
        // checks in later tests.
        IabHelper.clearOwnedForTest();
    }

    /**
     * The age is set first so every check run while the service and activity are created reads the
     * chosen value.
     */
    private Riboot launch(int installedDaysAgo) {
        host.installedDaysAgo(installedDaysAgo);
        host.service();
        Intent launch = host.app.getPackageManager().getLaunchIntentForPackage(
                host.app.getPackageName());
        controller = Robolectric.buildActivity(Riboot.class, launch).setup();
        host.settle();
        return controller.get();
    }

    private static Dialog shownDialog() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        // A dismissed dialog counts as no dialog, so assertNull means nothing is on screen.
        return dialog != null && dialog.isShowing() ? dialog : null;
    }

    private static String text(Dialog dialog, int id) {
        // An id missing from the dialog throws NullPointerException, and an id that is not a
        // TextView throws ClassCastException.
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }

    @Test
    public void launchShowsTabsHomePageListsAndWrongApiNotice() throws Exception {
        // a new process: the once-per-process flag of the service's error dialog starts cleared
        java.lang.reflect.Field shown = RibootService.class.getDeclaredField("errorDialogShown");
        // getDeclaredField plus setAccessible lets the write pass Java access checks; set(null,
        // ...) only works because the field is static.
        shown.setAccessible(true);
        shown.set(null, false);
        Riboot riboot = launch(0);
        // The root-status text asserted below is read only after this broadcast.
        host.awaitBroadcast("ROOT_ACCESS_CHECK");

        assertEquals(3, riboot.getSupportActionBar().getTabCount());
        assertEquals("HOME", riboot.getSupportActionBar().getTabAt(0).getText());
        assertEquals("TASKS", riboot.getSupportActionBar().getTabAt(1).getText());
        assertEquals("SERVICES", riboot.getSupportActionBar().getTabAt(2).getText());
        ViewPager pager = (ViewPager) riboot.findViewById(R.id.pager);
        assertEquals(0, pager.getCurrentItem());
        // Index 0 is the first fragment added, which is the home page at pager position 0.
        assertTrue(riboot.getSupportFragmentManager().getFragments().get(0) instanceof F_Home);
        assertTrue(((TextView) pager.getChildAt(0).findViewById(R.id.text_view_root_status))
                .getText().toString().startsWith("Root access found"));

        // the bound service built the lists and told the pages
        assertTrue(host.service().getAppItemArrayList().size() > 0);
        // Host's MUSIC_SERVICE must be the first entry of the service list the service built.
        assertEquals(Host.MUSIC_SERVICE, host.service().getServiceItemArrayList().get(0)
                .sClassName);
        boolean recreated = false;
        // The |= keeps a match from any position, so one ON_DATA_ITEMS_RECREATED_ACTION anywhere
        // among all broadcasts is enough.
        for (Intent sent : shadowOf(host.app).getBroadcastIntents()) {
            recreated |= "ON_DATA_ITEMS_RECREATED_ACTION".equals(sent.getAction());
        }
        assertTrue(recreated);

        // billing answered unpaid; in the trial no buy-now dialog
        assertFalse(PreferenceManager.getDefaultSharedPreferences(riboot)
                .contains(Constants.IAB_ALREADY_PURCHASED_TASK_MANAGER));
        assertNull(shownDialog());

        // The +1 button lives in the action bar's custom view, not in the content view, so it is
        // looked up there.
        View plusOne = riboot.getSupportActionBar().getCustomView()
                .findViewById(R.id.plus_one_medium_button);
        assertEquals(View.VISIBLE, plusOne.getVisibility());
        assertEquals("+1", ((TextView) plusOne).getText().toString());
        assertNotNull(riboot.findViewById(R.id.adView));

        // No queue was cleared since launch, so A_Dialogs must be the first activity started; the
        // default of -1 makes a missing extra fail instead of matching 2.
        Intent notice = shadowOf(host.app).getNextStartedActivity();
        assertEquals(A_Dialogs.class.getName(), notice.getComponent().getClassName());
        assertEquals(2, notice.getIntExtra("DIALOG_TYPE_EXTRA", -1));

        // Each rotation's Riboot lets go of the service: only the newest stays bound.
        controller.recreate();
        // After two recreations exactly one connection is left, so both earlier instances unbound.
        controller.recreate();
        assertEquals(1, shadowOf(host.app).getBoundServiceConnections().size());
    }

    @Test
    public void trialOverShowsBuyNowOnHomeAndTasksWithBuyUninstallAndBack() throws Exception {
        // With an age of 4, the buy-now dialog is already showing on the home page once launch
        // returns.
        Riboot riboot = launch(4);
        Dialog home = shownDialog();
        assertNotNull(home);
        assertEquals("The trial period has ended.", text(home, R.id.buy_now_dialog_status));

        riboot.getSupportActionBar().setSelectedNavigationItem(1);
        Dialog tasks = shownDialog();
        // Selecting the TASKS tab must create a new dialog, not leave the home one up.
        assertNotSame(home, tasks);

        // Buy: the stand-in answers unpaid and the re-shown dialog says so
        tasks.findViewById(R.id.buy_now_dialog_button).performClick();
        // Runs the billing work posted by the click before the re-shown dialog is read.
        shadowOf(Looper.getMainLooper()).idle();
        Dialog status = shownDialog();
        assertNotSame(tasks, status);
        assertEquals("Status: BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE",
                text(status, R.id.buy_now_dialog_status));

        // Uninstall: toast, then the service opens the system uninstall screen for the package
        shadowOf(host.app).clearNextStartedActivities();
        status.findViewById(R.id.buy_now_dialog_uninstall_button).performClick();
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("UNINSTALLING"));
        // The toast appears at once, but the uninstall screen is started only after the service
        // handles the request, hence settle.
        host.settle();
        Intent uninstall = shadowOf(host.app).getNextStartedActivity();
        assertEquals(Intent.ACTION_DELETE, uninstall.getAction());
        assertEquals("package:wck.tools.riboot", uninstall.getDataString());

        // Back on the buy-now dialog must finish Riboot; the looper is idled so the posted finish
        // runs first.
        status.onBackPressed();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(riboot.isFinishing());
    }

    @Test
    public void menuOpensPreferencesAndAbout() {
        Riboot riboot = launch(0);
        RoboMenu menu = new RoboMenu(riboot);
        // onCreatePanelMenu inflates the options menu into the RoboMenu, so findItem can find the
        // two items below.
        riboot.onCreatePanelMenu(Window.FEATURE_OPTIONS_PANEL, menu);
        // Drops activities started during launch, such as the A_Dialogs notice, so the next reads
        // come from the menu.
        shadowOf(host.app).clearNextStartedActivities();

        riboot.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL,
                menu.findItem(R.id.menu_item_preferences));
        // Read from the activity's shadow because these intents are started by Riboot itself.
        assertEquals(A_Preferences.class.getName(),
                shadowOf(riboot).getNextStartedActivity().getComponent().getClassName());
        riboot.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, menu.findItem(R.id.menu_item_about));
        assertEquals(A_About.class.getName(),
                shadowOf(riboot).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void plusOneConnectsAndThanksWhenTheScreenReturnsOk() {
        Riboot riboot = launch(0);
        PlusOneButton plusOne = (PlusOneButton) riboot.getSupportActionBar().getCustomView()
                .findViewById(R.id.plus_one_medium_button);
        shadowOf(host.app).clearNextStartedActivities();

        // not connected: connect through the sign-in stand-in, which fails without resolution
        plusOne.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // A non-null result records the failed connection, and with no resolution no activity is
        // started.
        assertNotNull(riboot.googlePlusConnectionResult);
        assertNull(shadowOf(host.app).getNextStartedActivity());

        // Acts as the +1 screen returning RESULT_OK with no data.
        riboot.onActivityResult(Riboot.PLUS_ONE_BUTTON_START_ACTIVITY, Activity.RESULT_OK, null);
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog thanks = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(thanks.isShowing());
        assertEquals("Thanks for the +1!", shadowOf(thanks).getMessage().toString());
        // The default true makes an absent key fail, so the preference must be stored as false.
        assertFalse(PreferenceManager.getDefaultSharedPreferences(riboot)
                .getBoolean("preference_checkbox_visual_google_plus_one_button", true));
        assertEquals(View.GONE, plusOne.getVisibility());
    }

    /**
     * The lock (trial over, online, not bought) in every check: Riboot, the service's three, the
     * preferences, the widget configurator and the widget; each condition alone lifts it.
     */
    @Test
    public void trialLockNeedsExpiredOnlineAndNotBoughtInEveryCheck() {
        Riboot riboot = launch(4);
        Intent configure = new Intent().putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, 7);
        A_Preferences preferences = Robolectric.buildActivity(A_Preferences.class).setup().get();
        A_WidgetConfigure configurator = Robolectric.buildActivity(A_WidgetConfigure.class,
                configure).setup().get();
        // The widget is built directly and given an intent, so shouldDisableWidgets can be asked
        // on it later.
        AWP_Widget widget = new AWP_Widget();
        widget.onReceive(host.app, new Intent("NONE"));
        RibootService service = host.service();

        // Each row is {expired, online}, with nothing bought: {true,true} locks, while
        // {false,true} (age 0) and {true,false} (offline) each unlock.
        boolean[][] states = {{true, true}, {false, true}, {true, false}};
        for (boolean[] state : states) {
            host.installedDaysAgo(state[0] ? 4 : 0);
            host.online(state[1]);
            boolean locked = state[0] && state[1];
            // The same instances are asked after each host change, so every check must read the
            // current age and network state, not values cached at creation.
            assertEquals(locked, riboot.shouldLockTaskManager());
            assertEquals(locked, service.isTaskManagerExpired());
            assertEquals(locked, service.isPreferencesExpired());
            assertEquals(locked, service.isWidgetsExpired());
            assertEquals(locked, preferences.shouldLockPreferences());
            assertEquals(locked, configurator.shouldLockWidgetConfigurator());
            assertEquals(locked, widget.shouldDisableWidgets());
        }

        // bought: each screen's own billing query finds its product owned and stores it
        host.online(true);
        host.installedDaysAgo(4);
        // Expired and online as in the locked row, but with all three products owned.
        IabHelper.markOwnedForTest(Constants.IAB_PRODUCT_SKU_FOR_TASK_MANAGER);
        IabHelper.markOwnedForTest(Constants.IAB_PRODUCT_SKU_FOR_PREFERENCES);
        IabHelper.markOwnedForTest(Constants.IAB_PRODUCT_SKU_FOR_WIDGETS);
        // Riboot, the preferences screen and the configurator are built again so their billing
        // queries run; idle lets those callbacks store the purchases.
        riboot = launch(4);
        preferences = Robolectric.buildActivity(A_Preferences.class).setup().get();
        configurator = Robolectric.buildActivity(A_WidgetConfigure.class, configure).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(riboot.shouldLockTaskManager());
        // The service and widget were not rebuilt yet now report unlocked, so they read the stored
        // purchases when asked.
        assertFalse(service.isTaskManagerExpired());
        assertFalse(service.isPreferencesExpired());
        assertFalse(service.isWidgetsExpired());
        assertFalse(preferences.shouldLockPreferences());
        assertFalse(configurator.shouldLockWidgetConfigurator());
        assertFalse(widget.shouldDisableWidgets());
    }
}
