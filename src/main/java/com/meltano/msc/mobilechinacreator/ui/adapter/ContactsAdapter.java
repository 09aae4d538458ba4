/*
 * Turns a list of Contact records into a ListView grouped by first letter, with a header row
 * before each letter, and lets the user tick contacts into a selection set. setDataList sorts the
 * input through dataSort, which also fills pyMap for getPositionForSection and includeMap for
 * getIncludeAlaphSet. Contact rows are bound by ContactsHolder in the mode set by setType. Their
 * check boxes add the contact to, or remove it from, choosedContacts, which callers read with
 * getChoosedContact. The selection survives setDataList, since dataSort does not touch it.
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

public class ContactsAdapter extends BaseAdapter implements SectionIndexer {

    private LayoutInflater inflater = null;
    protected List<Contact> list = null;
    private BitmapUtils imageFetcher;
    private Context mContext;
    /**
     * Passed to each new ContactsHolder. Set it with setType before rows are created, because
     * existing holders keep the value they were built with.
     */
    private int tyep = 0;

    /**
     * 记录A-Z汉语拼音首字母在ListView中的位置
     */
    private HashMap<String, Integer> pyMap = new HashMap<String, Integer>();
    private HashSet<String> includeMap = new HashSet<String>();
    /**
     * Holds the selected contacts. Membership follows Contact's equals and hashCode.
     */
    private HashSet<Contact> choosedContacts = new HashSet<Contact>();

    public ContactsAdapter(Context context, BitmapUtils imageFetcher) {
        this.imageFetcher = imageFetcher;
        this.mContext = context;
        inflater = LayoutInflater.from(context);
    }

    public List<Contact> getList() {
        return this.list;
    }

    public void setType(int type) {
        this.tyep = type;
    }

    public HashSet<Contact> getChoosedContact() {
        return this.choosedContacts;
    }

    public HashSet<String> getIncludeAlaphSet() {
        return includeMap;
    }

    /**
     * Sorts with PinyinComparator. The first time each letter appears it emits a header Contact
     * (NAME set to the letter, isSplit true), then the contact. A blank QP falls under "#". A null
     * input returns an empty list without clearing pyMap or includeMap.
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
                    // Only the first character counts, upper-cased in the default locale, so "li"
                    // goes under "L".
                    firstAlaph = contact.QP.substring(0, 1)
                            .toUpperCase(Locale.getDefault());
                }

                includeMap.add(firstAlaph);

                if (!pyMap.containsKey(firstAlaph)) {

                    // Records the position of this letter's header row in the returned list, with
                    // earlier header rows counted. For [A, A, B], "B" maps to 3.
                    pyMap.put(firstAlaph, sortedList.size());

                    Contact anniContact = new Contact();

                    anniContact.NAME = firstAlaph;
                    anniContact.isSplit = true;

                    sortedList.add(anniContact);

                }

                sortedList.add(contact);

            }

        }

        return sortedList;
    }

    public void setDataList(List<Contact> list) {
        this.list = dataSort(list);
    }

    @Override
    public int getCount() {
        return list == null ? 0 : list.size();
    }

    /**
     * Returns null here and 0 from getItemId for every row, so callers that need the contact read
     * it from getList().
     */
    @Override
    public Object getItem(int position) {
        return null;
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    @Override
    public boolean isEnabled(int position) {
        // Header rows are disabled, so they take no clicks.
        return !list.get(position).isSplit;
    }

    @Override
    public int getViewTypeCount() {
        return 2;
    }

    @Override
    public int getItemViewType(int position) {
        if (list.get(position).isSplit) {
            return 0;
        }
        return 1;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        Contact contact = list.get(position);
        int type = getItemViewType(position);
        View rView = null;

        switch (type) {
            case 0:
                rView = getSplitView(convertView, contact);
                break;
            case 1:
                rView = getListView(convertView, contact);
                break;
        }

        return rView;
    }

    /**
     * Binds a contact row through a holder kept in the view's tag, then wires its check box to the
     * selection set.
     */
    private View getListView(View convertView, final Contact contact) {
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.item_fragment_contact_list, null);
        }
        Object obj = convertView.getTag();
        ContactsHolder holder;
        if (null == obj) {
            holder = new ContactsHolder(convertView, imageFetcher, mContext, tyep);
        } else {
            holder = (ContactsHolder) obj;
        }
        holder.setValue(contact);

        convertView.setTag(holder);
        // The listener is replaced before setChecked below, so the restored state does not reach
        // the listener of the contact this view showed before. That setChecked call only re-adds
        // or re-removes the same contact, which leaves the set unchanged.
        holder.itemCkbBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

                if (isChecked) {
                    choosedContacts.add(contact);
                    // At 99 or more selections the toast only warns. The contact stays added, and
                    // more can still be ticked.
                    if (choosedContacts.size() >= 99) {
                        ToastManager.getInstance(mContext).showToast("群组成员不能超过100，当前已经选择了99人!");
                    }
                } else {
                    choosedContacts.remove(contact);
                }
            }
        });

        holder.itemCkbBox.setChecked(choosedContacts.contains(contact));

        return convertView;
    }


    /**
     * A header row shows only the letter held in NAME.
     */
    private View getSplitView(View convertView, Contact contact) {

        if (convertView == null) {

            convertView = inflater.inflate(R.layout.layout_group_title, null);
        }

        TextView treeText = (TextView) convertView.findViewById(R.id.treetext);
        treeText.setText(contact.NAME);
        return convertView;
    }

    @Override
    public Object[] getSections() {
        return null;
    }

    /**
     * The section number is read as a character code, so 'B' (66) looks up "B". A letter with no
     * contacts returns -1.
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
