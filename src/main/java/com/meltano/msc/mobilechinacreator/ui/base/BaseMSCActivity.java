package com.meltano.msc.mobilechinacreator.ui.base;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.PopupWindow;

import androidx.fragment.app.FragmentActivity;

import com.meltano.msc.mobilechinacreator.R;
import com.meltano.msc.mobilechinacreator.dataengine.DE;
import com.meltano.msc.mobilechinacreator.ui.activity.login.SplashActivity;
import com.meltano.msc.mobilechinacreator.ui.activity.login.TouristActivity;
import com.meltano.msc.mobilechinacreator.ui.activity.main.MainActivity;
import com.meltano.msc.mobilechinacreator.ui.adapter.PopWindowPlusAdapter;
import com.meltano.msc.mobilechinacreator.ui.extend.CustomProgressDialog;
import com.meltano.msc.mobilechinacreator.uitls.StringUtil;
import com.meltano.msc.mobilechinacreator.uitls.ToastManager;
import com.meltano.msc.mobilechinacreator.uitls.bitmap.BitmapUtils;

import SwipeBackLayout.SwipeBackView;

/**
 * The base of the app's screens: the waiting dialog, toasts, pictures, the popup menu, swipe and
 * fling to close, and the return to the guest screen when a screen that needs a user has none.
 */
public class BaseMSCActivity extends FragmentActivity {

	/** A screen that needs a logged-in user sends a guest to the guest screen. */
	protected boolean isNeedUserID = true;
	protected boolean isCanGuestReturn = true;
	protected GestureDetector mGestureDetector;
	protected int screenWidth;
	protected BitmapUtils bitmapUtils;

	private CustomProgressDialog progressDialog;
	private PopupWindow popupWindow;
	private SwipeBackView swipeBackView;

	/** SettingActivity's "android.clear.home" closes every screen but the main one. */
	private final BroadcastReceiver clearHomeReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			if (!(BaseMSCActivity.this instanceof MainActivity)) {
				finish();
			}
		}
	};

	public interface PopupWindowListener {
		public void onClick(int position, String item);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		DisplayMetrics dm = getResources().getDisplayMetrics();
		screenWidth = dm.widthPixels;
		swipeBackView = new SwipeBackView(this);
		mGestureDetector = new GestureDetector(this, new GestureDetector.SimpleOnGestureListener() {
			@Override
			public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
				if (e1 != null && e2.getX() - e1.getX() > screenWidth / 3
						&& Math.abs(e2.getY() - e1.getY()) < Math.abs(e2.getX() - e1.getX()) / 2) {
					onFlingClosed();
					return true;
				}
				return false;
			}
		});
		registerReceiver(clearHomeReceiver, new IntentFilter("android.clear.home"));
	}

	@Override
	protected void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);
		swipeBackView.attachToActivity(this);
	}

	@Override
	protected void onResume() {
		super.onResume();
		if (isNeedUserID && StringUtil.isBlank(DE.getUserId())) {
			startActivity(new Intent(this, TouristActivity.class));
			finish();
		}
	}

	@Override
	protected void onDestroy() {
		closeProgress();
		unregisterReceiver(clearHomeReceiver);
		super.onDestroy();
	}

	/** Called when the user flings the screen to the right. */
	protected void onFlingClosed() {
		finish();
	}

	public void setSwipeBackEnable(boolean enable) {
		swipeBackView.setEnableGesture(enable);
	}

	public SwipeBackView getSwipeBackLayout() {
		return swipeBackView;
	}

	public void showProgress() {
		showProgress("正在加载数据");
	}

	/** The text is only taken when this call makes the dialog. */
	public void showProgress(String tips) {
		if (progressDialog == null) {
			progressDialog = CustomProgressDialog.createDialog(this);
			progressDialog.setMessage(tips);
			progressDialog.setCancelable(true);
			progressDialog.setCanceledOnTouchOutside(false);
		}
		if (!progressDialog.isShowing() && !isFinishing()) {
			progressDialog.show();
		}
	}

	public void closeProgress() {
		try {
			if (progressDialog != null && progressDialog.isShowing()) {
				progressDialog.dismiss();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public void showToast(String msg) {
		ToastManager.getInstance(this).showToast(msg);
	}

	public BitmapUtils getImageFetcherInstance(Context context) {
		if (bitmapUtils == null) {
			bitmapUtils = BitmapUtils.getInstance(context);
		}
		return bitmapUtils;
	}

	/** Shows the menu under the anchor; a second call while it shows only closes it. */
	public void getPopupWindow(String[] list, int[] image, View relativeView, final PopupWindowListener listener) {
		if (popupWindow != null) {
			popupWindow.dismiss();
			return;
		}
		View view = getLayoutInflater().inflate(R.layout.activity_listview_setting, null, false);
		ListView listView = (ListView) view.findViewById(R.id.listview);
		listView.setAdapter(new PopWindowPlusAdapter(this, list, image));
		popupWindow = new PopupWindow(view, (int) (screenWidth * (image == null ? 0.35 : 0.45)),
				ViewGroup.LayoutParams.WRAP_CONTENT);
		popupWindow.setFocusable(true);
		popupWindow.setAnimationStyle(R.style.popup_animation);
		popupWindow.showAsDropDown(relativeView, screenWidth - 20, 1);
		backgroundAlpha(0.7f);
		popupWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {
			@Override
			public void onDismiss() {
				backgroundAlpha(1f);
				popupWindow = null;
			}
		});
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
				listener.onClick(position, (String) parent.getItemAtPosition(position));
				if (popupWindow != null) {
					popupWindow.dismiss();
				}
			}
		});
	}

	/** The window's opacity: 1 is opaque, 0.7 dims it under a popup. */
	public void backgroundAlpha(float bgAlpha) {
		WindowManager.LayoutParams lp = getWindow().getAttributes();
		lp.alpha = bgAlpha;
		getWindow().setAttributes(lp);
	}

	/** Starts the app again from the splash screen, which logs the stored user in again. */
	public void restartApp() {
		Intent intent = new Intent(this, SplashActivity.class);
		intent.putExtra("restartapp", true);
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
		startActivity(intent);
		finish();
	}

	public void reCreateActivity() {
		recreate();
	}
}
