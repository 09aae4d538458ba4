/*
 * Builds the app market screen: a header holding a horizontal list of recommended accounts and a
 * search box sits above a list of app categories. Both lists are filled from local database
 * queries. Tapping the search box or the title's right button opens SearchAppActivity. initView
 * must run before initData, because initData fills views that initView finds.
 */
package com.meltano.msc.mobilechinacreator.ui.activity.publicnum;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.meltano.msc.mobilechinacreator.R;
import com.meltano.msc.mobilechinacreator.ui.adapter.AppSortAdapter;
import com.meltano.msc.mobilechinacreator.ui.adapter.RecommendHorizontalstAdapter;
import com.meltano.msc.mobilechinacreator.ui.base.BaseMSCActivity;
import com.meltano.msc.mobilechinacreator.ui.base.HorizontalListView;
import com.meltano.msc.mobilechinacreator.ui.listener.OnClickAvoidForceListener;
import com.meltano.msc.mobilechinacreator.uitls.MySpecialListview;
import com.meltano.msc.mobilechinacreator.uitls.StatusBarUtil;
import com.meltano.msc.mobilechinacreator.uitls.WindowTitleUtil;
import com.meltano.msc.mobilechinacreator.uitls.ormLite.DictDataAccount;
import com.meltano.msc.mobilechinacreator.uitls.ormLite.DictDataAccountDao;
import com.meltano.msc.mobilechinacreator.uitls.ormLite.PublicAccount;
import com.meltano.msc.mobilechinacreator.uitls.ormLite.PublicAccountDao;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

public class MarketplaceActivity extends BaseMSCActivity {
	// 内部横向的listview
	private HorizontalListView horizontallistview;
	// 应用分类列表
	private MySpecialListview sortlist;
	// sortlistview的headerview
	private View headview;
	// 横向的listview适配器
	private RecommendHorizontalstAdapter adapter;
	// 分类列表的适配器
	private AppSortAdapter type_adapter;
	// 搜索输入框
	private EditText seacherEdit;
	// 顶部返回按钮
	private View backBtn;
	private View lin_searchButton;

	private List<PublicAccount> datalist = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_market);
		StatusBarUtil.setStatuBar(this);
		initView();
		initData();
	}

	private void initData() {
		// Starts as an empty list, so the category adapter still gets a list if the category query
		// throws. If that happens, datalist stays null.
		List<DictDataAccount> arrlist = new ArrayList<DictDataAccount>();
		try {
			// Reads the dictionary entries for type "6", which fill the category list.
			arrlist = DictDataAccountDao.queryDictDataAccount("6");
			datalist =  PublicAccountDao.getRecomendPublicAccount();
		} catch (SQLException e) {
			e.printStackTrace();
		}
		adapter = new RecommendHorizontalstAdapter(datalist,
				MarketplaceActivity.this,getImageFetcherInstance(this));
		horizontallistview.setAdapter(adapter);
		type_adapter = new AppSortAdapter(arrlist,
				MarketplaceActivity.this,getImageFetcherInstance(this));
		// The header view is added to the category list before its adapter is set.
		sortlist.addHeaderView(headview);
		sortlist.setAdapter(type_adapter);
	}

	private void initView() {
		backBtn = WindowTitleUtil.getLeftBackLayout(this);
		sortlist = (MySpecialListview) findViewById(R.id.sort_app_listview);
		// Inflated without a parent, so its children are looked up on headview and not through the
		// activity.
		headview = View.inflate(this, R.layout.headview_market_app, null);
		horizontallistview = (HorizontalListView) headview
				.findViewById(R.id.recommend_public_account);
		seacherEdit = (EditText) headview.findViewById(R.id.comm_search_edit);
		seacherEdit.setOnClickListener(onClickAvoidForceListener);
		TextView center = (TextView) findViewById(R.id.common_title_view);
		center.setText("应用市场");
		lin_searchButton = findViewById(R.id.lin_common_right_function);
		lin_searchButton.setVisibility(View.VISIBLE);
		lin_searchButton.setOnClickListener(onClickAvoidForceListener);
		backBtn.setOnClickListener(onClickAvoidForceListener);
	}

	/**
	 * One listener serves the back button, the right search button and the search box. A tap on
	 * the box opens the search page instead of editing text in place.
	 */
	private OnClickAvoidForceListener onClickAvoidForceListener = new OnClickAvoidForceListener() {

		@Override
		public void onClickAvoidForce(View v) {
			switch (v.getId()) {
			case R.id.common_top_left_layout:
				MarketplaceActivity.this.finish();
				break;
			case R.id.lin_common_right_function:
				// 打开应用搜索页面
				Intent retIntent = new Intent();
				retIntent.setClass(MarketplaceActivity.this, SearchAppActivity.class);
				startActivity(retIntent);
				break;
			case R.id.comm_search_edit:
				// 打开应用搜索页面
				retIntent = new Intent();
				retIntent.setClass(MarketplaceActivity.this, SearchAppActivity.class);
				startActivity(retIntent);
				break;
			default:
				break;
			}
		}
	};
}
