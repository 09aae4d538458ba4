package com.meltano.msc.mobilechinacreator.uitls;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;

/**
 * Opens the QR-code scanner: the app's activity that answers the action
 * "com.meltano.msc.mobilechinacreator.SCAN". Scanning is done there; nothing comes back here.
 */
public class ScanUtil {

	private static final String ACTION_SCAN = "com.meltano.msc.mobilechinacreator.SCAN";

	public static void openScanActivity(Activity activity) {
		if (activity == null) {
			return;
		}
		Intent intent = new Intent(ACTION_SCAN);
		intent.setPackage(activity.getPackageName());
		try {
			activity.startActivity(intent);
		} catch (ActivityNotFoundException e) {
			ToastManager.getInstance(activity).showToast("无法打开扫一扫");
		}
	}
}
