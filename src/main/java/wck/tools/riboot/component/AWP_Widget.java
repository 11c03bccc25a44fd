/*
 * Home-screen widget provider whose tap either reboots the device through a root shell command or
 * hands the request to RibootService, depending on the boot type stored for that widget id in
 * WidgetConfigurationDataSource. onUpdate draws each configured widget in one of two layouts. The
 * active layout sends WIDGET_ACTION_BUTTON_CLICKED back to this provider when tapped. The disabled
 * layout, used once the trial has lapsed while online and unpurchased, opens A_WidgetConfigure
 * instead. onUpdate also schedules an hourly broadcast to itself, which onReceive forwards to
 * RibootService as an expiration check, and onDisabled cancels that alarm.
 */
package wck.tools.riboot.component;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.widget.RemoteViews;

import eu.chainfire.libsuperuser.Shell;

import java.util.Date;

import wck.tools.riboot.Constants;
import wck.tools.riboot.R;
import wck.tools.riboot.RibootApplication;
import wck.tools.riboot.RibootService;
import wck.tools.riboot.activity.A_WidgetConfigure;
import wck.tools.riboot.db.WidgetConfiguration;
import wck.tools.riboot.db.WidgetConfigurationDataSource;

public class AWP_Widget extends AppWidgetProvider 
{
	private static final String _TAG                           = "wck.AWP_Widget";
	
	/**
	 * Set at the start of each onReceive and read later by doRiboot and shouldDisableWidgets, so
	 * both rely on onReceive having run first on this instance.
	 */
	Context                     context                        = null; 
	/**
	 * Null on a fresh instance, which is what makes onUpdate schedule the hourly alarm.
	 */
	AlarmManager                alarmManager                   = null;
	
	@Override
	public
	void onDeleted(Context context, int[] appWidgetIds)
	{
		if(Log.isLoggable(_TAG, Log.DEBUG))Log.d(_TAG,"onDeleted()");
		super.onDeleted(context, appWidgetIds);
		// Drops the stored configuration of every deleted widget id, so later lookups for those
		// ids find nothing.
		final WidgetConfigurationDataSource databaseConnection = new WidgetConfigurationDataSource(context);
		databaseConnection.open();
		for (final int appWidgetId : appWidgetIds)
			databaseConnection.deleteWidgetConfiguration(appWidgetId);
		databaseConnection.close();
	}
	
	@Override
	public 
	void onDisabled(Context context)
	{
		super.onDisabled(context);
		if(Log.isLoggable(_TAG, Log.DEBUG))Log.d(_TAG,"onDisabled()");
		final AlarmManager am = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
		// The intent must match the one onUpdate schedules, with the same class, the same action
		// and request code 0, because pending intents are matched on these and not on extras;
		// otherwise cancel would miss the hourly alarm.
		final Intent intent = new Intent();
		intent.setClass(context,AWP_Widget.class);
	    intent.setAction("ACTION_WIDGET_ALARMMANAGER_TIMER");
		final PendingIntent timeoutPendingIntent = PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_CANCEL_CURRENT);		
		am.cancel(timeoutPendingIntent);	
	}
	
	@Override
	public 
	void onEnabled(Context context)
	{
		super.onEnabled(context);
		if(Log.isLoggable(_TAG, Log.DEBUG))Log.d(_TAG,"onEnabled()");
	}
	
	@Override
	public
	void onReceive(Context context, Intent intent)
	{
		if(Log.isLoggable(_TAG, Log.DEBUG))Log.d(_TAG,"onReceive()");
		// Must be stored before super.onReceive below, since that call dispatches to onUpdate,
		// which reads this field through shouldDisableWidgets.
		this.context = context;

	    final Bundle extras = intent.getExtras();
	    
	    // -1 marks a broadcast without a widget id; the button branch then does nothing, while the
	    // configure branch passes -1 on to the activity unchanged.
	    int appWidgetId = -1;
	    if (extras != null) {
	      appWidgetId = extras.getInt(
	          AppWidgetManager.EXTRA_APPWIDGET_ID, -1);
	    }	    
		
		final String action = intent.getAction();
		if(Log.isLoggable(_TAG, Log.DEBUG))Log.d(_TAG,"action "+action+" appWidgetId "+appWidgetId);		
		// The base class routes the standard widget broadcasts to onUpdate, onDeleted, onEnabled
		// and onDisabled; the custom actions are handled by the independent checks after it.
		super.onReceive(context, intent);
		{
			if (action.equals("WIDGET_ACTION_BUTTON_CLICKED"))
			{
				if(Log.isLoggable(_TAG, Log.DEBUG))Log.d(_TAG,"action_button_clicked");
				final WidgetConfigurationDataSource databaseConnection = new WidgetConfigurationDataSource(context);
				databaseConnection.open();
				
			    if(Log.isLoggable(_TAG, Log.DEBUG))Log.d(_TAG,"appWidgetId "+appWidgetId);
			    if(appWidgetId!=-1)
			    {
			    	final WidgetConfiguration widgetConfiguration = databaseConnection.getWidgetConfigurationFromId(appWidgetId);
			    	// A widget without a stored configuration, or with a boot type matching none
			    	// of the four strings, is ignored; the database is still closed afterwards.
			    	if(widgetConfiguration!=null)
			    	{
			    		if(Log.isLoggable(_TAG, Log.DEBUG))Log.d(_TAG,"widgetConfiguration!=null");
			    		final String bootType = widgetConfiguration.getBootType();
			    		if(Log.isLoggable(_TAG, Log.DEBUG))Log.d(_TAG,"bootType "+bootType);
			    		
			    		// Only riboot goes through RibootService with the widget id; the other
			    		// three types run a root command directly from this receiver.
			    		if(bootType.equals("riboot"))
			    		{
			    			doRiboot(appWidgetId);
			    		}
			    		else
			    		if(bootType.equals("warm-boot"))
			    		{    			
			    			doWarmBoot();
			    		}
			    		else
				    	if(bootType.equals("recovery"))
				    	{
			      			doRecover();
			    		}
			    		else
				      	if(bootType.equals("shut-down"))
				      	{
				      		doShutDown();
				      	}			      			    		
			    	}
			    }
				
				databaseConnection.close();
			}			

			{
				if(action.equals("ACTION_LAUNCH_A_WIDGETCONFIGURE"))
				{
					if(Log.isLoggable(_TAG, Log.DEBUG))Log.d(_TAG,"Constants.ACTION_LAUNCH_A_WIDGETCONFIGURE");
					final Intent 	a_widgetConfigureIntent = new Intent();
					a_widgetConfigureIntent.setClass(context.getApplicationContext(), A_WidgetConfigure.class);
					a_widgetConfigureIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
					// NEW_TASK is needed because the activity is started from a receiver context
					// rather than from an activity.
					a_widgetConfigureIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					context.startActivity(a_widgetConfigureIntent);
				}	
			}
				
			if(action.equals("ACTION_WIDGET_ALARMMANAGER_TIMER"))
			{
				if(Log.isLoggable(_TAG, Log.DEBUG))Log.d(_TAG,"Constants.ACTION_WIDGET_ALARMMANAGER_TIMER");	
				// The hourly alarm does no work here; it just asks RibootService to check
				// expiration.
				final Intent checkExpirationIntent = new Intent();
				checkExpirationIntent.setAction("ACTION_WIDGET_CHECK_EXPIRATION");	 
				checkExpirationIntent.setClass(context, RibootService.class);	
				context.startService(checkExpirationIntent);
			}		
		}
	}

	/*
	 * The root shell commands below run on a background thread so the
	 * broadcast receiver does not block the main thread.
	 */
	private void doWarmBoot()
	{
		if(Log.isLoggable(_TAG, Log.DEBUG))Log.d(_TAG,"doWarmBoot()");
		final Thread thread = new Thread(new Runnable()
		{
			public void run()
			{	
				// Plain reboot with no argument, run through su, so nothing happens without root
				// access.
				Shell.SU.run("/system/bin/reboot");
			}
		});
		thread.start();					
	}
	
	private void doRecover()
	{
		if(Log.isLoggable(_TAG, Log.DEBUG))Log.d(_TAG,"doRecover()");
		final Thread thread = new Thread(new Runnable()
		{
			public void run()
			{
				// The recovery argument restarts into the recovery image instead of the normal
				// system.
				Shell.SU.run("/system/bin/reboot recovery");
			}
		});
		thread.start();
	}
	
	private void doShutDown()
	{
		if(Log.isLoggable(_TAG, Log.DEBUG))Log.d(_TAG,"doShutDown()");
		final Thread thread = new Thread(new Runnable()
		{
			public void run()
			{				
				Shell.SU.run("/system/bin/shutdown");
			}
		});
		thread.start();
	}	
	
    private 
    void doRiboot(int appWidgetId)
    {
		if(Log.isLoggable(_TAG, Log.DEBUG))Log.d(_TAG,"doRiboot()");
		final Intent ribootIntent = new Intent();
		// Relies on the context saved in onReceive, because this method has no context parameter.
		ribootIntent.setClass(this.context, RibootService.class);
		ribootIntent.setAction("AWP_WIDGET_MESSAGE_KILL_RESTART_EVERYTHING");
		ribootIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
		context.startService(ribootIntent);
    }	
	
	public
	boolean shouldDisableWidgets()
	{
        final SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(context);
        // Elapsed milliseconds since installation are compared with 259200000 = 3 × 24 × 3600 ×
        // 1000; for example, installed 80 hours ago gives 288000000, which exceeds the limit, so
        // expired is true.
        final Date now = new Date();
        // demo period of three days
        final boolean expired = now.getTime() - RibootApplication.installationDate.getTime() > 259200000L; 
        final boolean alreadyPurchased = sharedPrefs.getBoolean(Constants.IAB_ALREADY_PURCHASED_WIDGETS, false);
        if(Log.isLoggable(_TAG, Log.DEBUG))Log.d(_TAG,"shouldDisableWidgets::alreadyPurchased=="+alreadyPurchased);
        // The result is true only when all three hold: a lapsed trial, a connected network and no
        // recorded purchase, so an offline device keeps the active layout.
        final boolean online = isOnline();
        final boolean shouldDisable 	  = expired && online && !alreadyPurchased;	
        return shouldDisable;
	}

	public
	boolean isOnline()
	{
		final NetworkInfo networkInfo = RibootApplication.connectivityManager.getActiveNetworkInfo();
		// A null result means no active network, which counts as offline just like a network that
		// exists but is not connected.
		if (networkInfo != null && networkInfo.isConnected()) 
		{
		    return true;
		}
		return false;
	}
	
	@Override
	public
	void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds)
	{		
		if(Log.isLoggable(_TAG, Log.DEBUG))Log.d(_TAG,"onUpdate() AWP_Widget");
	    // The alarm is scheduled only when the field is still null; it starts now and repeats
	    // every hour.
	    final boolean firstTimeRun = alarmManager == null;
	    if(firstTimeRun)
	    {
			alarmManager = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
			final Intent intent = new Intent();
			intent.setClass(context,AWP_Widget.class);
		    intent.setAction("ACTION_WIDGET_ALARMMANAGER_TIMER");
			// FLAG_CANCEL_CURRENT replaces any earlier pending intent for this action, so the
			// alarm always carries a fresh one.
			final PendingIntent timeoutPendingIntent = PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_CANCEL_CURRENT);
		    final Date date = new Date();
		    long alarmTime = date.getTime();
		    // Below KitKat this fires hourly at exact times; from KitKat on, setInexactRepeating
		    // lets the system shift and batch the hourly alarm.
		    if(android.os.Build.VERSION.SDK_INT<android.os.Build.VERSION_CODES.KITKAT)
		    {
		    	alarmManager.setRepeating(AlarmManager.RTC, alarmTime, AlarmManager.INTERVAL_HOUR, timeoutPendingIntent);
    		}
		    else
		    {
		    	alarmManager.setInexactRepeating(AlarmManager.RTC, alarmTime, AlarmManager.INTERVAL_HOUR, timeoutPendingIntent);
		    }
	    }	
	       
		final WidgetConfigurationDataSource databaseConnection = new WidgetConfigurationDataSource(context);
        // Evaluated once per update, so every widget id in this batch gets the same layout choice.
        final boolean shouldDisable = shouldDisableWidgets();		
		databaseConnection.open();			
		
		for (int appWidgetId : appWidgetIds)
		{
			// Ids without a saved configuration are left untouched, so those widgets keep whatever
			// they showed before.
			if(databaseConnection.existsWidgetConfiguration(appWidgetId))
			{			 	
				if(shouldDisable==false)
				{
					if(Log.isLoggable(_TAG, Log.DEBUG))Log.d(_TAG,"onUpdate() "+appWidgetId);
					final int layoutId = R.layout.app_widget_provider_ex_initial_layout;					
					final RemoteViews remoteViews = new RemoteViews(context.getPackageName(), layoutId);
					final WidgetConfiguration widgetConfiguration = databaseConnection.getWidgetConfigurationFromId(appWidgetId);				
					final String widgetLineOne = context.getResources().getString(R.string.app_name);
					final String widgetLineTwo = widgetConfiguration.getBootType();
					// Set the text
					remoteViews.setTextViewText(R.id.text_view_widget1, widgetLineOne);
					remoteViews.setTextViewText(R.id.text_view_widget2, widgetLineTwo);
					
					// Register an onClickListener
					final Intent intent 				= new Intent(context.getApplicationContext(), AWP_Widget.class);	
		
					intent.setAction("WIDGET_ACTION_BUTTON_CLICKED");
					intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
					
					// Using the widget id as request code keeps one pending intent per widget;
					// with a shared code, FLAG_UPDATE_CURRENT would overwrite the id extra and
					// every widget would report the last id.
					final PendingIntent pendingIntent 	= PendingIntent.getBroadcast(context, appWidgetId, intent, PendingIntent.FLAG_UPDATE_CURRENT);
					remoteViews.setOnClickPendingIntent(R.id.image_button_widget, pendingIntent);
					
					// Push widget update to surface
					appWidgetManager.updateAppWidget(appWidgetId, remoteViews);
				}
				else
				{
					if(Log.isLoggable(_TAG, Log.DEBUG))Log.d(_TAG,"onUpdate() "+appWidgetId);
					final int layoutId = R.layout.app_widget_provider_ex_disabled_layout;					
					final RemoteViews remoteViews = new RemoteViews(context.getPackageName(), layoutId);
					final WidgetConfiguration widgetConfiguration = databaseConnection.getWidgetConfigurationFromId(appWidgetId);				
					final String widgetLineOne = context.getResources().getString(R.string.app_name);
					final String widgetLineTwo = widgetConfiguration.getBootType();
					// Set the text
					remoteViews.setTextViewText(R.id.text_view_widget1, widgetLineOne);
					remoteViews.setTextViewText(R.id.text_view_widget2, widgetLineTwo);
					
					// Register an onClickListener
					final Intent intent 				= new Intent(context.getApplicationContext(), AWP_Widget.class);	

					// The disabled layout routes taps to the configure screen instead of any
					// reboot action.
					intent.setAction("ACTION_LAUNCH_A_WIDGETCONFIGURE");
					intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
					
					final PendingIntent pendingIntent 	= PendingIntent.getBroadcast(context, appWidgetId, intent, PendingIntent.FLAG_UPDATE_CURRENT);
					remoteViews.setOnClickPendingIntent(R.id.image_button_widget, pendingIntent);
					
					// Push widget update to surface
					appWidgetManager.updateAppWidget(appWidgetId, remoteViews);			
				}
			}
		}
		databaseConnection.close();				
	}	
}
