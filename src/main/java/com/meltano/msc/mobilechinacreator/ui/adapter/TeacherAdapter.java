/*
 * Shows contacts sorted by pinyin and grouped by letter, with a header row inserted before the
 * first contact of each letter. setDataList sorts the contacts and builds the display list. While
 * doing so it fills pyMap with each header's position and the static includeMap with every letter
 * present, which callers can read through getIncludeAlaphSet. getPositionForSection uses pyMap to
 * jump to a letter. getItemViewType keeps header rows and contact rows in separate recycling
 * pools. Tapping a contact opens ContactDetailActivity when type is "1", and LevelLinkInfoActivity
 * for any other value.
 */
package com.meltano.msc.mobilechinacreator.ui.adapter;

import android.content.Context;
import android.content.Intent;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.SectionIndexer;
import android.widget.TextView;

import com.meltano.msc.mobilechinacreator.R;
import com.meltano.msc.mobilechinacreator.ui.activity.contact.ContactDetailActivity;
import com.meltano.msc.mobilechinacreator.ui.activity.contact.LevelLinkInfoActivity;
import com.meltano.msc.mobilechinacreator.uitls.PinyinComparator;
import com.meltano.msc.mobilechinacreator.uitls.StringUtil;
import com.meltano.msc.mobilechinacreator.uitls.bitmap.BitmapUtils;
import com.meltano.msc.mobilechinacreator.uitls.ormLite.Contact;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;

public class TeacherAdapter extends BaseAdapter implements SectionIndexer  {
    /**
     * Static, so every TeacherAdapter instance shares it, and whichever instance sorted data last
     * cleared and refilled it.
     */
    private static HashSet<String> includeMap = new HashSet<String>();
    public TeacherAdapter(Context context,BitmapUtils bitmapUtils){
        inflater = LayoutInflater.from(context);
        this.bitmapUtils = bitmapUtils;
        this.context = context;
    }

    /**
     * Returns the live shared set, so later calls to setDataList change what the caller holds.
     */
    public static HashSet<String> getIncludeAlaphSet() {
        return includeMap;
    }

    private List<Contact> dataList;
    private LayoutInflater inflater;
    private BitmapUtils bitmapUtils;
    private Context context;
    /**
     * Maps each letter key to the position of its header row in dataList.
     */
    private HashMap<String, Integer> pyMap = new HashMap<String, Integer>();
    private boolean isCall = false;
    private String telphone = "";
    private final int GET_OTHERINFO_OK = 1000;
    private final int GET_OTHERINFO_ERR = 1001;
    /**
     * Read at click time to choose the activity a contact tap opens. The default "0" selects
     * LevelLinkInfoActivity.
     */
    private String type = "0";

    public void setDataList(List<Contact> dataList) {
        // Stores the sorted list with header rows added, not the caller's list, so every position
        // counts header rows too.
        this.dataList = dataSort(dataList);
    }

    public void setType(String type){
        this.type = type;
    }

    /**
     * Always returns a new list. A null input gives an empty list and leaves pyMap and includeMap
     * as the previous call left them, because both are cleared only inside the null check.
     */
    protected List<Contact> dataSort(List<Contact> dataList){
        List<Contact> list = new ArrayList<Contact>();
        if (dataList!=null){
            Object[] contactArray = dataList.toArray();
            Arrays.sort(contactArray,new PinyinComparator());
            pyMap.clear();
            includeMap.clear();
            for (int i = 0;i<contactArray.length;i++){
                Contact contact = (Contact)contactArray[i];
                // Contacts whose QP is blank are grouped under "#".
                String key = "#";
                if(!StringUtil.isBlank(contact.QP)){
                    // The key is the first character of QP, upper-cased with the default locale,
                    // so "li" and "Li" both fall under "L".
                    key = contact.QP.substring(0, 1).toUpperCase(Locale.getDefault());
                }
                includeMap.add(key);
                // Only the first contact of each key gets a header. For example, sorted QP values
                // an, ao, bo give the list [A, an, ao, B, bo], with pyMap mapping A to 0 and B to
                // 3.
                if(!pyMap.containsKey(key)){
                    pyMap.put(key, list.size());
                    // A header row is a made-up Contact with isSplit set to true and NAME set to
                    // the letter; getView draws it with the group-title layout.
                    Contact insert_contact = new Contact();
                    insert_contact.isSplit = true;
                    insert_contact.NAME= key;
                    list.add(insert_contact);
                }
                list.add(contact);
            }

        }
        return list;
    }

    @Override
    public int getItemViewType(int position) {
        Contact contact = dataList.get(position);
        if (contact.isSplit){
            return 0;
        }else{
            // Types 1 and 2 share a layout in getView, but separate types keep their recycled
            // views in separate pools.
            if ("O".equals(contact.TYPE)){
                return 1;
            }else{
                return 2;
            }
        }
    }

    @Override
    public int getViewTypeCount() {
        return 3;
    }

    @Override
    public int getCount() {
        return dataList.size();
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
    public int getPositionForSection(int section) {
        // The section number is read as a character code, so section 65 looks up key "A". A letter
        // with no contacts returns -1.
        String pk = String.valueOf((char) section);
        if (pyMap.containsKey(pk)) {
            int index = pyMap.get(pk);
            return index;
        } else {
            return -1;
        }
    }

    @Override
    public int getSectionForPosition(int position) {
        return 0;
    }

    @Override
    public Object[] getSections() {
        return null;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        int type = getItemViewType(position);
        Contact contact = dataList.get(position);
        View view = null;
        // This local type is the view type, which hides the type field; the click handler still
        // reads the field.
        switch (type){
            case 0:
                view = getSplitView(convertView,contact);
                break;
            case 1:
            case 2:
                view = getTeacherView(position,convertView,parent);
                break;
        }
        return view;
    }


    public View getTeacherView(final int position, View convertView, ViewGroup parent){
        final Contact contact = dataList.get(position);
        ViewHolder holder = null;
        if (convertView == null){
            // Inflated without a parent, so the row does not take layout params from the list.
            convertView = inflater.inflate(R.layout.item_contact_teacher,null);
            holder = new ViewHolder();
            holder.tvName = (TextView)convertView.findViewById(R.id.contact_student_name);
            holder.headImg = (ImageView)convertView.findViewById(R.id.imgview_contact_item);
            // org and text_contact_group are bound to the same view id, so both refer to one
            // TextView.
            holder.org = (TextView) convertView.findViewById(R.id.text_contact_group);
            holder.text_contact_postion = (TextView)convertView.findViewById(R.id.text_contact_postion);
            holder.text_contact_group = (TextView)convertView.findViewById(R.id.text_contact_group);
            convertView.setTag(holder);
        }else{
            holder = (ViewHolder)convertView.getTag();
        }
        holder.tvName.setText(contact.NAME);
        // When the position text is blank, the position line is hidden and the department text is
        // centered vertically in the space that is left.
        if (StringUtil.isBlank(String.valueOf(contact.getValue("POSITION")))){
            holder.text_contact_postion.setVisibility(View.GONE);
            holder.org.setGravity(Gravity.CENTER_VERTICAL);
        }else{
            holder.text_contact_postion.setVisibility(View.VISIBLE);
            holder.text_contact_postion.setText((String)contact.getValue("POSITION"));
        }
        if(!StringUtil.isBlank(contact.DEPT)){
            holder.text_contact_group.setText(contact.DEPT);
        }else{
            holder.text_contact_group.setText("");
        }
        bitmapUtils.loadImage(context,contact.HEAD_IMG,holder.headImg);
        // Captured so the click listener uses the ID of the contact bound at this moment.
        final String userId = contact.ID;
        convertView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The field is read when the click happens, so a setType call made after binding
                // still takes effect.
                if ("1".equals(type)){
                    Intent intent = new Intent();
                    intent.putExtra("flag", "1");
                    intent.putExtra("id", userId);
                    // Intent.setType sets the intent's MIME type field, here "2", alongside the
                    // flag and id extras.
                    intent.setType("2");
                    intent.setClass(context, ContactDetailActivity.class);
                    // FLAG_ACTIVITY_NEW_TASK lets startActivity work when the context is not an
                    // Activity.
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    context.startActivity(intent);
                }else{
                    Intent intent1 = new Intent();
                    intent1.putExtra("id", contact.PK_ID);
                    intent1.putExtra("headimg", contact.HEAD_IMG);
                    intent1.putExtra("relid",contact.ID);
                    intent1.setClass(context, LevelLinkInfoActivity.class);
                    intent1.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    context.startActivity(intent1);
                }
            }
        });
        return convertView;
    }

    /**
     * Header rows only bind the letter stored in NAME to the treetext view.
     */
    private View getSplitView(View convertView,Contact contact){
        ViewHolder holder = null;
        if (convertView == null){
            convertView = inflater.inflate(R.layout.layout_group_title,null);
            holder = new ViewHolder();
            holder.tvName = (TextView)convertView.findViewById(R.id.treetext);
            convertView.setTag(holder);
        }else{
            holder = (ViewHolder)convertView.getTag();
        }
        holder.tvName.setText(contact.NAME);

        return convertView;
    }

    /**
     * One holder class serves both layouts; header rows fill only tvName.
     */
    private class ViewHolder{
        public TextView tvName;
        public ImageView headImg;
        public TextView org;
        public TextView text_contact_postion;
        public TextView text_contact_group;
    }
}
