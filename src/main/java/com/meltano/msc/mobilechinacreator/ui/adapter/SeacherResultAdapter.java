/*
 * Shows mixed search results: header rows, group entries whose TYPE is "O", and person entries,
 * each with its own layout. getItemViewType picks 0, 1 or 2 from isSplit and TYPE, and getView
 * dispatches on that value. getViewTypeCount of 3 lets the list recycle rows per type, so each
 * builder only receives a convertView of its own layout. Data arrives through setDataList, and the
 * count is 0 while StringUtil.isObjEmpty judges the list empty.
 */
package com.meltano.msc.mobilechinacreator.ui.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.meltano.msc.mobilechinacreator.R;
import com.meltano.msc.mobilechinacreator.ui.adapter.holder.ContactsHolder;
import com.meltano.msc.mobilechinacreator.ui.views.IconsView;
import com.meltano.msc.mobilechinacreator.uitls.StringUtil;
import com.meltano.msc.mobilechinacreator.uitls.bitmap.BitmapUtils;
import com.meltano.msc.mobilechinacreator.uitls.ormLite.Contact;

import java.util.List;

/**
 * 搜索结果页面适配器
 * 
 */
public class SeacherResultAdapter extends BaseAdapter {
	private Context mContext;
	private LayoutInflater inflater;
	private List<Contact> dataList;
	private BitmapUtils bitmapUtils;

	/**
	 * 构造方法
	 * 
	 * @param context
	 * @param bitmapUtils
	 */
	public SeacherResultAdapter(Context context, BitmapUtils bitmapUtils) {
		mContext = context;
		inflater = LayoutInflater.from(context);
		this.bitmapUtils = bitmapUtils;
	}

	/**
	 * 放入数据data后adapter适配
	 * 
	 * @param contacts
	 */
	public void setDataList(List<Contact> contacts) {
		this.dataList = contacts;
	}

	/**
	 * 结果数据条目
	 */
	@Override
	public int getCount() {
		// Returns 0 for a list judged empty, so getView is not called until data is set.
		return StringUtil.isObjEmpty(dataList) ? 0 : dataList.size();
	}

	@Override
	public Object getItem(int position) {
		return dataList.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public int getViewTypeCount() {
		return 3;
	}

	@Override
	public int getItemViewType(int position) {
		Contact contactResultDTO = dataList.get(position);
		// isSplit is checked first, so a header row is drawn as a header whatever its TYPE.
		if (contactResultDTO.isSplit) {
			return 0;
		} else {
			// Calling equals on the literal avoids a null check. Any other TYPE, including null,
			// is shown as a person.
			if ("O".equals(contactResultDTO.TYPE)) {
				return 1;
			} else {
				return 2;
			}
		}
	}

	@Override
	public boolean isEnabled(int position) {
		// Header rows cannot be clicked.
		return !dataList.get(position).isSplit;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		Contact contactResultDTO = dataList.get(position);
		int type = getItemViewType(position);
		switch (type) {
		case 2:
			convertView = getUserView(convertView, contactResultDTO);
			break;
		case 1:
			convertView = getOrgView(convertView, contactResultDTO);
			break;
		case 0:
			convertView = getSplitView(convertView, contactResultDTO);
			break;
		default:
			return null;
		}
		return convertView;
	}

	/**
	 * 有关人获取
	 * 
	 * @param convertView
	 * @param contactResultDTO
	 * @return
	 */
	private View getUserView(View convertView, Contact contactResultDTO) {
		if (convertView == null) {
			convertView = inflater.inflate(R.layout.item_fragment_contact_list,
					null);
		}
		ContactsHolder holder = null;
		Object tag = convertView.getTag();
		if (tag == null) {
			holder = new ContactsHolder(convertView, bitmapUtils, mContext, 0);
		} else {
			holder = (ContactsHolder) tag;
		}
		 holder.setValue(contactResultDTO);
		// The tag is set on every call, including when the holder was taken from it.
		convertView.setTag(holder);
		return convertView;
	}

	/**
	 * 搜索组信息结果
	 * 
	 * @param convertView
	 * @param contactResultDTO
	 * @return
	 */
	private View getOrgView(View convertView, Contact contactResultDTO) {
		ViewHolder holder = null;
		// The holder is built only when a row is inflated. Reused rows already carry a ViewHolder
		// because rows are recycled per view type.
		if (convertView == null) {
			convertView = inflater
					.inflate(R.layout.item_add_member_search_group,
							null);
			holder = new ViewHolder();
			holder.ivHeadImg = (ImageView) convertView
					.findViewById(R.id.iv_head_img);
			holder.tvName = (TextView) convertView
					.findViewById(R.id.tv_group_name);
			holder.iconsView = (IconsView) convertView
					.findViewById(R.id.view_icons);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		holder.tvName.setText(contactResultDTO.NAME);
		// A non-empty headImages string is shown through IconsView. Otherwise the single image at
		// HEAD_IMG is loaded. The view not in use is hidden in each branch.
		if (contactResultDTO.headImages != null && contactResultDTO.headImages.length()>0) {
			holder.ivHeadImg.setVisibility(View.GONE);
			holder.iconsView.setVisibility(View.VISIBLE);
			holder.iconsView.setImageIcons(contactResultDTO.headImages);
			
		} else {
			holder.ivHeadImg.setVisibility(View.VISIBLE);
			bitmapUtils.loadImage(mContext, contactResultDTO.HEAD_IMG, holder.ivHeadImg);
			holder.iconsView.setVisibility(View.GONE);
		}
		return convertView;
	}

	/**
	 * 分类的convertView
	 * 
	 * @param convertView
	 * @param contactResultDTO
	 * @return
	 */
	private View getSplitView(View convertView, Contact contactResultDTO) {
		if (convertView == null) {
			convertView = inflater.inflate(R.layout.layout_group_title, null);
		}
		TextView txtView = (TextView) convertView.findViewById(R.id.treetext);
		// Headers show the NAME field as their text.
		txtView.setText(contactResultDTO.NAME);
		return convertView;
	}

	private class ViewHolder {
		public ImageView ivHeadImg;
		public TextView tvName;
		public IconsView iconsView;
	}
}
