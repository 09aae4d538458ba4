/*
 * Hosts two tabs, skin ("皮肤") and font ("字体"), each backed by a fragment class handed to
 * TabManager with R.id.theme_main_content as its container. onSaveInstanceState saves the selected
 * tab index, and onCreate reads it back before initview selects it, so a recreated activity
 * reopens the same tab. Both the title-bar back button and the hardware back key bring
 * MainActivity forward and finish this activity.
 */
package com.meltano.msc.mobilechinacreator.ui.activity.setting;

import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TabHost;
import android.widget.TextView;

import com.meltano.msc.mobilechinacreator.R;
import com.meltano.msc.mobilechinacreator.ui.activity.main.MainActivity;
import com.meltano.msc.mobilechinacreator.ui.adapter.TabManager;
import com.meltano.msc.mobilechinacreator.ui.base.BaseMSCActivity;
import com.meltano.msc.mobilechinacreator.ui.fragment.FontSettingFragment;
import com.meltano.msc.mobilechinacreator.ui.fragment.SkinSettingFragment;
import com.meltano.msc.mobilechinacreator.uitls.StatusBarUtil;
import com.meltano.msc.mobilechinacreator.uitls.WindowTitleUtil;

/**
 * 描述:个性化主题界面
 */
public class PersonalThemeActivity extends BaseMSCActivity {

	private TabHost tabHost;
	private TabManager tabManager;
	/**
	 * This is an index in addTab order, where 0 is skin and 1 is font; it stays 0 on a fresh start
	 * with no saved state.
	 */
	private int currentTab = 0;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_personal_theme);
		StatusBarUtil.setStatuBar(this);
		if (savedInstanceState != null) {
			currentTab = savedInstanceState.getInt("currentTab");
		}
		initview();
	}

	private void initview() {
		((TextView) findViewById(R.id.common_title_view)).setText("个性主题");
		findViewById(R.id.common_top_left_layout).setVisibility(View.VISIBLE);
		WindowTitleUtil.getLeftBackLayout(this).setOnClickListener(
				new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						Intent intent = new Intent(PersonalThemeActivity.this, MainActivity.class);
						// CLEAR_TOP together with SINGLE_TOP returns to an existing MainActivity
						// in the task and removes the activities above it, instead of stacking a
						// new instance.
						intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
						intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
						startActivity(intent);
						finish();
					}
				});

		tabHost = (TabHost) this.findViewById(android.R.id.tabhost);
		tabManager = new TabManager(this, tabHost, R.id.theme_main_content);
		// A TabHost used outside TabActivity needs setup before tabs are added or its TabWidget is
		// used.
		tabHost.setup();
		tabHost.getTabWidget().setDividerDrawable(null);

		// Both tab indicators inflate the same layout and differ only in their label text.
		View indicatorWei = LayoutInflater
				.from(this)
				.inflate(R.layout.fragment_workapp_weight, null);
		TextView weiText = (TextView) indicatorWei
				.findViewById(R.id.app_text_work);
		weiText.setText("皮肤");

		View indicatorCommon = LayoutInflater
				.from(this)
				.inflate(R.layout.fragment_workapp_weight, null);
		TextView comText = (TextView) indicatorCommon
				.findViewById(R.id.app_text_work);
		comText.setText("字体");

		tabManager.addTab(tabHost.newTabSpec("skin").setIndicator(indicatorWei), new SkinSettingFragment().getClass(), null);
		
		tabManager.addTab(tabHost.newTabSpec("font").setIndicator(indicatorCommon), new FontSettingFragment().getClass(), null);
		// This runs after both tabs exist, so a restored index of 1 selects the font tab.
		tabHost.setCurrentTab(currentTab);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			Intent intent = new Intent(PersonalThemeActivity.this, MainActivity.class);
			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
			// The back key adds REORDER_TO_FRONT on top of the flags used by the title-bar button.
			intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
			startActivity(intent);
			finish();
		}
		// After the back handling above, the key still reaches the base class, as every other key
		// does.
		return super.onKeyDown(keyCode, event);
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putInt("currentTab", tabHost.getCurrentTab());
	}
}
