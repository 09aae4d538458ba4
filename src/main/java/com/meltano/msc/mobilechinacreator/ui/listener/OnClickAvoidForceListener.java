package com.meltano.msc.mobilechinacreator.ui.listener;

import android.os.SystemClock;
import android.view.View;

/** A click listener that ignores a click coming less than half a second after the one before. */
public abstract class OnClickAvoidForceListener implements View.OnClickListener {

	private static final long MIN_INTERVAL = 500;
	private long lastClickTime = -1;

	@Override
	public void onClick(View v) {
		long now = SystemClock.uptimeMillis();
		if (lastClickTime >= 0 && now - lastClickTime < MIN_INTERVAL) {
			return;
		}
		lastClickTime = now;
		onClickAvoidForce(v);
	}

	public abstract void onClickAvoidForce(View v);
}
