/*
 * A centred dialog that shows a title and a phone number, tints its main layout with a given
 * colour string, and offers two actions: calling the number or opening an SMS composer addressed
 * to it. Each action hides the dialog before starting the activity.
 */
package com.meltano.msc.mobilechinacreator.ui.extend;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.meltano.msc.mobilechinacreator.R;

public class CallDialog extends Dialog{
	private LinearLayout layout_call,layout_sms,layout_dialog_call;
	private TextView tv_title,tv_msg;
	private Context context=null;
	
	/**
	 * A plain constructor with no layout, texts or listeners.
	 */
	public CallDialog(Context context) {
		super(context);
	}

	/**
	 * 传入参数为上下文env,标题和消息
	 * @param context
	 * @param title 标题
	 * @param msg 通信号码
	 */
	public CallDialog(Context context, String title, final String msg,String color) {
		super(context, R.style.CustomProgressDialog);
        this.context = context;
        
        setContentView(R.layout.dialog_call);
        getWindow().getAttributes().gravity = Gravity.CENTER;
        tv_title = (TextView) findViewById(R.id.tv_title);
        tv_msg = (TextView) findViewById(R.id.tv_msg);
        layout_call =  (LinearLayout) findViewById(R.id.layout_call);
        layout_sms =  (LinearLayout) findViewById(R.id.layout_sms);
        layout_dialog_call =  (LinearLayout) findViewById(R.id.layout_dialog_call);
        // Color.parseColor throws IllegalArgumentException for strings it cannot parse; a string
        // such as "#3F51B5" works.
        layout_dialog_call.setBackgroundColor(Color.parseColor(color));
        
        tv_title.setText(title);
        tv_msg.setText(msg);
        layout_call.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				CallDialog.this.hide();
				// For msg "12345" the data URI is "tel:12345". ACTION_CALL dials directly and
				// needs the CALL_PHONE permission.
				context.startActivity(new Intent().setAction("android.intent.action.CALL").setData(Uri.parse("tel:" + msg)));
			}
		});
        
        layout_sms.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				CallDialog.this.hide();
				// ACTION_SENDTO with "smsto:12345" opens a messaging app addressed to that number
				// without sending anything.
				context.startActivity(new Intent().setAction("android.intent.action.SENDTO").setData(Uri.parse("smsto:" + msg)));
			}
		});
        
	}
}
