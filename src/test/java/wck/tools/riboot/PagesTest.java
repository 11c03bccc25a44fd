/*
 * Drives the Riboot activity through its pages under Robolectric, against the device state from
 * Host. Each test adds processes or packages, binds RibootService through launch, or through start
 * and connect, and picks a tab by position: 0 is Home, 1 Tasks, 2 Services. It then clicks
 * buttons, rows and check boxes and settles. Assertions read row texts, started activities, the
 * overlay's window, preferences, su's commands and PhoneActivityManager's killed list. That list
 * and its memory map are static, so they are emptied before and after every test, along with the
 * su log.
 */
package wck.tools.riboot;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageStats;
import android.graphics.drawable.ColorDrawable;
import android.os.Debug;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import wck.tools.riboot.activity.A_TasksDetails;

/** The Home, Tasks and Services pages, the task details and the skip list. */
@RunWith(RobolectricTestRunner.class)
public class PagesTest {

    /**
     * JUnit makes a new instance for each test, so each test gets a fresh Host and device state.
     */
    private final Host host = new Host();
    private ActivityController<Riboot> controller;
    private Riboot riboot;

    @Before
    @After
    public void clearPhone() {
        // Static state outlives a test instance. Clearing at both ends keeps a failing test from
        // leaking kills or memory values into the next one.
        PhoneActivityManager.killed.clear();
        PhoneActivityManager.memory.clear();
        host.clearSu();
    }

    /** Launches Riboot unlocked with the service bound and selects the page's tab. */
    private View launch(int page) {
        start();
        return connect(page);
    }

    /** Hands on the service's answer to the bind and selects the page's tab. */
    private View connect(int page) {
        ComponentName service = new ComponentName(host.app, RibootService.class);
        for (ServiceConnection connection : shadowOf(host.app).getBoundServiceConnections()) {
            // Every recorded connection gets the same binder, the one the live RibootService
            // returns from onBind.
            connection.onServiceConnected(service, host.service().onBind(new Intent()));
        }
        return select(page);
    }

    /** Launches Riboot unlocked; the service has not yet answered the bind. */
    private void start() {
        // Zero days since install starts the trial now, so the app opens unlocked.
        host.installedDaysAgo(0);
        // The service must exist before the activity binds, so that connect() has a binder to hand
        // on.
        host.service();
        // On the phone the bind is answered through the system after the first layout has made
        // the pages; Robolectric would answer before, so the phone's answer is handed on later.
        shadowOf(host.app).declareComponentUnbindable(new ComponentName(host.app,
                RibootService.class));
        controller = Robolectric.buildActivity(Riboot.class, host.app.getPackageManager()
                .getLaunchIntentForPackage(host.app.getPackageName())).setup();
        riboot = controller.get();
    }

    private View select(int page) {
        // Selecting the tab moves the pager; settle then runs whatever the selection posted.
        riboot.getSupportActionBar().selectTab(riboot.getSupportActionBar().getTabAt(page));
        host.settle();
        // The pager's adapter tags each page fragment "android:switcher:" + pager id + ":" +
        // position, so a page is found by its position.
        return riboot.getSupportFragmentManager()
                .findFragmentByTag("android:switcher:" + R.id.pager + ":" + page).getView();
    }

    private void addProcess(String name, String label, int pid, int uid, int importance,
            int flags) {
        host.installPackage(name, label, uid, 1, "1.0", flags);
        List<ActivityManager.RunningAppProcessInfo> processes =
                host.activityManager().getRunningAppProcesses();
        // The current process list is extended and set back, so earlier processes stay.
        processes.add(Host.process(name, pid, uid, importance));
        shadowOf(host.activityManager()).setProcesses(processes);
    }

    /** Two more apps: a kill pass over checked rows sees a list of fewer than five as unbuilt. */
    private void addClockAndNotes() {
        addProcess("com.example.clock", "Clock", 1500, 10050, 400, 0);
        addProcess("com.example.notes", "Notes", 1600, 10060, 400, 0);
    }

    private static View row(View page, int position) {
        ListView list = (ListView) page.findViewById(android.R.id.list);
        // With no view to reuse, the adapter binds the row from its current item, so a later call
        // shows the item's state after a change.
        return list.getAdapter().getView(position, null, list);
    }

    private static List<String> rows(View page) {
        List<String> rows = new ArrayList<>();
        ListView list = (ListView) page.findViewById(android.R.id.list);
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            rows.add(texts(row(page, i)));
        }
        return rows;
    }

    private static void clickRow(View page, int position) {
        ListView list = (ListView) page.findViewById(android.R.id.list);
        // The row's position also serves as its id.
        list.performItemClick(row(page, position), position, position);
    }

    /** The visible non-empty texts under the view, each followed by '|'. */
    private static String texts(View view) {
        // A hidden or gone view adds nothing, and neither does anything below it.
        if (view.getVisibility() != View.VISIBLE) {
            return "";
        }
        // Empty text views add nothing, so a row reads as its non-empty texts, for example
        // "LAB:Mail|PAC/PRO: com.example.mail|PID:1200|".
        String text = view instanceof TextView && ((TextView) view).length() > 0
                ? ((TextView) view).getText() + "|" : "";
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                text += texts(((ViewGroup) view).getChildAt(i));
            }
        }
        return text;
    }

    private static void click(View page, int id) {
        page.findViewById(id).performClick();
    }

    private List<String> startedActivities() {
        List<String> started = new ArrayList<>();
        Intent intent;
        // Each call takes the most recently started activity, so inserting at the front leaves the
        // list in start order. The loop also empties the record.
        while ((intent = shadowOf(host.app).getNextStartedActivity()) != null) {
            started.add(0, intent.getComponent().getClassName());
        }
        return started;
    }

    /** Clicks the row and opens the details activity the Tasks page starts for it. */
    private View details(View tasks, int position) {
        // Emptying the record first leaves the click's activity as the next one to read.
        startedActivities();
        clickRow(tasks, position);
        host.settle();
        Intent started = shadowOf(host.app).getNextStartedActivity();
        assertEquals(A_TasksDetails.class.getName(), started.getComponent().getClassName());
        return Robolectric.buildActivity(A_TasksDetails.class, started).setup().get()
                .findViewById(android.R.id.content);
    }

    /** Whether the service's progress overlay is in a window of its own. */
    private boolean overlayShows() {
        // The service shows its overlay through the window manager, so it is looked for among the
        // windows, not among the activity's views.
        ShadowWindowManagerImpl windows = Shadow.extract(host.app.getSystemService(
                Context.WINDOW_SERVICE));
        for (View window : windows.getViews()) {
            if (window.findViewById(R.id.systemOverlayProgressDialog1) != null) {
                return true;
            }
        }
        return false;
    }

    private static String waitForRootCheck(View home) throws InterruptedException {
        TextView status = (TextView) home.findViewById(R.id.text_view_root_status);
        // Polls up to 100 times at 50 ms, about 5 s, while the status still begins with
        // "Checking". Idling the main looper lets the root check's answer reach the text view.
        for (int i = 0; i < 100 && status.getText().toString().startsWith("Checking"); i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        return status.getText().toString();
    }

    @Test
    public void homeWithRootRunsRebootPowerOffAndRecoveryAsRoot() throws Exception {
        View home = launch(0);
        // The root check answers from another thread, so its text is awaited before the buttons'
        // state is read.
        assertEquals("Root access found. All buttons are available.", waitForRootCheck(home));
        int[] buttons = {R.id.button_layout_home_reboot, R.id.button_layout_home_power_off,
                R.id.button_layout_home_boot_to_recovery};
        for (int button : buttons) {
            assertTrue(home.findViewById(button).isEnabled());
            click(home, button);
        }
        // Each button runs su from its own thread, so the log is read up to ten more times, 500 ms
        // apart, until all three commands have arrived.
        List<String> su = host.suCommands();
        for (int i = 0; i < 10 && su.size() < 3; i++) {
            su = host.suCommands();
        }
        // The threads finish in any order, so the commands are sorted before comparing.
        Collections.sort(su);
        assertEquals(Arrays.asList("/system/bin/reboot", "/system/bin/reboot recovery",
                "/system/bin/shutdown"), su);

        // The page goes while su still answers a root check: the answer must not crash.
        List<Throwable> crashes = new ArrayList<>();
        Thread.UncaughtExceptionHandler handler = Thread.getDefaultUncaughtExceptionHandler();
        // Exceptions on background threads do not fail the test by themselves, so they are
        // collected here and checked at the end.
        Thread.setDefaultUncaughtExceptionHandler((thread, e) -> crashes.add(e));
        File slow = new File(Host.SU_DIR, "slow");
        // With the slow file present, su answers late, so a root check is still running when the
        // activity is destroyed.
        Files.write(slow.toPath(), new byte[0]);
        controller.pause().resume().pause().stop().destroy();
        // 2.5 s lets the late answer arrive while the collecting handler is still in place.
        Thread.sleep(2500);
        slow.delete();
        // The handler is restored before the assertion, so a failure cannot leave it replaced for
        // later tests.
        Thread.setDefaultUncaughtExceptionHandler(handler);
        assertTrue(crashes.toString(), crashes.isEmpty());
    }

    @Test
    public void homeWithoutRootDisablesRootButtonsAndRibootKillsListedApps() throws Exception {
        // su refuses, so the Home page must report that there is no root access.
        host.root(false);
        View home = launch(0);
        assertEquals("No root access. Reboot, power off and boot to recovery need root.",
                waitForRootCheck(home));
        assertFalse(home.findViewById(R.id.button_layout_home_reboot).isEnabled());
        assertFalse(home.findViewById(R.id.button_layout_home_power_off).isEnabled());
        assertFalse(home.findViewById(R.id.button_layout_home_boot_to_recovery).isEnabled());

        // Riboot on Home works without root, by killing apps through the activity manager, and su
        // receives nothing.
        click(home, R.id.button_layout_home_riboot);
        host.settle();
        // Both names of each app; "system" is on the red list.
        assertEquals(Arrays.asList(Host.MAIL, Host.MAIL, Host.MUSIC, Host.MUSIC),
                PhoneActivityManager.killed);
        assertTrue(host.suCommands().isEmpty());
    }

    @Test
    public void tasksPageListsAppsAndKillsTheCheckedOnes() {
        // Clock and Notes bring the list to five rows. The app's own process and the home launcher
        // do not appear in it.
        addClockAndNotes();
        start();
        // Before the service has answered there is no list; the buttons leave the page alone.
        click(select(1), R.id.task_list_tasks_button_select_all);
        click(select(1), R.id.task_list_tasks_button_unselect_all);
        View tasks = connect(1);
        // The count and the rows are read only after connect, once the service has built its list.
        assertEquals("Number of Apps: 5|", texts(tasks.findViewById(
                R.id.task_list_tasks_text_view_number_of_apps)));
        assertEquals(Arrays.asList("LAB:Clock|PAC/PRO: com.example.clock|PID:1500|",
                "LAB:Mail|PAC/PRO: com.example.mail|PID:1200|",
                "LAB:Music|PAC/PRO: com.example.music|PID:1300|",
                "LAB:Notes|PAC/PRO: com.example.notes|PID:1600|",
                "LAB:system|PAC/PRO: system|PID:400|"), rows(tasks));

        click(tasks, R.id.task_list_tasks_button_select_all);
        for (int i = 0; i < 5; i++) {
            assertTrue(((CheckBox) row(tasks, i).findViewById(R.id.tasks_row_check_box)).isChecked());
        }
        click(tasks, R.id.task_list_tasks_button_unselect_all);
        assertFalse(((CheckBox) row(tasks, 1).findViewById(R.id.tasks_row_check_box)).isChecked());

        // Row 1 is Mail, and this click checks its box, so Mail is the only app killed.
        row(tasks, 1).findViewById(R.id.tasks_row_check_box).performClick();
        click(tasks, R.id.task_list_tasks_button_kill);
        // The overlay is up while the kill runs, and gone once settle has delivered the service's
        // work.
        assertTrue(overlayShows());
        host.settle();
        assertFalse(overlayShows());
        // Mail appears twice, just as the Home kill lists each app twice.
        assertEquals(Arrays.asList(Host.MAIL, Host.MAIL), PhoneActivityManager.killed);
        // The lists were rebuilt: a fresh list has no row checked.
        assertFalse(((CheckBox) row(tasks, 1).findViewById(R.id.tasks_row_check_box)).isChecked());

        // Leaving the page (a rotation, Back) keeps the service's items as they are.
        controller.pause().stop().destroy();
        List<String> packages = new ArrayList<>();
        for (AppItem item : host.service().getAppItemArrayList()) {
            packages.add(item.sPackageName);
        }
        // containsAll rather than equals, so any other items the service keeps do not matter.
        assertTrue(packages.toString(), packages.containsAll(Arrays.asList("com.example.clock",
                Host.MAIL, Host.MUSIC, "com.example.notes")));
    }

    @Test
    public void killWithJustKillOffRestartsCheckedAppsThenRiboot() {
        // The preference is committed before launch, so the kill reads it as false.
        PreferenceManager.getDefaultSharedPreferences(host.app).edit()
                .putBoolean("preference_checkbox_just_kill_apps", false).commit();
        addClockAndNotes();
        View tasks = launch(1);
        // Drains the launch's own activity, so only the kill's starts remain.
        startedActivities();
        // Row 2 is Music, in the order Clock, Mail, Music, Notes, system.
        row(tasks, 2).findViewById(R.id.tasks_row_check_box).performClick();
        click(tasks, R.id.task_list_tasks_button_kill);
        host.settle();
        // Music restarted, the launcher killed, Riboot relaunched by the service and by itself
        // on DO_RESTART_RIBOOT_NOW.
        assertEquals(Arrays.asList(Host.MUSIC + ".Main", Riboot.class.getName(),
                Riboot.class.getName()), startedActivities());
        // The checked app goes through a restart, not the kill list; only the launcher is killed.
        assertEquals(Arrays.asList(Host.LAUNCHER), PhoneActivityManager.killed);
    }

    @Test
    public void sortsByEachColumnBothWaysAndKeepsTheChoice() {
        // Package "a.zebra" runs as process "z.zebra.remote", so all four orders differ.
        addProcess("a.zebra", "Zebra", 800, 10040, 400, 0);
        // The last process is the one just added; its name is changed in the list, and the list is
        // set back.
        List<ActivityManager.RunningAppProcessInfo> processes =
                host.activityManager().getRunningAppProcesses();
        processes.get(processes.size() - 1).processName = "z.zebra.remote";
        shadowOf(host.activityManager()).setProcesses(processes);
        View tasks = launch(1);

        int[] columns = {R.id.layout_fragment_task_list_tasks_radio_button_0,
                R.id.layout_fragment_task_list_tasks_radio_button_1,
                R.id.layout_fragment_task_list_tasks_radio_button_2,
                R.id.layout_fragment_task_list_tasks_radio_button_3};
        // Expected ascending orders for the four columns. By label, uppercase sorts before
        // lowercase, so "system" is last. By package, "a.zebra" comes first. By process name,
        // "z.zebra.remote" is last. By PID the order is 400, 800, 1200, 1300.
        String[][] ascending = {{"Mail", "Music", "Zebra", "system"},
                {"Zebra", "Mail", "Music", "system"}, {"Mail", "Music", "system", "Zebra"},
                {"system", "Zebra", "Mail", "Music"}};
        for (int c = 3; c >= 0; c--) {
            // Button 5 sorts descending and button 4 ascending, as the reversal below shows.
            for (int order : new int[]{R.id.layout_fragment_task_list_tasks_radio_button_5,
                    R.id.layout_fragment_task_list_tasks_radio_button_4}) {
                click(tasks, columns[c]);
                click(tasks, order);
                host.settle();
                List<String> expected = new ArrayList<>();
                for (String label : ascending[c]) {
                    expected.add("LAB:" + label);
                }
                if (order == R.id.layout_fragment_task_list_tasks_radio_button_5) {
                    Collections.reverse(expected);
                }
                List<String> labels = new ArrayList<>();
                for (String row : rows(tasks)) {
                    // Only each row's label, up to its first '|', is compared.
                    labels.add(row.substring(0, row.indexOf('|')));
                }
                assertEquals(expected, labels);
                // The chosen column and order are saved as the radio buttons' ids, under "sortBy"
                // and "orderBy".
                assertEquals(columns[c], PreferenceManager.getDefaultSharedPreferences(host.app)
                        .getInt("sortBy", 0));
                assertEquals(order, PreferenceManager.getDefaultSharedPreferences(host.app)
                        .getInt("orderBy", 0));
            }
        }
    }

    @Test
    public void rowColoursFollowImportanceRedListPersistentAndStopped() {
        // Importance 100, 200, 300 and 400 are the platform's foreground, visible, service and
        // background levels. Each row is paired below with its background colour and with whether
        // its check box shows.
        addProcess("com.example.fg", "Fg", 1500, 10050, 100, 0);
        addProcess("com.example.vis", "Vis", 1600, 10060, 200, 0);
        // Svc gets PID 450 so that it falls under the low-PID rule; its row has no check box.
        addProcess("com.example.svc", "Svc", 450, 10070, 300, 0);
        addProcess("com.android.phone", "Phone", 1700, 1001, 400, 0);
        addProcess("com.example.pers", "Pers", 1800, 10080, 100, ApplicationInfo.FLAG_PERSISTENT);
        addProcess("com.example.stop", "Stop", 1900, 10090, 200, ApplicationInfo.FLAG_STOPPED);
        // A shared-UID process named after no package: the package with the shared user label
        // gives its label and its flags.
        host.installPackage("com.example.shared.a", "A", 10100, 1, "1.0",
                ApplicationInfo.FLAG_PERSISTENT);
        host.installPackage("com.example.shared.b", "B", 10100, 1, "1.0", 0);
        shadowOf(host.app.getPackageManager()).getInternalMutablePackageInfo(
                "com.example.shared.a").sharedUserLabel = 0x7f0a0001;
        shadowOf(host.app.getPackageManager()).addStringResource("com.example.shared.a",
                0x7f0a0001, "Shared");
        shadowOf(host.app.getPackageManager()).setPackagesForUid(10100, "com.example.shared.a",
                "com.example.shared.b");
        List<ActivityManager.RunningAppProcessInfo> processes =
                host.activityManager().getRunningAppProcesses();
        processes.add(Host.process("com.example.shared", 2000, 10100, 400));
        shadowOf(host.activityManager()).setProcesses(processes);
        View tasks = launch(1);
        List<String> rows = new ArrayList<>();
        ListView list = (ListView) tasks.findViewById(android.R.id.list);
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            View row = row(tasks, i);
            // The colour is read from the row's ColorDrawable background and written as ARGB hex.
            rows.add(((TextView) row.findViewById(R.id.tasks_row_text_view_label)).getText() + " "
                    + Integer.toHexString(((ColorDrawable) row.getBackground()).getColor())
                    + (row.findViewById(R.id.tasks_row_check_box).getVisibility() == View.VISIBLE
                    ? " box" : ""));
        }
        // Low PIDs, the red list and persistent apps are OS processes: no check box.
        assertEquals(Arrays.asList("LAB:Fg ff000067 box", "LAB:Mail ff006700 box",
                "LAB:Music ff000088 box", "LAB:Pers ff880000", "LAB:Phone ff470000",
                "LAB:Shared ff880000", "LAB:Stop ff333333 box", "LAB:Svc ff670000",
                "LAB:Vis ff0000a0 box"), rows.subList(0, 9));
    }

    @Test
    public void tappedRowOpensItsDetails() {
        View tasks = launch(1);
        // Row 0 is Mail, the first label in order.
        String details = texts(details(tasks, 0));
        // "Total:|4.5MB|" is the sum of Host's sizes, 1.5 + 2.5 + 0.5 million bytes. The version
        // values come from installPackage.
        for (String shown : new String[]{"Package Name: com.example.mail|",
                "Process Name: com.example.mail|", "Version Code: 42|", "Version Name: 4.2|",
                "Red List: false|", "Total PSS:|13.0MB|", "Total:|4.5MB|",
                "Importance: IMPORTANCE_BACKGROUND|", "Class Names: --; |"}) {
            assertTrue(details, details.contains(shown));
        }
    }

    /**
     * In landscape the Tasks page fills its own details pane instead of starting an activity,
     * which the empty list of started activities at the end confirms.
     */
    @Test
    @Config(qualifiers = "land")
    public void landscapeShowsDetailsBesideTheListWithTheirNumbers() throws Exception {
        addProcess("com.example.big", "Big", 1500, 10050, 100,
                ApplicationInfo.FLAG_SYSTEM | ApplicationInfo.FLAG_PERSISTENT
                        | ApplicationInfo.FLAG_ALLOW_BACKUP);
        // Replaces Big's default sizes: code and cache are set, and data stays at zero.
        PackageStats stats = new PackageStats("com.example.big");
        stats.codeSize = 12345678L;
        stats.cacheSize = 1999999L;
        shadowOf(host.app.getPackageManager()).addPackage(host.app.getPackageManager()
                .getPackageInfo("com.example.big", 0), stats);
        Debug.MemoryInfo memory = new Debug.MemoryInfo();
        // PSS values are kilobytes, shown as MB of 1024 KB and cut to one decimal. 5000 gives
        // 4.88, shown as 4.8. 1023 gives 0.99, shown as 0.9. Their total of 7559 gives 7.38, shown
        // as 7.3.
        memory.dalvikPss = 5000;
        memory.nativePss = 1536;
        memory.otherPss = 1023;
        PhoneActivityManager.memory.put(1500, memory);
        View tasks = launch(1);
        View pane = tasks.findViewById(R.id.frame_layout_tasks_details);
        assertEquals("Select a task to see its details.|", texts(pane));

        startedActivities();
        // Row 0 is Big, whose label sorts before Mail.
        clickRow(tasks, 0);
        host.settle();
        String details = texts(pane);
        // Package sizes use a million bytes per MB, also cut to one decimal. 12345678 shows as
        // 12.3, 1999999 as 1.9, and the 14345677 total as 14.3.
        for (String shown : new String[]{"Package Name: com.example.big|",
                "Dalvik PSS:|4.8MB|Native PSS:|1.5MB|Other PSS:|0.9MB|Total PSS:|7.3MB|",
                "Cache size:|1.9MB|Code size:|12.3MB|Data size:|0.0MB|Total:|14.3MB|",
                "Application Flags: FLAG_SYSTEM; FLAG_PERSISTENT; FLAG_ALLOW_BACKUP; |",
                "Importance: IMPORTANCE_FOREGROUND|"}) {
            assertTrue(details, details.contains(shown));
        }
        // Row 3 is system. No package of that name is installed, so its sizes show as "--".
        clickRow(tasks, 3);
        host.settle();
        assertTrue(texts(pane), texts(pane).contains("Package Name: system|"));
        assertTrue(texts(pane), texts(pane).contains(
                "Cache size:|--|Code size:|--|Data size:|--|Total:|--|"));
        assertTrue(startedActivities().isEmpty());
    }

    @Test
    public void skipListKeepsAppsFromTheKillPass() {
        // Keep is persistent, so its row has no check box and the kill pass leaves it alone.
        addProcess("com.example.keep", "Keep", 1400, 10050, 400, ApplicationInfo.FLAG_PERSISTENT);
        View tasks = launch(1);
        // Row 1 is Mail, in the order Keep, Mail, Music, system.
        CheckBox skip = (CheckBox) details(tasks, 1).findViewById(
                R.id.check_box_package_labels_white_list);
        // The list and the details take the check box's broadcast only from holders of the app's
        // own signature permission.
        List<String> permissions = new ArrayList<>();
        for (ShadowApplication.Wrapper receiver : shadowOf(host.app).getRegisteredReceivers()) {
            if (receiver.intentFilter.hasAction("ON_WHITE_LIST_CHECK_BOX_CLICKED_ACTION")) {
                permissions.add(receiver.broadcastPermission);
            }
        }
        assertEquals(Arrays.asList(Constants.WHITE_LIST_PERMISSION,
                Constants.WHITE_LIST_PERMISSION), permissions);
        assertFalse(skip.isChecked());
        assertTrue(skip.isEnabled());
        // Skip-list entries are keyed as package + "/" + process name.
        String key = Host.MAIL + "/" + Host.MAIL;
        SharedPreferences skipList = host.app.getSharedPreferences("skip_list",
                Context.MODE_PRIVATE);
        // Each click flips the stored value, and the third one leaves Mail on the skip list for
        // the kill below.
        skip.performClick();
        host.settle();
        assertEquals(Collections.singletonMap(key, true), skipList.getAll());
        skip.performClick();
        host.settle();
        assertEquals(Collections.singletonMap(key, false), skipList.getAll());
        skip.performClick();
        host.settle();

        // Row 3 is system, which is on the red list; its box shows checked and cannot be changed.
        CheckBox redList = (CheckBox) details(tasks, 3).findViewById(
                R.id.check_box_package_labels_white_list);
        assertTrue(redList.isChecked());
        assertFalse(redList.isEnabled());

        click(select(0), R.id.button_layout_home_riboot);
        host.settle();
        // Mail is skipped, Keep is persistent and system is red-listed, so only Music is killed,
        // listed twice.
        assertEquals(Arrays.asList(Host.MUSIC, Host.MUSIC), PhoneActivityManager.killed);
    }

    @Test
    public void servicesPageListsRunningServicesAndRefreshes() {
        View services = launch(2);
        // A services row shows the service's class name.
        assertEquals(Arrays.asList(Host.MUSIC_SERVICE + "|"), rows(services));

        ActivityManager.RunningServiceInfo sync = new ActivityManager.RunningServiceInfo();
        sync.service = new ComponentName(Host.MAIL, Host.MAIL + ".SyncService");
        sync.pid = 1200;
        sync.uid = 10020;
        sync.started = true;
        List<ActivityManager.RunningServiceInfo> running =
                host.activityManager().getRunningServices(100);
        running.add(sync);
        shadowOf(host.activityManager()).setServices(running);
        // Pressing kill with no row checked is what brings the new service onto the Services page
        // when the page is shown again.
        click(select(1), R.id.task_list_tasks_button_kill);
        services = select(2);
        assertEquals(Arrays.asList(Host.MUSIC_SERVICE + "|", Host.MAIL + ".SyncService|"),
                rows(services));
    }
}
