/*
 * Displays a static About page. onCreate sets the layout and then calls findViews, initView and
 * setViewClick in that order, so the title view and back layout are found before their text and
 * click listener are set. The version label wraps the value that MSCApplication.getVersionCode
 * returns for this activity.
 */
package com.meltano.msc.mobilechinacreator.ui.activity.setting;

import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;

import com.meltano.msc.mobilechinacreator.R;
import com.meltano.msc.mobilechinacreator.application.MSCApplication;
import com.meltano.msc.mobilechinacreator.ui.base.BaseMSCActivity;
import com.meltano.msc.mobilechinacreator.uitls.StatusBarUtil;
import com.meltano.msc.mobilechinacreator.uitls.WindowTitleUtil;

/**
 * 关于界面
 */
public class AboutActivity extends BaseMSCActivity {
	// 顶部文本
	private TextView topTitleTextView;

	// 返回按钮
	private View backBtn;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_setting_about);
		StatusBarUtil.setStatuBar(this);
		findViews();
		initView();
		setViewClick();
	}

	/** 查找界面控件 */
	private void findViews() {
		topTitleTextView = (TextView) findViewById(R.id.common_title_view);
		backBtn = WindowTitleUtil.getLeftBackLayout(this);
	}

	/** 初始界面控件值 */
	private void initView() {
		TextView text = (TextView) this.findViewById(R.id.about_version_text);
		text.setText("中南e行(v"+MSCApplication.getInstance().getVersionCode(AboutActivity.this)+")");

		topTitleTextView.setText(getResources().getString(R.string.setting_about));
		
	}

	/** 设置各控件的点击事件 */
	private void setViewClick() {
		backBtn.setOnClickListener(onClickListener);
	}

	/**
	 * Dispatches by view id; only the shared top-left back layout is handled, and it finishes the
	 * activity.
	 */
	private View.OnClickListener onClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.common_top_left_layout:// 返回上级界面
				finish();
				break;
			default:
				break;
			}
		}
	};

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Only the back key is passed to the base class, and true is returned for every key, so
		// all other keys are consumed here.
		switch (keyCode) {
		case KeyEvent.KEYCODE_BACK:
			super.onKeyDown(keyCode, event);
			break;
		}
		return true;
	}

}
