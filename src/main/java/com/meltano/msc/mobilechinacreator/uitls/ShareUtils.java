package com.meltano.msc.mobilechinacreator.uitls;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;

/**
 * Shares a page as text (title, description and link) through Android's share chooser. Sending
 * straight to QQ or WeChat needs their SDKs, a service that can't be had here: the index only
 * names the target in the chooser's title, and the thumbnail is not sent.
 */
public class ShareUtils {

	private static final String[] TARGETS = {"QQ", "微信", "朋友圈"};

	/** index: 0 QQ, 1 微信, 2 朋友圈. */
	public static void share(Activity activity, String url, int index, String description, String title, Bitmap thumb) {
		StringBuilder text = new StringBuilder();
		if (!StringUtil.isBlank(title)) {
			text.append(title).append('\n');
		}
		if (!StringUtil.isBlank(description)) {
			text.append(description).append('\n');
		}
		text.append(StringUtil.Object2String(url));
		Intent send = new Intent(Intent.ACTION_SEND);
		send.setType("text/plain");
		send.putExtra(Intent.EXTRA_SUBJECT, title);
		send.putExtra(Intent.EXTRA_TEXT, text.toString());
		String target = index >= 0 && index < TARGETS.length ? TARGETS[index] : "";
		activity.startActivity(Intent.createChooser(send, "分享到" + target));
	}
}
