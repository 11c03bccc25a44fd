/*
 * Launches Riboot the way a launcher tap would and prints a text picture of what it shows. A Host
 * is made and given an install age from the riboot.installedDaysAgo system property, and its
 * service is started before the activity is built from the package's launch intent. After
 * awaitBroadcast for ROOT_ACCESS_CHECK, it prints the title, the tab labels, the current pager
 * page, the latest dialog if it is still showing, and every activity started so far.
 */
package wck.tools.riboot;

import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/**
 * The start: plays the phone's part (see Host), launches Riboot through its launcher intent and
 * prints what the screen shows. Run by the README's start command, not by the test suite.
 */
@RunWith(RobolectricTestRunner.class)
public class RibootStart {

    @Test
    public void start() throws InterruptedException {
        Host host = new Host();
        // Integer.getInteger reads a JVM system property, so -Driboot.installedDaysAgo=4 sets the
        // age; an unset or non-numeric property gives 0.
        host.installedDaysAgo(Integer.getInteger("riboot.installedDaysAgo", 0));
        host.service();
        Intent launch = host.app.getPackageManager().getLaunchIntentForPackage(
                host.app.getPackageName());
        Riboot riboot = Robolectric.buildActivity(Riboot.class, launch).setup().get();
        host.awaitBroadcast("ROOT_ACCESS_CHECK");

        System.out.println("== " + riboot.getTitle());
        StringBuilder tabs = new StringBuilder("tabs:");
        for (int i = 0; i < riboot.getSupportActionBar().getTabCount(); i++) {
            tabs.append(' ').append(riboot.getSupportActionBar().getTabAt(i).getText());
        }
        System.out.println(tabs);
        ViewPager pager = (ViewPager) riboot.findViewById(R.id.pager);
        System.out.println("page " + pager.getCurrentItem() + ":");
        print(pager.getChildAt(pager.getCurrentItem()), "  ");
        // getLatestDialog can return a dialog that was already dismissed, so only one still
        // showing is printed.
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing()) {
            System.out.println("dialog:");
            print(dialog.getWindow().getDecorView(), "  ");
        }
        Intent started;
        // getNextStartedActivity removes each intent from the queue and returns null once it is
        // empty, so this loop prints every started activity in start order.
        while ((started = shadowOf(host.app).getNextStartedActivity()) != null) {
            System.out.println("started activity: " + started);
        }
    }

    /**
     * Prints visible views only, one per line at the same indent; recursion does not deepen it, so
     * the output is flat. A hidden group returns before its children, so its whole subtree is
     * skipped.
     */
    static void print(View view, String indent) {
        if (view == null || view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView) {
            // A CompoundButton prints its checked state, another clickable TextView prints
            // "button: ", and plain text gets no prefix; a checked box reading Boot prints "  [x]
            // Boot".
            String kind = view instanceof CompoundButton ? "[" + (((CompoundButton) view)
                    .isChecked() ? "x" : " ") + "] " : view.isClickable() ? "button: " : "";
            String text = ((TextView) view).getText().toString();
            if (text.length() > 0) {
                System.out.println(indent + kind + text + (view.isEnabled() ? "" : " (disabled)"));
            }
        } else if (view.getContentDescription() != null && view.isClickable()) {
            System.out.println(indent + "button: " + view.getContentDescription()
                    + (view.isEnabled() ? "" : " (disabled)"));
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                print(group.getChildAt(i), indent);
            }
        }
    }
}
