/*
 * Binds one phone contact to a list row. The constructor looks up four child views once, and
 * setValue fills them from a PhoneContact, showing the first character of the name as a badge over
 * a background colour taken from the contact.
 */
package com.meltano.msc.mobilechinacreator.ui.adapter.holder;

import android.graphics.Color;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.meltano.msc.mobilechinacreator.R;
import com.meltano.msc.mobilechinacreator.ui.extend.phoneContact.PhoneContact;

public class PhoneContactHolder {

    private TextView tv_contact_family; //联系人 家族（id A-Z #) 首字符

    private TextView tv_contact_name;   //联系人姓名

    private TextView tv_contact_number;     //电话号码

    private LinearLayout layout_contact_family; //头像背景色

    public PhoneContactHolder(View view) {

        tv_contact_family = (TextView) view.findViewById(R.id.text_phone_contact_family);
        tv_contact_name = (TextView) view.findViewById(R.id.text_phone_contact_linkman_name);
        tv_contact_number = (TextView) view.findViewById(R.id.text_phone_contact_number);
        layout_contact_family = (LinearLayout) view.findViewById(R.id.layout_phone_contact_family);
    }

    /**
     * 给view 封装参数
     * @param phoneContact
     */
    public void setValue(PhoneContact phoneContact){

        // The contact name must be non-empty, because substring(0,1) throws on an empty string;
        // for a name like "张三" the badge shows "张".
        tv_contact_family.setText( phoneContact.getContactName().substring(0,1));
        tv_contact_name.setText(phoneContact.getContactName());
        tv_contact_number.setText(phoneContact.getPhoneNumber());
        // The head-image value is read as a colour string such as "#RRGGBB"; Color.parseColor
        // throws IllegalArgumentException on text it cannot parse.
        layout_contact_family.setBackgroundColor(Color.parseColor(phoneContact.getHeadImage()));
    }
}
