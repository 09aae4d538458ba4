/*
 * Splits a list of apps into pages of up to eight, with each page as a four-column GridView that
 * shares the given click and long-click listeners. A PagerAdapter serves these prebuilt grids. The
 * indicator layout is rebuilt with one dot per page whenever a page is selected.
 */
package com.meltano.msc.mobilechinacreator.ui.extend;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.LinearLayout;

import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.meltano.msc.mobilechinacreator.R;
import com.meltano.msc.mobilechinacreator.ui.adapter.AppGridViewAdapter;
import com.meltano.msc.mobilechinacreator.uitls.bitmap.BitmapUtils;
import com.meltano.msc.mobilechinacreator.uitls.ormLite.PublicAccount;

import java.util.ArrayList;
import java.util.List;

/**
 * 首页应用宫格：每页8个应用（4列），底部圆点显示当前页，只有一页时不显示圆点
 */
public class GridViewPager extends ViewPager {
	/**
	 * With four columns this gives two rows per page.
	 */
	private static final int PAGE_SIZE = 8;
	private final List<GridView> pages = new ArrayList<GridView>();
	private LinearLayout indicator;

	public GridViewPager(Context context, AttributeSet attrs) {
		super(context, attrs);
		// Registered before any apps are set, so page changes always redraw the indicator given to
		// the latest setApps call.
		addOnPageChangeListener(new SimpleOnPageChangeListener() {
			@Override
			public void onPageSelected(int position) {
				showIndex(position);
			}
		});
	}

	/**
	 * Replaces every page and the adapter each time it is called. The indicator must not be null,
	 * because showIndex uses it at once.
	 */
	public void setApps(List<PublicAccount> apps, LinearLayout indicator, AdapterView.OnItemClickListener click,
			AdapterView.OnItemLongClickListener longClick) {
		this.indicator = indicator;
		pages.clear();
		int size = apps == null ? 0 : apps.size();
		// 19 apps give pages for 0-7, 8-15 and 16-18, so three pages. A null or empty list gives
		// no pages.
		for (int start = 0; start < size; start += PAGE_SIZE) {
			GridView grid = new GridView(getContext());
			grid.setNumColumns(4);
			grid.setGravity(Gravity.CENTER);
			grid.setAdapter(new AppGridViewAdapter(getContext(), apps.subList(start, Math.min(size, start + PAGE_SIZE)),
					BitmapUtils.getInstance(getContext())));
			grid.setOnItemClickListener(click);
			grid.setOnItemLongClickListener(longClick);
			pages.add(grid);
		}
		setAdapter(new PagerAdapter() {
			@Override
			public int getCount() {
				return pages.size();
			}

			@Override
			public boolean isViewFromObject(View view, Object object) {
				return view == object;
			}

			@Override
			public Object instantiateItem(ViewGroup container, int position) {
				// Adds the grid built in setApps rather than inflating a new one, so a page keeps
				// its grid across being destroyed and recreated.
				container.addView(pages.get(position));
				return pages.get(position);
			}

			@Override
			public void destroyItem(ViewGroup container, int position, Object object) {
				container.removeView((View) object);
			}
		});
		showIndex(0);
	}

	/** The grid of each page, in order. */
	public List<GridView> getPages() {
		return pages;
	}

	private void showIndex(int current) {
		indicator.removeAllViews();
		// With zero or one page the indicator is hidden and the loop adds no dots.
		indicator.setVisibility(pages.size() > 1 ? View.VISIBLE : View.GONE);
		for (int i = 0; pages.size() > 1 && i < pages.size(); i++) {
			CircularImage dot = new CircularImage(getContext());
			dot.setImageResource(i == current ? R.color.common_title : R.color.common_gray);
			// The current page's dot is 24 px and coloured common_title. Every other dot is 16 px
			// and common_gray, and each dot has 20 px of space to its right.
			int d = i == current ? 24 : 16;
			LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(d, d);
			params.rightMargin = 20;
			params.gravity = Gravity.CENTER_VERTICAL;
			indicator.addView(dot, params);
		}
	}
}
