/*
 * ExpandableListView whose group and child dividers both take the COLOR_SPLIT skin color when that
 * value is set; each constructor runs init after super.
 */
package com.meltano.msc.mobilechinacreator.ui.extend.skin;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.util.AttributeSet;
import android.widget.ExpandableListView;

import com.meltano.msc.mobilechinacreator.dataengine.SKIN;

public class SkinExpandableListView extends ExpandableListView {

	public SkinExpandableListView(Context context, AttributeSet attrs,
			int defStyle) {
		super(context, attrs, defStyle);
		init();
	}

	public SkinExpandableListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	public SkinExpandableListView(Context context) {
		super(context);
		init();
	}

	/**
	 * With no COLOR_SPLIT, the dividers from XML or the theme stay; a value parseColor rejects
	 * throws out of the constructor.
	 */
	public void init() {
		if (SKIN.getGlobalVar("COLOR_SPLIT") != null) {
			setDivider(new ColorDrawable(Color.parseColor(SKIN.getGlobalVar("COLOR_SPLIT"))));
			setChildDivider(new ColorDrawable(Color.parseColor(SKIN.getGlobalVar("COLOR_SPLIT"))));
		}
	}
}
