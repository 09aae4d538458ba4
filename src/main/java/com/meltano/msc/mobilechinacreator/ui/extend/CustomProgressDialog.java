package com.meltano.msc.mobilechinacreator.ui.extend;

import android.app.ProgressDialog;
import android.content.Context;

/** The waiting dialog shown while a request or a load runs. */
public class CustomProgressDialog extends ProgressDialog {

	public CustomProgressDialog(Context context) {
		super(context);
	}

	public static CustomProgressDialog createDialog(Context context) {
		CustomProgressDialog dialog = new CustomProgressDialog(context);
		dialog.setMessage("加载中...");
		return dialog;
	}

	public void setMessage(String message) {
		super.setMessage(message);
	}
}
