/*
 * A PopupWindow that shows a list of strings through PopupwindowAdapter and passes item clicks to
 * the caller's listener. The constructor inflates the layout, attaches the adapter with the given
 * list, sets a fixed width and a wrapping height, and makes the popup focusable and closable by
 * touches outside it. Showing the popup is left to the caller.
 */
package com.meltano.msc.mobilechinacreator.ui.extend;

import android.app.Activity;
import android.graphics.drawable.BitmapDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.PopupWindow;

import com.meltano.msc.mobilechinacreator.R;
import com.meltano.msc.mobilechinacreator.ui.adapter.PopupwindowAdapter;
import com.meltano.msc.mobilechinacreator.uitls.DensityUtil;

import java.util.List;

public class MyPopupWindow extends PopupWindow{
	private ListView lv;
	private PopupwindowAdapter adapter;
	private LayoutInflater inflate;
	private List<String> list;
	public MyPopupWindow(Activity activity, List<String> lists,AdapterView.OnItemClickListener listener) {
		super();
		this.list=lists;
		inflate = LayoutInflater.from(activity);
		View parentView = inflate.inflate( R.layout.popupwindow_listview, null); // 加载popupwindow的布局文件
		this.setContentView(parentView);			//为popupwindow视图，设置内容布局【也就是一个view】

		lv = (ListView) parentView.findViewById(R.id.popupwindow_lv);
		// Clicks go only to the caller's listener; this class does not dismiss the popup when an
		// item is chosen.
		lv.setOnItemClickListener(listener);
		// 使用适配器		
		adapter = new PopupwindowAdapter(activity);				
		set_lv_adapter();

		this.setWidth(DensityUtil.dip2px(activity, 146));
		this.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
		this.setFocusable(true);
		this.setOutsideTouchable(true);
		
		//设置背景后，点击非popupwindow内容区域可收起
		this.setBackgroundDrawable(new BitmapDrawable());
		this.setAnimationStyle(R.style.popup_animation);
		this.update();
		if (this.isShowing()) {

			this.dismiss();
		}
	}
	/**
	 * Passes the count to the adapter and notifies it so that the list view redraws with the new
	 * count.
	 */
	public void setCount(int count){
		adapter.setCount(count);
		adapter.notifyDataSetChanged();
	}

	/**
	 * The list is given to the adapter before the adapter is attached, so the first layout already
	 * has its data.
	 */
	private void set_lv_adapter() {
		adapter.setlist(list);
		lv.setAdapter(adapter);
		
	}

}
