/*
 * Shows which members have and have not signed for a group notice. onCreate reads groupId and
 * insCode from the intent, sends them to the server query "querySignNoticeUsers" and then binds
 * the views. The server callback only passes its status map, or a failure code, to the handler as
 * a message. The handler runs on the thread that built the activity. It turns the two returned
 * person lists into Contact lists, binds each to its own horizontal list through an adapter, or
 * shows a failure toast.
 */
package com.meltano.msc.mobilechinacreator.ui.activity.message;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.meltano.msc.mobilechinacreator.R;
import com.meltano.msc.mobilechinacreator.dataengine.ServerCallback;
import com.meltano.msc.mobilechinacreator.dataengine.ServerEngine;
import com.meltano.msc.mobilechinacreator.ui.adapter.AddMemberBottomAdapter;
import com.meltano.msc.mobilechinacreator.ui.base.BaseMSCActivity;
import com.meltano.msc.mobilechinacreator.ui.base.HorizontalListView;
import com.meltano.msc.mobilechinacreator.uitls.StatusBarUtil;
import com.meltano.msc.mobilechinacreator.uitls.ToastManager;
import com.meltano.msc.mobilechinacreator.uitls.WindowTitleUtil;
import com.meltano.msc.mobilechinacreator.uitls.ormLite.Contact;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class NotificationUnReaderActivity extends BaseMSCActivity {

	private RelativeLayout windowtitle;
    private View commonLeftReturnView;
	private HorizontalListView unreaderBottomMembers,readeredBottomMembers;
	private AddMemberBottomAdapter unreaderbottomAdapter,readeredbottomAdapter;//通知人员底部列表Adapter
	private String groupId,insCode;
    /**
     * Both lists start empty and are replaced whole when the query answers. A list the server
     * leaves out stays empty, and its view never gets an adapter.
     */
    private List<Contact> unreaderMembers =new ArrayList<Contact>();
    private List<Contact> readedMembers =new ArrayList<Contact>();
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_unreader_notification);
        // The query starts before the views are bound. This works because the reply reaches the
        // views only through a queued handler message, which runs after onCreate returns.
        initData();
        initView();
        
        StatusBarUtil.setStatuBar(this);// 设置状态栏颜色
    }

    
    /**
     * 初始化控件
     */
    private void initView() {
    	windowtitle = (RelativeLayout) findViewById(R.id.windowtitle);
    	
		TextView tvTitle = (TextView) findViewById(R.id.common_title_view);
		tvTitle.setText("通知人员列表");
		
		unreaderBottomMembers = (HorizontalListView) findViewById(R.id.unreader_bottom_members);
		readeredBottomMembers = (HorizontalListView) findViewById(R.id.readed_bottom_members);
		
		commonLeftReturnView = WindowTitleUtil.getLeftBackLayout(this);
		commonLeftReturnView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				finish();
			}
		});    	
	}

    private void initData() {

        Intent intent = getIntent();
        groupId = intent.getStringExtra("groupId");
        insCode = intent.getStringExtra("insCode");
        
        Map<String, Object> map = new HashMap<String, Object>();
        map.put("groupId", groupId);
        map.put("insCode", insCode);
        ServerEngine.serverCall("querySignNoticeUsers", map, new ServerCallback() {
			
			@Override
			public boolean serverCallback(String fun,
					Map<String, Object> infostatus, boolean succeed, int executeState,
					String jsonStr, Map<String, Object> params) {
				// A missing status map is treated the same as a failed call.
				if(succeed && infostatus!=null){
					Message message = Message.obtain();
					message.what = QUERY_OK;
					message.obj = infostatus;
					handle.sendMessage(message);
				}else {
					handle.sendEmptyMessage(QUERY_FAIL);
				}
				
				return false;
			}
		});
        
    }
    /**
     * These are compile-time constants so they can serve as case labels, and they are the
     * handler's only two message codes.
     */
    private final int QUERY_OK = 10001;
    private final int QUERY_FAIL = 10002;
    @SuppressWarnings({ "unchecked", "rawtypes" })
	Handler handle = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case QUERY_OK:
				// Expects the status map to hold a "noticeUsers" map with the lists
				// "noSignNoticeUsers" and "signNoticeUsers"; each person becomes a Contact.
				Map notices = (Map) ((Map) msg.obj).get("noticeUsers");
				// Each list is checked on its own, so a reply that holds only one of them fills
				// only that list.
				if(notices.get("noSignNoticeUsers")!=null){
					 unreaderMembers = contacts((List) notices.get("noSignNoticeUsers"));
						
					 unreaderbottomAdapter = new AddMemberBottomAdapter(NotificationUnReaderActivity.this, getImageFetcherInstance(NotificationUnReaderActivity.this), unreaderMembers);
					 unreaderBottomMembers.setAdapter(unreaderbottomAdapter);
				}
				if(notices.get("signNoticeUsers")!=null){
					readedMembers = contacts((List) notices.get("signNoticeUsers"));
					
					readeredbottomAdapter = new AddMemberBottomAdapter(NotificationUnReaderActivity.this, getImageFetcherInstance(NotificationUnReaderActivity.this), readedMembers);
					readeredBottomMembers.setAdapter(readeredbottomAdapter);
				}
				break;
			case QUERY_FAIL:
				ToastManager.getInstance(NotificationUnReaderActivity.this).showToast("查询通知人员列表失败");
				break;
			default:
				break;
			}
		}
	};

	/** The server sends each person as a map of contact columns. */
	private static List<Contact> contacts(List<Map<String, Object>> rows) {
		List<Contact> list = new ArrayList<Contact>();
		// Builds one Contact per row, in the server's order. An empty list gives an empty result,
		// and duplicate rows are kept.
		for (Map<String, Object> row : rows) {
			list.add(new Contact(row));
		}
		return list;
	}
}
