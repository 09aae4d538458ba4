/*
 * Bottom-anchored, full-width dialog inflated from dialog_photo with three text items whose clicks
 * all go to the one listener passed in, so that listener must tell them apart by view id.
 */
package com.meltano.msc.mobilechinacreator.ui.views.dialog;

import android.app.Dialog;
import android.content.Context;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import com.meltano.msc.mobilechinacreator.R;

public class PhotoDialog extends Dialog {


	private TextView takephoto;
	private TextView chooseimg;
	private TextView cancel;
	public View.OnClickListener ocl;

	public PhotoDialog(Context context,View.OnClickListener ocl) {
		super(context);
		this.ocl = ocl;
		View view = LayoutInflater.from(context).inflate(R.layout.dialog_photo, null);

		// The title feature has to be requested before setContentView, or Android throws.
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);

		this.setContentView(view);

		init();
	}

	private void init(){
		takephoto = (TextView) findViewById(R.id.mine_take_photo);
		chooseimg = (TextView) findViewById(R.id.mine_choose);
		cancel = (TextView) findViewById(R.id.mine_cancel);
		// None of the items dismisses the dialog itself; closing it is left to the listener.
		takephoto.setOnClickListener(ocl);
		chooseimg.setOnClickListener(ocl);
		cancel.setOnClickListener(ocl);
		//点击外部区域取消
		this.setCanceledOnTouchOutside(true);
		//设置布局对齐
		this.getWindow().setGravity(Gravity.BOTTOM);
		//设置布局大小
		this.getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT);

	}
}
