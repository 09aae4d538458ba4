/*
 * Builds the dialog once in the constructor from the dialog_confirm layout, filling the title and
 * message views. Each of the two buttons closes the dialog and then calls one method of the
 * listener.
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
 * 确认对话框：标题、消息，确定调用doOK，取消调用doCancel
 */
public class ConfirmDialog extends Dialog {

	public ConfirmDialog(Context context, String title, String msg, final OnClickOKListener listener) {
		super(context, R.style.dialog);
		setContentView(R.layout.dialog_confirm);
		getWindow().getAttributes().gravity = Gravity.CENTER;
		((TextView) findViewById(R.id.tv_title)).setText(title);
		((TextView) findViewById(R.id.tv_msg)).setText(msg);
		findViewById(R.id.btn_ok).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// The dialog is already dismissed when doOK runs. The listener is called without a
				// null check, so it must not be null.
				dismiss();
				listener.doOK();
			}
		});
		findViewById(R.id.btn_cancel).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				dismiss();
				listener.doCancel();
			}
		});
	}
}
