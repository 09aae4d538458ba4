/*
 * Lists contacts for member selection in a single ListView, optionally sorted by pinyin and
 * divided into letter sections by inserted header rows. dataSort builds the row list and fills
 * pyMap, which maps each initial letter to the position of its header so that
 * getPositionForSection can jump to it. Each row is drawn as one of three view types: section
 * header, group (TYPE "O") or person. Person rows carry a checkbox that adds or removes the
 * contact by ID in the shared DE.getAddedMembers list, caps the selection at 99 and notifies the
 * OnMemberChangedListener.
 */
package com.meltano.msc.mobilechinacreator.ui.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.SectionIndexer;
import android.widget.TextView;

import com.meltano.msc.mobilechinacreator.R;
import com.meltano.msc.mobilechinacreator.dataengine.DE;
import com.meltano.msc.mobilechinacreator.ui.adapter.holder.ContactsHolder;
import com.meltano.msc.mobilechinacreator.ui.views.IconsView;
import com.meltano.msc.mobilechinacreator.uitls.PinyinComparator;
import com.meltano.msc.mobilechinacreator.uitls.StringUtil;
import com.meltano.msc.mobilechinacreator.uitls.ToastManager;
import com.meltano.msc.mobilechinacreator.uitls.bitmap.BitmapUtils;
import com.meltano.msc.mobilechinacreator.uitls.ormLite.Contact;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;

public class AddMemberContactsAdapter extends BaseAdapter
		implements SectionIndexer {

	private LayoutInflater inflater = null;
	protected List<Contact> list = null;
	private BitmapUtils bitmapUtils;
	private Context mContext;
	/**
	 * Maps an initial letter to the index of that letter's header row in list; only dataSort fills
	 * it.
	 */
	private HashMap<String, Integer> pyMap = new HashMap<>();
	/**
	 * Holds every initial letter seen by dataSort and is handed out by getIncludeAlaphSet.
	 */
	private HashSet<String> includeMap = new HashSet<>();
	private OnMemberChangedListener onMemberChangedListener;

	public interface OnMemberChangedListener {
		void onChanged();
	}

	public AddMemberContactsAdapter(Context context,
			BitmapUtils bitmapUtils,
			List<Contact> list, OnMemberChangedListener onMemberChangedListener) {
		// Sorting is on by default.
		this(context, bitmapUtils, list, onMemberChangedListener, true);
	}

	public AddMemberContactsAdapter(Context context,
			BitmapUtils bitmapUtils,
			List<Contact> list, OnMemberChangedListener onMemberChangedListener, boolean dataSort) {
		super();
		this.bitmapUtils = bitmapUtils;
		mContext = context;
		this.inflater = LayoutInflater.from(mContext);
		this.onMemberChangedListener = onMemberChangedListener;
		// With dataSort false the given list is used as it is and pyMap stays empty, so
		// getPositionForSection returns -1 for every section.
		if (dataSort) {
			this.list = dataSort(list);
		} else {
			this.list = list;
		}
	}
	public HashSet<String> getIncludeAlaphSet(){
		return includeMap;
	}

	/**
	 * Sorts a copy of the contacts with PinyinComparator and inserts a header Contact, with
	 * isSplit set and NAME set to the letter, before the first contact of each initial. The
	 * initial is the upper-cased first character of QP, or "#" when QP is blank. If sorting yields
	 * li, liu, wang, the result is header L, li, liu, header W, wang, with pyMap L→0 and W→3. A
	 * header is made only the first time a letter appears, so contacts with the same initial must
	 * sort next to each other. A null input gives an empty list.
	 */
	protected List<Contact> dataSort(List<Contact> original) {
		List<Contact> targetList = new ArrayList<Contact>();
		if (original != null) {
			Object[] origin = original.toArray();
			Arrays.sort(origin, new PinyinComparator());
			pyMap.clear();
			includeMap.clear();
			for (int i = 0; i < origin.length; i++) {
				Contact bean = (Contact) origin[i];
				String p = "#";
				if(!StringUtil.isBlank(bean.QP)){
					p = bean.QP.substring(0, 1).toUpperCase(Locale.getDefault());
				}
				includeMap.add(p);
				if (!pyMap.containsKey(p)) {
					// The list size taken before the header is added is the header's own index.
					pyMap.put(p, targetList.size());
					Contact fatherBean = new Contact();
					fatherBean.NAME=p;
					fatherBean.isSplit = true;
					targetList.add(fatherBean);
				}
				targetList.add(bean);
			}
		}
		return targetList;
	}

	public int getCount() {
		return list == null ? 0 : list.size();
	}


	public Object getItem(int position) {
		return list.get(position);
	}


	public long getItemId(int position) {
		return position;
	}

	@Override
	public int getViewTypeCount() {
		// Must match the three codes from getItemViewType so that ListView hands getView only
		// recycled views of the same layout, whose tag holds the matching holder type.
		return 3;
	}

	@Override
	public int getItemViewType(int position) {
		Contact contact = list.get(position);
		if (contact.isSplit) {
			return 0;
		}
		// Contacts that are not headers and have TYPE "O" use the group layout; all others are
		// drawn as people.
		if ("O".equals(contact.TYPE)) {
			return 1;
		} else {
			return 2;
		}
	}


	public View getView(int position, View convertView, ViewGroup parent) {

		Contact bean = list.get(position);

		int type = getItemViewType(position);
		switch(type) {
			case 0:
				/** 返回分隔空间. */
				return getSplitView(convertView, bean);
			case 1:
				/** 返回组或部门. */
				return getOrgView(convertView, bean);
			case 2:
				/** 返回人员. */
				return getUserView(convertView, bean);
		}
		return null;
	}

	private View getUserView(View convertView, final Contact bean){
		View view = null;
		if (null == convertView) {
			view = inflater.inflate(R.layout.item_fragment_contact_list, null);
		} else {
			view = convertView;
		}
		// The holder is created and tagged only when a view has none, so each inflated view builds
		// it once.
		ContactsHolder holder = (ContactsHolder)view.getTag();
		if(null==holder){
			holder = new ContactsHolder(view, bitmapUtils, mContext, 1);
			view.setTag(holder);
		}
		holder.setValue(bean);

		// The listener is replaced on every bind so that it refers to this row's contact. It is
		// set before the sync below so that a recycled view's old listener never acts on the
		// toggle.
		holder.itemCkbBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView,
										 boolean isChecked) {
					if (!isChecked) {

							// Matching is by ID, and the loop breaks right after the removal so
							// iteration stops before the list change is seen.
							for (Contact contact : DE.getAddedMembers()) {
							if (contact.ID.equals(bean.ID)) {
								DE.getAddedMembers().remove(contact);
								onMemberChangedListener.onChanged();
								break;
							}
						}
					} else if (DE.getAddedMembers().size() >= 99 && !isMemberAdded(bean)) {
						// Reached when 99 or more members are already selected and this contact is
						// not among them. Unchecking the box re-enters the listener on the
						// unchecked path, which finds nothing to remove.
						ToastManager.getInstance(mContext).showToast("\u7fa4\u7ec4\u6210\u5458\u4e0d\u80fd\u8d85\u8fc7100\uff0c\u5f53\u524d\u5df2\u7ecf\u9009\u62e9\u4e8699\u4eba!");
						buttonView.setChecked(false);
						return;
					} else if (!isMemberAdded(bean)) {
						DE.getAddedMembers().add(bean);
						onMemberChangedListener.onChanged();
					}
			}
		});

		// Aligns a recycled checkbox with the stored selection; the new listener then finds the
		// list already matching.
		if (holder.itemCkbBox.isChecked() != isMemberAdded(bean)) {
			holder.itemCkbBox.setChecked(!holder.itemCkbBox.isChecked());
		}

		return view;
	}

	private View getOrgView(View convertView, Contact bean){
		ViewHolder holder = null;
		if (convertView == null) {
			convertView =  inflater.inflate(R.layout.item_add_member_search_group,null);
			holder = new ViewHolder();

			holder.ivHeadImg = (ImageView) convertView.findViewById(R.id.iv_head_img);
			holder.tvName = (TextView) convertView.findViewById(R.id.tv_group_name);
			holder.iconsView = (IconsView) convertView.findViewById(R.id.view_icons);

			convertView.setTag(holder);
		}else{
			holder = (ViewHolder) convertView.getTag();
		}
		holder.tvName.setText(bean.NAME);
		// A non-empty headImages string switches to the IconsView; otherwise the single HEAD_IMG
		// is loaded. Both visibilities are set on every bind because a recycled row may have shown
		// the other one.
		if(null != bean.headImages && bean.headImages.length() > 0){
			holder.ivHeadImg.setVisibility(View.GONE);
			holder.iconsView.setVisibility(View.VISIBLE);
			holder.iconsView.setImageIcons(bean.headImages);
		}else{
			holder.ivHeadImg.setVisibility(View.VISIBLE);
			bitmapUtils.loadImage(mContext, bean.HEAD_IMG, holder.ivHeadImg);
			holder.iconsView.setVisibility(View.GONE);
		}
		return convertView;
	}

	private View getSplitView(View convertView, Contact bean){
		ViewHolder holder;
		if (convertView == null) {
			convertView = inflater.inflate(R.layout.layout_group_title, null);
			holder = new ViewHolder();
			holder.tvName = (TextView) convertView.findViewById(R.id.treetext);
			convertView.setTag(holder);
		}else{
			holder = (ViewHolder) convertView.getTag();
		}
		holder.tvName.setText(bean.NAME);
		return convertView;
	}

	@Override
	public Object[] getSections() {
		// Returns null, so only getPositionForSection carries section data.
		return null;
	}

	@Override
	public int getPositionForSection(int section) {
		// The section number is read as a character code, e.g. 87 becomes "W". Callers therefore
		// pass the letter's char value, and -1 means that letter has no header.
		String p = String.valueOf((char)section);
		if (pyMap.containsKey(p)) {
			return pyMap.get(p);
		}
		return -1;
	}

	@Override
	public int getSectionForPosition(int position) {
		// Every position reports section 0.
		return 0;
	}

	private class ViewHolder {
		public TextView tvName;
		public ImageView ivHeadImg;
		public IconsView iconsView;
	}


	/**
	 * Membership is decided by ID equality, so a separate Contact instance with the same ID counts
	 * as already added.
	 */
	private boolean isMemberAdded(Contact contact) {
		for (Contact cont : DE.getAddedMembers()) {
			if (cont.ID.equals(contact.ID)) {
				return true;
			}
		}
		return false;
	}
}
