/*
 * Orders Contact objects by their QP text.
 */
package com.meltano.msc.mobilechinacreator.uitls;

import com.meltano.msc.mobilechinacreator.uitls.ormLite.Contact;

import java.util.Comparator;

/**
 * 按拼音(QP)排序联系人，不区分大小写
 */
public class PinyinComparator implements Comparator<Object> {

    @Override
    public int compare(Object o1, Object o2) {
        // Both arguments must be Contact or the cast throws ClassCastException; a null QP sorts as
        // "" and so comes before any other.
        String p1 = ((Contact) o1).QP;
        if (null == p1) {
            p1 = "";
        }
        String p2 = ((Contact) o2).QP;
        if (null == p2) {
            p2 = "";
        }
        return p1.compareToIgnoreCase(p2);
    }
}
