/*
 * Builds a public account's bottom menu as TabHost tabs, and shows a popup list of sub-buttons
 * above a tab. The constructor prepares the TabHost and starts a "queryMenus" server call. Each
 * result goes through sendHandlerToUI, which stores the "button" list and posts WHAT_PUBLIC_INIT
 * to the caller's Handler. createBottomView reads that list, so it can only build the tabs after
 * the list has been loaded. The tab click, popup item, key and touch listeners all share the
 * popupWindow field and set it to null once the popup closes, so the next click on a parent tab
 * opens a new popup.
 */
package com.meltano.msc.mobilechinacreator.ui.views.other;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TabHost;
import android.widget.TextView;

import com.meltano.msc.mobilechinacreator.R;
import com.meltano.msc.mobilechinacreator.dataengine.ServerCallback;
import com.meltano.msc.mobilechinacreator.dataengine.ServerEngine;
import com.meltano.msc.mobilechinacreator.ui.adapter.PopWindowAdapter;
import com.meltano.msc.mobilechinacreator.ui.adapter.PopupTabAdapter;
import com.meltano.msc.mobilechinacreator.ui.listener.OnItemClickAvoidForceListener;
import com.meltano.msc.mobilechinacreator.uitls.ChaUtil;
import com.meltano.msc.mobilechinacreator.uitls.StringUtil;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 公众号底部部分
 */
public class BottomPopupView {
	/**
	 * Message code posted to mHandler. arg1 is -1 when the menu list is null or empty, and arg2 is
	 * -1 when the server call failed.
	 */
	public static final int WHAT_PUBLIC_INIT = 1200;
	private LayoutInflater mInflater;
	private PopupTabAdapter tabAdapter;
	private TabHost tabHost;
	/**
	 * Index of the last clicked tab, or -1 for none. A second click on the same tab resets it to
	 * -1 and does nothing else, so a third click acts again.
	 */
	private int currentTab = -1;
	private PopupWindow popupWindow;
	private int width = 0;
	private List<Map<String, Object>> list;
	private String publicId;
	/**
	 * Passes the chosen sub-button map to the callback, then dismisses the popup and clears the
	 * field.
	 */
	private OnItemClickAvoidForceListener onItemclick = new OnItemClickAvoidForceListener() {

		
		public void onItemClickAvoidForce(AdapterView<?> parent, View view,
				int position, long id) {
			Object object = parent.getAdapter().getItem(position);
			if (object != null) {
				onPublicViewClick.onPublicClick((Map<String, Object>) object);
				popupWindow.dismiss();
				popupWindow = null;
			}
		}
	};

	private View.OnClickListener onClickListener = new View.OnClickListener() {

		public void onClick(View v) {
			// The tag is the button map that createBottomView tagged with its "id_index".
			Map<String, Object> data = (Map<String, Object>) v.getTag();
			int i = (Integer) data.get("id_index");
			if (currentTab == i) {
					currentTab = -1;
				return;
			} else {
				currentTab = i;
			}
			// A button map without "type" opens or closes the sub-button popup. A map with "type"
			// switches to that tab and goes straight to the callback.
			if (data == null || data.get("type") == null) {
				getPopupWindow(v);
			} else {
				tabHost.setCurrentTab(i);
				Log.d("tag", (onPublicViewClick == null) + "");
				onPublicViewClick.onPublicClick(data);
			}
		}
	};
	private View.OnKeyListener popKeyListener = new View.OnKeyListener() {

		public boolean onKey(View v, int keyCode, KeyEvent event) {
			// Returns false even after dismissing, so the back key still reaches the other
			// handlers.
			if (keyCode == KeyEvent.KEYCODE_BACK) {
				if (popupWindow != null && popupWindow.isShowing()) {
					popupWindow.dismiss();
					popupWindow = null;
				}
			}

			return false;
		}
	};
	private View.OnTouchListener popTouchListener = new View.OnTouchListener() {

		// Any touch on the popup's root view closes it, and returning true consumes the touch.
		public boolean onTouch(View v, MotionEvent event) {
			if (popupWindow != null && popupWindow.isShowing()) {
				popupWindow.dismiss();
				popupWindow = null;
			}
			return true;
		}
	};
	private ImageView detail_menu_detail;

	/**
	 * The container must hold the TabHost with this id. setup() must run before tabs are added,
	 * and the menu fetch starts at the end of construction.
	 */
	public BottomPopupView(Context mContext, String publicId,
			Handler mHandler, OnPublicViewClick onPublicViewClick,
			ViewGroup container, int width) {
		this.mInflater = LayoutInflater.from(mContext);
		this.publicId = publicId;
		this.mContext = mContext;
		this.mHandler = mHandler;
		this.width = width;
		this.onPublicViewClick = onPublicViewClick;
		tabHost = (TabHost) container
				.findViewById(R.id.message_operate_for_public);
		
		this.tabAdapter = new PopupTabAdapter(mContext, tabHost);
		tabHost.setup();
		getBottonMenuData();
	}

	private Context mContext;
	private OnPublicViewClick onPublicViewClick;
	public interface OnPublicViewClick {
		public void onPublicClick(Map<String, Object> data);
	}


	private Handler mHandler;

	public void getBottonMenuData() {
		Map<String, Object> args = new HashMap<String, Object>();
		args.put("public_id", publicId);
		// The result can arrive both as this return value and through the callback, and each path
		// calls sendHandlerToUI. A null return value posts nothing, because sendHandlerToUI
		// returns early on null data when success is true.
		Map<String, Object> data = ServerEngine.serverCall(
				"queryMenus", args,
				new ServerCallback() {
					@Override
					public boolean serverCallback(String serverAddr,
							Map<String, Object> data, boolean isSuccess,
							int status, String desc, Map<String, Object> args) {
						sendHandlerToUI(data, isSuccess);
						return true;
					}
				}, true);
		sendHandlerToUI(data, true);
	}

	/**
	 * On success the list is replaced by data.menu.button. If "menu" is missing, the exception is
	 * printed and the list is left cleared and empty, so arg1 becomes -1. On failure the earlier
	 * list is kept.
	 */
	private void sendHandlerToUI(Map<String, Object> data, boolean isSuccess) {
		if (isSuccess) {
			if (data == null) {
				return;
			}
			try {
				if (list == null) {
					list = new ArrayList<Map<String, Object>>();
				}
				list.clear();
				Map<String, Object> object = (Map<String, Object>) data
						.get("menu");
				list = (List<Map<String, Object>>) object
						.get("button");
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		Message message = Message.obtain();
		message.what = WHAT_PUBLIC_INIT;
		message.arg1 = list == null || list.size() == 0 ? -1 : 0;
		message.arg2 = !isSuccess ? -1 : 0;
		mHandler.sendMessage(message);
	}

	public void createBottomView() {
		// Existing indicators are removed first, so calling this again rebuilds the tabs instead
		// of adding duplicates.
		tabHost.getTabWidget().removeAllViews();
		for (int i = 0; i < list.size(); i++) {
			Map<String, Object> map = list.get(i);
			View tabIndicator = mInflater.inflate(
					R.layout.item_tabhost_public_tab, null);
			String name = StringUtil.Object2String(map.get("name"));
			TextView textView = (TextView) tabIndicator
					.findViewById(R.id.detail_tab_tv);
			detail_menu_detail = (ImageView) tabIndicator
					.findViewById(R.id.detail_menu_detail);

			if (ChaUtil.getLengthString(name) > 9 && list.size() > 2) {
				textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
			} else {
				textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
			}
			// Every button map must hold a "sub_button" list, because its size is read without a
			// null check.
			List<Map<String, Object>> subList = (List<Map<String, Object>>) list
					.get(i).get("sub_button");
			// The arrow icon shows only for buttons that have sub-buttons.
			if (subList.size() > 0) {
				detail_menu_detail.setVisibility(View.VISIBLE);
			} else {
				detail_menu_detail.setVisibility(View.GONE);
			}
			// Names longer than five characters are cut, so "ABCDEFG" is shown as "ABCDE..".
			if (name.length() > 5) {
				textView.setText(name.substring(0, 5) + "..");
			} else {
				textView.setText(name);
			}
			tabAdapter.addTab(tabHost.newTabSpec(i + "").setIndicator(
					tabIndicator), null);
		}
		// Writes each tab's position into its button map as "id_index" and attaches that map as
		// the tag. This assumes the tab children are in the same order as the list.
		for (int i = 0; i < tabHost.getTabWidget().getChildCount(); i++) {
			View v = tabHost.getTabWidget().getChildAt(i);
			list.get(i).put("id_index", i);
			v.setTag(list.get(i));
			v.setOnClickListener(onClickListener);
		}

	}

	@SuppressWarnings("unchecked")
	protected void createPopWindow(View arg1) {
		Map<String, Object> data = (Map<String, Object>) arg1.getTag();
		if (data == null) {
			return;
		}
		List<Map<String, Object>> list = (List<Map<String, Object>>) data
				.get("sub_button");
		int index = (Integer) data.get("id_index");
		if (list == null || list.size() <= 0) {
			return;
		}
		View popView = mInflater.inflate(
				R.layout.layout_pubic_popup_listview, null, false);
		ListView listView = (ListView) popView.findViewById(R.id.listview);
		listView.setAdapter(new PopWindowAdapter(mContext, list));
		getMaxLength(list);

		int len = this.list.size() > 2 ? arg1.getWidth() : arg1.getWidth();
		int pulsdis = 8;// 整体向右偏移值
		if (this.list.size() > 1) {
			if (index == 0) {
				pulsdis = 8;
			} else if (index == this.list.size() - 1) {
			} else {
				pulsdis = 8;
			}
		} else {
			if (this.list.size() == 1) {
				len = arg1.getWidth();
			}
			pulsdis = 0;
		}

		// The popup is focusable so the ListView gets key events. The dismiss listener clears the
		// field, which lets getPopupWindow open the popup again.
		popupWindow = new PopupWindow(popView, len,
				WindowManager.LayoutParams.WRAP_CONTENT, true);
		popupWindow.setFocusable(true);
		popupWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {

			@Override
			public void onDismiss() {
				popupWindow = null;
			}
		});
		popupWindow.setOutsideTouchable(true);
		popupWindow.setAnimationStyle(R.style.AnimationFade);
		// Calls the non-public setTouchModal(false) through reflection. If that fails, the error
		// is printed and the popup is still shown.
		try {
			Method setTouchModal = PopupWindow.class.getDeclaredMethod("setTouchModal",
					new Class[] { Boolean.TYPE });
			setTouchModal.setAccessible(true);
			setTouchModal.invoke(popupWindow, new Object[] { Boolean.valueOf(false) });
		} catch (Exception e) {
			e.printStackTrace();
		}
		Log.i("", "bottompopup  list.size-->" + this.list.size()
				+ ", id_index--->" + index);
		if (this.list.size() == 3 && index == 2) {
			// A negative y offset lifts the popup above the tab. With a list height of 300 and a
			// tab height of 100, the offset is -(300+100)-50 = -450.
			popupWindow.showAsDropDown(arg1, pulsdis,
					-(getTotalHeightofListView(listView) + arg1.getHeight())
							- (int) (arg1.getHeight() * 0.5));
		} else {
			popupWindow.showAsDropDown(arg1, pulsdis,
					-(getTotalHeightofListView(listView) + arg1.getHeight())
							- (int) (arg1.getHeight() * 0.5));
		}

		popView.setOnTouchListener(popTouchListener);

		listView.setOnKeyListener(popKeyListener);
		listView.setOnItemClickListener(onItemclick);
	}

	/**
	 * Returns the length of the longest non-null "name". A name that is not a String throws
	 * ClassCastException.
	 */
	private int getMaxLength(List<Map<String, Object>> list) {
		int mlen = 0;
		for (Map<String, Object> map : list) {
			String name = (String) map.get("name");
			if (name != null) {
				if (mlen < name.length()) {
					mlen = name.length();
				}
			}
		}
		return mlen;
	}

	@SuppressWarnings("unchecked")
	private void getPopupWindow(View arg1) {
		// 判断是否已经打开
		if (this.popupWindow != null) {
			this.popupWindow.dismiss();
			return;
		} else {
			this.createPopWindow(arg1);

		}

	}

	/**
	 * Measures each row with an unspecified size, sets the ListView's height to the sum of the
	 * rows plus the dividers, and returns the sum without dividers. For example, three 40 px rows
	 * with a 1 px divider give a height of 122 and a return value of 120.
	 */
	public int getTotalHeightofListView(ListView listView) {
		ListAdapter mAdapter = listView.getAdapter();
		if (mAdapter == null) {
			return 0;
		}
		int totalHeight = 0;
		for (int i = 0; i < mAdapter.getCount(); i++) {
			View mView = mAdapter.getView(i, null, listView);
			mView.measure(
					View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED),
					View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
			totalHeight += mView.getMeasuredHeight();
		}
		ViewGroup.LayoutParams params = listView.getLayoutParams();
		int itemcountHeight = (listView.getDividerHeight() * (mAdapter
				.getCount() - 1));
		params.height = itemcountHeight + totalHeight;
		listView.setLayoutParams(params);
		listView.requestLayout();
		return totalHeight;
	}

}
