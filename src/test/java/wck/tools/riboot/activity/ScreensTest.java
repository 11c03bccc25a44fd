/*
 * Checks the preference screen, the About screen and the error-dialog activity under Robolectric,
 * reading results from views, default shared preferences, started intents and dialog shadows.
 * Preferences are tested with the trial open and with it ended; in the ended case the trigger
 * boxes are disabled and a buy-now dialog shows until the billing helper reports the product as
 * owned. Helpers turn the preference list into text rows and click preferences by key through the
 * list. The error dialogs are chosen by an integer extra, and their OK button passes the uninstall
 * to the service.
 */
package wck.tools.riboot.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.Shader;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.preference.CheckBoxPreference;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.android.vending.billing.util.IabHelper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import wck.tools.riboot.Constants;
import wck.tools.riboot.Host;
import wck.tools.riboot.R;
import wck.tools.riboot.Riboot;
import wck.tools.riboot.component.ListViewEx;
import wck.tools.riboot.component.ScrollViewEx;

/** Preferences with their trial lock, About and the error dialogs. */
@RunWith(RobolectricTestRunner.class)
public class ScreensTest {

    /**
     * Keys in the order their boxes appear in the list; tests index them, so 0 is after boot, 2
     * screen off, 3 just kill apps and 6 the +1 button.
     */
    static final String[] KEYS = {"preference_checkbox_riboot_upon_boot",
            "preference_checkbox_riboot_upon_wake", "preference_checkbox_riboot_upon_sleep",
            "preference_checkbox_just_kill_apps", "preference_checkbox_visual_show_overlay",
            "preference_checkbox_visual_slow_progress",
            "preference_checkbox_visual_google_plus_one_button"};

    @After
    public void forgetPurchases() {
        // The billing helper keeps owned products in a static set, so a purchase marked in one
        // test would otherwise unlock the next.
        IabHelper.clearOwnedForTest();
    }

    static void idle() {
        // Runs what is queued on the main looper, such as billing callbacks, which the helper
        // posts instead of calling directly.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The check boxes as the list shows them. */
    static String rows(A_Preferences prefs) {
        StringBuilder rows = new StringBuilder();
        // Walks the list adapter, so only rows the list shows count; items other than check boxes
        // are skipped.
        ListAdapter adapter = prefs.getListView().getAdapter();
        for (int i = 0; i < adapter.getCount(); i++) {
            if (adapter.getItem(i) instanceof CheckBoxPreference) {
                CheckBoxPreference box = (CheckBoxPreference) adapter.getItem(i);
                // Each box becomes one line: a checked, enabled box titled "Just kill apps" gives
                // "[x] Just kill apps", and a disabled box adds " (disabled)".
                rows.append(box.isChecked() ? "[x] " : "[ ] ").append(box.getTitle())
                        .append(box.isEnabled() ? "" : " (disabled)").append('\n');
            }
        }
        return rows.toString();
    }

    static void click(A_Preferences prefs, String key) {
        ListView list = prefs.getListView();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // Matches by identity against the preference found by key and clicks through the list
            // with a freshly built row view; a key not in the list clicks nothing.
            if (list.getAdapter().getItem(i) == prefs.findPreference(key)) {
                list.performItemClick(list.getAdapter().getView(i, null, list), i, i);
            }
        }
    }

    @Test
    public void preferencesStoreTheBoxesAndThePlusOneBoxHidesTheButton() {
        Host host = new Host();
        host.installedDaysAgo(0);
        host.service();
        // Launches the main activity through the package's launch intent, to check that its +1
        // button follows the preference.
        ActivityController<Riboot> main = Robolectric.buildActivity(Riboot.class, host.app
                .getPackageManager().getLaunchIntentForPackage(host.app.getPackageName())).setup();
        host.settle();
        View plusOne = main.get().getSupportActionBar().getCustomView()
                .findViewById(R.id.plus_one_medium_button);
        assertEquals(View.VISIBLE, plusOne.getVisibility());
        // The main screen is paused while preferences are open, and the +1 button is expected to
        // be gone only after resume().
        main.pause();

        A_Preferences prefs = Robolectric.buildActivity(A_Preferences.class,
                new Intent(host.app, A_Preferences.class)).setup().get();
        idle();
        // Defaults on first open: the three triggers and slow progress unchecked, the other three
        // checked, and no buy-now dialog while the trial is open.
        assertEquals("[ ] Riboot after boot\n[ ] Riboot when the screen turns on\n"
                + "[ ] Riboot when the screen turns off\n[x] Just kill apps\n"
                + "[x] Show progress overlay\n[ ] Slow progress\n[x] Show the +1 button\n",
                rows(prefs));
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog == null || !dialog.isShowing());
        assertEquals(Color.rgb(0, 203, 203), ((ListViewEx) prefs.getListView()).getSolidColor());

        SharedPreferences stored = PreferenceManager.getDefaultSharedPreferences(host.app);
        // Clicking every key once flips each box, and both the list and the stored values reflect
        // it.
        for (String key : KEYS) {
            click(prefs, key);
        }
        assertEquals("[x] Riboot after boot\n[x] Riboot when the screen turns on\n"
                + "[x] Riboot when the screen turns off\n[ ] Just kill apps\n"
                + "[ ] Show progress overlay\n[x] Slow progress\n[ ] Show the +1 button\n",
                rows(prefs));
        // Each read uses a default opposite to the expected value, so a missing key fails as well.
        assertTrue(stored.getBoolean(KEYS[0], false) && stored.getBoolean(KEYS[2], false)
                && !stored.getBoolean(KEYS[3], true) && !stored.getBoolean(KEYS[6], true));

        // The home button finishes the screen.
        shadowOf(prefs).clickMenuItem(android.R.id.home);
        assertTrue(prefs.isFinishing());
        main.resume();
        assertEquals(View.GONE, plusOne.getVisibility());
    }

    @Test
    public void lockedPreferencesShowBuyNowAndABuyUnlocksThem() {
        Host host = new Host();
        // Ended trial, with all three trigger keys already stored as true.
        host.installedDaysAgo(4);
        PreferenceManager.getDefaultSharedPreferences(host.app).edit()
                .putBoolean(KEYS[0], true).putBoolean(KEYS[1], true).putBoolean(KEYS[2], true)
                .commit();
        ActivityController<A_Preferences> controller = Robolectric.buildActivity(
                A_Preferences.class, new Intent(host.app, A_Preferences.class)).setup();
        idle();
        A_Preferences prefs = controller.get();
        // Despite the stored true values, the three trigger boxes show unchecked and disabled; the
        // rest stay usable.
        assertTrue(rows(prefs).startsWith("[ ] Riboot after boot (disabled)\n"
                + "[ ] Riboot when the screen turns on (disabled)\n"
                + "[ ] Riboot when the screen turns off (disabled)\n[x] Just kill apps\n"));
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        TextView status = (TextView) dialog.findViewById(R.id.buy_now_dialog_status);
        // The status line shows the trial message first and the billing response name after a
        // failed buy, while the dialog stays open.
        assertEquals("The trial period has ended.", status.getText().toString());

        dialog.findViewById(R.id.buy_now_dialog_button).performClick();
        idle();
        assertEquals("Status: BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE",
                status.getText().toString());
        assertTrue(dialog.isShowing());

        dialog.findViewById(R.id.buy_now_dialog_uninstall_button).performClick();
        // Uninstall shows a toast and, after settling, requests deletion of the app's own package.
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("UNINSTALLING"));
        host.settle();
        Intent uninstall = shadowOf(host.app).getNextStartedActivity();
        assertEquals(Intent.ACTION_DELETE, uninstall.getAction());
        assertEquals("package:wck.tools.riboot", uninstall.getDataString());

        // bought in the store: the purchase flow answers "already owned"
        IabHelper.markOwnedForTest(Constants.IAB_PRODUCT_SKU_FOR_PREFERENCES);
        // With the product marked owned, the purchase flow answers with the already-owned code,
        // which closes the dialog.
        dialog.findViewById(R.id.buy_now_dialog_button).performClick();
        idle();
        assertFalse(dialog.isShowing());
        // After a pause and resume the first box is enabled again, still unchecked, and no dialog
        // reappears.
        controller.pause().resume();
        assertTrue(rows(prefs).startsWith("[ ] Riboot after boot\n"));
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void aboutShowsTitleLinksAndATiledBackground() {
        // Built without an intent, since the About screen reads no extras here.
        A_About about = Robolectric.buildActivity(A_About.class).setup().get();
        TextView title = (TextView) about.findViewById(R.id.text_view_program_title);
        assertEquals("Riboot 1.0", title.getText().toString());
        // The title's typeface must come from the font asset, checked by the path the typeface
        // shadow records.
        assertEquals("fonts/amadeus.ttf",
                shadowOf(title.getTypeface()).getFontDescription().getFamilyName());
        // getUrls()[0] throws if the text view holds no link span, so plain text fails the test.
        assertEquals("http://www.example.com", ((TextView) about.findViewById(
                R.id.text_view_planetblender_http)).getUrls()[0].getURL());
        assertEquals("mailto:someone@example.com", ((TextView) about.findViewById(
                R.id.text_view_mailto)).getUrls()[0].getURL());

        ScrollViewEx scroll = (ScrollViewEx) about.findViewById(R.id.activity_about_scroll_view_ex);
        assertEquals(0xFF33B5E5, scroll.getSolidColor());
        BitmapDrawable background = (BitmapDrawable) scroll.getBackground();
        // The background must tile in both directions.
        assertEquals(Shader.TileMode.REPEAT, background.getTileModeX());
        assertEquals(Shader.TileMode.REPEAT, background.getTileModeY());
        // Any of the nine background drawables is accepted, so the test holds whichever one the
        // screen picks.
        List<Integer> nine = Arrays.asList(R.drawable.about_background_clothify,
                R.drawable.about_background_cubist, R.drawable.about_background_felt_tip_marker,
                R.drawable.about_background_flowerbed, R.drawable.about_background_glass_tile,
                R.drawable.about_background_mosiac, R.drawable.about_background_pixilized,
                R.drawable.about_background_ringworks, R.drawable.about_background_smash);
        assertTrue(nine.contains(shadowOf(background.getBitmap()).getCreatedFromResId()));

        shadowOf(about).clickMenuItem(android.R.id.home);
        assertTrue(about.isFinishing());
    }

    static A_Dialogs dialogs(Host host, Integer type) {
        // The intent carries the new-task flag; a null type leaves the extra out, which the last
        // test uses.
        Intent intent = new Intent(host.app, A_Dialogs.class).setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        if (type != null) {
            intent.putExtra("DIALOG_TYPE_EXTRA", type);
        }
        return Robolectric.buildActivity(A_Dialogs.class, intent).setup().get();
    }

    @Test
    public void wrongApiDialogOkAsksTheServiceToUninstall() {
        Host host = new Host();
        // Type 2 is the unsupported-version dialog.
        A_Dialogs activity = dialogs(host, 2);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Unsupported Android version", shadowOf(dialog).getTitle().toString());
        assertEquals("Riboot works on Android 4.1 to 4.4 only. Press OK to uninstall Riboot.",
                shadowOf(dialog).getMessage().toString());

        // Pressing the neutral button finishes the activity and starts the service twice.
        dialog.getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
        idle();
        assertTrue(activity.isFinishing());
        List<String> requests = new ArrayList<>();
        for (Intent started : shadowOf(host.app).getAllStartedServices()) {
            requests.add(started.getAction() + " " + started.getComponent().getShortClassName());
        }
        // Compared in order, so cancelling pending intents and timers must be requested before the
        // uninstall.
        assertEquals(Arrays.asList(
                Constants.ACTION_CANCEL_ALL_PENDING_INTENTS_AND_TIMERS + " .RibootService",
                Constants.UNINSTALL_APPLICATION_ACTION + " .RibootService"), requests);
        host.settle();
        // Once the host settles, the uninstall request has become a delete intent for the app's
        // own package.
        Intent uninstall = shadowOf(host.app).getNextStartedActivity();
        assertEquals(Intent.ACTION_DELETE, uninstall.getAction());
        assertEquals("package:wck.tools.riboot", uninstall.getDataString());
    }

    @Test
    public void otherDialogTypesAndNoType() {
        Host host = new Host();
        // Type 0 gives the administrator error and type 1 the unexpected error.
        dialogs(host, 0);
        assertEquals("Administrator error",
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
        dialogs(host, 1);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Unexpected error", shadowOf(dialog).getTitle().toString());
        assertEquals("Riboot ran into an error it cannot recover from. Press OK to uninstall "
                + "Riboot.", shadowOf(dialog).getMessage().toString());

        // Resetting first gives the null check meaning: without a type the activity finishes and
        // shows no dialog.
        ShadowAlertDialog.reset();
        assertTrue(dialogs(host, null).isFinishing());
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
    }
}
