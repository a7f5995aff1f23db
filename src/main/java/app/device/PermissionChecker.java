/*
 * Reports whether the app holds a runtime permission, with a shortcut for the phone-state
 * permission, by asking the platform at call time.
 */
package app.device;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.util.Log;

public class PermissionChecker {

    private static final String logTag = "h";
    private Context context;

    public PermissionChecker(Context context) {
        this.context = context;
    }

    public boolean hasPhoneStatePermission() {
        return hasPermission("android.permission.READ_PHONE_STATE");
    }

    /**
     * Returns true without any check on platforms below API 23, and also when the app's own
     * package info cannot be found. From API 23 on, the permission is checked through Context when
     * the target SDK is at least 23, and through ContextCompat otherwise.
     */
    public boolean hasPermission(String permission) {
        boolean ret = true;
        try {
            PackageInfo info =
                    context.getPackageManager().
                            getPackageInfo(context.getPackageName(), 0);
            int targetSdkVersion = info.applicationInfo.targetSdkVersion;

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                if (targetSdkVersion >= 23) {
                    Log.e(logTag, "SDK_INT >= M" + targetSdkVersion);
                    ret = (context.checkSelfPermission(permission) == PackageManager.PERMISSION_GRANTED);
                } else {
                    Log.e(logTag, "SDK_INT < M" + targetSdkVersion);
                    ret =
                            (androidx.core.content.ContextCompat.checkSelfPermission(context, permission) ==
                                    PackageManager.PERMISSION_GRANTED);

                }
            }
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return ret;
    }
}
