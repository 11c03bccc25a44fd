/*
 * Passes any broadcast it gets, with its action and extras intact, on to RibootService by
 * retargeting the same intent at the service class.
 */
package wck.tools.riboot.component;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import wck.tools.riboot.RibootService;

public class BCR_BootCompleted extends BroadcastReceiver 
{	
	String _TAG = "wck.bcr_boot_comp";
	@Override
	public 
	void onReceive(Context context, Intent intent)
	{
		if(Log.isLoggable(_TAG, Log.DEBUG))Log.d(_TAG,"onReceive()");
 	    intent.setClass(context, RibootService.class);
        context.startService(intent);	
	}
}
