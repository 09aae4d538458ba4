/*
 * Lets the user pick a gallery image as the new head image, uploads it, and records its server
 * path. initview shows the current head image, prefixing the file host when the stored path is
 * relative. onActivityResult works out the picked file's path, type and size, writes a scaled copy
 * to local disk, previews it and starts the upload. The upload result reaches mHandler, which on
 * success asks the server to update the head image through setImageView. ISSELECT records that a
 * new image was previewed, so leaving the screen sends refresh broadcasts.
 */
package com.meltano.msc.mobilechinacreator.ui.activity.personal;

import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.meltano.msc.mobilechinacreator.R;
import com.meltano.msc.mobilechinacreator.application.MSCApplication;
import com.meltano.msc.mobilechinacreator.dataengine.CloudCallback;
import com.meltano.msc.mobilechinacreator.dataengine.CloudEngine;
import com.meltano.msc.mobilechinacreator.dataengine.DE;
import com.meltano.msc.mobilechinacreator.dataengine.ServerCallback;
import com.meltano.msc.mobilechinacreator.dataengine.ServerEngine;
import com.meltano.msc.mobilechinacreator.ui.base.BaseMSCActivity;
import com.meltano.msc.mobilechinacreator.uitls.StatusBarUtil;
import com.meltano.msc.mobilechinacreator.uitls.StringUtil;
import com.meltano.msc.mobilechinacreator.uitls.ToastManager;
import com.meltano.msc.mobilechinacreator.uitls.WindowTitleUtil;
import com.meltano.msc.mobilechinacreator.uitls.bitmap.BitmapUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.net.URLDecoder;
import java.util.HashMap;
import java.util.Map;

public class PersonalNameSetting extends BaseMSCActivity implements View.OnClickListener{



	private final static int IMG_GET = 111;
	private TextView topTitleTextView;
	private View returnButton;
	private EditText name;
	private ImageView linkmanImg;
	private String newFilename;
	private String orgfilepath;
	private String filetype;
	private String headImg;
	private String length;
	/**
	 * 1 while no new image has been previewed since the last pause. It is set to 0 once a new
	 * bitmap is shown, and onPause sets it back to 1 after broadcasting.
	 */
	private int ISSELECT = 1;
	private static final int WHAT_UPLOADFILE = 1000; // 上传头像文号
	private static final int WHAT_REFLAS= 1001; // 上传头像成功文号
	private static final int WHAT_FAIL = 1002; // 上传头像是失败文号
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_pesonal_name_setting);
		StatusBarUtil.setStatuBar(this);
		initview();
	}

	private void initview() {
		findViewById(R.id.common_top_left_layout).setVisibility(View.VISIBLE);
		returnButton = WindowTitleUtil.getLeftBackLayout(this);
		topTitleTextView = (TextView) findViewById(R.id.common_title_view);
		name = (EditText) findViewById(R.id.personal_name_setting);
		// Shows the stored user name, or an empty field when the global is unset.
		name.setText(DE.getGlobalVar("userName") == null ? "": DE.getGlobalVar("userName").toString());
		linkmanImg = (ImageView) findViewById(R.id.personal_headimg_setting);
		topTitleTextView.setText("头像修改");
		returnButton.setOnClickListener(this);
		linkmanImg.setOnClickListener(this);
		String url = StringUtil.Object2String(DE.getGlobalVar("headImg"));
		// A stored head image may be a server-relative path such as
		// "/upload/mobile_SC/HEAD_IMG/pic_x.jpg", which is the form setImageView saves; that gets
		// the file host prefixed. A value already starting with "http" is loaded as it is.
		if(!url.startsWith("http"))
		{
			url = CloudEngine.getfileHostURL() + url;
		}
		Log.d("devuser",url);
		getImageFetcherInstance(this).loadImage(this, url, linkmanImg);
	}
	@Override
	protected void onActivityResult(final int requestCode, final int resultCode,
			final Intent data) {

		// -1 is Activity.RESULT_OK, so a cancelled pick or another request code is ignored.
		if (requestCode == IMG_GET && resultCode == -1) {
			try {
				Uri selectedImageUri = data.getData();
				String s_uri = selectedImageUri.toString();

				// A non-content URI is URL-decoded and its "file:" scheme removed, which leaves
				// the local path of the picked image.
				if (!s_uri.startsWith("content://")) {
					s_uri = URLDecoder.decode(s_uri, "UTF-8");
					// "file://" + 文件路径
					// 在这里获取到的是文件路径
					String imgPath = s_uri.replace("file:", "");

					File file = new File(imgPath);
					orgfilepath = imgPath;
					// The file type is the text after the last dot, upper-cased: "/sdcard/a.jpg"
					// gives "JPG". With no dot, lastIndexOf returns -1 and the whole path is used.
					filetype = orgfilepath.substring(orgfilepath.lastIndexOf(".") + 1).toUpperCase();
					length = String.valueOf(file.length());
				} else if (s_uri.startsWith("content://")) {
					// For a content URI, the first row's MediaStore DATA and SIZE columns give the
					// path and the length.
					Cursor cursor = getContentResolver().query(
							selectedImageUri, null, null, null, null);
					try {
						cursor.moveToFirst();
					 	// 选取第一个索引位置，获取图片的路径
						orgfilepath = cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA));
						filetype = orgfilepath.substring(orgfilepath.lastIndexOf(".") + 1).toUpperCase();
						// 长度
						length = cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Images.Media.SIZE));
					} finally {
						cursor.close();
					}
				}

				// Builds a name from "pic_", the user id, and a random double in its string form,
				// then the file type. The same name is used for the local copy, the upload target
				// and headImg.
				newFilename = "pic_" + DE.getUserId() + Math.random()*Integer.MAX_VALUE + "." + filetype;

				// 获取图片大小
				BitmapFactory.Options options = new BitmapFactory.Options();
				options.inJustDecodeBounds = true;

				// 缩放图片到指定大小
				Bitmap bitmap = BitmapUtils.decodeSampledBitmapFromFile(orgfilepath,100,100);
				File filepath = new File(MSCApplication.DISK_PATH_MESSAGE);
				try {
					// Creates the message cache directory if needed, so the FileOutputStream below
					// can open the file.
					if (!filepath.exists()) {
						filepath.mkdirs();
					}
					File file = new File(MSCApplication.DISK_PATH_MESSAGE
							+ newFilename);
					// Server-relative path of the uploaded image, kept in a field because mHandler
					// passes it to setImageView after the upload reports back.
					headImg = "/upload/mobile_SC/HEAD_IMG/" + newFilename;
					Log.d("tag",headImg);

					FileOutputStream out = new FileOutputStream(file);
					try {
					// 判断图片类型，使用相应的压缩格式。
					boolean oom = bitmap.compress(
							filetype.equals("PNG") ? Bitmap.CompressFormat.PNG
									: Bitmap.CompressFormat.JPEG, 100, out);
					// compress returns false when it could not write. Then there is no preview, no
					// ISSELECT change and no upload.
					if (oom) {
						out.flush();
						// 读压缩后的图片
						FileInputStream fis = new FileInputStream(file);
						try {
							bitmap = BitmapFactory.decodeStream(fis);
						} finally {
							fis.close();
						}
						linkmanImg.setImageBitmap(bitmap);
						ISSELECT = 0;
						Map<String, Object> param = new HashMap<String, Object>();
						param.put("file", MSCApplication.DISK_PATH_MESSAGE + newFilename);
						param.put("filename", newFilename);
						param.put("length", length);
						// The updateHeadImg call is made only after the upload reports success,
						// and the stored head image changes only when that call succeeds.
						uploadFile(param);
					}
					} finally {
						out.close();
					}
				} catch (Exception e) {
					// Failures while writing or starting the upload are shown as a toast. The
					// outer catch only logs, for example a null result intent or a failed cursor
					// query.
					e.printStackTrace();
					ToastManager.getInstance(PersonalNameSetting.this).showToast(e.toString());
				}
			} catch (Exception e) {
				e.printStackTrace();
			}

		}
	}

	protected void uploadFile(Map<String, Object> param) {
		// Uploads the local file to the remote name "HEAD_IMG/" plus the file name, with param
		// passed along; the result arrives in cloudClallBack.
		CloudEngine.writeFile(param.get("file").toString(), "HEAD_IMG/" + param.get("filename").toString(), param, cloudClallBack);
	}

	// 执行上传的回调接口类
	private CloudCallback cloudClallBack = new CloudCallback() {

		// Every result is posted as WHAT_UPLOADFILE. A successful upload then submits the head image
		// path; a failed one shows the failure toast.
		@Override
		public boolean cloudCallback(String tag, Object data, String file,
				boolean success, int state, String msg) {
			Message m = Message.obtain();
			// A map result gets the uploaded file under "url". arg1 carries the success flag as 1
			// or 0 for mHandler.
			if (data instanceof Map) {
				Map<String, Object> map = (Map<String, Object>) data;
				map.put("url", file);
				m.obj = map;
			} else { // 其余情况不考虑
				m.obj = file;
			}
			m.what = WHAT_UPLOADFILE;
			m.arg1 = success ? 1 : 0;
			mHandler.sendMessage(m);
			return true;
		}
	};
	Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			int what = msg.what;
			switch (what) {
			case WHAT_UPLOADFILE:
				// Success moves on to the server update using the headImg field. Failure re-posts
				// WHAT_FAIL, so the toast comes on a later pass through this handler.
				if (msg.arg1 == 1) {
					setImageView(headImg);
				} else {
					sendEmptyMessage(WHAT_FAIL);
				}
				break;
			case WHAT_REFLAS:
				ToastManager.getInstance(PersonalNameSetting.this).showToast("上传头像成功");
				break;
			case WHAT_FAIL:
				ToastManager.getInstance(PersonalNameSetting.this).showToast("上传头像失败");
				break;
			default:
				break;
			}
		}
	};
	/**
	 * 处理单击事件
	 */
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.common_top_left_layout:
				// With no new image, the screen just closes. Otherwise it broadcasts a profile
				// refresh. Calling onPause while ISSELECT is 0 also sends the home refresh and
				// resets the flag before finishing.
				if(ISSELECT == 1)
				{
					finish();
				}
				else
				{
					Intent broadIntent = new Intent("android.refreshtoheadimg.mineinfo");
					sendBroadcast(broadIntent);
					onPause();
					finish();
				}

				break;
			case R.id.personal_headimg_setting:
				Intent innerIntent = new Intent(Intent.ACTION_PICK); // 调用android的图库
				innerIntent.setType("image/*");
				startActivityForResult(innerIntent, IMG_GET);
				break;
		}
	}
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// The hardware back key always sends the profile refresh, whether or not an image was
		// picked. The default handling then closes the screen.
		if(keyCode == KeyEvent.KEYCODE_BACK)
		{
			Intent broadIntent = new Intent("android.refreshtoheadimg.mineinfo");
			sendBroadcast(broadIntent);
		}
		return super.onKeyDown(keyCode, event);
	}
	/**
	 * @Description 将新头像提交到服务器，成功后更新本地头像
	 */
	private void setImageView(final String url) {
		Map<String,Object> param = new HashMap<String, Object>();
		param.put("user_id", DE.getUserId());
		param.put("headImg", url);
		ServerEngine.serverCall("updateHeadImg", param, new ServerCallback() {
			@Override
			public boolean serverCallback(String tag, Map<String, Object> retMap, boolean success, int extra, String info, Map<String, Object> param) {
				// Counts as success only if the call succeeded and "result" reads "true". Only
				// then is the global headImg replaced, so initview loads the new image next time.
				if (success&&retMap.get("result")!=null&&retMap.get("result").toString().equals("true")) {
					DE.setGlobalVar("headImg", url);
					mHandler.sendEmptyMessage(WHAT_REFLAS);
				} else {
					mHandler.sendEmptyMessage(WHAT_FAIL);
				}
				return true;
			}
		}, false);
	}
	@Override
	protected void onPause() {
		super.onPause();
		// Sends the home refresh once per previewed image, because the flag is reset here.
		if(ISSELECT == 0)
		{
			ISSELECT = 1;
			Intent intent = new Intent();
			intent.setAction("android.refreshtoheadimg.home");
			sendBroadcast(intent);
		}
	}
}
