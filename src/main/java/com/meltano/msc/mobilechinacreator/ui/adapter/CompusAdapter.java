/*
 * Turns a list of Contact records into a ListView grouped by the first letter of each contact's QP
 * field, with a header row before each new letter. setDataList must be called before the list is
 * shown, because getCount and getView read dataList directly. dataSort builds that list and fills
 * pyMap with the header positions that getPositionForSection looks up. Header rows are drawn by
 * getSplitView. Every other row goes through getTeacherView, which also opens CampusInfoActivity
 * when the row is tapped.
 */
package com.meltano.msc.mobilechinacreator.ui.adapter;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.SectionIndexer;
import android.widget.TextView;

import com.meltano.msc.mobilechinacreator.R;
import com.meltano.msc.mobilechinacreator.ui.activity.contact.CampusInfoActivity;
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

public class CompusAdapter extends BaseAdapter implements SectionIndexer {

    private LayoutInflater inflater;
    private List<Contact> dataList;
    private BitmapUtils bitmapUtils;
    private boolean isCall = false;
    /**
     * 记录A-Z汉语拼音首字母在ListView中的位置
     */
    private HashMap<String, Integer> pyMap = new HashMap<String, Integer>();
    /**
     * Static, so every CompusAdapter shares one set. Each dataSort clears and refills it, and
     * getIncludeAlaphSet returns the letters from whichever adapter sorted last.
     */
    private static HashSet<String> includeMap = new HashSet<String>();
    private final int GET_OTHERINFO_OK = 1000;
    private final int GET_OTHERINFO_ERR = 1001;
    private String telphone = "";
    private Context context;

    /**
     * The context is kept for image loading and for starting the detail activity when a row is
     * tapped.
     */
    public CompusAdapter(Context context, BitmapUtils bitmapUtils) {
        inflater = LayoutInflater.from(context);
        this.bitmapUtils = bitmapUtils;
        this.context = context;
    }


    public static HashSet<String> getIncludeAlaphSet() {
        return includeMap;
    }

    /**
     * Replaces the rows with a sorted copy that includes header rows. A null list yields an empty
     * list, so getCount then returns 0.
     */
    public void setDataList(List<Contact> list) {
        this.dataList = dataSort(list);
    }

    /**
     * Sorts with PinyinComparator, then walks the sorted contacts. The first time each letter
     * appears it emits a header Contact (NAME set to the letter, isSplit true), then the contact
     * itself. A blank QP falls under "#". pyMap and includeMap are cleared and rebuilt only when
     * the input is non-null.
     */
    protected List<Contact> dataSort(List<Contact> list) {
        List<Contact> sortedList = new ArrayList<Contact>();
        if (null != list) {
            Object[] objs = list.toArray();
            Arrays.sort(objs, new PinyinComparator());
            pyMap.clear();
            includeMap.clear();

            for (int i = 0; i < objs.length; i++) {

                String firstAlaph = "#";

                Contact contact = (Contact) objs[i];

                if (!StringUtil.isBlank(contact.QP)) {
                    // Only the first character is used, upper-cased in the default locale, so
                    // "zhang" goes under "Z".
                    firstAlaph = contact.QP.substring(0, 1).toUpperCase(Locale.getDefault());
                }

                includeMap.add(firstAlaph);

                // A letter gets a header only the first time it is seen. A later contact with the
                // same letter is appended with no new header.
                if (!pyMap.containsKey(firstAlaph)) {

                    Contact anniContact = new Contact();

                    anniContact.NAME = firstAlaph;

                    anniContact.isSplit = true;

                    sortedList.add(anniContact);

                    //分组标题的位置：当前下标加上此前已插入的标题数
                    if (i != 0) {
                        // includeMap already holds this letter, so its size counts this header
                        // too. For [A, A, B] at i = 2 the size is 2, and B maps to 2 + 2 - 1 = 3.
                        pyMap.put(firstAlaph, includeMap.size() + i - 1);
                    } else {
                        // At i = 0 the header is the first row, position 0. The other formula
                        // would give the same value here, since the size is 1.
                        pyMap.put(firstAlaph, i);
                    }
                }

                sortedList.add(contact);
            }

        }
        return sortedList;
    }


    /**
     * 0 is a header row, 1 is a contact whose TYPE is "O", and 2 is any other contact. These three
     * values match getViewTypeCount, so recycled views are reused only within their own type.
     */
    @Override
    public int getItemViewType(int position) {
        Contact contact = dataList.get(position);
        if (contact.isSplit) {
            return 0;
        }

        if ("O".equals(contact.TYPE)) {
            return 1;
        }

        return 2;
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


    /**
     * Binds one contact row (name, department, position/title line and head image), reusing the
     * ViewHolder stored in the view's tag. A new click listener is set on every bind, so a
     * recycled row opens the contact it now shows.
     */
    public View getTeacherView(final int position, View convertView, ViewGroup parent) {
        ViewHolder holder = null;
        final Contact contact = (Contact) dataList.get(position);
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.item_contact_teacher, null);
            holder = new ViewHolder();
            holder.tvName = (TextView) convertView.findViewById(R.id.contact_student_name);
            holder.headImg = (ImageView) convertView.findViewById(R.id.imgview_contact_item);
            holder.org = (TextView) convertView.findViewById(R.id.text_contact_group);
            holder.text_contact_postion = (TextView) convertView.findViewById(R.id.text_contact_postion);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        holder.tvName.setText(contact.NAME);
        String e = "";
        // A missing DEPT is shown as an empty string, since length() is called on it.
        e = contact.DEPT == null ? "" : contact.DEPT;
        String contacts = e;

        // A department longer than 12 characters is cut to 11 plus "...", so a 15-character name
        // shows as 14 characters. The uncut value stays in contacts for the blank check below.
        if (e.length() > 12) {
            e = e.substring(0, 11) + "...";
        }
        holder.org.setText(e);

        // With neither POSITION nor TITLE, the second line is hidden and the department is centred
        // vertically.
        if (StringUtil.isBlank((String) contact.getValue("POSITION"))
                && StringUtil.isBlank((String) contact.getValue("TITLE"))) {
            holder.text_contact_postion.setVisibility(View.GONE);
            holder.org.setGravity(Gravity.CENTER_VERTICAL);
        } else {
            holder.text_contact_postion.setVisibility(View.VISIBLE);
            // The position line is centred only when the department is blank.
            if(StringUtil.isBlank(contacts)){
                holder.text_contact_postion.setGravity(Gravity.CENTER_VERTICAL);
            }
            if (!StringUtil.isBlank((String) contact.getValue("TITLE"))
                    && StringUtil.isBlank((String) contact.getValue("POSITION"))) {  //有职务无管理职务
                holder.text_contact_postion.setText((String) contact.getValue("TITLE"));
            } else if (!StringUtil.isBlank((String) contact.getValue("POSITION"))
                    && StringUtil.isBlank((String) contact.getValue("TITLE"))) { //无职务有管理职务
                holder.text_contact_postion.setText((String) contact.getValue("POSITION"));
            } else {
                // Reached when both values are present, giving "POSITION/TITLE".
                holder.text_contact_postion.setText((String) contact.getValue("POSITION") +
                        "/" +
                        (String) contact.getValue("TITLE"));
            }
        }

        // An empty head image is replaced in the Contact itself with a fixed default image
        // address, so the click extras below carry it too.
        if (TextUtils.isEmpty(contact.HEAD_IMG)) {
            contact.HEAD_IMG = "http://app.campus.example/fe/upload/default/defaultheadimg.png";
        }

        bitmapUtils.loadImage(context, contact.HEAD_IMG, holder.headImg);

        convertView.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                Intent i = new Intent();
                i.putExtra("id", contact.PK_ID);

                i.putExtra("headimg", contact.HEAD_IMG);

                i.putExtra("orgId", contact.REF_ID);
                i.putExtra("realUserId", contact.ID);
                i.putExtra("relid", contact.ID);
                i.putExtra("name", contact.NAME);
                i.setClass(context, CampusInfoActivity.class);
                // NEW_TASK lets the activity start when the stored context is not an Activity.
                i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                context.startActivity(i);
            }
        });
        return convertView;
    }


    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Types 1 and 2 share the same layout and binder. They differ only in the recycling pool
        // their views come from.
        int type = getItemViewType(position);
        Contact contact = dataList.get(position);
        View rView = null;


        switch (type) {
            case 0:
                rView = getSplitView(convertView, contact);
                break;
            case 1:
            case 2:
                rView = getTeacherView(position, convertView, parent);
                break;
            default:
                break;
        }

        return rView;
    }


    /**
     * A header row shows only the letter held in NAME.
     */
    private View getSplitView(View convertView, Contact contact) {
        ViewHolder holder = null;
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.layout_group_title, null);
            holder = new ViewHolder();
            holder.tvName = (TextView) convertView.findViewById(R.id.treetext);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        holder.tvName.setText(contact.NAME);
        return convertView;
    }

    private class ViewHolder {
        public ImageView headImg; //头像
        public TextView tvName; //名字
        public TextView org; //组织
        public TextView text_contact_postion; //管理职务
    }

    /**
     * No section objects are exposed. Lookups go through getPositionForSection alone.
     */
    @Override
    public Object[] getSections() {
        return null;
    }

    /**
     * The section number is read as a character code, so passing 'A' (65) looks up "A". Returns -1
     * when no contact falls under that letter.
     */
    public int getPositionForSection(int section) {
        char firstAlaph = (char) section;
        String key = String.valueOf(firstAlaph);
        if (pyMap.containsKey(key)) {
            return pyMap.get(key);
        }
        return -1;
    }

    /**
     * Always 0, so every position reports the first section.
     */
    @Override
    public int getSectionForPosition(int position) {
        return 0;
    }

}
