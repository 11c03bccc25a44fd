/*
 * Hosts the detail panels for one selected row. When the arguments carry a rowIndex other than -1,
 * onCreateView adds child fragments for labels, memory stats, package stats, flags and attached
 * services, each given the same argument bundle. It also hides the empty-list message. Each child
 * is added only if no fragment with its tag exists yet, so children restored by the child fragment
 * manager are not added twice. newInstance attaches the bundle that getIndex and onCreateView
 * read.
 */
package wck.tools.riboot.fragment;

import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockFragment;

import wck.tools.riboot.R;

public class F_TaskDetails extends SherlockFragment
{
	private static String _TAG = "wck.F_TaskDetails";
	private static int objectCount = 0;
	
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		if (Log.isLoggable(_TAG, Log.DEBUG)) Log.d(_TAG, "onCreate():" + (++objectCount));
		
		super.onCreate(savedInstanceState);
	}
	
	@Override
	public void onDestroy() 
	{
		super.onDestroy();
		
		if (Log.isLoggable(_TAG, Log.DEBUG)) Log.d(_TAG, "onDestroy():" + (--objectCount));
	}

	/**
	 * Returns -1 when rowIndex is absent. getArguments() must be non-null here.
	 */
	public int getIndex()
	{
		if (Log.isLoggable(_TAG, Log.DEBUG)) Log.d(_TAG, "getIndex()");
		return getArguments().getInt("rowIndex", -1);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		if (Log.isLoggable(_TAG, Log.DEBUG)) Log.d(_TAG, "onCreateView()");
		
		// getInt without a default reads 0 for a missing key. This line runs only when debug
		// logging is on.
		if (Log.isLoggable(_TAG, Log.DEBUG)) Log.d(_TAG, "index " + this.getArguments().getInt("rowIndex"));

		final View view = inflater.inflate(R.layout.layout_fragment_task_details, container, false);
		
		// -1 means no row is selected, which leaves only the empty-list message showing.
		if (getArguments().getInt("rowIndex", -1) != -1)
		{
			// The tag check prevents a second copy after the child fragment manager has restored
			// its saved children.
			if (getChildFragmentManager().findFragmentByTag("FRAGMENT_PACKAGE_LABELS") == null)
			{
				SherlockFragment fragmentRunningTaskInfo = new F_PackageLabels();
				// The same bundle object goes to every child, so they all read the same keys.
				fragmentRunningTaskInfo.setArguments(getArguments());
				getChildFragmentManager().beginTransaction().add(R.id.task_details_linear_layout_1, fragmentRunningTaskInfo, "FRAGMENT_PACKAGE_LABELS").commit();
			}
			
			if (getChildFragmentManager().findFragmentByTag("FRAGMENT_PACKAGE_MEMORY_STATS") == null)
			{
				SherlockFragment fragmentMemoryStatistics = new F_PackageMemoryStats();
				fragmentMemoryStatistics.setArguments(getArguments());
				// Memory stats and package stats share task_details_linear_layout_2, and they are
				// placed in the order their transactions commit.
				getChildFragmentManager().beginTransaction().add(R.id.task_details_linear_layout_2, fragmentMemoryStatistics, "FRAGMENT_PACKAGE_MEMORY_STATS").commit();
			}
			
			if (getChildFragmentManager().findFragmentByTag("FRAGMENT_PACKAGE_STATS") == null)
			{
				SherlockFragment fragmentPackageStatistics = new F_PackageStats();
				fragmentPackageStatistics.setArguments(getArguments());
				getChildFragmentManager().beginTransaction().add(R.id.task_details_linear_layout_2, fragmentPackageStatistics, "FRAGMENT_PACKAGE_STATS").commit();
			}
			
			if (getChildFragmentManager().findFragmentByTag("FRAGMENT_PACKAGE_FLAGS") == null)
			{
				SherlockFragment fragmentFlags = new F_Flags();
				fragmentFlags.setArguments(getArguments());
				getChildFragmentManager().beginTransaction().add(R.id.task_details_linear_layout_3, fragmentFlags, "FRAGMENT_PACKAGE_FLAGS").commit();
			}
			
			if (getChildFragmentManager().findFragmentByTag("FRAGMENT_ATTACHED_SERVICES") == null)
			{
				SherlockFragment fragmentAttachedServices = new F_AttachedServices();
				fragmentAttachedServices.setArguments(getArguments());
				getChildFragmentManager().beginTransaction().add(R.id.task_details_linear_layout_6, fragmentAttachedServices, "FRAGMENT_ATTACHED_SERVICES").commit();
			}
			
			TextView textView = (TextView) view.findViewById(R.id.text_view_task_details_text_view_empty_list);
			// Runs only when a row is present, so the message stays visible when no row is
			// selected.
			textView.setVisibility(View.GONE);
		}

		return view;
	}

	/**
	 * The bundle should hold rowIndex. Without it, getIndex returns -1 and no child panels are
	 * added.
	 */
	public static F_TaskDetails newInstance(Bundle bundle)
	{
		if (Log.isLoggable(_TAG, Log.DEBUG)) Log.d(_TAG, "newInstance()");
		
		F_TaskDetails f = new F_TaskDetails();
		f.setArguments(bundle);
		return f;
	}
}
