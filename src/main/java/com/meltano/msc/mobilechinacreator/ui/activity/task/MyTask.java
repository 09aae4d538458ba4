/*
 * Task-center screen with a titled header and a back button above a tab host. Its single tab,
 * labelled 列表, shows the TaskList fragment with type "0" inside the taskcontent container.
 */
package com.meltano.msc.mobilechinacreator.ui.activity.task;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TabHost;
import android.widget.TextView;

import com.meltano.msc.mobilechinacreator.R;
import com.meltano.msc.mobilechinacreator.ui.adapter.TabManager;
import com.meltano.msc.mobilechinacreator.ui.base.BaseFragmentActivity;
import com.meltano.msc.mobilechinacreator.ui.fragment.TaskList;
import com.meltano.msc.mobilechinacreator.uitls.StatusBarUtil;
import com.meltano.msc.mobilechinacreator.uitls.WindowTitleUtil;

public class MyTask extends BaseFragmentActivity {
	private TabHost tabHost;
	private TabManager tabManager;
	private Bundle bundle;
	private View returnButton;

	private View right_info_btn;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_task_center);
		StatusBarUtil.setStatuBar(this);
		initview();
		// A TabHost found by id needs setup() before any tab is added. The TabManager is built
		// from the host and the content container id, and tabs are added through it.
		tabHost = (TabHost) findViewById(android.R.id.tabhost);
		tabManager = new TabManager(this, tabHost, R.id.taskcontent);
		tabHost.setup();
		// Both indicator views are inflated from the same layout and differ only in their label
		// text.
		View zeroView = LayoutInflater.from(this).inflate(
				R.layout.fragment_workapp_weight, null);
		TextView zerotitle = (TextView) zeroView
				.findViewById(R.id.app_text_work);
		zerotitle.setText("列表");
		View oneView = LayoutInflater.from(this).inflate(
				R.layout.fragment_workapp_weight, null);
		TextView onetitle = (TextView) oneView.findViewById(R.id.app_text_work);
		onetitle.setText("日历");
		bundle = new Bundle();
		bundle.putString("type", "0");

		// The TaskList instance only supplies its class; the manager receives that class and the
		// bundle carrying type "0".
		tabManager.addTab(tabHost.newTabSpec("zero").setIndicator(zeroView),
				new TaskList().getClass(), bundle);
		bundle = new Bundle();
		bundle.putString("type", "1");
	}

	private void initview() {
		TextView textView = (TextView) findViewById(R.id.common_title_view);
		textView.setText("任务中心");

		right_info_btn = WindowTitleUtil.getRightLayout(this, 0);

		findViewById(R.id.common_top_left_layout).setVisibility(View.VISIBLE);
		// The back layout closes this screen.
		returnButton = WindowTitleUtil.getLeftBackLayout(this);
		returnButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				finish();
			}
		});
	}

}
