/*
 * Binds one row of the message session list: the constructor caches the row's badge, title, date,
 * content, single-image and icon-grid views, and setValue fills them from a MessageSession. Text
 * content has ${...} emoji tokens turned into img tags by formatText before TextUtil renders it.
 * The avatar area depends on the session type and shows the single image, a grid of chat icons, or
 * fixed system drawables, with some branches consulting the contact and message tables.
 */
package com.meltano.msc.mobilechinacreator.ui.adapter.holder;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.meltano.msc.mobilechinacreator.R;
import com.meltano.msc.mobilechinacreator.constant.Constant;
import com.meltano.msc.mobilechinacreator.ui.views.IconsView;
import com.meltano.msc.mobilechinacreator.uitls.DateUtil;
import com.meltano.msc.mobilechinacreator.uitls.TextUtil;
import com.meltano.msc.mobilechinacreator.uitls.bitmap.BitmapUtils;
import com.meltano.msc.mobilechinacreator.uitls.ormLite.Contact;
import com.meltano.msc.mobilechinacreator.uitls.ormLite.ContactDao;
import com.meltano.msc.mobilechinacreator.uitls.ormLite.DBRecord;
import com.meltano.msc.mobilechinacreator.uitls.ormLite.Message;
import com.meltano.msc.mobilechinacreator.uitls.ormLite.MessageDao;
import com.meltano.msc.mobilechinacreator.uitls.ormLite.MessageSession;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.display.RoundedBitmapDisplayer;

import java.sql.SQLException;
import java.text.SimpleDateFormat;
import java.util.List;

public class MainMsgTabViewHolder extends BaseHolder {
    protected TextView badgeNumberView;
    protected TextView titleView;
    protected TextView dataView;
    protected TextView contentView;
    protected ImageView moduleImageView;
    protected IconsView iconsView;
    protected String url = "";
    protected Contact contacthead;
    private DisplayImageOptions options = new DisplayImageOptions.Builder()
            .showImageForEmptyUri(R.drawable.empty_photo)
            .imageScaleType(ImageScaleType.IN_SAMPLE_INT)
            .showImageOnFail(R.drawable.empty_photo_load_err)
            .cacheInMemory(true).cacheOnDisk(true)
            .bitmapConfig(Bitmap.Config.RGB_565).considerExifParams(true)
            .displayer(new RoundedBitmapDisplayer(30))// 转换成圆角
            .build();

    public MainMsgTabViewHolder(Context context, View view, BitmapUtils imageFetcher) {
        this.context = context;
        this.imageFetcher = imageFetcher;
        badgeNumberView = (TextView) view.findViewById(R.id.tabmsg_badgenumber_imageview);
        titleView = (TextView) view.findViewById(R.id.msgtab_title_view);
        dataView = (TextView) view.findViewById(R.id.msgtab_data_view);
        contentView = (TextView) view.findViewById(R.id.msgtab_content_view);
        moduleImageView = (ImageView) view.findViewById(R.id.homeImg);
        iconsView = (IconsView) view.findViewById(R.id.view_icons);
    }

    /**
     * Looks the contact up by id and caches it in contacthead; a null lookup returns null, and on
     * SQLException the field keeps whatever an earlier call stored, which is then returned.
     */
    public Contact getContact(String id) {
        try {
            contacthead = ContactDao.getContactById(id);
        } catch (SQLException e) {
            e.printStackTrace();
        }
        if (contacthead != null) {
            return contacthead;
        }
        return null;
    }

    /**
     * 格式化表情
     */
    private String formatText(String content) {
        // Scans for ${...} tokens, resuming each search at the previous closing brace; a token
        // found in the emoji map is replaced everywhere in the copy with an img tag, and an
        // unknown one stays. For example "hi ${x} ${x}" with ${x} mapped to u becomes "hi <img
        // src='u'/> <img src='u'/>". A ${ with no closing brace ends the scan.
        int start = 0;
        String newContent = content;
        int begin;
        do {
            begin = content.indexOf("${", start);
            if (begin == -1)
                break;
            start = content.indexOf("}", begin);
            if (start == -1)
                break;
            String id = content.substring(begin, start + 1);
            String imgUrl = (String) Constant.getEmoji().get(id);
            if (imgUrl != null) {
                String html = "<img src='" + imgUrl + "'/>";
                newContent = newContent.replace(id, html);
            }
        } while (true);
        return newContent;
    }

    public void setValue(DBRecord record) {
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        // The record must be a MessageSession; any other DBRecord type throws ClassCastException
        // here.
        MessageSession tabModule = (MessageSession) record;
        // A badge of 0 hides it, 1 to 99 shows the number, and larger counts are capped, so 150
        // shows 99+.
        if (tabModule.badgeNumber == 0) {
            badgeNumberView.setVisibility(View.INVISIBLE);
        } else {
            badgeNumberView.setVisibility(View.VISIBLE);
            if (tabModule.badgeNumber > 99)
                badgeNumberView.setText("99+");
            else
                badgeNumberView.setText(tabModule.badgeNumber + "");
        }
        String title = tabModule.title == null ? "移动校园系统消息" : tabModule.title;
        titleView.setText(title);

        // Null text clears the content; otherwise emoji tokens become img tags and the result is
        // passed to TextUtil.getSmallHtmlCharSequence.
        contentView.setText(tabModule.text == null ? ""
                : TextUtil.getSmallHtmlCharSequence(context.getResources(), formatText(tabModule.text)));
        String dateStr = "";
        // The update time is printed as yyyy-MM-dd HH:mm:ss and then passed to DateUtil for
        // conversion; a null time leaves the date blank.
        if (tabModule.getUpdateTime() != null) {
            dateStr = sdf.format(tabModule.getUpdateTime());
            dateStr = DateUtil.getChinaDateStringByDateString(dateStr);
        }
        dataView.setText(dateStr);
        //判断如果是点对点 头像显示结构为单个
        if ("p2p".equals(tabModule.sessionType)) {
            moduleImageView.setVisibility(View.VISIBLE);
            iconsView.setVisibility(View.GONE);
            imageFetcher.loadImage(context, tabModule.sessionPic, moduleImageView);
        } else if ("p2g".equals(tabModule.sessionType)) {//判断如果是群 头像为多容器
            moduleImageView.setVisibility(View.VISIBLE);
            iconsView.setVisibility(View.GONE);
            try {
                // The views switch to the icon grid only when the opposite party is a contact
                // whose ORG_TYPE is Chat. Otherwise the single image view is shown.
                Contact contactById = ContactDao.getContactById(tabModule.oppositeId);
                if (contactById != null && "Chat".equals(contactById.ORG_TYPE)) {
                    moduleImageView.setVisibility(View.GONE);
                    iconsView.setVisibility(View.VISIBLE);
                    iconsView.setImageIcons(ContactDao.getChatIcons(contactById.ID));
                }
            } catch (SQLException e) {
                e.printStackTrace();
            }
            // The session picture is loaded into the single image view whenever it is present,
            // even when the icon grid has replaced that view.
            if (tabModule.sessionPic != null && tabModule.sessionPic.length() > 0) {//加载群图标
                imageFetcher.loadImage(context, tabModule.sessionPic, moduleImageView);
            }
        } else if ("friendValidate".equals(tabModule.sessionType)) {
            moduleImageView.setVisibility(View.VISIBLE);
            iconsView.setVisibility(View.GONE);
            if ("cmd_sendJoinGrpRequest".equals(tabModule.sess_id)) {
                imageFetcher.loadImage(context, tabModule.sessionPic, moduleImageView);
            } else {
                imageFetcher.loadImage(context, tabModule.sessionPic, moduleImageView);
            }
        } else if ("cmd".equals(tabModule.sessionType)) {
            // Only the first stored message of the session decides the icon: if its sender is
            // outerSystem the outer-system drawable is shown, otherwise, including an empty list
            // or a failed query, the generic system-message drawable.
            List<Message> msgList = null;
            try {
                msgList = MessageDao.queryMessageBySessionId(tabModule.sess_id);
            } catch (SQLException e) {
                e.printStackTrace();
            }

            if (msgList != null && !msgList.isEmpty() && msgList.get(0).senderId.equals("outerSystem")) {
                // When the session has no text of its own, the first message's text replaces the
                // empty content set earlier.
                if (tabModule.text == null || tabModule.text.equals("")) {
                    contentView.setText(msgList.get(0).text);
                }
                moduleImageView.setVisibility(View.VISIBLE);
                iconsView.setVisibility(View.GONE);
                moduleImageView.setImageResource(R.drawable.outersystemicon);
            } else {
                moduleImageView.setVisibility(View.VISIBLE);
                iconsView.setVisibility(View.GONE);
                moduleImageView.setImageResource(R.drawable.new_system_message);
            }
        }
    }
}
