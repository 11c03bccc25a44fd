/*
 * Shows the home screen's reboot, power-off, recovery and riboot buttons, and enables the su-based
 * ones according to whether su is available. onResume starts a background thread that calls
 * Shell.SU.available() and sends the result as a "ROOT_ACCESS_CHECK" broadcast. The receiver
 * registered in onCreate stores that result in hasRootAccess and enables or disables the controls.
 * One click listener dispatches by view id: it runs root commands on new threads, and it hands the
 * riboot button to the hosting Riboot activity's service. The views and the context bound in
 * onCreateView must exist before the broadcast arrives or the check thread runs.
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
import android.widget.ImageButton;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockFragment;

import eu.chainfire.libsuperuser.Shell;

import wck.tools.riboot.AppItem;
import wck.tools.riboot.R;
import wck.tools.riboot.Riboot;

public class F_Home extends SherlockFragment
{
	private final String _TAG = "wck.F_Home";
	/**
	 * Shared by all instances and used only in the debug log. It is incremented in onCreate and
	 * decremented in onDestroy, and both steps sit inside the isLoggable branch.
	 */
	private static int objectCount = 0;
	
	// General Purpose
	LayoutInflater layoutInflater			= null;
	View view								= null;
	double totalMemory						= 0.0;
	double availableMemory					= 0.0;
	AppItem launcher						= null;
	AppItem riboot							= null;
	/**
	 * Set to the hosting activity in onCreateView. The root-check thread sends its broadcast
	 * through it.
	 */
	Context context							= null;
	View overlayView 						= null;
	
	// Boolean Flags
	boolean hasRootAccess 					= false;
	
	// ImageButons
	ImageButton ribootButton 				= null;
	
	// TextViews
	TextView ribootTextView 				= null;
	TextView rebootToRecoveryTextView 		= null;
	TextView shutDownTextView 				= null;
	TextView realRebootTextView 			= null;
	TextView rootStatus						= null;
	
	// ImageButtons
	ImageButton warmBootButton 				= null;
	ImageButton shutdownButton 				= null;
	ImageButton rebootToRecovery			= null;

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		if (Log.isLoggable(_TAG, Log.DEBUG)) Log.d(_TAG,"onCreate():" + (++objectCount));
		super.onCreate(savedInstanceState);
		// The action string must match the one checkForRootAccess sends. The registration lasts
		// until onDestroy unregisters it.
		IntentFilter intentFilter = new IntentFilter("ROOT_ACCESS_CHECK");
		getSherlockActivity().registerReceiver(onRootAccessChecked, intentFilter);
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		if (Log.isLoggable(_TAG, Log.DEBUG)) Log.d(_TAG, "onCreateView()");
		
		layoutInflater = inflater;
		
		// attachToRoot is false because the fragment manager adds the returned view to container
		// itself.
		view = inflater.inflate(R.layout.layout_fragment_home, container, false);
		
		ribootButton 			= (ImageButton) 		view.findViewById(R.id.button_layout_home_riboot);
		warmBootButton			= (ImageButton) 		view.findViewById(R.id.button_layout_home_reboot);
		shutdownButton			= (ImageButton) 		view.findViewById(R.id.button_layout_home_power_off);
		rebootToRecovery		= (ImageButton) 		view.findViewById(R.id.button_layout_home_boot_to_recovery);
		rebootToRecoveryTextView= (TextView)			view.findViewById(R.id.text_view_layout_home_boot_to_recovery);
		shutDownTextView		= (TextView)			view.findViewById(R.id.text_view_layout_home_power_off);
		realRebootTextView		= (TextView)			view.findViewById(R.id.text_view_layout_home_warm_boot);
		rootStatus				= (TextView)			view.findViewById(R.id.text_view_root_status);
		
		// All four buttons share one listener that branches on view id, so a new button needs both
		// a listener here and a case in OnButtonClickListener.
		ribootButton.setOnClickListener(OnButtonClickListener);
		warmBootButton.setOnClickListener(OnButtonClickListener);
		shutdownButton.setOnClickListener(OnButtonClickListener);
		rebootToRecovery.setOnClickListener(OnButtonClickListener);
		
		// checkForRootAccess reads this from its thread, and onResume, which starts that thread,
		// runs after onCreateView.
		context = getSherlockActivity();
		
		return view;
	}
	
	/**
	 * Needs the views bound in onCreateView. ribootButton is not touched here, so it stays usable
	 * without root.
	 */
	public void disableEverything()
	{
		if (Log.isLoggable(_TAG, Log.DEBUG)) Log.d(_TAG,"disableEverything()");
		rebootToRecoveryTextView.setEnabled(false);
		shutDownTextView.setEnabled(false);
		realRebootTextView.setEnabled(false);
		warmBootButton.setEnabled(false);
		shutdownButton.setEnabled(false);
		rebootToRecovery.setEnabled(false);
		rootStatus.setText(getSherlockActivity().getResources().getString(R.string.text_view_do_not_have_root_access));
	}
	
	public void enableEverything()
	{
		if (Log.isLoggable(_TAG, Log.DEBUG)) Log.d(_TAG,"enableEverything()");
		rebootToRecoveryTextView.setEnabled(true);
		shutDownTextView.setEnabled(true);
		realRebootTextView.setEnabled(true);
		warmBootButton.setEnabled(true);
		shutdownButton.setEnabled(true);
		rebootToRecovery.setEnabled(true);
		rootStatus.setText(getSherlockActivity().getResources().getString(R.string.text_view_it_appears_you_have_root_access));
	}
	
	@Override
	public void onPause()
	{
		super.onPause();
	}
	
	@Override
	public void onResume()
	{	
		if (Log.isLoggable(_TAG, Log.DEBUG)) Log.d(_TAG,"onResume()");
		super.onResume();
		// Every resume starts a fresh check, so a change in su access is picked up on return.
		// Until the broadcast arrives, the buttons keep their previous state.
		checkForRootAccess();
	}
	
	@Override
	public void onDestroy()
	{
		if (Log.isLoggable(_TAG, Log.DEBUG)) Log.d(_TAG,"onDestroy():" + (--objectCount));
		super.onDestroy();
		getSherlockActivity().unregisterReceiver(onRootAccessChecked);
	}
	
	/**
	 * Runs on a new thread because Shell.SU.available() starts an su process and waits for it. The
	 * result reaches the main thread as a broadcast to onRootAccessChecked, so no view is touched
	 * from this thread.
	 */
	private void checkForRootAccess()
	{
		if (Log.isLoggable(_TAG, Log.DEBUG)) Log.d(_TAG,"checkForRootAccess()");
		
		new Thread(new Runnable()
		{
			@Override
			public void run()
			{
				if (Log.isLoggable(_TAG, Log.DEBUG)) Log.d(_TAG, "run()");

				boolean rootAccess = Shell.SU.available();
				
				Intent intent = new Intent("ROOT_ACCESS_CHECK");
				intent.putExtra("hasRootAccess", rootAccess);
				// The receiver registered in onCreate gets this on the main thread.
				context.sendBroadcast(intent);
			}			
		}).start();
	}
	
	/**
	 * Runs through su on a new thread because Shell.SU.run waits for the command to finish. Its
	 * returned output is discarded.
	 */
	private void shutdown()
	{
		if (Log.isLoggable(_TAG, Log.DEBUG)) Log.d(_TAG,"shutdown()");
		
		new Thread(new Runnable()
		{
			@Override
			public void run()
			{
				Shell.SU.run("/system/bin/shutdown");
			}
		}).start();		
	}
	
	private void reboot()
	{
		if (Log.isLoggable(_TAG, Log.DEBUG)) Log.d(_TAG,"reboot()");

		new Thread(new Runnable()
		{
			@Override
			public void run()
			{
				Shell.SU.run("/system/bin/reboot");
			}
		}).start();
	}

	/**
	 * Ids not handled here reach default and do nothing.
	 */
	public View.OnClickListener OnButtonClickListener	= new View.OnClickListener()
	{
		private final String _TAG = "wck.OnBttnClckLstnr";

		public void onClick(final View v) 
		{
			if (Log.isLoggable(_TAG, Log.DEBUG)) Log.d(_TAG, "onClick()");

			switch (v.getId())
			{
				// The cast requires the hosting activity to be a Riboot whose ribootService is
				// set. Both flags are written before showProcessKillsOverlay() is called.
				case R.id.button_layout_home_riboot:
				{
					if (Log.isLoggable(_TAG, Log.DEBUG)) Log.d(_TAG, "ribooting.");
					
					((Riboot) getSherlockActivity()).ribootService.bRibootButtonPressed = true;
					((Riboot) getSherlockActivity()).ribootService.bRestartRiboot = true;
					((Riboot) getSherlockActivity()).ribootService.showProcessKillsOverlay();
					
					break;
				}
				case R.id.button_layout_home_reboot:
				{
					// hasRootAccess starts false, so a click that comes before the first check
					// broadcast does nothing.
					if (hasRootAccess) 
					{
						if (Log.isLoggable(_TAG, Log.DEBUG)) Log.d(_TAG, "has root access. rebooting.");
						reboot();
					}
					
					break;
				}
				
				case R.id.button_layout_home_power_off:
				{
					if (hasRootAccess) 
					{
						if (Log.isLoggable(_TAG, Log.DEBUG)) Log.d(_TAG, "has root access. shutting down.");
						shutdown();
					}
					
					break;
				}
				
				// Unlike the reboot and power-off cases, this one does not read hasRootAccess. It
				// has no break, so after starting the thread control continues into default, which
				// only breaks.
				case R.id.button_layout_home_boot_to_recovery:
				{
					if (Log.isLoggable(_TAG, Log.DEBUG)) Log.d(_TAG, "has root access. reboot to recovery.");
					new Thread(new Runnable()
					{

						@Override
						public void run() 
						{
							// The whole string goes to su as one command line, so the shell passes
							// "recovery" as the argument to reboot.
							Shell.SU.run("/system/bin/reboot recovery");							
						}
						
					}).start();
				}
				default:
				{
					break;
				}
			}
		}
	};
	
	public BroadcastReceiver	 onRootAccessChecked = new BroadcastReceiver()
	{
		private final String _TAG = "wck.onRootAccssChckd";

		@Override
		public void onReceive(Context context, Intent intent)
		{
			if(Log.isLoggable(_TAG, Log.DEBUG)) Log.d(_TAG, "onreceive()");	
	
			// A missing extra reads as false, which disables the root-only controls.
			boolean rootAccess = intent.getBooleanExtra("hasRootAccess", false);
			
			// Stored for the click listener, which checks it before reboot or power-off.
			hasRootAccess = rootAccess;
			
			if (hasRootAccess) 
				enableEverything();
			else
				disableEverything();
		}
		
		protected void finalize() throws Throwable
		{
			if (Log.isLoggable(_TAG, Log.DEBUG)) Log.d(_TAG,"finalize()");
			super.finalize();
		};
	};
}
