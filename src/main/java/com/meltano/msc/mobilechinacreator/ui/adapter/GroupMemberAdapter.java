/*
 * Lists contacts for editing a new group's members, with section title rows and check-box rows,
 * and keeps the chosen contacts in a set that callers read through getChoosedContact. setDataList
 * records where each section title sits, so getPositionForSection can jump from a letter to its
 * title row. Contact rows are bound by ContactsHolder, built with the type given to setType. The
 * check listener here caps the selection at 99.
 */
package com.meltano.msc.mobilechinacreator.ui.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CompoundButton;
import android.widget.SectionIndexer;
import android.widget.TextView;

import com.meltano.msc.mobilechinacreator.R;
import com.meltano.msc.mobilechinacreator.ui.adapter.holder.ContactsHolder;
import com.meltano.msc.mobilechinacreator.uitls.ToastManager;
import com.meltano.msc.mobilechinacreator.uitls.bitmap.BitmapUtils;
import com.meltano.msc.mobilechinacreator.uitls.ormLite.Contact;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;

/**
 * 新建群组编辑成员列表适配器
 */
public class GroupMemberAdapter extends BaseAdapter implements SectionIndexer {

	protected List<Contact> list = null;// listview列表显示数据
	private LayoutInflater inflater = null;
	private BitmapUtils imageFetcher; // 图片读取工具
	private Context mContext;
	private int tyep = 0; // 传给ContactsHolder的类型标记
	// 保存所选中的人员
	private HashSet<Contact> choosedContacts = new HashSet<Contact>();
	// 存储联系人首字母的位置
	private HashMap<String, Integer> pyMap = new HashMap<String, Integer>();
	// 存储包含联系人记录的字母
	private HashSet<String> includeMap = new HashSet<String>();

	public GroupMemberAdapter(Context mContext, BitmapUtils fetcher) {
		this.imageFetcher = fetcher;
		this.mContext = mContext;
		inflater = LayoutInflater.from(mContext);
	}

	public List<Contact> getList() {
		return list;
	}

	/**
	 * Only holders created after this call get the new type; views already tagged keep the type
	 * they were built with.
	 */
	public void setType(int type) {
		tyep = type;
	}

	/**
	 * Returns the live set, so callers see, and can change, the same selection that the check
	 * boxes update.
	 */
	public HashSet<Contact> getChoosedContact() {
		return choosedContacts;
	}

	public HashSet<String> getIncludeAlaphSet() {
		return includeMap;
	}

	/**
	 * 向适配器类传递数据源
	 */
	public void setDataList(List<Contact> list) {
		this.list = list;
		pyMap.clear();
		includeMap.clear();
		if (list != null) {
			// Each split row's NAME becomes a key to its index. If two split rows share a name,
			// the later index wins.
			for (int i = 0; i < list.size(); i++) {
				Contact c = list.get(i);
				if (c.isSplit) {
					String key = String.valueOf(c.NAME);
					pyMap.put(key, i);
					includeMap.add(key);
				}
			}
		}
	}

	@Override
	public int getCount() {
		return list == null ? 0 : list.size();
	}

	@Override
	public Object getItem(int position) {
		return list.get(position);
	}

	@Override
	public boolean isEnabled(int position) {
		// section不可点击
		return !list.get(position).isSplit;
	}

	public int getViewTypeCount() {
		return 2;
	}

	/**
	 * Split rows are type 0 and contact rows type 1, the two cases getView switches on.
	 */
	public int getItemViewType(int position) {
		if (list.get(position).isSplit)
			return 0;
		else
			return 1;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	/**
	 * 自定义获得View的方法 
	 */
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		View view = null;
		final Contact contact = list.get(position);
		int type = getItemViewType(position);
		switch (type) {
		case 0:
			view = getSplitView(convertView, contact);
			break;
		case 1:
			view = getListView(convertView, contact);
			break;
		}
		return view;

	}

	@SuppressWarnings("static-access")
	private View getListView(View convertView, final Contact contact) {
		View view = convertView;
		if (view == null) {
			view = inflater
					.inflate(
							R.layout.item_activity_group_members,
							null);
		}
		// A freshly inflated view has no tag and gets a new holder, while a recycled view reuses
		// its holder.
		Object tag = view.getTag();
		ContactsHolder viewHolder = null;
		if (tag == null) {
			viewHolder = new ContactsHolder(view, imageFetcher, mContext,
					tyep);
		} else {
			viewHolder = (ContactsHolder) tag;
		}
		viewHolder.setValue(contact);
		view.setTag(viewHolder); // 设置Tag，方便重用
		// 设置checkbox监听器
		viewHolder.itemCkbBox
				.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
					@Override
					public void onCheckedChanged(CompoundButton buttonView,
							boolean isChecked) {
						if (isChecked) {
							// Once 99 contacts are chosen, further contacts are refused and unchecked.
							if (choosedContacts.size() >= 99
									&& !choosedContacts.contains(contact)) {
								ToastManager
										.getInstance(mContext)
										.showToast(
												"群组成员不能超过100，当前已经选择了99人!");
								// Unchecking here fires the listener again with false; the contact
								// is not in the set, so the remove changes nothing.
								buttonView.setChecked(false);
							} else {
								choosedContacts.add(contact);
							}
						} else {
							choosedContacts.remove(contact);
						}
					}
				});
		// The listener is replaced before this call. Setting the recycled box to this contact's
		// state therefore runs the new listener with a matching value, leaving the set unchanged,
		// instead of firing the listener of the row the view showed before.
		viewHolder.itemCkbBox.setChecked(choosedContacts.contains(contact));
		return view;
	}

	/**
	 * 得到分组项view
	 */
	private View getSplitView(View convertView, final Contact contact) {
		// Title views keep no holder; the text view is looked up and refilled on every bind.
		View view = convertView;
		if (view == null) {
			view = inflater.inflate(
					R.layout.layout_group_title, null);
		}

		TextView treeText = (TextView) view.findViewById(R.id.treetext);
		treeText.setText(contact.NAME);
		return view;
	}

	@Override
	public Object[] getSections() {
		return null;
	}

	@Override
	public int getPositionForSection(int section) {
		// The section is read as a character code, so 65 becomes "A", and is looked up among the
		// split-row names. -1 means no title row has that name.
		String sec = String.valueOf((char) section);
		if (pyMap.containsKey(sec)) {
			return pyMap.get(sec);
		}
		return -1;
	}

	@Override
	public int getSectionForPosition(int position) {
		return 0;
	}

}
