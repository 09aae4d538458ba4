/*
 * Shows one row per category, each with a horizontal strip of that category's apps and a "show
 * all" link. getView builds a new HorizontalListViewAdapter for every row from AppUtil.calculation
 * on the category's dictdataName. The link opens SortAppActivity with the category's name and
 * value.
 */
package com.meltano.msc.mobilechinacreator.ui.adapter;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.meltano.msc.mobilechinacreator.R;
import com.meltano.msc.mobilechinacreator.ui.activity.publicnum.SortAppActivity;
import com.meltano.msc.mobilechinacreator.ui.base.HorizontalListView;
import com.meltano.msc.mobilechinacreator.ui.listener.AppListItemClickListener;
import com.meltano.msc.mobilechinacreator.uitls.AppUtil;
import com.meltano.msc.mobilechinacreator.uitls.bitmap.BitmapUtils;
import com.meltano.msc.mobilechinacreator.uitls.ormLite.DictDataAccount;

import java.util.List;

/**
 * @title:AppSortAdapter.java
 * @Package com.meltano.msc.mobilechinacreator.ui.adapter
 * @Description 应用目录页面适配器
 */
public class AppSortAdapter extends BaseAdapter
{
	/**
	 * Categories, one per row. This list must not be null, because getCount reads its size
	 * directly.
	 */
	private List<DictDataAccount> list = null;
	private LayoutInflater mInflater;
	private BitmapUtils imageFetcher;
	/**
	 * Replaced on every getView call, so it holds only the adapter of the row bound last.
	 */
	private HorizontalListViewAdapter adapter;
	private Context context;

	public class ViewHolder // 优化listview
	{
		private TextView app_type_name;
		private TextView expand;
		private HorizontalListView listview;

		public ViewHolder(View view)
		{
			app_type_name = (TextView) view.findViewById(R.id.app_sort_name);
			expand = (TextView) view.findViewById(R.id.study_show);
			listview = (HorizontalListView) view.findViewById(R.id.study_public_account);
		}
	}

	public AppSortAdapter(List<DictDataAccount> list, Context context, BitmapUtils imageFetcher)
	{
		this.list = list;
		this.context = context;
		this.mInflater = LayoutInflater.from(context);
		this.imageFetcher = imageFetcher;
	}

	public int getCount()
	{
		return list.size();
	}

	public Object getItem(int position)
	{
		return list.get(position);
	}

	public long getItemId(int position)
	{
		return position;
	}

	/**
	 * Rows are reused through the holder tag, but the inner adapter and both listeners are
	 * replaced on every bind.
	 */
	public View getView(final int position, View view, ViewGroup viewGroup)
	{
		ViewHolder holder;
		final DictDataAccount dict = list.get(position);
		if(view == null)
		{
			view = mInflater.inflate(R.layout.item_app_sort, null);
			holder = new ViewHolder(view);
			// 这是精髓,达到优化listview的作用
			view.setTag(holder);
		} else
			holder = (ViewHolder) view.getTag();

		// A null category value shows as an empty title instead of the text "null".
		holder.app_type_name.setText(dict.getDictdataValue() == null ? "" : dict.getDictdataValue());

		List subList = null;
		try
		{
			// Any exception while loading or attaching the category's apps is only printed.
			// subList then stays null and the row shows a count of 0.
			subList = AppUtil.calculation(dict.dictdataName);
			adapter = new HorizontalListViewAdapter(subList, context, imageFetcher);
			holder.listview.setAdapter(adapter);
			holder.listview.setOnItemClickListener(new AppListItemClickListener(context, position));
		} catch(Exception e)
		{
			e.printStackTrace();
		}
		// The count comes from the list just loaded, for example 3 apps gives "显示全部(3个)".
		holder.expand.setText("显示全部(" + (subList == null ? 0 : subList.size()) + "个)");
		holder.expand.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				Intent intent = new Intent();
				// SortAppActivity receives the category under typeName and typeValue.
				intent.putExtra("typeName",dict.dictdataName);
				intent.putExtra("typeValue", dict.dictdataValue);
				intent.setClass(context, SortAppActivity.class);
				context.startActivity(intent);
			}
		});
		return view;
	}
}
