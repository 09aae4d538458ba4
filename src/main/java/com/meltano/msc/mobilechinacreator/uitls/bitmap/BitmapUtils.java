package com.meltano.msc.mobilechinacreator.uitls.bitmap;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.widget.ImageView;

import com.meltano.msc.mobilechinacreator.R;
import com.meltano.msc.mobilechinacreator.dataengine.CloudEngine;
import com.meltano.msc.mobilechinacreator.uitls.StringUtil;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

/**
 * Loads pictures into views through the ImageLoader the application sets up. A path that is not a
 * URL is one on the file host.
 */
public class BitmapUtils {

	private static BitmapUtils instance;
	private final DisplayImageOptions options;

	private BitmapUtils() {
		options = new DisplayImageOptions.Builder().showImageOnLoading(R.drawable.empty_photo)
				.showImageForEmptyUri(R.drawable.empty_photo).showImageOnFail(R.drawable.empty_photo)
				.cacheInMemory(true).cacheOnDisk(true).build();
	}

	public static BitmapUtils getInstance(Context context) {
		if (instance == null) {
			instance = new BitmapUtils();
		}
		return instance;
	}

	public void loadImage(Context context, String url, ImageView imageView) {
		if (imageView == null) {
			return;
		}
		if (StringUtil.isBlank(url)) {
			url = null;
		} else if (url.startsWith("/") && !url.startsWith(CloudEngine.getfileHostURL())) {
			url = new java.io.File(url).exists() ? "file://" + url : CloudEngine.getfileHostURL() + url;
		}
		ImageLoader.getInstance().displayImage(url, imageView, options);
	}

	/** The picture at path, scaled down by a power of two to about the size asked for. */
	public static Bitmap decodeSampledBitmapFromFile(String path, int reqWidth, int reqHeight) {
		BitmapFactory.Options opts = new BitmapFactory.Options();
		opts.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(path, opts);
		int sample = 1;
		while (opts.outWidth / (sample * 2) >= reqWidth && opts.outHeight / (sample * 2) >= reqHeight) {
			sample *= 2;
		}
		opts.inJustDecodeBounds = false;
		opts.inSampleSize = sample;
		return BitmapFactory.decodeFile(path, opts);
	}

	public static void clearDiskCache() {
		ImageLoader.getInstance().clearMemoryCache();
		ImageLoader.getInstance().clearDiskCache();
	}
}
