/*
 * Shows a list of public accounts whose content depends on the "type" fragment argument. "0" loads
 * recommended accounts and adds a swipeable banner header, and "2" loads subscribed accounts
 * flagged as the user's own. onCreateTaskLoadData reads the argument and fills datalist, and
 * initViews then builds the list from type and datalist, so both must already be set when
 * onCreateView runs; with type still "" no banner is built and the adapter gets null. Banner taps
 * and list taps are routed the same way, by subscription status and indexUrl. refreshListView
 * re-runs the query for the same type and hands the new list to the existing adapter.
 */
package com.meltano.msc.mobilechinacreator.ui.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.meltano.msc.mobilechinacreator.R;
import com.meltano.msc.mobilechinacreator.ui.activity.main.MainActivity;
import com.meltano.msc.mobilechinacreator.ui.activity.message.MessageDetailViewActivity;
import com.meltano.msc.mobilechinacreator.ui.activity.publicnum.PublicNumInfoActivity;
import com.meltano.msc.mobilechinacreator.ui.activity.webview.WebActivity;
import com.meltano.msc.mobilechinacreator.ui.adapter.AppListViewAdapter;
import com.meltano.msc.mobilechinacreator.ui.adapter.MainPagerAdapter;
import com.meltano.msc.mobilechinacreator.ui.base.BaseMSCFragment;
import com.meltano.msc.mobilechinacreator.ui.views.viewpage.MyViewPager;
import com.meltano.msc.mobilechinacreator.uitls.StringUtil;
import com.meltano.msc.mobilechinacreator.uitls.ormLite.PublicAccount;
import com.meltano.msc.mobilechinacreator.uitls.ormLite.PublicAccountDao;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

public class InWorkFragment extends BaseMSCFragment {

	/**
	 * Every banner account returned by the DAO, including those without a picture; bannerApps
	 * keeps only those with a bannerPic, in the same order as the pager pages.
	 */
	private List<PublicAccount> accountList = null;
	List<PublicAccount> bannerApps = null;
	private AppListViewAdapter adapter_down;
	private ListView app_list;
	private List<PublicAccount> datalist = null;
	private String type = ""; // 0:推荐号,2:我的应用

	private ArrayList<View> pagerContents = new ArrayList<View>();

	private MainPagerAdapter pagerAdapter;

	LinearLayout bottomIndex;

	private MyViewPager viewPager;

	@Override
	protected Object onCreateTaskLoadData(Object... params) {
		// type is read here and reused by initViews and refreshListView; a value other than "0" or
		// "2" leaves datalist null.
		type = getArguments().getString("type");
		try {
			if (type.equals("0")) { // recommend
				datalist = PublicAccountDao.getRecomendPublicAccount();
			} else if (type.equals("2")) { // myservice 我的应用
				datalist = PublicAccountDao.getSubscribePublicAccount(true);
				for (PublicAccount p : datalist) {
					// 表明此app出现在我的应用或者工作区
					p.isMyItem = true;
				}
			}
		} catch (SQLException e1) {
			// On a database error datalist keeps its previous value and the error is only printed.
			e1.printStackTrace();
		}
		return null;
	}

	@Override
	protected Object onEndTaskAddView(Object result) {
		if (this.getView() != null) {

		}
		return null;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		convertView = inflater.inflate(R.layout.fragment_common_app, null);
		initViews();
		return convertView;
	}

	private void initViews() {
		app_list = (ListView) convertView.findViewById(R.id.app_list);
		if (type.equals("0")) {
			// 添加banner
			View view = inflater.inflate(R.layout.layout_app_banner, null);

			viewPager = (MyViewPager) view.findViewById(R.id.splash_banner);
			bottomIndex = (LinearLayout) view.findViewById(R.id.app_bottomIndex);

			// bannerApps and pagerContents are filled together, so page n shows the picture of
			// bannerApps.get(n); pagerContents is a field, so it is cleared to avoid duplicate
			// pages when the view is rebuilt.
			bannerApps = new ArrayList<PublicAccount>();
			pagerContents.clear();

			try {
				accountList = PublicAccountDao.getAllBannerPublic();
				for (PublicAccount p : accountList) {
					if (StringUtil.isNotEmpty(p.bannerPic)) {
						bannerApps.add(p);

						ImageView ivBanner = new ImageView(getActivity());

						ivBanner.setOnClickListener(new View.OnClickListener(){

							@Override
							public void onClick(View v) {
								// The current pager position is used directly as the index into
								// bannerApps, e.g. the third page maps to bannerApps.get(2).
								int currentItem = viewPager.getCurrentItem();
								PublicAccount currentAccount = bannerApps.get(currentItem);
								// Subscribed accounts ("1") open their web page when indexUrl is
								// set, otherwise a p2p chat keyed by appId; any other status opens
								// the account's info page.
								if(currentAccount.subscribeStatus.equals("1"))
								{
									if (!StringUtil.isBlank(currentAccount.indexUrl)) {

										Intent intentWeb = new Intent(
												getActivity(),
												WebActivity.class);
										intentWeb.putExtra("url",
												currentAccount.indexUrl);
										intentWeb.putExtra("senderId",
												"PUB_5");
										startActivity(intentWeb);

									} else {
										Intent intensMessage = new Intent();
										intensMessage.putExtra("sessionType",
												"p2p");
										intensMessage
												.putExtra("messtype", "3");
										intensMessage.putExtra(
												"record_DB_ID",
										currentAccount.appId);
										intensMessage.putExtra("recordID",
												currentAccount.appId);
										intensMessage.setClass(getActivity(),
												MessageDetailViewActivity.class);
										startActivity(intensMessage);
									}
								}
								else {
									Intent intent = new Intent();
									intent.putExtra("public_id",
											currentAccount.appId);
									intent.setClass(
											getActivity(),
											PublicNumInfoActivity.class);
									startActivity(intent);
								}

							}

						});

						getImageFetcherInstance(getActivity()).loadImage(
								getActivity(), p.bannerPic, ivBanner);

						pagerContents.add(ivBanner);
					}

				}

			} catch (SQLException e1) {
				e1.printStackTrace();
			}

		   // The adapter receives the page views, the banner count and the indicator layout, and
		   // is registered both as page-change listener and as page source.
		   pagerAdapter = new MainPagerAdapter(
					getActivity(), pagerContents,bannerApps.size(), viewPager,bottomIndex);

			pagerAdapter.setTypeFlag(0);
			viewPager.setOnPageChangeListener(pagerAdapter);
			viewPager.setAdapter(pagerAdapter);

			pagerAdapter.notifyDataSetChanged();

			// Added as a non-selectable header, so taps on the banner go to the ImageView
			// listeners rather than onItemClick, and list positions start after it.
			app_list.addHeaderView(view, null, false);
		}
		adapter_down = new AppListViewAdapter(datalist,
				((MainActivity) getActivity()),
				getImageFetcherInstance(getActivity()));
		app_list.setAdapter(adapter_down);
		app_list.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// getItemAtPosition goes through the header-wrapped adapter, so position already
				// accounts for the banner header.
				PublicAccount app = (PublicAccount) parent
						.getItemAtPosition(position);

				// Same routing as the banner click: web page, p2p chat, or info page.
				if (app.subscribeStatus.equals("1"))
				{
					if (!StringUtil.isBlank(app.indexUrl)) {

						Intent intentWeb = new Intent(getActivity(),
								WebActivity.class);
						intentWeb.putExtra("url", app.indexUrl);
						intentWeb.putExtra("senderId", "PUB_5");
						startActivity(intentWeb);

					} else {
						Intent intensMessage = new Intent();
						intensMessage.putExtra("sessionType", "p2p");
						intensMessage.putExtra("messtype", "3");
						intensMessage.putExtra("record_DB_ID", app.appId);
						intensMessage.putExtra("recordID", app.appId);
						intensMessage.setClass(getActivity(),
								MessageDetailViewActivity.class);
						startActivity(intensMessage);
					}
				} else {
					Intent intent = new Intent();
					intent.putExtra("public_id", app.appId);
					intent.setClass(getActivity(), PublicNumInfoActivity.class);
					startActivity(intent);
				}

			}
		});
		adapter_down.notifyDataSetChanged();
	}

	public void refreshListView() {
		// 查询
		try {
			// Re-runs the same query as onCreateTaskLoadData for the current type, so the list
			// reflects subscription changes.
			if (type.equals("2")) { // myservice 我的应用
				datalist = PublicAccountDao.getSubscribePublicAccount(true);
				for (PublicAccount p : datalist)
					// 表明此app出现在我的应用或者工作区
					p.isMyItem = true;

			} else if (type.equals("0")) { // recommend
				datalist = PublicAccountDao.getRecomendPublicAccount();
			}

		} catch (SQLException e) {
			// If the query fails, datalist keeps the old list and the adapter is simply
			// re-notified with it.
			e.printStackTrace();
		}

		// 数据更新
		if (adapter_down != null) {
			adapter_down.setDatalist(datalist);
			adapter_down.notifyDataSetChanged();
		}
	}

	@Override
	public boolean onBackPressed() {
		return false;
	}
}
