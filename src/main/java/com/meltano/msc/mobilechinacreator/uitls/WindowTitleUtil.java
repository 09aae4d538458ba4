/*
 * Reveals parts of a shared title bar layout, either the right function area with an image or
 * text, or the left back area. Each method returns the container view for the caller to use, for
 * example for click handling.
 */
package com.meltano.msc.mobilechinacreator.uitls;

import android.app.Activity;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.meltano.msc.mobilechinacreator.R;

public class WindowTitleUtil {
	public static View getRightLayout(View parent,int imageId) {
		View rightView = parent.findViewById(R.id.lin_common_right_function);
		rightView.setVisibility(View.VISIBLE);
		ImageView im = (ImageView) parent.findViewById(R.id.iv_add);
		// An imageId of 0 keeps the current image, but the image view is still made visible.
		if (imageId != 0) {
			im.setImageResource(imageId);
		}
		im.setVisibility(View.VISIBLE);
		return rightView;
	}
	/**
	 * This text variant sets only the button text and does not change the visibility of iv_add.
	 */
	public static View getRightLayout(Activity parent,String text) {
		View rightView = parent.findViewById(R.id.lin_common_right_function);
		rightView.setVisibility(View.VISIBLE);
		TextView tv = (TextView) parent
				.findViewById(R.id.tv_common_right_function_btn);
		tv.setText(text);
		return rightView;
	}
	public static View getRightLayout(Activity parent,int imageId) {
		 View rightView = parent.findViewById(R.id.lin_common_right_function);
		 rightView.setVisibility(View.VISIBLE);
		 ImageView im = (ImageView) parent.findViewById(R.id.iv_add);
		 if (imageId != 0) {
			 im.setImageResource(imageId);
		 }
		 im.setVisibility(View.VISIBLE);
		 return rightView;
	}
	
	/**
	 * If the layout lacks common_top_left_layout, findViewById returns null and setVisibility
	 * throws NullPointerException.
	 */
	public static View getLeftBackLayout(Activity context){
		View leftBack = context.findViewById(R.id.common_top_left_layout);
		leftBack.setVisibility(View.VISIBLE);
		return leftBack;
	}
	
	public static View getLeftBackLayout(View parent){
		View leftBack = parent.findViewById(R.id.common_top_left_layout);
		leftBack.setVisibility(View.VISIBLE);
		return leftBack;
	}
}
