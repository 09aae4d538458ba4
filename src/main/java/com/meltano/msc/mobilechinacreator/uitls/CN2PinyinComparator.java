/*
 * Sorts PhoneContact objects by their pinyin using plain String.compareTo, which compares UTF-16
 * code units and is case-sensitive. A null pinyin counts as "" and sorts first, and any other
 * object type throws ClassCastException.
 */
package com.meltano.msc.mobilechinacreator.uitls;

import com.meltano.msc.mobilechinacreator.ui.extend.phoneContact.PhoneContact;

import java.util.Comparator;

public class CN2PinyinComparator implements Comparator<Object> {

    @Override
    public int compare(Object o1, Object o2) {
        PhoneContact contact1 = (PhoneContact)o1;
        PhoneContact contact2 = (PhoneContact)o2;
        String p1 = contact1.getContactPinyin();
        if(null == p1){
            p1 = "";
        }
        String p2 = contact2.getContactPinyin();
        if(null == p2){
            p2 = "";
        }

        int result = 0;
        result = p1.compareTo(p2);
        return result;
    }
}
