/*
 * Shows a splash advertisement image loaded from the "PicUrl" intent extra, with a skip label that
 * counts down over four seconds. Tapping the label or letting the countdown finish both lead to
 * jump(). jump() cancels the timer, then opens TouristActivity when no user id is set or
 * MainActivity when one is, and finishes this screen. The timer is created in onCreate and
 * cancelled again in onDestroy.
 */
package com.meltano.msc.mobilechinacreator.ui.activity.login;

import android.content.Intent;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.meltano.msc.mobilechinacreator.R;
import com.meltano.msc.mobilechinacreator.dataengine.DE;
import com.meltano.msc.mobilechinacreator.ui.activity.main.MainActivity;
import com.meltano.msc.mobilechinacreator.ui.base.BaseMSCActivity;
import com.meltano.msc.mobilechinacreator.ui.listener.OnClickAvoidForceListener;
import com.meltano.msc.mobilechinacreator.uitls.StringUtil;
import com.meltano.msc.mobilechinacreator.uitls.bitmap.BitmapUtils;

public class AdvertisementActivity extends BaseMSCActivity {
	private Intent intent = null;
	private TextView tv_jump;
	private ImageView img_adv;
	private TimeCount time;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_advtertisement);
		tv_jump = (TextView) findViewById(R.id.tv_jump);
		img_adv = (ImageView) findViewById(R.id.img_adv);
		setSwipeBackEnable(false);
		intent = getIntent();
		BitmapUtils
				.getInstance(this)
				.loadImage(this,
						intent.getStringExtra("PicUrl"), img_adv);

		tv_jump.setOnClickListener(onClickListener);
		img_adv.setOnClickListener(onClickListener);
		// The label shows whole seconds left by integer division in onTick, e.g. 3999 ms left
		// gives 3 and 999 ms gives 0.
		time = new TimeCount(4000, 1000);// 构造CountDownTimer对象
		time.start();// 开始计时
	}

	@Override
	protected void onDestroy() {
		// Cancelling here stops a pending onFinish from calling jump() after the activity is
		// destroyed.
		if (time != null) {
			time.cancel();
		}
		super.onDestroy();
	}

	private OnClickAvoidForceListener onClickListener = new OnClickAvoidForceListener() {

		@Override
		public void onClickAvoidForce(View v) {

			// img_adv also uses this listener, but its id falls to default, so tapping the image
			// does nothing.
			switch (v.getId()) {
			case R.id.tv_jump:
				jump();
				break;
			default:
				break;
			}

		}
	};

	public void jump() {
		// Stops the countdown first so a skip by tapping is not followed by a second jump() from
		// onFinish.
		time.cancel();
		Intent intent = new Intent();

		// A blank user id means nobody is logged in, so the tourist screen opens instead of the
		// main screen.
		if (StringUtil.isBlank(DE.getUserId())) {
			intent.setClass(AdvertisementActivity.this, TouristActivity.class);
		} else {
			DE.setUserId(DE.getUserId());
			intent.setClass(AdvertisementActivity.this, MainActivity.class);
		}
		startActivity(intent);
		finish();
	}

	/* 定义一个倒计时的内部类 */
	class TimeCount extends CountDownTimer {
		public TimeCount(long millisInFuture, long countDownInterval) {
			super(millisInFuture, countDownInterval);// 参数依次为总时长,和计时的时间间隔
			tv_jump.setText("跳过3秒");
		}

		@Override
		public void onFinish() {// 计时完毕时触发
			tv_jump.setText("跳过0秒");
			jump();
		}

		@Override
		public void onTick(long millisUntilFinished) {// 计时过程显示
			tv_jump.setText("跳过" + millisUntilFinished / 1000 + "秒");
		}
	}
}
