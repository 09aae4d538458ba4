/*
 * Lists the public accounts that AppUtil.calculation returns for the "typeName" extra, under a
 * title taken from the "typeValue" extra. Tapping a subscribed account (status "1") opens its
 * index URL in WebActivity when one is set, or otherwise a p2p message thread keyed by its appId.
 * Any other status opens the account's PublicNumInfoActivity page.
 */
package com.meltano.msc.mobilechinacreator.ui.activity.publicnum;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.meltano.msc.mobilechinacreator.R;
import com.meltano.msc.mobilechinacreator.ui.activity.message.MessageDetailViewActivity;
import com.meltano.msc.mobilechinacreator.ui.activity.webview.WebActivity;
import com.meltano.msc.mobilechinacreator.ui.adapter.AppListViewAdapter;
import com.meltano.msc.mobilechinacreator.ui.base.BaseMSCActivity;
import com.meltano.msc.mobilechinacreator.ui.listener.OnClickAvoidForceListener;
import com.meltano.msc.mobilechinacreator.uitls.AppUtil;
import com.meltano.msc.mobilechinacreator.uitls.StatusBarUtil;
import com.meltano.msc.mobilechinacreator.uitls.StringUtil;
import com.meltano.msc.mobilechinacreator.uitls.WindowTitleUtil;
import com.meltano.msc.mobilechinacreator.uitls.ormLite.PublicAccount;

import java.util.ArrayList;
import java.util.List;

public class SortAppActivity extends BaseMSCActivity  {
	private 	ListView app_list;
	/**
	 * Replaced as a whole by initData, so the adapter and click handler must read it only after
	 * that call.
	 */
	private 	List<PublicAccount> datalist = new ArrayList<PublicAccount>();
	private 	AppListViewAdapter adapter_down;
	private 	String type = "";
	private View returnButton;
	private TextView topTitleTextView;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_arrange_app);
		StatusBarUtil.setStatuBar(this);
		findViewById(R.id.common_top_left_layout).setVisibility(View.VISIBLE);

		// Must come before the adapter is built: initData swaps datalist for a new list, and an
		// adapter created earlier would keep the empty one.
		initData();
		adapter_down = new AppListViewAdapter(datalist, SortAppActivity.this,getImageFetcherInstance(getApplicationContext()));
		app_list = (ListView) findViewById(R.id.app_arrange);
		app_list.setAdapter(adapter_down);

		returnButton =  WindowTitleUtil.getLeftBackLayout(this);
		// The title text was already set by initData from the "typeValue" extra; this only keeps
		// the reference.
		topTitleTextView = (TextView) findViewById(R.id.common_title_view);
		returnButton.setVisibility(View.VISIBLE);
		returnButton.setOnClickListener(onClickAvoidForceListener);
		app_list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// datalist is not reassigned after the adapter is built, so it is the adapter's
				// own list and the positions match the rows.
				PublicAccount account = datalist.get(position);
				if(account.subscribeStatus.equals("1")){
					if(!StringUtil.isBlank(account.indexUrl)){
						Intent intent = new Intent(getApplicationContext(), WebActivity.class);
						intent.putExtra("url", account.indexUrl);
						intent.putExtra("senderId", "PUB_5");
						startActivity(intent);
					}else{
						Intent intent = new Intent();
						intent.putExtra("sessionType", "p2p");
						intent.putExtra("messtype", "3");
						intent.putExtra("record_DB_ID", datalist.get(position).appId);
						intent.putExtra("recordID", datalist.get(position).appId);
						intent.setClass(getApplicationContext(), MessageDetailViewActivity.class);
						startActivity(intent);
					}
				}else{
					Intent intent = new Intent();
					intent.putExtra("public_id", datalist.get(position).appId);
					intent.setClass(getApplicationContext(), PublicNumInfoActivity.class);
					startActivity(intent);
				}
			}
		});
		adapter_down.notifyDataSetChanged();
	}

	private OnClickAvoidForceListener onClickAvoidForceListener = new OnClickAvoidForceListener() {
		@Override
		public void onClickAvoidForce(View view) {
			// Finishes only when the clicked view's id is common_top_left_layout; a view with any
			// other id does nothing.
			switch (view.getId()) {
			case R.id.common_top_left_layout:
			finish();
				break;
			default:
				break;
			}
		}
	};

	private void initData() {
		Intent intent = getIntent();
		// A missing extra yields null, which is passed on unchanged to AppUtil.calculation or to
		// setText.
		String sfzj = intent.getStringExtra("typeName");
		String sortKey = intent.getStringExtra("typeValue");
		datalist=AppUtil.calculation(sfzj);
		TextView sortKey2 = (TextView) findViewById(R.id.common_title_view);
		sortKey2.setText(sortKey);
	}

}
