/*
 * Sets the status bar's translucency through the window flags and colors its tint through
 * SystemBarTintManager. The tint is either the skin's COLOR_MASK_BG value, the default title
 * color, a fixed color or transparent.
 */
package com.meltano.msc.mobilechinacreator.uitls;

import android.app.Activity;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;

import com.meltano.msc.mobilechinacreator.R;
import com.meltano.msc.mobilechinacreator.dataengine.SKIN;

public class TintSet {
	public void setTranslucentStatus(boolean on,Activity activity) {
		Window win =activity.getWindow();
		WindowManager.LayoutParams winParams = win.getAttributes();
		final int bits = WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS;
		if (on) {
			// Only the FLAG_TRANSLUCENT_STATUS bit is set or cleared, and the other window flags
			// are kept; setAttributes is needed to apply the change.
			winParams.flags |= bits;
		} else {
			winParams.flags &= ~bits;
		}
		win.setAttributes(winParams);
	}
	
	public void setHintColor(Activity activity,View titleLay) {
		SystemBarTintManager tintManager = new SystemBarTintManager(activity);
		tintManager.setStatusBarTintEnabled(true);
		if(SKIN.getGlobalVar("SKIN_ID")!=null) {
			String hint = SKIN.getGlobalVar("COLOR_MASK_BG");
			tintManager.setTintColor(Color.parseColor("#"+hint.substring(3)));
			// The alpha is taken from the two hex digits after '#', with the remaining digits as
			// RGB, the same layout StatubarEmpUtil reads.
			tintManager.setTintAlpha(Integer.decode("0X"+hint.substring(1,3))/255.0f);
		}
		else {
			tintManager.setTintColor(activity.getResources().getColor(R.color.common_title_blue));
			// Without a skin, the tint is fully transparent and the title layout shows the bg
			// drawable instead.
			tintManager.setTintAlpha(0);
			titleLay.setBackgroundResource(R.drawable.bg);
		}
	}
	public void setHintColor(Activity activity) {
		SystemBarTintManager tintManager = new SystemBarTintManager(activity);
		tintManager.setStatusBarTintEnabled(true);
		tintManager.setTintColor(Color.parseColor("#0096a9"));
	}
	public void setHintBackgroud(Activity activity) {
		SystemBarTintManager tintManager = new SystemBarTintManager(activity);
		tintManager.setStatusBarTintEnabled(true);
		// The tint and the root content view both get a fully transparent color.
		tintManager.setTintColor(Color.parseColor("#00000000"));
		((ViewGroup)activity.findViewById(android.R.id.content)).getChildAt(0).setBackgroundColor(Color.parseColor("#00000000"));
	}
}
