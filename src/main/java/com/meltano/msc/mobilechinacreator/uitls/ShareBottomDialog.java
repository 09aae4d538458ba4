/*
 * Builds a bottom-anchored dialog from parallel arrays of labels and icons, one equal-width item
 * per label. The constructor lays out the row and the window. setOnItemClickListener may be called
 * afterwards, because each click reads the field at tap time.
 */
package com.meltano.msc.mobilechinacreator.uitls;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * A dialog at the bottom of the screen offering the share targets in a row, each an icon over its
 * label. A tap closes it and tells the listener the target's index.
 */
public class ShareBottomDialog extends Dialog {

	public interface OnItemClickListener {
		void onItemClick(int index);
	}

	private OnItemClickListener onItemClickListener;

	public ShareBottomDialog(Context context, String[] labels, int[] icons) {
		super(context);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		LinearLayout row = new LinearLayout(context);
		row.setBackgroundColor(Color.WHITE);
		int padding = DensityUtil.dip2px(context, 16);
		row.setPadding(padding, padding, padding, padding);
		for (int i = 0; i < labels.length; i++) {
			final int index = i;
			TextView item = new TextView(context);
			item.setText(labels[i]);
			item.setGravity(Gravity.CENTER);
			// Icons are optional and the array may be shorter than labels. Items past its end show
			// only text; the others draw their icon in the top compound-drawable slot, above the
			// label.
			if (icons != null && i < icons.length) {
				item.setCompoundDrawablesWithIntrinsicBounds(0, icons[i], 0, 0);
			}
			item.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					dismiss();
					if (onItemClickListener != null) {
						onItemClickListener.onItemClick(index);
					}
				}
			});
			// Width 0 with weight 1 splits the row evenly: three labels get a third each.
			row.addView(item, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
		}
		setContentView(row);
		setCanceledOnTouchOutside(true);
		// The window is placed at the bottom and spans the full width, with its height following
		// the row.
		getWindow().setGravity(Gravity.BOTTOM);
		getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
	}

	public void setOnItemClickListener(OnItemClickListener onItemClickListener) {
		this.onItemClickListener = onItemClickListener;
	}
}
