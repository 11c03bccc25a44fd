/*
 * A list fragment that shows the running app and process items held by the activity's Riboot
 * service, and lets the user tick rows, select or clear all, and request kills. Sort and order
 * choices are radio groups whose checked ids are saved in the default shared preferences before
 * the service is asked to re-sort. Broadcasts drive the screen: recreated data rebuilds the
 * adapter, completed stats open the details view, and white-list checkbox clicks update the
 * service. In landscape the details go in a child fragment; otherwise a separate activity is
 * started. Receivers and listeners are attached in onResume and detached in onPause, so those two
 * calls must stay paired.
 */
package wck.tools.riboot.fragment;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockFragment;
import com.actionbarsherlock.app.SherlockListFragment;

import java.util.ArrayList;

import wck.tools.riboot.AppItem;
import wck.tools.riboot.Constants;
import wck.tools.riboot.R;
import wck.tools.riboot.Riboot;
import wck.tools.riboot.RibootService;
import wck.tools.riboot.activity.A_TasksDetails;
import wck.tools.riboot.component.ListViewEx;

/**
 * List fragment that pairs a CustomArrayAdapter over a snapshot array of AppItem with the service
 * that owns the live list.
 */
public class F_TaskListTasks extends SherlockListFragment
{
	/**
	 * Log.isLoggable throws IllegalArgumentException for tags longer than 23 characters on older
	 * Android releases, so this tag and the inner classes' tags must stay within that length.
	 */
	private String _TAG = "wck.F_TaskListTasks";

	/**
	 * Root layout, first inflated in onCreate and then replaced by the one from onCreateView;
	 * onResume and onPause find the buttons and radio groups through it.
	 */
	View view = null;

	TextView textViewNumberOfApps = null;

	/**
	 * Null until refreshAppList first runs with a non-empty service list, and null again after
	 * onDestroy; the select, unselect and kill handlers check for null before using it.
	 */
	CustomArrayAdapter customArrayAdapter = null;

	/**
	 * Static, so all instances share it; onCreate sets it from the current orientation, and it
	 * decides between the in-place details fragment and the details activity.
	 */
	static boolean dualPane = false;

	/**
	 * The increment in onCreate and the decrement in onDestroy sit inside the log calls, so the
	 * count only changes while debug logging is enabled for the tag.
	 */
	private static int objectCount = 0;

	/**
	 * One handler for the three buttons, dispatched by view id; ids that do not match fall through
	 * to the default case.
	 */
	public View.OnClickListener buttonClickListener = new View.OnClickListener()
	{
		@Override
		public void onClick(View v)
		{
			if (Log.isLoggable(_TAG, Log.DEBUG)) Log.d(_TAG, "onClick()");

			switch (v.getId())
			{
			case R.id.task_list_tasks_button_select_all:

				if (Log.isLoggable(_TAG, Log.DEBUG)) Log.d(_TAG, "task_list_tasks_button_select_all");

				onSelectAllPressed();

				break;

			case R.id.task_list_tasks_button_unselect_all:

				if (Log.isLoggable(_TAG, Log.DEBUG)) Log.d(_TAG, "task_list_tasks_button_unselect_all");

				onUnselectAllPressed();

				break;

			case R.id.task_list_tasks_button_kill:

				if (Log.isLoggable(_TAG, Log.DEBUG)) Log.d(_TAG, "task_list_tasks_button_kill");

				onKillPressed();

				break;

			default:
				break;
			}
		}
	};

	/**
	 * Saves the newly checked button's resource id under "sortBy"; commit() writes synchronously,
	 * so the value is stored before the service re-sort is requested.
	 */
	public RadioGroup.OnCheckedChangeListener sortByRadioGroupListener = new RadioGroup.OnCheckedChangeListener()
	{
		@Override
		public void onCheckedChanged(RadioGroup group, int checkedId)
		{
			if (Log.isLoggable(_TAG, Log.DEBUG)) Log.d(_TAG, "sortByRadioGroupListener::onCheckedChanged() checkedId " + checkedId);

			SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(F_TaskListTasks.this.getSherlockActivity());

			prefs.edit().putInt("sortBy", checkedId).commit();

			if (Log.isLoggable(_TAG, Log.DEBUG)) Log.d(_TAG, "sortBy " + checkedId);

			// PERFORM SORT

			((Riboot) getSherlockActivity()).ribootService.sortAppItemArrayList();
		}
	};

	/**
	 * Same as the sort listener, but stores the id under "orderBy" before asking the service to
	 * re-sort.
	 */
	public RadioGroup.OnCheckedChangeListener orderByRadioGroupListener = new RadioGroup.OnCheckedChangeListener()
	{
		@Override
		public void onCheckedChanged(RadioGroup group, int checkedId)
		{
			if (Log.isLoggable(_TAG, Log.DEBUG)) Log.d(_TAG, "orderByRadioGroupListener::onCheckedChanged() checkedId " + checkedId);

			SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(F_TaskListTasks.this.getSherlockActivity());

			prefs.edit().putInt("orderBy", checkedId).commit();

			if (Log.isLoggable(_TAG, Log.DEBUG)) Log.d(_TAG, "orderBy " + checkedId);

			// PERFORM SORT

			((Riboot) getSherlockActivity()).ribootService.sortAppItemArrayList();
		}
	};

	/**
	 * Handles row taps: it restores the previous row's plain background, records the new row as
	 * selected, applies its highlight drawable, and asks the service for the item's bundle.
	 */
	public AdapterView.OnItemClickListener customArrayAdapterOnItemClickListener = new AdapterView.OnItemClickListener()
	{
		private String _TAG = "wck.cstAryAdpOnClkLstr";

		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id)
		{
			if (Log.isLoggable(_TAG, Log.DEBUG)) Log.d(_TAG, "onItemClick()");

			// getView tags each row with its holder, whose index is the position it was last bound
			// to.
			ViewHolder viewHolder = (ViewHolder) view.getTag();

			int oldViewHolderIndex = customArrayAdapter.getOldSelectedViewHolderIndex();

			if (Log.isLoggable(_TAG, Log.DEBUG)) Log.d(_TAG, "oldViewHolderIndex " + oldViewHolderIndex + " viewHolder.index " + viewHolder.index);

			// In landscape, tapping the already-selected row (for example row 3 when index 3 is
			// stored) returns at once; in portrait the same tap goes on, so the details can be
			// opened again.
			if (oldViewHolderIndex == viewHolder.index && dualPane == true)
			{
				if (Log.isLoggable(_TAG, Log.DEBUG)) Log.d(_TAG, "customArrayAdapterOnItemClickListener:returning");

				// THIS WILL OCCUR WHEN IN LANDSCAPE.
				// List item is already selected

				return;
			}

			// IF THIS ROW IS DIFFERENT IS BEING CLICK ON
			// WE MUST
			// 1. CLEAR THE LAST SELECTED ROWS BACKGROUND
			// 2. SAVE THE VIEWHOLDER FOR THE CURRENT ROW
			//

			ViewHolder oldViewHolder = customArrayAdapter.getOldSelectedViewHolder();

			// Null on the first tap and after a kill. The holder's view may have been recycled,
			// but backgroundColor is rewritten on every bind, so the restored color matches
			// whatever item that view now shows.
			if (oldViewHolder != null) oldViewHolder.view.setBackgroundColor(oldViewHolder.backgroundColor);

			// SET THE NEW ROW

			customArrayAdapter.setOldSelectedViewHolderIndex(viewHolder.index);

			customArrayAdapter.setOldSelectedViewHolder(viewHolder);

			customArrayAdapter.setSelectedRowHighlightColor(viewHolder);

			// Indexes the adapter's snapshot array, so the item is the one from the last refresh,
			// not necessarily the service's current list.
			AppItem appItem = customArrayAdapter.getData()[viewHolder.index];

			((Riboot) getSherlockActivity()).ribootService.getAppItemAsBundle(appItem);

			if (Log.isLoggable(_TAG, Log.DEBUG)) Log.d(_TAG, "viewHolder.index " + viewHolder.index + " appItem.iIndex " + appItem.iIndex);

			// Rebinding calls setSelectedRowHighlightColor in getView, which matches on index, so
			// the highlight follows the position rather than a recycled view.
			customArrayAdapter.notifyDataSetChanged();
		}
	};

	/**
	 * Rebuilds the adapter each time the service announces recreated items; it is registered only
	 * between onResume and onPause.
	 */
	public BroadcastReceiver onDataItemsRecreatedReceiver = new BroadcastReceiver()
	{
		private String _TAG = "wck.OnDtaItmsRcrtdRcvr";

		@Override
		public void onReceive(Context context, Intent intent)
		{
			if (Log.isLoggable(_TAG, Log.DEBUG)) Log.d(_TAG, "F_TaskListTasks:onDataItemsRecreatedReceiver::onReceive()");

			refreshAppList();
		}
	};

	/**
	 * Expects a "bundle" extra holding "rowIndex"; getInt gives 0 when the key is absent.
	 */
	public BroadcastReceiver onGetStatsCompletedBroadcastReceiver = new BroadcastReceiver()
	{
		private String _TAG = "wck.OnGtStsCmpltdBCR";

		@Override
		public void onReceive(Context context, Intent intent)
		{
			if (Log.isLoggable(_TAG, Log.DEBUG)) Log.d(_TAG, "F_TaskListTasks::onGetStatsCompletedBroadcastReceiver::onReceive()");

			Bundle bundle = intent.getBundleExtra("bundle");

			int rowIndex = bundle.getInt("rowIndex");

			if (Log.isLoggable(_TAG, Log.DEBUG)) Log.d(_TAG, "broadcast receiver ongetstatscompleted rowIndex " + rowIndex);

			if (dualPane)
			{
				if (Log.isLoggable(_TAG, Log.DEBUG)) Log.d(_TAG, "replaceTaskDetailsFragment dualPane==true");

				replaceTaskDetailsFragment(rowIndex, bundle);
			}
			else
			{
				// A details fragment can be left in the child manager from an earlier landscape
				// session; removing it keeps stale details out of the container before the
				// activity opens.
				SherlockFragment fragment = (SherlockFragment) getChildFragmentManager().findFragmentById(R.id.frame_layout_tasks_details);

				if (fragment != null) getChildFragmentManager().beginTransaction().remove(fragment).commit();

				startTaskDetailsActivity(rowIndex, bundle);

				if (Log.isLoggable(_TAG, Log.DEBUG)) Log.d(_TAG, "replaceTaskDetailsFragment dualPane==false");
			}
		}
	};

	/**
	 * Registered with Constants.WHITE_LIST_PERMISSION, so only senders holding that permission
	 * reach it. A missing "isChecked" reads as false and leads to removal.
	 */
	public BroadcastReceiver onWhiteListCheckBoxClicked = new BroadcastReceiver()
	{
		private String _TAG = "wck.onWhteLstChcked";

		@Override
		public void onReceive(Context context, Intent intent)
		{
			if (Log.isLoggable(_TAG, Log.DEBUG)) Log.d(_TAG, "F_TaskListTasks::onWhiteListCheckBoxClicked::onReceive()");

			Bundle bundle = intent.getExtras();

			// Uses the service's static instance, not the activity's ribootService field used
			// elsewhere in this fragment.
			RibootService ribootService = RibootService.ribootService;

			boolean bChecked = bundle.getBoolean("isChecked");

			String sPackageName = bundle.getString("packageName");
			String sProcessName = bundle.getString("processName");

			String sMessage = sPackageName + "/" + sProcessName;

			if (Log.isLoggable(_TAG, Log.DEBUG)) Log.d(_TAG, sMessage);

			if (bChecked)
			{
				ribootService.addItemToWhiteList(sPackageName, sProcessName);
			}
			else
			{
				ribootService.removeItemFromWhiteList(sPackageName, sProcessName);
			}

			// Redraws rows so any white-list state shown in them is refreshed.
			customArrayAdapter.notifyDataSetChanged();
		}
	};

	/**
	 * Runs finalizers and requests garbage collection; the runtime treats these as hints, so no
	 * memory is guaranteed to be reclaimed.
	 */
	private void freeMemory()
	{
		if (Log.isLoggable(_TAG, Log.DEBUG)) Log.d(_TAG, "freeMemory()");

		System.runFinalization();
		Runtime.getRuntime().gc();
		System.gc();
	}

	/**
	 * The listener is set here because getListView needs the content view, which onCreateView has
	 * already built by the time this runs.
	 */
	@Override
	public void onActivityCreated(Bundle savedInstanceState)
	{
		super.onActivityCreated(savedInstanceState);

		getListView().setOnItemClickListener(customArrayAdapterOnItemClickListener);
	}

	/**
	 * Landscape installs an empty details fragment with rowIndex -1, meaning no selection;
	 * portrait removes any details fragment left from an earlier landscape session.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		if (Log.isLoggable(_TAG, Log.DEBUG)) Log.d(_TAG, "onCreate():" + ++objectCount);

		view = LayoutInflater.from(getSherlockActivity()).inflate(R.layout.layout_fragment_task_list_tasks, null);

		textViewNumberOfApps = (TextView) view.findViewById(R.id.task_list_tasks_text_view_number_of_apps);

		dualPane = getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;

		if (dualPane)
		{
			if (Log.isLoggable(_TAG, Log.DEBUG)) Log.d(_TAG, "dualPane==true");

			replaceTaskDetailsFragment(-1, new Bundle());
		}
		else
		{
			if (Log.isLoggable(_TAG, Log.DEBUG)) Log.d(_TAG, "dualPane==false");

			SherlockFragment fragment = (SherlockFragment) getChildFragmentManager().findFragmentById(R.id.frame_layout_tasks_details);

			if (fragment != null) getChildFragmentManager().beginTransaction().remove(fragment).commit();
		}

		super.onCreate(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		if (Log.isLoggable(_TAG, Log.DEBUG)) Log.d(_TAG, "onCreateView()");

		// The layout must hold a list with android.R.id.list, since the list fragment binds its
		// adapter and getListView to that id.
		view = inflater.inflate(R.layout.layout_fragment_task_list_tasks, container, false);

		textViewNumberOfApps = (TextView) view.findViewById(R.id.task_list_tasks_text_view_number_of_apps);

		ListViewEx listViewEx = (ListViewEx) view.findViewById(android.R.id.list);

		listViewEx.setSolidColor(0xff8ff2ff);

		listViewEx.setVerticalFadingEdgeEnabled(true);
		listViewEx.setScrollbarFadingEnabled(false);
		listViewEx.setVerticalScrollBarEnabled(false);
		listViewEx.setScrollBarStyle(View.SCROLLBARS_OUTSIDE_INSET);

		return view;
	}

	@Override
	public void onDestroy()
	{
		super.onDestroy();

		if (Log.isLoggable(_TAG, Log.DEBUG)) Log.d(_TAG, "onDestroy():" + --objectCount);

		// The cleared array is the copy made in refreshAppList, so the service's own list and its
		// AppItem objects are left in place.
		if (customArrayAdapter != null)
		{
			// FREE THE APPITEMS LIST
			customArrayAdapter.clearAppItems();
			customArrayAdapter = null;
		}

		setListAdapter(null);

		freeMemory();
	}

	/**
	 * Clears the selection so the next row tap is not swallowed, then hands off to the service's
	 * kill overlay.
	 */
	public void onKillPressed()
	{
		if (Log.isLoggable(_TAG, Log.DEBUG)) Log.d(_TAG, "onKillPressed()");

		if (dualPane)
		{
			// WE MUST SET THE F_TaskDetails WITH AN EMPTY BUNDLE so as to
			// show to the user that no items are selected.

			replaceTaskDetailsFragment(-1, new Bundle());
		}

		boolean bNull = customArrayAdapter == null;

		if (Log.isLoggable(_TAG, Log.DEBUG)) Log.d(_TAG, "customArrayAdapter is null " + bNull);

		// SO THE USER CAN RE-CLICK ON THE ROW WITHOUT CAUSING TROUBLE
		if (!bNull)
		{
			// Example: row 2 selected in landscape, kill pressed, then row 2 tapped: the stored
			// index is -1, not 2, so the tap is handled.
			customArrayAdapter.setOldSelectedViewHolderIndex(-1);
			customArrayAdapter.setOldSelectedViewHolder(null);
		}

		((Riboot) getSherlockActivity()).ribootService.showProcessKillsOverlay();
	}

	/**
	 * Reverses onResume. unregisterReceiver throws IllegalArgumentException for a receiver that is
	 * not registered, so these calls rely on the registrations in onResume.
	 */
	@Override
	public void onPause()
	{
		if (Log.isLoggable(_TAG, Log.DEBUG)) Log.d(_TAG, "onPause()");

		super.onPause();

		getSherlockActivity().unregisterReceiver(onDataItemsRecreatedReceiver);
		getSherlockActivity().unregisterReceiver(onGetStatsCompletedBroadcastReceiver);
		getSherlockActivity().unregisterReceiver(onWhiteListCheckBoxClicked);

		Button buttonSelectAll = (Button) view.findViewById(R.id.task_list_tasks_button_select_all);
		Button buttonUnselectAll = (Button) view.findViewById(R.id.task_list_tasks_button_unselect_all);
		Button buttonKill = (Button) view.findViewById(R.id.task_list_tasks_button_kill);

		buttonSelectAll.setOnClickListener(null);
		buttonUnselectAll.setOnClickListener(null);
		buttonKill.setOnClickListener(null);

		RadioGroup sortByRadioGroup = (RadioGroup) view.findViewById(R.id.layout_fragment_task_list_tasks_radio_group_1);
		RadioGroup orderByRadioGroup = (RadioGroup) view.findViewById(R.id.layout_fragment_task_list_tasks_radio_group_2);

		// Listeners are detached before the current selections are read and saved.
		sortByRadioGroup.setOnCheckedChangeListener(null);
		orderByRadioGroup.setOnCheckedChangeListener(null);

		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(F_TaskListTasks.this.getSherlockActivity());

		// getCheckedRadioButtonId returns -1 when nothing is checked, and that -1 is what gets
		// stored.
		int checkedId = sortByRadioGroup.getCheckedRadioButtonId();

		prefs.edit().putInt("sortBy", checkedId).commit();

		checkedId = orderByRadioGroup.getCheckedRadioButtonId();

		prefs.edit().putInt("orderBy", checkedId).commit();

		if (Log.isLoggable(_TAG, Log.DEBUG)) Log.d(_TAG, "end onPause()");
	}

	/**
	 * Registers the three receivers for their action strings, rewires the buttons, and restores
	 * saved radio selections, defaulting to radio_button_0 and radio_button_4 when none are
	 * stored.
	 */
	@Override
	public void onResume()
	{
		if (Log.isLoggable(_TAG, Log.DEBUG)) Log.d(_TAG, "onResume()");

		super.onResume();

		IntentFilter onDataItemsRecreatedFilter = new IntentFilter("ON_DATA_ITEMS_RECREATED_ACTION");
		getSherlockActivity().registerReceiver(onDataItemsRecreatedReceiver, onDataItemsRecreatedFilter);

		IntentFilter onGetStatsCompletedFilter = new IntentFilter("GET_STATS_COMPLETED");
		getSherlockActivity().registerReceiver(onGetStatsCompletedBroadcastReceiver, onGetStatsCompletedFilter);

		IntentFilter onWhiteListCheckBoxClicked = new IntentFilter("ON_WHITE_LIST_CHECK_BOX_CLICKED_ACTION");
		getSherlockActivity().registerReceiver(this.onWhiteListCheckBoxClicked, onWhiteListCheckBoxClicked,
				Constants.WHITE_LIST_PERMISSION, null);

		Button buttonSelectAll = (Button) view.findViewById(R.id.task_list_tasks_button_select_all);
		Button buttonUnselectAll = (Button) view.findViewById(R.id.task_list_tasks_button_unselect_all);
		Button buttonKill = (Button) view.findViewById(R.id.task_list_tasks_button_kill);

		RadioGroup sortByRadioGroup = (RadioGroup) view.findViewById(R.id.layout_fragment_task_list_tasks_radio_group_1);
		RadioGroup orderByRadioGroup = (RadioGroup) view.findViewById(R.id.layout_fragment_task_list_tasks_radio_group_2);

		buttonSelectAll.setOnClickListener(buttonClickListener);
		buttonUnselectAll.setOnClickListener(buttonClickListener);
		buttonKill.setOnClickListener(buttonClickListener);

		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(F_TaskListTasks.this.getSherlockActivity());

		int iSortBy = prefs.getInt("sortBy", R.id.layout_fragment_task_list_tasks_radio_button_0);
		int iOrderBy = prefs.getInt("orderBy", R.id.layout_fragment_task_list_tasks_radio_button_4);

		if (Log.isLoggable(_TAG, Log.DEBUG)) Log.d(_TAG, "iSortBy " + iSortBy + ", iOrderBy " + iOrderBy);

		// The selections are restored before the listeners are attached, so restoring does not
		// write preferences again or trigger a re-sort. A stored -1 clears the group.
		sortByRadioGroup.check(iSortBy);
		orderByRadioGroup.check(iOrderBy);

		sortByRadioGroup.setOnCheckedChangeListener(sortByRadioGroupListener);
		orderByRadioGroup.setOnCheckedChangeListener(orderByRadioGroupListener);

		if (Log.isLoggable(_TAG, Log.DEBUG)) Log.d(_TAG, "end onResume()");
	}

	/**
	 * Marks every item in the snapshot array as checked and redraws; does nothing before the first
	 * refresh.
	 */
	public void onSelectAllPressed()
	{
		if (Log.isLoggable(_TAG, Log.DEBUG)) Log.d(_TAG, "onSelectAllPressed()");

		if (customArrayAdapter == null) return;

		AppItem[] appItems = customArrayAdapter.getData();
		int iLength = appItems.length;

		for (int i = 0; i < iLength; i++)
			appItems[i].bChecked = true;

		customArrayAdapter.notifyDataSetChanged();
	}

	public void onUnselectAllPressed()
	{
		if (Log.isLoggable(_TAG, Log.DEBUG)) Log.d(_TAG, "onUnselectAllPressed()");

		if (customArrayAdapter == null) return;

		for (AppItem appItem : customArrayAdapter.getData())
			appItem.bChecked = false;

		customArrayAdapter.notifyDataSetChanged();
	}

	/**
	 * Snapshots the service's list into a fresh array and builds a new adapter over it, which also
	 * resets the row selection to none.
	 */
	public void refreshAppList()
	{
		if (Log.isLoggable(_TAG, Log.DEBUG)) Log.d(_TAG, "refreshAppList()");

		// An empty list returns early, leaving any previous adapter and count text on screen.
		if (((Riboot) getSherlockActivity()).ribootService.getAppItemArrayList().size() == 0)
		{
			if (Log.isLoggable(_TAG, Log.DEBUG)) Log.d(_TAG, "f_taskListTasks:: data items is null, returning.");

			return;
		}

		ArrayList<AppItem> storeApplicationItems = ((Riboot) getSherlockActivity()).ribootService.getAppItemArrayList();

		AppItem[] applicationItems = new AppItem[0];

		// ArrayList.toArray allocates a new array when the given one is too small, so with a
		// zero-length argument the adapter always gets its own copy.
		applicationItems = storeApplicationItems.toArray(applicationItems);

		customArrayAdapter = new CustomArrayAdapter(getSherlockActivity(), R.layout.layout_tasks_row, applicationItems);

		setListAdapter(customArrayAdapter);

		customArrayAdapter.notifyDataSetChanged();

		int arrayLength = customArrayAdapter.getCount();

		// Example: 12 items shows "Number of Apps: 12".
		textViewNumberOfApps.setText("Number of Apps: " + arrayLength);
	}

	/**
	 * Puts rowIndex into the caller's bundle, which is changed in place, and swaps a new
	 * F_TaskDetails carrying it into the details container; -1 is passed for the empty state.
	 */
	public void replaceTaskDetailsFragment(int rowIndex, Bundle bundle)
	{
		if (Log.isLoggable(_TAG, Log.DEBUG)) Log.d(_TAG, "replaceTaskDetailsFragment()");

		// ADD THE ROW INDEX
		bundle.putInt("rowIndex", rowIndex);

		F_TaskDetails tasksDetailsFrgmnt = F_TaskDetails.newInstance(bundle);

		// ADD THIS FRAGMENTS BUNDLE TO THE RECIEVING FRAGMENT
		tasksDetailsFrgmnt.setArguments(bundle);

		getChildFragmentManager().beginTransaction().replace(R.id.frame_layout_tasks_details, tasksDetailsFrgmnt).commit();
	}

	/**
	 * Removes any in-place details fragment, then starts A_TasksDetails with "index" plus every
	 * entry of the bundle copied as top-level extras, rowIndex included.
	 */
	public void startTaskDetailsActivity(int rowIndex, Bundle bundle)
	{
		if (Log.isLoggable(_TAG, Log.DEBUG)) Log.d(_TAG, "startTaskDetailsActivity()");

		SherlockFragment fragment = (SherlockFragment) getChildFragmentManager().findFragmentById(R.id.frame_layout_tasks_details);

		if (fragment != null) getChildFragmentManager().beginTransaction().remove(fragment).commit();

		Intent intent = new Intent();
		intent.setClass(getSherlockActivity(), A_TasksDetails.class);
		intent.putExtra("index", rowIndex);
		intent.putExtras(bundle);

		startActivity(intent);
	}

	/**
	 * Adapter over a fixed AppItem array that also handles row checkbox clicks and tracks the
	 * selected row by position and holder.
	 */
	public class CustomArrayAdapter extends ArrayAdapter<AppItem> implements View.OnClickListener
	{
		private String _TAG = "wck.CstmArryAdptr";

		/**
		 * The same array is passed to the superclass, but getCount and getView read this field.
		 */
		private AppItem[] values;

		// INDEX OF CURRENT SELECTED ROW
		int oldSelectedViewHolderIndex = -1;

		// LIST OF SAVED VIEW HOLDERS
		private ArrayList<ViewHolder> views = new ArrayList<ViewHolder>();

		/**
		 * Holder of the selected row, used to restore its plain background; null when nothing is
		 * selected.
		 */
		ViewHolder oldSelectedViewHolder = null;

		public CustomArrayAdapter(Context context, int viewResourceID, AppItem[] values)
		{
			super(context, viewResourceID, values);

			if (Log.isLoggable(_TAG, Log.DEBUG)) Log.d(_TAG, "F_TaskListTasks::CustomArrayAdapter()");

			this.values = values;
		}

		/**
		 * Nulls each array slot and then the array itself; onDestroy drops the adapter straight
		 * after calling it.
		 */
		public void clearAppItems()
		{
			if (Log.isLoggable(_TAG, Log.DEBUG)) Log.d(_TAG, "clearAppItems()");

			int iLength = values.length;

			for (int i = 0; i < iLength; i++)
			{
				values[i] = null;
			}

			values = null;
		}

		@Override
		protected void finalize() throws Throwable
		{
			if (Log.isLoggable(_TAG, Log.DEBUG)) Log.d(_TAG, "F_TaskListTasks::CustomArrayAdapter::finalize()");

			super.finalize();
		}

		/**
		 * Counts from values rather than the superclass's storage.
		 */
		@Override
		public int getCount()
		{
			if (Log.isLoggable(_TAG, Log.DEBUG)) Log.d(_TAG, "getCount()");

			return values.length;
		}

		public AppItem[] getData()
		{
			return values;
		}

		public ViewHolder getOldSelectedViewHolder()
		{
			if (Log.isLoggable(_TAG, Log.DEBUG)) Log.d(_TAG, "getOldSelectedViewHolder()");

			return oldSelectedViewHolder;
		}

		public int getOldSelectedViewHolderIndex()
		{
			if (Log.isLoggable(_TAG, Log.DEBUG)) Log.d(_TAG, "getOldSelectedViewHolderIndex()");

			return oldSelectedViewHolderIndex;
		}

		/**
		 * Creates a holder only when there is no view to recycle, then rebinds every field for
		 * this position, because a recycled row still shows the previous item's background,
		 * visibility, check state and index.
		 */
		@Override
		public View getView(int position, View convertView, ViewGroup parent)
		{
			if (Log.isLoggable(_TAG, Log.DEBUG)) Log.d(_TAG, "getView()");

			ViewHolder viewHolder;

			if (convertView == null)
			{
				viewHolder = new ViewHolder();

				viewHolder.view = LayoutInflater.from(getSherlockActivity()).inflate(R.layout.layout_tasks_row, parent, false);

				viewHolder.checkBox = (CheckBox) viewHolder.view.findViewById(R.id.tasks_row_check_box);

				viewHolder.tvLabel = (TextView) viewHolder.view.findViewById(R.id.tasks_row_text_view_label);
				viewHolder.tvPackage = (TextView) viewHolder.view.findViewById(R.id.tasks_row_text_view_package);
				viewHolder.tvProcess = (TextView) viewHolder.view.findViewById(R.id.tasks_row_text_view_process);
				viewHolder.tvPID = (TextView) viewHolder.view.findViewById(R.id.tasks_row_text_view_pid);

				viewHolder.icon = (ImageView) viewHolder.view.findViewById(R.id.linear_layout_task_row_icon);

				viewHolder.view.setTag(viewHolder);
				viewHolder.checkBox.setTag(viewHolder);

				viewHolder.checkBox.setOnClickListener(this);

				convertView = viewHolder.view;
			}

			viewHolder = (ViewHolder) convertView.getTag();

			// SET BACKGROUND
			viewHolder.backgroundColor = values[position].iBackgroundColor;
			viewHolder.view.setBackgroundColor(viewHolder.backgroundColor);

			viewHolder.tvLabel.setText("LAB:" + values[position].sLabel);

			// SHOW A SINGLE LINE WHEN PACKAGE AND PROCESS NAMES MATCH
			if (values[position].sPackageName.equals(values[position].sProcessName))
			{
				viewHolder.tvProcess.setVisibility(View.GONE);

				viewHolder.tvPackage.setText("PAC/PRO: " + values[position].sPackageName);
			}
			else
			{
				viewHolder.tvProcess.setVisibility(View.VISIBLE);

				viewHolder.tvPackage.setText("PAC:" + values[position].sPackageName);
				viewHolder.tvProcess.setText("PRO:" + values[position].sProcessName);
			}

			if (values[position].bOSProcess)
			{
				// INVISIBLE keeps the checkbox's space, so OS-process rows stay aligned with the
				// others.
				viewHolder.checkBox.setVisibility(View.INVISIBLE);
			}
			else
			{
				viewHolder.checkBox.setVisibility(View.VISIBLE);
			}

			String pid = Integer.toString(values[position].iPID);

			viewHolder.tvPID.setText("PID:" + pid);

			// Refreshed on every bind so click handlers and the highlight check see the current
			// position.
			viewHolder.index = position;

			viewHolder.checkBox.setChecked(values[position].bChecked);

			viewHolder.icon.setImageDrawable(values[position].applicationIcon);

			// Applied last so the selected row's drawable replaces the plain color set above.
			setSelectedRowHighlightColor(viewHolder);

			return viewHolder.view;
		}

		public ArrayList<ViewHolder> getViews()
		{
			return views;
		}

		/**
		 * Only checkbox clicks change data; the row id case and the default case just log.
		 */
		@Override
		public void onClick(View in_v)
		{
			if (Log.isLoggable(_TAG, Log.DEBUG)) Log.d(_TAG, "onClick()");

			switch (in_v.getId())
			{
			case R.id.linear_layout_tasks_row:

				if (Log.isLoggable(_TAG, Log.DEBUG)) Log.d(_TAG, "R.id.linear_layout_tasks_row");

				break;

			case R.id.tasks_row_check_box:

				if (Log.isLoggable(_TAG, Log.DEBUG)) Log.d(_TAG, "R.id.tasks_row_check_box");

				CheckBox checkBox = (CheckBox) in_v;

				ViewHolder viewHolder = (ViewHolder) checkBox.getTag();

				int checkBoxViewHolderIndex = viewHolder.index;

				// The holder's index comes from the last bind, so the check state is stored on the
				// item the row currently shows.
				values[checkBoxViewHolderIndex].bChecked = checkBox.isChecked();

				break;

			default:

				if (Log.isLoggable(_TAG, Log.DEBUG)) Log.d(_TAG, "default is " + in_v.getId());

				break;
			}
		}

		public void setOldSelectedViewHolder(ViewHolder viewHolder)
		{
			if (Log.isLoggable(_TAG, Log.DEBUG)) Log.d(_TAG, "setOldSelectedViewHolder()");

			oldSelectedViewHolder = viewHolder;
		}

		public void setOldSelectedViewHolderIndex(int index)
		{
			if (Log.isLoggable(_TAG, Log.DEBUG)) Log.d(_TAG, "setOldSelectedViewHolderIndex()");

			oldSelectedViewHolderIndex = index;
		}

		/**
		 * Acts only on the selected position; each listed background color maps to a matching
		 * highlight drawable, and any other color keeps the plain background set in getView.
		 */
		public void setSelectedRowHighlightColor(ViewHolder viewHolder)
		{
			if (oldSelectedViewHolderIndex != -1 && oldSelectedViewHolderIndex == viewHolder.index)
			{
				if (Log.isLoggable(_TAG, Log.DEBUG)) Log.d(_TAG, "setSelectedRow() index " + oldSelectedViewHolderIndex);

				switch (viewHolder.backgroundColor)
				{
				case 0xff670000:
					viewHolder.view.setBackgroundResource(R.drawable.task_list_tasks_selected_row_shape_red);
					break;

				case 0xff880000:
					viewHolder.view.setBackgroundResource(R.drawable.task_list_tasks_selected_row_shape_red4);
					break;

				case 0xff470000:
					viewHolder.view.setBackgroundResource(R.drawable.task_list_tasks_selected_row_shape_red5);
					break;

				case 0xff006700:
					viewHolder.view.setBackgroundResource(R.drawable.task_list_tasks_selected_row_shape_green);
					break;

				case 0xff000088:
					viewHolder.view.setBackgroundResource(R.drawable.task_list_tasks_selected_row_shape_blue);
					break;

				case 0xff0000a0:
					viewHolder.view.setBackgroundResource(R.drawable.task_list_tasks_selected_row_shape_light_blue);
					break;

				case 0xff000067:
					viewHolder.view.setBackgroundResource(R.drawable.task_list_tasks_selected_row_shape_dark_blue);
					break;

				case 0xff333333:
					viewHolder.view.setBackgroundResource(R.drawable.task_list_tasks_selected_row_shape_gray);
					break;

				default:
					break;
				}
			}
		}
	}

	/**
	 * Per-row cache of child views, the position last bound, and the plain background color to
	 * restore when the row is no longer selected.
	 */
	public class ViewHolder
	{
		private String _TAG = "wck.ViewHolder";

		int index;

		CheckBox checkBox;
		TextView tvLabel;
		TextView tvPackage;
		TextView tvProcess;
		TextView tvPID;

		ImageView icon;

		int backgroundColor;

		View view;

		@Override
		protected void finalize() throws Throwable
		{
			super.finalize();

			if (Log.isLoggable(_TAG, Log.DEBUG)) Log.d(_TAG, "F_TaskListTasks::ViewHolder::finalize()");
		}
	}
}
