/*
 * Lists pending verification messages, either friend requests or group-join requests depending on
 * sessionId. Each row parses the message's detail JSON into a map and fills the name, description
 * and avatar from it. The accept button passes the requester's userId, the message, its position
 * and whether the button reads 通过 to the OnAddButtonClickListner given to the constructor. The
 * button reads 已添加 in gray when ContactDao finds the friend record built from the current user ID
 * and the requester ID, and 通过 in the layout's own colors otherwise.
 */
package com.meltano.msc.mobilechinacreator.ui.adapter;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.meltano.msc.mobilechinacreator.R;
import com.meltano.msc.mobilechinacreator.constant.BusinessId;
import com.meltano.msc.mobilechinacreator.dataengine.DE;
import com.meltano.msc.mobilechinacreator.uitls.StringUtil;
import com.meltano.msc.mobilechinacreator.uitls.bitmap.BitmapUtils;
import com.meltano.msc.mobilechinacreator.uitls.ormLite.ContactDao;
import com.meltano.msc.mobilechinacreator.uitls.ormLite.Message;

import java.util.List;
import java.util.Map;

public class VerifyFriendAdapter extends BaseAdapter {
    private List<Message> list = null;
    private LayoutInflater mInflater;
    private BitmapUtils imageFetcher;
    private OnAddButtonClickListner onAddButtonClickListner;
    private String sessionId;
    private Context mContext;

    public VerifyFriendAdapter(List<Message> list, String sessionId, Context context, BitmapUtils imageLoader, OnAddButtonClickListner onAddButtonClickListner) {
        this.list = list;
        this.sessionId = sessionId;
        this.mInflater = LayoutInflater.from(context);
        this.imageFetcher = imageLoader;
        this.onAddButtonClickListner = onAddButtonClickListner;
        this.mContext = context;
    }

    public void setDatalist(List<Message> list) {
        this.list = list;
    }

    @Override
    public int getCount() {
        // A null list gives zero rows, unlike getView, which needs a list.
        return list == null ? 0 : list.size();
    }

    @Override
    public Object getItem(int position) {
        // Returns the position, not the Message.
        return position;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @SuppressWarnings("unchecked")
    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {

        final Message message = list.get(position);
        if (convertView == null) {
            convertView = mInflater.inflate(R.layout.item_verify_friend_list, null);
        }
        Object tag = convertView.getTag();
        // The holder is created once for each inflated view and stored as its tag at the end of
        // getView.
        ViewHolder viewHolder = tag == null ? new ViewHolder(convertView) : (ViewHolder) tag;

        // Precondition: the message must have a detail value, since toString is called on it, and
        // that value must be JSON that parses into a map.
        final Map<String, Object> contentMap = (Map<String, Object>) DE.fromJson(message.getValue("detail").toString(), Map.class);

        // Group-join rows show the group name and the message text instead of the requester's
        // profile.
        if(isSendJoinGrpRequest()){
            viewHolder.friend_username.setText((String) contentMap.get("groupName"));
            viewHolder.friend_content.setText(message.text);
            imageFetcher.loadImage(mContext, StringUtil.Object2String(contentMap.get("headImg")), viewHolder.imgview_friend);
        }else{
            // A type of "T" gives userName followed by （教职工）, and any other type gives （学生）.
            viewHolder.friend_username.setText(StringUtil.Object2String(contentMap.get("userName"))
                    + "（" + ("T".equals(contentMap.get("type")) ? "教职工）" : "学生）"));
            // Joins dept, profName, className and sex with slashes; Object2String converts each
            // map value to text.
            viewHolder.friend_content.setText(StringUtil.Object2String(contentMap.get("dept")) + "/" + StringUtil.Object2String
                    (contentMap.get("profName")) + "/" + StringUtil.Object2String
                    (contentMap.get("className")) + "/" + StringUtil.Object2String(contentMap.get("sex")));
            imageFetcher.loadImage(mContext, StringUtil.Object2String(contentMap.get("headImg")), viewHolder.imgview_friend);

        }

        //判断是否已经加过一次了是否是好友
        viewHolder.add_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // isAdd comes from the button text at click time, so it is true only while the row
                // still shows 通过.
                boolean isAdd = "通过".equals(((TextView) v).getText());
                onAddButtonClickListner.onAddButtonClick(StringUtil.Object2String(contentMap.get("userId")), message, position, isAdd);
            }
        });
        // The friend key has the form currentUserId_requesterId_friend_currentUserId.
        if (ContactDao.isMyFriend(DE.getUserId() + "_" + contentMap.get("userId")
                + "_friend_" + DE.getUserId())) {
            viewHolder.add_btn.setText("已添加");
            viewHolder.add_btn.setTextColor(Color.GRAY);
        } else {
            viewHolder.add_btn.setText("通过");
            // Restores the colors captured when the holder was built, since a recycled row may
            // have been turned gray.
            viewHolder.add_btn.setTextColor(viewHolder.add_btn_colors);
        }

        convertView.setTag(viewHolder);

        return convertView;
    }

    private boolean isSendJoinGrpRequest(){
        // Group-join mode applies only when sessionId equals "cmd_" followed by
        // BusinessId.SEND_JOIN_GRP_REQUEST.
        if(("cmd_"+ BusinessId.SEND_JOIN_GRP_REQUEST).equals(sessionId)){
            return true;
        }else{
            return false;
        }

    }

    public class ViewHolder {
        private TextView friend_username;
        private TextView friend_content;
        private ImageView imgview_friend;
        private TextView add_btn;
        private ColorStateList add_btn_colors;

        public ViewHolder(View view) {
            friend_username = (TextView) view.findViewById(R.id.vertify_friend_name);
            imgview_friend = (ImageView) view.findViewById(R.id.vertify_friend_img);
            friend_content = (TextView) view.findViewById(R.id.vertify_friend_prompt);
            add_btn = (TextView) view.findViewById(R.id.acccept);
            add_btn_colors = add_btn.getTextColors();
        }

    }

    /**
     * Implemented by the screen that owns this adapter; called once per tap of a row's accept
     * button.
     */
    public interface OnAddButtonClickListner {
        void onAddButtonClick(String userId, Message message, int position, boolean isAdd);
    }

}
