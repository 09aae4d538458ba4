/*
 * Collects free-text feedback and submits it to the server. onCreate wires the title bar's right
 * "提交" layout as the submit action, hides the layout's own button, and toggles the soft keyboard
 * half a second after start. sendFeedBack shows progress and calls the "submitFeedBack" server
 * method. Its callback posts 0 or 1 to mHandler, which closes the progress, shows a success or
 * failure toast and finishes the activity.
 */
package com.meltano.msc.mobilechinacreator.ui.activity.setting;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.meltano.msc.mobilechinacreator.R;
import com.meltano.msc.mobilechinacreator.dataengine.DE;
import com.meltano.msc.mobilechinacreator.dataengine.ServerCallback;
import com.meltano.msc.mobilechinacreator.ui.base.BaseMSCActivity;
import com.meltano.msc.mobilechinacreator.uitls.StatusBarUtil;
import com.meltano.msc.mobilechinacreator.uitls.ToastManager;
import com.meltano.msc.mobilechinacreator.uitls.WindowTitleUtil;

import java.util.HashMap;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

public class FeedBackActivity extends BaseMSCActivity {

	private Button completeBtn;

	private View lin_btn;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_feed_back);
		StatusBarUtil.setStatuBar(this);
		final EditText feedBackedit = (EditText) findViewById(R.id.edit_feedback);
		final Button button = (Button) findViewById(R.id.btn_feedback);
		button.setVisibility(View.GONE);
		View leftBackLayout = WindowTitleUtil.getLeftBackLayout(this);
		lin_btn=WindowTitleUtil.getRightLayout(this, "提交");
		// 输入法
		final Timer timer = new Timer();
		timer.schedule(new TimerTask() {
			public void run() {
				InputMethodManager inputManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
				inputManager.toggleSoftInput(0, InputMethodManager.HIDE_NOT_ALWAYS);
				timer.cancel();
			}

		}, 500);

		lin_btn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				// An empty field only shows a toast; any non-empty text is sent, including text
				// made only of spaces.
				if(feedBackedit.getText().length()==0){
					ToastManager.getInstance(FeedBackActivity.this).showToast("请输入内容！");
				}else{
					sendFeedBack(feedBackedit.getText().toString());
				}
			}
		});

		((TextView) findViewById(R.id.common_title_view)).setText("意见反馈");
		leftBackLayout.setVisibility(View.VISIBLE);
		leftBackLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				finish();
			}
		});

		button.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
			}
		});
	}

	protected void sendFeedBack(String content) {
		showProgress();
		// The feedback text travels as the single "content" parameter.
		Map<String, Object> params = new HashMap<String, Object>();
		params.put("content", content);
		DE.serverCall("submitFeedBack", params, new ServerCallback() {

			@Override
			public boolean serverCallback(String methodName, Map<String, Object> data, boolean isSucc, int state, String errorMessage, Map<String, Object> params) {
				// The callback only posts a message id, 0 for success and 1 for failure; the
				// progress, toast and finish steps all happen in handleMessage.
				mHandler.sendEmptyMessage(isSucc ? 0 : 1);

				return false;
			}
		});
	}

	/**
	 * The Handler is created while the activity is constructed, so its messages run on the looper
	 * of that thread, not on the thread that delivers the server callback.
	 */
	private Handler mHandler = new Handler(new Handler.Callback() {

		@Override
		public boolean handleMessage(Message msg) {
			closeProgress();
			switch (msg.what) {
			case 0:
				ToastManager.getInstance(FeedBackActivity.this).showToast("提交成功！");
				break;
			case 1:
				ToastManager.getInstance(FeedBackActivity.this).showToast("提交失败！");
				break;
			}
			// finish runs for success, failure and any other message id, so the screen closes
			// after every submission.
			finish();
			return false;
		}
	});
}
