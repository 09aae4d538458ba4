/*
 * Shows a tabbed screen with four labelled tabs, each hosting a different fragment class. A
 * TabManagerForWork is built on the layout's TabHost, and for each tab a label view is inflated
 * from the same layout and added with its fragment class and a Bundle holding a "type" string.
 */
package com.meltano.msc.mobilechinacreator.ui.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TabHost;
import android.widget.TextView;

import com.meltano.msc.mobilechinacreator.R;
import com.meltano.msc.mobilechinacreator.ui.adapter.TabManagerForWork;
import com.meltano.msc.mobilechinacreator.ui.base.BaseMSCFragment;

/**
 * 工作消息 -> 工作流
 * 
 */
public class TaskList extends BaseMSCFragment {

	/**
	 * Tab host inside fragment_tasklist; TabManagerForWork swaps tab content into the
	 * tasklistcontent container.
	 */
	private TabHost tabHost;
	private TabManagerForWork tabManager;
	private Bundle bundle;

	@Override
	protected Object onCreateTaskLoadData(final Object... objParams) {
		return null;
	}

	@Override
	protected Object onEndTaskAddView(Object obj) {
		return null;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View layout = inflater.inflate(R.layout.fragment_tasklist, null);
		tabHost = (TabHost) layout.findViewById(android.R.id.tabhost);
		// The manager is created before tabHost.setup(), and setup runs before any tab is added.
		tabManager = new TabManagerForWork(this, tabHost, R.id.tasklistcontent);
		tabHost.setup();
		View view = LayoutInflater.from(getActivity()).inflate(R.layout.fragment_workapp_weight, null);
		TextView tv = (TextView) view.findViewById(R.id.app_text_work);
		tv.setText("我参与的");
		View view2 = LayoutInflater.from(getActivity()).inflate(R.layout.fragment_workapp_weight, null);
		TextView tv2 = (TextView) view2.findViewById(R.id.app_text_work);
		tv2.setText("我发起的");
		View view3 = LayoutInflater.from(getActivity()).inflate(R.layout.fragment_workapp_weight, null);
		TextView tv3 = (TextView) view3.findViewById(R.id.app_text_work);
		tv3.setText("进行中");
		View view4 = LayoutInflater.from(getActivity()).inflate(R.layout.fragment_workapp_weight, null);
		TextView tv4 = (TextView) view4.findViewById(R.id.app_text_work);
		tv4.setText("已完成");
		// A fresh Bundle is made for each tab, so the tabs do not share or overwrite each other's
		// arguments.
		bundle = new Bundle();
		bundle.putString("type", "0");
		tabManager.addTab(tabHost.newTabSpec("zero").setIndicator(view), new DocumentFragment().getClass(), bundle);
		bundle = new Bundle();
		bundle.putString("type", "1");
		// This tab is added with null arguments, so the Bundle built just above is not passed on.
		tabManager.addTab(tabHost.newTabSpec("first").setIndicator(view2), new PictureFragment().getClass(), null);
		bundle = new Bundle();
		bundle.putString("type", "2");
		tabManager.addTab(tabHost.newTabSpec("second").setIndicator(view3), new GroupShareTaskFragment().getClass(), bundle);
		bundle = new Bundle();
		bundle.putString("type", "3");
		tabManager.addTab(tabHost.newTabSpec("third").setIndicator(view4), new LatestFragment().getClass(), bundle);
		return layout;
	}

	@Override
	public boolean onBackPressed() {
		return false;
	}
}
