/*
 * Replaces the bar's drawing with a ring: a light-grey full circle, a blue arc for the progress
 * starting at the top, and the progress number with "%" in the centre.
 */
package com.meltano.msc.mobilechinacreator.ui.extend;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.widget.ProgressBar;

/** 圆形进度条：画一圈底色、按进度画一段弧，中间写百分比。 */
public class RoundProgressBarWidthNumber extends ProgressBar {

	private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final RectF oval = new RectF();

	public RoundProgressBarWidthNumber(Context context) {
		this(context, null);
	}

	public RoundProgressBarWidthNumber(Context context, AttributeSet attrs) {
		// The horizontal style makes the bar determinate, so getProgress and getMax hold the
		// values drawn in onDraw.
		super(context, attrs, android.R.attr.progressBarStyleHorizontal);
		setMax(100);
	}

	@Override
	protected synchronized void onDraw(Canvas canvas) {
		// The stroke is a twelfth of the width: 120 px gives 10. The oval is inset by the stroke
		// on every side.
		float stroke = getWidth() / 12f;
		oval.set(stroke, stroke, getWidth() - stroke, getHeight() - stroke);
		paint.setStyle(Paint.Style.STROKE);
		paint.setStrokeWidth(stroke);
		paint.setColor(Color.LTGRAY);
		canvas.drawArc(oval, 0, 360, false, paint);
		paint.setColor(0xFF2E7DD7);
		// Starting at -90 degrees puts 0% at the top, and the arc sweeps clockwise. Progress 25 of
		// 100 gives a 90-degree sweep, and progress above max is capped at a full ring.
		canvas.drawArc(oval, -90, 360f * Math.min(getProgress(), getMax()) / getMax(), false, paint);
		paint.setStyle(Paint.Style.FILL);
		paint.setTextSize(getHeight() / 4f);
		paint.setTextAlign(Paint.Align.CENTER);
		// The text size is a quarter of the height. Moving the baseline down by a third of that
		// roughly centres the text vertically: a height of 120 gives size 30 and a baseline at y =
		// 70.
		canvas.drawText(Math.min(getProgress(), getMax()) + "%", getWidth() / 2f, getHeight() / 2f + paint.getTextSize() / 3, paint);
	}
}
