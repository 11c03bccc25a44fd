/*
 * Turns an application's numeric flags, process importance and permission list, passed as fragment
 * arguments, into three labelled text lines. onCreateView reads "applicationFlags", "importance"
 * and "permissions". It decodes the first two through getStringArrayListApplicationFlags and
 * getStringApplicationImportance, and writes each result as a "Label: value; value; " string, with
 * "--" when nothing is listed. spanInclusiveToColon then colours each label up to its colon. The
 * label strings and bit constants declared at the top are the lookup tables the decoders match
 * against.
 */
package wck.tools.riboot.fragment;

import android.app.ActivityManager.RunningAppProcessInfo;
import android.os.Bundle;
import android.text.Spannable;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockFragment;

import java.util.ArrayList;

import wck.tools.riboot.R;

/**
 * Fragment used to present the flags, importance and permissions
 * of an application.<br>
 * 
 */
public class F_Flags extends SherlockFragment
{
	private static final String _TAG 			= "wck.F_Flags";
	/**
	 * Static and shared by every F_Flags instance. onCreate raises it, onDestroy lowers it, and it
	 * appears only in debug log output.
	 */
	private 	  static int objectCount 		= 0;

	// String representations for application enumerations
	String SYSTEM 						= "FLAG_SYSTEM";
	String DEBUGGABLE 					= "FLAG_DEBUGGABLE";
	String HAS_CODE 					= "FLAG_HAS_CODE";
	String PERSISTENT 					= "FLAG_PERSISTENT";
	String FACTORY_TEST 				= "FLAG_FACTORY_TEST";
	String ALLOW_TASK_REPARENTING 		= "FLAG_ALLOW_TASK_REPARENTING";
	String ALLOW_CLEAR_USER_DATA 		= "FLAG_ALLOW_CLEAR_USER_DATA";
	String UPDATED_SYSTEM_APP 			= "FLAG_UPDATED_SYSTEM_APP";
	String TEST_ONLY 					= "FLAG_TEST_ONLY";
	String SUPPORTS_SMALL_SCREENS 		= "FLAG_SUPPORTS_SMALL_SCREENS";
	String SUPPORTS_NORMAL_SCREENS 		= "FLAG_SUPPORTS_NORMAL_SCREENS";
	String SUPPORTS_LARGE_SCREENS 		= "FLAG_SUPPORTS_LARGE_SCREENS";
	String RESIZEABLE_FOR_SCREENS 		= "FLAG_RESIZEABLE_FOR_SCREENS";
	String SUPPORTS_SCREEN_DENSITIES	= "FLAG_SUPPORTS_SCREEN_DENSITIES";
	String VM_SAFE_MODE 				= "FLAG_VM_SAFE_MODE";
	String ALLOW_BACKUP 				= "FLAG_ALLOW_BACKUP";
	String KILL_AFTER_RESTORE 			= "FLAG_KILL_AFTER_RESTORE";
	String RESTORE_ANY_VERSION 			= "FLAG_RESTORE_ANY_VERSION";
	String EXTERNAL_STORAGE 			= "FLAG_EXTERNAL_STORAGE";
	String FORWARD_LOCK 				= "FLAG_FORWARD_LOCK";
	String NATIVE_DEBUGGABLE 			= "FLAG_NATIVE_DEBUGGABLE";
	/**
	 * getStringApplicationImportance returns its labels from this group of importance and reason
	 * names, while the FLAG_ names above go to getStringArrayListApplicationFlags.
	 */
	String IMPORTANCE_BACKGROUND		= "IMPORTANCE_BACKGROUND";
	String IMPORTANCE_EMPTY				= "IMPORTANCE_EMPTY";
	String IMPORTANCE_FOREGROUND		= "IMPORTANCE_FOREGROUND";
	String IMPORTANCE_PERCEPTIBLE		= "IMPORTANCE_PERCEPTIBLE";
	String IMPORTANCE_SERVICE 			= "IMPORTANCE_SERVICE";
	String IMPORTANCE_VISIBLE 			= "IMPORTANCE_VISIBLE";
	String IMPORTANCE_PROVIDER_IN_USE	= "IMPORTANCE_PROVIDER_IN_USE";
	String REASON_SERVICE_IN_USE 		= "REASON_SERVICE_IN_USE";
	String REASON_UNKNOWN				= "REASON_UNKNOWN";
	
	// Application Flags
	public static final int FLAG_SYSTEM 					= 1 << 0; 
	/**
	 * Each constant is a single bit, bit n being 1 << n. As static final ints they are
	 * compile-time constants, which the switch in getStringArrayListApplicationFlags needs for its
	 * case labels.
	 */
	public static final int FLAG_DEBUGGABLE 				= 1 << 1;
	public static final int FLAG_HAS_CODE 					= 1 << 2;
	public static final int FLAG_PERSISTENT 				= 1 << 3;
	public static final int FLAG_FACTORY_TEST 				= 1 << 4;
	public static final int FLAG_ALLOW_TASK_REPARENTING 	= 1 << 5;
	public static final int FLAG_ALLOW_CLEAR_USER_DATA 		= 1 << 6;
	public static final int FLAG_UPDATED_SYSTEM_APP 		= 1 << 7;
	public static final int FLAG_TEST_ONLY 					= 1 << 8;
	public static final int FLAG_SUPPORTS_SMALL_SCREENS 	= 1 << 9;
	public static final int FLAG_SUPPORTS_NORMAL_SCREENS 	= 1 << 10;
	public static final int FLAG_SUPPORTS_LARGE_SCREENS 	= 1 << 11;
	public static final int FLAG_RESIZEABLE_FOR_SCREENS 	= 1 << 12;
	public static final int FLAG_SUPPORTS_SCREEN_DENSITIES 	= 1 << 13;
	public static final int FLAG_VM_SAFE_MODE 				= 1 << 14;
	public static final int FLAG_ALLOW_BACKUP 				= 1 << 15;
	public static final int FLAG_KILL_AFTER_RESTORE 		= 1 << 16;
	public static final int FLAG_RESTORE_ANY_VERSION 		= 1 << 17;
	public static final int FLAG_EXTERNAL_STORAGE 			= 1 << 18;
	/**
	 * Bit 19 has no constant here, so a set bit 19 matches no case and adds no name.
	 */
	public static final int FLAG_FORWARD_LOCK 				= 1 << 20;
	public static final int FLAG_NATIVE_DEBUGGABLE 			= 1 << 21;
	
	@Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
		if (Log.isLoggable(_TAG,Log.DEBUG)) Log.d(_TAG,"onCreateView()");
		
        super.onCreateView(inflater, container, savedInstanceState);
        
        View v = inflater.inflate(R.layout.layout_fragment_package_flags, null);
        
    	if (getArguments() != null)
    	{
    		// Set text for application flags at fragment
    		CharSequence applicationFlagsCharSequence = null;
    		TextView applicationFlags = (TextView) v.findViewById(R.id.text_view_application_flags_1);
        	
    		// Bundle.getInt yields 0 when the key is absent; 0 sets no bit, so the line then reads
    		// "Application Flags: --".
    		int iApplicationFlags = getArguments().getInt("applicationFlags");
    		ArrayList<String> stringList = getStringArrayListApplicationFlags(iApplicationFlags);
    		
    		// Ex: "Application Flags: FLAG_SYSTEM; FLAG_DEBUGGABLE;..."
    		String sApplicationFlags = "Application Flags: "; 	
    		// Example: flags 5 (bits 0 and 2) gives "Application Flags: FLAG_SYSTEM;
    		// FLAG_HAS_CODE; ", while flags 0 gives "Application Flags: --".
    		if (stringList.size() == 0) sApplicationFlags += "--";
    		else
	    		for (String string : stringList)
	    			sApplicationFlags += string + "; ";
    		
    		applicationFlagsCharSequence = spanInclusiveToColon(sApplicationFlags, getSherlockActivity().getResources().getColor(R.color.LightYellow));
    		applicationFlags.setText(applicationFlagsCharSequence);
			
			// Set text for application importance at fragment
			TextView importanceFlag = (TextView) v.findViewById(R.id.text_view_application_flags_2);
			int iImportance = getArguments().getInt("importance");
			String sImportance = getStringApplicationImportance(iImportance);
			
			// The prefix is added after the lookup, so the colon spanInclusiveToColon finds is the
			// one after "Importance".
			sImportance = "Importance: " + sImportance;
	    	CharSequence importanceCharSequence = spanInclusiveToColon(sImportance, getSherlockActivity().getResources().getColor(R.color.LightYellow));
	    	importanceFlag.setText(importanceCharSequence);
	    	
	    	
	    	
	    	TextView permissionsTextView = (TextView) v.findViewById(R.id.text_view_application_flags_3);
			// Null when the key is absent. permissionsArray then stays the empty array and the
			// line reads "Permissions: --".
			ArrayList<String> permissionsArrayList = getArguments().getStringArrayList("permissions");
			String[] permissionsArray = new String[] {};
			// Passing a zero-length array makes toArray return a new String array sized to the
			// list.
			if (permissionsArrayList != null) permissionsArray = permissionsArrayList.toArray(permissionsArray);
			
			// Ex: "Permissions: permission_1; permission_2;..."  
    		String sPermissions = "Permissions: "; 	
    		
    		if (permissionsArray == null || permissionsArray.length == 0) sPermissions += "--";
    		else
	    		for (String permission : permissionsArray)
	    			sPermissions += permission + "; ";
    		
    		CharSequence permissionsCharSequence = spanInclusiveToColon(sPermissions, getSherlockActivity().getResources().getColor(R.color.LightYellow));
    		permissionsTextView.setText(permissionsCharSequence);
    	}
        
        return v;
    }
    
    public CharSequence spanInclusiveToColon(String inputString, int color)
    {
    	if (Log.isLoggable(_TAG,Log.DEBUG)) Log.d(_TAG,"spanInclusiveToColon()");
    	
    	Spannable outputCharSequence = Spannable.Factory.getInstance().newSpannable(inputString);
    	// For "Importance: X" the colon is at index 10, so indices 0 to 10 get coloured. Every
    	// caller in this class builds a string with a colon after its label.
    	int colonIndex = inputString.indexOf(':');
        // The end index colonIndex + 1 is exclusive, so the colon itself takes the colour.
        // INCLUSIVE_INCLUSIVE also extends the colour to text later inserted at either boundary.
        outputCharSequence.setSpan(new ForegroundColorSpan(color), 0, colonIndex + 1, Spanned.SPAN_INCLUSIVE_INCLUSIVE);
        
        return outputCharSequence;
    }

    public ArrayList<String> getStringArrayListApplicationFlags(int flags)
    {
    	ArrayList<String> stringList = new ArrayList<String>();
    	// Bits 0 to 21 are tested, which reaches the highest constant, 1 << 21. Any higher bits
    	// set in flags are ignored.
    	for (int i = 0; i < 22; i++)
    	{
    		// Math.pow returns an exact power of two as a double, so the cast gives the same value
    		// as 1 << i.
    		int currentEnum = (int) Math.pow(2, i);
    		// Each currentEnum holds one bit, so the test passes exactly when that bit is set.
    		// Names are added in bit order, lowest first.
    		if ((flags & currentEnum) > 0)
    			switch (currentEnum)
    			{
    			case FLAG_SYSTEM: 					 stringList.add(SYSTEM); 					break;
    			case FLAG_DEBUGGABLE: 				 stringList.add(DEBUGGABLE); 				break;
    			case FLAG_HAS_CODE:					 stringList.add(HAS_CODE);					break;
    			case FLAG_PERSISTENT: 				 stringList.add(PERSISTENT); 				break;
				case FLAG_FACTORY_TEST: 			 stringList.add(FACTORY_TEST); 				break;
				case FLAG_ALLOW_TASK_REPARENTING: 	 stringList.add(ALLOW_TASK_REPARENTING); 	break;
				case FLAG_ALLOW_CLEAR_USER_DATA: 	 stringList.add(ALLOW_CLEAR_USER_DATA);		break;
				case FLAG_UPDATED_SYSTEM_APP: 		 stringList.add(UPDATED_SYSTEM_APP);		break;
				case FLAG_TEST_ONLY: 				 stringList.add(TEST_ONLY);					break;
				case FLAG_SUPPORTS_SMALL_SCREENS: 	 stringList.add(SUPPORTS_SMALL_SCREENS);	break;
				case FLAG_SUPPORTS_NORMAL_SCREENS:	 stringList.add(SUPPORTS_NORMAL_SCREENS); 	break;
				case FLAG_SUPPORTS_LARGE_SCREENS: 	 stringList.add(SUPPORTS_LARGE_SCREENS); 	break;
				case FLAG_RESIZEABLE_FOR_SCREENS: 	 stringList.add(RESIZEABLE_FOR_SCREENS); 	break;
				case FLAG_SUPPORTS_SCREEN_DENSITIES: stringList.add(SUPPORTS_SCREEN_DENSITIES);	break;
				case FLAG_VM_SAFE_MODE: 			 stringList.add(VM_SAFE_MODE); 				break;
				case FLAG_ALLOW_BACKUP: 			 stringList.add(ALLOW_BACKUP); 				break;
				case FLAG_KILL_AFTER_RESTORE: 		 stringList.add(KILL_AFTER_RESTORE);		break;
				case FLAG_RESTORE_ANY_VERSION: 		 stringList.add(RESTORE_ANY_VERSION); 		break;
				case FLAG_EXTERNAL_STORAGE: 		 stringList.add(EXTERNAL_STORAGE); 			break;
				case FLAG_FORWARD_LOCK: 			 stringList.add(FORWARD_LOCK); 				break;
				case FLAG_NATIVE_DEBUGGABLE: 		 stringList.add(NATIVE_DEBUGGABLE); 		break;
    			}
    	}
    	
    	return stringList;
    }
    
    public String getStringApplicationImportance(int iImportance)
    {
    	if (Log.isLoggable(_TAG,Log.DEBUG)) Log.d(_TAG,"getStringApplicationImportance()");
    	
		String result = "";
		// Each case compares against a RunningAppProcessInfo constant, and the matching case sets
		// the label.
		switch (iImportance)
		{
		case RunningAppProcessInfo.IMPORTANCE_BACKGROUND  		: result = IMPORTANCE_BACKGROUND  ; break;
		case RunningAppProcessInfo.IMPORTANCE_EMPTY  			: result = IMPORTANCE_EMPTY  	  ; break;
		case RunningAppProcessInfo.IMPORTANCE_FOREGROUND  		: result = IMPORTANCE_FOREGROUND  ; break;
		case RunningAppProcessInfo.IMPORTANCE_PERCEPTIBLE  		: result = IMPORTANCE_PERCEPTIBLE ; break;
		case RunningAppProcessInfo.IMPORTANCE_SERVICE  			: result = IMPORTANCE_SERVICE  	  ; break;
		case RunningAppProcessInfo.IMPORTANCE_VISIBLE  			: result = IMPORTANCE_VISIBLE  	  ; break;
		case RunningAppProcessInfo.REASON_SERVICE_IN_USE  		: result = REASON_SERVICE_IN_USE  ; break;
		case RunningAppProcessInfo.REASON_UNKNOWN  				: result = REASON_UNKNOWN  	      ; break;
		// A value with no case becomes "--", the same placeholder used for empty flag and
		// permission lines.
		default 												: result = "--"; 				    break;
		}
		
		return result;
    }
    
    @Override
	public void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		// Pre-increment, so the logged count already includes this instance.
		if (Log.isLoggable(_TAG,Log.DEBUG)) Log.d(_TAG,"onCreate():" + ++objectCount);
	}
	
	@Override
	public void onDestroy() 
	{
		super.onDestroy();
		if (Log.isLoggable(_TAG,Log.DEBUG)) Log.d(_TAG,"onDestroy():" + --objectCount);
	}
}
