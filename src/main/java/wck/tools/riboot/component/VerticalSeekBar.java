/*
 * Seek bar turned vertical by swapping width and height in measuring and sizing and rotating the
 * canvas a quarter turn. It keeps its own listener and drives it from its own touch handling, so
 * callbacks report the vertical position.
 */
package wck.tools.riboot.component;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.widget.SeekBar;

public class 
VerticalSeekBar extends SeekBar 
{
	private static final String _TAG = "wck.VerticalSeekBar";

	public 
	VerticalSeekBar(Context context)
	{
		super(context);
		if(Log.isLoggable(_TAG, Log.DEBUG))Log.d(_TAG,"VerticalSeekBar()");
	}
	
	public
	VerticalSeekBar(Context context, AttributeSet attrs, int defStyle) 
	{
		super(context, attrs, defStyle);
		if(Log.isLoggable(_TAG, Log.DEBUG))Log.d(_TAG,"VerticalSeekBar(Context,AttributeSet,int)");
	}
	
	public 
	VerticalSeekBar(Context context, AttributeSet attrs) 
	{
		super(context, attrs);
		if(Log.isLoggable(_TAG, Log.DEBUG))Log.d(_TAG,"VerticalSeekBar(Context,AttributeSet)");
	}
	
	@Override
	protected 
	void onSizeChanged(int w, int h, int oldw, int oldh) 
	{
		// Width and height are swapped so the base bar lays itself out as if horizontal.
		super.onSizeChanged(h, w, oldh, oldw);
	}
	
	@Override
	protected synchronized
	void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
	{
		super.onMeasure(heightMeasureSpec, widthMeasureSpec);
		// The base class measured with swapped specs, so its results are swapped back.
		setMeasuredDimension(getMeasuredHeight(), getMeasuredWidth());
	}
	
	/**
	 * Held here and not passed to the base class, so only onTouchEvent below invokes it.
	 */
	private OnSeekBarChangeListener myListener;
	
	@Override
	public
	void setOnSeekBarChangeListener(OnSeekBarChangeListener mListener)
	{
		if(Log.isLoggable(_TAG, Log.DEBUG))Log.d(_TAG,"setOnSeekBarChangeListener()");
		this.myListener = mListener;
	}
		
	@Override 
	protected 
	void onDraw(Canvas c)
	{
		// Rotating by -90 degrees and shifting by the height puts the horizontal drawing upright
		// inside the tall view.
		c.rotate(-90);
		c.translate(-getHeight(), 0);		
		super.onDraw(c);
	}
	
	@Override
	public 
	boolean onTouchEvent(MotionEvent event)
	{
		if(!isEnabled())
		{
			return false;
		}

		switch (event.getAction()) 
		{
			
			case MotionEvent.ACTION_DOWN:
				// A press alone does not change progress; only moves do.
				if (myListener != null) myListener.onStartTrackingTouch(this);
				break;
				
			case MotionEvent.ACTION_MOVE:
				// The top of the bar maps to max; for example, max 100, height 200 and y 50 give
				// 100 - 25 = 75.
				setProgress(getMax() - (int)(getMax() * event.getY() / getHeight()));
				onSizeChanged(getWidth(), getHeight(), 0, 0);
				if (myListener != null) myListener.onProgressChanged(this,getProgress(), true);
				break;
	
			case MotionEvent.ACTION_UP:
				if (myListener != null) myListener.onStopTrackingTouch(this);
				break;
		}
		
		// Every event on an enabled bar is consumed; actions other than down, move and up reach no
		// listener.
		return true;
	}
}
