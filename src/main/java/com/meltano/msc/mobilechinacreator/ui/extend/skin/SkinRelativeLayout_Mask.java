/*
 * RelativeLayout painted with the COLOR_MASK_BG skin color when that value exists.
 */
package com.meltano.msc.mobilechinacreator.ui.extend.skin;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

import com.meltano.msc.mobilechinacreator.dataengine.SKIN;

public class SkinRelativeLayout_Mask extends RelativeLayout {
	public SkinRelativeLayout_Mask(Context context, AttributeSet attrs,
			int defStyle) {
		super(context, attrs, defStyle);
		initAttrs(context, attrs);
	}

	public SkinRelativeLayout_Mask(Context context, AttributeSet attrs) {
		super(context, attrs);
		initAttrs(context, attrs);
	}

	/**
	 * There is no skin lookup here, so a layout built in code keeps its default background.
	 */
	public SkinRelativeLayout_Mask(Context context) {
		super(context);
	}

	/**
	 * The value goes straight to parseColor, so a string it rejects throws during inflation.
	 */
	private void initAttrs(Context context, AttributeSet attrs) {
		String cc = SKIN.getGlobalVar("COLOR_MASK_BG");
		if (cc != null) {
			setBackgroundColor(Color.parseColor(cc));
		}

	}

}
