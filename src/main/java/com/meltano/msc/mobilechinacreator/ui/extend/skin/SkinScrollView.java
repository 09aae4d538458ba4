/*
 * ScrollView that clears its background to transparent whenever a COLOR_SPLIT skin value exists;
 * all three constructors run this check.
 */
package com.meltano.msc.mobilechinacreator.ui.extend.skin;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.widget.ScrollView;

import com.meltano.msc.mobilechinacreator.dataengine.SKIN;

public class SkinScrollView extends ScrollView {

	public SkinScrollView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		initView();
	}

	public SkinScrollView(Context context, AttributeSet attrs) {
		super(context, attrs);
		initView();
	}

	public SkinScrollView(Context context) {
		super(context);
		initView();
	}

	/**
	 * Only the key's presence is checked; the color itself is not used here.
	 */
	private void initView() {
		if (SKIN.getGlobalVar("COLOR_SPLIT") != null) {
			setBackgroundColor(Color.TRANSPARENT);
		}
	}

}
