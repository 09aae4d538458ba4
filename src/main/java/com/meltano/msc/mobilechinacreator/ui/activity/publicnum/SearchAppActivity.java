/*
 * Runs a live search over public accounts. On every edit of the search box it queries
 * PublicAccountDao twice, once for subscribed accounts (status "1") and once for unsubscribed ones
 * (status "0"). Each non-empty result goes into its own list under its own heading. Each search
 * rebinds a list's item-click handler to the same list it gives that list's adapter, so a tapped
 * position indexes the rows on screen. The cancel button broadcasts the caller's type before
 * closing, while the back button only closes.
 */
package com.meltano.msc.mobilechinacreator.ui.activity.publicnum;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.meltano.msc.mobilechinacreator.R;
import com.meltano.msc.mobilechinacreator.ui.activity.message.MessageDetailViewActivity;
import com.meltano.msc.mobilechinacreator.ui.activity.webview.WebActivity;
import com.meltano.msc.mobilechinacreator.ui.adapter.AppListViewAdapter;
import com.meltano.msc.mobilechinacreator.ui.base.BaseMSCActivity;
import com.meltano.msc.mobilechinacreator.ui.listener.OnClickAvoidForceListener;
import com.meltano.msc.mobilechinacreator.ui.views.ListViewForScroll;
import com.meltano.msc.mobilechinacreator.uitls.AppUtil;
import com.meltano.msc.mobilechinacreator.uitls.StatusBarUtil;
import com.meltano.msc.mobilechinacreator.uitls.StringUtil;
import com.meltano.msc.mobilechinacreator.uitls.WindowTitleUtil;
import com.meltano.msc.mobilechinacreator.uitls.ormLite.PublicAccount;
import com.meltano.msc.mobilechinacreator.uitls.ormLite.PublicAccountDao;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

public class SearchAppActivity extends BaseMSCActivity {
	private ListViewForScroll app_list;
	private ListViewForScroll app_list2;
	private TextView tv;
	private TextView tv2;
	private EditText searchedit;
	private ImageView clearImg;
	private View appSeacherBac;
	private View app_seacher_secbac;
	/**
	 * Empty list that both adapters start on; searches never fill it, they give each adapter a new
	 * list through setDatalist.
	 */
	private List<PublicAccount> datalist = new ArrayList<PublicAccount>();
	private AppListViewAdapter adapter_down;
	private AppListViewAdapter adapter_down2;
	protected View convertView = null;
	private String type = "";
	private View returnButton;
	private TextView topTitleTextView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_searchapp);
		StatusBarUtil.setStatuBar(this);
		// Both adapters start on the same list but diverge after the first search that finds
		// results, since each then receives its own list.
		adapter_down = new AppListViewAdapter(datalist, SearchAppActivity.this, getImageFetcherInstance(getApplicationContext()));
		adapter_down2 = new AppListViewAdapter(datalist, SearchAppActivity.this, getImageFetcherInstance(getApplicationContext()));
		findViewById(R.id.common_top_left_layout).setVisibility(View.VISIBLE);
		returnButton =  WindowTitleUtil.getLeftBackLayout(this);
		topTitleTextView = (TextView) findViewById(R.id.common_title_view);
		topTitleTextView.setText("应用搜索");
		appSeacherBac = findViewById(R.id.app_seacher_bac);
		app_seacher_secbac = findViewById(R.id.app_seacher_secbac);
		// Semi-transparent dark backdrop used while the box is blank; the text watcher switches it
		// to the title blue for non-blank text and restores this colour when the text is cleared.
		appSeacherBac.setBackgroundColor(Color.parseColor("#86222222"));
		findViewById(R.id.app_seacher_cancel).setOnClickListener(onClickAvoidForceListener);
		app_list = (ListViewForScroll) findViewById(R.id.app_sub_arrange);
		app_list.setAdapter(adapter_down);
		app_list2 = (ListViewForScroll) findViewById(R.id.app_unsub_arrange);
		app_list2.setAdapter(adapter_down2);
		// Result code 999 is set before any close path, so the caller receives it whether the
		// screen ends by cancel, back or the system.
		setResult(999);
		returnButton.setOnClickListener(onClickAvoidForceListener);
		clearImg = (ImageView)findViewById(R.id.app_edit_clear);
		searchedit = (EditText) findViewById(R.id.app_search);
		searchedit.addTextChangedListener(textwacther);
		clearImg.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// Setting the text to empty fires onTextChanged, which hides this clear icon again
				// and restores the dark backdrop.
				searchedit.setText("");
			};
		});
	}

	/**
	 * Cancel and back both close the screen, but only cancel sends CHANGE_APP_TAG_BROADCAST, so
	 * receivers hear nothing on the back path.
	 */
	private OnClickAvoidForceListener onClickAvoidForceListener = new OnClickAvoidForceListener() {

		@Override
		public void onClickAvoidForce(View view) {
			switch (view.getId()) {
			case R.id.app_seacher_cancel:
				Intent intent=new Intent("CHANGE_APP_TAG_BROADCAST");
				intent.putExtra("type", getIntent().getStringExtra("type"));
				getApplicationContext().sendBroadcast(intent);
				SearchAppActivity.this.finish();
				overridePendingTransition(R.anim.my_alpha_fade, R.anim.my_alpha_action);
				break;
			default:
				// Back is matched by object identity against the view WindowTitleUtil returned,
				// not by id; any other view reaching this branch is ignored.
				if (view == returnButton) {
					SearchAppActivity.this.finish();
				}
				break;
			}
		}
	};

	private TextWatcher textwacther=new TextWatcher() {
		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count) {
			// Blank or whitespace-only text leaves the key empty; non-blank text is used
			// untrimmed, so "ab " is searched with its trailing space.
			String searcherKey = "";
			if(null!=searchedit.getText()&&0!=searchedit.getText().toString().trim().length()){
				searcherKey = searchedit.getText().toString();
				clearImg.setVisibility(View.VISIBLE);
				appSeacherBac.setBackgroundColor(getResources().getColor(R.color.common_title_blue));
				app_seacher_secbac.setBackgroundColor(getResources().getColor(R.color.white));
			}else{
				clearImg.setVisibility(View.GONE);
				appSeacherBac.setBackgroundColor(Color.parseColor("#86222222"));
				app_seacher_secbac.setBackgroundColor(getResources().getColor(R.color.transparent));
			}
			// Marks the shared AppUtil.appMap as being in search mode; this is written on every
			// keystroke, before the queries run.
			AppUtil.appMap.put("ISHOME_FLAG", "IS_SEARCH");
			// Both queries run even for an empty key; a section is shown only when its result is
			// non-empty and StringUtil.isNotEmpty accepts the key.
			List<PublicAccount> searcherlist = setAppSearchFlag(searcherKey, true);
			List<PublicAccount> searcherlist2 = setAppSearchFlag(searcherKey, false);
			tv = (TextView) findViewById(R.id.tv_searchapp);
			if (null != searcherlist && 0 != searcherlist.size()&&StringUtil.isNotEmpty(searcherKey)) {
				app_list.setVisibility(View.VISIBLE);
				tv.setVisibility(View.VISIBLE);
				// Binding the click handler to the same list that setDatalist then installs keeps
				// tapped position n pointing at row n of the shown results.
				appClickEvent(searcherlist);
				adapter_down.setDatalist(searcherlist);
				adapter_down.notifyDataSetChanged();
			}else{
				app_list.setVisibility(View.GONE);
				tv.setVisibility(View.GONE);
			}
			
			tv2 = (TextView) findViewById(R.id.tv_searchapp2);
			if (null != searcherlist2 && 0 != searcherlist2.size()&&StringUtil.isNotEmpty(searcherKey)) {
				app_list2.setVisibility(View.VISIBLE);
				tv2.setVisibility(View.VISIBLE);
				appClick2Event(searcherlist2);
				adapter_down2.setDatalist(searcherlist2);
				adapter_down2.notifyDataSetChanged();
			}else{
				app_list2.setVisibility(View.GONE);
				tv2.setVisibility(View.GONE);
			}
		}

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count, int after) {
		}

		@Override
		public void afterTextChanged(Editable s) {
		}
	};

	private void appClickEvent(final List<PublicAccount> searcherlist) {
		app_list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// A subscribed result with a non-blank indexUrl opens that URL in WebActivity;
				// otherwise its appId is passed as both record ids to open a p2p message thread.
				PublicAccount account = searcherlist.get(position);
				if(!StringUtil.isBlank(account.indexUrl)){
					Intent intent=new Intent(SearchAppActivity.this, WebActivity.class);
					intent.putExtra("url", account.indexUrl);
					intent.putExtra("senderId", "PUB_5");
					startActivity(intent);
				}else{
					Intent intent = new Intent();
					intent.putExtra("sessionType", "p2p");
					intent.putExtra("messtype", "3");
					intent.putExtra("record_DB_ID",account.appId);
					intent.putExtra("recordID", account.appId);
					intent.setClass(getApplicationContext(), MessageDetailViewActivity.class);
					intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					startActivity(intent);
				}
			}
		});
	}
	private void appClick2Event(final List<PublicAccount> searcherlist2){
		app_list2.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				PublicAccount account = searcherlist2.get(position);
				Intent intent = new Intent();
				intent.putExtra("public_id", account.appId);
				intent.setClass(getApplicationContext(), PublicNumInfoActivity.class);
				intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				startActivity(intent);
			}
		});
	}

	/**
	 * Passes isEquals through to the DAO, then keeps status "1" accounts flagged as mine when it
	 * is true, or status "0" accounts flagged as not mine when it is false. The flag is set on the
	 * returned objects themselves. A SQLException is printed and yields an empty list, so the
	 * caller hides that section; the return value is never null.
	 */
	private List<PublicAccount> setAppSearchFlag(String searcherKey,Boolean isEquals){
		List<PublicAccount> mlist = new ArrayList<PublicAccount>();
		try {
			List<PublicAccount> accounts = PublicAccountDao.searcherNodePublicAccount(searcherKey, isEquals);
			if(null!=accounts && accounts.size()>0){
				for (PublicAccount node : accounts) {
					if(isEquals){
						if(node.getSubscribeStatus().equals("1")){
							node.setMyItem(true);
							mlist.add(node);
						}
					}else{
						if(node.getSubscribeStatus().equals("0")){
							node.setMyItem(false);
							mlist.add(node);
						}
					}
				}
			}
		} catch (SQLException e) {
			e.printStackTrace();
		}
		return mlist;
	}
}
