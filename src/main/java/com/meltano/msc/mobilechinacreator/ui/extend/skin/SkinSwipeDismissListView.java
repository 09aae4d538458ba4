/*
 * SwipeDismissListView variant that colors its row dividers with the COLOR_SPLIT skin value when
 * one is set.
 */
package com.meltano.msc.mobilechinacreator.ui.extend.skin;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.util.AttributeSet;

import com.meltano.msc.mobilechinacreator.dataengine.SKIN;
import com.meltano.msc.mobilechinacreator.ui.views.listview.SwipeDismissListView;

public class SkinSwipeDismissListView extends SwipeDismissListView {

	public SkinSwipeDismissListView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init();
	}

	public SkinSwipeDismissListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	/**
	 * This constructor does not call init, so only XML-inflated lists get skin dividers.
	 */
	public SkinSwipeDismissListView(Context context) {
		super(context);
	}

	/**
	 * Unlike SkinListView, this leaves the background unchanged; only the divider is skinned.
	 */
	public void init() {
		if (SKIN.getGlobalVar("COLOR_SPLIT") != null) {
			this.setDivider(new ColorDrawable(Color.parseColor(SKIN.getGlobalVar("COLOR_SPLIT"))));
		}
	}

}
