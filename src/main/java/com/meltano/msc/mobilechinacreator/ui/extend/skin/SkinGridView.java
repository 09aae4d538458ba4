/*
 * GridView that uses the COLOR_SPLIT skin value as its whole background when that value is set;
 * all three constructors call init.
 */
package com.meltano.msc.mobilechinacreator.ui.extend.skin;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.util.AttributeSet;
import android.widget.GridView;

import com.meltano.msc.mobilechinacreator.dataengine.SKIN;

public class SkinGridView extends GridView {

	public SkinGridView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init();
	}

	public SkinGridView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	public SkinGridView(Context context) {
		super(context);
		init();
	}
	
	/**
	 * Without COLOR_SPLIT, the background from XML or the theme is left as is.
	 */
	public void init() {
		if (SKIN.getGlobalVar("COLOR_SPLIT") != null) {
	    	this.setBackground(new ColorDrawable(Color.parseColor(SKIN.getGlobalVar("COLOR_SPLIT"))));
		}
	}
}
