/*
 * Makes the status bar translucent where the platform supports it, and reads the status bar height
 * from the system dimension resource.
 */
package com.meltano.msc.mobilechinacreator.uitls;

import android.app.Activity;
import android.content.Context;
import android.os.Build;
import android.view.WindowManager;

public class StatusBarUtil {

	/** Lets the screen's own title bar run under a translucent status bar. */
	public static void setStatuBar(Activity activity) {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
			activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
		}
	}

	public static int getStatusBarHeight(Context context) {
		int id = context.getResources().getIdentifier("status_bar_height", "dimen", "android");
		// An identifier of 0 means the resource is absent, so the height is 0.
		return id > 0 ? context.getResources().getDimensionPixelSize(id) : 0;
	}
}
