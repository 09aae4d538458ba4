/*
 * Builds the home screen: the user's avatar, name and work state, and a news list whose header
 * shows the located city, the weather and a paged grid of public accounts ending in an "add more"
 * tile. onCreateTaskLoadData fills the account list, onCreateView inflates the layout and
 * initViews wires every view, starts location and sends the first server requests. Server
 * callbacks and the location listener store results in fields and post message codes to
 * newsHandler, which applies them to the views. The work-state choice is saved to global variables
 * and to the server. onResume reloads the avatar, the work state and the grid.
 */
package com.meltano.msc.mobilechinacreator.ui.fragment;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import com.baidu.location.BDLocation;
import com.baidu.location.BDLocationListener;
import com.baidu.location.LocationClient;
import com.baidu.location.LocationClientOption;
import com.meltano.msc.mobilechinacreator.R;
import com.meltano.msc.mobilechinacreator.dataengine.CloudEngine;
import com.meltano.msc.mobilechinacreator.dataengine.DE;
import com.meltano.msc.mobilechinacreator.dataengine.ServerCallback;
import com.meltano.msc.mobilechinacreator.dataengine.ServerEngine;
import com.meltano.msc.mobilechinacreator.ui.activity.friend.SearcherFriendActivity;
import com.meltano.msc.mobilechinacreator.ui.activity.message.MessageDetailViewActivity;
import com.meltano.msc.mobilechinacreator.ui.activity.personal.PersonalNameSetting;
import com.meltano.msc.mobilechinacreator.ui.activity.publicnum.HomeAppSortActivity;
import com.meltano.msc.mobilechinacreator.ui.activity.publicnum.MyPublicNumActivity;
import com.meltano.msc.mobilechinacreator.ui.activity.setting.FeedBackActivity;
import com.meltano.msc.mobilechinacreator.ui.activity.webview.WebActivity;
import com.meltano.msc.mobilechinacreator.ui.adapter.AppGridViewAdapter;
import com.meltano.msc.mobilechinacreator.ui.adapter.NewListAdapter;
import com.meltano.msc.mobilechinacreator.ui.adapter.PopWindowPlusAdapter;
import com.meltano.msc.mobilechinacreator.ui.base.BaseMSCFragment;
import com.meltano.msc.mobilechinacreator.ui.extend.CircularImage;
import com.meltano.msc.mobilechinacreator.ui.extend.GridViewPager;
import com.meltano.msc.mobilechinacreator.ui.extend.MyPopupWindow;
import com.meltano.msc.mobilechinacreator.ui.listener.OnClickAvoidForceListener;
import com.meltano.msc.mobilechinacreator.uitls.DateUtil;
import com.meltano.msc.mobilechinacreator.uitls.ScanUtil;
import com.meltano.msc.mobilechinacreator.uitls.StringUtil;
import com.meltano.msc.mobilechinacreator.uitls.WindowTitleUtil;
import com.meltano.msc.mobilechinacreator.uitls.bitmap.BitmapUtils;
import com.meltano.msc.mobilechinacreator.uitls.ormLite.DictDataAccount;
import com.meltano.msc.mobilechinacreator.uitls.ormLite.DictDataAccountDao;
import com.meltano.msc.mobilechinacreator.uitls.ormLite.PublicAccount;
import com.meltano.msc.mobilechinacreator.uitls.ormLite.PublicAccountDao;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class HomePageFragment extends BaseMSCFragment {
	private List<String> workStateNames;
	private AppGridViewAdapter appGridViewAdapter;
	private PopupWindow popupWindow;
	private PopWindowPlusAdapter popuAdapter;
	private List<PublicAccount> datalist = null;
	private TextView weather_Temperature;
	private TextView scale_Temperature;
	private ImageView ivWeatherPic;
	private ImageView ivMinus;
	private ImageView ivFirstNum;
	private ImageView ivSecNum;
	private TextView tv_workstate;
	private String[] popupItems;
	private ListView lv;
	/**
	 * Index of the work state last picked in the popup; saveworkstate writes it to "workinfo".
	 */
	private int count;
	private ListView newListView;
	private NewListAdapter newListAdapter;
	/**
	 * weatherlist holds weather from a server callback; oldweatherlist holds the map that
	 * serverCall returns directly, and is used only when weatherlist is still null.
	 */
	private Map<String, String> weatherlist;
	private Map<String, String> oldweatherlist;
	private MyLocationListenner myListener = new MyLocationListenner();
	/**
	 * newsList holds articles from the callback and is preferred; oldnewsList holds articles from
	 * the map that serverCall returns directly.
	 */
	private List<Map<String, String>> newsList;
	private List<Map<String, String>> oldnewsList;

	private LocationClient mLocClient;
	private LinearLayout AppbottomIndex;
	private TextView city;
	private GridViewPager gridVpApp;
	private ImageView ivAdd;
	private ImageView ivHeadImg;
	private TextView tvMyName;
	private ScrollView scroll;
	/**
	 * Request map shared by queryWeather and getXiaoLi; getXiaoLi clears it, but queryWeather only
	 * puts "cityName", so a weather request sent after getXiaoLi also carries "user_id".
	 */
	private Map<String, Object> weatherParams;
	private MyPopupWindow workStatePopup;
	private TextView xiaoli;
	private RelativeLayout windowtitle;
	private ListView listview;
	private View headView;
	private boolean isShowDelete = false;
	/**
	 * Number of grid pages at eight apps per page, computed after the "add more" tile is appended.
	 */
	private int page = 0;
	/**
	 * Index of the page whose dot initBottomIndex draws large and in the title color.
	 */
	private int curentItem = 0;
	private View reaal_workstate;
	/**
	 * Maps a digit 0-9 to its drawable, so numPics[d] is the image for digit d of the temperature.
	 */
	private int[] numPics = new int[] { R.drawable.n0, R.drawable.n1,
			R.drawable.n2, R.drawable.n3, R.drawable.n4, R.drawable.n5,
			R.drawable.n6, R.drawable.n7, R.drawable.n8, R.drawable.n9 };

	private OnAppGridViewItemClick onAppGridViewItemClick = new OnAppGridViewItemClick();

	/**
	 * Opens the target of a tapped grid tile: the "addMore" tile from createAddMoreItem leads to
	 * MyPublicNumActivity, an account with a non-blank indexUrl opens in WebActivity, and any
	 * other account opens a p2p message screen keyed by its appId.
	 */
	private class OnAppGridViewItemClick implements AdapterView.OnItemClickListener {
		@Override
		public void onItemClick(AdapterView<?> parent, View view,
				int position, long id) {
			PublicAccount temp = (PublicAccount) parent
					.getItemAtPosition(position);
			if ("addMore".equals(temp.appId)) {
				Intent intent = new Intent(getActivity(),
						MyPublicNumActivity.class);
				startActivity(intent);
			} else {
				if (!StringUtil.isBlank(temp.indexUrl)) {
					Intent intent = new Intent(getActivity(), WebActivity.class);
					intent.putExtra("url", temp.indexUrl);
					intent.putExtra("senderId", "PUB_5");
					startActivity(intent);
				} else {
					Intent intent = new Intent();
					intent.putExtra("sessionType", "p2p");
					intent.putExtra("messtype", "3");
					intent.putExtra("record_DB_ID", temp.appId);
					intent.putExtra("recordID", temp.appId);
					intent.setClass(getActivity(), MessageDetailViewActivity.class);
					startActivity(intent);
				}
			}
		}
	}
	private OnAppGridViewItemLongClick onAppGridViewItemLongClick = new OnAppGridViewItemLongClick();

	/**
	 * Any long press on a grid tile opens HomeAppSortActivity; returning true consumes the press
	 * so the click listener does not also fire.
	 */
	private class OnAppGridViewItemLongClick implements AdapterView.OnItemLongClickListener {

		@Override
		public boolean onItemLongClick(AdapterView<?> parent, View view,
				int position, long id) {
			Intent intent = new Intent();
			intent.setClass(getActivity(), HomeAppSortActivity.class);
			getActivity().startActivity(intent);
			return true;
		}

	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	protected Object onCreateTaskLoadData(Object... params) {
		try {
			datalist = PublicAccountDao.getHomePublicAccount();
			datalist.add(createAddMoreItem());
			if (datalist.size() % 8 == 0) {
				page = datalist.size() / 8;
			} else {
				page = datalist.size() / 8 + 1;
			}

		} catch (SQLException e) {
			e.printStackTrace();
		}

		return null;
	}

	@Override
	protected Object onEndTaskAddView(Object resultInfo) {
		// Skips the inflate when the fragment has no view yet; otherwise replaces convertView with
		// a fresh copy of the layout, inflated with no parent.
		if (getView() == null) {
			return null;
		}
		convertView = inflater.inflate(R.layout.fragment_main_home, null);
		return null;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// Inflates with the container but attachToRoot false, so the fragment manager adds the
		// view itself; initViews must run right after because every view lookup reads convertView.
		convertView = inflater.inflate(R.layout.fragment_main_home, container, false);
		this.initViews();
		return convertView;
	}

	/*
	 * 初始化视图
	 */
	private void initViews() {

		weatherParams = new HashMap<String, Object>();
		// An empty click listener makes the root view clickable, so taps on blank areas stop at
		// this view.
		convertView.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				
			}
		});
		// The header layout holds the city, weather and app grid; it is inflated apart from the
		// root and later added to newListView as a header.
		headView = inflater.inflate(R.layout.activity_headview_home, null);
		WindowTitleUtil.getRightLayout(convertView, 0).setOnClickListener(
				onClickAvoidForceListener);
		ivHeadImg = (ImageView) convertView.findViewById(R.id.iv_head_img);
		String headImg = (String) DE.getGlobalVar("headImg");
		if (headImg != null) {
			getImageFetcherInstance(getActivity()).loadImage(getActivity(),
					headImg, ivHeadImg);
		}
		
		tvMyName = (TextView) convertView.findViewById(R.id.tv_my_name);
		tvMyName.setText((String) DE.getGlobalVar("userName"));
		xiaoli = (TextView) convertView.findViewById(R.id.xiaoli);
		getXiaoLi();

		city = (TextView) headView.findViewById(R.id.weather_city);
		weather_Temperature = (TextView) headView
				.findViewById(R.id.weatherTemperature);
		scale_Temperature = (TextView) headView
				.findViewById(R.id.Temperature_scale);
		reaal_workstate = (View) convertView
				.findViewById(R.id.reaal_workstate);
		ivWeatherPic = (ImageView) headView.findViewById(R.id.iv_weather_pic);
		ivMinus = (ImageView) headView.findViewById(R.id.iv_minus);
		ivFirstNum = (ImageView) headView.findViewById(R.id.iv_first_num);
		ivSecNum = (ImageView) headView.findViewById(R.id.iv_sec_num);
		ivHeadImg.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {

				Intent intent = new Intent(getActivity(),
						PersonalNameSetting.class);
				startActivity(intent);

			}
		});

		tv_workstate = (TextView) convertView
				.findViewById(R.id.tv_my_workstate);

		// The popup's starting index comes from "workinfo", or 0 when unset; the loop below
		// replaces it with the position of the name matching "workstate".
		String itemIndex = "";
		if (DE.getGlobalVar("workinfo") != null) {
			itemIndex = String.valueOf(DE.getGlobalVar("workinfo"));
		} else {
			itemIndex = String.valueOf(0);
		}
		try {
			// Dictionary type "7" provides the work-state names; the list order is the popup
			// order, so a popup position indexes straight into dictList.
			dictList = DictDataAccountDao.queryDictDataAccount("7");
			workStateNames = new ArrayList<String>();
			for (int i = 0; i < dictList.size(); i++) {
				
				workStateNames.add(dictList.get(i).getDictdataName());
				if (dictList.get(i).getDictdataName()
						.equals(DE.getGlobalVar("workstate"))) {
					itemIndex = String.valueOf(i);
					DE.setGlobalVar("workinfo", itemIndex);
				}
			}
		} catch (SQLException e) {
			e.printStackTrace();
		}
		tv_workstate
				.setText(DE.getGlobalVar("workstate") == null ? ""
						: DE.getGlobalVar("workstate").toString());

		listview = lv = (ListView) View.inflate(getActivity(),
				R.layout.popupwindow_listview, null).findViewById(
				R.id.popupwindow_lv);
		workStatePopup = new MyPopupWindow(getActivity(), workStateNames,
				new AdapterView.OnItemClickListener() {

					@Override
					public void onItemClick(AdapterView<?> arg0, View arg1,
							int position, long id) {
						// Shows the chosen name first, because saveworkstate reads the new state
						// from this TextView's text.
						tv_workstate.setText(dictList
								.get((int) position).getDictdataName());

						count = (int) position;
						workStatePopup.setCount(count);
						saveworkstate();
						workStatePopup.dismiss();
					}
				});

		// Undoes the dimming from the work-state click listener when the popup closes by any
		// means.
		workStatePopup.setOnDismissListener(new PopupWindow.OnDismissListener() {
			@Override
			public void onDismiss() {
				backgroundAlpha(1.0F);
			}
		});
		workStatePopup.setCount(Integer.valueOf(itemIndex));
		reaal_workstate.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				backgroundAlpha(0.7f);
				// Drops the popup under the title bar, shifted right by one twentieth of the
				// display width.
				workStatePopup.showAsDropDown(
						windowtitle,
						getActivity().getWindowManager().getDefaultDisplay()
								.getWidth() / 20, 3);

			}
		});
		newListView = (ListView) convertView.findViewById(R.id.newListView);
		// The header must be added before setAdapter; it then sits at list position 0, so clicks
		// on it get a null item.
		newListView.addHeaderView(headView);
		newListView.setHeaderDividersEnabled(false);
		newListAdapter = new NewListAdapter(getActivity(),
				BitmapUtils.getInstance(getActivity()),
				new ArrayList<Map<String, String>>());
		newListView.setAdapter(newListAdapter);
		getNewsData();
		windowtitle = (RelativeLayout) convertView
				.findViewById(R.id.windowtitle);
		// 底部索引
		this.AppbottomIndex = (LinearLayout) headView
				.findViewById(R.id.AppbottomIndex);
		gridVpApp = (GridViewPager) headView.findViewById(R.id.grid_vp_app);

		// Passes the data loaded by onCreateTaskLoadData; the grid pages it with AppbottomIndex as
		// the dot row and the listeners above for taps.
		gridVpApp.setApps(datalist, AppbottomIndex, onAppGridViewItemClick,
				onAppGridViewItemLongClick);
		// 设置ViewPager的缩放效果
		gridVpApp.setPageTransformer(true, new ViewPager.PageTransformer() {
			@Override
			public void transformPage(View page, float position) {

				// Example for (0,1]: at position 0.5 the page is half transparent, shifted left by
				// half its width and scaled to 0.25*0.5+0.75 = 0.875, so an incoming page grows
				// from 75% to full size while fading in.
				if (position < -1) { // [-Infinity,-1)
					// 屏幕左边 无效果
					page.setAlpha(0);
				} else if (position <= 0) { // [-1,0]
					page.setAlpha(1);
					page.setTranslationX(0);
					page.setScaleX(1);
					page.setScaleY(1);
				} else if (position <= 1) { // (0,1]
					// 缩小
					page.setAlpha(1 - position);
					page.setTranslationX(page.getWidth() * -position);
					float scaleFactor = 0.25f * (1 - Math.abs(position)) + 0.75f;
					page.setScaleX(scaleFactor);
					page.setScaleY(scaleFactor);

				} else { // (1,+Infinity]
					// 屏幕右侧
					page.setAlpha(0);
				}

			}
		});
		
		// 开启定位
		if (mLocClient != null) {
			mLocClient.unRegisterLocationListener(myListener);
			mLocClient.stop();
		}
		mLocClient = new LocationClient(DE.getApplicationContext());
		mLocClient.registerLocationListener(myListener);
		LocationClientOption option = new LocationClientOption();
		// Location uses no GPS, asks for a full address so getCity() has a value, and repeats
		// every 1800000 ms, which is 30 minutes.
		option.setOpenGps(false);
		option.setIsNeedAddress(true);
		option.setAddrType("all");// 返回的定位结果包含地址信息
		option.setCoorType("bd09ll"); // 设置坐标类型
		option.setScanSpan(1800000);
		mLocClient.setLocOption(option);
		mLocClient.start();
		if (mLocClient != null && mLocClient.isStarted()) {
			Log.i("start", "定位服务开始");
			mLocClient.requestLocation();
		} else {
			Log.i("fail", "mLocClient is null or not started");
		}

		// Runs the weather query for the default city only when neither Wi-Fi nor mobile is
		// connected; with a connection, the location callback starts the query.
		if (!isNetConnected(getActivity())) {
			queryWeather("长沙市");
		}
	}

	/**
	 * Syncs the popup index and label from "workinfo" and "workstate"; a blank or missing
	 * "workinfo" leaves the popup index unchanged, and a missing "workstate" shows an empty label.
	 */
	public void refreshWorkState() {
		if (DE.getGlobalVar("workinfo") != null
				&& DE.getGlobalVar("workinfo").trim().length() != 0) {
			workStatePopup.setCount(Integer.parseInt(DE
					.getGlobalVar("workinfo")));
		}
		tv_workstate
				.setText(DE.getGlobalVar("workstate") == null ? ""
						: DE.getGlobalVar("workstate").toString());
	}

	private void saveworkstate() {
		Map<String, Object> reqParams = new HashMap<String, Object>();
		// Local state is updated before the server call and rolled back if the server refuses it.
		final String oldState = DE.getGlobalVar("workstate") == null ? "" : DE.getGlobalVar("workstate");
		final String oldInfo = DE.getGlobalVar("workinfo") == null ? "" : DE.getGlobalVar("workinfo");
		DE.setGlobalVar("workstate", tv_workstate.getText()
				.toString());
		// count holds the popup position picked just before this call, so "workinfo" stays the
		// index of the name sent below.
		DE.setGlobalVar("workinfo", String.valueOf(count));
		reqParams.put("workStatus", tv_workstate.getText().toString());
		// The callback returns true whether or not the update succeeded; a failure restores both
		// old values and refreshWorkState redraws the label and popup index.
		ServerEngine.serverCall("updateUserInfo", reqParams,
				new ServerCallback() {

					@Override
					public boolean serverCallback(String actionName,
							Map<String, Object> resultParams, boolean isOK,
							int code, String desc,
							Map<String, Object> attrs) {
						if (!isOK) {
							DE.setGlobalVar("workstate", oldState);
							DE.setGlobalVar("workinfo", oldInfo);
							refreshWorkState();
						}
						if (isOK) {
							String resultDesc = null;
							if (resultParams.get("result") != null) {
								resultDesc = resultParams.get("result")
										.toString();
								resultDesc.equals("true");
							}
							return true;
						}
						return true;
					}
				});
	}

	/**
	 * Builds the page dots: nothing is done when page is 0, a single page hides the row, and two
	 * or more pages get one dot each with a right margin of 20. The current page's dot is 24 by 24
	 * and the others are 16 by 16.
	 */
	private void initBottomIndex() {
		// 底部索引是否显示
		if (page == 0) {
			return;
		}
		AppbottomIndex.setVisibility(View.VISIBLE);
		AppbottomIndex.setBackgroundColor(getActivity().getResources().getColor(
				android.R.color.transparent)); // 底部索引背景颜色
		AppbottomIndex.removeAllViews();
		if (page > 1) {

			for (int i = 0; i < page; i++) {
				// 创建ImageView对象
				CircularImage imageview = new CircularImage(getActivity());

				// 当当前位置时设置颜色
				if (curentItem == i) {

					imageview.setImageResource(R.color.common_title); // 正中间索引颜色
					// 设置属性
					LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
							24, 24);
					params.rightMargin = 20;
					params.gravity = Gravity.CENTER_VERTICAL;
					imageview.setLayoutParams(params);
				} else {

					// 其他位置设置颜色
					imageview.setImageResource(R.color.common_gray);
					// 设置属性
					LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
							16, 16);
					params.rightMargin = 20;
					params.gravity = Gravity.CENTER_VERTICAL;
					imageview.setLayoutParams(params);
				}
				// 添加到底部索引中
				AppbottomIndex.addView(imageview);
			}
		} else {
			Log.d("tag", "invisible");
			AppbottomIndex.setVisibility(View.GONE);
		}

	}

	public void getNewsData() {
		// Passes true as the last argument; a non-null map returned straight from the call is kept
		// in oldnewsList and shown at once with code 0, and the callback later posts code 3 with
		// the fresh list or code 1 on failure. Code 1 falls to the handler's default branch and
		// changes nothing.
		Map<String, Object> ret = ServerEngine.serverCall("queryGuestNews",
				new HashMap<String, Object>(), new ServerCallback() {

					@Override
					public boolean serverCallback(String arg0,
							Map<String, Object> map, boolean arg2, int arg3,
							String arg4, Map<String, Object> arg5) {
						if (arg2) {

							newsList = (List<Map<String, String>>) map
									.get("articles");
							newsHandler.sendEmptyMessage(3);

						} else {
							newsHandler.sendEmptyMessage(1);
						}

						return true;
					}
				}, true);
		if (ret != null) {

			oldnewsList = (List<Map<String, String>>) ret.get("articles");
			newsHandler.sendEmptyMessage(0);
		}
	}

	private List<DictDataAccount> dictList;

	/**
	 * Shows a menu 40% of the screen wide under the title bar: a 1080 px display gives a width of
	 * 432 and an x offset of 1060. Touching its content or pressing back dismisses it and clears
	 * popupWindow; positions 0, 1 and 2 open friend search, the scanner and the feedback screen.
	 */
	private void createPopWindow() {
		View view = getActivity().getLayoutInflater().inflate(
				R.layout.activity_listview_setting, null, false);
		listview = (ListView) view.findViewById(R.id.listview);
		popupItems = new String[] { "添加好友", "扫一扫", "创建群" };

		popuAdapter = new PopWindowPlusAdapter(getActivity(), popupItems);
		listview.setAdapter(popuAdapter);
		DisplayMetrics dm = new DisplayMetrics();
		getActivity().getWindowManager().getDefaultDisplay().getMetrics(dm);
		// 创建popupwindow
		int w = dm.widthPixels;
		int popwidth = (int) (w * 0.4);
		popupWindow = new PopupWindow(view, popwidth,
				ViewGroup.LayoutParams.WRAP_CONTENT);
		popupWindow.setFocusable(true);
		popupWindow.showAsDropDown(windowtitle,
				(dm.widthPixels - 20) * 1 / 1, 1);

		view.setOnTouchListener(new View.OnTouchListener() {
			public boolean onTouch(View v, MotionEvent event) {
				if (popupWindow != null && popupWindow.isShowing()) {
					popupWindow.dismiss();
					popupWindow = null;
				}
				return false;
			}
		});

		listview.setOnKeyListener(new View.OnKeyListener() {
			public boolean onKey(View v, int keyCode, KeyEvent event) {
				if ((keyCode == KeyEvent.KEYCODE_BACK)
						&& popupWindow != null && popupWindow.isShowing()) {
					popupWindow.dismiss();
					popupWindow = null;
					return false;
				}
				return false;
			}
		});

		listview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				if (position == 0) {
					Intent intent1 = new Intent();
					intent1.setClass(getActivity(),
							SearcherFriendActivity.class);
					startActivity(intent1);
				} else if (position == 1) {
					ScanUtil.openScanActivity(getActivity());
				} else if (position == 2) {
					Intent intent = new Intent();
					intent.setClass(getActivity(), FeedBackActivity.class);
					startActivity(intent);
				}

			}
		});

	}

	private void getPopupWindow() {
		// Passes three labels and three icons in the same order; the listener's pos is the index
		// into both arrays, so a new entry needs a label, an icon and a case added together.
		super.getPopupWindow(new String[] { "添加好友", "扫一扫", "意见反馈" }, new int[] {
				R.drawable.add_friends, R.drawable.scan, R.drawable.feedback },

		windowtitle, new PopupWindowListener() {
			@Override
			public void onClick(int pos, String param) {
				switch (pos) {
				case 0:
					Intent intent1 = new Intent();
					intent1.setClass(getActivity(),
							SearcherFriendActivity.class);
					startActivity(intent1);
					break;

				case 1:
					ScanUtil.openScanActivity(getActivity());
					break;
				case 2:
					Intent intent = new Intent();
					intent.setClass(getActivity(), FeedBackActivity.class);
					startActivity(intent);
					break;

				}

			}
		});
	}

	@Override
	public boolean onBackPressed() {
		return isShowDelete;
	}

	/**
	 * Runs from onResume: reapplies the saved work state, then reloads the accounts with the same
	 * tile and page rules as onCreateTaskLoadData and hands them to the grid again.
	 */
	public void refreshList() {
		
		if (DE.getGlobalVar("workinfo") != null
				&& DE.getGlobalVar("workinfo").trim().length() != 0) {
			workStatePopup.setCount(Integer.parseInt(DE
					.getGlobalVar("workinfo")));
		}
		tv_workstate
				.setText(DE.getGlobalVar("workstate") == null ? ""
						: DE.getGlobalVar("workstate").toString());
		try {
			datalist = PublicAccountDao.getHomePublicAccount();
			datalist.add(createAddMoreItem());
			if (datalist.size() % 8 == 0) {
				page = datalist.size() / 8;
			} else {
				page = datalist.size() / 8 + 1;
			}

		} catch (SQLException e) {
			e.printStackTrace();
		}
		gridVpApp.setApps(datalist, AppbottomIndex, onAppGridViewItemClick,
				onAppGridViewItemLongClick);
		

	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Stops the location client so the 30-minute scan ends once the fragment is gone.
		if (mLocClient != null) {
			mLocClient.stop();
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		refreshheadimg();
		refreshList();
	}

	/**
	 * Server avatars may be relative paths; any value not starting with "http" gets the file host
	 * URL from CloudEngine as a prefix before it loads.
	 */
	public void refreshheadimg() {	
		String headImg = (String) DE.getGlobalVar("headImg");
		if (headImg != null) {
			if (!headImg.startsWith("http")) {
				headImg = CloudEngine.getfileHostURL() + headImg;
			}
			getImageFetcherInstance(getActivity()).loadImage(getActivity(),
					headImg, ivHeadImg);
		}
		tvMyName.setText((String) DE.getGlobalVar("userName"));
	}

	/**
	 * 添加更多的
	 * 
	 * @return
	 */
	private PublicAccount createAddMoreItem() {

		PublicAccount temp = new PublicAccount(new HashMap<String, Object>());
		temp.appId = "addMore";
		temp.appName = "添加..";
		temp.imageResource = R.drawable.addapp;
		return temp;
	}

	/**
	 * Shows each located city and queries its weather, but returns early when
	 * "WEATHER_CURRENTTIME" is set and less than 3 has passed by DateUtil.getDiff, so repeated
	 * fixes don't resend the request.
	 */
	public class MyLocationListenner implements BDLocationListener {

		@Override
		public void onReceiveLocation(BDLocation arg0) {

			String getCity = arg0.getCity();
			city.setText(getCity);
			String allTime = (String) DE
					.getGlobalVar("WEATHER_CURRENTTIME");
			if (allTime != null
					&& DateUtil.getDiff(allTime, DateUtil.getCurrentDateTime()) < 3) {
				Log.d("tag", "重复调用天气接口时间小于3秒");
				return;
			}
			queryWeather(getCity);

		}
	}

	public void queryWeather(String cityName) {
		// An empty or null city name falls back to the default city.
		cityName = TextUtils.isEmpty(cityName) ? "长沙市" : cityName;
		weatherParams.put("cityName", cityName);

		// A "weather" map returned straight from the call is shown at once as oldweatherlist; a
		// later successful callback stores weatherlist, posts code 2 and records the time the
		// location listener checks.
		Map<String, Object> ret = ServerEngine.serverCall("queryWeather",
				weatherParams, new ServerCallback() {

					@Override
					public boolean serverCallback(String arg0,
							Map<String, Object> map, boolean arg2, int arg3,
							String arg4, Map<String, Object> arg5) {

						if (arg2) {
							if (map != null && map.get("weather") instanceof Map) {
								weatherlist = (Map<String, String>) map
										.get("weather");
								newsHandler.sendEmptyMessage(2);
								DE.setGlobalVar(
										"WEATHER_CURRENTTIME",
										DateUtil.getCurrentDateTime());
							}
						}

						return false;
					}
				}, true);
		if (ret != null && ret.get("weather") instanceof Map) {

			oldweatherlist = (Map<String, String>) ret.get("weather");
			newsHandler.sendEmptyMessage(2);
		}
	}

	/**
	 * Handles the message codes on the looper of the thread that built the fragment: 0 and 3
	 * rebind the news list, 2 draws the weather, 4 shows the calendar line, and any other code
	 * does nothing.
	 */
	private Handler newsHandler = new Handler(new Handler.Callback() {

		@Override
		public boolean handleMessage(Message msg) {
			switch (msg.what) {
			case 0:
			case 3:

				// Fresh callback data wins; the list returned directly by the call is used only
				// while the callback has not delivered.
				if (newsList != null) {

					newListAdapter.setDateList(newsList);
				} else {
					newListAdapter.setDateList(oldnewsList);
				}
				newListAdapter.notifyDataSetChanged();
				// The click listener is reattached on each refresh; a tap needs an item with "Url"
				// to open it, and "PicUrl" adds the picture and a cleaned "Description" as extras.
				newListView
						.setOnItemClickListener(new AdapterView.OnItemClickListener() {

							private Map<String, Object> map2;

							@Override
							public void onItemClick(AdapterView<?> parent,
									View view, int position, long id) {

								parent.getItemAtPosition(position);

								map2 = (Map<String, Object>) parent
										.getItemAtPosition(position);
								if (map2 != null && map2.get("Url") != null) {
									String url = map2.get("Url").toString();

									Intent intent = new Intent(getActivity(),
											WebActivity.class);
									intent.putExtra("url", url);
									intent.putExtra("senderId", "PUB_5");
									if (map2.get("PicUrl") != null) {
										intent.putExtra("PicUrl", map2.get(
												"PicUrl").toString());
										intent.putExtra("Description",
												StringUtil.remove(StringUtil.Object2String(map2.get(
														"Description"))));
									}
									startActivity(intent);
								}
							}
						});
				break;
			case 2:
				Calendar calendar = Calendar.getInstance();
				int currentTime = calendar.get(Calendar.HOUR_OF_DAY);

				// A successful callback overrides the returned copy: weatherlist is kept once set,
				// and oldweatherlist fills in only when it is null.
				if (weatherlist == null) {
					weatherlist = oldweatherlist;
				}

				scale_Temperature.setText(weatherlist.get("lTemp") + "-"
						+ weatherlist.get("hTemp") + "℃");
				String weather = weatherlist.get("temp");

				// Draws the temperature as digit images: "-12" shows the minus sign, then 1 and 2;
				// "5" shows only the first digit and hides the second.
				if (weather.indexOf("-") != -1) {
					ivMinus.setVisibility(View.VISIBLE);
				} else {
					ivMinus.setVisibility(View.GONE);
				}
				weather = weather.replace("-", "");
				ivFirstNum.setImageResource(numPics[Integer.parseInt(weather
						.substring(0, 1))]);

				if (weather.length() > 1) {
					ivSecNum.setVisibility(View.VISIBLE);
					ivSecNum.setImageResource(numPics[Integer.parseInt(weather
							.substring(1, 2))]);

				} else {
					ivSecNum.setVisibility(View.GONE);
				}

				weather_Temperature.setText(weatherlist.get("temp"));
				Log.i("", "weatherPic->" + weatherlist.get("weatherPic"));
				getImageFetcherInstance(getActivity()).loadImage(getActivity(),
						weatherlist.get("weatherPic"), ivWeatherPic);
				break;
			case 4:
				String xiaoliString = (String) msg.obj;
				if (xiaoliString != null) {

					xiaoli.setVisibility(View.VISIBLE);
					xiaoli.setText(xiaoliString);
				}
				break;
			default:
				break;
			}
			return true;
		}

	});

	/**
	 * Only the title bar's right function area opens the menu; ids from other views are ignored.
	 */
	private OnClickAvoidForceListener onClickAvoidForceListener = new OnClickAvoidForceListener() {

		@Override
		public void onClickAvoidForce(View v) {

			switch (v.getId()) {

			// 在头部右边事件

				case R.id.lin_common_right_function :

					getPopupWindow();
					break;

			}

		}
	};

	/**
	 * 
	 * @param context
	 *            传入一个context
	 * @return boolean
	 */
	public boolean isNetConnected(Context context) {

		// Reports true when any network in the list is CONNECTED and is Wi-Fi or mobile; a missing
		// service or list, or connections of other types only, give false.
		ConnectivityManager connectivity = (ConnectivityManager) context
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		if (connectivity == null)
			return false;

		NetworkInfo[] info = connectivity.getAllNetworkInfo();

		if (info != null) {
			for (int i = 0; i < info.length; i++) {

				if (info[i].getState() == NetworkInfo.State.CONNECTED) {
					if (info[i].getType() == ConnectivityManager.TYPE_WIFI) {
						return true;
					} else if (info[i].getType() == ConnectivityManager.TYPE_MOBILE) {
						return true;
					}
				}

			}
		}
		return false;
	}

	public void getXiaoLi() {
		// Clears the shared request map first so only "user_id" goes out with this request.
		weatherParams.clear();
		weatherParams.put("user_id", DE.getUserId());
		ServerEngine.serverCall("queryCalendar", weatherParams,
				new ServerCallback() {

					@Override
					public boolean serverCallback(String arg0,
							Map<String, Object> map, boolean arg2, int arg3,
							String arg4, Map<String, Object> arg5) {
						if (arg2) {
							if (map != null) {
								// 如果返回结果信息不为空，说明请求成功。
								JSONObject json = new JSONObject(map);
								String week = "";
								try {
									week = (String) json.getString("weekly");
								} catch (JSONException e) {
									e.printStackTrace();
								}

								Message msg = Message.obtain();
								msg.what = 4;
								msg.obj = week;
								newsHandler.sendMessage(msg);
							}
						}
						return false;
					}
				});

	}

}
