/*
 * Restyles a TextView from the skin and font settings as soon as it is built. Each constructor
 * calls init, which treats the color given in the layout as a marker for which skin key to use. It
 * then applies the font file named by FONT_ID, or the default typeface if none is set. A missing
 * or unparsable skin value leaves the layout color in place.
 */
package com.meltano.msc.mobilechinacreator.ui.extend.skin;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.widget.TextView;

import com.meltano.msc.mobilechinacreator.R;
import com.meltano.msc.mobilechinacreator.dataengine.FONT;
import com.meltano.msc.mobilechinacreator.dataengine.SKIN;

public class SkinTextView extends TextView {
	public SkinTextView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init(context);
	}

	public SkinTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	public SkinTextView(Context context) {
		super(context);
		init(context);
	}

	/**
	 * Only the first matching color is acted on, so the order of these checks decides which key
	 * applies if two resource colors are equal.
	 */
	private void init(Context context) {
		if (getCurrentTextColor() == getResources().getColor(
				R.color.common_content)) {
			setSkinColor("COLOR_COMMON_CONTENT");
		} else if (getCurrentTextColor() == getResources().getColor(
				R.color.common_title)) {
			setSkinColor("COLOR_COMMON_TITLE");
		} else if (getCurrentTextColor() == getResources().getColor(
				R.color.common_title_blue)) {
			setSkinColor("COLOR_COMMON_TITLE_BLUE");
		} else if (getCurrentTextColor() == Color.WHITE) {
			setSkinColor("COLOR_COMMON_WHITE");
		} else if (getCurrentTextColor() == getResources().getColor(
				R.drawable.textview_tab_define_fun)) {
			setMainTabColor();
		}
		
		if (FONT.getGlobalVar("FONT_ID")!=null)
		{
			// The FONT_ID value is used as a file path, and the typeface is loaded from that file.
			setTypeface(Typeface.createFromFile(FONT.getGlobalVar("FONT_ID")));
		}
		else
		{
			setTypeface(Typeface.DEFAULT);
		}
	}

	private void setSkinColor(String key) {
		String colorStr = SKIN.getGlobalVar(key);
		if (colorStr != null) {
			try {
				// Color.parseColor throws IllegalArgumentException on a string it cannot read; the
				// catch keeps that from failing view creation.
				setTextColor(Color.parseColor(colorStr));
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	private void setMainTabColor() {
		String normal_str = SKIN
				.getGlobalVar("COLOR_MAIN_TAB_NORMAL");
		String selected_str = SKIN
				.getGlobalVar("COLOR_MAIN_TAB_SELECTED");
		if (normal_str != null && selected_str != null) {
			try {
				int[] colors = new int[] { Color.parseColor(selected_str),
						Color.parseColor(normal_str) };
				int[][] states = new int[2][];
				states[0] = new int[] { android.R.attr.state_selected };
				// An empty state set matches every state, so it must come last. With selected
				// first, a selected tab shows the selected color and every other tab the normal
				// one.
				states[1] = new int[] {};
				ColorStateList colorStateList = new ColorStateList(states,
						colors);
				setTextColor(colorStateList);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
}
