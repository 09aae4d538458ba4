/*
 * ListView that, when COLOR_SPLIT is set, uses it for row dividers and clears its background to
 * transparent.
 */
package com.meltano.msc.mobilechinacreator.ui.extend.skin;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.util.AttributeSet;
import android.widget.ListView;

import com.meltano.msc.mobilechinacreator.dataengine.SKIN;

public class SkinListView extends ListView {
	public SkinListView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init();
	}

	public SkinListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	/**
	 * Only the two XML constructors exist, and both call this after inflation; without
	 * COLOR_SPLIT, the divider and background stay as declared.
	 */
	public void init() {
		if (SKIN.getGlobalVar("COLOR_SPLIT") != null) {
			setDivider(new ColorDrawable(Color.parseColor(SKIN.getGlobalVar("COLOR_SPLIT"))));
			this.setBackground(new ColorDrawable(Color.TRANSPARENT));
		}
	} 
}
