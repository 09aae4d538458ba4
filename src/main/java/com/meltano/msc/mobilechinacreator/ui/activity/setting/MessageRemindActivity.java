/*
 * Lets the user toggle four notification and loading preferences, each stored as an "ON"/"OFF"
 * string in DE's global variables. findViews hides the settings layout. initView loads each stored
 * value into its checkbox and then reveals the layout. Only after that does setViewClick attach
 * the shared change listener, which writes each new state back under the same key.
 */
package com.meltano.msc.mobilechinacreator.ui.activity.setting;

import android.os.Bundle;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.meltano.msc.mobilechinacreator.R;
import com.meltano.msc.mobilechinacreator.dataengine.DE;
import com.meltano.msc.mobilechinacreator.ui.base.BaseMSCActivity;
import com.meltano.msc.mobilechinacreator.ui.listener.OnClickAvoidForceListener;
import com.meltano.msc.mobilechinacreator.uitls.StatusBarUtil;
import com.meltano.msc.mobilechinacreator.uitls.WindowTitleUtil;

public class MessageRemindActivity extends BaseMSCActivity{
	// 顶部文本
	private TextView topTitleTextView;
	// 返回按钮
	private View backBtn;
	private CheckBox ckbSound;
	private CheckBox ckbVibrate;
	private CheckBox ckbAuto;
	private CheckBox ckWifiPic;
	private LinearLayout allLayout;
	
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_setting_messremind);
		StatusBarUtil.setStatuBar(this);
		findViews();
		initView();
		setViewClick();
		
	}
	
	/**查找界面控件*/
	private void findViews(){
		topTitleTextView = (TextView) findViewById(R.id.common_title_view);
		backBtn = WindowTitleUtil.getLeftBackLayout(this);
		backBtn.setVisibility(View.VISIBLE);
		allLayout = (LinearLayout) findViewById(R.id.layout_messremind);
		ckbSound = (CheckBox) findViewById(R.id.chkbox_sound);
		ckbVibrate = (CheckBox) findViewById(R.id.chkbox_vibrate);
		ckbAuto = (CheckBox) findViewById(R.id.chkbox_start);
		ckWifiPic = (CheckBox) findViewById(R.id.chkbox_wifi_load);
		// The layout stays invisible until initView has set every checkbox, so the boxes appear
		// only after their stored values are applied.
		allLayout.setVisibility(View.INVISIBLE);
		
	}
	
	/**初始界面控件值*/
	private void initView(){
		topTitleTextView.setText(getResources().getString(R.string.setting_sound));
		
		 //判断当前是否有声音
        boolean isYesff="OFF".equals(DE.getGlobalVar("ISSOUND"));
        ckbSound.setChecked(!isYesff);
        //判断当前是是否开启震动
        boolean isYesv="OFF".equals(DE.getGlobalVar("ISVIBRATE"));
      	ckbVibrate.setChecked(!isYesv);
      	//判断自动打开APP关联的应用
        boolean isYesauto = "OFF".equals(DE.getGlobalVar("ISAUTOSTART"));
      	ckbAuto.setChecked(!isYesauto);
        
      	//仅在WiFi下加载图片
      	boolean isYesWifiLoad = "ON".equals(DE.getGlobalVar("ISWIFILOADPIC"));
      	ckWifiPic.setChecked(isYesWifiLoad);
      	
      
		allLayout.setVisibility(View.VISIBLE);
	}
	
	/**设置各控件的点击事件*/
	private void setViewClick(){
		// The listeners are attached after initView, so the setChecked calls made there do not
		// fire onCheckedChanged and write the loaded values back.
		backBtn.setOnClickListener(onClickAvoidForceListener);
		ckbSound.setOnCheckedChangeListener(onCheckedChangeListener);
		ckbVibrate.setOnCheckedChangeListener(onCheckedChangeListener);
		ckbAuto.setOnCheckedChangeListener(onCheckedChangeListener);
		ckWifiPic.setOnCheckedChangeListener(onCheckedChangeListener);
	}
	
	/**
	 * One listener serves all four boxes. It maps each checkbox id to its key and saves "ON" when
	 * checked and "OFF" when cleared, which matches how initView reads the values.
	 */
	private CompoundButton.OnCheckedChangeListener onCheckedChangeListener = new CompoundButton.OnCheckedChangeListener() {

		@Override
		public void onCheckedChanged(CompoundButton buttonView,boolean isChecked) {
			switch (buttonView.getId()) {
			case R.id.chkbox_sound://设置声音
				DE.setGlobalVar("ISSOUND", isChecked?"ON":"OFF");
				break;

			case R.id.chkbox_vibrate://设置震动
				DE.setGlobalVar("ISVIBRATE", isChecked?"ON":"OFF");
				break;
				
			case R.id.chkbox_start://设置自动打开应用
				DE.setGlobalVar("ISAUTOSTART", isChecked?"ON":"OFF");
				break;
				
			case R.id.chkbox_wifi_load:
				DE.setGlobalVar("ISWIFILOADPIC", isChecked?"ON":"OFF");
				break;
				
			default:
				break;
			}
		}
	};
	
	/**
	 * Only the back layout's id is handled, and it finishes the screen.
	 */
	private OnClickAvoidForceListener onClickAvoidForceListener = new OnClickAvoidForceListener() {
		@Override
		public void onClickAvoidForce(View view) {
			switch (view.getId()) {
			case R.id.common_top_left_layout:// 返回
				finish();
				break;
			}
		}
	};
	
}
