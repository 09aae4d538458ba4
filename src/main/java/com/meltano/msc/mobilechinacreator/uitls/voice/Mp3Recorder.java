package com.meltano.msc.mobilechinacreator.uitls.voice;

import android.app.Activity;
import android.graphics.Color;
import android.media.MediaRecorder;
import android.os.Handler;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.meltano.msc.mobilechinacreator.application.MSCApplication;

import java.io.File;

/**
 * 按住说话录音：按下开始录音，上滑松开取消，松开结束。
 * 通过handler通知：what=20 音量(arg1)，what=7 没有录音权限，what=10 录音结束(arg1=3, arg2=秒数, obj=文件)
 * 录音用系统的MediaRecorder(AAC)
 */
public class Mp3Recorder {

	private Handler handler;
	private MediaRecorder recorder;
	private File file;
	private long startTime;
	private boolean isSend = true;
	private TextView tipView;

	public Mp3Recorder() {
	}

	public void initRecodView(final Handler h, FrameLayout parent, final Button button, Activity activity) {
		this.handler = h;
		tipView = new TextView(activity);
		tipView.setBackgroundColor(0x99000000);
		tipView.setTextColor(Color.WHITE);
		tipView.setTextSize(16);
		tipView.setGravity(Gravity.CENTER);
		tipView.setPadding(40, 40, 40, 40);
		tipView.setVisibility(View.GONE);
		parent.addView(tipView, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT,
				FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.CENTER));
		button.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				switch (event.getAction()) {
				case MotionEvent.ACTION_DOWN:
					button.setText("松开 结束");
					start();
					break;
				case MotionEvent.ACTION_MOVE:
					isSend = event.getY() > -100;
					tipView.setText(isSend ? "手指上滑，取消发送" : "松开手指，取消发送");
					break;
				case MotionEvent.ACTION_UP:
				case MotionEvent.ACTION_CANCEL:
					button.setText("按住 说话");
					stop();
					break;
				}
				return true;
			}
		});
	}

	private void start() {
		isSend = true;
		File dir = new File(MSCApplication.DISK_PATH_MESSAGE);
		dir.mkdirs();
		file = new File(dir, "voice_" + System.currentTimeMillis() + ".m4a");
		try {
			recorder = new MediaRecorder();
			recorder.setAudioSource(MediaRecorder.AudioSource.MIC);
			recorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
			recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
			recorder.setOutputFile(file.getAbsolutePath());
			recorder.prepare();
			recorder.start();
		} catch (Exception e) {
			e.printStackTrace();
			recorder = null;
			handler.sendEmptyMessage(7);
			return;
		}
		startTime = System.currentTimeMillis();
		tipView.setText("手指上滑，取消发送");
		tipView.setVisibility(View.VISIBLE);
		handler.post(volumeTask);
	}

	private void stop() {
		tipView.setVisibility(View.GONE);
		if (recorder == null) {
			return;
		}
		handler.removeCallbacks(volumeTask);
		try {
			recorder.stop();
		} catch (Exception e) {
			e.printStackTrace();
		}
		recorder.release();
		recorder = null;
		int seconds = (int) ((System.currentTimeMillis() - startTime) / 1000);
		handler.obtainMessage(10, 3, seconds, file).sendToTarget();
	}

	/** 每100毫秒报告一次音量(0-7) */
	private Runnable volumeTask = new Runnable() {
		@Override
		public void run() {
			if (recorder != null) {
				handler.obtainMessage(20, recorder.getMaxAmplitude() * 8 / 32768, 0).sendToTarget();
				handler.postDelayed(this, 100);
			}
		}
	};

	public void updateVolumeUI(int level) {
		StringBuilder bar = new StringBuilder();
		for (int i = 0; i <= level; i++) {
			bar.append("▮");
		}
		tipView.setText(bar + "\n" + (isSend ? "手指上滑，取消发送" : "松开手指，取消发送"));
	}

	public boolean getIsSend() {
		return isSend;
	}
}
