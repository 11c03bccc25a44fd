/*
 * Runs the app's main screen: a three-page ViewPager kept in step with three action-bar tabs, plus
 * a bound local service, a banner ad, a Google+ +1 button and a trial lock backed by in-app
 * billing. onCreate builds the tabs and pager, binds RibootService, starts billing setup only
 * while the purchase flag in default shared preferences is false, and loads the ad. Selecting the
 * first or second tab while that flag is false calls displayBuyNowDialogOverlay, which recomputes
 * the lock through shouldLockTaskManager and may show a full-screen dialog whose buttons start a
 * purchase or ask the service to uninstall. Billing callbacks write the purchase flag back to the
 * same preferences, so later tab selections skip the dialog. onResume registers two broadcast
 * receivers and a preference listener that onPause unregisters, so those calls must stay paired.
 */
package wck.tools.riboot;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.IntentSender;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.Shader;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockFragment;
import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.android.vending.billing.util.IabHelper;
import com.android.vending.billing.util.IabResult;
import com.android.vending.billing.util.Inventory;
import com.android.vending.billing.util.Purchase;
import com.android.vending.billing.util.SkuDetails;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesClient;
import com.google.android.gms.common.SignInButton;
import com.google.android.gms.plus.PlusClient;
import com.google.android.gms.plus.PlusOneButton;
import com.google.android.vending.licensing.AESObfuscator;
import com.google.android.vending.licensing.LicenseChecker;
import com.google.android.vending.licensing.LicenseCheckerCallback;
import com.google.android.vending.licensing.ServerManagedPolicy;

import java.util.Date;

import wck.tools.riboot.activity.A_About;
import wck.tools.riboot.activity.A_Preferences;
import wck.tools.riboot.fragment.F_Home;
import wck.tools.riboot.fragment.F_TaskListServices;
import wck.tools.riboot.fragment.F_TaskListTasks;

/**
 * Acts as its own Google+ connection and +1 click listener, so the PlusClient built in
 * setupGooglePlusConnection and the +1 button both report back to this instance.
 */
public class Riboot extends SherlockFragmentActivity implements GooglePlayServicesClient.ConnectionCallbacks,
		GooglePlayServicesClient.OnConnectionFailedListener, PlusOneButton.OnPlusOneClickListener
{
    private final String _TAG = "wck.Riboot";
    /**
     * Reassigned on every onCreate, so it refers to the most recently created instance of this
     * activity.
     */
    public static Riboot riboot = null;
    /**
     * Incremented inside the onCreate debug log expression, so it counts every creation for the
     * life of the process.
     */
    public static int ribootCount = 0;
    private static int objectCount = 0;
    /**
     * Becomes true once the service binder arrives; being static it stays true for later
     * instances, and onCreate only logs it.
     */
    private static boolean restarted = false;
    private Handler handler = null;
    public RibootService ribootService = null;
    /**
     * True only between onServiceConnected and an unbind or disconnect; doUnbindService checks it
     * so unbindService is not called for a connection that never completed.
     */
    private boolean mBound = false;
    /**
     * Holds the most recent lock dialog; onPause dismisses it and the purchase callback dismisses
     * it and sometimes clears it.
     */
    Dialog buyNowDialog = null;
	AdView adView;


    /*
     * Licensing
     */
    LicenseChecker licenseChecker;
    AESObfuscator aesObfuscator;
    String deviceId;
    ServerManagedPolicy serverManagedPolicy;
    Handler licenseCheckerHandlerToRiboot;
    LicenseCheckerCallbackResult licenseCheckerCallbackResult;
    static boolean licenseChecked = false;


    /*
     * In-app Billing
     */
    IabHelper iabHelper = null;
    /**
     * Status text from the last failed purchase; displayBuyNowDialogOverlay copies it into the
     * dialog when non-null, and being static it carries over to new dialogs and new instances in
     * the same process.
     */
    static String sStatus = null;


    /*
     * Google+
     */
    PlusClient googlePlusClient = null;
    /**
     * Last failure reported by onConnectionFailed; cleared when a resolution returns RESULT_OK.
     */
    ConnectionResult googlePlusConnectionResult = null;
    PlusOneButton plusOneButton = null;
    SignInButton loginButton = null;
    /**
     * Used both for startResolutionForResult and for plusOneButton.initialize, so the
     * REQUEST_CODE_RESOLVE_ERR branch in onActivityResult handles results from either source.
     */
    final static int REQUEST_CODE_RESOLVE_ERR = 9000;
    /**
     * Request code for the +1 intent started in onPlusOneClick; a RESULT_OK for it triggers the
     * thank-you dialog.
     */
    final static int PLUS_ONE_BUTTON_START_ACTIVITY = 9001;
    /**
     * Page address handed to plusOneButton.initialize in onResume.
     */
    final static String PLUS_ONE_SITE = "https://market.android.com/details?id=wck.tools.riboot";


    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
		// Published first so any code reading Riboot.riboot during the setup below already sees
		// this instance.
		riboot = this;
		
        if (Log.isLoggable(_TAG, Log.DEBUG)) Log.d(_TAG, "onCreate():" + ++ribootCount);


        // Window features must be requested before setContentView; this one enables the
        // indeterminate progress indicator that the broadcast receiver toggles later.
        this.requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);

        setContentView(R.layout.layout_activity_main);
        
        // Starts hidden; only the SHOW_INDETERMINATE_PROGRESS_BAR_ACTION broadcast makes it
        // visible.
        setSupportProgressBarIndeterminateVisibility(false);
                

        ActionBar abActionBar = getSupportActionBar();
        abActionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_TABS);
        abActionBar.setHomeButtonEnabled(false);
        // Passing DISPLAY_SHOW_CUSTOM as both value and mask changes only that flag, which the +1
        // custom view set further down needs.
        abActionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM, ActionBar.DISPLAY_SHOW_CUSTOM);
        

        // The adapter creates pages by index 0 to 2; the tabs below are added in the same order so
        // tab position and page index always match, which both listeners rely on.
        FragmentPagerAdapterEx fragmentPagerAdapterEx = new FragmentPagerAdapterEx(this.getSupportFragmentManager());

        viewPager = ( ViewPager )this.findViewById(R.id.pager);
        viewPager.setAdapter(fragmentPagerAdapterEx);
        viewPager.setOnPageChangeListener(OnPageChangeListenerEx);

        // Tab order HOME, TASKS, SERVICES matches getItem indexes 0, 1, 2; TabListenerEx gates
        // positions 0 and 1 behind the purchase check.
        ActionBar.Tab actionBarTab = getSupportActionBar().newTab();
        actionBarTab.setText("HOME");
        actionBarTab.setTabListener(TabListenerEx);
        getSupportActionBar().addTab(actionBarTab);

        actionBarTab = getSupportActionBar().newTab();
        actionBarTab.setText("TASKS");
        actionBarTab.setTabListener(TabListenerEx);
        getSupportActionBar().addTab(actionBarTab);

        actionBarTab = getSupportActionBar().newTab();
        actionBarTab.setText("SERVICES");
        actionBarTab.setTabListener(TabListenerEx);
        getSupportActionBar().addTab(actionBarTab);

        handler = new Handler();
        // Shares this instance with the application class as well as the static field above.
        RibootApplication.riboot = this;
        Intent i = new Intent(this, RibootService.class);
        // Binding through the application context means the later unbind must also use it, as
        // doUnbindService does; BIND_AUTO_CREATE starts the service if needed, and ribootService
        // stays null until localServiceConnection receives the binder asynchronously.
        getApplicationContext().bindService(i, localServiceConnection, Context.BIND_AUTO_CREATE);


        if (Log.isLoggable(_TAG, Log.DEBUG)) Log.d(_TAG, "licenseChecked==" + licenseChecked);


        if (Log.isLoggable(_TAG, Log.DEBUG) && restarted)
            Log.d(_TAG, "**restarted true");



        // The helper is created only when billing is not skipped and no purchase is recorded;
        // otherwise iabHelper stays null, which onActivityResult checks before routing results to
        // it.
        if (!RibootApplication.skipBillingCheck)
        {
            SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);
            boolean alreadyPurchased = sharedPreferences.getBoolean(Constants.IAB_ALREADY_PURCHASED_TASK_MANAGER, false);
            if (!alreadyPurchased)
            {
                if (Log.isLoggable(_TAG, Log.DEBUG)) Log.d("onCreate", "restarted==true&&skipBillingCheck==true)");
                iabHelper = new IabHelper(Riboot.this, Constants.BASE64_PUBLIC_KEY);
                iabHelper.enableDebugLogging(false);
                // Setup is asynchronous; onIabSetupFinishedListener continues with an inventory
                // query once it succeeds.
                iabHelper.startSetup(onIabSetupFinishedListener);
            }
        }


        /*
         * Google+
         */
        if (!RibootApplication.skipGooglePlusButton)
        {
            // The +1 button exists only on this path, so implementPreferences, onResume, onStart
            // and onStop all repeat the same skipGooglePlusButton check before touching it or the
            // client.
            View plusOneButtonActionBarView = Riboot.this.getLayoutInflater().inflate(R.layout.g_plus_one_action_bar_custom_view, null);
            plusOneButton = ( PlusOneButton )plusOneButtonActionBarView.findViewById(R.id.plus_one_medium_button);
            getSupportActionBar().setCustomView(plusOneButtonActionBarView);
            setupGooglePlusConnection();
        }

        /*
         * Google AdMob
         */
		adView = (AdView) this.findViewById(R.id.adView);
		// The emulator and the two listed device hashes are registered as test devices, so ad
		// requests from them are treated as test requests.
		AdRequest.Builder adRequestBuilder = new AdRequest.Builder();
		adRequestBuilder.addTestDevice(AdRequest.DEVICE_ID_EMULATOR);
        adRequestBuilder.addTestDevice(Constants.DEVICE_EVO_VIEW_4G_HASH);
        adRequestBuilder.addTestDevice(Constants.DEVICE_NEXUS_7_HASH);
		adView.loadAd(adRequestBuilder.build());

        int currentAPIVersion = android.os.Build.VERSION.SDK_INT;
        if (Log.isLoggable(_TAG, Log.DEBUG)) Log.d(_TAG, "currentAPIVersion: " + currentAPIVersion);
        // Only on API levels above KITKAT, the service is started with ACTION_WRONG_API_VERSION;
        // what it does with that action is up to RibootService.
        if (currentAPIVersion > Build.VERSION_CODES.KITKAT)
        {
            Intent wrongAPIVersionIntent = new Intent(Constants.ACTION_WRONG_API_VERSION);
            wrongAPIVersionIntent.setClass(this, RibootService.class);
            startService(wrongAPIVersionIntent);
        }


        super.onCreate(savedInstanceState);
	}


    /*
     * Handles whether the plus one button shows.
     */
    private void implementPreferences()
    {
        // plusOneButton is null when the Google+ button is skipped, so this guard keeps the
        // visibility calls from running without it.
        if (!RibootApplication.skipGooglePlusButton)
        {
            SharedPreferences appPrefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
            // A missing key defaults to true, so the button shows until the preference is set
            // false, which onActivityResult does after a successful +1.
            boolean bShowPlusOneButton = appPrefs.getBoolean("preference_checkbox_visual_google_plus_one_button", true);
            if (!bShowPlusOneButton)
                plusOneButton.setVisibility(View.GONE);
            else
                plusOneButton.setVisibility(View.VISIBLE);
        }
    }

	
	@Override
	protected void onDestroy()
	{
        if (Log.isLoggable(_TAG, Log.DEBUG)) Log.d(_TAG, "onDestroy():" + --objectCount);
        super.onDestroy();
        // Unbinds through the same application context used in onCreate; the mBound check inside
        // makes a second call harmless.
        doUnbindService();
		// Releasing the checker and nulling the field means a repeated destroy skips this block.
		if (licenseChecker != null)
		{
			if (Log.isLoggable(_TAG, Log.DEBUG)) Log.d(_TAG, "licenseChecker!=null");
			licenseChecker.onDestroy();
			licenseChecker = null;
		}
		else
            if (Log.isLoggable(_TAG, Log.DEBUG)) Log.d(_TAG, "licenseChecker==null");

        if (adView!=null)
		{
			adView.destroy();
		}

        // Disposing and then nulling the helper stops onActivityResult from routing any later
        // results to it.
        if (iabHelper!=null)
        {
            iabHelper.dispose();
        }
        iabHelper = null;
    }


    @Override
    protected void onStop()
    {
        if (Log.isLoggable(_TAG, Log.DEBUG)) Log.d(_TAG, "onStop()");
        super.onStop();
        // Paired with the connect in onStart under the same flag, so the client is connected only
        // while the activity is visible.
        if (!RibootApplication.skipGooglePlusButton)
            googlePlusClient.disconnect();
    }


    @Override
    protected void onStart()
    {
        if (Log.isLoggable(_TAG, Log.DEBUG)) Log.d(_TAG, "onStart()");
        super.onStart();
        // Reads "lastTab" from the private preferences file of the same name; -1 means nothing
        // saved and leaves the pager where it is, while a saved 2 moves to SERVICES, which the
        // page listener turns into a tab selection.
        int iIndex = getApplicationContext().getSharedPreferences("lastTab", 0).getInt("lastTab", -1);
        if (Log.isLoggable(_TAG, Log.DEBUG)) Log.d(_TAG, "iIndex " + iIndex);
        if (iIndex != -1)
            viewPager.setCurrentItem(iIndex);

        // Google+
        if (!RibootApplication.skipGooglePlusButton)
            googlePlusClient.connect();
    }


    @Override
    protected void onPause()
    {
        if (Log.isLoggable(_TAG, Log.DEBUG)) Log.d(_TAG, "onPause()");
        super.onPause();

        SharedPreferences appPrefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        // Must mirror the registrations in onResume; unregisterReceiver throws
        // IllegalArgumentException for a receiver that is not registered, so moving either side
        // alone would break pause.
        appPrefs.unregisterOnSharedPreferenceChangeListener(onSharedPreferenceChangeListener);

        /*
         * Unregister broadcast receivers
         */
        unregisterReceiver(doRestartRibootNowBroadcastReceiver);
        unregisterReceiver(doShowHideSmallProgressIndicator);

        // Dismiss the buy now dialog if displayed
        if (buyNowDialog!=null)
            buyNowDialog.dismiss();

        if (adView!=null)
        {
            adView.pause();
        }
    }

    @Override
    protected void onResume()
    {
        if (Log.isLoggable(_TAG, Log.DEBUG)) Log.d(_TAG, "onResume()");
        super.onResume();

        /*
         * Register broadcast receivers
         */
        IntentFilter doRestartRibootNowBroadcastReceiverIntentFilter = new IntentFilter("DO_RESTART_RIBOOT_NOW");
        // Registered dynamically, these receivers only hear broadcasts between onResume and
        // onPause; broadcasts sent while paused are missed.
        registerReceiver(doRestartRibootNowBroadcastReceiver, doRestartRibootNowBroadcastReceiverIntentFilter);

        IntentFilter doShowHideSmallProgressIndicatorIntentFilter = new IntentFilter("SHOW_INDETERMINATE_PROGRESS_BAR_ACTION");
        // One receiver handles both actions and branches on the action string inside onReceive.
        doShowHideSmallProgressIndicatorIntentFilter.addAction("HIDE_INDETERMINATE_PROGRESS_BAR_ACTION");
        registerReceiver(doShowHideSmallProgressIndicator, doShowHideSmallProgressIndicatorIntentFilter);

        SharedPreferences appPrefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        appPrefs.registerOnSharedPreferenceChangeListener(onSharedPreferenceChangeListener);

        /*
         * Google+
         */
        if (!RibootApplication.skipGooglePlusButton)
        {
            // Re-initialised on every resume with REQUEST_CODE_RESOLVE_ERR, so results from the
            // button land in the resolution branch of onActivityResult.
            plusOneButton.initialize(PLUS_ONE_SITE, REQUEST_CODE_RESOLVE_ERR);
            plusOneButton.setOnPlusOneClickListener(this);
        }


        /*
         * Show the preferences based on what the user selected in the preferences page.
         */
        appPrefs.registerOnSharedPreferenceChangeListener(onSharedPreferenceChangeListener);
        // Reapplies the +1 visibility so changes made elsewhere, such as in A_Preferences, take
        // effect when the activity returns.
        implementPreferences();

		if (adView!=null)
			adView.resume();
    }


    private void doUnbindService()
    {
        if (mBound)
        {
            if (Log.isLoggable(_TAG, Log.DEBUG)) Log.d(_TAG, "unbinding");
            getApplicationContext().unbindService(localServiceConnection);
            mBound = false;
        }
    }


    /*
     * Displays buy now dialog overlay
     */
    public void displayBuyNowDialogOverlay()
    {
        if (Log.isLoggable(_TAG, Log.DEBUG)) Log.d(_TAG, "displayBuyNowDialogOverlay()");

        // first run check for if it should lock
        shouldLockTaskManager();

        // shouldLockTaskManager has just written its three results to preferences, which are read
        // back here; only shouldLock decides whether the dialog is built, the rest are only
        // logged.
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);

        boolean alreadyPurchased = sharedPreferences.getBoolean(Constants.IAB_ALREADY_PURCHASED_TASK_MANAGER, false);
        boolean shouldLock = sharedPreferences.getBoolean("should_lock_task_manager", false);
        boolean demoExpired = sharedPreferences.getBoolean("demo_expired", false);
        boolean online = sharedPreferences.getBoolean("online", false);

        if (Log.isLoggable(_TAG, Log.DEBUG))
        {
            Log.d(_TAG, "alreadyPurchased==" + alreadyPurchased);
            Log.d(_TAG, "shouldLock==" + shouldLock);
            Log.d(_TAG, "demoExpired==" + demoExpired);
            Log.d(_TAG, "online==" + online);
        }

        if (shouldLock)
        {
            // Each call builds a new full-screen dialog and replaces the stored reference with it.
            buyNowDialog = new Dialog(Riboot.this, android.R.style.Theme_Holo_NoActionBar_Fullscreen);
            buyNowDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);

            Drawable dialogDrawable = new ColorDrawable(Color.BLACK);
            // Alpha 125 out of 255 makes the black backdrop roughly half transparent.
            dialogDrawable.setAlpha(125);


            // Inflate the layout
            LayoutInflater layoutInf = ( LayoutInflater )getApplicationContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            View view = layoutInf.inflate(R.layout.buy_now_dialog, null);

            View bg = view.findViewById(R.id.buy_now_dialog_image);

            TextView tvStatus = ( TextView )view.findViewById(R.id.buy_now_dialog_status);
            // Shows the last purchase failure text, if any, so a reshown dialog tells the user why
            // the previous attempt stopped.
            if (sStatus!=null)
                tvStatus.setText(sStatus);
            
            Button buyNowDialogButton = ( Button )view.findViewById(R.id.buy_now_dialog_button);
            // Both buttons share one listener, which tells them apart by view id.
            buyNowDialogButton.setOnClickListener( buyNowOnClickListener );

            Button uninstallDialogButton = ( Button )view.findViewById(R.id.buy_now_dialog_uninstall_button);
            uninstallDialogButton.setOnClickListener( buyNowOnClickListener );

            // If the user hits back while the dialog is open then finish
            // activity...
            buyNowDialog.setOnCancelListener( onCancelListener );
            

            buyNowDialog.setContentView(view);
            buyNowDialog.getWindow().setBackgroundDrawable(dialogDrawable);
            // Called after setContentView so the inflated view's background is the one adjusted,
            // using the current orientation.
            fixBackgroundRepeat(bg);
            buyNowDialog.show();
        }
    }





    /**
     * This code will change the background image to repeat vertically or
     * horizontally depending on the orientation of the device.
     *
     * @param v -
     *            View to change background...
     */
    public void fixBackgroundRepeat(View v)
    {
        if (Log.isLoggable(_TAG, Log.DEBUG)) Log.d(_TAG, "fixBackgroundRepeat()");

        // Only BitmapDrawable backgrounds are changed; any other background, or none, is left
        // untouched.
        Drawable bg = v.getBackground();
        if ((bg != null) && (bg instanceof BitmapDrawable))
        {
            BitmapDrawable bmp = ( BitmapDrawable )bg;
            bmp.mutate(); // make sure that we aren't sharing state anymore
            // Portrait repeats the bitmap vertically and landscape horizontally; any other
            // orientation value leaves the tile modes as they were.
            int o = getResources().getConfiguration().orientation;
            switch (o)
            {
                case Configuration.ORIENTATION_PORTRAIT:
                    // "portrait"
                    bmp.setTileModeY(Shader.TileMode.REPEAT);
                    break;
                case Configuration.ORIENTATION_LANDSCAPE:
                    // "landscape"
                    bmp.setTileModeX(Shader.TileMode.REPEAT);
                    break;
            }
            if (Log.isLoggable(_TAG, Log.DEBUG)) Log.d(_TAG, "fixed background repeat");
        }
    }





	/**
	 * Viewpager related code
	 */
    private ViewPager viewPager;
    
    /**
     * FragmentPagerAdapter calls getItem only the first time a position is needed; after that the
     * fragment manager keeps the instance, so getItem is not a per-swipe factory.
     */
    public class FragmentPagerAdapterEx extends FragmentPagerAdapter
    {
        private final String _TAG = "FragmentPagerAdapterEx";
        /**
         * Must equal the number of tabs added in onCreate, since positions are shared between
         * pager and action bar.
         */
        int numberOfFragments = 3;

        public FragmentPagerAdapterEx(FragmentManager fragmentManager)
        {
            super(fragmentManager);
            if (Log.isLoggable(_TAG, Log.DEBUG)) Log.d(_TAG, "FragmentPagerAdapterEx()");
        }

        @Override
        public Fragment getItem(int iIndex)
        {
            if (Log.isLoggable(_TAG, Log.DEBUG)) Log.d(_TAG, "getItem()");
            Fragment fragment = null;
            if (Log.isLoggable(_TAG, Log.DEBUG)) Log.d(_TAG, "tab iIndex " + iIndex);
            // Any index outside 0 to 2 returns null; getCount keeps the pager from asking for one.
            switch (iIndex)
            {
                case 0:
                    if (Log.isLoggable(_TAG, Log.DEBUG)) Log.d(_TAG, "case 0, instantiate f_home");
                    fragment = SherlockFragment.instantiate(Riboot.this, F_Home.class.getName());
                    break;
                case 1:
                    if (Log.isLoggable(_TAG, Log.DEBUG)) Log.d(_TAG, "case 1, instantiate f_tasklisttasks");
                    fragment = SherlockFragment.instantiate(Riboot.this, F_TaskListTasks.class.getName());
                    break;
                case 2:
                    if (Log.isLoggable(_TAG, Log.DEBUG)) Log.d(_TAG, "case 2, instantiate f_tasklistservices");
                    fragment = SherlockFragment.instantiate(Riboot.this, F_TaskListServices.class.getName());
                    break;
            }
            return fragment;
        }

        @Override
        public int getCount()
        {
            if (Log.isLoggable(_TAG, Log.DEBUG)) Log.d(_TAG, "getCount()");
            return numberOfFragments;
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        if (Log.isLoggable(_TAG, Log.DEBUG)) Log.d(_TAG, "onOptionsItemSelected()");
        Intent intent = new Intent();
        boolean retVal = true;
        int id = item.getItemId();
        // Handled items return true; any other id is passed to the superclass and its result
        // returned.
        switch (id)
        {
            case android.R.id.home:
            {
                if (Log.isLoggable(_TAG, Log.DEBUG)) Log.d(_TAG, "android.R.id.home");
                intent.setClass(this, Riboot.class);
                startActivity(intent);
                break;
            }
            case R.id.menu_item_preferences:
            {
                if (Log.isLoggable(_TAG, Log.DEBUG)) Log.d(_TAG, "R.id.menu_item_preferences");
                intent.setClass(this, A_Preferences.class);
                startActivity(intent);
                break;
            }
            case R.id.menu_item_about:
            {
                if (Log.isLoggable(_TAG, Log.DEBUG)) Log.d(_TAG, "R.id.menu_item_about");
                intent.setClass(this, A_About.class);
                startActivity(intent);
                break;
            }
            default:
            {
                retVal = super.onOptionsItemSelected(item);
                break;
            }
        }

        return retVal;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        if (Log.isLoggable(_TAG, Log.DEBUG)) Log.d(_TAG, "onCreateOptionsMenu()");
        getSupportMenuInflater().inflate(R.menu.a_main, menu);
        return true;
    }

    public boolean shouldLockTaskManager()
    {
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);

        // FIRST CHECKING IF EXPIRATION DATE IS REACHED...

        // Creates a new Date instance
        Date dateNow = new Date();

        boolean demoExpired = false;

        // If current date - installation date > 3 days then we have an issue
        // with the demo expiring...
        if ((dateNow.getTime() - RibootApplication.installationDate.getTime()) > 259200000L)
        {
            demoExpired = true;
        }

        // SECOND, CHECKING TO SEE IF PURCHASE HAS BEEN MADE...
        boolean alreadyPurchased = sharedPreferences.getBoolean(Constants.IAB_ALREADY_PURCHASED_TASK_MANAGER, false);

        // THIRD, CHECKING TO SEE IF ONLINE
        boolean online = isOnline();

        // All three must hold: an expired demo on a device with no active network is not locked,
        // e.g. expired and offline gives false.
        boolean shouldLock = (demoExpired && online && !alreadyPurchased);

        if (shouldLock)
        {
            if (Log.isLoggable(_TAG, Log.DEBUG)) Log.d(_TAG, "LOCK TASK MANAGER");
        }
        else if (Log.isLoggable(_TAG, Log.DEBUG)) Log.d(_TAG, "UNLOCK TASK MANAGER");

        // Each value is written and committed synchronously so displayBuyNowDialogOverlay can read
        // them back immediately after this call.
        sharedPreferences.edit().putBoolean("demo_expired", demoExpired).commit();
        sharedPreferences.edit().putBoolean("should_lock_task_manager", shouldLock).commit();
        sharedPreferences.edit().putBoolean("online", online).commit();

        return shouldLock;
    }


    public boolean isOnline()
    {
        NetworkInfo networkInfo = RibootApplication.connectivityManager.getActiveNetworkInfo();
        // No active network returns null, which counts as offline.
        return (networkInfo != null && networkInfo.isConnected());
    }


    /*
     * Google+
     */

    @Override
    public void onPlusOneClick(Intent intent)
    {
        if (Log.isLoggable(_TAG, Log.DEBUG)) Log.d(_TAG, "click");

        // When not connected, the click only starts a connection and the +1 intent is dropped; the
        // user has to tap again once connected.
        if (!googlePlusClient.isConnected())
        {
            if (Log.isLoggable(_TAG, Log.DEBUG)) Log.d(_TAG, "googlePlusClient is not connected");
            googlePlusClient.connect();
        }
        else
        {
            if (Log.isLoggable(_TAG, Log.DEBUG)) Log.d(_TAG, "googlePlusClient is connected");
            startActivityForResult(intent, PLUS_ONE_BUTTON_START_ACTIVITY);
        }
    }


    public void setupGooglePlusConnection()
    {
        if (Log.isLoggable(_TAG, Log.DEBUG)) Log.d(_TAG, "setupGooglePlusConnection()");
        // clearScopes builds a client that requests no scopes; this activity receives both
        // connection callbacks.
        googlePlusClient = new PlusClient.Builder(getApplicationContext(), this, this).clearScopes().build();
    }

    @Override
    protected void onActivityResult(int requestCode, int responseCode, Intent intent)
    {
        super.onActivityResult(requestCode, responseCode, intent);
        if (Log.isLoggable(_TAG, Log.DEBUG)) Log.d(_TAG, "requestCode " + requestCode + " responseCode " + responseCode);

        // A successful resolution clears the stored failure and retries the connection.
        if (requestCode == REQUEST_CODE_RESOLVE_ERR && responseCode == RESULT_OK)
        {
            googlePlusConnectionResult = null;
            googlePlusClient.connect();
        }

        if (requestCode == PLUS_ONE_BUTTON_START_ACTIVITY && responseCode == RESULT_OK)
        {
            // Posted so the dialog fragment is shown from the handler rather than while the result
            // is being delivered.
            handler.post(new Runnable()
            {
                @Override
                public void run()
                {
                    SharedPreferences appPrefs = PreferenceManager.getDefaultSharedPreferences(Riboot.this);

                    ThankYouForGooglePlusOneDialog tyfgpod = ThankYouForGooglePlusOneDialog.newInstance();
                    tyfgpod.show(getSupportFragmentManager(), "bla");

                    // Writing false fires onSharedPreferenceChangeListener, which calls
                    // implementPreferences and hides the +1 button.
                    appPrefs.edit().putBoolean("preference_checkbox_visual_google_plus_one_button", false).commit();
                }
            });
        }

        // iabHelper only exists while the purchase is still outstanding
        if (iabHelper != null && !iabHelper.handleActivityResult(requestCode, responseCode, intent))
            super.onActivityResult(requestCode, responseCode, intent);

    }

    @Override
    public void onConnectionFailed(ConnectionResult connectionResult)
    {
        if (Log.isLoggable(_TAG, Log.DEBUG)) Log.d(_TAG, "onConnectionFailed()");
        // Only failures with a resolution start the resolution UI; its result returns under
        // REQUEST_CODE_RESOLVE_ERR, and a failure to send the resolution intent retries the
        // connection instead.
        if (connectionResult.hasResolution())
        {
            try
            {
                connectionResult.startResolutionForResult(this, REQUEST_CODE_RESOLVE_ERR);
            }
            catch (IntentSender.SendIntentException e)
            {
                googlePlusClient.connect();
            }
        }
        // Stored whether or not a resolution was started.
        googlePlusConnectionResult = connectionResult;
    }

    @Override
    public void onConnected(Bundle bundle)
    {
        String accountName = googlePlusClient.getAccountName();
        plusOneButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                if (Log.isLoggable(_TAG, Log.DEBUG)) Log.d(_TAG, "OnClickListener()");
            }
        });
        if (Log.isLoggable(_TAG, Log.DEBUG)) Log.d(_TAG, accountName + " connected");
    }

    @Override
    public void onDisconnected()
    {
        if (Log.isLoggable(_TAG, Log.DEBUG)) Log.d(_TAG, "onDisconnected()");
    }

    /**
     * Declared static with a no-argument factory so the fragment manager can recreate the dialog
     * on its own, e.g. after rotation.
     */
    public static class ThankYouForGooglePlusOneDialog extends DialogFragment
    {
        public static ThankYouForGooglePlusOneDialog newInstance()
        {
            ThankYouForGooglePlusOneDialog f = new ThankYouForGooglePlusOneDialog();
            return f;
        }

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState)
        {
            // A null positive-button listener means OK simply dismisses the dialog.
            return new AlertDialog.Builder(getActivity()).setTitle("Google+").setIcon(R.drawable.thumbsup2_54x54).setMessage("Thanks for the +1!").setPositiveButton("OK", null).create();
        }
    }
    
    
    /*
     * Google+
     * End Google+ Related
     */





    /*
     * Service Connection
     */
    private final ServiceConnection localServiceConnection = new ServiceConnection()
    {
        private final String _TAG = "wck.ServiceConnEx";

        public void onServiceConnected(ComponentName className, IBinder service)
        {
            if (Log.isLoggable(_TAG, Log.DEBUG)) Log.d(_TAG, "onServiceConnected() thread id " + Thread.currentThread().getId());
            // The cast relies on RibootService returning its LocalBinder, which holds only when
            // the service runs in this process.
            RibootService.LocalBinder mLocalBinder = ( RibootService.LocalBinder )service;
            ribootService = mLocalBinder.getServerInstance();
            // Runs on every successful connection, so each new binding asks the service to show
            // its reset overlay.
            ribootService.showResetDataItemsOverlay();
            restarted = true;
            RibootApplication.ribootService = ribootService;
            mBound = true;
        }

        public void onServiceDisconnected(ComponentName arg0)
        {
            if (Log.isLoggable(_TAG, Log.DEBUG)) Log.d(_TAG, "onServiceDisconnected()");
            // Called only when the connection is lost unexpectedly; clearing mBound makes
            // doUnbindService skip the unbind call.
            mBound = false;
        }
    };
    /*
     * End Service Connection
     */






    /*
     * Broadcast Receivers
     */
    private final BroadcastReceiver doRestartRibootNowBroadcastReceiver = new BroadcastReceiver()
    {
        private final String _TAG = "wck.RstrtRibootNowBCR";

        @Override
        public void onReceive(Context ctx, Intent i)
        {
            if (Log.isLoggable(_TAG, Log.DEBUG)) Log.d(_TAG, "restarting riboot");
            // Triggered by the DO_RESTART_RIBOOT_NOW broadcast, which is only received while the
            // activity is resumed.
            restartThisActivity();
        }
    };


    private void restartThisActivity()
    {
        if (Log.isLoggable(_TAG, Log.DEBUG)) Log.d(_TAG, "restartThisActivity()");

        // From HONEYCOMB on, a restart-task intent for the launcher activity is posted; if no
        // launch intent is found nothing happens. Older versions finish and relaunch with the
        // current intent.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
        {
            handler.post(new Runnable()
            {
                @Override
                public void run()
                {
                    if (Log.isLoggable(_TAG, Log.DEBUG)) Log.d(_TAG, "restartThisActivity()::run()");
                    Intent restartIntent = getRestartIntentForThisApp();
                    if (restartIntent != null)
                        startActivity(restartIntent);
                }
            });
        }
        else
        {
            Intent intent = getIntent();
            finish();
            startActivity(intent);
        }
    }


    @SuppressLint("NewApi")
    public Intent getRestartIntentForThisApp()
    {
        if (Log.isLoggable(_TAG, Log.DEBUG)) Log.d(_TAG, "getRestartedIntentForAppItem()");

        PackageManager packageManager = getPackageManager();

        boolean bGoogAPIVersion = false;
        // Launch intents are looked up only above GINGERBREAD_MR1, so at HONEYCOMB and later, the
        // only path that calls this, the lookup always runs; otherwise null is returned.
        if (android.os.Build.VERSION.SDK_INT > Build.VERSION_CODES.GINGERBREAD_MR1)
            bGoogAPIVersion = true;

        Intent launchIntent = null;
        if (bGoogAPIVersion == true)
            launchIntent = packageManager.getLaunchIntentForPackage(this.getPackageName());

        if (Log.isLoggable(_TAG, Log.DEBUG)) Log.d(_TAG, "launchIntent is null " + (launchIntent == null));
        // makeRestartActivityTask builds an intent that clears the existing task and starts the
        // launch component as its new root.
        return (launchIntent != null ? Intent.makeRestartActivityTask(launchIntent.getComponent()) : null);
    }








    private BroadcastReceiver doShowHideSmallProgressIndicator = new BroadcastReceiver()
    {
        private String _TAG = "wck.doShowHideProgInd";

        @Override
        public void onReceive(Context ctx, Intent i)
        {
            if (Log.isLoggable(_TAG, Log.DEBUG)) Log.d(_TAG, "onReceive()");
            
            // Any other action is ignored and leaves the indicator as it is.
            if(i.getAction().equals("SHOW_INDETERMINATE_PROGRESS_BAR_ACTION"))
            {
              setSupportProgressBarIndeterminateVisibility(true);
            }
            else if(i.getAction().equals("HIDE_INDETERMINATE_PROGRESS_BAR_ACTION"))
            {
              setSupportProgressBarIndeterminateVisibility(false);
            }
        }
    };
    /*
     * End Broadcast Receivers
     */
    


    private class LicenseCheckerCallbackResult implements LicenseCheckerCallback
    {
        /**
         * Each callback maps its int argument to the label written in the switch and posts a log
         * of it through licenseCheckerHandlerToRiboot, so the logging runs on that handler's
         * thread rather than the checker's.
         */
        private final String _TAG = "wck.LicnseChckerCBK";

        public void allow(int in_reason)
        {
            if (Log.isLoggable(_TAG, Log.DEBUG)) Log.d(_TAG, "allow()");
            String s = null;
            switch (in_reason)
            {
                case 256:
                {
                    s = "LICENSED";
                    break;
                }

                case 291:
                {
                    s = "RETRY";
                    break;
                }

                default:
                {
                    s = "ALLOW DESCRIPTION NOT FOUND";
                    break;
                }
            }
            
            final String message = s;
            // message is copied to a final local so the posted Runnable can capture it.
            licenseCheckerHandlerToRiboot.post(new Runnable()
            {
                public void run()
                {
                    if (Log.isLoggable(_TAG, Log.DEBUG)) Log.d(_TAG, "run()");
                    if (Log.isLoggable(_TAG, Log.DEBUG)) Log.d(_TAG, message);
                }
            });
        }

        public void dontAllow(int in_reason)
        {
            if (Log.isLoggable(_TAG, Log.DEBUG)) Log.d(_TAG, "dontAllow()");
            String s = null;
            switch (in_reason)
            {
                case 561:
                {
                    s = "NOT_LICENSED";
                    break;
                }

                case 291:
                {
                    s = "RETRY";
                    break;
                }

                default:
                {
                    s = "DONT ALLOW DESCRIPTION NOT FOUND";
                    break;
                }
            }

            final String message = s;
            licenseCheckerHandlerToRiboot.post(new Runnable()
            {
                public void run()
                {
                    if (Log.isLoggable(_TAG, Log.DEBUG)) Log.d(_TAG, "run()");
                    if (Log.isLoggable(_TAG, Log.DEBUG)) Log.d(_TAG, message);
                }
            });
        }

        public void applicationError(int in_errorCode)
        {
            if (Log.isLoggable(_TAG, Log.DEBUG)) Log.d(_TAG, "applicationError()");
            String s = null;
            switch (in_errorCode)
            {
                case 4:
                {
                    s = "ERROR_CHECK_IN_PROGRESS";
                    break;
                }

                case 1:
                {
                    s = "ERROR_INVALID_PACKAGE_NAME";
                    break;
                }

                case 5:
                {
                    s = "ERROR_INVALID_PUBLIC_KEY";
                    break;
                }

                case 6:
                {
                    s = "ERROR_INVALID_PUBLIC_KEY";
                    break;
                }

                case 2:
                {
                    s = "ERROR_NON_MATCHING_UID";
                    break;
                }

                case 3:
                {
                    s = "ERROR_NOT_MARKET_MANAGED";
                    break;
                }

                default:
                {
                    s = "APPLICATION ERROR DESCRIPTION NOT FOUND";
                    break;
                }
            }

            final String message = s;
            licenseCheckerHandlerToRiboot.post(new Runnable()
            {
                public void run()
                {
                    if (Log.isLoggable(_TAG, Log.DEBUG)) Log.d(_TAG, "run()");
                    if (Log.isLoggable(_TAG, Log.DEBUG)) Log.d(_TAG, message);
                }
            });
        }
    }




    /*
     * In-app billing
     */


    IabHelper.OnIabSetupFinishedListener onIabSetupFinishedListener = new IabHelper.OnIabSetupFinishedListener()
    {
        private final String _TAG = "wck.onIabStupFinLstr";

        @Override
        public void onIabSetupFinished(IabResult result)
        {
            if (Log.isLoggable(_TAG, Log.DEBUG)) Log.d(_TAG, "onIabSetupFinished()");

            // After a failed setup no inventory is queried, so the purchase flag stays as it was.
            if (!result.isSuccess())
            {
                // Oh noes, there was a problem.
                if (Log.isLoggable(_TAG, Log.DEBUG)) Log.d(_TAG, "did not setup properly");
            }
            else
            {
                if (Log.isLoggable(_TAG, Log.DEBUG)) Log.d(_TAG, "setup properly");
                // Inventory is queried only after a successful setup; the result arrives in
                // onQueryInventoryFinishedListener.
                iabHelper.queryInventoryAsync(onQueryInventoryFinishedListener);
            }
        }
    };

    IabHelper.QueryInventoryFinishedListener onQueryInventoryFinishedListener = new IabHelper.QueryInventoryFinishedListener()
    {
        private final String _TAG = "onQueryInventoryFin";

        public void onQueryInventoryFinished(IabResult result, Inventory inventory)
        {
            if (Log.isLoggable(_TAG, Log.DEBUG)) Log.d(_TAG, "onQueryInventoryFinished()");

            if (result.isFailure())
            {
                if (Log.isLoggable(_TAG, Log.DEBUG)) Log.d(_TAG, "error");
            }
            else
            {
                if (Log.isLoggable(_TAG, Log.DEBUG)) Log.d(_TAG, "success");
                // Owning the SKU sets the purchase flag to true; not owning it leaves the flag
                // unchanged rather than clearing it.
                Purchase ownedPurchase = inventory.getPurchase(Constants.IAB_PRODUCT_SKU_FOR_TASK_MANAGER);
                if (ownedPurchase == null)
                {
                    if (Log.isLoggable(_TAG, Log.DEBUG)) Log.d(_TAG, "ownedPurchase==null");
                }
                else
                {
                    if (Log.isLoggable(_TAG, Log.DEBUG)) Log.d(_TAG, "ownedPurchase " + ownedPurchase.toString());
                    SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(Riboot.this);
                    sharedPreferences.edit().putBoolean(Constants.IAB_ALREADY_PURCHASED_TASK_MANAGER, true).commit();
                }
            }
        }
    };

    IabHelper.OnIabPurchaseFinishedListener onIabPurchaseFinishedListener = new IabHelper.OnIabPurchaseFinishedListener()
    {
        private final String _TAG = "wck.onIabPrchFinLstr";

        @Override
        public void onIabPurchaseFinished(IabResult result, Purchase info)
        {
            if (Log.isLoggable(_TAG, Log.DEBUG)) Log.d(_TAG, "onIabPurchaseFinished()");

            SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(Riboot.this);

            boolean dismissDialog = false;

            // On failure the purchase state, when info is present, picks a label; with a null info
            // strError stays empty and the status reads just "Status: ".
            if (result.isFailure())
            {
                if (Log.isLoggable(_TAG, Log.DEBUG)) Log.d(_TAG, "ERROR PURCHASING ID " + result.getResponse());

                String strError = "";

                if(info!=null)
                {
                    switch(info.getPurchaseState())
                    {
                        case 1:
                            strError = "BILLING_RESPONSE_RESULT_USER_CANCELED";
                            break;
                        case 3:
                            strError = "BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE";
                            break;
                        case 4:
                            strError = "BILLING_RESPONSE_RESULT_ITEM_UNAVAILABLE";
                            dismissDialog = true;
                            break;
                        case 5:
                            strError = "BILLING_RESPONSE_RESULT_DEVELOPER_ERROR";
                            dismissDialog = true;
                            break;
                        case 6:
                            strError = "BILLING_RESPONSE_RESULT_ERROR";
                            break;
                        case 7:
                            // State 7 records the purchase as owned and closes the dialog, so
                            // later tab selections no longer show it.
                            strError = "BILLING_RESPONSE_RESULT_ITEM_ALREADY_OWNED";
                            sharedPreferences.edit().putBoolean(Constants.IAB_ALREADY_PURCHASED_TASK_MANAGER, true).commit();
                            dismissDialog = true;
                            break;
                        default:
                            // Unlisted states fall back to the numeric response code from the
                            // result.
                            strError = String.valueOf(result.getResponse());
                            break;
                    }
                }

                if (Log.isLoggable(_TAG, Log.DEBUG)) Log.d(_TAG, strError);

                sStatus = "Status: " + strError;

                if (Log.isLoggable(_TAG, Log.DEBUG)) Log.d(_TAG, "dismissDialog " + dismissDialog);

                // lets simply try again
                if(dismissDialog)
                {
                    buyNowDialog.dismiss();
                    buyNowDialog = null;
                }
                else
                {
                    displayBuyNowDialogOverlay();
                }
            }
            else
            {
                if (info == null)
                {
                    if (Log.isLoggable(_TAG, Log.DEBUG))
                        Log.d(_TAG, "info==null");
                }
                else
                {
                    if (Log.isLoggable(_TAG, Log.DEBUG))
                        Log.d(_TAG, "PURCHASED " + info.getSku().toString());

                    // Records the purchase first so tab checks skip the dialog, then tells the
                    // service to enable widgets via the ACTION_ENABLE_WIDGETS action.
                    sharedPreferences.edit().putBoolean(Constants.IAB_ALREADY_PURCHASED_TASK_MANAGER, true).commit();
                    buyNowDialog.dismiss();
                    Intent enableWidgetsIntent = new Intent();
                    enableWidgetsIntent.setClass(Riboot.this, RibootService.class);
                    enableWidgetsIntent.setAction("ACTION_ENABLE_WIDGETS");
                    startService(enableWidgetsIntent);
                }
            }
        }
    };


    IabHelper.OnConsumeFinishedListener onConsumeFinishedListener = new IabHelper.OnConsumeFinishedListener()
    {
        private final String _TAG = "wck.onConsmFinLstr";

        @Override
        public void onConsumeFinished(Purchase purchase, IabResult result)
        {
            if (Log.isLoggable(_TAG, Log.DEBUG)) Log.d(_TAG, "onConsumeFinished()");

            if (result.isFailure())
            {

            }
        }
    };

    DialogInterface.OnCancelListener onCancelListener = new DialogInterface.OnCancelListener()
    {

        @Override
        public void onCancel(DialogInterface dialog)
        {
            if (Log.isLoggable(_TAG, Log.DEBUG)) Log.d(_TAG, "onCancel()");
            // Finishing on cancel is what makes the lock dialog blocking: leaving it closes the
            // screen rather than revealing it.
            finish();
        }
    };


    public View.OnClickListener buyNowOnClickListener = new View.OnClickListener()
    {
        @Override
        public void onClick(View v)
        {
            switch (v.getId())
            {
                case R.id.buy_now_dialog_button:
                    if (Log.isLoggable(_TAG, Log.DEBUG)) Log.d(_TAG, "button clicked");
                    // The purchase result returns through onActivityResult with IAB_REQUEST_CODE,
                    // is handed to iabHelper.handleActivityResult and ends in
                    // onIabPurchaseFinishedListener.
                    iabHelper.launchPurchaseFlow(Riboot.this, Constants.IAB_PRODUCT_SKU_FOR_PREFERENCES, "inapp", Constants.IAB_REQUEST_CODE, onIabPurchaseFinishedListener, Constants.IAB_PURCHASE_PAYLOAD);
                    break;
                case R.id.buy_now_dialog_uninstall_button:
                    if (Log.isLoggable(_TAG, Log.DEBUG)) Log.d(_TAG, "R.id.buy_now_dialog_uninstall_button");
                    Toast.makeText(Riboot.this, "UNINSTALLING KeyGuard Tool Pro!", Toast.LENGTH_LONG).show();
                    // The uninstall itself is delegated to RibootService through its action; this
                    // listener only shows the toast and starts the service.
                    Intent deleteApplicationIntent = new Intent(Constants.UNINSTALL_APPLICATION_ACTION);
                    deleteApplicationIntent.setClass(Riboot.this, RibootService.class);
                    startService(deleteApplicationIntent);
                    break;
            }
        }
    };


    /*
     * Action Bar related
     */

    public ViewPager.OnPageChangeListener OnPageChangeListenerEx = new ViewPager.SimpleOnPageChangeListener()
    {
        private final String _TAG = "wck.OnPgeChngeLstnr";

        @Override
        // Keeps the selected action bar tab in step with the swiped page.
        public void onPageSelected(int iIndex)
        {
            if (Log.isLoggable(_TAG, Log.DEBUG)) Log.d(_TAG, "onPageSelected()");
            // Together with onTabSelected this keeps tab and page in step from either direction:
            // swipes select tabs and tab taps set pages.
            getSupportActionBar().setSelectedNavigationItem(iIndex);
            if (Log.isLoggable(_TAG, Log.DEBUG)) Log.d(_TAG, "ViewPager.OnPageChangeListener selected " + iIndex);
        }

        @Override
        // This method will be invoked when the current page is scrolled.
        public void onPageScrolled(int arg0, float arg1, int arg2)
        {
            if (Log.isLoggable(_TAG, Log.DEBUG)) Log.d(_TAG, "onPageScrolled()");
        }

        @Override
        // Called when the scroll state changes.
        public void onPageScrollStateChanged(int arg0)
        {
            if (Log.isLoggable(_TAG, Log.DEBUG)) Log.d(_TAG, "onPageScrollStateChanged()");
        }
    };


    public ActionBar.TabListener TabListenerEx = new ActionBar.TabListener()
    {
        private final String _TAG = "wck.TabListener";

        @Override
        public void onTabSelected(ActionBar.Tab tab, FragmentTransaction fragmentTransaction)
        {
            if (Log.isLoggable(_TAG, Log.DEBUG)) Log.d(_TAG, "onTabSelected()");
            /*
             * When the user selects a tab we will switch to the corresponding
             * fragment within the ViewPager.
             */
            viewPager.setCurrentItem(tab.getPosition());
            if (Log.isLoggable(_TAG, Log.DEBUG)) Log.d(_TAG, "ActionBar.TabListener onTabSelected position " + tab.getPosition());

            SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(Riboot.this);
            boolean alreadyPurchased = sharedPreferences.getBoolean(Constants.IAB_ALREADY_PURCHASED_TASK_MANAGER, false);

            // Only HOME (0) and TASKS (1) are gated; SERVICES (2) never shows the dialog. An
            // unpurchased user tapping TASKS calls the overlay, which still appears only if
            // shouldLockTaskManager reports a lock.
            switch (tab.getPosition())
            {
                case 0:
                {
                    // Home tab: check already purchased sharedpreference boolean
                    // var to see if user has already bought it.

                    if(alreadyPurchased==false)
                    {
                        displayBuyNowDialogOverlay();
                    }
                    break;
                }
                case 1:
                {
                    // Tasks tab
                    if (Log.isLoggable(_TAG, Log.DEBUG)) Log.d(_TAG, "alreadyPurchased==" + alreadyPurchased);
                    if (alreadyPurchased == false)
                        displayBuyNowDialogOverlay();
                    break;
                }
                default:
                    break;
            }
        }

        @Override
        public void onTabUnselected(ActionBar.Tab tab, FragmentTransaction fragmentTransaction)
        {
            if (Log.isLoggable(_TAG, Log.DEBUG)) Log.d(_TAG, "onTabUnselected()");
        }

        @Override
        public void onTabReselected(ActionBar.Tab tab, FragmentTransaction fragmentTransaction)
        {
            if (Log.isLoggable(_TAG, Log.DEBUG)) Log.d(_TAG, "onTabReselected()");

        }
    };
    /**
     * End of ActionBar related
     */


    /*
     * Preferences
     */
    /**
     * Re-applies the visual preferences whenever a preference other than
     * "drt" or "drt_ts" changes.
     */
    SharedPreferences.OnSharedPreferenceChangeListener onSharedPreferenceChangeListener = new SharedPreferences.OnSharedPreferenceChangeListener()
    {
        private final String _TAG = "wck.onShrdPrfChgLstr";

        @Override
        public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key)
        {
            // Returning early means writes to "drt" or "drt_ts" never trigger a visibility
            // refresh.
            if(key.equals("drt") || key.equals("drt_ts"))
            {
                return;
            }

            if (Log.isLoggable(_TAG, Log.DEBUG)) Log.d(_TAG, "onSharedPreferenceChanged()");
            if (Log.isLoggable(_TAG, Log.DEBUG)) Log.d(_TAG, key);
            // Any other key, including the +1 visibility preference, reapplies the button
            // visibility.
            implementPreferences();
        }

    };

}
