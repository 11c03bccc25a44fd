package wck.tools.riboot;

import android.graphics.drawable.Drawable;
import android.os.Debug;
import android.util.Log;

import java.util.ArrayList;

/**
 * One running process as the task manager shows it. RibootService fills the fields while it
 * rebuilds its lists; the fragments read them to draw the rows and the details.
 */
public class AppItem {
    private static final String _TAG = "wck.AppItem";

    public String sProcessName = null;
    // sPackageName and sLabel stay null until initializeDataItems() has looked them up.
    public String sPackageName = null;
    public String sLabel = null;
    public String sUID = null;
    public String sVersionName = null;

    public int iPID;
    public int iUID;
    public int iIndex;
    public int iImportance;
    // -1 means the version code is unknown; getAppItemAsBundle() shows it as "--".
    public int iVersionCode = -1;
    public int iApplicationFlags;
    public int iBackgroundColor;

    public boolean bVisible;
    public boolean bPerceptible;
    public boolean bForeground;
    public boolean bBackground;
    public boolean bPersistent;
    public boolean bStopped;
    public boolean bRedList;
    public boolean bOSProcess;
    public boolean bWhiteList;
    public boolean bChecked;

    // services running in this process, matched by PID
    public ArrayList<ServiceItem> services = new ArrayList<ServiceItem>();
    /**
     * The lists start empty, not null, so readers can loop over them without a check.
     */
    public ArrayList<String> permissions = new ArrayList<String>();
    public ArrayList<String> requestedPermissions = new ArrayList<String>();

    public Drawable applicationIcon = null;
    public Debug.MemoryInfo memoryInfo = null;
    // total PSS in MB
    public double memory;

    /**
     * Only the process name is set here; every other field keeps its Java default until
     * RibootService fills it.
     */
    public AppItem(String processName) {
        // The message is built only when debug logging is on for this tag.
        if (Log.isLoggable(_TAG, Log.DEBUG)) {
            Log.d(_TAG, "AppItem() " + processName);
        }
        sProcessName = processName;
    }
}
