/*
 * Reads this app's version name from the package manager, through the given activity.
 */
package net.jp.sorairo;

import android.app.Activity;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.util.Log;

public class Utility {

	/**
	 * バージョン文字列を取得する
	 * @return バージョン文字列
	 */
	public static String getVersionName(Activity activity) {
		Log.d("Utility", "net.jp.sorairo.Utility getVersionName");
		PackageInfo packageInfo;
		try {
			packageInfo = activity.getPackageManager().getPackageInfo(activity.getPackageName(),
					PackageManager.GET_META_DATA);
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
			// If the package lookup fails, callers get an empty string instead of an exception.
			return "";
		}
	
		return packageInfo.versionName;
	}
	

}
