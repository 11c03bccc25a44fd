/*
 * Checks under Robolectric that widget configurations stay in the SQLite data source across a
 * close and a reopen. A widget id configured twice is replaced, and rows can be deleted one at a
 * time or all at once. It also checks that the vertical seek bar turns a drag on a laid-out bar
 * into progress and listener calls, and that the progress overlay inflates with its default text.
 */
package wck.tools.riboot;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.widget.SeekBar;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import wck.tools.riboot.component.SystemOverlayProgressDialog;
import wck.tools.riboot.component.VerticalSeekBar;
import wck.tools.riboot.db.WidgetConfigurationDataSource;

/** Widget data in SQLite and the custom controls. */
@RunWith(RobolectricTestRunner.class)
public class DataAndControlsTest {

    final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void widgetConfigurationsAreStoredReplacedAndDeleted() {
        WidgetConfigurationDataSource ds = new WidgetConfigurationDataSource(app);
        ds.open();
        // createWidgetConfiguration returns the stored row, whose toString is the widget id, a
        // space and the name.
        assertEquals("7 riboot", ds.createWidgetConfiguration(7, "riboot").toString());
        ds.createWidgetConfiguration(9, "recovery");
        ds.createWidgetConfiguration(11, "shut-down");
        // the same widget configured again
        assertEquals("7 warm-boot", ds.createWidgetConfiguration(7, "warm-boot").toString());
        ds.close();

        // A second data source on the same database shows that the rows were written out, not just
        // held by the first object.
        ds = new WidgetConfigurationDataSource(app);
        ds.open();
        // Widget 7 appears once, with its newer name, and the rows come back in widget id order.
        assertEquals("[7 warm-boot, 9 recovery, 11 shut-down]",
                ds.getAllWidgetConfigurations().toString());
        assertEquals("9 recovery", ds.getWidgetConfigurationFromId(9).toString());
        assertTrue(ds.existsWidgetConfiguration(9));
        assertFalse(ds.existsWidgetConfiguration(8));
        // An unknown id gives null rather than throwing.
        assertNull(ds.getWidgetConfigurationFromId(8));

        ds.deleteWidgetConfiguration(9);
        assertFalse(ds.existsWidgetConfiguration(9));
        assertEquals("[7 warm-boot, 11 shut-down]", ds.getAllWidgetConfigurations().toString());
        ds.deleteAllWidgetConfigurations();
        assertEquals("[]", ds.getAllWidgetConfigurations().toString());
        ds.close();
    }

    @Test
    public void verticalDragSetsProgressAndOverlayShowsItsText() {
        VerticalSeekBar bar = new VerticalSeekBar(app);
        bar.setMax(100);
        // The bar needs a size before touches can map to progress: 40 wide and 200 tall.
        bar.layout(0, 0, 40, 200);
        final List<String> heard = new ArrayList<>();
        bar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                heard.add(progress + " " + fromUser);
            }

            public void onStartTrackingTouch(SeekBar seekBar) {
                heard.add("start");
            }

            public void onStopTrackingTouch(SeekBar seekBar) {
                heard.add("stop");
            }
        });
        bar.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 20, 150, 0));
        // Progress counts up from the bottom edge. y = 50 lies 150 pixels up a 200-pixel bar,
        // three quarters of the way, so with max 100 the expected progress is 75.
        bar.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_MOVE, 20, 50, 0));
        bar.dispatchTouchEvent(MotionEvent.obtain(0, 20, MotionEvent.ACTION_UP, 20, 50, 0));
        assertEquals(75, bar.getProgress());
        // The down at y = 150 adds no value of its own. The listener hears start, then the move's
        // value flagged as a user change, then stop.
        assertEquals("[start, 75 true, stop]", heard.toString());

        SystemOverlayProgressDialog overlay = (SystemOverlayProgressDialog) LayoutInflater
                .from(app).inflate(R.layout.layout_position_progress_overlay, null, false)
                .findViewById(R.id.systemOverlayProgressDialog1);
        // The overlay shows its layout's default message before any message is set.
        assertEquals("Working…", overlay.getMessageTextView().getText().toString());
    }
}
