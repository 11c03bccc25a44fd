package wck.tools.riboot.component;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import wck.tools.riboot.RibootService;

/*!
 * \brief this is an Android implementation of a BroadcastReceiver such that 
 * it just reroutes the intent it receives to the RibootService.java
 * 
 * \details the BroadcastReceiver does very little work itself and leaves
 * the processing to the service.
 *
 */
public class 
MessagesFromAWPWidgetReceiver extends BroadcastReceiver 
{
	private static final String _TAG = "wck.MsgFrmAWPWidgetRcvr";
	
	@Override
	public
	void onReceive(Context context, Intent intent) 
	{
		if(Log.isLoggable(_TAG, Log.DEBUG))Log.d(_TAG,"onReceive()");
		// Retargets the received intent so the service gets its action and extras unchanged.
		intent.setClass(context, RibootService.class);
		context.startService(intent);
	}
}
