/*
 * Shows a flat list of group contacts mixed with title rows whose isSplit flag is set, using two
 * view types. Title rows show only NAME. Other rows show the name with either a multi-icon
 * IconsView, when headImages is non-empty, or a single head image loaded through BitmapUtils. The
 * list is used as given and must be non-null, since getCount reads its size directly.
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

public class AddMemberGroupAdapter extends BaseAdapter {

	private LayoutInflater inflater = null;
	protected List<Contact> list = null;
	private BitmapUtils imageFetcher;
	private Context mContext;

	public AddMemberGroupAdapter(Context context, BitmapUtils imageFetcher,
								 List<Contact> list) {
		super();
		this.imageFetcher = imageFetcher;
		mContext = context;
		this.inflater = LayoutInflater.from(mContext);
		this.list = list;
	}

	public int getCount() {
		return list.size();
	}


	public Object getItem(int position) {
		return list.get(position);
	}


	public long getItemId(int position) {
		return position;
	}

	@Override
	public int getViewTypeCount() {
		// Two types, 1 for titles and 0 for contacts, let ListView recycle each view only into a
		// row of the same layout.
		return 2;
	}

	@Override
	public int getItemViewType(int position) {

		Contact contact = list.get(position);

		if (contact.isSplit) {
			return 1;
		} else {
			return 0;
		}
	}


	public View getView(int position, View convertView, ViewGroup parent) {

		Contact contact = list.get(position);
		ViewHolder holder = null;
		if (convertView == null) {
			if (contact.isSplit) {
				convertView = inflater.inflate(R.layout.layout_group_title, null);
			} else {
				convertView = inflater.inflate(R.layout.layout_contact_list, null);
			}
			holder = new ViewHolder();
			// Both layouts are searched for the same three IDs, but the image fields are used only
			// for rows that are not split, so the title layout needs only treetext.
			holder.tvText = (TextView) convertView.findViewById(R.id.treetext);
			holder.ivHeadImg = (ImageView) convertView.findViewById(R.id.head_img);
            holder.iconsView = (IconsView) convertView.findViewById(R.id.view_icons);

			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		holder.tvText.setText(contact.NAME);
		if (!contact.isSplit) {
			// Both visibilities are set in each branch because a recycled row may have shown the
			// other image widget.
			if (null != contact.headImages && contact.headImages.length() > 0) {
                holder.ivHeadImg.setVisibility(View.GONE);
                holder.iconsView.setVisibility(View.VISIBLE);
				holder.iconsView.setImageIcons(contact.headImages);
			} else {
				holder.ivHeadImg.setVisibility(View.VISIBLE);
                holder.iconsView.setVisibility(View.GONE);
				imageFetcher.loadImage(mContext, contact.HEAD_IMG, holder.ivHeadImg);
			}
		}

		return convertView;
	}

	class ViewHolder {
		public TextView tvText;
		public ImageView ivHeadImg;
        public IconsView iconsView;
	}
}
