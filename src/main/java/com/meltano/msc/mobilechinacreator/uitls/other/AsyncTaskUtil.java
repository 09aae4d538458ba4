package com.meltano.msc.mobilechinacreator.uitls.other;

import android.content.Context;
import android.os.AsyncTask;

import com.meltano.msc.mobilechinacreator.ui.extend.CustomProgressDialog;

/**
 * Runs backDataProcess on a background thread as soon as it is made, then hands its result to
 * backResult on the main thread, with a waiting dialog in between when asked for.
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
		new AsyncTask<Object, Void, Object>() {
			@Override
			protected Object doInBackground(Object... params) {
				return backDataProcess(params);
			}

			@Override
			protected void onPostExecute(Object result) {
				if (dialog != null && dialog.isShowing()) {
					dialog.dismiss();
				}
				backResult(result);
			}
		}.execute(param);
	}

	protected abstract Object backDataProcess(Object... params);

	protected abstract Object backResult(Object dataObj);
}
