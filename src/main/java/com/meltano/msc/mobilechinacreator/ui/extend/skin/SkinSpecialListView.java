/*
 * ListView that, when COLOR_SPLIT is set, draws that color as thick row dividers over a
 * transparent background.
 */
package com.meltano.msc.mobilechinacreator.ui.extend.skin;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.util.AttributeSet;
import android.widget.ListView;

import com.meltano.msc.mobilechinacreator.dataengine.SKIN;

public class SkinSpecialListView extends ListView {

	public SkinSpecialListView(Context context, AttributeSet attrs,
			int defStyle) {
		super(context, attrs, defStyle);
		init();
	}

	public SkinSpecialListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	public SkinSpecialListView(Context context) {
		super(context);
		init();
	}
	
	public void init() {
		if (SKIN.getGlobalVar("COLOR_SPLIT") != null) {
			setDivider(new ColorDrawable(Color.parseColor(SKIN.getGlobalVar("COLOR_SPLIT"))));
			// setDivider takes the divider height from the drawable, and a ColorDrawable has no
			// intrinsic height, so the height is set afterwards; the value is in pixels.
			setDividerHeight(8);
			this.setBackground(new ColorDrawable(Color.TRANSPARENT));
		}
	}
	
}
