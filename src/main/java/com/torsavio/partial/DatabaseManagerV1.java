/*
 * Reads the installed app's version name from the package manager, returning an empty string when
 * the name is missing or the lookup fails.
 */
package com.torsavio.partial;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.text.TextUtils;

public class DatabaseManagerV1 {
    public static String get_appver(Context context) {
        String appverName;
        try {
            PackageManager pm = context.getPackageManager();
            PackageInfo pi = pm.getPackageInfo(context.getPackageName(), 0);
            appverName = pi.versionName;
            // Null and empty names both become "", so callers never receive null.
            if (TextUtils.isEmpty(appverName))  {
                return "";
            }
        }
        catch (Exception ex) {
            return "";
        }
        return appverName;
    }
}
