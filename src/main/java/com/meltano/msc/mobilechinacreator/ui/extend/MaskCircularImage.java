/*
 * Constructs a circular image that stores the mask number passed to its constructor.
 */
package com.meltano.msc.mobilechinacreator.ui.extend;

import android.content.Context;

/**
 * 按圆形裁剪的头像，用于组合头像（IconsView）。mask 为该头像在组合中的位置编号（-1 为最上层）。
 */
public class MaskCircularImage extends CircularImage {
	private int mask;

	public MaskCircularImage(Context context, int mask) {
		super(context);
		this.mask = mask;
	}
}
