/*
 * Stand-in for androidx.core's ActivityCompat (an AAR that the build does not unpack): only the
 * member that 009_geofence calls.
 */
package androidx.core.app;

import android.content.Context;
import android.os.Process;

public class ActivityCompat {

    public static int checkSelfPermission(Context context, String permission) {
        // No null check here; androidx throws IllegalArgumentException for a null permission.
        return context.checkPermission(permission, Process.myPid(), Process.myUid());
    }
}
