/*
 * Holds the title, time and button views of one sign-in message row. It only looks the views up
 * and keeps the context in the inherited field; filling the views and handling clicks are left to
 * the code that uses it.
 */
package com.meltano.msc.mobilechinacreator.ui.adapter.holder;

import android.content.Context;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.meltano.msc.mobilechinacreator.R;

/**
 * 签到消息的ViewHolder
 */
public class SignMessageHolder extends BaseHolder {

    public TextView titleView;

    public TextView timeView;

    public Button singBtn;

    public SignMessageHolder(View view , Context context) {
        titleView = (TextView) view.findViewById(R.id.item_sign_text_content);

        timeView = (TextView) view.findViewById(R.id.item_sign_text_time);

        singBtn = (Button) view.findViewById(R.id.item_sign_btn);

        this.context = context;
    }

}
