package com.meltano.msc.mobilechinacreator.ui.listener;

import android.os.SystemClock;
import android.view.View;
import android.widget.AdapterView;

/** An item click listener that ignores a click coming less than half a second after the one before. */
public abstract class OnItemClickAvoidForceListener implements AdapterView.OnItemClickListener {

	private static final long MIN_INTERVAL = 500;
	private long lastClickTime = -1;

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		long now = SystemClock.uptimeMillis();
		if (lastClickTime >= 0 && now - lastClickTime < MIN_INTERVAL) {
			return;
		}
		lastClickTime = now;
		onItemClickAvoidForce(parent, view, position, id);
	}

	public abstract void onItemClickAvoidForce(AdapterView<?> parent, View view, int position, long id);
}
