/*
 * Binds one contact row: the constructor looks up the row's icon, name, id, group, checkbox and
 * work-state views once, and setValue fills them from a Contact. The style passed in picks the
 * mode: 0 hides the checkbox, any other value shows it, and 1 also makes a tap on the row toggle
 * the checkbox. The head image address is normalised before the image loader fetches it.
 */
package com.meltano.msc.mobilechinacreator.ui.adapter.holder;

import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import com.meltano.msc.mobilechinacreator.R;
import com.meltano.msc.mobilechinacreator.dataengine.CloudEngine;
import com.meltano.msc.mobilechinacreator.uitls.bitmap.BitmapUtils;
import com.meltano.msc.mobilechinacreator.uitls.ormLite.Contact;

public class ContactsHolder {

    private Context mContext;
    private View convertView;
    private BitmapUtils imageFetcher;
    public CheckBox itemCkbBox;
    public ImageView iconImgView;
    public TextView nameTextView, idTextView, orgTextView, workstate;
    /**
     * 0 hides the checkbox, 1 shows it and enables row-tap toggling, and other values only show
     * it.
     */
    private int type;

    /**
     * The view must contain all six ids looked up below; a missing one leaves its field null and
     * setValue then throws.
     */
    public ContactsHolder(View view, BitmapUtils imageFetcher, Context context, int style) {
        type = style;
        convertView = view;
        mContext = context;
        iconImgView = (ImageView) convertView.findViewById(R.id.imgview_contact_item);
        nameTextView = (TextView) convertView.findViewById(R.id.text_contact_linkman_name);
        idTextView = (TextView) convertView.findViewById(R.id.text_contact_id);
        orgTextView = (TextView) convertView.findViewById(R.id.text_contact_group);
        itemCkbBox = (CheckBox) convertView.findViewById(R.id.ckb_contact_item_select);
        workstate = (TextView) convertView.findViewById(R.id.text_contact_linkman_workstate);

        this.imageFetcher = imageFetcher;
    }

    public void setValue(Contact value) {
        itemCkbBox.setVisibility(type == 0 ? View.GONE : View.VISIBLE);

        String headImg = value.HEAD_IMG;
        // A null or empty HEAD_IMG falls back to a fixed default image, a relative path gets the
        // file host prefix, and anything starting with http is used as is.
        if (TextUtils.isEmpty(headImg))
            headImg = "http://files.campus.example/fe/upload/default/defaultheadimg.png";
        else if (!headImg.startsWith("http"))
            headImg = CloudEngine.getfileHostURL() + headImg;

        imageFetcher.loadImage(mContext, headImg, iconImgView);
        nameTextView.setText(value.NAME);
        orgTextView.setText(value.DEPT);
        workstate.setVisibility(View.GONE);

        if (type == 1) {
            convertView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    itemCkbBox.setChecked(!itemCkbBox.isChecked());
                }
            });
        }
    }

}
