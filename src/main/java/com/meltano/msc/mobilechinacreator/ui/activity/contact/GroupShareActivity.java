/*
 * Builds the group sharing screen as a TabHost with four tabs, Latest, Documents, Pictures and
 * Tasks, each backed by a fragment class that TabManager swaps into tabcontent. Every tab
 * indicator is a copy of the same inflated layout with its own label. onCreate calls setup before
 * initview adds tabs, since TabHost needs setup first when it is not hosted by a TabActivity.
 */
package com.meltano.msc.mobilechinacreator.ui.activity.contact;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TabHost;
import android.widget.TextView;

import com.meltano.msc.mobilechinacreator.R;
import com.meltano.msc.mobilechinacreator.ui.adapter.TabManager;
import com.meltano.msc.mobilechinacreator.ui.base.BaseMSCActivity;
import com.meltano.msc.mobilechinacreator.ui.fragment.DocumentFragment;
import com.meltano.msc.mobilechinacreator.ui.fragment.GroupShareTaskFragment;
import com.meltano.msc.mobilechinacreator.ui.fragment.LatestFragment;
import com.meltano.msc.mobilechinacreator.ui.fragment.PictureFragment;
import com.meltano.msc.mobilechinacreator.uitls.StatusBarUtil;
import com.meltano.msc.mobilechinacreator.uitls.WindowTitleUtil;

/**
 * 群共享
 */
public class GroupShareActivity extends BaseMSCActivity {

	private TextView title;
	private TabHost mTabHost;
	private TabManager tabManager;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_group_share);
		StatusBarUtil.setStatuBar(this);
		mTabHost = (TabHost) findViewById(android.R.id.tabhost);
		// TabManager is given the host and the container id where it swaps fragments on tab
		// change.
		tabManager = new TabManager(this, mTabHost, android.R.id.tabcontent);
		mTabHost.setup();
		// A null divider removes the lines drawn between tab indicators.
		mTabHost.getTabWidget().setDividerDrawable(null);
		initview();
	}

	private void initview() {
		View tab1 = LayoutInflater.from(this).inflate(
				R.layout.fragment_workapp_weight, null);
		TextView text_tv1 = (TextView) tab1.findViewById(R.id.app_text_work);
		text_tv1.setText("最近");
		
		View tab2 = LayoutInflater.from(this).inflate(
				R.layout.fragment_workapp_weight, null);
		// text_tv1 is reused for each new indicator view; each label goes only to the view just
		// inflated.
		text_tv1 = (TextView) tab2.findViewById(R.id.app_text_work);
		text_tv1.setText("文档");
		
		View tab3 = LayoutInflater.from(this).inflate(
				R.layout.fragment_workapp_weight, null);
		text_tv1 = (TextView) tab3.findViewById(R.id.app_text_work);
		text_tv1.setText("图片");
		
		View tab4 = LayoutInflater.from(this).inflate(
				R.layout.fragment_workapp_weight, null);
		text_tv1 = (TextView) tab4.findViewById(R.id.app_text_work);
		text_tv1.setText("任务");
		
		// Tab tags are "zero", "first", "contract" and "third"; TabManager gets only the fragment
		// class and null arguments, so each fragment starts without a bundle.
		tabManager.addTab(mTabHost.newTabSpec("zero").setIndicator(tab1),
				new LatestFragment().getClass(), null);
		tabManager.addTab(mTabHost.newTabSpec("first").setIndicator(tab2),
				new DocumentFragment().getClass(), null);
		tabManager.addTab(
				mTabHost.newTabSpec("contract").setIndicator(tab3),
				new PictureFragment().getClass(), null);
		tabManager.addTab(
				mTabHost.newTabSpec("third").setIndicator(tab4),
				new GroupShareTaskFragment().getClass(), null);
		title = (TextView) findViewById(R.id.common_title_view);
		title.setText("群共享");
		View layout = WindowTitleUtil.getLeftBackLayout(this);
		layout.setOnClickListener(new android.view.View.OnClickListener() {
			@Override
			public void onClick(View view) {
				finish();
			}
		});
	}
}
