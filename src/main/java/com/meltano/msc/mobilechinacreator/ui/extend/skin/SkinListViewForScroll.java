/*
 * ListViewForScroll variant that colors its dividers with COLOR_SPLIT and makes its background
 * transparent when that skin value is set.
 */
package com.meltano.msc.mobilechinacreator.ui.extend.skin;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.util.AttributeSet;

import com.meltano.msc.mobilechinacreator.dataengine.SKIN;
import com.meltano.msc.mobilechinacreator.ui.views.ListViewForScroll;

public class SkinListViewForScroll extends ListViewForScroll {
	public SkinListViewForScroll(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init();
	}

	public SkinListViewForScroll(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	/**
	 * This constructor skips init, so a list built in code keeps the parent class's divider and
	 * background.
	 */
	public SkinListViewForScroll(Context context) {
		super(context);
	}

	public void init() {
		if (SKIN.getGlobalVar("COLOR_SPLIT") != null) {
			setDivider(new ColorDrawable(Color.parseColor(SKIN.getGlobalVar("COLOR_SPLIT"))));
			this.setBackground(new ColorDrawable(Color.TRANSPARENT));
		}
	}
}
