/*
 * LinearLayout whose background is set to the COLOR_MASK_BG skin color when that value exists.
 */
package com.meltano.msc.mobilechinacreator.ui.extend.skin;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.widget.LinearLayout;

import com.meltano.msc.mobilechinacreator.dataengine.SKIN;

public class SkinLinearLayout_Mask extends LinearLayout {
	public SkinLinearLayout_Mask(Context context, AttributeSet attrs,
			int defStyle) {
		super(context, attrs, defStyle);
		initAttrs(context, attrs);
	}

	public SkinLinearLayout_Mask(Context context, AttributeSet attrs) {
		super(context, attrs);
		initAttrs(context, attrs);
	}

	/**
	 * The code-only constructor skips the skin lookup, so the default background stays.
	 */
	public SkinLinearLayout_Mask(Context context) {
		super(context);
	}

	/**
	 * The string goes straight to parseColor, so a value it rejects throws from the constructor.
	 */
	private void initAttrs(Context context, AttributeSet attrs) {
		String cc = SKIN.getGlobalVar("COLOR_MASK_BG");
		if (cc != null) {
			setBackgroundColor(Color.parseColor(cc));
		}

	}
}
