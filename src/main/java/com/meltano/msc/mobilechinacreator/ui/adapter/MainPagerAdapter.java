package com.meltano.msc.mobilechinacreator.ui.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.meltano.msc.mobilechinacreator.R;
import com.meltano.msc.mobilechinacreator.uitls.DensityUtil;

import java.util.ArrayList;

/**
 * 分页视图适配器(表情页、横幅)，并维护底部的页码圆点
 */
public class MainPagerAdapter extends PagerAdapter implements ViewPager.OnPageChangeListener {

	private Context context;
	private ArrayList<View> views = new ArrayList<View>();
	private int count;
	private LinearLayout bottomIndex;
	/** 0 横幅 2 表情 */
	private int typeFlag;

	public MainPagerAdapter(Context context) {
		this.context = context;
	}

	public MainPagerAdapter(Context context, ArrayList<View> views, int count, ViewPager viewPager, LinearLayout bottomIndex) {
		this.context = context;
		setPagerAdapterDate(views, count, viewPager, bottomIndex);
	}

	public void setTypeFlag(int typeFlag) {
		this.typeFlag = typeFlag;
	}

	/**
	 * 设置页面和页码圆点
	 */
	public void setPagerAdapterDate(ArrayList<View> views, int count, ViewPager viewPager, LinearLayout bottomIndex) {
		this.views = views;
		this.count = count;
		this.bottomIndex = bottomIndex;
		bottomIndex.removeAllViews();
		int size = DensityUtil.dip2px(context, typeFlag == 0 ? 6 : 8);
		for (int i = 0; i < count; i++) {
			ImageView dot = new ImageView(context);
			LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(size, size);
			lp.setMargins(size / 2, 0, size / 2, 0);
			bottomIndex.addView(dot, lp);
		}
		onPageSelected(0);
	}

	@Override
	public int getCount() {
		return views.size();
	}

	@Override
	public boolean isViewFromObject(View view, Object object) {
		return view == object;
	}

	@Override
	public Object instantiateItem(ViewGroup container, int position) {
		container.addView(views.get(position));
		return views.get(position);
	}

	@Override
	public void destroyItem(ViewGroup container, int position, Object object) {
		container.removeView((View) object);
	}

	@Override
	public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
	}

	@Override
	public void onPageSelected(int position) {
		for (int i = 0; i < bottomIndex.getChildCount(); i++) {
			((ImageView) bottomIndex.getChildAt(i)).setImageResource(i == position ? R.drawable.page_dot_selected : R.drawable.page_dot);
		}
	}

	@Override
	public void onPageScrollStateChanged(int state) {
	}
}
