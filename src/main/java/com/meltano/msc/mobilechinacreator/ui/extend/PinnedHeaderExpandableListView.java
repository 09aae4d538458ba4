/*
 * Declares HeaderAdapter, the contract an adapter of this list implements to describe its group
 * header and to keep a click status per group. The view itself only passes its constructors
 * through to ExpandableListView and calls none of the interface's methods.
 */
package com.meltano.msc.mobilechinacreator.ui.extend;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ExpandableListView;

/**
 * 可悬浮组标题的ExpandableListView；适配器通过HeaderAdapter说明标题状态
 */
public class PinnedHeaderExpandableListView extends ExpandableListView {

	public interface HeaderAdapter {
		/** 0 标题隐藏，1 标题可见，2 标题被上推 */
		int getHeaderState(int groupPosition, int childPosition);

		/**
		 * The header view is passed in along with the positions and an alpha value for the adapter
		 * to apply.
		 */
		void configureHeader(View header, int groupPosition, int childPosition, int alpha);

		/**
		 * This setter and getGroupClickStatus form a store and read pair keyed by group position.
		 */
		void setGroupClickStatus(int groupPosition, int status);

		int getGroupClickStatus(int groupPosition);
	}

	public PinnedHeaderExpandableListView(Context context) {
		super(context);
	}

	public PinnedHeaderExpandableListView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public PinnedHeaderExpandableListView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}
}
