/*
 * Adds a plain view, one status bar tall, to the top of the window's decor view and keeps it
 * hidden until it is enabled. The setters then change its visibility, color and alpha.
 */
package com.meltano.msc.mobilechinacreator.uitls;

import android.app.Activity;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

/** 沉浸式状态栏：在窗口顶部状态栏的位置放一块可着色的视图。 */
public class SystemBarTintManager {

	private final View statusBarTintView;

	public SystemBarTintManager(Activity activity) {
		// The decor view is treated as a FrameLayout parent, which is why FrameLayout.LayoutParams
		// with TOP gravity are set.
		ViewGroup decor = (ViewGroup) activity.getWindow().getDecorView();
		statusBarTintView = new View(activity);
		FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
				StatusBarUtil.getStatusBarHeight(activity));
		params.gravity = Gravity.TOP;
		statusBarTintView.setLayoutParams(params);
		statusBarTintView.setVisibility(View.GONE);
		decor.addView(statusBarTintView);
	}

	public void setStatusBarTintEnabled(boolean enabled) {
		statusBarTintView.setVisibility(enabled ? View.VISIBLE : View.GONE);
	}

	public void setTintColor(int color) {
		statusBarTintView.setBackgroundColor(color);
	}

	public void setTintAlpha(float alpha) {
		statusBarTintView.setAlpha(alpha);
	}
}
