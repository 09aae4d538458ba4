/*
 * Button that restyles itself from the skin when built: if a COLOR_SPLIT value exists, the button
 * labelled 按住说话 takes that color and every other button gets a clear background.
 */
package com.meltano.msc.mobilechinacreator.ui.extend.skin;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.util.AttributeSet;
import android.widget.Button;

import com.meltano.msc.mobilechinacreator.dataengine.SKIN;

public class SkinButton extends Button {

	public SkinButton(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		setBackGround();
	}

	public SkinButton(Context context, AttributeSet attrs) {
		super(context, attrs);
		setBackGround();
	}

	public SkinButton(Context context) {
		super(context);
		setBackGround();
	}

	/**
	 * Runs only from the constructors, so a label set later is not rechecked; with no COLOR_SPLIT
	 * set, the layout's own background is kept.
	 */
	public void setBackGround() {
		if (SKIN.getGlobalVar("COLOR_SPLIT") != null) {
			// Only the push-to-talk button gets the split color; other buttons become transparent
			if (this.getText().equals("按住说话")) {
				setBackgroundColor(Color.parseColor(SKIN
	                    .getGlobalVar("COLOR_SPLIT")));
			}else {
				// Color 0 has alpha 0 in ARGB, so this background is fully transparent.
				setBackground(new ColorDrawable(0));
			}
		}

	}

}
