/*
 * Binds a list of DictDataAccount records to list rows, each showing the value text, the account's
 * other field, and either one picture or a grid of up to four icons. Rows are recycled through a
 * ViewHolder kept in the view tag. Images are fetched through the shared BitmapUtils, so each bind
 * must reset every image slot it shows.
 */
package com.meltano.msc.mobilechinacreator.ui.adapter;

import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.meltano.msc.mobilechinacreator.R;
import com.meltano.msc.mobilechinacreator.uitls.bitmap.BitmapUtils;
import com.meltano.msc.mobilechinacreator.uitls.ormLite.DictDataAccount;

import java.util.List;

/**
 * app store 适配器
 */
public class DictDataViewAdapter extends BaseAdapter {
	private LayoutInflater mInflater;
	private List<DictDataAccount> list = null;
	private Context mContext;
	private BitmapUtils imageFetcher; // 图片读取工具

	/**
	 * Caches the child views of one ltem_app_type row so a recycled row skips the findViewById
	 * lookups; the inflated layout must hold all eight ids, as each field is used without a null
	 * check.
	 */
	public class ViewHolder {
		private TextView app_type_num;
		private TextView app_type_name;
		private ImageView app_type_pic;
		private ImageView ivIcon1;
		private ImageView ivIcon2;
		private ImageView ivIcon3;
		private ImageView ivIcon4;
		private View layoutIcons;

		public ViewHolder(View view) {
			app_type_name = (TextView) view.findViewById(R.id.app_type_text);
			app_type_num = (TextView) view.findViewById(R.id.app_type_num);
			app_type_pic = (ImageView) view.findViewById(R.id.app_type_pic);
			layoutIcons = view.findViewById(R.id.layout_icons);
			ivIcon1 = (ImageView) view.findViewById(R.id.iv_icon1);
			ivIcon2 = (ImageView) view.findViewById(R.id.iv_icon2);
			ivIcon3 = (ImageView) view.findViewById(R.id.iv_icon3);
			ivIcon4 = (ImageView) view.findViewById(R.id.iv_icon4);
		}
	}

	@SuppressWarnings("unchecked")
	public DictDataViewAdapter(List<DictDataAccount> list, Context mContext,
			BitmapUtils fetcher) {
		this.list = list;
		this.mInflater = LayoutInflater.from(mContext);
		this.imageFetcher = fetcher;
		this.mContext = mContext;
	}

	public int getCount() {
		// A null list counts as empty, so the adapter can be attached before the records arrive.
		return list == null ? 0 : list.size();
	}

	public Object getItem(int position) {
		return list.get(position);
	}

	public long getItemId(int position) {
		return position;
	}

	public View getView(final int position, View convertView, ViewGroup parent) {
		Log.d("", "sort getview --> " + position);
		DictDataAccount account = list.get(position);
		ViewHolder holder = null;
		// A fresh row is inflated and tagged with its holder, while a recycled row reuses that
		// holder. Every field below is therefore set on each call, so that no content from the row
		// previously shown remains.
		if (convertView == null) {
			convertView = mInflater.inflate(R.layout.ltem_app_type, null);
			holder = new ViewHolder(convertView);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		holder.app_type_name.setText(account.getDictdataValue());
		holder.app_type_num.setText(account.other);
		// With no icons the single picture shows a plain gray color, so a recycled row does not
		// keep an earlier image.
		if (account.getIcons().size() == 0) {
			holder.app_type_pic.setVisibility(View.VISIBLE);
			holder.layoutIcons.setVisibility(View.GONE);
			holder.app_type_pic.setImageResource(R.color.common_gray);
		} else if (account.getIcons().size() == 1) {
			// With exactly one icon, that icon fills the single picture and the grid is hidden.
			holder.app_type_pic.setVisibility(View.VISIBLE);
			holder.layoutIcons.setVisibility(View.GONE);
			imageFetcher.loadImage(mContext, account.getIcons().get(0),
					holder.app_type_pic);
		} else {
			// Two or more icons switch to the four-slot grid. For example, three icons fill slots
			// one to three and slot four turns gray. Icons after the fourth are not shown.
			holder.app_type_pic.setVisibility(View.GONE);
			holder.layoutIcons.setVisibility(View.VISIBLE);
			imageFetcher.loadImage(mContext, account.getIcons().get(0),
					holder.ivIcon1);
			imageFetcher.loadImage(mContext, account.getIcons().get(1),
					holder.ivIcon2);
			if (account.getIcons().size() > 2) {
				imageFetcher.loadImage(mContext, account.getIcons().get(2),
						holder.ivIcon3);
			} else {
				holder.ivIcon3.setImageResource(R.color.common_gray);
			}
			if (account.getIcons().size() > 3) {
				imageFetcher.loadImage(mContext, account.getIcons().get(3),
						holder.ivIcon4);
			} else {
				holder.ivIcon4.setImageResource(R.color.common_gray);
			}
		}
		return convertView;
	}

}
