/*
 * Stand-in for the camera QR-code scanner, which needs a camera: the picture the camera would see
 * is the image file named by the system property msc.scan; it is decoded with zxing core.
 */
package com.meltano.msc.mobilechinacreator.ui.activity.scan;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;
import com.meltano.msc.mobilechinacreator.ui.activity.contact.StrangeGroupInfoActiviy;
import com.meltano.msc.mobilechinacreator.ui.activity.login.QrcodeLoginActivity;
import com.meltano.msc.mobilechinacreator.ui.activity.webview.WebActivity;
import com.meltano.msc.mobilechinacreator.uitls.ToastManager;

import org.json.JSONObject;

/**
 * 扫一扫：识别二维码后按内容打开对应页面 — 登录码 {event, detail} 到二维码登录确认，
 * 进群码 {type:"joinGrp", groupId, groupName} 到群资料，网址到网页，其他内容以提示显示。
 */
public class ScanActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		String text = decode(System.getProperty("msc.scan"));
		if (text == null) {
			ToastManager.getInstance(this).showToast("未识别到二维码");
		} else {
			handle(text);
		}
		finish();
	}

	private static String decode(String path) {
		Bitmap bitmap = path == null ? null : BitmapFactory.decodeFile(path);
		if (bitmap == null) {
			return null;
		}
		int[] pixels = new int[bitmap.getWidth() * bitmap.getHeight()];
		bitmap.getPixels(pixels, 0, bitmap.getWidth(), 0, 0, bitmap.getWidth(), bitmap.getHeight());
		try {
			return new QRCodeReader().decode(new BinaryBitmap(new HybridBinarizer(
					new RGBLuminanceSource(bitmap.getWidth(), bitmap.getHeight(), pixels)))).getText();
		} catch (Exception e) {
			return null;
		}
	}

	private void handle(String text) {
		JSONObject json = null;
		try {
			json = new JSONObject(text);
		} catch (Exception e) {
			// not JSON: a web address or plain text
		}
		if (json != null && json.has("event") && json.has("detail")) {
			startActivity(new Intent(this, QrcodeLoginActivity.class).putExtra("event", json.optString("event"))
					.putExtra("detail", json.optString("detail")));
		} else if (json != null && "joinGrp".equals(json.optString("type"))) {
			startActivity(new Intent(this, StrangeGroupInfoActiviy.class).putExtra("groupId", json.optString("groupId"))
					.putExtra("groupName", json.optString("groupName")));
		} else if (text.startsWith("http://") || text.startsWith("https://")) {
			startActivity(new Intent(this, WebActivity.class).putExtra("url", text));
		} else {
			ToastManager.getInstance(this).showToast(text);
		}
	}
}
