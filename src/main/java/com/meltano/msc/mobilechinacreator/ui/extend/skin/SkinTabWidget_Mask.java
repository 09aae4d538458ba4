/*
 * TabWidget that sets the COLOR_MASK_BG skin color as its background in both XML constructors; the
 * constructor taking only a Context leaves the default background.
 */
package com.meltano.msc.mobilechinacreator.ui.extend.skin;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.widget.TabWidget;

import com.meltano.msc.mobilechinacreator.dataengine.SKIN;

public class SkinTabWidget_Mask extends TabWidget {
    public SkinTabWidget_Mask(Context context) {
        super(context);
    }

    public SkinTabWidget_Mask(Context context, AttributeSet attrs) {
        super(context, attrs);
        
        String cc = SKIN.getGlobalVar("COLOR_MASK_BG");
		if (cc != null) {
			setBackgroundColor(Color.parseColor(cc));
		}
    }

    public SkinTabWidget_Mask(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        
        // Same lookup as the two-argument constructor, repeated here so that styled inflation also
        // gets the skin color.
        String cc = SKIN.getGlobalVar("COLOR_MASK_BG");
		if (cc != null) {
			setBackgroundColor(Color.parseColor(cc));
		}
    }

    int pressed = android.R.attr.state_pressed; 
}
