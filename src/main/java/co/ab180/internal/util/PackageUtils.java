package co.ab180.internal.util;

import android.content.Context;

public class PackageUtils {
    /**
     * The time the package was first installed, in milliseconds; 0 when it is unknown.
     */
    public static long getFirstInstallTime(Context context) {
        try {
            // Any failure, such as an unknown package, gives 0 instead of an exception.
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).firstInstallTime;
        } catch (Exception e) {
            return 0;
        }
    }
}
