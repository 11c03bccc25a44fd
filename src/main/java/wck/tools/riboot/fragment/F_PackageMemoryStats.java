/*
 * Fills four text views with pre-formatted memory figures (dalvikPss, nativePss, otherPss,
 * totalPss) read as strings from the fragment arguments.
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

public class F_PackageMemoryStats extends SherlockFragment
{
	private static final String _TAG = "wck.F_MemStats";
	/**
	 * Count of live instances for the debug log. onCreate and onDestroy change it only when debug
	 * logging for the tag is on.
	 */
	private static int objectCount = 0;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		if (Log.isLoggable(_TAG, Log.DEBUG)) Log.d(_TAG, "onCreateView()");

		super.onCreateView(inflater, container, savedInstanceState);

		// Inflated with no parent, and the fragment manager attaches the returned view.
		View view = inflater.inflate(R.layout.layout_fragment_package_memory_stats, null);

		// Without arguments, the layout's own text is left in place.
		if (this.getArguments() != null)
		{
			TextView dalvikPss 				= (TextView) view.findViewById(R.id.text_view_package_stats_cache_size_numeric);
			TextView nativePss 				= (TextView) view.findViewById(R.id.text_view_package_stats_code_size_numeric);
			TextView otherPss 				= (TextView) view.findViewById(R.id.text_view_package_stats_data_size_numeric);
			TextView totalPss 				= (TextView) view.findViewById(R.id.text_view_package_stats_approx_total_numeric);
			
			// The values arrive already formatted, so no units or conversion are applied here, and
			// a missing key makes getString return null.
			dalvikPss.setText(this.getArguments().getString("dalvikPss"));
			nativePss.setText(this.getArguments().getString("nativePss"));
			otherPss.setText(this.getArguments().getString("otherPss"));
			totalPss.setText(this.getArguments().getString("totalPss"));
		}

		return view;
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		
		if (Log.isLoggable(_TAG, Log.DEBUG)) Log.d(_TAG, "onCreate():" +(++objectCount));
	}
	
	@Override
	public void onDestroy() 
	{
		super.onDestroy();
		
		if (Log.isLoggable(_TAG, Log.DEBUG)) Log.d(_TAG, "onDestroy():" +(--objectCount));
	}
}
