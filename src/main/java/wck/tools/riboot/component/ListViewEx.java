/*
 * List view that draws vertical fading edges 10 pixels long, 3-pixel dividers, and a fade colour
 * held in one field that all four accessors share.
 */
package wck.tools.riboot.component;

import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;
import android.widget.ListView;

import wck.tools.riboot.R;

public class ListViewEx extends ListView 
{
	private static final String _TAG = "wck.ListViewEx";	
	int color;
	
	public 
	ListViewEx(Context context, AttributeSet attrs) 
	{
		super(context, attrs);
	    if(Log.isLoggable(_TAG, Log.DEBUG))Log.d(_TAG,"ListViewEx()");
	    
	    setFadingEdgeLength(10);	
		setVerticalFadingEdgeEnabled(true);
		// Read from resources once here; the setters overwrite it later.
		this.color = this.getResources().getColor(R.color.holo_blue_bright);
		this.setDividerHeight(3);
	}
	
	/**
	 * Overriding this makes the fading edges blend into the stored colour instead of the view's
	 * background.
	 */
	@Override
	public
	int getSolidColor()
	{
		if(Log.isLoggable(_TAG, Log.DEBUG))Log.d(_TAG,"getSolidColor()");
		return color;
	}
	
	public void
	setSolidColor(int newColor)
	{
		if(Log.isLoggable(_TAG, Log.DEBUG))Log.d(_TAG,"setSolidColor()");
		color = newColor;
	}
	
	public 
	void setFadeColor(int color)
	{
		if(Log.isLoggable(_TAG, Log.DEBUG))Log.d(_TAG,"setFadeColor()");
		this.color = color;
	}
	
	public 
	int getFadeColor()
	{
		if(Log.isLoggable(_TAG, Log.DEBUG))Log.d(_TAG,"getFadeColor()");
		return color;		
	}	
}
