package com.meltano.msc.mobilechinacreator.ui.extend;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Path;
import android.widget.ImageView;

/**
 * 按圆形裁剪的头像，用于组合头像（IconsView）。mask 为该头像在组合中的位置编号（-1 为最上层）。
 */
public class MaskCircularImage extends ImageView {
	private int mask;
	private Path path = new Path();

	public MaskCircularImage(Context context, int mask) {
		super(context);
		this.mask = mask;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		path.reset();
		path.addCircle(getWidth() / 2f, getHeight() / 2f, Math.min(getWidth(), getHeight()) / 2f, Path.Direction.CW);
		canvas.save();
		canvas.clipPath(path);
		super.onDraw(canvas);
		canvas.restore();
	}
}
