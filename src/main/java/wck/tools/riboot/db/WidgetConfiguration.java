package wck.tools.riboot.db;

import android.util.Log;

/**
 * Widget configuration stored locally at the phone
 * 
 */
public class WidgetConfiguration
{
	private static final String _TAG = "wck.WidgConf";
	
	/**
	 * Holds the row's _id, which is the widget id given at insert time, not a generated key.
	 */
	private long id;
	private String bootType;
	
	/**
	 * Get item ID at the SQLite database
	 * 
	 * @return
	 */
	public long getId()							
	{
		if (Log.isLoggable(_TAG,Log.DEBUG)) Log.d(_TAG,"getId()");
		return id;
	}
	
	/**
	 * 
	 * Set item id at the SQLite database
	 * 
	 * @param id
	 */
	public void setId(long id)			
	{
		if (Log.isLoggable(_TAG,Log.DEBUG)) Log.d(_TAG,"setId()");
		
		this.id = id;		
	}
	
	/**
	 * 
	 * Get boot type at the SQLite database
	 * 
	 * @return
	 */
	public String getBootType()							
	{
		if (Log.isLoggable(_TAG,Log.DEBUG)) Log.d(_TAG,"getBootType()");
		
		return bootType;
	}
	
	/**
	 * 
	 * Set boot type at the SQLite database
	 * 
	 * @param bootType
	 */
	public void setBootType(String bootType)			
	{
		if (Log.isLoggable(_TAG,Log.DEBUG)) Log.d(_TAG,"setBootType()");
		this.bootType = bootType;		
	}
	
	/**
	 * Print only the boot type and its id.
	 */
	@Override
	public String toString()
	{
		if (Log.isLoggable(_TAG,Log.DEBUG)) Log.d(_TAG,"toString()");
		
		String sReturn = "";
		
		// A bootType of null prints as the text "null", e.g. id 7 with no boot type gives "7
		// null".
		sReturn += Long.toString(id) + " " + bootType;
	    
	    return sReturn;
	}
}
