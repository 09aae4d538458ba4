/*
 * Feeds a ListView of Contact rows in which entries marked isSplit act as section headers and the
 * rest as contacts. getItemViewType and getViewTypeCount split the rows into two types, so a
 * recycled view only comes back for a row of the same kind. getView inflates layout_group_title or
 * layout_contact_list to match. Headers show just the name, while contacts add a composite or
 * single head image and a number. isEnabled turns headers off.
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
import com.meltano.msc.mobilechinacreator.ui.views.IconsView;
import com.meltano.msc.mobilechinacreator.uitls.bitmap.BitmapUtils;
import com.meltano.msc.mobilechinacreator.uitls.ormLite.Contact;

import java.util.List;

public class CategoryOrgAdapter extends BaseAdapter {
	private final int TYPE_CATEGORY_ITEM = 0;
	private final int TYPE_ITEM = 1;
	private LayoutInflater inflater;
	private BitmapUtils bitmapUtils;
	private Context mContext;
	private List<Contact> dataList;
    private LayoutInflater mInflater;

	public CategoryOrgAdapter(Context context, BitmapUtils bitmapUtils) {
		super();
		this.inflater = LayoutInflater.from(context);
		this.bitmapUtils = bitmapUtils;
		this.mContext = context;
	}

	public void setDataList(List<Contact> list) {
		this.dataList = list;
	}

	@Override
	public int getCount() {
		// A null list counts as empty until setDataList is called.
		return dataList == null ? 0 : dataList.size();
	}

	@Override
	public Object getItem(int position) {
		return dataList.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	// Section headers use their own view type
	@Override
	public int getItemViewType(int position) {
		return !((Contact) getItem(position)).isSplit ? TYPE_ITEM : TYPE_CATEGORY_ITEM;
	}

	@Override
	public int getViewTypeCount() {
		// Must equal the number of distinct values getItemViewType returns, here 0 and 1, because
		// the ListView keeps a separate recycle pool for each type.
		return 2;
	}

	public class ViewHolder {
		IconsView iconsView;
		ImageView imageView;
		TextView treeText,number;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		Contact contact = (Contact) getItem(position);
		if (convertView == null) {
			if (contact.isSplit == true) {
				convertView = inflater.inflate(R.layout.layout_group_title,
						null);
				// Header holders fill only treeText; the other fields stay null, which is why the
				// contact-only code below is guarded by isSplit.
				holder = new ViewHolder();
				holder.treeText = (TextView) convertView
						.findViewById(R.id.treetext);
				convertView.setTag(holder);
			} else {
				convertView = inflater.inflate(R.layout.layout_contact_list,
						null);
				holder = new ViewHolder();
				holder.treeText = (TextView) convertView
						.findViewById(R.id.treetext);
				holder.imageView = (ImageView) convertView
						.findViewById(R.id.head_img);
				holder.iconsView =(IconsView)convertView
						.findViewById(R.id.view_icons);
				holder.number = (TextView) convertView
						.findViewById(R.id.number);
				convertView.setTag(holder);
			}
		} else {
			// The recycled view comes from the pool of the same type, so its tag holds a holder of
			// the matching shape.
			holder = (ViewHolder) convertView.getTag();
		}
		holder.treeText.setText(contact.NAME);
		if(!contact.isSplit){
			// Non-empty headImages shows the IconsView composite; otherwise the single image is
			// loaded from HEAD_IMG. Both visibilities are set each time because a recycled row may
			// be in the other mode.
			if(contact.headImages!=null && contact.headImages.length()>0){
				holder.imageView.setVisibility(View.GONE);
				holder.iconsView.setVisibility(View.VISIBLE);
				holder.iconsView.setImageIcons(contact.headImages);
			}
			else{
				holder.imageView.setVisibility(View.VISIBLE);
				holder.iconsView.setVisibility(View.GONE);
				bitmapUtils.loadImage(mContext, contact.HEAD_IMG, holder.imageView);
			}
			holder.number.setText(contact.number);
		}
		return convertView;
	}
	// Section headers are not selectable
	@Override
	public boolean isEnabled(int position) {
		return !dataList.get(position).isSplit;
	}

}
