/*
 * Shows the privacy policy and user agreement page from its layout, sets the shared title view's
 * text and closes itself when the title bar's left back area is tapped.
 */
package com.meltano.msc.mobilechinacreator.ui.activity.login;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.meltano.msc.mobilechinacreator.R;
import com.meltano.msc.mobilechinacreator.ui.base.BaseMSCActivity;
import com.meltano.msc.mobilechinacreator.uitls.WindowTitleUtil;

public class AgreementActivity extends BaseMSCActivity {

	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_agreenment);
		ininViews();
	}

	/**
	 * Called from onCreate after setContentView, because both views it looks up come from that
	 * layout.
	 */
	private void ininViews() {
		TextView tv_title = (TextView) findViewById(R.id.common_title_view);
		tv_title.setText("隐私政策与用户协议");
		WindowTitleUtil.getLeftBackLayout(this).setOnClickListener(
				new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						AgreementActivity.this.finish();
					}
				});

	}
}
