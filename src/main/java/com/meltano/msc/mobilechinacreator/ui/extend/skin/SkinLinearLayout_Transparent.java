/*
 * LinearLayout that sets its background to the app's transparent color resource when a
 * COLOR_MASK_BG skin value exists; the color value itself is never read.
 */
package com.meltano.msc.mobilechinacreator.ui.extend.skin;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;

import com.meltano.msc.mobilechinacreator.R;
import com.meltano.msc.mobilechinacreator.dataengine.SKIN;

public class SkinLinearLayout_Transparent extends LinearLayout {
	public SkinLinearLayout_Transparent(Context context, AttributeSet attrs,
			int defStyle) {
		super(context, attrs, defStyle);
		initAttrs(context, attrs);
	}

	public SkinLinearLayout_Transparent(Context context, AttributeSet attrs) {
		super(context, attrs);
		initAttrs(context, attrs);
	}

	/**
	 * Only the XML constructors check the skin; a layout built from code keeps its default
	 * background.
	 */
	public SkinLinearLayout_Transparent(Context context) {
		super(context);
	}

	private void initAttrs(Context context, AttributeSet attrs) {
		if (SKIN.getGlobalVar("COLOR_MASK_BG") != null) {
			setBackgroundColor(getResources().getColor(R.color.transparent));
		}

	}

}
