package wck.tools.riboot;

import android.app.Activity;
import android.graphics.PixelFormat;
import android.util.Log;

/**
 * Shared keys, codes and actions, plus one window helper reached through the single instance.
 */
public class Constants {
    private static final String _TAG = "wck.Constants";

    /**
     * Created when the class loads; with the private constructor it is the only instance, handed
     * out by getConstants().
     */
    private static final Constants constants = new Constants();

    // preference keys
    public static final String IAB_ALREADY_PURCHASED_TASK_MANAGER = "iab_already_purchased_task_manager";
    public static final String IAB_ALREADY_PURCHASED_PREFERENCES = "iab_already_purchased_preferences";
    public static final String IAB_ALREADY_PURCHASED_WIDGETS = "iab_already_purchased_widgets";

    // in-app billing
    public static final String IAB_PRODUCT_SKU_FOR_TASK_MANAGER = "task_manager";
    public static final String IAB_PRODUCT_SKU_FOR_PREFERENCES = "preferences";
    public static final String IAB_PRODUCT_SKU_FOR_WIDGETS = "widgets";
    public static final int IAB_REQUEST_CODE = 10001;
    public static final String IAB_PURCHASE_PAYLOAD = "iab_purchase_payload";
    // Placeholder only: there is no store public key here, so no purchase signature can be
    // verified against it.
    public static final String BASE64_PUBLIC_KEY = "";

    // ad test devices
    public static final String DEVICE_EVO_VIEW_4G_HASH = "DEVICE_EVO_VIEW_4G_HASH";
    public static final String DEVICE_NEXUS_7_HASH = "DEVICE_NEXUS_7_HASH";

    // intent actions
    public static final String ACTION_WRONG_API_VERSION = "ACTION_WRONG_API_VERSION";
    public static final String UNINSTALL_APPLICATION_ACTION = "UNINSTALL_APPLICATION_ACTION";
    public static final String ACTION_CANCEL_ALL_PENDING_INTENTS_AND_TIMERS = "ACTION_CANCEL_ALL_PENDING_INTENTS_AND_TIMERS";

    // signature permission (manifest) that the skip-list check box broadcast needs, both ways
    public static final String WHITE_LIST_PERMISSION = "wck.tools.riboot.permission.WHITE_LIST";

    private Constants() {
    }

    public static Constants getConstants() {
        return constants;
    }

    /**
     * Gives the window a 32-bit format so gradients and fading edges draw without banding. Must
     * be called before setContentView().
     */
    public void fixFadingAtTopOfView(Activity activity) {
        // Logs only when debug logging is on for this tag.
        if (Log.isLoggable(_TAG, Log.DEBUG)) {
            Log.d(_TAG, "fixFadingAtTopOfView()");
        }
        // RGBA_8888 gives 8 bits per channel; a 16-bit window format draws smooth gradients in
        // visible steps.
        activity.getWindow().setFormat(PixelFormat.RGBA_8888);
    }
}
