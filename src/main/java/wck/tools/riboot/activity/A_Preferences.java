/*
 * Shows the app's preference screen and locks three reboot check boxes behind a one-time in-app
 * purchase once a trial period has passed. On creation it loads the preference XML and styles the
 * list. Unless billing checks are skipped or a purchase is already stored, it also starts the
 * billing helper, whose setup callback then queries inventory. Each resume runs
 * displayBuyNowDialogOverlay, which first calls shouldLockPreferences to write the lock flags to
 * default shared preferences, then reads them back to decide whether to show a full-screen
 * purchase dialog. The purchase callback records success in those same preferences and either
 * dismisses the dialog or shows a status line on it.
 */
package wck.tools.riboot.activity;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.Shader;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.app.SherlockPreferenceActivity;
import com.actionbarsherlock.view.MenuItem;
import com.android.vending.billing.util.IabHelper;
import com.android.vending.billing.util.IabResult;
import com.android.vending.billing.util.Inventory;
import com.android.vending.billing.util.Purchase;
import com.android.vending.billing.util.SkuDetails;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;

import java.util.Date;

import wck.tools.riboot.Constants;
import wck.tools.riboot.R;
import wck.tools.riboot.RibootApplication;
import wck.tools.riboot.RibootService;
import wck.tools.riboot.component.ListViewEx;

/**
 * Two static fields, sStatus and buyNowDialog, carry state across callbacks and resumes. sStatus
 * holds the last purchase-failure text, so a dialog rebuilt later shows it again. buyNowDialog is
 * the dialog that the purchase callback, onPause and displayBuyNowDialogOverlay all act on.
 */
public class A_Preferences extends SherlockPreferenceActivity {
	//
	private final String _TAG = "wck.A_Preferences";
	/**
	 * Created in onCreate only when billing checks run and no purchase is stored, so it stays null
	 * otherwise; onDestroy sets it back to null.
	 */
	IabHelper iabHelper = null;
	/**
	 * Bound in onCreate to the ad view in the inflated layout, then paused, resumed and destroyed
	 * along with the activity.
	 */
	AdView adView;
	//
	static String sStatus = null;
	//
	static Dialog buyNowDialog = null;
	/**
	 * One listener serves both dialog buttons and branches on view id. The buy button starts the
	 * purchase flow with the request code that onActivityResult later hands to the helper, and the
	 * result arrives in onIabPurchaseFinishedListener. The uninstall button sends the uninstall
	 * action to RibootService rather than acting here.
	 */
	public View.OnClickListener buyNowOnClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
	    	switch(v.getId()) {
	    		case R.id.buy_now_dialog_button:
	    			if (Log.isLoggable(_TAG, Log.DEBUG)) Log.d(_TAG, "button clicked");
	    			iabHelper.launchPurchaseFlow(A_Preferences.this, Constants.IAB_PRODUCT_SKU_FOR_PREFERENCES,
	    					"inapp",
	    					Constants.IAB_REQUEST_CODE,
	    					onIabPurchaseFinishedListener, 
	    					Constants.IAB_PURCHASE_PAYLOAD);
	    		break;
	    		case R.id.buy_now_dialog_uninstall_button:
	    			if (Log.isLoggable(_TAG, Log.DEBUG)) Log.d(_TAG, "R.id.buy_now_dialog_uninstall_button");
	    			Toast.makeText(A_Preferences.this, "UNINSTALLING KeyGuard Tool Pro!", Toast.LENGTH_LONG).show();
					Intent uninstallIntent = new Intent(Constants.UNINSTALL_APPLICATION_ACTION);
					uninstallIntent.setClass(A_Preferences.this, RibootService.class);
					startService(uninstallIntent);
    			break;
	    	};
		}
	};
	//////////
	IabHelper.OnIabSetupFinishedListener onIabSetupFinishedListener = new IabHelper.OnIabSetupFinishedListener() {
		private final String _TAG = "wck.onIabStupFinLstr";
		@Override
		public void onIabSetupFinished(IabResult result) {
			if (Log.isLoggable(_TAG, Log.DEBUG)) Log.d(_TAG, "onIabSetupFinished()");
 			// The inventory query is chained here so it runs only after setup has succeeded; on a
 			// failed setup nothing more happens, and locking depends on the stored flag alone.
 			if (!result.isSuccess()){
				if (Log.isLoggable(_TAG, Log.DEBUG)) Log.d(_TAG, "did not setup properly");
			}
			else {
				if (Log.isLoggable(_TAG, Log.DEBUG)) Log.d(_TAG, "setup properly");
				iabHelper.queryInventoryAsync(onQueryInventoryFinishedListener);
			}
		}
	};
	//////////
	IabHelper.QueryInventoryFinishedListener onQueryInventoryFinishedListener = new IabHelper.QueryInventoryFinishedListener() {
		private final String _TAG = "wck.onQueryInvFin";
		@Override
		public void onQueryInventoryFinished(IabResult result, Inventory inv) {
			if (Log.isLoggable(_TAG, Log.DEBUG)) Log.d(_TAG, "onQueryInventoryFinished()");
			if (result.isFailure()) {
				if (Log.isLoggable(_TAG, Log.DEBUG)) Log.d(_TAG, "error");
			}
			else {
				if (Log.isLoggable(_TAG, Log.DEBUG)) Log.d(_TAG, "success");
				// When details for the preferences product come back, the purchased flag is
				// committed to default preferences, where the next shouldLockPreferences call
				// reads it.
				SkuDetails skuDetails = inv.getSkuDetails(Constants.IAB_PRODUCT_SKU_FOR_PREFERENCES);
				if (skuDetails == null) { if (Log.isLoggable(_TAG, Log.DEBUG)) Log.d(_TAG, "skuDetails==null"); }
				else {
					if (Log.isLoggable(_TAG, Log.DEBUG)) Log.d(_TAG, "skudetails " + skuDetails.toString());
					SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(A_Preferences.this);
					prefs.edit().putBoolean(Constants.IAB_ALREADY_PURCHASED_PREFERENCES, true).commit();						
				}
			}
		}
	};
	//////////
	IabHelper.OnIabPurchaseFinishedListener onIabPurchaseFinishedListener = new IabHelper.OnIabPurchaseFinishedListener() {
		private final String _TAG = "wck.onIabPrchFinLstr";
		@Override
		public void onIabPurchaseFinished(IabResult result, Purchase info) {
			if (Log.isLoggable(_TAG, Log.DEBUG)) Log.d(_TAG, "onIabPurchaseFinished()");
			SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(A_Preferences.this);
			// Only the item-unavailable, developer-error and already-owned responses close the
			// dialog; any other failure keeps it open and shows the status, so the user can press
			// buy again.
			boolean okToCloseDialog = false;
			if (result.isFailure()) {
				if (Log.isLoggable(_TAG, Log.DEBUG)) Log.d(_TAG, "ERROR PURCHASING ID " + result.getResponse() );
				String status = null;
				switch(result.getResponse()) {
					case IabHelper.BILLING_RESPONSE_RESULT_USER_CANCELED:
						status = "BILLING_RESPONSE_RESULT_USER_CANCELED";
						break;
					case IabHelper.BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE:
						status = "BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE";
						break;
					case IabHelper.BILLING_RESPONSE_RESULT_ITEM_UNAVAILABLE:
						status = "BILLING_RESPONSE_RESULT_ITEM_UNAVAILABLE";
						okToCloseDialog = true;
						break;
					case IabHelper.BILLING_RESPONSE_RESULT_DEVELOPER_ERROR:
						status = "BILLING_RESPONSE_RESULT_DEVELOPER_ERROR";
						okToCloseDialog = true;
						break;
					case IabHelper.BILLING_RESPONSE_RESULT_ERROR:
						status = "BILLING_RESPONSE_RESULT_ERROR";
						break;
					case IabHelper.BILLING_RESPONSE_RESULT_ITEM_ALREADY_OWNED:
						status = "BILLING_RESPONSE_RESULT_ITEM_ALREADY_OWNED";
						// Already owned is treated as purchased, so the next resume finds no lock
						// and shows no dialog.
						prefs.edit().putBoolean(Constants.IAB_ALREADY_PURCHASED_PREFERENCES, true).commit();
						okToCloseDialog = true;
						break;
					default:
						// Response codes not listed above are shown as the bare number.
						status = String.valueOf(result.getResponse());
						break;
				};
				if (Log.isLoggable(_TAG, Log.DEBUG)) Log.d(_TAG, status);
				// Kept in the static field so a dialog rebuilt on the next resume shows the same
				// text.
				sStatus = "Status: " + status;
				if (okToCloseDialog) {
					buyNowDialog.dismiss();
					// Cleared so that onPause skips the dismiss.
					buyNowDialog = null;					
				}
				else {
					((TextView) buyNowDialog.findViewById(R.id.buy_now_dialog_status)).setText(sStatus);
				}
			}
			else {
				if (info == null) {
					if (Log.isLoggable(_TAG, Log.DEBUG)) Log.d(_TAG, "info==null");
					else if (Log.isLoggable(_TAG, Log.DEBUG)) Log.d( _TAG, "PURCHASED " + info.getSku().toString() );
				}
				// Any successful result records the purchase, whether or not info is null; the
				// null check above only affects logging.
				prefs.edit().putBoolean(Constants.IAB_ALREADY_PURCHASED_PREFERENCES, true).commit();
				buyNowDialog.dismiss();
			}
		}
	};
	//////////
	IabHelper.OnConsumeFinishedListener onConsumeFinishedListener = new IabHelper.OnConsumeFinishedListener() {
		private final String _TAG = "wck.onConsmFinLstr";
		@Override
		public void onConsumeFinished(Purchase purchase, IabResult result) {
			if (Log.isLoggable(_TAG, Log.DEBUG)) Log.d(_TAG, "onConsumeFinished()");
			if (result.isFailure()) {
			}
		}
	};
    //////////
    @Override
    public void onCreate(Bundle savedInstanceState) {
		if (Log.isLoggable(_TAG, Log.DEBUG)) Log.d(_TAG, "onCreate()");
      	/**
      	 *  Super call
      	 */
        super.onCreate(savedInstanceState);
        /**
         * layout preference activity
         */
		View preferenceActivity = getLayoutInflater().inflate(R.layout.layout_preference_activity, null);
		// The custom layout is set before the preferences are added, so getListView returns this
		// layout's list, which the ListViewEx cast below relies on.
		setContentView(preferenceActivity);
        /**
         *  Load all preferences
         */
        addPreferencesFromResource(R.xml.preferenceactivity_preferences);
        /**
         *  Style it
         */
		ListViewEx list = (ListViewEx) getListView();
		list.setSolidColor(Color.rgb(0, 203, 203));
		list.setHorizontalScrollBarEnabled(false);
		list.setVerticalScrollBarEnabled(false);
		list.setDivider(null);
        // Makes the action-bar icon act as up; onOptionsItemSelected handles it by finishing.
        getSupportActionBar().setHomeButtonEnabled(true);
	    getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		/**
		 * load billing
		 */
		if (!RibootApplication.skipBillingCheck) {	
			// Setup is asynchronous and continues in onIabSetupFinishedListener, so iabHelper
			// exists but cannot serve requests until that callback runs.
			SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
			boolean alreadyPurchased = prefs.getBoolean(Constants.IAB_ALREADY_PURCHASED_PREFERENCES, false);		
			if (!alreadyPurchased) {
				if (Log.isLoggable(_TAG, Log.DEBUG)) Log.d("onCreate", "restarted==true&&skipBillingCheck==true)");						
				iabHelper = new IabHelper(this, Constants.BASE64_PUBLIC_KEY);
				iabHelper.enableDebugLogging(true);
				iabHelper.startSetup(onIabSetupFinishedListener);			
			}
		}
		/**
		 * load ad
		 */
		adView = (AdView) findViewById(R.id.adView);
		AdRequest.Builder adRequestBuilder = new AdRequest.Builder();
		// Ads sent to these test devices come back as test ads instead of live ones.
		adRequestBuilder.addTestDevice(AdRequest.DEVICE_ID_EMULATOR);
		adRequestBuilder.addTestDevice(Constants.DEVICE_EVO_VIEW_4G_HASH);
		adRequestBuilder.addTestDevice(Constants.DEVICE_NEXUS_7_HASH);		
		adView.loadAd(adRequestBuilder.build());
    }
    //////////
	public boolean shouldLockPreferences() {
		// Recomputes the lock state on every call and applies it to the three check boxes. It also
		// saves the inputs and the result, so displayBuyNowDialogOverlay can read them back.
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
		/*****************************
		 * determine if we should lock the preferences:
		 * 	1. we have expired demo mode
		 * 	2. we are connected to the internet
		 * 	3. nothing has been purchased yet
		 */
		Date now = new Date();
		// The trial ends once more than 259,200,000 ms (72 hours) have passed since installation.
		// For example, 80 hours is 288,000,000 ms, which gives true; exactly 72 hours gives false
		// because the test is strict.
		boolean demoExpired = (now.getTime() - RibootApplication.installationDate.getTime() > 259200000); // 3 days
		boolean alreadyPurchased = prefs.getBoolean(Constants.IAB_ALREADY_PURCHASED_PREFERENCES, false);
		boolean online = isOnline();
		CheckBoxPreference riboot_upon_boot_twice_counter_check_box = (CheckBoxPreference) findPreference("preference_checkbox_riboot_upon_boot");
		CheckBoxPreference riboot_upon_wake = (CheckBoxPreference) findPreference("preference_checkbox_riboot_upon_wake");
		CheckBoxPreference riboot_upon_sleep = (CheckBoxPreference) findPreference("preference_checkbox_riboot_upon_sleep");	
		boolean shouldLockPreferences = false;
		// All three conditions are needed, so while offline the boxes stay usable even after the
		// trial has ended.
		if (demoExpired &&
				online &&
				!alreadyPurchased) shouldLockPreferences = true;
		if (shouldLockPreferences) {
			// The boxes are unchecked before being disabled, so the stored values for these keys
			// become false.
			riboot_upon_boot_twice_counter_check_box.setChecked(false);
			riboot_upon_wake.setChecked(false);
			riboot_upon_sleep.setChecked(false);
			riboot_upon_boot_twice_counter_check_box.setEnabled(false);
			riboot_upon_wake.setEnabled(false);
			riboot_upon_sleep.setEnabled(false);
		}
		else {
			// Unlocking only re-enables the boxes; it does not restore any earlier checked state.
			riboot_upon_boot_twice_counter_check_box.setEnabled(true);
			riboot_upon_wake.setEnabled(true);
			riboot_upon_sleep.setEnabled(true);			
		}		
		// Each flag is committed synchronously in its own edit before the result is returned.
		prefs.edit().putBoolean("demo_expired", demoExpired).commit();
		prefs.edit().putBoolean("should_lock_preferences", shouldLockPreferences).commit();
		prefs.edit().putBoolean("online", online).commit();
		
		return shouldLockPreferences;
	}
    //////////
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (Log.isLoggable(_TAG, Log.DEBUG)) Log.d(_TAG, "onActivityResult()");
		if (iabHelper != null) {
			// Results go to the helper first, and only results it does not consume reach the
			// superclass; with no helper, nothing is passed on.
			if (!iabHelper.handleActivityResult(requestCode, resultCode, data)) {
				super.onActivityResult(requestCode, resultCode, data);
			}						
		}

	}	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (Log.isLoggable(_TAG, Log.DEBUG)) Log.d(_TAG, "onDestroy()");
		///////////////////////		
		if (iabHelper != null)
			iabHelper.dispose();
		// Set to null after disposal so that later activity results skip the helper.
		iabHelper = null;
		//
		if (adView != null) adView.destroy();
	}	
	@Override
	protected void onPause() {
		super.onPause();
		if (Log.isLoggable(_TAG, Log.DEBUG)) Log.d(_TAG, "onPause()");
		// Dismissed on pause because onResume builds a new dialog whenever the screen is still
		// locked.
		if (buyNowDialog != null) buyNowDialog.dismiss();	
		if (adView != null) adView.pause();
	}
	@Override
	protected void onResume() {
		super.onResume();
		if (Log.isLoggable(_TAG, Log.DEBUG)) Log.d(_TAG, "onResume()");
		// Runs on every resume, so the lock state and the dialog are checked again after returning
		// from the purchase flow.
		displayBuyNowDialogOverlay();
		if (adView != null) adView.resume();
	}	
	//////////
    public boolean isOnline() {
        // Uses the ConnectivityManager held by RibootApplication; having no active network, or one
        // that is not yet connected, counts as offline.
        NetworkInfo networkInfo = RibootApplication.connectivityManager.getActiveNetworkInfo();
        if (networkInfo != null && networkInfo.isConnected()) {
            return true;
        }
        return false;
    }
    //////////
	public void displayBuyNowDialogOverlay() {
		if (Log.isLoggable(_TAG, Log.DEBUG)) Log.d(_TAG, "displayBuyNowDialogOverlay()");
		// Called for its side effects: it updates the check boxes and writes the flags read below,
		// so those reads must come after this call.
		shouldLockPreferences();
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);

		boolean alreadyPurchased = prefs.getBoolean(Constants.IAB_ALREADY_PURCHASED_PREFERENCES, false);
		boolean shouldLockPreferences = prefs.getBoolean("should_lock_preferences", false);
		boolean demoExpired = prefs.getBoolean("demo_expired", false);	
		boolean online = prefs.getBoolean("online", false);
		
		if (Log.isLoggable(_TAG, Log.DEBUG)) {
			Log.d(_TAG, "alreadyPurchased==" + alreadyPurchased);
			Log.d(_TAG, "shouldLock==" + shouldLockPreferences);
			Log.d(_TAG, "demoExpired==" + demoExpired);
			Log.d(_TAG, "online==" + online);		
		}
		
		if (shouldLockPreferences) {
			// A full-screen dialog with a half-transparent black window background (alpha 125 of
			// 255) covers the locked list.
			buyNowDialog = new Dialog(A_Preferences.this, android.R.style.Theme_Holo_NoActionBar_Fullscreen);
			buyNowDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
			Drawable d = new ColorDrawable(Color.BLACK);
			d.setAlpha(125);
			LayoutInflater li = (LayoutInflater) getApplicationContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			View vv = li.inflate(R.layout.buy_now_dialog_a_preferences, null);
			// the image
			View v;
			// The background of this image view is retiled by fixBackgroundRepeat once the content
			// is set.
			v = vv.findViewById(R.id.buy_now_dialog_image);
			// the text
			TextView tv = (TextView) vv.findViewById(R.id.buy_now_dialog_status);
			// Shows the status from an earlier failed purchase, if there was one.
			if (sStatus != null) {
				tv.setText(A_Preferences.this.sStatus); 
			}
			// the button
			Button b = (Button) vv.findViewById(R.id.buy_now_dialog_button);
			b.setOnClickListener(buyNowOnClickListener);
			Button b2 = (Button) vv.findViewById(R.id.buy_now_dialog_uninstall_button);
			b2.setOnClickListener(buyNowOnClickListener);
			
			buyNowDialog.setContentView(vv);
			buyNowDialog.getWindow().setBackgroundDrawable(d);
			fixBackgroundRepeat(v);
			buyNowDialog.show();
		}
		
	}
    //////////
	public void fixBackgroundRepeat(View view) {
		if (Log.isLoggable(_TAG, Log.DEBUG)) Log.d(_TAG, "fixBackgroundRepeat()");
	    // Only a BitmapDrawable background is changed. The copy is tiled horizontally in landscape
	    // and vertically in portrait; in any other orientation it is left untiled.
	    Drawable bg = view.getBackground();
	    if (bg != null) {
	        if (bg instanceof BitmapDrawable) {
	            BitmapDrawable bmp = (BitmapDrawable) bg;
	            bmp.mutate(); // make sure that we aren't sharing state anymore
	            int orientation = this.getResources().getConfiguration().orientation;
	        	switch(orientation) {
	        		case Configuration.ORIENTATION_LANDSCAPE:
	        			bmp.setTileModeX(Shader.TileMode.REPEAT);
	        			break;
	        		case Configuration.ORIENTATION_PORTRAIT:
	        			bmp.setTileModeY(Shader.TileMode.REPEAT);
	        			break;
	        	};
				if (Log.isLoggable(_TAG, Log.DEBUG)) Log.d(_TAG, "fixed background repeat");
	        }
	    }
	}
    //////////
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (Log.isLoggable(_TAG, Log.DEBUG)) Log.d(_TAG, "onOptionsItemSelected()");
		int id = item.getItemId();
		switch(id) {
			// The home button enabled in onCreate closes this screen.
			case android.R.id.home:
				finish();
				return true;
		}
		return super.onOptionsItemSelected(item);
	}    
    //////////
	@Override
	protected void finalize() throws Throwable {
		// Only logs the collection of the activity before the normal finalizer runs.
		if (Log.isLoggable(_TAG, Log.DEBUG)) Log.d(_TAG, "finalize()");
		super.finalize();
	}
}
