/*
 * Relays screen-on and screen-off broadcasts to RibootService by retargeting the received intent,
 * so the service sees the original action.
 */
package wck.tools.riboot.component;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import wck.tools.riboot.RibootService;

public class BCR_ScreenOnOff extends BroadcastReceiver 
{
	private static final String _TAG = "wck.BCRScreenOnOff";	
 
	@Override
	public 
	void onReceive(Context context, Intent intent) 
	{
		final String action = intent.getAction();
		// Intents with no action or with any other action are dropped without starting the
		// service.
		if(action!=null)
		{
			if (action.equals(Intent.ACTION_SCREEN_ON))
			{
	    		if(Log.isLoggable(_TAG, Log.DEBUG))Log.d(_TAG,"Intent.ACTION_SCREEN_ON");
	    		intent.setClass(context, RibootService.class);
	    		context.startService(intent);	          
			}	
			else 
			if (action.equals(Intent.ACTION_SCREEN_OFF))                 
			{
	    		if(Log.isLoggable(_TAG, Log.DEBUG))Log.d(_TAG,"Intent.ACTION_SCREEN_OFF");
	    		intent.setClass(context, RibootService.class);
	    		context.startService(intent);
			}			
		}
	}
}
