/*
 * Shows one notification's sender, time and content, taken from the name, time and content Intent
 * extras. The title is fixed, and the back button finishes the activity.
 */
package com.meltano.msc.mobilechinacreator.ui.activity.message;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.meltano.msc.mobilechinacreator.R;
import com.meltano.msc.mobilechinacreator.ui.base.BaseMSCActivity;
import com.meltano.msc.mobilechinacreator.uitls.StatusBarUtil;
import com.meltano.msc.mobilechinacreator.uitls.WindowTitleUtil;

public class NotificationDetailActivity extends BaseMSCActivity {
	private RelativeLayout windowtitle;
	private TextView notice_sender,notice_time;
	private TextView notice_content;
	private String name,time,content;
	private View commonLeftReturnView;
	
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_notification_detail);
		StatusBarUtil.setStatuBar(this);
		// initdata must run first because initview copies the name, time and content fields into
		// the text views; reversing the calls would leave the views blank.
		initdata();
		initview();
	}
	private void initview() {
		windowtitle=(RelativeLayout)findViewById(R.id.windowtitle);
		((TextView)findViewById(R.id.common_title_view)).setText("通知详情");
		notice_sender=(TextView)findViewById(R.id.notice_sender);
		notice_time=(TextView)findViewById(R.id.notice_time);
		notice_content=(TextView)findViewById(R.id.notice_content);
		notice_sender.setText(name);
		notice_time.setText(time);
		notice_content.setText(content);
		commonLeftReturnView = WindowTitleUtil.getLeftBackLayout(this);
		commonLeftReturnView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				finish();
			}
		});
	}

	private void initdata() {
		Intent intent=getIntent();
		// An absent extra gives null, which the matching TextView shows as empty text.
		time=	intent.getStringExtra("time");
		content=	intent.getStringExtra("content");
		name=intent.getStringExtra("name");
	}
}
