/*
 * Answers questions about installed packages through the context's PackageManager. One method
 * lists every installed app as a comma-separated string; the other checks a single package name.
 */
package co.raldalin.app.utils;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;

public class PackageManagerUtils {
    private Context context;

    public PackageManagerUtils(Context context) {
        this.context = context;
    }

    // Package names of all installed apps, comma separated.
    public String getAllAppsInstalled() {
        StringBuilder apps = new StringBuilder();
        for (ApplicationInfo info : context.getPackageManager().getInstalledApplications(0)) {
            // The comma goes before every name but the first, so there is no trailing separator,
            // and with no apps the result is an empty string.
            if (apps.length() > 0) {
                apps.append(",");
            }
            apps.append(info.packageName);
        }
        return apps.toString();
    }

    public boolean isAppInstalled(String pkg) {
        try {
            context.getPackageManager().getPackageInfo(pkg, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }
}
