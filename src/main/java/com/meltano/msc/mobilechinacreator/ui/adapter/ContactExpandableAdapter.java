/*
 * Backs an expandable list in which each top-level Contact is a group and its childContacts are
 * the children. Group rows show the name with a count, a head image resource, an expand arrow and
 * an official badge read from otherInfo. Child rows are bound by ContactsHolder. The pinned header
 * is driven through getHeaderState and configureHeader, and groupStatusMap keeps a per-group click
 * status that the list reads back. The list passed in, or set with setList, is used as is, without
 * sorting or copying.
 */
package com.meltano.msc.mobilechinacreator.ui.adapter;

import android.content.Context;
import android.util.SparseIntArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.TextView;

import com.meltano.msc.mobilechinacreator.R;
import com.meltano.msc.mobilechinacreator.ui.activity.contact.OtherInfoBean;
import com.meltano.msc.mobilechinacreator.ui.adapter.holder.ContactsHolder;
import com.meltano.msc.mobilechinacreator.ui.extend.PinnedHeaderExpandableListView;
import com.meltano.msc.mobilechinacreator.uitls.bitmap.BitmapUtils;
import com.meltano.msc.mobilechinacreator.uitls.ormLite.Contact;
import com.google.gson.Gson;

import java.util.List;

public class ContactExpandableAdapter extends BaseExpandableListAdapter implements PinnedHeaderExpandableListView.HeaderAdapter {
    /**
     * Holds the click status for each group position. A group that was never set reads back as 0.
     */
    private SparseIntArray groupStatusMap = new SparseIntArray();
    private LayoutInflater inflater;
    private BitmapUtils bitmapUtils;
    private List<Contact> list;
    /**
     * Used only to ask whether a group is expanded when choosing the header state.
     */
    private ExpandableListView listView;
    private Context mContext;

    public ContactExpandableAdapter(Context context, List<Contact> list, BitmapUtils
            bitmapUtils, ExpandableListView
                                            listView) {
        inflater = LayoutInflater.from(context);
        this.bitmapUtils = bitmapUtils;
        this.list = list;
        this.listView = listView;
        this.mContext = context;
    }

    /**
     * Swaps the backing list without calling notifyDataSetChanged, so callers must refresh the
     * view themselves.
     */
    public void setList(List<Contact> list) {
        this.list = list;
    }

    @Override
    public Object getChild(int groupPosition, int childPosition) {
        // Returns null when the group contact or its child list is null.
        Contact contact = list.get(groupPosition);
        if (contact != null && contact.childContacts != null) {
            return contact.childContacts.get(childPosition);
        }
        return null;
    }

    @Override
    public long getChildId(int groupPosition, int childPosition) {
        // Packs group and child into one id, for example group 2, child 5 gives 2005. The ids stay
        // distinct only while each group has fewer than 1000 children, and hasStableIds reports
        // them as stable.
        return groupPosition * 1000 + childPosition;
    }

    @Override
    public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View
            convertView, ViewGroup parent) {

        // The holder is created once per inflated view with mode 0, kept in the tag, and rebound
        // with the contact on each call.
        Contact contact = (Contact) getChild(groupPosition, childPosition);
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.item_fragment_contact_expandable_list,
                    null);
        }
        Object obj = convertView.getTag();
        ContactsHolder holder;
        if (null == obj) {
            holder = new ContactsHolder(convertView, bitmapUtils, mContext, 0);
        } else {
            holder = (ContactsHolder) obj;
        }
        holder.setValue(contact);


        convertView.setTag(holder);

        return convertView;
    }

    @Override
    public int getChildrenCount(int groupPosition) {
        // A negative position yields 0 instead of indexing the list.
        if (groupPosition < 0) {
            return 0;
        }
        return list.get(groupPosition).childContacts.size();
    }

    @Override
    public Object getGroup(int groupPosition) {
        return list.get(groupPosition);
    }

    @Override
    public int getGroupCount() {
        return list == null ? 0 : list.size();
    }

    @Override
    public long getGroupId(int groupPosition) {
        return groupPosition;
    }

    @Override
    public View getGroupView(int groupPosition, boolean isExpanded, View convertView,
                             ViewGroup parent) {
        Contact contact = (Contact) getGroup(groupPosition);
        GroupViewHolder holder = null;
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.item_contact_group, null);
            holder = new GroupViewHolder();
            convertView.setTag(holder);
            holder.ivHeadImg = (ImageView) convertView.findViewById(R.id.iv_head_img);
            holder.tvName = (TextView) convertView.findViewById(R.id.tv_name);
            holder.ivExpand = (ImageView) convertView.findViewById(R.id.iv_expand);
            holder.tvIsOfficial = (TextView) convertView.findViewById(R.id.tv_isOfficial);
        } else {

            holder = (GroupViewHolder) convertView.getTag();
        }
        // The title reads NAME followed by number in parentheses, for example "Friends(12)".
        holder.tvName.setText(contact.NAME + "(" + contact.number + ")");
        holder.ivHeadImg.setImageResource(contact.imageRId);

        // A group whose REF_ID is "privateAdbook" always shows the collapsed arrow, whatever
        // isExpanded says.
        if ("privateAdbook".equals(contact.REF_ID)) {
            holder.ivExpand.setImageResource(R.drawable.unexpand);
        } else {
            if (isExpanded) {
                holder.ivExpand.setImageResource(R.drawable.expanded);
            } else {
                holder.ivExpand.setImageResource(R.drawable.unexpand);
            }
        }

        //是否是官方号码

        String otherInfo = contact.otherInfo;

        // Parsed again on every bind. Only "1" shows the badge; any other value, or a null
        // parse result, leaves it hidden.
        holder.tvIsOfficial.setVisibility(View.GONE);
        OtherInfoBean o = new Gson().fromJson(otherInfo,OtherInfoBean.class);
        if(o!= null){
            if ("1".equalsIgnoreCase(o.getIsOfficial())) {
                holder.tvIsOfficial.setVisibility(View.VISIBLE);

            } else if ("0".equalsIgnoreCase(o.getIsOfficial())) {
                holder.tvIsOfficial.setVisibility(View.GONE);

            }
        }

        return convertView;

    }

    @Override
    public boolean hasStableIds() {
        return true;
    }

    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {
        return true;
    }

    /**
     * Picks how the pinned header behaves for the row at the top. The last child of a group yields
     * 2, a collapsed group's own row (childPosition -1) yields 0, and anything else yields 1. For
     * a group with 3 children, child 2 gives 2. A group with no children has childCount - 1 = -1,
     * so its group row returns 2 before the collapsed check is reached.
     */
    @Override
    public int getHeaderState(int groupPosition, int childPosition) {
        final int childCount = getChildrenCount(groupPosition);
        if (childPosition == childCount - 1) {
            return 2; // 标题被上推
        } else if (childPosition == -1 && !listView.isGroupExpanded(groupPosition)) {
            return 0; // 标题隐藏
        } else {
            return 1; // 标题可见
        }

    }

    @Override
    public void configureHeader(View header, int groupPosition, int childPosition, int alpha) {

        // The header shows only the group name, without the count shown in the group row.
        Contact contact = (Contact) getGroup(groupPosition);
        TextView textView = (TextView) header.findViewById(R.id.groupto);
        textView.setText(contact.NAME);
    }

    @Override
    public void setGroupClickStatus(int groupPosition, int status) {
        // Stores whatever status the list reports for a group, to be read back by
        // getGroupClickStatus.
        groupStatusMap.put(groupPosition, status);

    }

    @Override
    public int getGroupClickStatus(int groupPosition) {
        if (groupStatusMap.indexOfKey(groupPosition) >= 0) {
            return groupStatusMap.get(groupPosition);
        } else {
            return 0;
        }
    }

    private class GroupViewHolder {

        public TextView tvIsOfficial;
        public ImageView ivHeadImg;
        public TextView tvName;
        public ImageView ivExpand;
    }
}
