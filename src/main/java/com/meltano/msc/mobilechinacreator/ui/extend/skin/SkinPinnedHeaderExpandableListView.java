/*
 * PinnedHeaderExpandableListView variant whose group and child dividers both take the COLOR_SPLIT
 * skin color when it is set.
 */
package com.meltano.msc.mobilechinacreator.ui.extend.skin;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.util.AttributeSet;

import com.meltano.msc.mobilechinacreator.dataengine.SKIN;
import com.meltano.msc.mobilechinacreator.ui.extend.PinnedHeaderExpandableListView;

public class SkinPinnedHeaderExpandableListView extends PinnedHeaderExpandableListView {

	public SkinPinnedHeaderExpandableListView(Context context, AttributeSet attrs,
			int defStyle) {
		super(context, attrs, defStyle);
		init();
	}

	public SkinPinnedHeaderExpandableListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	/**
	 * There is no init call here, so only XML-inflated instances pick up the skin dividers.
	 */
	public SkinPinnedHeaderExpandableListView(Context context) {
		super(context);
	}

	/**
	 * Each divider gets its own ColorDrawable built from the same color; without COLOR_SPLIT the
	 * inherited dividers stay.
	 */
	public void init() {
		if (SKIN.getGlobalVar("COLOR_SPLIT") != null) {
			setDivider(new ColorDrawable(Color.parseColor(SKIN.getGlobalVar("COLOR_SPLIT"))));
			setChildDivider(new ColorDrawable(Color.parseColor(SKIN.getGlobalVar("COLOR_SPLIT"))));
			
		}
	}
}
