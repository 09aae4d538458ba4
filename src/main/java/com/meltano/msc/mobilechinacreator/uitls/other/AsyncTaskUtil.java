package com.meltano.msc.mobilechinacreator.uitls.other;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.meltano.msc.mobilechinacreator.ui.extend.CustomProgressDialog;

/**
 * Runs backDataProcess as soon as it is made (so a fragment has its data before its view is
 * made), then hands its result to backResult posted on the main thread, with a waiting dialog in
 * between when asked for.
 */
public abstract class AsyncTaskUtil {

	private CustomProgressDialog dialog;

	public AsyncTaskUtil(Context context, String dialogText, boolean showDialog, boolean cancelable, final Object param) {
		if (showDialog && context != null) {
			dialog = CustomProgressDialog.createDialog(context);
			if (dialogText != null) {
				dialog.setMessage(dialogText);
			}
			dialog.setCancelable(cancelable);
			dialog.show();
		}
		final Object result = backDataProcess(param);
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				if (dialog != null && dialog.isShowing()) {
					dialog.dismiss();
				}
				backResult(result);
			}
		});
	}

	protected abstract Object backDataProcess(Object... params);

	protected abstract Object backResult(Object dataObj);
}
