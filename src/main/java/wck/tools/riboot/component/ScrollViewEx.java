package wck.tools.riboot.component;

import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;
import android.widget.ScrollView;

/**
 * ScrollView that fades its edges into a fixed color.
 */
public class ScrollViewEx extends ScrollView
{
	private static final String _TAG = "wck.ScrollViewEx";	
	int color;
	
	/*!
     * \brief constructor
     * 
     * \param in_context the calling context
     * \param in_attrs the specified attributes  
     */	
	public 
	ScrollViewEx(Context in_context, AttributeSet in_attrs) 
	{
		super(in_context, in_attrs);
	    if(Log.isLoggable(_TAG, Log.DEBUG))Log.d(_TAG,"ScrollViewEx()");
	    
	    setFadingEdgeLength(10);	
		setVerticalFadingEdgeEnabled(true);
		// In the layout editor color stays 0, so the edge fades to transparent there instead of
		// using the runtime color.
		if(!isInEditMode())
		{
			// Alpha FF, so fully opaque. A non-zero value turns on the solid fading edge.
			this.color = 0xFF33B5E5;
		}
	}
	
	/*!
	 * \brief sets the color that this view fades out to
	 * 
	 * \param color the color associated with a 32 bit integer (ARGB)
	 */
	public void
	setSolidColor(int color)
	{
		if(Log.isLoggable(_TAG, Log.DEBUG))Log.d(_TAG,"setSolidColor()");
		this.color = color;
	}
	
	/*!
	 * \brief returns the color that this view fades out to
	 * 
	 * \return the color associated with a 32 bit integer (ARGB)
	 *
	 */	
	@Override
	public
	int 
	getSolidColor()
	{
		if(Log.isLoggable(_TAG, Log.DEBUG))Log.d(_TAG,"getSolidColor()");
		return color;
	}
	
	/*!
	 * \brief sets the color that this view fades out to
	 * 
	 * \param color the color associated with a 32 bit integer (ARGB)
	 */
	public 
	void
	setFadeColor(int color)
	{
		if(Log.isLoggable(_TAG, Log.DEBUG))Log.d(_TAG,"setFadeColor()");
		this.color = color;
	}
	
	/*!
	 * \brief returns the color that this view fades out to
	 * 
	 * \return the color associated with a 32 bit integer (ARGB)
	 *
	 */
	public 
	int 
	getFadeColor()
	{
		if(Log.isLoggable(_TAG, Log.DEBUG))Log.d(_TAG,"getFadeColor()");
		return color;
	}	
}
