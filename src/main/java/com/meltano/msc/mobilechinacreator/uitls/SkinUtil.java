/*
 * Downloads a theme archive and unpacks it on external storage, alongside skin methods whose
 * bodies are empty. loadThemeFile runs DownloadApkTask, whose background step calls writeFile and
 * then posts LOAD_OK or LOAD_ERR to mHandler depending on whether the returned count is positive.
 * Only LOAD_OK does work: it unzips test.zip from the themeZip folder into a themeCache subfolder.
 * writeFile starts the download through DownloadUtil with listener callbacks that do nothing, and
 * returns 0 without waiting for the download.
 */
package com.meltano.msc.mobilechinacreator.uitls;

import android.content.Context;
import android.graphics.drawable.StateListDrawable;
import android.os.AsyncTask;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.widget.ImageView;

import com.meltano.msc.mobilechinacreator.uitls.bitmap.BitmapUtils;

import java.io.File;
import java.io.IOException;
import java.util.zip.ZipException;

public class SkinUtil {
	private Context context;
	private BitmapUtils imageFetcher;
	public SkinUtil(Context context) {
		this.context = context;
	}
	public void changeBottomLog(ImageView imageView) {
		
		 // Both entries map to a null drawable, so the image view is given a state list that draws
		 // nothing in the default or the selected state.
		 StateListDrawable backgroud = new StateListDrawable();
		 backgroud.addState(new int[]{},null);
		 backgroud.addState(new int[]{android.R.attr.state_selected},null);
		 imageView.setImageDrawable(backgroud);
	}

	public void setTextType() {

	}
	private final int LOAD_OK = 1001;
	private final int LOAD_ERR = 1002;
	/**
	 * The no-argument Handler binds to the looper of the thread that constructs SkinUtil, so
	 * messages sent from doInBackground are handled there; LOAD_ERR has no branch and is ignored.
	 */
	private Handler mHandler = new Handler() {

		@Override
		public void handleMessage(Message msg) {

			if (msg.what == LOAD_OK) {
				String zipPath = getThemeFilePath();
				// The archive name test.zip matches the file requested in writeFile, and the unzip
				// target is the themeCache path plus the file name taken from zipPath + "/test".
				File themeFile = new File(zipPath, "test.zip");
				String saveFileName = FileUtil
						.getFileNameByAbsolutePath(zipPath + "/test");
				try {
					ZipUtils.upZipFile(themeFile, getUpZipPath() + "/"
							+ saveFileName);
				} catch (ZipException e) {
					e.printStackTrace();
				} catch (IOException e) {
					e.printStackTrace();
				}
				
			}
		}
	};
	private class DownloadApkTask extends AsyncTask<String, Integer, Boolean> {

		@Override
		protected Boolean doInBackground(String... params) {
			// The result is reported through mHandler instead of onPostExecute, and a count above
			// zero selects LOAD_OK.
			long result = writeFile(getThemeFilePath(), "test.zip");
			Message msg = Message.obtain();
			msg.what = LOAD_OK;
			if (result > 0)
				mHandler.sendEmptyMessage(LOAD_OK);
			else {
				mHandler.sendEmptyMessage(LOAD_ERR);
			}
			return true;
		}

	}

	public void loadThemeFile() {
		new DownloadApkTask().execute();
	}

	/**
	 * Both folder getters return null when FileUtil.checkSdcard fails, and callers concatenate the
	 * result without checking for null.
	 */
	private String getThemeFilePath() {
		if (FileUtil.checkSdcard()) {
			return Environment.getExternalStorageDirectory()
					.getAbsolutePath() + "/centralSouth/themeZip";
		}
		return null;
	}
	private String getUpZipPath() {
		if (FileUtil.checkSdcard()) {
			return Environment.getExternalStorageDirectory()
					.getAbsolutePath() + "/centralSouth/themeCache";
		}
		return null;
	}

	private long writeFile(String filePath, String fileName) {
		// The download URL is the CloudEngine file host followed by "/app/test.zip".
		DownloadUtil.get().download(context, com.meltano.msc.mobilechinacreator.dataengine.CloudEngine.getfileHostURL() + "/app/"+"test.zip",
				new DownloadUtil.OnDownloadListener() {
					
					@Override
					public void onDownloading(int progress) {
						
					}
					
					@Override
					public void onDownloadSuccess(File f) {
					}
					
					@Override
					public void onDownloadFailed() {
						
					}
				});
		
		
		return 0;
	}
	
		public void setTextColor() {
	
		}
	public void setChatBackgroud(){
		
	}

}
