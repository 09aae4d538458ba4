/*
 * Lists contacts as rows with a name, a head image, a call button and a message button. Tapping
 * either button records which action was chosen, then asks the server for that contact's user info
 * by ID. The server callback packs the phone number and the chosen action into a Message and posts
 * it to otherInfoHandler. The handler then opens the dialer or the SMS composer, or shows a toast
 * when the number is empty or the request failed. setDataList must be given a non-null list before
 * the list is drawn, because getCount and getView read dataList directly.
 */
package com.meltano.msc.mobilechinacreator.ui.adapter;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.meltano.msc.mobilechinacreator.R;
import com.meltano.msc.mobilechinacreator.dataengine.ServerCallback;
import com.meltano.msc.mobilechinacreator.dataengine.ServerEngine;
import com.meltano.msc.mobilechinacreator.uitls.StringUtil;
import com.meltano.msc.mobilechinacreator.uitls.ToastManager;
import com.meltano.msc.mobilechinacreator.uitls.bitmap.BitmapUtils;
import com.meltano.msc.mobilechinacreator.uitls.ormLite.Contact;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class StudentAdapter extends BaseAdapter {

    private Context context;
    private List<Contact> dataList;
    private LayoutInflater inflater;
    private BitmapUtils bitmapUtils;
    /**
     * These two fields are shared by every row. isCall holds the last button tapped and telphone
     * the last number fetched; each request carries its own action and number to the handler.
     */
    private boolean isCall = false;
    private String telphone = "";
    /**
     * Codes for Message.what that tell handleMessage whether a phone number arrived or the lookup
     * failed.
     */
    private final int GET_OTHERINFO_OK = 1000;
    private final int GET_OTHERINFO_ERR = 1001;

    public void setDataList(List<Contact> dataList) {
        this.dataList = dataList;
    }

    /**
     * Built with the no-looper Handler constructor, so it runs on the looper of the thread that
     * created the adapter. It turns server results into UI actions, with msg.obj holding a phone
     * or an error text and arg1 holding the action. Returning true marks every message as handled.
     */
    private Handler otherInfoHandler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            switch (msg.what) {
                case GET_OTHERINFO_OK:
                    String phone = (String) msg.obj;
                    if (StringUtil.isEmpty(phone)){
                        ToastManager.getInstance(context).showToast("手机号码未设置");
                    }else {
                        // arg1 is 1 for a call-button request and 0 for a message-button request.
                        // ACTION_DIAL only opens the dialer with the tel: number filled in and
                        // does not place the call. ACTION_SENDTO with smsto: opens a message
                        // composer addressed to the number.
                        if (msg.arg1 == 1){
                            Uri phoneuri = Uri.parse("tel:"+phone);
                            Intent intent = new Intent(Intent.ACTION_DIAL, phoneuri);   // 打电话
                            context.startActivity(intent);
                        }else {
                            Uri smsuri = Uri.parse("smsto:"+phone);
                            Intent intent = new Intent(Intent.ACTION_SENDTO, smsuri);   // 发短信
                            context.startActivity(intent);
                        }
                    }
                    break;
                case GET_OTHERINFO_ERR:
                    ToastManager.getInstance(context).showToast((String) msg.obj);
                    break;
            }
            return true;
        }
    });


    public StudentAdapter(Context context, BitmapUtils bitmapUtils){
        inflater = LayoutInflater.from(context);
        this.bitmapUtils = bitmapUtils;
        this.context = context;
    }

    @Override
    public int getCount() {
        // Precondition: setDataList must have been called with a non-null list before the adapter
        // is attached.
        return dataList.size();
    }

    @Override
    public Object getItem(int position) {
        return dataList.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The position doubles as the ID, so IDs follow rows, not contacts, when the list changes.
        return position;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        final Contact contact = dataList.get(position);
        // Recycled rows are reused as they are, and the four child views are looked up again on
        // every bind because no holder is kept.
        if (convertView == null){
            convertView = inflater.inflate(R.layout.item_contact_student,null);
        }
        TextView contact_student_name = (TextView)convertView.findViewById(R.id.contact_student_name);
        ImageView imgview_contact_item = (ImageView)convertView.findViewById(R.id.imgview_contact_item);
        ImageView contact_call = (ImageView)convertView.findViewById(R.id.contact_call);
        ImageView contact_sendMSG = (ImageView)convertView.findViewById(R.id.contact_sendMSG);

        contact_student_name.setText(contact.NAME);
        bitmapUtils.loadImage(context,contact.HEAD_IMG,imgview_contact_item);

        // Listeners are replaced on every bind, so a recycled row always acts on the contact
        // captured for its current position.
        contact_call.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Set before the request so getOtherInfo can take a snapshot of it.
                isCall = true;
                getOtherInfo(contact.ID);
            }
        });
        contact_sendMSG.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                isCall = false;
                getOtherInfo(contact.ID);
            }
        });
        return convertView;
    }

    /**
     * 获取其他用户信息
     */
    private void getOtherInfo(String userid){
        // The shared isCall field can change if another button is tapped before this response
        // comes back. The callback therefore uses this local copy, so each response keeps the
        // action that started it.
        final boolean call = isCall;
        Map<String,Object> params = new HashMap<String ,Object>();
        params.put("query_user_id", userid);
        // The response is expected to hold a "user" map with a "phone" string. A missing map or a
        // wrong type throws inside the try below and is reported with the same failure text as a
        // server error.
        ServerEngine.serverCall("queryUserInfo", params, new ServerCallback() {
            @Override
            public boolean serverCallback(String requestData, Map<String, Object> response, boolean success, int code, String msg, Map<String, Object> params) {
                // Message.obtain takes a message from the shared pool instead of allocating a new
                // one.
                Message message = Message.obtain();
                if(success){
                    try {
                        Map<String,Object> userinfo = (Map<String,Object> )response.get("user");
                        String phone = (String )userinfo.get("phone");
                        telphone = phone;
                        message.obj = phone;
                        message.arg1 = call ? 1 : 0;
                        message.what = GET_OTHERINFO_OK;
                    }catch(Exception e){
                        message.obj = "获取其他信息失败";
                        message.what = GET_OTHERINFO_ERR;
                    }
                }else{
                    message.obj = "获取其他信息失败";
                    message.what = GET_OTHERINFO_ERR;
                }
                // Intents and toasts run on the handler's thread rather than in this callback,
                // whatever thread the callback arrives on.
                otherInfoHandler.sendMessage(message);
                return true;
            }
        }, false);
    }


}
