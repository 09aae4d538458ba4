/*
 * Shows one image full screen, loaded by the base activity's image fetcher from the "image" extra,
 * and closes when the image is tapped.
 */
package com.meltano.msc.mobilechinacreator.ui.activity.picbigger;

import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;

import com.meltano.msc.mobilechinacreator.R;
import com.meltano.msc.mobilechinacreator.ui.base.BaseMSCActivity;

/**
 * 查看大图：显示extra "image"(网址或本地uri)的图片，点击关闭
 */
public class ImageShowerActivity extends BaseMSCActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_image_shower);
		ImageView imageView = (ImageView) findViewById(R.id.image_shower);
		// getStringExtra gives null when the extra is missing, and that null is handed to
		// loadImage as is.
		getImageFetcherInstance(this).loadImage(this, getIntent().getStringExtra("image"), imageView);
		imageView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
	}
}
