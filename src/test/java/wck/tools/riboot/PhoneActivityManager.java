package wck.tools.riboot;

import android.app.ActivityManager;
import android.os.Debug;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivityManager;

/**
 * The phone's ActivityManager answers: lists come back as ArrayLists (as from the binder), and
 * every process has memory figures, 10 MB dalvik, 2 MB native and 1 MB other PSS per process
 * unless {@link #memory} holds others for its pid. Every killBackgroundProcesses call is recorded in
 * {@link #killed}. A test that uses these static members clears them.
 */
@Implements(ActivityManager.class)
public class PhoneActivityManager extends ShadowActivityManager {

    /**
     * Static, so entries outlive a single test; nothing in this class clears them.
     */
    public static final List<String> killed = new ArrayList<>();
    public static final Map<Integer, Debug.MemoryInfo> memory = new HashMap<>();

    @Implementation
    @Override
    protected void killBackgroundProcesses(String packageName) {
        killed.add(packageName);
        super.killBackgroundProcesses(packageName);
    }

    @Implementation
    @Override
    protected List<ActivityManager.RunningAppProcessInfo> getRunningAppProcesses() {
        // A fresh ArrayList lets callers sort or remove entries without changing the shadow's own
        // list.
        return new ArrayList<>(super.getRunningAppProcesses());
    }

    @Implementation
    @Override
    protected List<ActivityManager.RunningServiceInfo> getRunningServices(int maxNum) {
        // Copied for the same reason as the process list.
        return new ArrayList<>(super.getRunningServices(maxNum));
    }

    @Implementation
    protected Debug.MemoryInfo[] getProcessMemoryInfo(int[] pids) {
        Debug.MemoryInfo[] infos = new Debug.MemoryInfo[pids.length];
        for (int i = 0; i < pids.length; i++) {
            // A pid found in memory wins, and the very object stored there is returned.
            if (memory.containsKey(pids[i])) {
                infos[i] = memory.get(pids[i]);
                continue;
            }
            infos[i] = new Debug.MemoryInfo();
            // PSS figures are in kilobytes: 10240 kB is 10 MB, 2048 kB is 2 MB and 1024 kB is 1
            // MB.
            infos[i].dalvikPss = 10240;
            infos[i].nativePss = 2048;
            infos[i].otherPss = 1024;
        }
        return infos;
    }
}
