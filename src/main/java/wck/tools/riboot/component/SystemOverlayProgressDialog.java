/*
 * Linear layout that inflates the progress overlay layout into itself and exposes its message text
 * view, so callers can change the text shown.
 */
package wck.tools.riboot.component;

import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;
import android.view.LayoutInflater;
import android.widget.LinearLayout;
import android.widget.TextView;

import wck.tools.riboot.R;

public class 
SystemOverlayProgressDialog extends LinearLayout
{
	private static final String _TAG = "wck.SysOverlayDlg";
	
	Context context = null;
	TextView messageTextView = null;
	
	public 
	SystemOverlayProgressDialog(Context context, AttributeSet attr)
	{
		super(context,attr);
		if(Log.isLoggable(_TAG, Log.DEBUG))Log.d(_TAG,"SystemOverlayProgressDialog()");
		this.context = context;
		LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// Inflating with this as parent attaches the layout's views as children, which lets
		// findViewById below find the text view.
		inflater.inflate(R.layout.layout_progress_overlay, this);
		messageTextView = (TextView)findViewById(R.id.layout_progress_dialog_text_view);
	}
		
	public 
	TextView 
	getMessageTextView()
	{
		if(Log.isLoggable(_TAG, Log.DEBUG))Log.d(_TAG,"getMessageTextView()");
		return messageTextView;
	}
}
