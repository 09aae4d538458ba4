/*
 * Shows the full result list for one category of a global search and sends a tapped row to the
 * matching screen. initView reads the result list and a string from the launching Intent, sets the
 * page title from the type of the first result, and hands both to a SearchAdapter behind the
 * ListView. The item click listener then branches on the row's class. Contacts open a group chat,
 * the user's own profile, a linked-contact page or a one-to-one chat. Public accounts open a web
 * page, a chat or an info page.
 */
package com.meltano.msc.mobilechinacreator.ui.activity.search;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.meltano.msc.mobilechinacreator.R;
import com.meltano.msc.mobilechinacreator.dataengine.DE;
import com.meltano.msc.mobilechinacreator.ui.activity.contact.LevelLinkInfoActivity;
import com.meltano.msc.mobilechinacreator.ui.activity.main.MainActivity;
import com.meltano.msc.mobilechinacreator.ui.activity.message.MessageDetailViewActivity;
import com.meltano.msc.mobilechinacreator.ui.activity.publicnum.PublicNumInfoActivity;
import com.meltano.msc.mobilechinacreator.ui.activity.webview.WebActivity;
import com.meltano.msc.mobilechinacreator.ui.adapter.SearchAdapter;
import com.meltano.msc.mobilechinacreator.ui.base.BaseMSCActivity;
import com.meltano.msc.mobilechinacreator.uitls.StatusBarUtil;
import com.meltano.msc.mobilechinacreator.uitls.StringUtil;
import com.meltano.msc.mobilechinacreator.uitls.WindowTitleUtil;
import com.meltano.msc.mobilechinacreator.uitls.bitmap.BitmapUtils;
import com.meltano.msc.mobilechinacreator.uitls.ormLite.Contact;
import com.meltano.msc.mobilechinacreator.uitls.ormLite.ContactDao;
import com.meltano.msc.mobilechinacreator.uitls.ormLite.Message;
import com.meltano.msc.mobilechinacreator.uitls.ormLite.PublicAccount;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

/**
 * 全局搜索-更多
 */
public class SearchMoreDetailActivity extends BaseMSCActivity {


	private ListView listview;
	private TextView name;
	private SearchAdapter adapter;
	
	/**
	 * initView replaces this with the "data" extra, so the empty list is only its value before
	 * onCreate runs.
	 */
	private List dataList= new ArrayList();
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_search_more);
		StatusBarUtil.setStatuBar(this);
		initView();
	}

	private void initView() {
		Intent intent = getIntent();
		// The "data" extra must be a non-empty list; get(0) below runs without a size check.
		dataList = (List) intent.getSerializableExtra("data");
		String str = intent.getStringExtra("str");
		name= (TextView) findViewById(R.id.common_title_view);
		
		// Only the first element decides the title, so the whole list is titled after the type of
		// its first row.
		Object object = dataList.get(0);
		if (object instanceof Contact) {
			Contact contact=(Contact) object;
			// TYPE "O" marks a group contact here and in the click handler, where such a row opens
			// a p2g session.
			if(contact.TYPE.equals("O")){
				name.setText("更多(群组)");
			}else{
				name.setText("更多(联系人)");
			}
			
		} 
		else if (object instanceof PublicAccount) {
			name.setText("更多(应用)");
			
		} 
		else if (object instanceof Message) {
			Message message2=(Message) object;
			if(message2.isNews){
				name.setText("更多(文章、链接)");
			}else{
				name.setText("更多(聊天消息)");
			}
		}
		
		listview=(ListView) findViewById(R.id.more_detail_lv);
		adapter=new SearchAdapter(this, dataList,BitmapUtils.getInstance(getApplicationContext()));
		adapter.setString(str);
		
		listview.setAdapter(adapter);
		
		listview.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// Only Contact and PublicAccount rows react; a Message row, or any other object,
				// falls through both checks and nothing is started.
				final Object obj = parent.getItemAtPosition(position);
				if(obj instanceof Contact){
					Contact contact = (Contact) adapter.getItem(position);
					if("O".equals(contact.TYPE)){
						// 群组
						Intent intent = new Intent();
						// PK_ID is preferred as the chat's database id, and the plain ID fills in
						// when PK_ID is null; the one-to-one branch below uses the same fallback.
						String db_id = null;
						if (contact.PK_ID == null) {
							db_id = contact.ID;
						} else {
							db_id = contact.PK_ID;
						}
						intent.putExtra("record_DB_ID", db_id);
						intent.putExtra("recordID", contact.ID);
						intent.putExtra("messtype", "5");
						intent.putExtra("sessionType", "p2g");
						intent.setClass(SearchMoreDetailActivity.this,
								MessageDetailViewActivity.class);
						startActivity(intent);
					}else{
						// The current user's own entry is tested before the "CY" prefix and the
						// chat case, so it opens MainActivity with personal=info instead of a
						// chat.
						if(contact.ID.equals(DE.getUserId())){
							Intent intent = new Intent();
							intent.putExtra("personal", "info");
							intent.setClass(SearchMoreDetailActivity.this, MainActivity.class);
							startActivity(intent);
						}else if(contact.ID.startsWith("CY")){
							Intent intent = new Intent();
							// The "id" extra comes from a fresh ContactDao lookup by ID. If that
							// query throws SQLException, the trace is printed and the activity
							// still starts without "id".
							try {
								intent.putExtra("id",ContactDao.getContactById(contact.ID).PK_ID);
							} catch (SQLException e) {
								e.printStackTrace();
							}
							intent.putExtra("relid", contact.ID);
							intent.putExtra("headimg", contact.HEAD_IMG);
							intent.setClass(SearchMoreDetailActivity.this, LevelLinkInfoActivity.class);
							startActivity(intent);
						}else{
							Intent intent = new Intent();
							intent.putExtra("sessionType", "p2p");
							intent.putExtra("messtype", "2");
							String db_id = null;
							if (contact.PK_ID == null) {
								db_id = contact.ID;
							} else {
								db_id = contact.PK_ID;
							}
							intent.putExtra("record_DB_ID", db_id);// 设置当前聊天对象
							intent.putExtra("recordID", contact.ID);
							intent.setClass(SearchMoreDetailActivity.this,
									MessageDetailViewActivity.class);
							startActivity(intent);
						}
					}
					
				}
				if(obj instanceof PublicAccount){
					final PublicAccount item = (PublicAccount) adapter.getItem(position);
					// A status of exactly "1" leads to the web page or chat branches, while any
					// other value opens PublicNumInfoActivity with the appId. For example, status
					// "1" with a non-blank indexUrl opens WebActivity on that URL.
					if (item.getSubscribeStatus().equals("1")) {
						if (!StringUtil.isBlank(item.indexUrl)) {
							Intent intent = new Intent(
									SearchMoreDetailActivity.this, WebActivity.class);
							intent.putExtra("url", item.indexUrl);
							String senderId = "PUB_5";
							intent.putExtra("senderId", senderId);
							startActivity(intent);
						} else {
							Intent intent = new Intent();
							intent.putExtra("sessionType", "p2p");
							intent.putExtra("messtype","3");
							// The account's appId serves as both the database id and the record id
							// of the chat.
							intent.putExtra("record_DB_ID", item.appId);
							intent.putExtra("recordID", item.appId);
							intent.setClass(getApplicationContext(),
									MessageDetailViewActivity.class);
							// Android requires FLAG_ACTIVITY_NEW_TASK when an activity is started
							// from the application context rather than from an activity.
							intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
							startActivity(intent);
						}

					} else {
						Intent intent = new Intent();
						intent.putExtra("public_id", item.appId);
						intent.setClass(getApplicationContext(),
								PublicNumInfoActivity.class);
						intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
						startActivity(intent);
					}
				}
				
			}

		});
		
		// The shared title-bar back layout is hidden by default, so it is made visible here before
		// it is wired to finish this screen.
		View leftBackLayout = WindowTitleUtil.getLeftBackLayout(this);
		leftBackLayout.setVisibility(View.VISIBLE);
		leftBackLayout.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						SearchMoreDetailActivity.this.finish();
					}
				});
	
	}
	
}
