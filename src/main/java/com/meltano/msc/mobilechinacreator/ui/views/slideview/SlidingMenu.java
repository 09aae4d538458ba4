package com.meltano.msc.mobilechinacreator.ui.views.slideview;

import android.content.Context;
import android.widget.FrameLayout;

/** The menu that a SlidingActivityBase screen keeps behind its content. */
public class SlidingMenu extends FrameLayout {

    public SlidingMenu(Context context) {
        super(context);
    }
}
