/*
 * RelativeLayout that loads its background image from the active skin's folder in app storage.
 * initAttrs builds the file path from SKIN_ID and the CHAT_BACKGROUND file name. When that file is
 * missing, it falls back to WALL_PAPER_NAME. The file it finds goes to loadBG, which decodes it at
 * reduced color depth and closes the stream.
 */
package com.meltano.msc.mobilechinacreator.ui.extend.skin;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

import com.meltano.msc.mobilechinacreator.dataengine.SKIN;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

public class SkinRelativeLayoutChat extends RelativeLayout {
	public SkinRelativeLayoutChat(Context context, AttributeSet attrs,
			int defStyle) {
		super(context, attrs, defStyle);
		initAttrs(context, attrs);
	}

	public SkinRelativeLayoutChat(Context context, AttributeSet attrs) {
		super(context, attrs);
		initAttrs(context, attrs);
	}

	/**
	 * There is no skin lookup here; only the XML constructors load a background.
	 */
	public SkinRelativeLayoutChat(Context context) {
		super(context);
	}

	private void initAttrs(Context context, AttributeSet attrs) {
		String skinid = SKIN.getGlobalVar("SKIN_ID");
		String filepath = SKIN.getGlobalVar("CHAT_BACKGROUND");
		// Without a SKIN_ID nothing is loaded. For example, skin 3 with chat file bg.png gives
		// /data/data/<package>/skin/3/bg.png.
		if (skinid != null) {
			File file = new File("/data/data/"
					+ this.getContext().getPackageName() + "/skin/" + skinid
					+ "/" + filepath);
			if (filepath != null && file.exists()) {
				Drawable d = new BitmapDrawable(loadBG(file));
				this.setBackgroundDrawable(d);
			} else {
				// Fall back to the skin's wallpaper when no chat background file exists
				filepath = SKIN.getGlobalVar("WALL_PAPER_NAME");
				if (filepath != null) {
					file = new File("/data/data/"
							+ this.getContext().getPackageName() + "/skin/"
							+ skinid + "/" + filepath);
					if (file.exists()) {
						Drawable d = new BitmapDrawable(loadBG(file));
						this.setBackgroundDrawable(d);
					}
				}
			}
		}
	}

	private Bitmap loadBG(File file) {
		Bitmap bm = null;
		BitmapFactory.Options opt = new BitmapFactory.Options();
		// RGB_565 stores 2 bytes per pixel instead of 4, which halves memory but drops alpha.
		opt.inPreferredConfig = Bitmap.Config.RGB_565;

		/* 下面两个字段需要组合使用 */
		opt.inPurgeable = true;
		opt.inInputShareable = true;
		InputStream is = null;
		try {
			is = new FileInputStream(file);
			bm = BitmapFactory.decodeStream(is, null, opt);
		} catch (Resources.NotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			// is is null only when opening failed; the stream is closed on both paths. bm stays
			// null when either opening or decoding fails.
			if (is != null) {
				try {
					is.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		return bm;
	}
}
