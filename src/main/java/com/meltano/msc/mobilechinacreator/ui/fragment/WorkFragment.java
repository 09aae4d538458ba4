/*
 * Shows the app-market screen, building its real view late. onCreateView returns an empty
 * FrameLayout. When the base class's load step ends, onEndTaskAddView inflates fragment_main_work
 * into it, sets the title and search button, and adds three tabs through TabManagerForWork. The
 * click listener opens SearchAppActivity with the "type" of the last Bundle built. refreshList
 * finds the two InWorkFragment tabs by their tags and asks each to refresh.
 */
package com.meltano.msc.mobilechinacreator.ui.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TabHost;
import android.widget.TextView;

import com.meltano.msc.mobilechinacreator.R;
import com.meltano.msc.mobilechinacreator.ui.activity.publicnum.SearchAppActivity;
import com.meltano.msc.mobilechinacreator.ui.adapter.AppListViewAdapter;
import com.meltano.msc.mobilechinacreator.ui.adapter.PopWindowPlusAdapter;
import com.meltano.msc.mobilechinacreator.ui.adapter.TabManagerForWork;
import com.meltano.msc.mobilechinacreator.ui.base.BaseMSCFragment;
import com.meltano.msc.mobilechinacreator.ui.listener.OnClickAvoidForceListener;

/**
 * 工作
 * 
 */
public class WorkFragment extends BaseMSCFragment {
	private PopWindowPlusAdapter adapter;
	private AppListViewAdapter adapter_down;
	private PopupWindow popupWindow;
	private EditText searchedit;
	private ListView listview;
	private ImageView searchButton;
	private View lin_searchButton;
	/**
	 * Tab tags. IS and SUNSCRIBEAPP hold the same string, so a lookup with IS finds the "我的" tab.
	 */
	private static final String UNSUNSCRIBEAPP = "UNSUNSCRIBEAPP";
	private static final String ISRECOMMEND = "ISRECOMMEND";
	private static final String IS = "SUNSCRIBEAPP";
	private static final String SUNSCRIBEAPP = "SUNSCRIBEAPP";
	private String[] tabNames;
	private TabHost tabHost;
	private TabManagerForWork tabManager;
	private Bundle bundle;

	@Override
	protected Object onCreateTaskLoadData(final Object... objParams) {
		return null;
	}
	
	/**
	 * Only the search button's id is handled. It passes bundle's "type", which after
	 * onEndTaskAddView is "0", the value of the last Bundle built.
	 */
	private OnClickAvoidForceListener onClickAvoidForceListener = new OnClickAvoidForceListener() { 

		@Override
		public void onClickAvoidForce(View v) {
			switch (v.getId()) {
			case R.id.lin_common_right_function:
				Intent intent = new Intent();
				intent.putExtra("type", bundle.getString("type"));
				intent.setClass(getActivity(), SearchAppActivity.class);
				startActivity(intent);
				break;

			default:
				break;
		}
	  }
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		
		// Placeholder container; onEndTaskAddView later replaces its children with the real
		// layout.
		return new android.widget.FrameLayout(getActivity());
	}

	@Override
	protected Object onEndTaskAddView(Object obj) {
		// If the view is already gone when loading ends, nothing is built.
		if (getView() == null) {
			return null;
		}
		convertView = inflater.inflate(R.layout.fragment_main_work, null);
		ViewGroup groupView = (ViewGroup) getView();
		// Removes the placeholder's contents so the inflated layout is the only child.
		groupView.removeAllViews();
		groupView.addView(convertView);
		convertView.findViewById(R.id.common_top_left_layout).setVisibility(View.GONE);
		TextView titleView = (TextView)convertView.findViewById(R.id.common_title_view);
		titleView.setText("应用市场");
		lin_searchButton = convertView.findViewById(R.id.lin_common_right_function);
		searchButton = (ImageView) convertView.findViewById(R.id.iv_add);
		
		lin_searchButton.setVisibility(View.VISIBLE);
		lin_searchButton.setOnClickListener(onClickAvoidForceListener);
		searchButton.setImageResource(R.drawable.search);
		searchButton.setVisibility(View.VISIBLE);
		
		tabHost = (TabHost) convertView.findViewById(android.R.id.tabhost);
		// The manager is created before tabHost.setup(), and setup runs before any tab is added.
		tabManager = new TabManagerForWork(this, tabHost, R.id.work_main_content);
		tabHost.setup();
		tabHost.getTabWidget().setDividerDrawable(null);
		View view = LayoutInflater.from(getActivity()).inflate(R.layout.fragment_workapp_weight, null);
		TextView tv = (TextView) view.findViewById(R.id.app_text_work);
		tv.setText("我的");
		View view2 = LayoutInflater.from(getActivity()).inflate(R.layout.fragment_workapp_weight, null);
		TextView tv2 = (TextView) view2.findViewById(R.id.app_text_work);
		tv2.setText("分类");
		View view3 = LayoutInflater.from(getActivity()).inflate(R.layout.fragment_workapp_weight, null);
		TextView tv3 = (TextView) view3.findViewById(R.id.app_text_work);
		tv3.setText("精品");
		bundle = new Bundle();
		bundle.putString("type", "2");
		// Tabs are added in the order "我的", "精品", "分类". The view3 label goes to the second tab and
		// view2 to the third.
		tabManager.addTab(tabHost.newTabSpec(SUNSCRIBEAPP).setIndicator(view), new InWorkFragment().getClass(), bundle);
		bundle = new Bundle();
		bundle.putString("type", "0");
		tabManager.addTab(tabHost.newTabSpec("ISRECOMMEND").setIndicator(view3), new InWorkFragment().getClass(), bundle);
		// AppSortFragment gets no arguments.
		tabManager.addTab(tabHost.newTabSpec("UNSUNSCRIBEAPP").setIndicator(view2), new AppSortFragment().getClass(), null);
		return null;
	}

	
	/**
	 * Either tab may not have been created yet, so each lookup is null-checked. A fragment found
	 * under either tag is assumed to be an InWorkFragment.
	 */
	public void refreshList(){
		InWorkFragment isRecommend = (InWorkFragment) getChildFragmentManager().findFragmentByTag(ISRECOMMEND);
		if(isRecommend!=null)isRecommend.refreshListView();
		InWorkFragment isSubscribe = (InWorkFragment) getChildFragmentManager().findFragmentByTag(IS);
		if(isSubscribe!=null)isSubscribe.refreshListView();
	}

	@Override
	public boolean onBackPressed() {
		return false;
	}
}
