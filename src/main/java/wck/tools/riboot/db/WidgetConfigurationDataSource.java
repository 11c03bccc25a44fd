package wck.tools.riboot.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteQueryBuilder;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

/**
 * Database handler class used to perform CRUD operations at the SQLite
 * database about the widget configurations.<br>
 */

public class WidgetConfigurationDataSource
{
	
	private static final String _TAG = "wck.WidgConfDataSource";
	
	private SQLiteLocal dbHelper;
	private SQLiteDatabase database;
	/**
	 * Order matters: cursorToWidgetConfiguration reads index 0 as the id and index 1 as the boot
	 * type.
	 */
	private String[] allColumns = { 
		SQLiteLocal.COLUMN_ID, 
		SQLiteLocal.COLUMN_BOOT_TYPE 
	};
	
	/**
	 * Database manager constructor<br>
	 * 
	 * @param context
	 */
	public WidgetConfigurationDataSource(Context context) 
	{
		if (Log.isLoggable(_TAG,Log.DEBUG)) Log.d(_TAG,"WidgetConfigurationDataSource()");
		
		dbHelper = new SQLiteLocal(context);
	}

	/**
	 * Open the database and keep it as "writable"
	 * 
	 * @throws SQLException
	 */
	public void open() throws SQLException 
	{
		if (Log.isLoggable(_TAG,Log.DEBUG)) Log.d(_TAG,"open()");
		
		// Must run before any other method here; until then database is null and every query
		// throws.
		database = dbHelper.getWritableDatabase();
	}

	/**
	 * 
	 * Close the database connection
	 * 
	 */
	public void close() 
	{
		if (Log.isLoggable(_TAG,Log.DEBUG)) Log.d(_TAG,"close()");
		
		// Closing the helper closes the database from open(); open() has to be called again before
		// further use.
		dbHelper.close();
	}

	/**
	 * 
	 * This method inserts one record at the SQLite database.<br>
	 * 
     * @param widgetId				Widget id, used as the row id
     * @param sWidgetConfiguration	Boot type to store
     * @return The inserted configuration as read back from the database
	 */
	public WidgetConfiguration createWidgetConfiguration(long widgetId, String sWidgetConfiguration)
	{
		if (Log.isLoggable(_TAG,Log.DEBUG)) Log.d(_TAG,"createWidgetConfiguration()");
		
		ContentValues values = new ContentValues();
	    values.put(SQLiteLocal.COLUMN_ID, widgetId);
	    values.put(SQLiteLocal.COLUMN_BOOT_TYPE, sWidgetConfiguration);
	    
	    // With an id already stored (a widget configured again), its row is replaced.
	    long insertId = database.insertWithOnConflict(SQLiteLocal.TABLE_NAME, null, values, SQLiteDatabase.CONFLICT_REPLACE);
	    
	    Cursor cursor = database.query(SQLiteLocal.TABLE_NAME,
	        allColumns, SQLiteLocal.COLUMN_ID + " = " + insertId, null,
	        null, null, null);
	    
	    cursor.moveToFirst();
	    WidgetConfiguration newWidgetConfiguration = cursorToWidgetConfiguration(cursor);
	    cursor.close();
	    
	    return newWidgetConfiguration;
 	}
	
	/**
	 * 
	 * This method deletes one record at the SQLite database.<br>
     * 
     * @param widgetId		Widget id
	 */
	public void deleteWidgetConfiguration(int widgetId) 
	{
		if (Log.isLoggable(_TAG,Log.DEBUG)) Log.d(_TAG,"deleteWidgetConfiguration()");
		
		// The id is compared as quoted text; SQLite's column affinity turns it back into an
		// integer, so rows still match.
		database.delete(SQLiteLocal.TABLE_NAME, SQLiteLocal.COLUMN_ID + " = '" + Long.toString(widgetId) + "'", null);
		
		if (existsWidgetConfiguration(widgetId)) { }
	}
	
	/**
	 * 
	 * This method checks to see if some widget configuration exists in the database
	 * 
     * @param widgetId	Widget id
     * 
     * @return 			Returns True if widget is in the database
	 */
	public boolean existsWidgetConfiguration(long widgetId) 
	{
		if (Log.isLoggable(_TAG,Log.DEBUG)) Log.d(_TAG,"existsWidgetConfiguration()");

		SQLiteQueryBuilder queryBuilder = new SQLiteQueryBuilder(); 
		
		String sTableName  			= SQLiteLocal.TABLE_NAME;
		String sSelection 			= SQLiteLocal.COLUMN_ID + " = '" + Long.toString(widgetId) + "'";	
		String[] sProjectionIn  	= allColumns;
		
		queryBuilder.setTables(sTableName);
		// The string built here is not kept; only the query below touches the database.
		queryBuilder.buildQuery(
				sProjectionIn, 				// columnsIn
				sSelection,  				// String selection
				null,						// String groupBy
				null, 						// String having
				null, 						// String sortOrder
				null						// String limit
         );
		
		Cursor cursor = queryBuilder.query(database,
					sProjectionIn, 
					sSelection, null, null, null, null);
    
		int cursorLength = cursor.getCount();    
		cursor.close();
		
		// Any row counts; since _id is the primary key there is at most one.
		return (cursorLength > 0) ? true : false;
	}
	
	/**
	 * 
	 * This method gets one widget configuration at the SQLite database by its id
     * 
     * @param id		Widget id
     * @return			The configuration, or null if none is stored
	 */
	public WidgetConfiguration getWidgetConfigurationFromId(long id) 
	{
		WidgetConfiguration widgetConfiguration = null;
		
		if (Log.isLoggable(_TAG,Log.DEBUG)) Log.d(_TAG,"getWidgetConfigurationFromId()");
			
		SQLiteQueryBuilder queryBuilder = new SQLiteQueryBuilder(); 
			
		String sTableName  			= SQLiteLocal.TABLE_NAME;
		String sSelection 			= SQLiteLocal.COLUMN_ID + " = '" + Long.toString(id) + "'";	
			
		String[] sProjectionIn  	= allColumns;
			
		queryBuilder.setTables(sTableName);
			    
		Cursor cursor = queryBuilder.query(
				database,
				sProjectionIn, 
				sSelection, 
				null, 
				null, 
				null, 
				null);
			    
		// Avoid "CursorIndexOutOfBoundsException"
		cursor.moveToFirst();
		// The count check keeps an empty result from being read, so a missing id gives null.
		if (cursor.getCount() > 0)  
			widgetConfiguration = cursorToWidgetConfiguration(cursor);
		cursor.close();
	     
		return widgetConfiguration;
	}
	
	public void deleteAllWidgetConfigurations() 
	{
		if (Log.isLoggable(_TAG,Log.DEBUG)) Log.d(_TAG,"deleteAllWidgetConfigurations()");
		
		database.delete(SQLiteLocal.TABLE_NAME, null, null);
	}

	/**
	 * 
	 * This method gets all the widget configurations stored at the
	 * SQLite database.<br>
	 * 
     */
	public List<WidgetConfiguration> getAllWidgetConfigurations()
	{
		if (Log.isLoggable(_TAG,Log.DEBUG)) Log.d(_TAG,"getAllWidgetConfigurations()");
		
		List<WidgetConfiguration> widgetConfigurations = new ArrayList<WidgetConfiguration>();
		Cursor cursor = database.query(
				SQLiteLocal.TABLE_NAME,
				allColumns, 
				null, 
				null, 
				null, 
				null, 
				null
			);
		
		// On an empty table moveToFirst leaves the cursor after the last row, so the loop runs
		// zero times and an empty list is returned.
		cursor.moveToFirst();
	    while (!cursor.isAfterLast()) {
	    	WidgetConfiguration widgetConfiguration = cursorToWidgetConfiguration(cursor);
	    	widgetConfigurations.add(widgetConfiguration);
	    	cursor.moveToNext();
	    }
	    
	    cursor.close();
	    if (Log.isLoggable(_TAG,Log.DEBUG)) Log.d(_TAG,widgetConfigurations.toString());
	    
	    return widgetConfigurations;
	}

	/**
	 * 
	 * The current cursor row, read by column index, is 
	 * moved to a "WidgetConfiguration" object.<br>
	 * 
	 * @param   cursor	Database fetching results
	 * 
	 * @return	Mapped cursor results to a "WidgetConfiguration" instance object
	 */
	private WidgetConfiguration cursorToWidgetConfiguration(Cursor cursor) 
	{
		if (Log.isLoggable(_TAG,Log.DEBUG)) Log.d(_TAG,"cursorToWidgetConfiguration()");
		
		WidgetConfiguration widgetConfiguration = new WidgetConfiguration();
		widgetConfiguration.setId(cursor.getLong(0));
		widgetConfiguration.setBootType(cursor.getString(1));
		
		return widgetConfiguration;
	}
	
}
