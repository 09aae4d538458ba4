/*
 * ImageView whose background is filled with the COLOR_SPLIT skin color on construction, through
 * setSkinColor.
 */
package com.meltano.msc.mobilechinacreator.ui.extend.skin;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.widget.ImageView;

import com.meltano.msc.mobilechinacreator.dataengine.SKIN;

public class SkinImageViewSplit extends ImageView {

	public SkinImageViewSplit(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init(context);
	}

	public SkinImageViewSplit(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	public SkinImageViewSplit(Context context) {
		super(context);
		init(context);
	}

	/**
	 * All three constructors call this after super, so the skin color replaces any XML background.
	 */
	public void init(Context ctx) {
		setSkinColor("COLOR_SPLIT");

	}

	/**
	 * An unset key leaves the view untouched; a string parseColor rejects is caught and logged
	 * instead of failing construction.
	 */
	private void setSkinColor(String name) {
		String cc = SKIN.getGlobalVar(name);
		if (cc != null) {
			try {
				int color = Color.parseColor(cc);
				this.setBackgroundColor(color);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

	}

}
