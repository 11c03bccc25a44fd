/*
 * Configuration screen shown when a home-screen widget is placed: the user picks one of four boot
 * actions, the choice is stored in SQLite against the widget id, and the widget's RemoteViews are
 * built and handed back to the launcher. onCreate inflates the layout, reads the widget id from
 * the launching intent and, unless billing checks are skipped or a purchase is already recorded,
 * starts in-app billing setup. Each onResume registers a receiver and starts a background root
 * check. The check's broadcast sets hasRootAccess and then runs displayBuyNowDialogOverlay, which
 * enables or disables the radio buttons and may cover the screen with a full-screen purchase
 * dialog. Purchase and lock flags live in the default SharedPreferences, shared with the billing
 * listeners, while the static sStatus and buyNowDialog carry the last purchase status and the open
 * dialog between calls.
 */
package wck.tools.riboot.activity;

import android.app.Dialog;
import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.Shader;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.RadioButton;
import android.widget.RemoteViews;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.app.SherlockActivity;
import com.android.vending.billing.util.IabHelper;
import com.android.vending.billing.util.IabResult;
import com.android.vending.billing.util.Inventory;
import com.android.vending.billing.util.Purchase;
import com.android.vending.billing.util.SkuDetails;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;

import eu.chainfire.libsuperuser.Shell;

import java.util.Date;

import wck.tools.riboot.Constants;
import wck.tools.riboot.R;
import wck.tools.riboot.RibootApplication;
import wck.tools.riboot.RibootService;
import wck.tools.riboot.component.AWP_Widget;
import wck.tools.riboot.db.WidgetConfiguration;
import wck.tools.riboot.db.WidgetConfigurationDataSource;

// TODO: fix the display so that wide tablets work better. Perhaps use fragments.
public class A_WidgetConfigure extends SherlockActivity {
    
    /**
     * Log tag for the activity. Every Log.d call is guarded by Log.isLoggable with a tag, so debug
     * output appears only when that tag's level is raised to DEBUG, for example through the
     * log.tag system property.
     */
    private static final String _TAG = "wck.AppWidgetConfig";
    
    /**
     * Static, so it outlives a single activity instance. The purchase-finished listener sets it to
     * "Status: " followed by a status text, and the buy-now dialog shows it the next time it is
     * built. It stays null until the first failed purchase, and the dialog then keeps its layout's
     * own status text.
     */
    static String sStatus = null;
    
    /**
     * Static handle on the full-screen purchase dialog. displayBuyNowDialogOverlay creates it, and
     * onPause and the purchase listener dismiss it. It is null until the first time a lock is
     * detected, and the rectifiable-error branch sets it back to null.
     */
    static Dialog buyNowDialog = null;
    
    /**
     * Banner ad found in the content view during onCreate. It is resumed in onResume, paused in
     * onPause and destroyed in onDestroy, following the activity lifecycle.
     */
    AdView adView;
    
    /** This is the identification of the widget which is passed to us from the Android intent.
     * This number may or may not change when app is uninstalled and reinstalled */
    private int widgetId = -1;
    
    /** The AppWidgetManager */
    private AppWidgetManager appWidgetManager = null;
    
    /** The ok button */
    public Button okayButton = null;
    
    /** The cancel button */
    public Button cancelButton = null;
    
    /** The recovery mode radio button */
    public RadioButton bootToRecovery = null;

    /** The riboot radio button */
    public RadioButton ribootRadioButton = null;

    /** The shut down radio button */
    public RadioButton shutDown = null;

    /** The warm boot radio button */
    public RadioButton warmBoot = null;

    /** Whether or not we have root access */
    public boolean hasRootAccess = false;

    /** Status of the root access */
    public TextView rootStatus = null;
    
    /** This is the object we use to communicate with Google Play IAB API */
    IabHelper iabHelper = null;
    
    /**
     * Enumeration for the type of reboot that we will be choosing.
     */
    private enum EnumBootType {
        
        /**
         * Each real constant maps to a fixed string in writeToSQLite: RECOVERY to "recovery",
         * RIBOOT to "riboot", SHUT_DOWN to "shut-down" and WARM_BOOT to "warm-boot". That string
         * is what gets stored and later shown on the widget.
         */
        RECOVERY,
        
        RIBOOT,
        
        SHUT_DOWN,
        
        WARM_BOOT,
        
        /**
         * NULL is the value before any radio button is clicked. It is the only constant without a
         * case in writeToSQLite, so saving while it is still set falls into that method's default
         * branch.
         */
        NULL
    }
    
    /** This is what the radio buttons set this value to. Default is NULL */
    private EnumBootType bootType = EnumBootType.NULL;
    
    /**
     * Builds the screen, reads the widget id and starts billing and ads. Button listeners are
     * attached later in onResume. The root check that decides which radio buttons are usable also
     * runs from onResume, not from here.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        
        if (Log.isLoggable(_TAG, Log.DEBUG)) {

            Log.d(_TAG, "onCreate()");
        }
        
        // apparently, this needs to be called **BEFORE** the call to setContentView()
        Constants.getConstants().fixFadingAtTopOfView(this);
        
        // Get the view
        LayoutInflater inflater = getLayoutInflater();
        // Inflated with a null parent so that the individual views can be looked up before the
        // layout becomes the content view.
        View layout = inflater.inflate(R.layout.activity_widget_layout, null, false);
        
        TextView widgetConfigurationTitle = (TextView)layout
                .findViewById(R.id.text_view_widget_configuration_title);
        
        okayButton = (Button)layout.findViewById(R.id.button_widget_configuration_okay);
        cancelButton = (Button)layout.findViewById(R.id.button_widget_configuration_cancel);
        
        bootToRecovery = (RadioButton)layout
                .findViewById(R.id.radio_button_widget_configuration_boot_to_recovery);
        ribootRadioButton = (RadioButton)layout
                .findViewById(R.id.radio_button_widget_configuration_riboot);
        shutDown = (RadioButton)layout.findViewById(R.id.radio_button_widget_configuration_shut_down);
        warmBoot = (RadioButton)layout.findViewById(R.id.radio_button_widget_configuration_warm_boot);
        // All views are taken from the inflated layout before setContentView. rootStatus later
        // shows the root-access text, the no-root text or the demo-expired text, depending on
        // shouldLockWidgetConfigurator.
        rootStatus = (TextView)layout.findViewById(R.id.text_view_widget_configuration_root_status);
        
        // requestWindowFeature must come before setContentView, and setFeatureDrawableResource
        // only has an effect after the feature was requested, so these three calls must keep this
        // order.
        requestWindowFeature(Window.FEATURE_LEFT_ICON);
        setContentView(layout);
        setFeatureDrawableResource(Window.FEATURE_LEFT_ICON, 
                R.drawable.azureus_light_green_stroked_original);
        
        // Set the RESULT_CANCELED to handle whenever user presses BACK button from Activity
        // This may actually be redundant
        setResult(RESULT_CANCELED);
        
        // get the widget ID from the intent that started this Activity
        widgetId = AppWidgetManager.INVALID_APPWIDGET_ID;
        
        // Find the widget id from the intent
        Intent intent = getIntent();
        
        // getExtras returns null when the intent carries no extras. In that case widgetId keeps
        // the INVALID_APPWIDGET_ID assigned just above.
        Bundle extras = intent.getExtras();
        
        if (null != extras) {
            
            // The launcher passes the id under EXTRA_APPWIDGET_ID. The default argument keeps the
            // invalid marker when the key is absent.
            widgetId = extras.getInt(AppWidgetManager.EXTRA_APPWIDGET_ID, 
                    AppWidgetManager.INVALID_APPWIDGET_ID);
            
            if (Log.isLoggable(_TAG, Log.DEBUG)) {
                
                Log.d(_TAG, "widgetId " + widgetId);
                
            } // end if (Log.isLoggable(...
        } // end if (null != extras)
        
        // If there is no widget level ID, this is bad then
        if (AppWidgetManager.INVALID_APPWIDGET_ID == widgetId) {
            
            if (Log.isLoggable(_TAG, Log.DEBUG)) {
                
                Log.d(_TAG, "INVALID_APPWIDGET_ID");
            }
            
            // Without a valid id no configuration can be tied to a widget, so the activity is
            // closed. The launcher then receives the RESULT_CANCELED set above.
            finish();
            
        } // end if (AppWidgetManager.INVALID_APPWIDGET_ID == widgetId)
        
        String packageName = getApplicationContext()
                .getPackageName();
        
        String programTitle = null;
        
        try {

            // versionName comes from the PackageInfo of this application's own package. The title
            // becomes the app name, a space, and that version.
            String versionName = getApplicationContext()
                    .getPackageManager()
                    .getPackageInfo(packageName, 0).versionName;
            
            programTitle = getResources().getString(R.string.app_name) + " " + versionName;
            
        } catch (PackageManager.NameNotFoundException e) {

            // If the package lookup throws, the title falls back to the app name followed by "
            // Version ?", so the title view is never left empty.
            programTitle = getResources().getString(R.string.app_name) + " Version ?";
        }

        widgetConfigurationTitle.setText(programTitle);
        
        // instantiate the AppWidgetManager
        appWidgetManager = AppWidgetManager.getInstance(this);
        
        // check the purchase state unless billing checks are skipped
        if (RibootApplication.skipBillingCheck == false) {
            
            // The purchased flag is cached in the default SharedPreferences under
            // IAB_ALREADY_PURCHASED_WIDGETS. Once it is true, later launches never create the
            // billing helper, so iabHelper stays null; onActivityResult and onDestroy check for
            // that.
            SharedPreferences preferences = PreferenceManager
                    .getDefaultSharedPreferences(this);
            
            boolean alreadyPurchased = preferences
                    .getBoolean(Constants.IAB_ALREADY_PURCHASED_WIDGETS, false);
            
            if (alreadyPurchased == false) {
                
                // Setup runs asynchronously. onIabSetupFinishedListener receives the result and,
                // on success, starts the inventory query that may set the purchased flag.
                iabHelper = new IabHelper(this, Constants.BASE64_PUBLIC_KEY);
                
                // Turns on the helper's own debug logging, independent of the isLoggable checks
                // used in this class.
                iabHelper.enableDebugLogging(true);
                
                iabHelper.startSetup(onIabSetupFinishedListener);
            }   
        }
        
        // we are going to load the AdView here
        adView = (AdView)findViewById(R.id.adView);
        
        // Ad request builder. The devices added below receive test ads instead of live ones.
        AdRequest.Builder builder = new AdRequest.Builder();
        
        builder.addTestDevice(AdRequest.DEVICE_ID_EMULATOR);
        builder.addTestDevice(Constants.DEVICE_EVO_VIEW_4G_HASH);
        builder.addTestDevice(Constants.DEVICE_NEXUS_7_HASH);
        
        // loadAd works asynchronously. The view itself is paused, resumed and destroyed together
        // with the activity.
        adView.loadAd(builder.build());
    }
    
    /**
     * Decides whether the configurator is locked behind a purchase and updates the radio buttons
     * and status text to match. The outcome is returned and also stored in preferences, where
     * displayBuyNowDialogOverlay reads it back. A lock needs all three conditions at once: demo
     * expired, device online and no purchase recorded. Being offline therefore never locks.
     */
    public boolean shouldLockWidgetConfigurator() {
        
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
        
        boolean demo_expired = false, online = false, already_purchased = false, should_lock = false;
        
        // Milliseconds since the epoch, compared against the installation date kept statically in
        // RibootApplication.
        long currentTime = new Date().getTime();
        
        // the demo lasts three days
        if ((currentTime - RibootApplication.installationDate.getTime()) 
                > 259200000L) {
            
            // 259200000 ms is 3 days × 24 h × 60 min × 60 s × 1000 ms. The comparison is strict,
            // so at exactly three days after installation the demo still counts as active.
            demo_expired = true;
        }
        
        already_purchased = preferences.getBoolean(Constants.IAB_ALREADY_PURCHASED_WIDGETS, false);
        
        // Asks the application's ConnectivityManager for the active network; see isOnline.
        online = isOnline();
        
        // you get locked here if the demo has expired, you are online and you have not
        // purchased yet
        if (demo_expired == true && online == true && already_purchased == false) {
            
            should_lock = true;
            
            // When locked, the status line shows the demo-expired text instead of any root status,
            // and all four options are disabled, so no boot type can be chosen.
            rootStatus.setText(getResources().getString(R.string.demo_expired));
            
            disableRadioButtons();
            
        } else {
            
            // hasRootAccess is set by onRootAccessChecked just before it calls the method that
            // runs this one. Before the first broadcast arrives, the field is still false.
            if (hasRootAccess == true) {
                
                enableRadioButtons();
                
            } else {
                
                disableRadioButtons();
                
                // Without root, only the riboot option is re-enabled after disableRadioButtons
                // turned all four off. The other three stay unavailable.
                ribootRadioButton.setEnabled(true);
                
                rootStatus.setText(getResources()
                        .getString(R.string.text_view_widget_configuration_no_root_access));
            }
        }
        
        // Each of the three edit/commit calls writes synchronously. The keys demo_expired,
        // should_lock_widgets and online are read back by displayBuyNowDialogOverlay right after
        // this method returns.
        preferences.edit().putBoolean("demo_expired", demo_expired).commit();
        preferences.edit().putBoolean("should_lock_widgets", should_lock).commit();
        preferences.edit().putBoolean("online", online).commit();
        
        return should_lock;
    }
    
    /**
     * Recomputes the lock state and, only when locked, builds and shows a full-screen translucent
     * dialog that offers purchase or uninstall. It is called after each root check. It is also
     * called after a failed purchase that is not treated as rectifiable, so the dialog is rebuilt
     * with the newest sStatus.
     */
    public void displayBuyNowDialogOverlay() {
        
        if (Log.isLoggable(_TAG, Log.DEBUG)) {
            
            Log.d(_TAG, "displayBuyNowDialogOverlay()");
        }
        
        // The return value is ignored. The values this call commits to preferences are read below
        // instead, so it must run first.
        shouldLockWidgetConfigurator();

        // the dialog is only shown if the configurator should be locked, i.e. you are online,
        // the demo expired and you have not purchased the app
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
        
        boolean already_purchased = preferences.getBoolean(
                Constants.IAB_ALREADY_PURCHASED_WIDGETS, false);
        
        // This is the value shouldLockWidgetConfigurator just committed. The other three flags are
        // read here only for logging.
        boolean should_lock = preferences.getBoolean("should_lock_widgets", false);
        
        boolean demo_expired = preferences.getBoolean("demo_expired", false);
        
        boolean online = preferences.getBoolean("online", false);
        
        if (Log.isLoggable(_TAG, Log.DEBUG)) {
            
            Log.d(_TAG, "alreadyPurchased==" + already_purchased);
            Log.d(_TAG, "shouldLock==" + should_lock);
            Log.d(_TAG, "demoExpired==" + demo_expired);
            Log.d(_TAG, "online==" + online);
        }
        
        if (should_lock) {
            
            // create a dialog filling the whole screen
            buyNowDialog = new Dialog(this, android.R.style.Theme_Holo_NoActionBar_Fullscreen);
            // A full-screen Holo theme without an action bar or title, so the dialog covers the
            // configurator completely.
            buyNowDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            
            ColorDrawable colorDrawable = new ColorDrawable(Color.BLACK);
            // An alpha of 125 out of 255 is roughly half opacity, so the configurator stays dimly
            // visible behind the dialog.
            colorDrawable.setAlpha(125);
            
            // Inflated through the application context with a null parent. The layout supplies the
            // image, the status text and both buttons.
            LayoutInflater layoutInflater = (LayoutInflater)getApplicationContext()
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            
            // this is our layout
            View layout = layoutInflater.inflate(R.layout.buy_now_dialog_a_widget_configure, null);
            
            // get the image view
            View image = layout.findViewById(R.id.buy_now_dialog_image);
            
            // get the status textview
            TextView status = (TextView)layout.findViewById(R.id.buy_now_dialog_status);
            
            // show the status if avail
            if (sStatus != null) {
                
                // sStatus survives across dialog rebuilds, so a dialog built after a failed
                // purchase shows that failure's status.
                status.setText(sStatus);
            }
            
            // get the button
            final Button b = (Button)layout.findViewById(R.id.buy_now_dialog_button);
            // Both buttons share one listener, which tells them apart by view id.
            b.setOnClickListener(buyNowOnClickListener);
            
            // get the button
            final Button b2 = (Button)layout.findViewById(R.id.buy_now_dialog_uninstall_button);
            b2.setOnClickListener(buyNowOnClickListener);
            
            // set the onCancelListener
            buyNowDialog.setOnCancelListener(onCancelListener);
            
            buyNowDialog.setContentView(layout);
            
            // The window background is replaced with the half-transparent black drawable, which
            // gives the dim overlay effect.
            buyNowDialog.getWindow().setBackgroundDrawable(colorDrawable);
            
            // Adjusts the image's background tiling for the current orientation before the dialog
            // becomes visible.
            fixBackgroundRepeat(image);
            
            // show the dialog
            buyNowDialog.show();
        }
    }
    
    /**
     * Checks connectivity manager manager to determine if we are connected to the Internet.
     * @return <code>true</code> if we are connected to the Internet, <code>false</code> otherwise
     */
    public boolean isOnline() {
        
        // connectivityManager is a static field on RibootApplication and must be set before this
        // runs. With no active network the result is null, which gives false. A network that
        // exists but is not connected also gives false.
        NetworkInfo activeNetworkInfo = RibootApplication.connectivityManager.getActiveNetworkInfo();
        
        return (activeNetworkInfo != null && activeNetworkInfo.isConnected());
    }
    
    /**
     * This method is here to fix some weird thing where background image clips. Due to a possible
     * bug in Android, this method does a workaround for a no repeat bitmap.
     * @param view The view whose background needs an update.
     */
    public void fixBackgroundRepeat(View view) {
        
        if (Log.isLoggable(_TAG, Log.DEBUG)) {
            
            Log.d(_TAG, "fixBackgroundRepeat()");
        }
        
        // Tile modes can only be set on a BitmapDrawable. A null background or any other drawable
        // type is left untouched.
        Drawable bg = view.getBackground();
        
        if (bg != null && bg instanceof BitmapDrawable) {
            
            BitmapDrawable bmp = (BitmapDrawable) bg;
            
            // mutate() gives this drawable its own state, so changing the tile mode does not alter
            // other views that use the same resource.
            bmp.mutate(); // make sure that we aren't sharing state anymore
            
            // Portrait repeats vertically and landscape horizontally. Any other orientation value,
            // such as undefined, matches no case and leaves tiling unchanged.
            final int orientation = getResources().getConfiguration().orientation;
            
            switch (orientation) {
                
                // y repeat portrait
                case Configuration.ORIENTATION_PORTRAIT:
                    
                    bmp.setTileModeY(Shader.TileMode.REPEAT);
                    
                    break;
                
                // x repeat landscape
                case Configuration.ORIENTATION_LANDSCAPE:
                    
                    bmp.setTileModeX(Shader.TileMode.REPEAT);
                    
                    break;
            }
            
            if (Log.isLoggable(_TAG, Log.DEBUG)) {
                
                Log.d(_TAG, "fixed background repeat");
            }
        }
    }
    
    /** Listener for the dialog */
    public View.OnClickListener buyNowOnClickListener = new View.OnClickListener() {

        // Buy starts the purchase flow. Its outcome comes back through onActivityResult, which
        // forwards it to iabHelper; the helper then calls onIabPurchaseFinishedListener. Uninstall
        // hands the job to RibootService.
        @Override
        public void onClick(View v) {
            
            switch (v.getId()) {
                
                // user has clicked the Buy Now! button
                case R.id.buy_now_dialog_button: {
                    
                    if (Log.isLoggable(_TAG, Log.DEBUG)) {
                        
                        Log.d(_TAG, "button clicked");
                    }
                    
                    // The request code lets iabHelper recognise this flow's result inside
                    // onActivityResult. The payload string is attached to the purchase.
                    iabHelper.launchPurchaseFlow(A_WidgetConfigure.this, 
                            Constants.IAB_PRODUCT_SKU_FOR_PREFERENCES,
                            "inapp", 
                            Constants.IAB_REQUEST_CODE, 
                            onIabPurchaseFinishedListener, 
                            Constants.IAB_PURCHASE_PAYLOAD);
                    
                    break;
                }
                
                // user hit the uninstall button - ask the service to uninstall the application
                case R.id.buy_now_dialog_uninstall_button: {
                    
                    if (Log.isLoggable(_TAG, Log.DEBUG)) {
                        
                        Log.d(_TAG, "R.id.buy_now_dialog_uninstall_button");
                    }
                    
                    // The toast is shown first, then the uninstall action is sent to RibootService
                    // through an explicit intent naming the service class.
                    Toast.makeText(A_WidgetConfigure.this, 
                            "UNINSTALLING KeyGuard Tool Pro!", 
                            Toast.LENGTH_LONG).show();
                    
                    Intent intent = new Intent(Constants.UNINSTALL_APPLICATION_ACTION);
                    
                    intent.setClass(A_WidgetConfigure.this, RibootService.class);
                    
                    startService(intent);
                    
                    break;
                }
            }
        }
    };
    
    /**
     * Method called when a radio button is clicked.
     * @param view The view representing the radio button
     */
    public void onRadioButtonClicked(View view) {
        
        // Any click here enables OK, including ids that match no case. An unmatched id leaves
        // bootType as it was.
        okayButton.setEnabled(true);
        
        switch (view.getId()) {
            
            case R.id.radio_button_widget_configuration_riboot:
                
                if (Log.isLoggable(_TAG, Log.DEBUG)) {
                    
                    Log.d(_TAG, "radio_button_widget_configuration_riboot");
                }
                
                bootType = EnumBootType.RIBOOT;
                
                break;
                
            case R.id.radio_button_widget_configuration_warm_boot:

                if (Log.isLoggable(_TAG, Log.DEBUG)) {
                    
                    Log.d(_TAG, "radio_button_widget_configuration_warm_boot");
                }
                
                bootType = EnumBootType.WARM_BOOT;
                
                break;
                
            case R.id.radio_button_widget_configuration_boot_to_recovery:
                
                if (Log.isLoggable(_TAG, Log.DEBUG)) {
                    
                    Log.d(_TAG, "radio_button_widget_configuration_boot_to_recovery");
                }
                
                bootType = EnumBootType.RECOVERY;
                
                break;
                
            case R.id.radio_button_widget_configuration_shut_down:
                
                if (Log.isLoggable(_TAG, Log.DEBUG)) {
                    
                    Log.d(_TAG, "radio_button_widget_configuration_shut_down");
                }
                
                bootType = EnumBootType.SHUT_DOWN;
                
                break;
        }
    }
    
    /** Sets up the props for the radio buttons when rooted */
    private void enableRadioButtons() {
        
        if (Log.isLoggable(_TAG, Log.DEBUG)) {
            
            Log.d(_TAG, "enableRadioButtons()");
        }
        
        // Also replaces the status text with the root-access message, overwriting any earlier
        // no-root text.
        rootStatus.setText(getResources()
                .getString(R.string.text_view_it_appears_you_have_root_access2));
        
        bootToRecovery.setEnabled(true);
        
        shutDown.setEnabled(true);
        
        warmBoot.setEnabled(true);
        
        ribootRadioButton.setEnabled(true);
    }
    
    /** Sets up the props for the radio buttons when not rooted */
    private void disableRadioButtons() {

        if (Log.isLoggable(_TAG, Log.DEBUG)) {
            
            Log.d(_TAG, "disableRadioButtons()");
        }
        
        // Leaves rootStatus untouched; each caller sets its own status text.
        bootToRecovery.setEnabled(false);
        
        shutDown.setEnabled(false);
        
        warmBoot.setEnabled(false);
        
        ribootRadioButton.setEnabled(false);
    }
    
    /**
     * Checks to see if we have root access.
     */
    private void checkForRootAccess() {
        
        if (Log.isLoggable(_TAG, Log.DEBUG)) {
            
            Log.d(_TAG, "checkForRootAccess()");
        }
        
        // Shell.SU.available() blocks while it tries su, so it runs on a new thread. The result
        // returns to the main thread as a broadcast, which onRootAccessChecked receives because
        // onResume registered it beforehand.
        new Thread(new Runnable() {
            
            @Override
            public void run() {
                
                if (Log.isLoggable(_TAG, Log.DEBUG)) {
                    
                    Log.d(_TAG, "run()");
                }
                
                // True only if a root shell could be obtained.
                boolean has_root_access = Shell.SU.available();
                
                // broadcast the result of the check
                Intent intent = new Intent("ACTION_WIDGET_CONFIGURATION_ROOT_ACCESS_CHECK");
                
                // The action string and the "hasRootAccess" extra key must match the IntentFilter
                // in onResume and the lookup in onRootAccessChecked.
                intent.putExtra("hasRootAccess", has_root_access);
                
                // The receiver handles the broadcast only while it is registered, that is between
                // onResume and onPause. A result that arrives after onPause is therefore not
                // processed.
                sendBroadcast(intent);
            }
            
        }).start();
    }
    
    /** This is the <code>BroadcastReceiver</code> called when the root access check has
     * finished. */
    public BroadcastReceiver onRootAccessChecked = new BroadcastReceiver() {
        
        // Shadows the activity's _TAG, so this receiver logs under its own tag. The other
        // listeners below do the same.
        private static final String _TAG = "wck.onRootAccessChecked";

        @Override
        public void onReceive(Context context, Intent intent) {
            
            if (Log.isLoggable(_TAG, Log.DEBUG)) {
                
                Log.d(_TAG, "onreceive()");
            }
            
            // A missing extra defaults to false, which treats the device as unrooted.
            boolean hasRootAccess = intent.getBooleanExtra("hasRootAccess", false);
            
            // set us ready
            A_WidgetConfigure.this.hasRootAccess = hasRootAccess;
            
            // Registered receivers run onReceive on the main thread by default, so updating views
            // and showing the dialog here is allowed.
            displayBuyNowDialogOverlay();
        }
    };
    
    /** Listener for the ok button */
    public View.OnClickListener OkButtonOnClickListener = new View.OnClickListener() {

        private final static String _TAG = "wck.OkButtonClick";
        
        @Override
        public void onClick(View v) {

            if (Log.isLoggable(_TAG, Log.DEBUG)) {
                
                Log.d(_TAG, "onClick()");
            }
            
            // writeToSQLite must run before configurationDoneAndReturnValue, because the latter
            // reads globalWidgetConfiguration, which the former assigns.
            writeToSQLite();
            
            configurationDoneAndReturnValue(RESULT_OK);
        }
    };
    
    /** Listener for the cancel button */
    public View.OnClickListener CancelButtonOnClickListener = new View.OnClickListener() {

        private final static String _TAG = "wck.CancelButtonClick";
        
        @Override
        public void onClick(View v) {

            if (Log.isLoggable(_TAG, Log.DEBUG)) {
                
                Log.d(_TAG, "onClick()");
            }
            
            // Cancel skips the database write and the widget update. Only the result intent and
            // finish remain.
            configurationDoneAndReturnValue(RESULT_CANCELED);
        }
    };
    
    /**
     * Sequence to be called when the configuration for the widget has completed.
     * @param resultStatus The resulting status of <code>RESULT_CANCELED</code> or <code>RESULT_OK
     * </code>
     */
    public void configurationDoneAndReturnValue(int resultStatus) {
        
        if (Log.isLoggable(_TAG, Log.DEBUG)) {
            
            Log.d(_TAG, "configurationDoneAndReturnValue()");
        }
        
        WidgetConfigurationDataSource dataSource = 
                new WidgetConfigurationDataSource(getApplicationContext());
        
        dataSource.open();
        
        dataSource.getAllWidgetConfigurations();
        
        dataSource.close();

        // Only RESULT_OK pushes a layout to the widget. The widget then shows the app name and the
        // stored boot type string, for example "warm-boot".
        if (resultStatus == RESULT_OK) {
            
            // write the TextView to each widget
            String app_name = getResources().getString(R.string.app_name);
            
            // create a RemoteView and update each of the widgets on the screen
            RemoteViews remoteViews = new RemoteViews(getPackageName(), 
                            R.layout.app_widget_provider_ex_initial_layout);
            
            remoteViews.setTextViewText(R.id.text_view_widget1, app_name);
            // globalWidgetConfiguration is set by writeToSQLite, so this line depends on the OK
            // listener having called that method first.
            remoteViews.setTextViewText(R.id.text_view_widget2, globalWidgetConfiguration.getBootType());
            
            // set up our PendingIntent here to create a message (broadcast intent)
            Intent clickIntent = new Intent(getApplicationContext(), AWP_Widget.class);
            // AWP_Widget receives this action when the widget's image button is pressed. The
            // widget id travels as an extra so the provider knows which instance was tapped.
            clickIntent.setAction("WIDGET_ACTION_BUTTON_CLICKED");
            clickIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId);
            
            // set the "sendBroadcast()" method to be called (i.e., WidgetProviders) 
            // when user clicks the ImageButton            
            PendingIntent pending = PendingIntent.getBroadcast(
                    this, 
                    widgetId, 
                    clickIntent, 
                    PendingIntent.FLAG_UPDATE_CURRENT);
            
            // Using widgetId as the PendingIntent request code keeps one distinct PendingIntent
            // per widget. Intents that differ only in extras are treated as equal, so with a
            // shared code FLAG_UPDATE_CURRENT would overwrite another widget's extras.
            remoteViews.setOnClickPendingIntent(R.id.image_button_widget, pending);

            
            // Updates only the widget being configured; other widget instances are not touched.
            appWidgetManager.updateAppWidget(widgetId, remoteViews);

        } // end if (resultStatus == RESULT_OK)
        
        // return our newly configured widget
        Intent resultValue = new Intent();
        // The launcher expects the widget id back in the result intent for both OK and cancel.
        // finish() then closes the screen.
        resultValue.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId);
        setResult(resultStatus, resultValue);
        finish();
    }
    
    /**
     * Listeners and the receiver are attached here and removed in onPause. Because of this, each
     * resume starts a fresh root check, and each check may show the purchase dialog again.
     */
    @Override
    public void onResume() {
        
        if (Log.isLoggable(_TAG, Log.DEBUG)) {
            
            Log.d(_TAG, "onResume()");
        }
        
        super.onResume();
        
        cancelButton.setOnClickListener(CancelButtonOnClickListener);
        
        okayButton.setOnClickListener(OkButtonOnClickListener);
        
        // register the receiver
        IntentFilter intentFilter = new IntentFilter(
                "ACTION_WIDGET_CONFIGURATION_ROOT_ACCESS_CHECK");
        
        // Registered before checkForRootAccess starts its thread, so even a fast result finds the
        // receiver in place.
        registerReceiver(onRootAccessChecked, intentFilter);
        
        checkForRootAccess();
        
        if (adView != null) {
        
            // Resume the AdView.
            adView.resume();
        }
    }
    
    /**
     * Reverses onResume: it removes the button listeners and the receiver, and dismisses the
     * dialog so it does not stay over a hidden activity. If the lock still holds, the next root
     * check after onResume builds the dialog again.
     */
    @Override
    public void onPause() {
        
        super.onPause();
        
        if (Log.isLoggable(_TAG, Log.DEBUG)) {
            
            Log.d(_TAG, "onPause()");
        }
        
        cancelButton.setOnClickListener(null);
        
        okayButton.setOnClickListener(null);
        
        // unregister the receiver
        unregisterReceiver(onRootAccessChecked);
        
        if (buyNowDialog != null) {
            
            buyNowDialog.dismiss();
        }
        
        if (adView != null) {
        
            // Pause the AdView.
            adView.pause();
        }
    }
    
    /**
     * Releases the billing helper and the ad view. iabHelper is set to null so that later calls
     * such as onActivityResult skip it.
     */
    @Override
    protected void onDestroy() {
        
        if (Log.isLoggable(_TAG, Log.DEBUG)) {
            
            Log.d(_TAG, "DESTROY");
        }
        
        super.onDestroy();
        
        if (iabHelper != null) {
            
            iabHelper.dispose();
        }
        
        iabHelper = null;
        
        // Destroy the AdView.
        if (adView != null) {
        
            adView.destroy();
        }
    }
    
    /** This class represents the globalWidgetConfiguration information */
    private WidgetConfiguration globalWidgetConfiguration = null;
    
    /**
     * Writes the widgetId and boot type of that widgetId to SQLite database.
     */
    public void writeToSQLite() {
        
        if (Log.isLoggable(_TAG, Log.DEBUG)) {
            
            Log.d(_TAG, "writeToSQLite()");
        }

        // This local string shadows the bootType field. The switch converts the field's enum value
        // into the text that is stored and later shown on the widget.
        String bootType = null;
        
        switch (this.bootType) {
            
            case RIBOOT:
                
                bootType = "riboot";
                
                break;
            
            case SHUT_DOWN:
                
                bootType = "shut-down";
                
                break;
                
            case RECOVERY:
                
                bootType = "recovery";
                
                break;
                
            case WARM_BOOT:
                
                bootType = "warm-boot";
                
                break;
                
            default:
                
                if (Log.isLoggable(_TAG, Log.DEBUG)) {
                    
                    Log.d(_TAG, "bootType NOT CONFIGURED IN writeToSQLite()");
                }
                
                // NULL, the only constant without a case, ends the whole process with exit code 1
                // instead of writing a row.
                System.exit(1);
                
                break;
        }
        
        WidgetConfigurationDataSource dataSource = 
                new WidgetConfigurationDataSource(getApplicationContext());
        
        dataSource.open();
        
        // Creates a row for this widget id and boot text. The returned object is kept for
        // configurationDoneAndReturnValue. open and close bracket each use of the data source.
        globalWidgetConfiguration = dataSource.createWidgetConfiguration(
                widgetId, bootType);
        
        dataSource.close();
    }
    
    /**
     * Logs when the garbage collector finalizes an instance, then defers to the superclass.
     */
    @Override
    protected void finalize() throws Throwable {

        if (Log.isLoggable(_TAG, Log.DEBUG)) {
            
            Log.d(_TAG, "FINALIZED");
        }
        
        super.finalize();
    }
    
    /** This is the listener that gets called when IabHelper is finished setting up */
    IabHelper.OnIabSetupFinishedListener onIabSetupFinishedListener = 
            new IabHelper.OnIabSetupFinishedListener() {
        
        private final String _TAG = "wck.onIabStupFinLstr";
        
        @Override
        public void onIabSetupFinished(IabResult result) {
            
            if (Log.isLoggable(_TAG, Log.DEBUG)) {
                
                Log.d(_TAG, "onIabSetupFinished()");
            }
            
            // A failed setup only logs, and the purchased flag stays unset. On success, the
            // inventory query starts and is answered by onQueryInventoryFinishedListener.
            if (result.isSuccess() == false) {

                if (Log.isLoggable(_TAG, Log.DEBUG)) {
                    
                    Log.d(_TAG, "did not setup properly");
                }
            } else {
                
                // check to see if the user already purchased one of the widgets
                if (Log.isLoggable(_TAG, Log.DEBUG)) {
                    
                    Log.d(_TAG, "setup properly");
                }
                
                // query the inventory
                iabHelper.queryInventoryAsync(onQueryInventoryFinishedListener);
            }
        }
    };
    
    /** This is the listener that gets called when an inventory query completes */
    IabHelper.QueryInventoryFinishedListener onQueryInventoryFinishedListener = 
            new IabHelper.QueryInventoryFinishedListener() {
        
        private final String _TAG = "wck.onQueryInvFin";

        @Override
        public void onQueryInventoryFinished(IabResult result, Inventory inventory) {
            
            if (Log.isLoggable(_TAG, Log.DEBUG)) {
                
                Log.d(_TAG, "onQueryInventoryFinished()");
            }
            
            if (result.isFailure()) {
                
                if (Log.isLoggable(_TAG, Log.DEBUG)) {
                    
                    Log.d(_TAG, "error");
                }
                
            } else {

                if (Log.isLoggable(_TAG, Log.DEBUG)) {
                    
                    Log.d(_TAG, "success");
                }
                
                // The purchased flag is set whenever the inventory holds details for the widgets
                // SKU; a null entry leaves the flag unchanged. Because the query is asynchronous,
                // the new value is only seen by a later shouldLockWidgetConfigurator call.
                SkuDetails skuDetails = inventory
                        .getSkuDetails(Constants.IAB_PRODUCT_SKU_FOR_WIDGETS);
                
                if (skuDetails == null) {
                    
                    if (Log.isLoggable(_TAG, Log.DEBUG)) {
                        
                        Log.d(_TAG, "skuDetails==null");
                    }
                    
                } else {
                    
                    if (Log.isLoggable(_TAG, Log.DEBUG)) {
                        
                        Log.d(_TAG, "skudetails " + skuDetails.toString());
                    }
                    
                    SharedPreferences preferences = PreferenceManager
                            .getDefaultSharedPreferences(A_WidgetConfigure.this);
                    
                    preferences.edit()
                            .putBoolean(Constants.IAB_ALREADY_PURCHASED_WIDGETS, true).commit();
                }
            }
        }
    };
    
    /**
     * handleActivityResult returns true when the result belongs to the purchase flow it started.
     * Unhandled results go to the superclass. When iabHelper is null, the condition is false, so
     * neither the helper nor the superclass sees the result.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        
        if (Log.isLoggable(_TAG, Log.DEBUG)) {
            
            Log.d(_TAG, "onActivityResult()");
        }
        
        // Pass on the activity result to the helper for handling
        if ((iabHelper != null) &&
                (iabHelper.handleActivityResult(requestCode, resultCode, data)) == false) {
            
            // not handled, so handle it ourselves (here's where you'd
            // perform any handling of activity results not related to in-app
            // billing...
            super.onActivityResult(requestCode, resultCode, data);
        }
    }
    
    /** This is the listener for the purchase finish */
    IabHelper.OnIabPurchaseFinishedListener onIabPurchaseFinishedListener = 
            new IabHelper.OnIabPurchaseFinishedListener() {
        
        private final String _TAG = "wck.onIabPrchFinLstr";

        @Override
        public void onIabPurchaseFinished(IabResult result, Purchase info) {
            
            // On failure, the purchase state is turned into a status, stored in sStatus, and the
            // dialog is then either dropped or rebuilt. On success, the flag is saved, the dialog
            // is dismissed, RibootService is asked to enable widgets, and the activity closes.
            if (Log.isLoggable(_TAG, Log.DEBUG)) {
                
                Log.d(_TAG, "onIabPurchaseFinished()");
            }
            
            SharedPreferences preferences = PreferenceManager
                    .getDefaultSharedPreferences(A_WidgetConfigure.this);
            
            if (result.isFailure()) {
                
                if (Log.isLoggable(_TAG, Log.DEBUG)) {
                    
                    Log.d(_TAG, "ERROR PURCHASING ID " + result.getResponse());
                }
                
                String status = null;
                
                boolean rectifiableError = false;
                
                // With info null the switch is skipped and status stays null, so sStatus becomes
                // "Status: null".
                if (info != null) {
                    
                    // Each case only names a status, and some also mark it rectifiable. Case 7
                    // additionally records the item as purchased, so the next lock check does not
                    // lock.
                    switch (info.getPurchaseState()) {
                        
                        case 1: {
                            
                            status = "BILLING_RESPONSE_RESULT_USER_CANCELED";
                            
                            break;
                        }
                        
                        case 3: {
                            
                            status = "BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE";
                            
                            break;
                        }
                        
                        case 4: {
                            
                            status = "BILLING_RESPONSE_RESULT_ITEM_UNAVAILABLE";
                            
                            rectifiableError = true;
                            
                            break;
                        }
                        
                        case 5: {
                            
                            status = "BILLING_RESPONSE_RESULT_DEVELOPER_ERROR";
                            
                            rectifiableError = true;
                            
                            break;
                        }
                        
                        case 6: {
                            
                            status = "BILLING_RESPONSE_RESULT_ERROR";
                            
                            break;
                        }
                        
                        case 7: {
                            
                            status = "BILLING_RESPONSE_RESULT_ITEM_ALREADY_OWNED";
                            
                            preferences.edit()
                                    .putBoolean(Constants.IAB_ALREADY_PURCHASED_WIDGETS, true).commit();
                            
                            rectifiableError = true;
                            
                            break;
                        }
                        
                        default: {
                            
                            // Unmatched states fall back to the result's numeric response code
                            // turned into text.
                            status = String.valueOf(result.getResponse());
                            
                            break;
                        }
                    }
                }
                
                if (Log.isLoggable(_TAG, Log.DEBUG)) {
                    
                    Log.d(_TAG, status);
                }
                
                // set the status to be used by the dialog
                sStatus = "Status: " + status;
                
                // Rectifiable cases remove the dialog without rebuilding it. Other failures call
                // displayBuyNowDialogOverlay, which shows a new dialog carrying sStatus if the
                // configurator is still locked.
                if (rectifiableError == true) {
                    
                    buyNowDialog.dismiss();
                    
                    buyNowDialog = null;
                    
                } else {
                    
                    displayBuyNowDialogOverlay();
                }
                
            } else {

                if (info == null) {
                    
                    if (Log.isLoggable(_TAG, Log.DEBUG)) {
                        
                        Log.d(_TAG, "info==null");
                    }
                    
                } else {

                    if (Log.isLoggable(_TAG, Log.DEBUG)) {
                        
                        Log.d(_TAG, "PURCHASED " + info.getSku().toString());
                    }
                }
                
                // Writing the flag makes later shouldLockWidgetConfigurator calls unlock and makes
                // onCreate skip billing setup.
                preferences.edit().putBoolean(Constants.IAB_ALREADY_PURCHASED_WIDGETS, true).commit();
                
                // get rid of the dialog
                buyNowDialog.dismiss();
                
                // go ahead and show the widgets by starting the service
                Intent intent = new Intent();
                
                intent.setClass(A_WidgetConfigure.this, RibootService.class);
                
                // RibootService handles ACTION_ENABLE_WIDGETS. The activity then closes without a
                // new setResult, so the launcher receives the RESULT_CANCELED set in onCreate.
                intent.setAction("ACTION_ENABLE_WIDGETS");
                
                startService(intent);
                
                finish();
            }
        }
    };
    
    /** Called when consumption is complete */
    IabHelper.OnConsumeFinishedListener onConsumeFinishedListener = 
            new IabHelper.OnConsumeFinishedListener() {
        
        private final String _TAG = "wck.onConsmFinLstr";
        
        @Override
        public void onConsumeFinished(Purchase purchase, IabResult result) {
            
            if (Log.isLoggable(_TAG, Log.DEBUG)) {
                
                Log.d(_TAG, "onConsumeFinished()");
            }
            
            // Both outcomes only log; no state changes in either case.
            if (result.isFailure()) {
            }
        }
    };

    /**
     * Cancelling the purchase dialog, for example with Back, closes the whole configurator. The
     * launcher keeps the RESULT_CANCELED result set in onCreate.
     */
    DialogInterface.OnCancelListener onCancelListener = new DialogInterface.OnCancelListener() {

        @Override
        public void onCancel(DialogInterface dialog) {
            
            if (Log.isLoggable(_TAG, Log.DEBUG)) {
                
                Log.d(_TAG, "onCancel()");
            }
            
            finish();
        }
    };
}
