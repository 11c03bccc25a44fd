package wck.tools.riboot;

import android.content.ComponentName;
import android.content.pm.ServiceInfo;

/**
 * One running service. RibootService builds these from the running services and attaches each
 * one to the AppItem whose process has the same PID.
 */
public class ServiceItem {
    public String sClassName = null;
    public String sPackageName = null;
    public String sLabel = null;
    public String sClientPackage = null;

    public ComponentName service = null;
    public ServiceInfo serviceInfo = null;

    /**
     * Must equal the owning AppItem's iPID, since that is how the service is attached to its
     * process.
     */
    public int iPID;
    public int iUID;
    public int iClientCount;
    public int iClientLabel;
    // position within RibootService's service list
    public int index;
}
