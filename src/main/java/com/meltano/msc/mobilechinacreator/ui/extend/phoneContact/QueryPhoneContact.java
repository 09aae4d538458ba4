/*
 * Runs in two steps on AsyncTask. doInBackground reads every phone row from the contacts provider
 * and writes each as a vCard 3.0 entry to one file, returning the count or -1 on failure.
 * onPostExecute turns that count into a toast. The file path is fixed when the task is
 * constructed.
 */
package com.meltano.msc.mobilechinacreator.ui.extend.phoneContact;

import android.app.Activity;
import android.database.Cursor;
import android.os.AsyncTask;
import android.provider.ContactsContract.CommonDataKinds.Phone;

import com.meltano.msc.mobilechinacreator.application.MSCApplication;
import com.meltano.msc.mobilechinacreator.uitls.ToastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;

/**
 * 备份联系人：writes the device's contacts (name and number of each phone row) as a vCard file
 * contacts.vcf beside the app's messages, then tells the user how many it saved.
 */
public class QueryPhoneContact extends AsyncTask<Void, Void, Integer> {
	private Activity activity;
	private File file;

	public QueryPhoneContact(Activity activity) {
		this.activity = activity;
		this.file = new File(MSCApplication.DISK_PATH_MESSAGE, "contacts.vcf");
	}

	@Override
	protected Integer doInBackground(Void... voids) {
		int count = 0;
		// The query is over phone rows rather than contacts, so a contact with two numbers becomes
		// two cards and is counted twice.
		Cursor cursor = activity.getContentResolver().query(Phone.CONTENT_URI, null, null, null, null);
		if (cursor == null) {
			// -1 is the failure value, and onPostExecute shows the failure toast for any count
			// below zero.
			return -1;
		}
		Writer out = null;
		try {
			file.getParentFile().mkdirs();
			out = new OutputStreamWriter(new FileOutputStream(file), "UTF-8");
			while (cursor.moveToNext()) {
				out.write("BEGIN:VCARD\r\nVERSION:3.0\r\nFN:" + cursor.getString(cursor.getColumnIndex(Phone.DISPLAY_NAME))
						+ "\r\nTEL:" + cursor.getString(cursor.getColumnIndex(Phone.NUMBER)) + "\r\nEND:VCARD\r\n");
				count++;
			}
			// Closing inside the try lets a flush error reach the catch. The second close in
			// finally then does nothing.
			out.close();
		} catch (Exception e) {
			e.printStackTrace();
			// Any exception makes the whole backup report failure, even if some cards were already
			// written.
			count = -1;
		} finally {
			cursor.close();
			if (out != null) {
				try {
					out.close();
				} catch (IOException ignored) {
				}
			}
		}
		return count;
	}

	@Override
	protected void onPostExecute(Integer count) {
		ToastManager.getInstance(activity).showToast(count < 0 ? "备份联系人失败" : "已备份" + count + "个联系人到" + file.getPath());
	}
}
