/*
 * Applies the same text skinning as the plain skin text view, but some layout colors drive the
 * background instead. A split-text color takes the COLOR_SPLIT skin value as a solid background,
 * and a dark blue marker color gets a transparent one. Init runs from the two constructors that
 * take attributes. It matches the layout text color against resource colors in order, acts on the
 * first match, then sets the font from FONT_ID or falls back to the default typeface.
 */
package com.meltano.msc.mobilechinacreator.ui.extend.skin;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.util.AttributeSet;
import android.widget.TextView;

import com.meltano.msc.mobilechinacreator.R;
import com.meltano.msc.mobilechinacreator.dataengine.FONT;
import com.meltano.msc.mobilechinacreator.dataengine.SKIN;

public class SkinTextViewBackground extends TextView {
	public SkinTextViewBackground(Context context, AttributeSet attrs,
			int defStyle) {
		super(context, attrs, defStyle);
		init(context);
	}

	public SkinTextViewBackground(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	public SkinTextViewBackground(Context context) {
		super(context);
	}

	/**
	 * The layout text color acts only as a marker here. On a split-color match, the background
	 * changes while the text keeps its layout color.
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
				R.color.common_split_text)) {
			// If COLOR_SPLIT is null, the background stays as the layout set it.
			String colorStr = SKIN.getGlobalVar("COLOR_SPLIT");
			if (colorStr != null) {
				setBackground(new ColorDrawable(Color.parseColor(colorStr)));
			}
		} else if (getCurrentTextColor() == getResources().getColor(
				R.color.common_title_blue)
				|| getCurrentTextColor() == getResources().getColor(
						R.color.common_dark_blue)) {
			setBackground(new ColorDrawable(Color.TRANSPARENT));
		}
		else if (getCurrentTextColor() == getResources().getColor(
				R.drawable.textview_tab_define_fun)) {
			setMainTabColor();
		}
		if (FONT.getGlobalVar("FONT_ID")!=null)
		{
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
				// A missing or unparsable key leaves the layout color unchanged.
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
				// The selected state must precede the empty state set that follows, because an
				// empty set matches any state.
				states[0] = new int[] { android.R.attr.state_selected };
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
