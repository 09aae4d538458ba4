/*
 * Lets the user edit a phone number and, in the default mode, choose who may see it, then sends
 * the change to the server and returns the entered number to the caller. The intent type picks the
 * mode. "flexTel" shows only the number field, prefilled from the "phone" extra. Any other type
 * prefills from the cached global "phone" value and sets two visibility checkboxes from a cached
 * per-user state code. Pressing back calls modyfy instead of finishing; the server callback posts
 * a message to mHandler, which closes the progress indicator and finishes with RESULT_OK on
 * success and on failure alike.
 */
package com.meltano.msc.mobilechinacreator.ui.activity.personal;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import com.meltano.msc.mobilechinacreator.R;
import com.meltano.msc.mobilechinacreator.dataengine.DE;
import com.meltano.msc.mobilechinacreator.dataengine.ServerCallback;
import com.meltano.msc.mobilechinacreator.dataengine.ServerEngine;
import com.meltano.msc.mobilechinacreator.ui.base.BaseMSCActivity;
import com.meltano.msc.mobilechinacreator.uitls.StatusBarUtil;
import com.meltano.msc.mobilechinacreator.uitls.StringUtil;
import com.meltano.msc.mobilechinacreator.uitls.ToastManager;
import com.meltano.msc.mobilechinacreator.uitls.WindowTitleUtil;

import java.util.HashMap;
import java.util.Map;

public class PersonPhoneSetting extends BaseMSCActivity {
    /**
     * Checked when friends may see the number; modyfy combines it with groupCb into the state code
     * "0" to "3".
     */
    private CheckBox frindCb;
    private CheckBox groupCb;
    private EditText mynumber;
    /**
     * Intent type string; "flexTel" selects fixed-number mode, and any other value, including
     * null, selects mobile mode.
     */
    private String type;

    private TextView topTitleTextView;// 标题
    private View returnButton;// 返回
    private static final int WHAT_UPLOADFILE = 1000;
    private static final int WHAT_REFLAS = 1001;
    private static final int WHAT_FAIL = 1002;
    /**
     * Message codes posted by the server callback; mHandler handles both the same way.
     */
    private static final int UPDATE_INFO_OK = 1200;
    private static final int UPDATE_INFO_ERROR = 1201;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_pesonal_phone_setting);
        StatusBarUtil.setStatuBar(this);
       // Read before initview, which branches on it, and read again by modyfy and mHandler.
       type=getIntent().getType();
        initview();
    }

    private void initview() {
        findViewById(R.id.common_top_left_layout).setVisibility(View.VISIBLE);
        // 返回键
        returnButton = WindowTitleUtil.getLeftBackLayout(this);
        frindCb = (CheckBox) findViewById(R.id.personal_checkbox_phfriend);
        groupCb = (CheckBox) findViewById(R.id.personal_checkbox_phgroup);
        topTitleTextView = (TextView) findViewById(R.id.common_title_view);
        mynumber = (EditText) findViewById(R.id.personal_et_number);
        if(!"flexTel".equals(type)){
			mynumber.setText(DE.getGlobalVar("phone") == null ? "" : DE.getGlobalVar("phone").toString());
	        topTitleTextView.setText("手机");
	
	        // The key joins the user id with a fixed suffix, so each user's visibility choice is
	        // cached separately.
	        String linkInfoState = DE.getGlobalVar(
	                DE.getUserId() + "linkInfoState");
	
	        // "1" means friends only, "2" group only and "0" neither; any other value, including
	        // null, checks both boxes, the same as "3".
	        if ("1".equals(linkInfoState)) {
	            frindCb.setChecked(true);
	            groupCb.setChecked(false);
	        } else if ("2".equals(linkInfoState)) {
	            frindCb.setChecked(false);
	            groupCb.setChecked(true);
	        } else if ("0".equals(linkInfoState)) {
	            frindCb.setChecked(false);
	            groupCb.setChecked(false);
	        } else {// 3 及null(兼容老版本)
	            frindCb.setChecked(true);
	            groupCb.setChecked(true);
	        }
		}else{
			// Fixed-number mode hides both visibility labels and checkboxes, so only the number is
			// edited and sent.
			mynumber.setText(getIntent().getStringExtra("phone"));
			findViewById(R.id.personal_tv_phfriend).setVisibility(View.GONE);
			findViewById(R.id.personal_tv_phgroup).setVisibility(View.GONE);
			frindCb.setVisibility(View.GONE);
			groupCb.setVisibility(View.GONE);
		}
        // Back submits rather than finishing: the screen closes only after mHandler gets the
        // server reply, and stays open if the digit check fails.
        returnButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                modyfy();
            }
        });
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    // 预先信息修改，传入修改内容修改
    private void modyfy() {
        // The indicator stays up until mHandler handles the reply, or until the digit check fails
        // below.
        showProgress("");
        Map<String, Object> params = new HashMap<String, Object>();
        if("flexTel".equals(type)){
			// Fixed-number mode sends only fixedTel, with no digit check and no linkInfoState.
			params.put("fixedTel", StringUtil.Object2String(mynumber.getText()));
		}else{
			// Stores the number locally only when it is all digits; otherwise queues the toast
			// message 0 and sends nothing.
			if (!saveNumber()) {
				closeProgress();
				return;
			}
	        // 都不可查设置0 只有好友可查设置1 只有单位可查设置2 两个都可查设置3
	        String linkInfoState = "0";
	        if (groupCb.isChecked() && frindCb.isChecked()) {
	            linkInfoState = "3";
	        } else if (groupCb.isChecked() || frindCb.isChecked()) {
	            if (groupCb.isChecked() && !frindCb.isChecked()) {// 仅单位可查
	                linkInfoState = "2";
	            } else if (!groupCb.isChecked() && frindCb.isChecked()) {// 仅好友
	                linkInfoState = "1";
	            }
	        }
	        params.put("linkInfoState", linkInfoState);
			params.put("phone", StringUtil.Object2String(mynumber.getText()));
		}


        // The callback only builds a Message and posts it to mHandler, so view updates and finish
        // run in handleMessage.
        ServerEngine.serverCall("updateUserInfo", params,
                new ServerCallback() {

                    @Override
                    public boolean serverCallback(String requestId,
                            Map<String, Object> data, boolean noException,
                            int code, String desc,
                            Map<String, Object> params) {
                        Message msg = Message.obtain();
                        // Success needs no exception, a non-null map and a Boolean true under
                        // "result"; every other combination posts UPDATE_INFO_ERROR.
                        if (noException && data != null) {
                            if (data.get("result") instanceof Boolean) {
                                if ((Boolean) data.get("result")) {
                                    // 成功
                                    msg.what = UPDATE_INFO_OK;
									// Caches the state that was sent, read from the request
									// params. If it is absent, String.valueOf stores "null",
									// which later falls to the both-checked branch.
									if(!"flexTel".equals(type)){
										 DE.setGlobalVar(DE
	                                                .getUserId() + "linkInfoState",
	                                        String.valueOf(params
	                                                .get("linkInfoState")));
									}
                                    mHandler.sendMessage(msg);
                                } else {
                                    // 失败
                                    msg.what = UPDATE_INFO_ERROR;
                                    mHandler.sendMessage(msg);
                                }
                            } else {
                                // 失败
                                msg.what = UPDATE_INFO_ERROR;
                                mHandler.sendMessage(msg);
                            }
                        } else {
                            // 失败
                            msg.what = UPDATE_INFO_ERROR;
                            mHandler.sendMessage(msg);
                        }
                        return true;
                    }
                }, false);
    }

    // for 手机号码必须用数字表示。
    private boolean saveNumber() {

        // An empty field passes, because isNumber returns true for zero characters.
        if (!isNumber(mynumber.getText().toString())) {
            // What 0 makes mHandler show the digits-only toast; the caller then closes progress
            // and keeps the screen open.
            mHandler.sendEmptyMessage(0);
            return false;
        }
        // The number is cached before the server call, so the global value changes even if the
        // update later fails.
        DE.setGlobalVar("phone", StringUtil.Object2String(mynumber.getText()));
        return true;
    }

    /**
     * Uses Character.isDigit, which also accepts non-ASCII Unicode digits; a null value throws
     * NullPointerException at value.length().
     */
    public static boolean isNumber(String value) {
        for (int i = 0; i < value.length(); i++) {
            if (!Character.isDigit(value.charAt(i))) {
                return false;
            }
        }
        return true;
    }

	Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			case 0:
				ToastManager.getInstance(PersonPhoneSetting.this).showToast(
						"号码只能为数字");
				break;
			// Both outcomes return RESULT_OK with the current field text, under "flexTel" or
			// "phone" depending on the mode.
			case UPDATE_INFO_OK:
				// 成功，与失败一样返回结果
			case UPDATE_INFO_ERROR:
				closeProgress();
				Intent intent=new Intent();
				if("flexTel".equals(type)){
					intent.putExtra("flexTel", mynumber.getText().toString());
				}else{
					intent.putExtra("phone", mynumber.getText().toString());
				}
				PersonPhoneSetting.this.setResult(RESULT_OK, intent);
				finish();
				break;
			default:
				break;
			}

		}
	};
}
