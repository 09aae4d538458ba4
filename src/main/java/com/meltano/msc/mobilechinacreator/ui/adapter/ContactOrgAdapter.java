/*
 * Shows a flat list of Contact rows in the given order. Rows marked isSplit act as disabled
 * section titles, and the rest show a name and a number. setDataList swaps the list without
 * sorting it or notifying the view. Title rows and contact rows use separate view types, so each
 * recycled view matches its layout.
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
import com.meltano.msc.mobilechinacreator.uitls.bitmap.BitmapUtils;
import com.meltano.msc.mobilechinacreator.uitls.ormLite.Contact;

import java.util.List;

public class ContactOrgAdapter extends BaseAdapter {

    private LayoutInflater inflater;

    private List<Contact> dataList;
    private LayoutInflater mInflater;
    private final int TYPE_CATEGORY_ITEM = 0;

    private final int TYPE_ITEM = 1;
    private BitmapUtils bitmapUtils;

    public ContactOrgAdapter(Context context,  BitmapUtils bitmapUtils) {

        inflater = LayoutInflater.from(context);

        this.bitmapUtils = bitmapUtils;

    }

    public void setDataList(List<Contact> dataList) {
        this.dataList = dataList;
    }

    @Override
    public int getCount() {
        // A list that was never set counts as empty. getItem, isEnabled and getItemViewType index
        // dataList directly, so they work only once rows exist.
        return (dataList == null) ? 0 : dataList.size();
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
    public boolean isEnabled(int position) {

        // Title rows cannot be selected or clicked.
        return !dataList.get(position).isSplit;
    }


    @Override
    public int getViewTypeCount() {
        return 2;
    }

    @Override
    public int getItemViewType(int position) {
        // Split rows get TYPE_CATEGORY_ITEM (0) and other rows get TYPE_ITEM (1), matching the two
        // types counted above.
        return dataList.get(position).isSplit ? TYPE_CATEGORY_ITEM : TYPE_ITEM;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        Contact contact = (Contact) getItem(position);

        if (convertView == null) {
            // The layout and icon are chosen only when a view is first inflated. A recycled view
            // is of the same row type; the number is set below for every contact row.
            if (dataList.get(position).isSplit) {

                convertView = inflater.inflate(R.layout.layout_group_title, null);
            } else {

                convertView = inflater.inflate(R.layout.layout_contact_list, null);

                ImageView imageView = (ImageView) convertView.findViewById(R.id.head_img);

                // The icon background is chosen by name, but the view is hidden right after, so
                // the icon is not shown.
                if ("群聊".equals(contact.NAME)) {

                    imageView.setBackgroundResource(R.drawable.group);
                } else if ("讨论组".equals(contact.NAME)) {
                    imageView.setBackgroundResource(R.drawable.chat);
                } else {
                    imageView.setBackgroundResource(R.drawable.chat);
                }
                imageView.setVisibility(View.GONE);
            }
        }

        if (!contact.isSplit) {
            ((TextView) convertView.findViewById(R.id.number)).setText(contact.number);
        }
        // Both layouts carry a treetext view, so the name is set the same way for either row type.
        TextView treeText = (TextView) convertView.findViewById(R.id.treetext);
        treeText.setText(contact.NAME);

        return convertView;
    }
}
