/*
 * Dialog themed with NoBgDialog that is centred, sized to its content and cancelled by a tap
 * outside; callers set its content through either setDialogView overload and may then move or
 * resize the window.
 */
package com.meltano.msc.mobilechinacreator.ui.views.dialog;

import android.app.Dialog;
import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager.LayoutParams;

import com.meltano.msc.mobilechinacreator.R;

/**
 * dialog using the NoBgDialog style
 *
 */
public class CustomDialog extends Dialog {

	private Context context;
	
	public CustomDialog(Context context) {
		super(context,R.style.NoBgDialog);
		this.context = context;
	    init();
	}
	private void init(){
		//点击外部区域取消
		this.setCanceledOnTouchOutside(true);
		//设置布局对齐
		this.getWindow().setGravity(Gravity.CENTER);
		//设置布局大小
		this.getWindow().setLayout(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
	}
	
	public void setDialogView( int layoutId){
		
		this.setContentView(layoutId);
		
	}
	public void setDialogView(View view){
		
		this.setContentView(view);
		
	}
	public void setDialogGravity(int gravity){
		this.getWindow().setGravity(gravity);
	}
	/**
	 * Width and height go straight to the window, so they may be pixel sizes or LayoutParams
	 * constants such as WRAP_CONTENT.
	 */
	public void setDialogLayout(int w,int h){
		this.getWindow().setLayout(w, h);
	}
}
