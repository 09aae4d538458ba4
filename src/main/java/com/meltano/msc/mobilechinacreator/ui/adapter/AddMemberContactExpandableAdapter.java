/*
 * Feeds an expandable contact list in which each group is a Contact whose childContacts are the
 * members that can be picked, and keeps each child's checkbox in step with the shared list
 * returned by DE.getAddedMembers. Binding a child row installs a checkbox listener that adds or
 * removes that contact by ID, refuses new additions once 99 are selected, and calls the
 * OnMemberChangedListener after each change. Group rows show a name, a count and an expand arrow.
 * The pinned header callbacks report a header state, set the header title to the group name and
 * record a click status per group in a SparseIntArray.
 */
package com.meltano.msc.mobilechinacreator.ui.adapter;

import android.content.Context;
import android.util.SparseIntArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.CompoundButton;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.TextView;

import com.meltano.msc.mobilechinacreator.R;
import com.meltano.msc.mobilechinacreator.dataengine.DE;
import com.meltano.msc.mobilechinacreator.ui.adapter.holder.ContactsHolder;
import com.meltano.msc.mobilechinacreator.ui.extend.PinnedHeaderExpandableListView;
import com.meltano.msc.mobilechinacreator.uitls.ToastManager;
import com.meltano.msc.mobilechinacreator.uitls.bitmap.BitmapUtils;
import com.meltano.msc.mobilechinacreator.uitls.ormLite.Contact;

import java.util.List;

public class AddMemberContactExpandableAdapter extends BaseExpandableListAdapter implements PinnedHeaderExpandableListView.HeaderAdapter {

	private List<Contact> list = null;
	private Context context = null;
	private LayoutInflater inflater = null;
	private BitmapUtils bitmapUtils;
	private ExpandableListView listView;
	/**
	 * Click status per group position, as set through setGroupClickStatus; a group that was never
	 * set reads back as 0.
	 */
	private SparseIntArray groupStatusMap = new SparseIntArray();
	private OnMemberChangedListener onMemberChangedListener;
	public AddMemberContactExpandableAdapter(Context context,
			List<Contact> list,BitmapUtils imageFetcher, ExpandableListView listView,
			OnMemberChangedListener onMemberChangedListener) {
		super();
		this.context = context;
		this.inflater = LayoutInflater.from(context);
		this.bitmapUtils = imageFetcher;
		this.list = list;
		this.listView = listView;
		this.onMemberChangedListener = onMemberChangedListener;
	}

	/**
	 * Returns null when the group Contact or its childContacts is null; the child index itself is
	 * not range checked.
	 */
	public Object getChild(int groupPosition, int childPosition) {
		Contact fatherBean = list.get(groupPosition);
		if (fatherBean != null && fatherBean.childContacts != null) {
			return fatherBean.childContacts.get(childPosition);
		} else {
			return null;
		}
	}

	/**
	 * Packs group and child into one id, e.g. group 2 child 5 gives 2005. Ids stay distinct only
	 * while every group has fewer than 1000 children, which matters because hasStableIds reports
	 * true.
	 */
	public long getChildId(int groupPosition, int childPosition) {
		return groupPosition * 1000 + childPosition;
	}

	public View getChildView(int groupPosition, int childPosition, boolean arg2,
			View convertView, ViewGroup parent) {
		final Contact bean = (Contact) getChild(groupPosition, childPosition);
		View view = null;
		if(null==convertView){
			view = inflater.inflate(R.layout.item_fragment_contact_expandable_list, null);
		}else{
			view = convertView;
		}

		// A recycled view keeps its ContactsHolder in its tag, so the holder and its looked-up
		// widgets are built once per view.
		ContactsHolder holder = (ContactsHolder)view.getTag();
		if(null==holder){
			holder = new ContactsHolder(view, bitmapUtils, context, 1);
		}
		view.setTag(holder);
		holder.setValue(bean);

		// The listener is replaced on every bind so that it acts on this row's contact. It must be
		// set before the sync below; otherwise toggling a recycled checkbox would fire the
		// listener left by the view's previous contact and add or remove the wrong member.
		holder.itemCkbBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView,
										 boolean isChecked) {
				if (!isChecked) {

					// The contact is matched by ID, and the loop breaks right after the removal so
					// the iterator never advances over the changed list; only the first match is
					// removed.
					for (Contact contact : DE.getAddedMembers()) {
						if (contact.ID.equals(bean.ID)) {
							DE.getAddedMembers().remove(contact);
							onMemberChangedListener.onChanged();
							break;
						}
					}

				} else if (DE.getAddedMembers().size() >= 99 && !isMemberAdded(bean)) {
					// Reached when 99 or more members are already selected and this one is not
					// among them. Unchecking the box again re-enters this listener on the
					// unchecked path, which finds no match and changes nothing.
					ToastManager.getInstance(context).showToast("\u7fa4\u7ec4\u6210\u5458\u4e0d\u80fd\u8d85\u8fc7100\uff0c\u5f53\u524d\u5df2\u7ecf\u9009\u62e9\u4e8699\u4eba!");
					buttonView.setChecked(false);
					return;
				} else if (!isMemberAdded(bean)) {
					// Adding only when no entry has the same ID keeps the shared list free of
					// duplicates.
					DE.getAddedMembers().add(bean);
					onMemberChangedListener.onChanged();
				}
			}
		});

		// Brings a recycled checkbox to the stored selection. Through the new listener this toggle
		// finds the list already matching, so it adds or removes nothing.
		if (holder.itemCkbBox.isChecked() != isMemberAdded(bean)) {
			holder.itemCkbBox.setChecked(!holder.itemCkbBox.isChecked());
		}

		return view;
	}

	public int getChildrenCount(int groupPosition) {
		// A negative group position gives 0 instead of indexing the list; for any other position
		// the group's childContacts must be non-null.
		if (groupPosition < 0) {
			return 0;
		} else {
			return list.get(groupPosition).childContacts.size();
		}
	}

	/**
	 * 获取指定组位置处的组数据
	 * @param groupPosition
	 * 组位置
	 * @return
	 * 返回指定组位置的数据
	 */
	@Override
	public Object getGroup(int groupPosition) {
		return list.get(groupPosition);
	}

	/**
	 * 获取组的个数
	 * @return
	 * 组的个数
	 */
	@Override
	public int getGroupCount() {
		return list==null ? 0 : list.size();
	}

	@Override
	public long getGroupId(int groupPosition) {
		return groupPosition;
	}

	/**
	 * 获取显示指定组的视图对象
	 * @param groupPosition
	 * 组位置
	 * @param isExpanded
	 * 该组是展开状态还是伸缩状态
	 * @param convertView
	 * @param parent
	 * @return
	 * 方法返回的 View 是展示在父 ListView 中的一个 Item 视图
	 */
	@Override
	public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
		Contact groupBean = (Contact) getGroup(groupPosition);
		GroupViewHolder groupViewHolder;
		if (convertView == null) {
			convertView = inflater.inflate(R.layout.item_contact_group, null);
			groupViewHolder = new GroupViewHolder();
			convertView.setTag(groupViewHolder);
			groupViewHolder.ivHeadImg =(ImageView) convertView.findViewById(R.id.iv_head_img);
			groupViewHolder.tvName = (TextView) convertView.findViewById(R.id.tv_name);
			groupViewHolder.ivExpand = (ImageView) convertView.findViewById(R.id.iv_expand);
		}else{
			groupViewHolder = (GroupViewHolder) convertView.getTag();
		}

		// The title is the group name followed by its number field in parentheses, so a group with
		// number 12 shows as its name followed by (12).
		groupViewHolder.tvName.setText(groupBean.NAME+"("+groupBean.number+")");
		groupViewHolder.ivHeadImg.setImageResource(groupBean.imageRId);
		// The arrow is set on every bind because a recycled group view may still show the other
		// state.
		if (isExpanded) {
			groupViewHolder.ivExpand.setImageResource(R.drawable.expanded);
		} else {
			groupViewHolder.ivExpand.setImageResource(R.drawable.unexpand);
		}
		return convertView;
	}
	private class GroupViewHolder {
		public TextView tvName;
		public ImageView ivHeadImg;
		public ImageView ivExpand;
	}

	public boolean hasStableIds() {
		return true;
	}

	public boolean isChildSelectable(int groupPosition, int childPosition) {
		return true;
	}

	@Override
	public int getHeaderState(int groupPosition, int childPosition) {
		// Returns 2 on a group's last child, 0 when childPosition is -1 and the group is
		// collapsed, and 1 otherwise; PinnedHeaderExpandableListView interprets these codes.
		final int childCount = getChildrenCount(groupPosition);
		if (childPosition == childCount - 1) {
			return 2;
		} else if (childPosition == -1
				&& !listView.isGroupExpanded(groupPosition)) {
			return 0;
		} else {
			return 1;
		}
	}

	@Override
	public void configureHeader(View header, int groupPosition,
								int childPosition, int alpha) {
		// Only the group name reaches the pinned header; the alpha argument is not applied here.
		Contact groupData = (Contact) getGroup(groupPosition);
		((TextView) header.findViewById(R.id.groupto))
				.setText(groupData.NAME);

	}

	@Override
	public void setGroupClickStatus(int groupPosition, int status) {
		groupStatusMap.put(groupPosition, status);
	}

	@Override
	public int getGroupClickStatus(int groupPosition) {
		// indexOfKey separates a missing group from a stored value, and a missing group defaults
		// to 0.
		if (groupStatusMap.indexOfKey(groupPosition) >= 0) {
			return groupStatusMap.get(groupPosition);
		} else {
			return 0;
		}
	}

	/**
	 * Membership is decided by ID equality over DE.getAddedMembers, not by object identity, so a
	 * different Contact instance with the same ID counts as added.
	 */
	private boolean isMemberAdded(Contact contact) {
		for (Contact cont : DE.getAddedMembers()) {
			if (cont.ID.equals(contact.ID)) {
				return true;
			}
		}
		return false;
	}

	public interface OnMemberChangedListener {
		void onChanged();
	}

}
