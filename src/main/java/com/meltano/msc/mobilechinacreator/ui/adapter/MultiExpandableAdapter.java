/*
 * Adapts a list of Contact records to a two-level ExpandableListView: each list entry is a group
 * row, and its childContacts become its child rows. Child rows use one of two layouts, chosen by
 * ORG_TYPE. "org" children get an organisation row whose tv_next opens LevelSecondActivity for
 * that child's ID, and every other child is bound through ContactsHolder. Group rows show an arrow
 * that follows isExpanded, and they pass tv_next taps to the ChildClick callback given to the
 * constructor. getHeaderState and configureHeader supply the pinned header's state and title, and
 * getHeaderState reads expansion state from the stored listView.
 */
package com.meltano.msc.mobilechinacreator.ui.adapter;

import android.content.Context;
import android.content.Intent;
import android.util.SparseIntArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.TextView;

import com.meltano.msc.mobilechinacreator.R;
import com.meltano.msc.mobilechinacreator.ui.activity.contact.LevelSecondActivity;
import com.meltano.msc.mobilechinacreator.ui.adapter.holder.ContactsHolder;
import com.meltano.msc.mobilechinacreator.ui.extend.PinnedHeaderExpandableListView;
import com.meltano.msc.mobilechinacreator.uitls.PinyinComparator;
import com.meltano.msc.mobilechinacreator.uitls.bitmap.BitmapUtils;
import com.meltano.msc.mobilechinacreator.uitls.ormLite.Contact;
import com.meltano.msc.mobilechinacreator.uitls.ormLite.ContactDao;

import java.util.Arrays;
import java.util.List;

/**
 * 联系人组件集合适配器
 */
public class MultiExpandableAdapter extends BaseExpandableListAdapter
        implements
        PinnedHeaderExpandableListView.HeaderAdapter {
    /**
     * Status ints keyed by group position. Only setGroupClickStatus and getGroupClickStatus touch
     * this map, and a position that was never set reads as 0.
     */
    private SparseIntArray groupStatusMap = new SparseIntArray();
    private LayoutInflater inflater;
    private BitmapUtils bitmapUtils;
    private List<Contact> list;
    /**
     * Used only by getHeaderState, to ask whether a group is currently expanded.
     */
    private ExpandableListView listView;
    /**
     * Receives taps on a group row's tv_next, with that group's position and the expansion state
     * at bind time.
     */
    private ChildClick cc;
    private Context context;

    public MultiExpandableAdapter(Context context, List<Contact> list,
            BitmapUtils bitmapUtils, ExpandableListView listView, ChildClick cc) {
        this.inflater = LayoutInflater.from(context);
        this.bitmapUtils = bitmapUtils;
        this.list = list;
        this.listView = listView;
        this.cc = cc;
        this.context = context;
    }

    /**
     * Sorts the list in place: it copies the list to an array, sorts the array with
     * PinyinComparator, then writes each element back by index. The caller's list object is
     * reordered, not replaced, and a null list is left alone.
     */
    protected void dataSort(List<Contact> list) {
        if (list != null) {
            Object[] objects = list.toArray();

            Arrays.sort(objects, new PinyinComparator());
            for (int i = 0; i < objects.length; i++) {
                list.set(i, (Contact) objects[i]);
            }
        }

    }

    @Override
    public Object getChild(int groupPosition, int childPosition) {
        // Returns null when the group entry or its childContacts is null. childPosition is not
        // range-checked here, so the list's own get decides what happens out of range.
        Contact c = this.list.get(groupPosition);
        if (null != c && null != c.childContacts) {
            return c.childContacts.get(childPosition);
        } else {
            return null;
        }

    }

    @Override
    public int getChildType(int groupPosition, int childPosition) {
        Contact c = (Contact) getChild(groupPosition, childPosition);
        // Type 0 is an "org" child and type 1 is anything else. The value must stay within
        // 0..getChildTypeCount()-1 so the list view only hands back a recycled convertView of the
        // matching layout.
        if (c.ORG_TYPE.equals("org")) {
            return 0;
        } else {
            return 1;
        }
    }

    @Override
    public long getChildId(int groupPosition, int childPosition) {
        // For example, group 2, child 5 gives 2005. Ids from different groups stay distinct only
        // while every group has fewer than 1000 children, because group 1, child 1005 would also
        // give 2005.
        return groupPosition * 1000 + childPosition;
    }

    @Override
    public int getChildTypeCount() {
        // Matches the two values getChildType can return.
        return 2;
    }

    @Override
    public View getChildView(int groupPosition, int childPosition,
            boolean isLastChild, View convertView, ViewGroup parent) {
        ContactsHolder linkmanHolder;
        GroupViewHolder groupHolder;
        final Contact contact = (Contact) getChild(groupPosition, childPosition);
        // The type picks both the layout and the holder class. A recycled convertView arrives with
        // the same type, so the tag casts below hold.
        int type = getChildType(groupPosition , childPosition);

        switch (type) {
        case 0:// 集团
            // The holder is built once for each inflated view and stored as its tag, so recycled
            // views skip the findViewById lookups.
            if (convertView == null) {
                convertView = inflater.inflate(R.layout.item_second_group, null);
                groupHolder = new GroupViewHolder();
                convertView.setTag(groupHolder);
                groupHolder.ivHeadImg =(ImageView) convertView.findViewById(R.id.iv_head_img);
                groupHolder.tvName = (TextView) convertView
                        .findViewById(R.id.tv_name);
                groupHolder.tvnext = (TextView) convertView
                        .findViewById(R.id.tv_next);
                groupHolder.ivExpand = (ImageView) convertView
                        .findViewById(R.id.iv_expand);
                groupHolder.ivExpand1 = (ImageView) convertView
                        .findViewById(R.id.iv_expand1);
                groupHolder.ivExpand2 = (ImageView) convertView
                        .findViewById(R.id.iv_expand2);
            } else {
                groupHolder = (GroupViewHolder) convertView.getTag();
            }
            // Shows only the text before the first "|" in NAME, so "A|B" shows "A". A name with no
            // "|" is shown whole.
            groupHolder.tvName.setText(contact.NAME.split("\\|")[0]);
            groupHolder.ivExpand2.setVisibility(View.VISIBLE);
            // Runs a ContactDao query on every bind, looking for "org" contacts under this child's
            // ID. The next arrow and tv_next are shown only when the query finds at least one.
            if (ContactDao.queryContactsByOrgTypeAndkey("org", "", contact.ID)
                    .size() > 0) {
                groupHolder.ivExpand1.setVisibility(View.VISIBLE);
                groupHolder.tvnext.setVisibility(View.VISIBLE);
            } else {
                groupHolder.ivExpand1.setVisibility(View.GONE);
                groupHolder.tvnext.setVisibility(View.GONE);
            }
            groupHolder.ivHeadImg.setVisibility(View.VISIBLE);
            groupHolder.ivHeadImg.setImageResource(R.drawable.grade);

            // The listener is replaced on every bind so it captures this row's contact and not the
            // one the recycled view last showed. It passes key 2 and firstOrg set to the contact's
            // ID.
            groupHolder.tvnext.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(context,
                            LevelSecondActivity.class);
                    intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                    intent.putExtra("key", 2);
                    intent.putExtra("firstOrg", contact.ID);
                    context.startActivity(intent);
                }
            });
            break;
        case 1:// 集团用户
            if (convertView == null) {
                convertView = inflater.inflate(
                        R.layout.item_fragment_contact_expandable_list, null);
            }
            // This holder is created only when the view carries no tag yet. It is stored back as
            // the tag after setValue fills it with the contact.
            Object object = convertView.getTag();
            if (object == null) {
                linkmanHolder = new ContactsHolder(convertView, bitmapUtils,
                        context, 0);
            } else {
                linkmanHolder = (ContactsHolder) object;
            }
            linkmanHolder.setValue(contact);
            convertView.setTag(linkmanHolder);
            break;
        default:
            break;
        }
        return convertView;
    }

    @Override
    public int getChildrenCount(int groupPosition) {
        // A negative group position gives 0 children. Otherwise childContacts is read directly.
        if(groupPosition<0)return 0;
        return list.get(groupPosition).childContacts.size();
    }

    @Override
    public Object getGroup(int groupPosition) {
        return list.get(groupPosition);
    }

    @Override
    public int getGroupCount() {
        // A null list counts as having no groups.
        return (null == this.list) ? 0 : this.list.size();
    }

    @Override
    public long getGroupId(int groupPosition) {
        // The group id is simply its position.
        return groupPosition;
    }

    @Override
    public View getGroupView(final int groupPosition, final boolean isExpanded,
            View convertView, ViewGroup parent) {

        final Contact contact = (Contact) getGroup(groupPosition);
        GroupViewHolder groupHolder;
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.item_level_group,
                    null);
            groupHolder = new GroupViewHolder();
            convertView.setTag(groupHolder);
            groupHolder.ivHeadImg = (ImageView) convertView
                    .findViewById(R.id.iv_head_img);
            groupHolder.tvName = (TextView) convertView
                    .findViewById(R.id.tv_name);
            groupHolder.tvnext = (TextView) convertView
                    .findViewById(R.id.tv_next);
            groupHolder.ivExpand = (ImageView) convertView
                    .findViewById(R.id.iv_expand);
            groupHolder.ivExpand1 = (ImageView) convertView
                    .findViewById(R.id.iv_expand1);
        } else {
            groupHolder = (GroupViewHolder) convertView.getTag();
        }
        groupHolder.tvName.setText(contact.NAME.split("\\|")[0]);
        // Groups with no children hide the next arrow and tv_next.
        if (contact.childContacts.size() == 0) {
            groupHolder.ivExpand1.setVisibility(View.GONE);
            groupHolder.tvnext.setVisibility(View.GONE);
        } else {
            groupHolder.ivExpand1.setVisibility(View.VISIBLE);
            groupHolder.tvnext.setVisibility(View.VISIBLE);
        }
        // The head image is hidden on group rows. It is shown only on "org" child rows.
        groupHolder.ivHeadImg.setVisibility(View.GONE);
        // The arrow points down when the group is expanded and left when it is collapsed.
        if (isExpanded) {
            groupHolder.ivExpand.setImageResource(R.drawable.bold_down);
        } else {
            groupHolder.ivExpand.setImageResource(R.drawable.bold_left);
        }
        // Hands cc the position and the isExpanded value captured at bind time. What the tap does
        // is left to cc.
        groupHolder.tvnext.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                cc.click(groupPosition, isExpanded);
            }
        });
        return convertView;
    }

    @Override
    public int getHeaderState(int groupPosition, int childPosition) {

        // Returns 2 for the group's last child, 0 for the row of a collapsed group (childPosition
        // -1), and 1 otherwise. For a group with 3 children, size is 2, so child 2 gives 2 and
        // child 0 gives 1. For a group with no children, size is -1, so its own row gives 2
        // whether or not it is expanded.
        final int size = getChildrenCount(groupPosition) - 1;
        if (childPosition == size) {
            // 悬浮头被推上去
            return 2;
        }

        if (childPosition == -1 && !listView.isGroupExpanded(groupPosition)) {
            // 不显示悬浮头
            return 0;
        }
        // 显示悬浮头
        return 1;
    }

    @Override
    public boolean hasStableIds() {
        // Declares the ids from getGroupId and getChildId stable.
        return true;
    }

    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {
        return true;
    }

    @Override
    public void configureHeader(View header, int groupPosition,
            int childPosition, int alpha) {
        // The header shows the full NAME, including any part after "|", whereas group and child
        // rows cut the name at "|".
        Contact contact = (Contact) getGroup(groupPosition);
        TextView tvNmae = (TextView) header.findViewById(R.id.groupto);
        tvNmae.setText(contact.NAME);
    }

    public void setGroupClickStatus(int groupPosition, int status) {
        groupStatusMap.put(groupPosition, status);
    }

    public int getGroupClickStatus(int groupPosition) {
        // Checking indexOfKey separates a stored value from a missing key, and a missing key
        // yields 0.
        if (groupStatusMap.indexOfKey(groupPosition) >= 0) {
            return groupStatusMap.get(groupPosition);
        } else {
            return 0;
        }
    }

    /**
     * Shared by group rows and type-0 child rows. ivExpand2 is looked up only in the child layout,
     * so on group rows it stays null.
     */
    private class GroupViewHolder {
        public ImageView ivHeadImg;
        public TextView tvName;
        public TextView tvnext;
        public ImageView ivExpand;
        public ImageView ivExpand1;
        public ImageView ivExpand2;
    }

    /**
     * Implemented by the adapter's creator to handle tv_next taps on group rows.
     */
    public interface ChildClick {
        void click(int groupPosition, boolean isExpanded);
    }
}
