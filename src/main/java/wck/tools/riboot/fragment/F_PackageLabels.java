/*
 * Shows a package's names and versions from the fragment arguments, plus a checkbox that reflects
 * whether the package is on the service's white or red skip list. The checked state comes from
 * RibootApplication.ribootService, and red-listed entries lock the checkbox. A click broadcasts a
 * copy of the arguments plus the new checked state, and only receivers holding
 * Constants.WHITE_LIST_PERMISSION get it.
 */
package wck.tools.riboot.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockFragment;

import wck.tools.riboot.Constants;
import wck.tools.riboot.R;
import wck.tools.riboot.RibootApplication;
import wck.tools.riboot.RibootService;

public class F_PackageLabels extends SherlockFragment
{
	private static String _TAG = "wck.F_PackageLabels";
	
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		if (Log.isLoggable(_TAG, Log.DEBUG)) Log.d(_TAG, "onCreateView()");

		super.onCreateView(inflater, container, savedInstanceState);

		View view = inflater.inflate(R.layout.layout_fragment_package_labels, null);

		// Without arguments, the inflated layout is returned as it is, with no listener on the
		// checkbox.
		if (this.getArguments() != null)
		{
			TextView packageName 	= (TextView) 	view.findViewById(R.id.running_task_info_header_package_name);
			TextView processLabel 	= (TextView) 	view.findViewById(R.id.running_task_info_header_label);
			TextView processName 	= (TextView) 	view.findViewById(R.id.running_task_info_process_name);
			TextView packageVersionCode	=	(TextView)	view.findViewById(R.id.running_task_info_header_version_code);
			TextView packageVersionName	=	(TextView)	view.findViewById(R.id.running_task_info_header_version_name);
			TextView packageInRedList	= 	(TextView)	view.findViewById(R.id.running_task_info_red_list_info);
			CheckBox packageInWhiteListCheckBox	=	(CheckBox)	view.findViewById(R.id.check_box_package_labels_white_list);

			packageName.setText("Package Name: " + this.getArguments().getString("packageName"));
			processLabel.setText("Package Label: " + this.getArguments().getString("processLabel"));
			processName.setText("Process Name: " + this.getArguments().getString("processName"));
			packageVersionCode.setText("Version Code: " + this.getArguments().getString("versionCode"));
			packageVersionName.setText("Version Name: " + this.getArguments().getString("versionName"));
			packageInRedList.setText("Red List: " + this.getArguments().getBoolean("redList"));
			// This state is replaced a few lines below by the skip-list lookup, so the passed
			// whiteList flag does not decide the final check.
			packageInWhiteListCheckBox.setChecked(this.getArguments().getBoolean("whiteList"));
			
			final RibootService ribootService = RibootApplication.ribootService;
			if (Log.isLoggable(_TAG, Log.DEBUG)) Log.d(_TAG, "ribootService is null " + (ribootService == null));
			
			// ribootService is a static field that must already be set. It is dereferenced here
			// even though the line above only logs whether it is null.
			boolean localWhiteListCondition = ribootService.isInWhiteSkipList(this.getArguments().getString("packageName"), this.getArguments().getString("processName"));
			boolean localRedListCondition = ribootService.isInRedSkipList(this.getArguments().getString("processName"));
			
			// The box is checked if either list holds the entry. For example, white false and red
			// true gives a checked box, which is then disabled below.
			packageInWhiteListCheckBox.setChecked((localWhiteListCondition|localRedListCondition));
			
			// A red-listed entry can't be toggled, so no click broadcast is sent for it.
			if (localRedListCondition) packageInWhiteListCheckBox.setEnabled(false);
			else packageInWhiteListCheckBox.setEnabled(true);
			
			packageInWhiteListCheckBox.setOnClickListener(whiteListCheckBoxOnItemClickListener);
		}

		return view;
	}
	
	public View.OnClickListener	whiteListCheckBoxOnItemClickListener	= new View.OnClickListener()
	{
		private String _TAG = "wck.ChckBxLstnr";
		
		@Override
		public void onClick(View view)
		{
			if (Log.isLoggable(_TAG, Log.DEBUG)) Log.d(_TAG, "onClick()");

			CheckBox checkBox = (CheckBox) view;
			// A copy, so that putBoolean does not add isChecked to the fragment's own arguments,
			// which F_TaskDetails hands to every sibling panel.
			Bundle bundle = new Bundle(getArguments());
			bundle.putBoolean("isChecked", checkBox.isChecked());
			Intent intent = new Intent("ON_WHITE_LIST_CHECK_BOX_CLICKED_ACTION");
			intent.putExtras(bundle);
			// Receivers without that permission do not get the broadcast.
			getSherlockActivity().sendBroadcast(intent, Constants.WHITE_LIST_PERMISSION);			
		}
		
	};
}
