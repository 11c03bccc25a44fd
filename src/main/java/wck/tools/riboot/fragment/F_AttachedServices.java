/*
 * Builds the attached-services view from the fragment arguments. onCreateView inflates the layout
 * and, when arguments exist, joins the "services" string array into one "Class Names: " line, and
 * spanInclusiveToColon colours its label light yellow.
 */
package wck.tools.riboot.fragment;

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

import wck.tools.riboot.R;

/**
 * Fragment used to present the attached services to an
 * application.<br>
 * 
 */
public class F_AttachedServices extends SherlockFragment
{
	private static final String _TAG = "wck.F_AttachedServices";
	
	@Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
		if (Log.isLoggable(_TAG,Log.DEBUG)) Log.d(_TAG,"onCreateView()");
		
        super.onCreateView(inflater, container, savedInstanceState);
        
        View v = inflater.inflate(R.layout.layout_fragment_attached_services, null);
        
    	if (getArguments() != null)
    	{
    		// Set the "Services" property at fragment
        	// "attached services"
        	
        	TextView attachedServices = (TextView) v.findViewById(R.id.fragment_attached_services_text_view_2);
        	String[] services = getArguments().getStringArray("services");
        	String sClassNames = "Class Names: ";
        	// Every name is followed by "; ", so {"A", "B"} gives "Class Names: A; B; ", trailing
        	// separator included.
        	for (String serviceName : services) sClassNames += serviceName + "; "; 
        	
        	CharSequence servicesCharSequence = spanInclusiveToColon(sClassNames, getSherlockActivity().getResources().getColor(R.color.LightYellow));
        	attachedServices.setText(servicesCharSequence);
    	}
        
        return v;
    }
	
	public CharSequence spanInclusiveToColon(String inputString, int color)
    {
    	if (Log.isLoggable(_TAG,Log.DEBUG)) Log.d(_TAG,"spanInclusiveToColon()");
    	
    	Spannable outputCharSequence = Spannable.Factory.getInstance().newSpannable(inputString);
    	// In "Class Names: ..." the colon sits at index 11, and the end argument is exclusive, so
    	// the colour covers indices 0 to 11: the label and its colon.
    	int colonIndex = inputString.indexOf(':');
        outputCharSequence.setSpan(new ForegroundColorSpan(color), 0, colonIndex + 1, Spanned.SPAN_INCLUSIVE_INCLUSIVE);
        
        return outputCharSequence;
    }


	/**
	 * Static, so every instance of this class shares it. onCreate raises it and onDestroy lowers
	 * it, so the logged number counts fragments created and not yet destroyed.
	 */
	private static int objectCount = 0;
	@Override
	public void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		if (Log.isLoggable(_TAG,Log.DEBUG)) Log.d(_TAG,"onCreate():" + ++objectCount);
	}
	
	@Override
	public void onDestroy() 
	{
		super.onDestroy();
		if (Log.isLoggable(_TAG,Log.DEBUG)) Log.d(_TAG,"onDestroy():" + --objectCount);
	}
	
}
