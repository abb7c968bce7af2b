/*
 * Reports whether a Play Store package is installed by scanning the installed-package list for
 * either of two package names; ZenroTecDriverApplication.isChina uses the result.
 */
package hk.zenrotec.ZenroTecDriver;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import java.util.List;

public class AndroidUtils {
	public static boolean isPlayStoreInstalled(Context ctx) {
		boolean installed = false;
		PackageManager pm = ctx.getPackageManager();
		List<PackageInfo> packages = pm.getInstalledPackages(0);
		for (PackageInfo p : packages) {
			if (p.packageName.equals("com.google.market") || p.packageName.equals("com.android.vending")) {
				installed = true;
				break;
			}
		}
		return installed;
	}
}
