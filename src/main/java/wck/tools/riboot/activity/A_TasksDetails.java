/*
 * Hosts a task-details fragment and, while resumed, passes white-list check box broadcasts on to
 * RibootService. The fragment is built from the launching intent's extras only on a fresh start.
 * The receiver is registered with a permission in onResume and unregistered in onPause, so these
 * two calls must stay paired. Any configuration change delivered here finishes the activity.
 */
package wck.tools.riboot.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.os.Bundle;
import android.util.Log;

import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.actionbarsherlock.view.MenuItem;

import wck.tools.riboot.Constants;
import wck.tools.riboot.R;
import wck.tools.riboot.RibootService;
import wck.tools.riboot.fragment.F_TaskDetails;

public class A_TasksDetails extends SherlockFragmentActivity {
    //    
    // members
    //
	private static String _TAG = "wck.A_TaskDetails";
	/**
	 * Static count of live instances, raised in onCreate and lowered in onDestroy; it is used only
	 * in log messages.
	 */
	private static int objectCount = 0;

	@Override
    protected void onCreate(Bundle savedInstanceState) {
		if (Log.isLoggable(_TAG, Log.DEBUG)) Log.d(_TAG, "onCreate():" + ++objectCount);
		super.onCreate(savedInstanceState);
        setContentView(R.layout.layout_activity_tasks_details);

        // Skipped on restore because the fragment manager re-adds the saved fragment itself;
        // adding it again would stack a second copy.
        if (savedInstanceState == null) {
    		if (Log.isLoggable(_TAG, Log.DEBUG)) Log.d(_TAG, "savedInstanceState==null");
    	    F_TaskDetails taskDetails = new F_TaskDetails();
    	    Bundle b = getIntent().getExtras();
    	    taskDetails.setArguments(b);
    	    /**
    	     * Place it into the content
    	     */
    	    getSupportFragmentManager().beginTransaction().add(android.R.id.content, taskDetails).commit();
        }
        getSupportActionBar().setHomeButtonEnabled(true);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true); 
	}
	//////////
	@Override
	protected void onPause() {
		// Must match the registration in onResume, since unregistering a receiver that is not
		// registered throws.
		unregisterReceiver(onWhiteListCheckBoxClicked);
		super.onPause();
	}
	//////////
	@Override
	protected void onResume() {		
		/**
		 * register the receiver
		 */
		IntentFilter filter = new IntentFilter("ON_WHITE_LIST_CHECK_BOX_CLICKED_ACTION"); 
		// Only broadcasts from senders holding the white-list permission are delivered; the null
		// handler runs onReceive on the main thread.
		registerReceiver(onWhiteListCheckBoxClicked, filter, Constants.WHITE_LIST_PERMISSION, null);
		super.onResume();
	}
    //////////
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (Log.isLoggable(_TAG, Log.DEBUG)) Log.d(_TAG, "onOptionsItemSelected()");
		int id = item.getItemId();
		switch(id) {
			case android.R.id.home:
				finish();
				return true;
		}
		return super.onOptionsItemSelected(item);
	}
    //////////
	@Override
	protected void onDestroy() {
		if (Log.isLoggable(_TAG, Log.DEBUG)) Log.d(_TAG, "onDestroy():" + --objectCount);
		super.onDestroy();
	}
    //////////
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		/**
		 * Close the details on any configuration change
		 */
		super.onConfigurationChanged(newConfig);
		// Called only for configuration changes the activity declares as handled; other changes
		// recreate it in the usual way.
		finish();		
	}
    /**
     * Use case:
     * 	user adds a process to or removes it from the white list via the check box
     */
	public BroadcastReceiver onWhiteListCheckBoxClicked = new BroadcastReceiver() {
		private String _TAG = "wck.onWhteLstChcked";
		@Override
		public void onReceive(Context context, Intent intent) {
			if (Log.isLoggable(_TAG, Log.DEBUG)) Log.d(_TAG, "F_TaskListTasks::onWhiteListCheckBoxClicked::onReceive()");
			Bundle bundle = intent.getExtras();
			// Uses the static instance held by RibootService, and the add and remove calls below
			// depend on it being set.
			RibootService ribootService = RibootService.ribootService;
			boolean isChecked = bundle.getBoolean("isChecked");
			String packageName = bundle.getString("packageName");
			String processName = bundle.getString("processName");			

			/**
			 *	add or remove this from the white list depending on the check box
			 */
			String packageAndProcessName = new StringBuilder()
					.append(packageName)
					.append("/")
					.append(processName)
					.toString();
			// The joined string is only logged; for example, package "pkg" with process "pkg:svc"
			// logs "pkg/pkg:svc".
			if (Log.isLoggable(_TAG, Log.DEBUG)) Log.d(_TAG, packageAndProcessName);
			// The check box state chooses between add and remove, and both calls take the package
			// and process names separately.
			if (isChecked)
				ribootService.addItemToWhiteList(packageName, processName);		
			else
				ribootService.removeItemFromWhiteList(packageName, processName);
		}
    };
}
