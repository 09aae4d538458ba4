/*
 * Drives the "me" tab: it shows the signed-in user's name, id, head image and personal QR code,
 * and routes taps to other screens or to the logout and exit flows. Server and cloud calls answer
 * through callbacks that post Messages to mHandler, and the view updates and navigation happen
 * there. A head-image change runs as a chain: uploadHeadImage builds the file parameters,
 * uploadFile writes the file through CloudEngine, and cloudClallBack posts WHAT_UPLOADFILE.
 * setImageView then sends the new URL to "updateHeadImg", and its result posts WHAT_REFLAS or
 * WHAT_FAIL. initViews must run before refresh and the handler cases that touch linkmanImg,
 * ivQrcode or qrDialog.
 */
package com.meltano.msc.mobilechinacreator.ui.fragment;

import android.app.Dialog;
import android.app.NotificationManager;
import android.content.ContentResolver;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Handler.Callback;
import android.os.Message;
import android.provider.MediaStore;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnKeyListener;
import android.view.View.OnTouchListener;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.meltano.msc.mobilechinacreator.R;
import com.meltano.msc.mobilechinacreator.broadcast.MessageService;
import com.meltano.msc.mobilechinacreator.dataengine.CloudCallback;
import com.meltano.msc.mobilechinacreator.dataengine.CloudEngine;
import com.meltano.msc.mobilechinacreator.dataengine.DE;
import com.meltano.msc.mobilechinacreator.dataengine.ServerCallback;
import com.meltano.msc.mobilechinacreator.dataengine.ServerEngine;
import com.meltano.msc.mobilechinacreator.dataengine.SpUtils;
import com.meltano.msc.mobilechinacreator.im.MqttUtil;
import com.meltano.msc.mobilechinacreator.ui.activity.contact.MineInfoActivity;
import com.meltano.msc.mobilechinacreator.ui.activity.friend.SearcherFriendActivity;
import com.meltano.msc.mobilechinacreator.ui.activity.login.AgreementActivity;
import com.meltano.msc.mobilechinacreator.ui.activity.login.NewVersionActivity;
import com.meltano.msc.mobilechinacreator.ui.activity.login.TouristActivity;
import com.meltano.msc.mobilechinacreator.ui.activity.personal.PersonalCollectActivity;
import com.meltano.msc.mobilechinacreator.ui.activity.setting.AboutActivity;
import com.meltano.msc.mobilechinacreator.ui.activity.setting.FeedBackActivity;
import com.meltano.msc.mobilechinacreator.ui.activity.setting.PersonalThemeActivity;
import com.meltano.msc.mobilechinacreator.ui.activity.setting.PersonalWorkState;
import com.meltano.msc.mobilechinacreator.ui.activity.setting.SettingActivity;
import com.meltano.msc.mobilechinacreator.ui.activity.task.TaskCalendarActivity;
import com.meltano.msc.mobilechinacreator.ui.activity.webview.WebActivity;
import com.meltano.msc.mobilechinacreator.ui.adapter.PopWindowPlusAdapter;
import com.meltano.msc.mobilechinacreator.ui.base.BaseMSCFragment;
import com.meltano.msc.mobilechinacreator.ui.extend.ConfirmDialog;
import com.meltano.msc.mobilechinacreator.ui.extend.MyPopupWindow;
import com.meltano.msc.mobilechinacreator.ui.listener.OnClickAvoidForceListener;
import com.meltano.msc.mobilechinacreator.ui.listener.OnClickOKListener;
import com.meltano.msc.mobilechinacreator.uitls.ScanUtil;
import com.meltano.msc.mobilechinacreator.uitls.SkinUtil;
import com.meltano.msc.mobilechinacreator.uitls.StringUtil;
import com.meltano.msc.mobilechinacreator.uitls.ToastManager;
import com.meltano.msc.mobilechinacreator.uitls.notice.NotificationUtils;
import com.meltano.msc.mobilechinacreator.uitls.ormLite.ContactDao;
import com.meltano.msc.mobilechinacreator.uitls.ormLite.DatabaseHelper;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.display.RoundedBitmapDisplayer;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 设置
 * 
 */
public class SettingFragment extends BaseMSCFragment implements OnTouchListener {
	/**
	 * Clickable rows and buttons found in initViews; most share onClickAvoidForceListener, which
	 * tells them apart by view id.
	 */
	private View infoLayout, settingLayout, aboutLayout, exitButton, logoutButton, themeLayout, right_info_btn, my_workstate,publicmanager, collect, schedule;
	private TextView numpersonal;
	private ImageView linkmanImg;
	private TextView nameTextView;
	private SkinUtil skinUtil = new SkinUtil(getActivity());
	private RelativeLayout windowtitle;
	private ImageView ivQrcode;
	/**
	 * Built in initViews with the QR layout, but it only becomes reachable once GET_QRCODE_OK
	 * attaches the show action to ivQrcode.
	 */
	private Dialog qrDialog = null;

	
	// 加载图片设置可以设置成图片的样式
	private DisplayImageOptions options = new DisplayImageOptions.Builder().showImageForEmptyUri(R.drawable.empty_photo).imageScaleType(ImageScaleType.IN_SAMPLE_INT).showImageOnFail(R.drawable.empty_photo_load_err)
			.cacheInMemory(true).cacheOnDisk(true).bitmapConfig(Bitmap.Config.RGB_565).considerExifParams(true).displayer(new RoundedBitmapDisplayer(30)).build();// 构建完成
	
	/**
	 * Message codes for mHandler; every value from 1000 to 1011 is distinct, so each switch case
	 * matches exactly one code.
	 */
	private static final int WHAT_FAIL = 1009;
	private static final int WHAT_REFLAS = 1008;
	private static final int WHAT_UPLOADFILE = 1007;
	/** 通讯录如果需要强制更新 **/
	private static final int CONTACT_FOCES_UPDATE_RESULT = 1000;
	/** 检测版本有最新版本 **/
	private static final int CHECK_VERSION_OK = 1001;
	/** 检测版本，未发现最新版本 **/
	private static final int CHECK_VERSION_ERR = 1002;
	/** 成功退出登录 **/
	private static final int LOGIN_OUT_OK = 1003;
	/** 退出登录失败 **/
	private static final int LOGIN_OUT_ERR = 1004;
	
	/**
	 * These two codes are public; the shown code only sends them from getUserQrCodeAsync.
	 */
	public static final int GET_QRCODE_OK = 1010;
	public static final int GET_QRCODE_ERR = 1011;


	/**
	 * Created without an explicit Looper, so it runs on the looper of the thread that builds the
	 * fragment. Background callbacks post here rather than touching views directly.
	 */
	private Handler mHandler = new Handler(new Callback() {

		@Override
		public boolean handleMessage(Message msg) {
			
			// Every message first dismisses the progress indicator, whichever request showProgress
			// was shown for.
			closeProgress();
			switch (msg.what) {
			case WHAT_UPLOADFILE:
			{
				// The map comes from cloudClallBack, which copies the uploaded file's location
				// into the "url" key; a missing key leaves url as an empty string.
				Map<String, Object> imgResult = (Map<String, Object>) msg.obj;
				String url = "";
				if (imgResult.get("url") != null) {
					url = imgResult.get("url").toString();
				}
				setImageView(url);
				break;
			}
			case WHAT_REFLAS:
			{
				ToastManager.getInstance(getActivity()).showToast("上传头像成功");
				// setImageView stores the new URL under "headImg" before it posts WHAT_REFLAS, so
				// the image is reloaded from that stored value.
				String imageurl = StringUtil.Object2String(DE.getGlobalVar("headImg"));
				Log.d("DE.getGlobalVar", DE.getGlobalVar("headImg"));
				// A relative path such as "HEAD_IMG/a.jpg" becomes getfileHostURL() +
				// "HEAD_IMG/a.jpg"; a value that already starts with "http" is used as it is.
				if (!imageurl.startsWith("http")) {
					imageurl = CloudEngine.getfileHostURL() + imageurl;
				}
				getImageFetcherInstance(getActivity()).loadImage(getActivity(), imageurl, linkmanImg);
				break;
			}
			case WHAT_FAIL:
				ToastManager.getInstance(getActivity()).showToast("上传头像失败");
				break;
			// The empty block has no break, so the result of refreshAdBookForced falls into the
			// next case and its msg.obj text is shown as a toast.
			case CONTACT_FOCES_UPDATE_RESULT:
			{
			}
			case CHECK_VERSION_ERR:
			{
				ToastManager.getInstance(getActivity()).showToast(msg.obj);
				break;
			}
			case CHECK_VERSION_OK:
			{
				// 现在版本信息
				Intent intent = new Intent();
				intent.setClass(getActivity(), NewVersionActivity.class);
				startActivity(intent);
				break;
			}
			// Success and failure of "loginOut" run the same local teardown, so the user is signed
			// out on the device even when the server call fails.
			case LOGIN_OUT_OK:
			case LOGIN_OUT_ERR:
			{
				// 取消注册(注销)
				DE.setUserId("");
				DE.setUserPassword("");// 清除老用户的密码
				SpUtils.getInstance(getActivity()).setUserId("");
				// 取消订阅后，停止mqtt连接(注销)
				MqttUtil.getInstance(getActivity()).disconnect();
				// The MQTT link is disconnected before the database helper is destroyed and the
				// notifications are cleared. The activity finishes last, after TouristActivity has
				// been started.
				DatabaseHelper.destroyDatabaseHelper();
				NotificationManager mNM=(NotificationManager) getActivity().getSystemService(getActivity().NOTIFICATION_SERVICE);
				mNM.cancelAll();
				// 跳转至游客界面
				Intent intent = new Intent();
				intent.setClass(getActivity(), TouristActivity.class);
				startActivity(intent);
				getActivity().finish();
				break;
			}
			case GET_QRCODE_OK:
			{
				// The image view lives inside the dialog's layout, so it is looked up through
				// qrDialog and not through convertView.
				ImageView iv = (ImageView) qrDialog.findViewById(R.id.iv_scan);
				getImageFetcherInstance(getActivity()).loadImage(getActivity(), msg.obj.toString(), iv);
				
				// The icon gets its tap action only after a successful load, so tapping it before
				// then does nothing.
				ivQrcode.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						qrDialog.show();
					}
				});
				break;
			}
			// On failure the icon keeps no click listener and no message is shown.
			case GET_QRCODE_ERR:
			{
				break;
			}
			default:
				break;
			}

			// Returning false reports the message as not handled by this callback.
			return false;
		}
	});

	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	protected Object onCreateTaskLoadData(Object... params){
		return null;
	}

	/**
	 * Returns null whether or not the view exists, so this post-load step adds nothing to the
	 * view.
	 */
	@Override
	protected Object onEndTaskAddView(Object resultObject) {
		if (getView() == null)
			return null;
		return null;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Inflated without a parent, so the root layout's own layout parameters are not applied
		// from a container.
		convertView = inflater.inflate(R.layout.fragment_main_settings, null);
		initViews();
		return convertView;
	}

	
	/**
	 * Looks up every view, fills in the name, id and head image, builds the QR dialog, and then
	 * starts the QR request. The request comes last so the dialog and ivQrcode exist before its
	 * result arrives.
	 */
	private void initViews() {
		windowtitle = (RelativeLayout) convertView.findViewById(R.id.windowtitle);
		// 隐藏返回按钮的布局
		convertView.findViewById(R.id.common_top_left_layout).setVisibility(View.GONE);
		((TextView) convertView.findViewById(R.id.common_title_view)).setText("我");
		nameTextView = (TextView) convertView.findViewById(R.id.personal_name);
		linkmanImg = (ImageView) convertView.findViewById(R.id.img_pesonal_information);
		my_workstate = convertView.findViewById(R.id.rel_my_workstate);
		// onTouch returns false, so touches still reach the click listener set on this same row
		// below.
		my_workstate.setOnTouchListener(this);
		publicmanager = convertView.findViewById(R.id.rel_my_public_manager);
		collect = convertView.findViewById(R.id.rel_my_collection);
		schedule = convertView.findViewById(R.id.rel_my_schedule);
		// The public-manager row is hidden here, so its click case only runs if something makes
		// the row visible again.
		publicmanager.setVisibility(View.GONE);
		right_info_btn = convertView.findViewById(R.id.lin_common_right_function);
		right_info_btn.setVisibility(View.VISIBLE);
		ImageView iv_add = (ImageView) convertView.findViewById(R.id.iv_add);
		iv_add.setVisibility(View.VISIBLE);
		infoLayout = convertView.findViewById(R.id.rel_person_information);
		settingLayout = convertView.findViewById(R.id.rel_personal_setting);
		aboutLayout = convertView.findViewById(R.id.rel_personal_about);
		numpersonal = (TextView) convertView.findViewById(R.id.personal_idnum);
		themeLayout = convertView.findViewById(R.id.rel_personal_subject);
		logoutButton = convertView.findViewById(R.id.lin_btn_loginout);
		exitButton = convertView.findViewById(R.id.lin_btn_exit);
		// type "T" picks the first label and any other non-null type picks the second label; a
		// null type leaves the label empty.
		String relation="";
		if(DE.getGlobalVar("type")==null){
			relation="";
		}else{
			String type=DE.getGlobalVar("type").toString();
			if(type.equals("T"))
				relation="教职工";
			else
				relation="学生";
		}
		// With userName "X" and type null this shows "X()"; with a null userName the whole text is
		// empty.
		nameTextView.setText(DE.getGlobalVar("userName") == null ? "" : DE.getGlobalVar("userName").toString()+"("+relation+")");
		numpersonal.setText(DE.getUserRealId()!=null? DE.getUserRealId() : "");
		infoLayout.setOnClickListener(onClickAvoidForceListener);
		settingLayout.setOnClickListener(onClickAvoidForceListener);
		right_info_btn.setOnClickListener(onClickAvoidForceListener);
		aboutLayout.setOnClickListener(onClickAvoidForceListener);
		logoutButton.setOnClickListener(onClickAvoidForceListener);
		exitButton.setOnClickListener(onClickAvoidForceListener);
		themeLayout.setOnClickListener(onClickAvoidForceListener);
		my_workstate.setOnClickListener(onClickAvoidForceListener);
		publicmanager.setOnClickListener(onClickAvoidForceListener);
		collect.setOnClickListener(onClickAvoidForceListener);
		schedule.setOnClickListener(onClickAvoidForceListener);
		convertView.findViewById(R.id.rel_personal_agreement).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				startActivity(new Intent(getActivity(), AgreementActivity.class));
			}
		});
		IntentFilter intentFilter = new IntentFilter("android.refreshtoheadimg.mineinfo");//更换头像
		// Same URL rule as the WHAT_REFLAS case: a relative head-image path is prefixed with the
		// file host URL.
		String imageurl = StringUtil.Object2String(DE.getGlobalVar("headImg"));
		if (!imageurl.startsWith("http")) {
			imageurl = CloudEngine.getfileHostURL() + imageurl;
		}
		getImageFetcherInstance(getActivity()).loadImage(getActivity(), imageurl, linkmanImg);
		
		ivQrcode = (ImageView) convertView.findViewById(R.id.iv_qrcode);
		
		// A cancelable dialog, so back or an outside tap can dismiss it after it is shown.
		qrDialog = new Dialog(getActivity(), R.style.dialog);
		qrDialog.setCancelable(true);
		View qrView = LayoutInflater.from(getActivity()).inflate(R.layout.dialog_group_scan, null);
		qrDialog.setContentView(qrView);
		
		getUserQrCodeAsync();
	}
	
	/**
	 * Asks "getUserQrCode" with an empty parameter map. On success the posted obj is the
	 * "qrCodeSrc" value; on failure it is the server's error text.
	 */
	private void getUserQrCodeAsync() {
		Map<String, Object> params = new HashMap<String, Object>();
		ServerEngine.serverCall("getUserQrCode", params, new ServerCallback() {
			@Override
			public boolean serverCallback(String methodName, Map<String, Object> returnDates, boolean isSuccess, int errorCode, String errorStr, Map<String, Object> cookie) {
				Message message = Message.obtain();
				int what=isSuccess ? GET_QRCODE_OK : GET_QRCODE_ERR;
				Object msg =errorStr;
				// If reading returnDates throws, for example when the map is null on success, the
				// message switches to GET_QRCODE_ERR with a fixed text.
				try {
					message.what=what;
					message.obj=isSuccess ? returnDates.get("qrCodeSrc") : msg;
				} catch (Exception e) {
					message.what=GET_QRCODE_ERR;
					message.obj="获取群组二维码失败！";
				}
				mHandler.sendMessage(message);
				return true;
			}
		},false);
	}
	
	/**
	 * Closes the app without signing out: unlike logout, the user id and password are kept. The
	 * steps run only after the user confirms.
	 */
	private void exit() {
		ConfirmDialog confirmDialog = new ConfirmDialog(getActivity(), getResources().getString(R.string.hint), getResources().getString(R.string.exit_message), new OnClickOKListener() {
            @Override
            public void doOK() {
            	try {
            		Log.i("", "confirmDialog-doOk-->正在退出");
    				// The MQTT state is set to "ABANDON" before MessageService is stopped. Any
    				// exception in these steps is caught and ignored.
    				DE.setMqttSettingState("ABANDON");
    				DE.getApplicationContext().stopService(new Intent(DE.getApplicationContext(), MessageService.class));
    				NotificationUtils.cancelAllNotification(getActivity());
    				getActivity().finish();
    				Log.i("", "confirmDialog-doOk-->退出完成");
            	} catch (Exception e) {
				}
            }

			@Override
			public void doCancel() {
			}
        });
		confirmDialog.show();	
	}
	
	/**
	 * One shared listener dispatches on the clicked view's id; an id with no case does nothing.
	 */
	private OnClickAvoidForceListener onClickAvoidForceListener = new OnClickAvoidForceListener() {
		@Override
		public void onClickAvoidForce(View v) {
			switch (v.getId()) {
			case R.id.rel_person_information:
			{
				Intent intent = new Intent();
				intent.setClass(getActivity(), MineInfoActivity.class);
				startActivity(intent);
				break;
			}
			case R.id.rel_my_workstate:
			{
				Intent intent = new Intent(getActivity(),PersonalWorkState.class);
				startActivity(intent);
				break;
			}
			case R.id.rel_my_collection:
			{
				Intent intent = new Intent(getActivity(),PersonalCollectActivity.class);
				startActivity(intent);
				break;
			}
			case R.id.rel_my_public_manager:
			{
				Intent intent = new Intent(getActivity(),WebActivity.class);
				intent.putExtra("url", "http://portal.example/mobile-app/module/appmanage/login.jsp");
				intent.putExtra("publicId", "pub_213");
				startActivity(intent);
				break;
			}
			case R.id.rel_my_schedule:
			{
				Intent intent = new Intent(getActivity(),TaskCalendarActivity.class);
				startActivity(intent);
				break;
			}
			case R.id.rel_personal_setting:
			{
				Intent intent = new Intent();
				intent.setClass(getActivity(), SettingActivity.class);
				startActivity(intent);
				break;
			}
			case R.id.rel_personal_subject:
			{
				Intent intent = new Intent(getActivity(), PersonalThemeActivity.class);
	    		// Started with request code 0 so a result can come back to the host; no result
	    		// handling is shown in this class.
	    		startActivityForResult(intent,0);
				break;
			}
			case R.id.lin_common_right_function:
				getPopupWindow();
				break;
				
			case R.id.rel_personal_about:
			{
				Intent intent = new Intent();
				intent.setClass(getActivity(), AboutActivity.class);
				startActivity(intent);
				break;
			}
			// After confirmation, shows progress and calls "loginOut"; the callback turns the
			// outcome into LOGIN_OUT_OK or LOGIN_OUT_ERR for the handler.
			case R.id.lin_btn_loginout:
			{
				ConfirmDialog confirmDialog = new ConfirmDialog(getActivity(), getResources().getString(R.string.hint), getResources().getString(R.string.logout_message), new OnClickOKListener() {
					@Override
					public void doOK() {
						Log.i("", "confirmDialog-doOk-->正在登出，调用接口loginOut");
						showProgress("正在登出...");
						ServerCallback serverCallback=new ServerCallback() {
							@Override
							public boolean serverCallback(String methodName, Map<String, Object> returnDates, boolean isSuccess, int errorCode, String errorStr, Map<String, Object> cookie) {
								Message message = Message.obtain();
								message.what = isSuccess ? LOGIN_OUT_OK : LOGIN_OUT_ERR;
								message.obj = isSuccess ?"成功注销！":"注销失败！";
								mHandler.sendMessage(message);
								Log.i("", "confirmDialog-doOk-->正在登出，调用接口loginOut " + " 完成！");
								return true;
							}
						};
						// Passes null parameters and uses the three-argument serverCall, unlike
						// the other calls here, which pass a map and false.
						ServerEngine.serverCall("loginOut", null,serverCallback);
					}
					@Override
					public void doCancel() {
						
					}
				});
				confirmDialog.show();
				break;
			}
			case R.id.lin_btn_exit:
				
				exit();
				break;
			}

		}
	};


	/**
	 * 强制刷新通讯录
	 */
	protected void refreshAdBookForced() {
		// Forces a fresh address-book download. Every outcome, whether success, storage error or
		// request failure, posts CONTACT_FOCES_UPDATE_RESULT with a text for the toast.
		showProgress();
		ServerCallback callback=new ServerCallback() {
			@Override
			public boolean serverCallback(String methodName, Map<String, Object> returnDates, boolean isSuccess, int errorCode, String errorStr, Map<String, Object> cookie) {
				Message message = Message.obtain();
				if (isSuccess) {
					try {
						// The response nests the address book under "txl", which holds a "version"
						// string and an "updates" list of row maps.
						Map<String, Object> addrBookResult=(Map<String, Object>) returnDates.get("txl");
						String addrBookVersion=(String) addrBookResult.get("version");
						List<Map<String, Object>> updates=(List<Map<String, Object>>) addrBookResult.get("updates");
						if (updates != null) {
							 // The version is stored per user: for real id "1001" the key is
							 // "1001AddressBookVersion". It is only stored when an updates list is
							 // present.
							 DE.setGlobalVar(DE.getUserRealId()+"AddressBookVersion", addrBookVersion);
							// 更改通讯录的数据库同时更改DE中的一个变量全局的通讯录版本
							ContactDao.updataDBwithSQLiteStatement(updates, true);
							// The "ContactChangeMessage" broadcast goes out only when at least one
							// row changed; an empty list still updates the version but sends
							// nothing.
							if (updates.size()>0) {
								 Intent intent = new Intent("ContactChangeMessage");
								 getActivity().sendBroadcast(intent);
							 }
						}
						message.obj = "更新通讯录成功！";
					} catch (Exception e) {
						message.obj = "更新入库失败！";
						e.printStackTrace();
					}
				} else {
					message.obj = "获取数据失败！";
				}
				message.what = CONTACT_FOCES_UPDATE_RESULT;
				mHandler.sendMessage(message);
				return true;
			}
		};
		Map<String, Object> params = new HashMap<String, Object>();
		ServerEngine.serverCall("refreshAdBookForced", params,callback,false);
	}


	/**
	 * Builds and immediately shows a dropdown list anchored under right_info_btn. The view,
	 * adapter and window are kept in the fields at the end of the class.
	 */
	protected void createPopWindow() {
		
		View view = getActivity().getLayoutInflater().inflate(R.layout.activity_listview_setting, null, false);
		listview = (ListView) view.findViewById(R.id.listview);
		str = new String[] { "添加朋友", "扫一扫", "意见反馈" };
		adapter = new PopWindowPlusAdapter(getActivity(), str);
		listview.setAdapter(adapter);
		// PopupWindowPlus弹出框，全局变量，用于控制弹出框的关闭，listview的点击时间样式设定，popUpWindow的弹出时间
		DisplayMetrics outMetrics = new DisplayMetrics();
		getActivity().getWindowManager().getDefaultDisplay().getMetrics(outMetrics);
		// The popup is half the screen width; a 1080-pixel-wide display gives 540.
		int width = outMetrics.widthPixels/2;
		popupWindow = new PopupWindow(view, width, LayoutParams.WRAP_CONTENT);
		popupWindow.setFocusable(true);
		// Focusable, so the list can receive key events such as back; it drops 3 pixels below the
		// anchor.
		popupWindow.showAsDropDown(right_info_btn, 0, 3);
		// Any touch on the popup's content dismisses it and clears the field; returning false lets
		// the touch continue to the list.
		view.setOnTouchListener(new OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if (popupWindow != null && popupWindow.isShowing()) {
					popupWindow.dismiss();
					popupWindow = null;
				}
				return false;
			}
		});

		// The back key dismisses the popup; a second press finds popupWindow null and does
		// nothing.
		listview.setOnKeyListener(new OnKeyListener() {
			@Override
			public boolean onKey(View v, int keyCode, KeyEvent event) {
				if (keyCode == KeyEvent.KEYCODE_BACK) {
					if (popupWindow != null && popupWindow.isShowing()) {
						popupWindow.dismiss();
						popupWindow = null;
					}
				}
				return false;
			}
		});

		// listView的设置
		listview.setOnItemClickListener(new OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// Positions follow the order of str: 0 opens friend search, 1 opens the scanner
				// and 2 opens feedback.
				if (position==0) {
					//添加朋友
					Intent intent = new Intent();
					intent.setClass(getActivity(), SearcherFriendActivity.class);
					startActivity(intent);
				} else if (position==1) {
					//扫一扫
					ScanUtil.openScanActivity(getActivity());
				} else if (position==2) {
					//意见反馈
					Intent intent = new Intent();
					intent.setClass(getActivity(), FeedBackActivity.class);
					startActivity(intent);
				}
			}
		});
	}

	/**
	 * Reloads the head image and the name line from DE's global values, using the same URL and
	 * label rules as initViews.
	 */
	public void refresh() {
		String imageurl = StringUtil.Object2String(DE.getGlobalVar("headImg"));
		if (!imageurl.startsWith("http")) {
			imageurl = CloudEngine.getfileHostURL() + imageurl;
		}
		Log.d("pplu", imageurl);
		getImageFetcherInstance(getActivity()).loadImage(getActivity(), imageurl, linkmanImg);
		String relation="";
		if(DE.getGlobalVar("type")==null){
			relation="";
		}else{
			String type=DE.getGlobalVar("type").toString();
			if(type.equals("T"))
				relation="教职工";
			else
				relation="学生";
		}
		nameTextView.setText(DE.getGlobalVar("userName") != null ? DE.getGlobalVar("userName").toString()+"("+relation+")" : "");
	}
    /**
     * Shows the base class's popup under the title bar. The id passed back is the index into str
     * and res, so 0, 1 and 2 match the three labels and icons.
     */
    private void getPopupWindow(){
    	String str[]={"添加好友","扫一扫","意见反馈"};
    	int res[]={R.drawable.add_friends,R.drawable.scan,R.drawable.feedback};
        getPopupWindow(str, res,windowtitle,new PopupWindowListener() {
    		@Override
    		public void onClick(int id, String name) {
    					if (id==0) {
    						Intent intent = new Intent();
    						intent.setClass(getActivity(), SearcherFriendActivity.class);
    						startActivity(intent);
    					} else if (id==1) {
    						ScanUtil.openScanActivity(getActivity());
    					} else if (id==2) {
    						Intent intent = new Intent();
    						intent.setClass(getActivity(), FeedBackActivity.class);
    						startActivity(intent);
    					}
    		}
    	});
    }
	

	
	/**
	 * 上传文件
	 * 
	 * @param params
	 */
	protected void uploadFile(Map<String, Object> params) {
		// The remote name is "HEAD_IMG/" plus the generated file name. The whole params map goes
		// along with the call, and the callback is cloudClallBack.
		CloudEngine.writeFile(params.get("file").toString(), "HEAD_IMG/" + params.get("filename").toString(), params, cloudClallBack);
	}

	/**
	 * Saves the uploaded image's URL on the server for the current user. Only a successful call
	 * whose "result" value reads "true" updates the stored "headImg" and posts WHAT_REFLAS;
	 * anything else posts WHAT_FAIL.
	 */
	private void setImageView(final String url) {
		Map<String, Object> params1 = new HashMap<String, Object>();
		params1.put("user_id", DE.getUserId());
		params1.put("headImg", url);
		showProgress();
		ServerCallback serverCallback=new ServerCallback() {
			@Override
			public boolean serverCallback(String methodName, Map<String, Object> returnDates, boolean isSuccess, int errorCode, String errorStr, Map<String, Object> cookie) {
				closeProgress();
				// The check compares the text of "result", so both a Boolean true and the string
				// "true" pass.
				if (isSuccess && returnDates.get("result")!=null &&returnDates.get("result").toString().equals("true")) {
					DE.setGlobalVar("headImg", url);
					mHandler.sendEmptyMessage(WHAT_REFLAS);
				} else {
					mHandler.sendEmptyMessage(WHAT_FAIL);
				}
				return true;
			}
		};
		ServerEngine.serverCall("updateHeadImg", params1, serverCallback,false);
	}
	
	/**
	 * Turns the cloud upload result into a handler message. A failure posts WHAT_FAIL at once; a
	 * success posts WHAT_UPLOADFILE carrying the returned location.
	 */
	private CloudCallback cloudClallBack = new CloudCallback() {

		@Override
		public boolean cloudCallback(String methodName, Object cookie, String msg, boolean isSuccess, int errorCode, String errorStr) {
			if (!isSuccess) {
				mHandler.sendEmptyMessage(WHAT_FAIL);
				return true;
			}
			Message message = Message.obtain();
			// When the cookie handed back is a Map, the returned msg is added to it under "url",
			// which is the key the WHAT_UPLOADFILE case reads.
			if(cookie instanceof Map){
				Map<String, Object> params = (Map<String, Object>) cookie;
				params.put("url", msg);
				message.obj = params;
			}else{
				message.obj = msg;
			}
			message.what = WHAT_UPLOADFILE;
			mHandler.sendMessage(message);
			return true;
		}
	};

	/**
	 * Reads the image picked in the returned Intent, builds the file path, the generated name and
	 * the size, and passes them to uploadFile. Any exception, including a null data or scheme, is
	 * caught and only printed, so nothing is uploaded.
	 */
	public void uploadHeadImage(Intent data) {
		try {
			String fileName = "";
			String path = "";
			String fileSize = "";
			Uri selectedImage = data.getData();
			// A content URI is resolved through the media store to get the real file path and its
			// size.
			if (selectedImage.getScheme().compareTo(ContentResolver.SCHEME_CONTENT) == 0) {
				Cursor cursor = getActivity().getContentResolver().query(selectedImage, null, null, null, null);// 查询resolver
				try {
				cursor.moveToFirst();
				 path = cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Images.ImageColumns.DATA));
				// The extension is uppercased: "/sdcard/a.jpg" gives "JPG". A path with no dot
				// gives lastIndexOf -1, so the whole path becomes the suffix.
				String suffix = path.substring(path.lastIndexOf(".") + 1).toUpperCase();
				 fileSize = cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Images.ImageColumns.SIZE));
				 // Math.random() * Integer.MAX_VALUE is a double, so user "u1" with random 0.5
				 // gives "pic_u11.0737418235E9.JPG".
				 fileName = "pic_" + DE.getUserId() + Math.random() * Integer.MAX_VALUE + "." + suffix;
				} finally {
					if (cursor != null) {
						cursor.close();
					}
				}
			} else if (selectedImage.getScheme().compareTo(ContentResolver.SCHEME_FILE) == 0) {
				 // A file URI uses its own path, the extension "jpg" and a fixed size text of
				 // "100". For any other scheme, path, name and size stay empty strings.
				 path = selectedImage.getPath();
				 fileName = "pic_" + DE.getUserId() + Math.random() * Integer.MAX_VALUE + "." + "jpg";
				 fileSize = "100";
			}
			Map<String, Object> params = new HashMap<String, Object>();
			params.put("file", path);
			params.put("filename", fileName);
			params.put("length", fileSize);
			uploadFile(params);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Returns false in every case, so the touch does not block the click listener on my_workstate.
	 */
	@Override
	public boolean onTouch(View v, MotionEvent event) {
		return false;
	}
	
	/**
	 * Returns false in every case.
	 */
	@Override
	public boolean onBackPressed() {
		return false;
	}
	
	/**
	 * State shared by createPopWindow and its listeners. popupWindow is set to null when the popup
	 * is dismissed, which is why each listener checks it for null first.
	 */
	private ListView listview;
	private PopWindowPlusAdapter adapter;
	private PopupWindow popupWindow;
	private String[] str;
	private MyPopupWindow mp;
}
