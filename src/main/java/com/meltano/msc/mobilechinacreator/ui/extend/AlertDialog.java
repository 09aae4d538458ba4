/*
 * A centred dialog built from the dialog_alert layout that shows a title and a message, with one
 * OK button that hides the dialog and then calls the given OnClickOKListener.
 */
package com.meltano.msc.mobilechinacreator.ui.extend;

import android.app.Dialog;
import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.widget.TextView;

import com.meltano.msc.mobilechinacreator.R;
import com.meltano.msc.mobilechinacreator.ui.listener.OnClickOKListener;

/**
 * 自定义AlertDialog
 *
 */
public class AlertDialog extends Dialog {
	private TextView tvTitle;
	private TextView tvMsg;
	private Context context=null;
	/**
	 * 自定义styles
	 */
	public AlertDialog(Context context, int theme) {
		// Only applies the theme: no layout is set, so the title and message views stay null.
		super(context, theme);
	}
	
	/**
	 * 传入参数为上下文env,标题和消息
	 * @param context
	 * @param title
	 * @param msg
	 */
	public AlertDialog(Context context, String title,
			String msg,final OnClickOKListener listener) {
		super(context, R.style.CustomProgressDialog);
        this.context = context;
        
        setContentView(R.layout.dialog_alert);
        getWindow().getAttributes().gravity = Gravity.CENTER;

        tvTitle = (TextView) findViewById(R.id.tv_title);
        tvMsg = (TextView) findViewById(R.id.tv_msg);
        tvTitle.setText(title);
        tvMsg.setText(msg);
        
        findViewById(R.id.btn_ok).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// hide keeps the dialog instance intact, so the same title and message can be
				// shown again.
				hide();
				listener.doOK();
			}
		});
	}
	
	/**
	 * The empty body means focus changes on the dialog window trigger no action.
	 */
	@Override
    public void onWindowFocusChanged(boolean hasFocus) {
    }
}
