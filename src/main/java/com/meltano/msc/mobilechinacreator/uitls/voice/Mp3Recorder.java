/*
 * Records push-to-talk voice messages as MP3 files. Touches on the button drive start and stop on
 * the main thread. A separate encoder thread reads 16-bit mono PCM from the microphone and feeds
 * it to the pure-Java LAME encoder until the recording flag is cleared. The volatile fields
 * recording, volume and failed carry state between that thread and the main thread, and volumeTask
 * polls volume through the handler while a recorder exists. initRecodView must run before any
 * touch, because it sets the handler and tip view that the other methods use.
 */
package com.meltano.msc.mobilechinacreator.uitls.voice;

import android.app.Activity;
import android.graphics.Color;
import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.os.Handler;
import android.os.SystemClock;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.meltano.msc.mobilechinacreator.application.MSCApplication;

import de.sciss.jump3r.mp3.BitStream;
import de.sciss.jump3r.mp3.GainAnalysis;
import de.sciss.jump3r.mp3.ID3Tag;
import de.sciss.jump3r.mp3.Lame;
import de.sciss.jump3r.mp3.LameGlobalFlags;
import de.sciss.jump3r.mp3.MPEGMode;
import de.sciss.jump3r.mp3.Presets;
import de.sciss.jump3r.mp3.Quantize;
import de.sciss.jump3r.mp3.QuantizePVT;
import de.sciss.jump3r.mp3.Reservoir;
import de.sciss.jump3r.mp3.Takehiro;
import de.sciss.jump3r.mp3.VBRTag;
import de.sciss.jump3r.mp3.VbrMode;
import de.sciss.jump3r.mp3.Version;
import de.sciss.jump3r.mpg.Common;
import de.sciss.jump3r.mpg.Interface;
import de.sciss.jump3r.mpg.MPGLib;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;

/**
 * 按住说话录音：按下开始录音，上滑松开取消，松开结束。
 * 通过handler通知：what=20 音量(arg1)，what=7 没有录音权限，what=10 录音结束(arg1=3, arg2=秒数, obj=文件)
 * 用AudioRecord录8kHz单声道PCM，边录边用LAME(jump3r)编码成MP3文件
 */
public class Mp3Recorder {

	private static final int RATE = 8000;
	private Handler handler;
	private AudioRecord recorder;
	private volatile boolean recording;
	private Thread encoder;
	private volatile int volume;
	private volatile boolean failed;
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
					// Y is measured from the button's top, so a finger dragged more than 100
					// pixels above the button marks the message for cancelling; lifting the finger
					// there still stops the recording, and the choice can be read through
					// getIsSend.
					isSend = event.getY() > -100;
					tipView.setText(isSend ? "手指上滑，取消发送" : "松开手指，取消发送");
					break;
				case MotionEvent.ACTION_UP:
				case MotionEvent.ACTION_CANCEL:
					button.setText("按住 说话");
					stop();
					break;
				}
				// Returning true for the down event keeps the move and up events of the same
				// gesture coming to this listener.
				return true;
			}
		});
	}

	private void start() {
		isSend = true;
		File dir = new File(MSCApplication.DISK_PATH_MESSAGE);
		dir.mkdirs();
		file = new File(dir, "voice_" + System.currentTimeMillis() + ".mp3");
		try {
			// The buffer size is in bytes and is at least 1600, which is 0.1 s of 16-bit audio at
			// 8000 samples per second, the same span the encoder reads at a time.
			int size = Math.max(AudioRecord.getMinBufferSize(RATE, AudioFormat.CHANNEL_IN_MONO,
					AudioFormat.ENCODING_PCM_16BIT), RATE / 5);
			recorder = new AudioRecord(MediaRecorder.AudioSource.MIC, RATE, AudioFormat.CHANNEL_IN_MONO,
					AudioFormat.ENCODING_PCM_16BIT, size);
			recorder.startRecording();
			if (recorder.getRecordingState() != AudioRecord.RECORDSTATE_RECORDING) {
				throw new IllegalStateException("no microphone");
			}
		} catch (Exception e) {
			e.printStackTrace();
			// Releasing and clearing the recorder here makes the later stop call return early.
			if (recorder != null) {
				recorder.release();
			}
			recorder = null;
			handler.sendEmptyMessage(7);
			return;
		}
		recording = true;
		failed = false;
		encoder = new Thread(new Runnable() {
			@Override
			public void run() {
				encode(recorder, file);
			}
		});
		encoder.start();
		startTime = SystemClock.elapsedRealtime();
		tipView.setText("手指上滑，取消发送");
		tipView.setVisibility(View.VISIBLE);
		// Starts the volume reports; volumeTask posts itself again every 100 ms until stop removes
		// it or the recorder is gone.
		handler.post(volumeTask);
	}

	/** 读PCM直到停止，编码写入MP3文件 */
	private void encode(AudioRecord record, File out) {
		Lame lame = new Lame();
		GainAnalysis ga = new GainAnalysis();
		BitStream bs = new BitStream();
		Presets p = new Presets();
		QuantizePVT qupvt = new QuantizePVT();
		Quantize qu = new Quantize();
		VBRTag vbr = new VBRTag();
		Version ver = new Version();
		ID3Tag id3 = new ID3Tag();
		Reservoir rv = new Reservoir();
		Takehiro tak = new Takehiro();
		MPGLib mpg = new MPGLib();
		Interface intf = new Interface();
		Common common = new Common();
		lame.setModules(ga, bs, p, qupvt, qu, vbr, ver, id3, mpg);
		bs.setModules(ga, mpg, ver, vbr);
		id3.setModules(bs, ver);
		p.setModules(lame);
		qu.setModules(bs, rv, qupvt, tak);
		qupvt.setModules(tak, rv, lame.enc.psy);
		rv.setModules(bs);
		tak.setModules(qupvt);
		vbr.setModules(lame, bs, ver);
		mpg.setModules(intf, common);
		intf.setModules(vbr, common);
		LameGlobalFlags gf = lame.lame_init();
		gf.num_channels = 1;
		gf.in_samplerate = RATE;
		gf.mode = MPEGMode.MONO;
		gf.VBR = VbrMode.vbr_off;
		gf.brate = 16;
		gf.quality = 5;
		id3.id3tag_init(gf);
		gf.write_id3tag_automatic = false;
		gf.findReplayGain = false;
		lame.lame_init_params(gf);
		// Each read takes 800 samples, which is 0.1 s of audio, and the MP3 buffer is 800 × 2 +
		// 7200 = 8800 bytes.
		short[] pcm = new short[RATE / 10];
		int[] samples = new int[pcm.length];
		byte[] mp3 = new byte[pcm.length * 2 + 7200];
		try (OutputStream o = new FileOutputStream(out)) {
			while (recording) {
				// A read that returns nothing or an error code is skipped, and the loop checks the
				// flag again.
				int n = record.read(pcm, 0, pcm.length);
				if (n <= 0) {
					continue;
				}
				int max = 0;
				for (int i = 0; i < n; i++) {
					// Shifts each 16-bit sample up into the 32-bit range that the int encoding
					// call reads; the peak absolute value feeds the volume meter.
					samples[i] = pcm[i] << 16;
					max = Math.max(max, Math.abs(pcm[i]));
				}
				volume = max;
				// Writes whatever bytes this call produced, which can be none while the encoder is
				// still filling a frame.
				o.write(mp3, 0, lame.lame_encode_buffer_int(gf, samples, samples, n, mp3, 0, mp3.length));
			}
			// Once the flag clears, the flush writes out the frames still held inside the encoder
			// before the stream closes.
			o.write(mp3, 0, lame.lame_encode_flush(gf, mp3, 0, mp3.length));
		} catch (Exception e) {
			e.printStackTrace();
			// Marks the file as unusable, so stop deletes it instead of reporting it.
			failed = true;
		}
		lame.lame_close(gf);
	}

	private void stop() {
		tipView.setVisibility(View.GONE);
		if (recorder == null) {
			return;
		}
		handler.removeCallbacks(volumeTask);
		recording = false;
		try {
			// Waiting for the encoder thread first means the flush and the file close are finished
			// before the recorder stops and the file is reported.
			encoder.join();
			recorder.stop();
		} catch (Exception e) {
			e.printStackTrace();
		}
		recorder.release();
		recorder = null;
		if (failed) {
			file.delete();
			return;
		}
		// Counts whole seconds, rounded down, so a press of 2.9 s reports 2.
		int seconds = (int) ((SystemClock.elapsedRealtime() - startTime) / 1000);
		handler.obtainMessage(10, 3, seconds, file).sendToTarget();
	}

	/** 每100毫秒报告一次音量(0-7) */
	private Runnable volumeTask = new Runnable() {
		@Override
		public void run() {
			if (recorder != null) {
				// Scales the peak to a level: a peak of 16384 gives 16384 × 8 / 32768 = 4.
				handler.obtainMessage(20, volume * 8 / 32768, 0).sendToTarget();
				handler.postDelayed(this, 100);
			}
		}
	};

	public void updateVolumeUI(int level) {
		StringBuilder bar = new StringBuilder();
		// Draws level + 1 bars, so level 0 still shows one bar.
		for (int i = 0; i <= level; i++) {
			bar.append("▮");
		}
		tipView.setText(bar + "\n" + (isSend ? "手指上滑，取消发送" : "松开手指，取消发送"));
	}

	public boolean getIsSend() {
		return isSend;
	}
}
