package com.meltano.msc.mobilechinacreator.ui.adapter.holder;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.widget.TextView;

import com.meltano.msc.mobilechinacreator.R;
import com.meltano.msc.mobilechinacreator.dataengine.DE;
import com.meltano.msc.mobilechinacreator.dataengine.ServerCallback;
import com.meltano.msc.mobilechinacreator.dataengine.ServerEngine;
import com.meltano.msc.mobilechinacreator.ui.activity.message.NotificationDetailActivity;
import com.meltano.msc.mobilechinacreator.ui.activity.message.NotificationUnReaderActivity;
import com.meltano.msc.mobilechinacreator.uitls.bitmap.BitmapUtils;
import com.meltano.msc.mobilechinacreator.uitls.ormLite.Contact;
import com.meltano.msc.mobilechinacreator.uitls.ormLite.ContactDao;
import com.meltano.msc.mobilechinacreator.uitls.ormLite.Message;

import java.sql.SQLException;
import java.text.SimpleDateFormat;
import java.util.HashMap;
import java.util.Map;

/**
 * 通知
 */

public class GroupNotificationHolder extends BaseHolder {

    private Context context;

    private String groupId = "", insCode = "";
    private TextView notice_message_date, message_sender, message_unReader, message_content;
    private final int RESULT = 10000;
    private SimpleDateFormat sdf;
    private Message message;
    private Contact contact;

    /**
     * 显示未读人数
     */
    Handler handle = new Handler() {
        @Override
        public void handleMessage(android.os.Message msg) {
            if (msg.what == RESULT) {
                Map<String, Object> map = (Map<String, Object>) msg.obj;
                message_unReader.setText(map.get("noSignNoticeNum").toString() + "人未读");
            }
        }
    };

    public GroupNotificationHolder(View view, Context context, BitmapUtils imageFetcher) {
        notice_message_date = (TextView) view.findViewById(R.id.notice_message_date);
        message_content = (TextView) view.findViewById(R.id.message_content);
        message_sender = (TextView) view.findViewById(R.id.message_sender);
        message_unReader = (TextView) view.findViewById(R.id.message_unReader);

        this.context = context;

        // The row and the unread label share one listener, which picks the action by view id. A
        // row tap acts only if the row view's id is main_notification.
        view.setOnClickListener(oclistener);
        message_unReader.setOnClickListener(oclistener);

    }

    View.OnClickListener oclistener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.main_notification:
                    Intent i = new Intent(context, NotificationDetailActivity.class);
                    i.putExtra("name", contact == null ? "" : contact.NAME);
                    // This reads message and sdf from the latest setValue call.
                    String time = message.getUpdateTime() == null ? "" : sdf.format(message.getUpdateTime());
                    i.putExtra("time", time);
                    i.putExtra("content", message.text);
                    context.startActivity(i);
                    break;
                case R.id.message_unReader:
                    Intent unRead = new Intent(context, NotificationUnReaderActivity.class);
                    unRead.putExtra("groupId", groupId);
                    unRead.putExtra("insCode", insCode);
                    context.startActivity(unRead);
                    break;
            }
        }
    };

    /**
     * Every bind sends a sign request for the current user and then queries the unread count. The
     * value must carry groupId and insCode. Both are stored for the unread screen opened on click.
     */
    public void setValue(Message msg, final Message value, int position) {
        Map<String, Object> param = new HashMap<>();
        param.put("receiverId", DE.getUserId());
        // The same param map is reused by the later unread query.
        param.put("groupId", groupId = value.getValue("groupId").toString());
        param.put("insCode", insCode = value.getValue("insCode").toString());
        ServerEngine.serverCall("signNoticeMass", param, new ServerCallback() {
            @Override
            public boolean serverCallback(String s, Map<String, Object> stringObjectMap, boolean b, int i, String s1, Map<String, Object> stringObjectMap1) {
                if (b) {
                    Log.d("signNoticeMass", "签收成功");
                } else {
                    Log.d("signNoticeMass", "签收失败");
                }
                return false;
            }
        });

        sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        message = value;

        String st = value.getUpdateTime() == null ? "" : sdf.format(value.getUpdateTime());
        notice_message_date.setText(st);
        message_content.setText(value.text);
        try {
            contact = ContactDao.getContactById(value.senderId);
            if (contact != null)
                message_sender.setText(contact.NAME + "发布了一条新通知");
        } catch (SQLException e) {
            e.printStackTrace();
        }
        ServerEngine.serverCall("queryNoSignNotices", param, new ServerCallback() {
            @Override
            public boolean serverCallback(String s, Map<String, Object> stringObjectMap, boolean b, int i, String s1, Map<String, Object> stringObjectMap1) {
                if (b&&stringObjectMap!=null){
                    android.os.Message msg = android.os.Message.obtain();
                    msg.obj = stringObjectMap;
                    msg.what = RESULT;
                    handle.sendMessage(msg);
                }
                return false;
            }
        });
        // This placeholder is shown until the unread query returns, and the handler then
        // overwrites it. The text is set after the call is issued, but the result always arrives
        // through the handler.
        message_unReader.setText("人未读");
    }


}
