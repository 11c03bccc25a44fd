package wck.tools.riboot.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

/**
 * Database helper class used to represent the SQLite database.
 */
public class SQLiteLocal extends SQLiteOpenHelper
{
	private static final String _TAG = "wck.SQLiteLocal";
	
	// Database table
	public static final String TABLE_NAME	     	= "configurations";
	
	// Database columns 
	public static final String COLUMN_ID         	= "_id";
	/**
	 * Read by index 1 in cursorToWidgetConfiguration, so its place in allColumns must stay second.
	 */
	public static final String COLUMN_BOOT_TYPE  	= "boot_type";
	
	// Database creation sql statement
	public static final String DATABASE_CREATE = 
		"create table " + TABLE_NAME +		// configurations
		"(" + 
			COLUMN_ID + 					// _id
				" integer primary key, " +
			COLUMN_BOOT_TYPE + 				// boot_type
				" text not null" + 
		");";

	// Database name and version
	public static final String DATABASE_NAME 	= "widget_configurations.db";
	public static final int DATABASE_VERSION 	= 1;
	
	/**
	 * Constructor <br>
	 * 
	 * @param context
	 */
	public SQLiteLocal(Context context)
	{
		// The version passed here is compared with the one stored in the file; raising
		// DATABASE_VERSION makes the helper call onUpgrade, which wipes every stored
		// configuration.
		super(context, DATABASE_NAME, null, DATABASE_VERSION);
		
		if (Log.isLoggable(_TAG,Log.DEBUG)) Log.d(_TAG,"SQLiteLocal()");
	}

	/**
	 * Called when the database is used for the first time and none 
	 * previously existed. Creates the configurations table.<br>
	 */
	@Override
	public void onCreate(SQLiteDatabase db) 
	{
		if (Log.isLoggable(_TAG,Log.DEBUG)) Log.d(_TAG,"onCreate()");
		
		// Creating the configurations table
		db.execSQL(DATABASE_CREATE);
	}

	/**
	 * Upgrading drops the previous table and creates it again, so all 
	 * stored widget configurations are deleted.
	 */
	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) 
	{
		if (Log.isLoggable(_TAG,Log.DEBUG)) Log.d(_TAG,"onUpgrade()");
		
		// The drop must come before onCreate, because the create statement has no "if not exists"
		// and would fail on the old table.
		db.execSQL("DROP TABLE IF EXISTS " + TABLE_NAME);
		onCreate(db);
	}

}
