/*
 * Shows the hosting activity's service items as a list of class names and rebuilds that list
 * whenever an "ON_DATA_ITEMS_RECREATED_ACTION" broadcast arrives. refreshServiceList copies the
 * list from the activity's ribootService into an array and wraps it in a new CustomArrayAdapter.
 * It runs once in onCreate and again from the receiver. The receiver is registered in onResume and
 * unregistered in onPause. Row views are inflated with the inflater that onCreateView stores, so
 * rows can only be built after onCreateView has run.
 */
package wck.tools.riboot.fragment;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockListFragment;

import java.util.ArrayList;

import wck.tools.riboot.R;
import wck.tools.riboot.Riboot;
import wck.tools.riboot.ServiceItem;

public class F_TaskListServices extends SherlockListFragment {

	/**
	 * Cached in each row view's tag so a reused row keeps its TextView lookup; index holds the
	 * item's own index field, not the list position.
	 */
	public class ViewHolder {
		View view;
		TextView tvName;
		int index;
		
		private final String _TAG = "ViewHolder";

		@Override
		protected void finalize() throws Throwable {
			if (Log.isLoggable(_TAG, Log.DEBUG)) {
				Log.d(_TAG, "F_TaskListServices::ViewHolder::finalize()");
			}

			super.finalize();
		}
	}

	public class CustomArrayAdapter extends ArrayAdapter<ServiceItem>
			implements View.OnClickListener {

		private ServiceItem[] values;
		private String _TAG = "wck.CstmArryAdptr";
		ViewHolder viewHolder = null;

		public CustomArrayAdapter(Context context, int viewResourceID,
				ServiceItem[] items) {
			super(context, viewResourceID, items);
			if (Log.isLoggable(_TAG, Log.DEBUG)) {
				Log.v(_TAG, "F_TaskListServices::CustomArrayAdapter");
			}
			this.values = items;

		}
		
		public ServiceItem [] getData (){
			if (Log.isLoggable(_TAG, Log.DEBUG)) {
				Log.d(_TAG, "getData()");
			}
			return values;
		}

		/**
		 * Reuses convertView when it is given and fills its cached holder, so findViewById runs
		 * once per inflated row; viewHolder is reassigned on every call.
		 */
		public View getView(int position, View convertView, ViewGroup parent) {
			if (Log.isLoggable(_TAG, Log.DEBUG)) {
				Log.d(_TAG, "getView()");
			}

			viewHolder = new ViewHolder();

			// Inflate a new row only when there is no view to reuse
			if (convertView == null) {
				// layoutInflater is the fragment field set in onCreateView.
				viewHolder.view = layoutInflater.inflate(
						R.layout.layout_services_row, parent, false);

				viewHolder.tvName = (TextView) viewHolder.view
						.findViewById(R.id.services_text_view);

				viewHolder.view.setTag(viewHolder);
				convertView = viewHolder.view;
			}
			// A reused row already carries its holder in the tag, so the new ViewHolder above is
			// dropped in that case.
			viewHolder = (ViewHolder) convertView.getTag();
			
			viewHolder.tvName.setText(values[position].sClassName);
			viewHolder.index = values[position].index;

			return viewHolder.view;
		}

		@Override
		public int getCount() {
			if (Log.isLoggable(_TAG, Log.DEBUG)) {
				Log.d(_TAG, "getCount()");
			}
			// Sized from the array passed to the constructor, so the list length is fixed until a
			// new adapter is set.
			return values.length;
		}

		@Override
		protected void finalize() throws Throwable {
			if (Log.isLoggable(_TAG, Log.DEBUG)) {
				Log.d(_TAG, "F_TaskListServices::CustomArrayAdapter::finalize()");
			}
			super.finalize();
		}

		@Override
		public void onClick(View v) {
		}
	}
	
	LayoutInflater layoutInflater = null;
	View view = null;
	CustomArrayAdapter customArrayAdapter = null;
	/**
	 * Static across instances and changed only inside the DEBUG log checks, so it counts live
	 * fragments only while that logging is enabled.
	 */
	private static int objectCount = 0;
	private final String _TAG = "wck.F_TaskListServs";

	@Override
	public void onCreate(Bundle savedInstanceState) {
		if (Log.isLoggable(_TAG, Log.DEBUG)) {
			Log.d(_TAG, "onCreate():" + (++objectCount));
		}
		super.onCreate(savedInstanceState);
		refreshServiceList();
	}
	
	@Override
	public void onPause() {
		super.onPause();
		// Balances the registration in onResume; the receiver is active only while the fragment is
		// resumed.
		getSherlockActivity().unregisterReceiver(onDataItemsRecreatedReceiver);
	}

	@Override
	public void onResume() {
		super.onResume();
		IntentFilter intentFilter = new IntentFilter("ON_DATA_ITEMS_RECREATED_ACTION");
		getSherlockActivity().registerReceiver(onDataItemsRecreatedReceiver, intentFilter);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		if (Log.isLoggable(_TAG, Log.DEBUG)) {
			Log.d(_TAG, "onDestroy():" + (--objectCount));
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		if (Log.isLoggable(_TAG, Log.DEBUG)) {
			Log.d(_TAG, "onCreateView()");
		}

		layoutInflater = inflater;

		view = inflater.inflate(R.layout.layout_fragment_task_list_services,
				container, false);

		return view;
	}
	
	/**
	 * Does nothing when the activity's ribootService is null, leaving any current adapter in
	 * place.
	 */
	public void refreshServiceList(){
		if (Log.isLoggable(_TAG,Log.DEBUG)){
			Log.d(_TAG, "refreshServiceList()");
		}
	    if (((Riboot)this.getSherlockActivity()).ribootService != null){
	    	ArrayList<ServiceItem> serviceItemArrayList;
		    ServiceItem serviceItemArray [];
			serviceItemArrayList = ((Riboot)this.getSherlockActivity()).ribootService.getServiceItemArrayList ();
			// A zero-length array makes toArray allocate one of the list's size; for three items,
			// getCount then returns 3.
			serviceItemArray = new ServiceItem [0];
			serviceItemArray = serviceItemArrayList.toArray(serviceItemArray);
			
			// Builds a fresh adapter over a snapshot array, so later changes to the service's list
			// show only after the next refresh.
			customArrayAdapter = new CustomArrayAdapter (getSherlockActivity(), R.layout.layout_services_row, serviceItemArray);
			
			setListAdapter(customArrayAdapter);	
			customArrayAdapter.notifyDataSetChanged();
		}
	}
	
	/**
	 * Calls onReceive on the main thread, so refreshing the adapter there is allowed.
	 */
	public BroadcastReceiver onDataItemsRecreatedReceiver =
			new BroadcastReceiver(){
				private final String _TAG = "wck.BCR_OnDtaItemsRecr";

				@Override
				public void onReceive(Context context, Intent intent) {
					if (Log.isLoggable(_TAG, Log.DEBUG)){
						Log.d(_TAG, "F_TaskListServices::onDataItemsRecreatedReceiver::onReceive()");
					}
					
					refreshServiceList();
				}
	};
	
}
