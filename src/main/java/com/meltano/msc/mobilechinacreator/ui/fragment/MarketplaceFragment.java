/*
 * Shows the app marketplace screen: a list of app categories from the dictionary table, under a
 * header holding a search box and a horizontal strip of recommended accounts. Data is queried
 * synchronously in initData during onCreateView rather than in the load task, and initView must
 * run first because initData fills the views it looks up. Tapping the search box slides the
 * content up by the title bar's height and, once the slide ends, opens the search screen; onResume
 * slides it back using the stored offset y. The right-hand title button opens the user's own
 * accounts list.
 */
package com.meltano.msc.mobilechinacreator.ui.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.TextView;

import com.meltano.msc.mobilechinacreator.R;
import com.meltano.msc.mobilechinacreator.ui.activity.publicnum.MyPublicNumActivity;
import com.meltano.msc.mobilechinacreator.ui.activity.publicnum.SearchAppActivity;
import com.meltano.msc.mobilechinacreator.ui.adapter.AppSortAdapter;
import com.meltano.msc.mobilechinacreator.ui.adapter.RecommendHorizontalstAdapter;
import com.meltano.msc.mobilechinacreator.ui.base.BaseMSCFragment;
import com.meltano.msc.mobilechinacreator.ui.base.HorizontalListView;
import com.meltano.msc.mobilechinacreator.ui.listener.OnClickAvoidForceListener;
import com.meltano.msc.mobilechinacreator.uitls.MySpecialListview;
import com.meltano.msc.mobilechinacreator.uitls.ormLite.DictDataAccount;
import com.meltano.msc.mobilechinacreator.uitls.ormLite.DictDataAccountDao;
import com.meltano.msc.mobilechinacreator.uitls.ormLite.PublicAccount;
import com.meltano.msc.mobilechinacreator.uitls.ormLite.PublicAccountDao;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

/**
 * @Description: 应用市场
 */
public class MarketplaceFragment extends BaseMSCFragment {

	private MySpecialListview sortlist;
	private HorizontalListView horizontallistview;
	private AppSortAdapter type_adapter;
	private RecommendHorizontalstAdapter adapter;
	private List<DictDataAccount> appTypes;
	private List<PublicAccount> datalist = null;

	private View searchFragmentLayout; // 搜索fragment
	private View lin_searchButton;
	private View backBtn;
	private View seacherView;
	private View headview;
	private View seacherTitle;
	/**
	 * Pixel distance the content is currently shifted up; set on a search tap and cleared in
	 * recoverTitle, so recoverTitle moves nothing when no shift is pending.
	 */
	private int y = 0;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		convertView = inflater
				.inflate(R.layout.activity_market, container, false);

		initView();
		initData();
		return convertView;
	}

	@Override
	protected Object onCreateTaskLoadData(Object... params) {

		// Returns nothing; all data for this screen is loaded in initData.
		return null;
	}

	/**
	 * 初始化数据
	 */
	private void initData() {
		appTypes = new ArrayList<DictDataAccount>();
		try {
			// If the first query fails, appTypes stays the empty list created above and datalist
			// stays null, since the second query is skipped.
			appTypes = (DictDataAccountDao.queryDictDataAccount("6")); // 应用类型
			datalist = PublicAccountDao.getRecomendPublicAccount();// 推荐应用
		} catch (SQLException e1) {
			e1.printStackTrace();
		}
		adapter = new RecommendHorizontalstAdapter(datalist, getActivity(),
				getImageFetcherInstance(getActivity()));
		horizontallistview.setAdapter(adapter);

		type_adapter = new AppSortAdapter(appTypes, getActivity(),
				getImageFetcherInstance(getActivity()));

		// headview is created in initView, so this line depends on initView having run first.
		sortlist.addHeaderView(headview);
		sortlist.setAdapter(type_adapter);

	}

	/**
	 * 初始化控件
	 */
	private void initView() {
		sortlist = (MySpecialListview) convertView
				.findViewById(R.id.sort_app_listview);

		headview = View.inflate(getActivity(), R.layout.headview_market_app,
				null);
		horizontallistview = (HorizontalListView) headview
				.findViewById(R.id.recommend_public_account);
		// seacherView lives in the list header, while seacherTitle and searchFragmentLayout come
		// from the main layout; the search tap measures the title and moves the layout.
		seacherView = headview.findViewById(R.id.contact_seacher_layout);
		seacherView.setOnClickListener(onClickAvoidForceListener);
		seacherTitle = convertView
				.findViewById(R.id.contact_seacher_windowtitle);
		searchFragmentLayout = convertView.findViewById(R.id.fragment_market);

		((TextView) (convertView.findViewById(R.id.common_title_view)))
				.setText("应用市场");
		View right = convertView.findViewById(R.id.lin_common_right_function);
		right.setVisibility(View.VISIBLE);
		((TextView) (convertView
				.findViewById(R.id.tv_common_right_function_btn))).setText("我的");
		right.setOnClickListener(onClickAvoidForceListener);

	}

	@Override
	public void onResume() {
		super.onResume();
		recoverTitle();
	}

	/**
	 * 恢复标题的位置
	 */
	public void recoverTitle() {
		// Slides from the stored offset back to zero, e.g. with y = 120 it moves from -120px to 0
		// over 200 ms; y is then cleared so a later resume does not move it again.
		TranslateAnimation animation = new TranslateAnimation(0, 0, -y, 0);
		animation.setDuration(200);
		animation.setFillAfter(true);// 动画终止时停留在最后一帧~不然会回到没有执行前的状态
		searchFragmentLayout.startAnimation(animation);// 开始动画
		y = 0;
	}

	/**
	 * 防止多次点击的监听器
	 */
	private OnClickAvoidForceListener onClickAvoidForceListener = new OnClickAvoidForceListener() {
		@Override
		public void onClickAvoidForce(View v) {
			switch (v.getId()) {
			case R.id.contact_seacher_layout: // 搜索

				// getBottom gives the title's bottom edge within its parent, used as the distance
				// to slide the content up.
				y = seacherTitle.getBottom();
				TranslateAnimation animation = new TranslateAnimation(0, 0, 0,
						-y);
				animation.setDuration(200);
				animation.setFillAfter(true);// 动画终止时停留在最后一帧~不然会回到没有执行前的状态
				animation.setAnimationListener(new Animation.AnimationListener() {

					@Override
					public void onAnimationStart(Animation arg0) {
					}

					@Override
					public void onAnimationRepeat(Animation arg0) {
					}

					@Override
					public void onAnimationEnd(Animation arg0) {
						// The search screen is launched only after the slide finishes, so the
						// screen change starts from the shifted layout, with the custom enter and
						// exit animations applied.
						Intent intent = new Intent();
						intent.setClass(getActivity(),
								SearchAppActivity.class);
						startActivityForResult(intent, 1000);
						getActivity().overridePendingTransition(
								R.anim.seacher_in, R.anim.seacher_out);
					}
				});
				searchFragmentLayout.startAnimation(animation);// 开始动画
				break;

			case R.id.lin_common_right_function:
				Intent intent = new Intent();
				intent.setClass(getActivity(), MyPublicNumActivity.class);
				startActivity(intent);
				break;
			}

		}
	};

	@Override
	public boolean onBackPressed() {
		return false;
	}

	@Override
	protected Object onEndTaskAddView(Object result) {
		if (this.getView() != null) {
		}
		return null;
	}

}
