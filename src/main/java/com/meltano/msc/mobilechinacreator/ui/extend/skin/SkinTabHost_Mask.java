/*
 * TabHost that takes the COLOR_MASK_BG skin color as its background when inflated from XML; the
 * code-only constructor skips the lookup.
 */
package com.meltano.msc.mobilechinacreator.ui.extend.skin;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.widget.TabHost;

import com.meltano.msc.mobilechinacreator.dataengine.SKIN;

public class SkinTabHost_Mask extends TabHost {

	public SkinTabHost_Mask(Context context) {
		super(context);
	}

	public SkinTabHost_Mask(Context context, AttributeSet attrs) {
		super(context, attrs);
		
		
		// A string parseColor rejects throws out of inflation.
		String cc = SKIN.getGlobalVar("COLOR_MASK_BG");
		if (cc != null) {
			setBackgroundColor(Color.parseColor(cc));
		}
	}
	
    int pressed = android.R.attr.state_pressed; 
}
