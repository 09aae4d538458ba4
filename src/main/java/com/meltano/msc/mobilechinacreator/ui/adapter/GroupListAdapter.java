/*
 * Lists contacts with section title rows and lets the user check one group row at a time. A tap
 * toggles the row's check box and records the state in each contact's type string. It then
 * replaces the shared selection list with that contact, hands the list to the bottom adapter, and
 * broadcasts the change. setDataList must be called before the adapter is shown. The selection
 * list belongs to the caller and is shared with the bottom adapter.
 */
package com.meltano.msc.mobilechinacreator.ui.adapter;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import com.meltano.msc.mobilechinacreator.R;
import com.meltano.msc.mobilechinacreator.ui.views.IconsView;
import com.meltano.msc.mobilechinacreator.uitls.bitmap.BitmapUtils;
import com.meltano.msc.mobilechinacreator.uitls.ormLite.Contact;

import java.util.List;

public class GroupListAdapter extends BaseAdapter {

	private List<Contact> list;

	private Context context;
	private BottomGroupListAdapter bottomAdapter;
	/**
	 * 选中成员
	 */
	private List<Contact> selectList;

	/**
	 * A contact whose check box is forced off when its row is bound. It is compared by reference,
	 * so setContact must pass the same instance held in the list. The default fresh Contact
	 * matches no row.
	 */
	private Contact unselectcontact;

	class ViewHolder {
		public ImageView headimg;
		public TextView groupname;
		public CheckBox cb;
		public IconsView iconsView;
		public TextView treeText;
	}

	private LayoutInflater inflater;
	private BitmapUtils bitmapUtils;

	public GroupListAdapter(Context c, BitmapUtils bitmapUtils,
			BottomGroupListAdapter bottomAdapter, List<Contact> selectList) {

		this.context = c;
		this.bitmapUtils = bitmapUtils;
		inflater = LayoutInflater.from(context);
		this.bottomAdapter = bottomAdapter;
		this.selectList = selectList;
		unselectcontact = new Contact();
	}

	public void setContact(Contact contact) {
		unselectcontact = contact;
	}

	@Override
	public int getCount() {
		// Requires setDataList to have been called with a non-null list.
		return list.size();
	}

	public void setDataList(List<Contact> list) {
		this.list = list;
	}

	@Override
	public Object getItem(int position) {
		return list.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public int getViewTypeCount() {
		return 2;
	}

	@Override
	public int getItemViewType(int position) {
		// Split rows use type 0 and contact rows use type 1. This matches the two view types, so a
		// recycled view always comes from the same layout as its row.
		int p = ((Contact) getItem(position)).isSplit ? 0 : 1;
		return p;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder = null;
		final Contact contact = (Contact) getItem(position);
		// Title rows and contact rows are inflated from different layouts and fill different
		// holder fields. The recycled holder fits its row only because getItemViewType keeps the
		// two kinds apart.
		if (convertView == null) {
			if (contact.isSplit) {
				convertView = inflater
						.inflate(R.layout.layout_group_title, null);
				holder = new ViewHolder();
				holder.treeText = (TextView) convertView
						.findViewById(R.id.treetext);
				holder.treeText.setText(contact.NAME);
				convertView.setTag(holder);
			} else {
				convertView = inflater.inflate(R.layout.item_group_list, null);
				holder = new ViewHolder();
				holder.headimg = (ImageView) convertView
						.findViewById(R.id.imgview_contact_item);
				holder.groupname = (TextView) convertView
						.findViewById(R.id.text_contact_linkman_name);
				holder.cb = (CheckBox) convertView
						.findViewById(R.id.ckb_contact_item_select);
				holder.iconsView = (IconsView) convertView
						.findViewById(R.id.view_icons);
				convertView.setTag(holder);
			}
		} else {
			holder = (ViewHolder) convertView.getTag();
		}

		if (!contact.isSplit) {
			if (contact.headImages != null && contact.headImages.length() > 0) {
				holder.headimg.setVisibility(View.GONE);
				holder.iconsView.setVisibility(View.VISIBLE);
				holder.iconsView.setImageIcons(contact.headImages);
			} else {
				holder.headimg.setVisibility(View.VISIBLE);
				holder.iconsView.setVisibility(View.GONE);
				bitmapUtils.loadImage(context, contact.HEAD_IMG,
						holder.headimg);
			}
			holder.groupname.setText(contact.NAME);

			// The check state comes from the contact's type string rather than from the box, since
			// the box is reused across rows.
			if (list.get(position).type != null
					&& list.get(position).type.equals("checked")) {
				holder.cb.setChecked(true);
			} else {
				holder.cb.setChecked(false);
			}
			final ViewHolder viewHolder = holder;
			// A new listener is set on every bind so that it refers to this row's contact and
			// position.
			convertView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					viewHolder.cb.setChecked(!viewHolder.cb.isChecked());
					if (viewHolder.cb.isChecked()) {
						// Checking first marks every list item "uncheck", so only one contact
						// stays "checked". For example, checking row 5 after row 2 leaves row 2
						// "uncheck".
						for (Contact con : list) {
							con.type = "uncheck";
						}
						list.get(position).type = "checked";
					} else {
						list.get(position).type = "uncheck";
					}
					if (viewHolder.cb.isChecked()) {
						// The list is cleared before adding, so it holds only the contact checked
						// last. The bottom adapter receives this same list object.
						selectList.clear();
						selectList.add(contact);
					} else {
						selectList.remove(contact);
					}
					bottomAdapter.setDatalist(selectList);
					bottomAdapter.notifyDataSetChanged();
					Intent selectNumber = new Intent(
							"BOTTOM_MEMBERS_CHANGED_BROADCAST");
					context.sendBroadcast(selectNumber);
					// Rebinding the whole list redraws the other rows' boxes that the loop above
					// unmarked.
					notifyDataSetChanged();
				}
			});

			// Runs after the type check, so it clears the box on screen without changing the
			// contact's type string.
			if (unselectcontact == contact) {
				holder.cb.setChecked(false);
			}
		} else
			holder.treeText.setText(contact.NAME);
		return convertView;
	}

	public List<Contact> getSelectList() {
		return selectList;
	}
}
