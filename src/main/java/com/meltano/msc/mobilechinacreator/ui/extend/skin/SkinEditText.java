/*
 * EditText that swaps its inflated text color for a skin color and loads a skin font. init
 * compares the current text color with known colors in order and maps the first match to a skin
 * key, or to a selected/normal color pair for tabs. When a key is unset or its string does not
 * parse, the color is left alone.
 */
package com.meltano.msc.mobilechinacreator.ui.extend.skin;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.widget.EditText;

import com.meltano.msc.mobilechinacreator.R;
import com.meltano.msc.mobilechinacreator.dataengine.FONT;
import com.meltano.msc.mobilechinacreator.dataengine.SKIN;

public class SkinEditText extends EditText {
	public SkinEditText(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init(context);
	}

	public SkinEditText(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	public SkinEditText(Context context) {
		super(context);
		init(context);
	}

	/**
	 * Called after super, so the XML text color is already applied and can be compared; a color
	 * that matches no case is kept.
	 */
	private void init(Context ctx) {
		if (getCurrentTextColor() == getResources().getColor(
				R.color.common_content)) {
			setSkinColor("COLOR_COMMON_CONTENT");

		} 
		else if (getCurrentTextColor() == getResources().getColor(
				R.color.common_title)) {
			setSkinColor("COLOR_COMMON_TITLE");
		} 
		else if (getCurrentTextColor() == getResources().getColor(
				R.color.common_title_blue)) {
			setSkinColor("COLOR_COMMON_TITLE_BLUE");
		} 
		else if (getCurrentTextColor() == Color.WHITE) {
			setSkinColor("COLOR_COMMON_WHITE");
		} 
		else if (getCurrentTextColor() == getResources().getColor(
				R.drawable.textview_tab_define_fun)) {
			setMainTabColor();
		}

		// FONT_ID is used as a font file path; with none, the default typeface is set explicitly.
		if (FONT.getGlobalVar("FONT_ID") != null) {
			setTypeface(Typeface.createFromFile(FONT.getGlobalVar("FONT_ID")));
		} else {
			setTypeface(Typeface.DEFAULT);
		}
	}

	private void setSkinColor(String name) {
		String cc = SKIN.getGlobalVar(name);
		if (cc != null) {
			try {
				this.setTextColor(Color.parseColor(cc));
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

	}

	private void setMainTabColor() {

		String name = "COLOR_MAIN_TAB_NORMAL";
		String tab_normal_cc = SKIN.getGlobalVar(name);
		name = "COLOR_MAIN_TAB_SELECTED";
		String tab_selected_cc = SKIN.getGlobalVar(name);
		if (tab_normal_cc != null && tab_selected_cc != null) {
			try {
				// Order matters: ColorStateList picks the first state set that matches, and the
				// empty set matches any state, so it must come last. Selected uses
				// tab_selected_cc; anything else uses tab_normal_cc.
				int[] colors = new int[] {
						Color.parseColor(tab_selected_cc),
						Color.parseColor(tab_normal_cc) };
				int[][] states = new int[2][];
				states[0] = new int[] { android.R.attr.state_selected };
				states[1] = new int[] {};
				ColorStateList csl = new ColorStateList(states, colors);
				this.setTextColor(csl);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

	}
}
