/*
 * Shows a user's saved favourites, each one a map of fields, and adds a long-press popup for
 * deleting an item, forwarding it to a person, or forwarding it to a group. list starts out null,
 * so setList must be called before the list view asks for getCount. getView fills each row
 * according to mediaType: "url", "audio", or otherwise text or picture depending on whether a url
 * is present. It also prepares an Intent carrying the row's fields for
 * PersonalCollectDetailActivity or WebActivity. A long press records ChosenPosition, which the
 * popup's buttons use to find their item. Deleting calls the delFavoMessage service and reports
 * the outcome through handle. The popup dims the activity background while it is shown, and every
 * dismissal restores it.
 */
package com.meltano.msc.mobilechinacreator.ui.adapter;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.meltano.msc.mobilechinacreator.R;
import com.meltano.msc.mobilechinacreator.constant.Constant;
import com.meltano.msc.mobilechinacreator.dataengine.DE;
import com.meltano.msc.mobilechinacreator.dataengine.ServerCallback;
import com.meltano.msc.mobilechinacreator.dataengine.ServerEngine;
import com.meltano.msc.mobilechinacreator.ui.activity.contact.AddMemberContactActivity;
import com.meltano.msc.mobilechinacreator.ui.activity.contact.GroupListActivity;
import com.meltano.msc.mobilechinacreator.ui.activity.personal.PersonalCollectActivity;
import com.meltano.msc.mobilechinacreator.ui.activity.personal.PersonalCollectDetailActivity;
import com.meltano.msc.mobilechinacreator.ui.activity.webview.WebActivity;
import com.meltano.msc.mobilechinacreator.ui.extend.ConfirmDialog;
import com.meltano.msc.mobilechinacreator.ui.fragment.MessageFragment;
import com.meltano.msc.mobilechinacreator.ui.listener.OnClickOKListener;
import com.meltano.msc.mobilechinacreator.uitls.DateUtil;
import com.meltano.msc.mobilechinacreator.uitls.TextUtil;
import com.meltano.msc.mobilechinacreator.uitls.ToastManager;
import com.meltano.msc.mobilechinacreator.uitls.bitmap.BitmapUtils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class MyColletctAdapter extends BaseAdapter {
    private Context mContext = null;// 上下文
    /**
     * Replaced through setList. It stays null until setList is first called.
     */
    protected List<Map<String, Object>> list = null;
    private LayoutInflater inflater = null;
    /**
     * Reassigned on every getView call to the holder of the row being bound.
     */
    ViewHolder viewHolder = null;

    private BitmapUtils imageFetcher = null;
    private PopupWindow pw = null;
    /**
     * Stays -1 until the first long press. The delete and share handlers index list with it.
     */
    private int ChosenPosition = -1;
    private LinearLayout share = null;
    private LinearLayout collect = null;
    private LinearLayout cancel = null;// 删除按钮
    private LinearLayout share_group = null;
    private ImageView split1 = null;
    private ImageView split2 = null;
    private ImageView split3 = null;
    private PersonalCollectActivity activity = null;
    /**
     * Message codes that the delete service callback posts to handle.
     */
    private static final int DELETE_OK = 100;
    private static final int DELETE_FAIL = 101;
    /**
     * Turns the delete outcome into UI work. Both codes dismiss the popup and show a toast, and
     * DELETE_OK also broadcasts REFRESH_MY_COLLECT with delete=yes. The adapter's own list is not
     * changed here.
     */
    Handler handle = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
            case DELETE_OK:
                pw.dismiss();
                ToastManager.getInstance(mContext)
                        .showToast("删除收藏成功");
                Intent intent=new Intent("REFRESH_MY_COLLECT");
                intent.putExtra("delete", "yes");
                mContext.sendBroadcast(intent);
                break;
            case DELETE_FAIL:// 删除收藏失败
                ToastManager.getInstance(mContext)
                        .showToast("删除收藏失败");
                pw.dismiss();
                break;
            }
        }
    };

    public MyColletctAdapter(Context context, BitmapUtils imageFetcher,
            PersonalCollectActivity activity) {
        this.imageFetcher = imageFetcher;
        mContext = context;
        inflater = LayoutInflater.from(mContext);
        this.activity = activity;
        // A single popup is built here and reused for every row. The calendar, cloud-share,
        // sixth-split and collect entries are hidden, and the press_copy entry is relabelled as
        // the delete action.
        View popupView = inflater.inflate(R.layout.popupwindow_long_press,
                null);
        cancel = (LinearLayout) popupView.findViewById(R.id.press_copy);
        share = (LinearLayout) popupView.findViewById(R.id.press_share);
        collect = (LinearLayout) popupView.findViewById(R.id.press_collect);
        share_group = (LinearLayout) popupView
                .findViewById(R.id.press_share_group);
        TextView textView = (TextView) popupView.findViewById(R.id.copy_textview);
        View view=popupView.findViewById(R.id.press_add_calendar);
        view.setVisibility(View.GONE);
        view=popupView.findViewById(R.id.press_share_cloud);
        view.setVisibility(View.GONE);
        view=popupView.findViewById(R.id.image_split6);
        view.setVisibility(View.GONE);
        split1 = (ImageView) popupView.findViewById(R.id.image_split1);
        split2 = (ImageView) popupView.findViewById(R.id.image_split2);
        split3 = (ImageView) popupView.findViewById(R.id.image_split3);
        split1.setVisibility(View.GONE);
        collect.setVisibility(View.GONE);
        textView.setText("删除收藏");
        // Delete flow: a confirm dialog opens, and on OK the "id" of the item at ChosenPosition is
        // sent as favoId to delFavoMessage. Cancel does nothing.
        cancel.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                new ConfirmDialog(mContext, mContext.getResources().getString(
                        R.string.hint), "您确定要删除此收藏吗?", new OnClickOKListener() {

                    @Override
                    public void doOK() {
                        // Reads the item when the user confirms, not at the long press, so it
                        // relies on the list not having shifted since the press.
                        String favoId = list.get(ChosenPosition).get("id")
                                .toString();
                        Map<String, Object> parameterValues = new HashMap<String, Object>();
                        parameterValues.put("favoId", favoId);

                        ServerEngine.serverCall("delFavoMessage",
                                parameterValues, new ServerCallback() {

                                    @Override
                                    public boolean serverCallback(
                                            String service,
                                            Map<String, Object> result,
                                            boolean success,
                                            int code,
                                            String msg,
                                            Map<String, Object> params) {
                                        // The outcome counts as success only when result is
                                        // non-null and success is true. It goes to handle as a
                                        // message code instead of touching views inside the
                                        // callback.
                                        if (result != null && success) {
                                            handle.sendEmptyMessage(DELETE_OK);
                                        } else {
                                            handle.sendEmptyMessage(DELETE_FAIL);
                                        }
                                        return false;
                                    }
                                });

                    }

                    @Override
                    public void doCancel() {

                    }
                }).show();
            }
        });
        // The popup is 80% of the display width, so a 1080-pixel-wide screen gives 864. Its height
        // wraps the content.
        DisplayMetrics dm = new DisplayMetrics();
        activity.getWindowManager().getDefaultDisplay().getMetrics(dm);

        pw = new PopupWindow((int) (dm.widthPixels * 0.8),
                ViewGroup.LayoutParams.WRAP_CONTENT);
        pw.setContentView(popupView);
        // Focusable and outside-touchable with a background drawable, so a touch outside dismisses
        // the popup. On older Android versions, outside touches are ignored when no background is
        // set.
        pw.setFocusable(true);
        pw.setOutsideTouchable(true);
        pw.setBackgroundDrawable(new BitmapDrawable());

        if (pw.isShowing()) {
            pw.dismiss();
        }
        // Every dismissal, whether from a button or an outside touch, restores the background
        // alpha to 1 after the long press set it to 0.7.
        pw.setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {
                activity.backgroundAlpha(1f);
                pw.dismiss();
            }
        });

        // Forwards to a person: it builds a p2p Message from the chosen item and opens
        // AddMemberContactActivity with the Message serialized under "message".
        share.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                pw.dismiss();
                activity.backgroundAlpha(1f);
                Map<String, Object> map = list.get(ChosenPosition);
                com.meltano.msc.mobilechinacreator.uitls.ormLite.Message message = new com.meltano.msc.mobilechinacreator.uitls.ormLite.Message();

                String mediaType = map.get("mediaType").toString();
                // For url items, the "url" value is a map holding the link plus an empty title,
                // publishTime and author. Other types copy content and length as strings, so both
                // entries must be non-null, and only picture and audio also carry the url.
                if (mediaType.equals("url")) {
                    Map<String, Object> valueMap = new HashMap<String, Object>();
                    valueMap.put("title", "");
                    valueMap.put("url", map.get("url"));
                    valueMap.put("publishTime", "");
                    valueMap.put("author", "");
                    message.messageType = "p2p";
                    message.mediaType = mediaType;
                    message.putValue("url", valueMap);
                } else {
                    message.text = map.get("content").toString();
                    message.length = map.get("length").toString();
                    message.messageType = "p2p";
                    message.mediaType = mediaType;
                    if (mediaType.equals("picture")
                            || mediaType.equals("audio")) {
                        message.putValue("url", map.get("url"));
                    }
                }
                // Marks the add-member screen's mode as a message transfer before starting it.
                DE.setAddMemberType("messageTransfer");
                Intent intent = new Intent();
                intent.setClass(activity, AddMemberContactActivity.class);
                Bundle bundle = new Bundle();
                bundle.putSerializable("message", message);
                intent.putExtras(bundle);
                activity.startActivity(intent);
                MessageFragment.refreshNow = true;
            }
        });

        // Forwards to a group with a p2g Message and GroupListActivity. There is no url branch
        // because the long press hides this button for url items. content and length must be
        // non-null here as well.
        share_group.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                pw.dismiss();
                activity.backgroundAlpha(1f);
                Map<String, Object> map = list.get(ChosenPosition);
                com.meltano.msc.mobilechinacreator.uitls.ormLite.Message message = new com.meltano.msc.mobilechinacreator.uitls.ormLite.Message();

                String mediaType = map.get("mediaType").toString();
                message.text = map.get("content").toString();
                message.length = map.get("length").toString();
                message.messageType = "p2g";
                message.mediaType = mediaType;
                if (mediaType.equals("picture") || mediaType.equals("audio")) {
                    message.putValue("url", map.get("url"));
                }
                DE.setAddMemberType("messageTransfer");
                Intent intent = new Intent();
                intent.setClass(activity, GroupListActivity.class);
                Bundle bundle = new Bundle();
                bundle.putSerializable("message", message);
                intent.putExtras(bundle);
                activity.startActivity(intent);
                MessageFragment.refreshNow = true;
            }
        });
    }

    @Override
    public int getCount() {
        // Requires setList to have been called first.
        return list.size();
    }

    /**
     * Swaps in a new list reference only. It does not notify the view of the change.
     */
    public void setList(List<Map<String, Object>> list) {
        this.list = list;
    }

    @Override
    public Object getItem(int position) {
        return list.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The item id is just the position.
        return position;
    }

    @Override
    public View getView(final int position, View view, ViewGroup parent) {
        final Map<String, Object> item = list.get(position);
        // A new Intent is built for every bind and filled with this row's fields. The click
        // listener below captures it, so a tap always sends this row's data.
        final Intent intent = new Intent(mContext,
                PersonalCollectDetailActivity.class);

        // Inflates and caches the view lookups once. Recycled rows get their holder back from the
        // tag.
        if (view == null) {
            view = inflater.inflate(R.layout.item_my_collect, null);
            viewHolder = new ViewHolder();
            viewHolder.headImg = (ImageView) view
                    .findViewById(R.id.imgview_contact_item);
            viewHolder.contentImg = (ImageView) view
                    .findViewById(R.id.collect_img);
            viewHolder.collectName = (TextView) view
                    .findViewById(R.id.collect_title);
            viewHolder.collectTime = (TextView) view
                    .findViewById(R.id.collect_time);
            viewHolder.collectContent = (TextView) view
                    .findViewById(R.id.collect_content);
            viewHolder.contentTextViewRight = (TextView) view
                    .findViewById(R.id.message_content_left);
            viewHolder.message_sound_type_flag_rigth = (ImageView) view
                    .findViewById(R.id.img_icon_left_send_flag_type);
            view.setTag(viewHolder);

        } else {
            viewHolder = (ViewHolder) view.getTag();
        }
        viewHolder.collectName.setText((String) item.get("senderName")); // 发送人姓名
        imageFetcher.loadImage(mContext, (String) item.get("headImg"),
                viewHolder.headImg);
        // 传到详细页
        intent.putExtra("senderName", (String) item.get("senderName")); // 发送人姓名
        intent.putExtra("headImg", (String) item.get("headImg")); // 发送人头像地址
        // 日期转化
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat(
                "yyyyMMddHHmmss");
        Date date;
        try {
            date = simpleDateFormat.parse((String) item.get("favoTime"));
            viewHolder.collectTime.setText(DateUtil
                    .getChinaDateStringByDateString(date));
            intent.putExtra("time",
                    DateUtil.getChinaDateStringByDateString(date)); // 时间
        } catch (ParseException e) {
            e.printStackTrace();
        }
        // Link rows show only the text line: a placeholder first, then the emoji-formatted content
        // if there is any. The url and senderId extras are added only in this branch.
        if (item.get("mediaType") != null
                && ((String) item.get("mediaType")).equals("url")) {
            // 连接
            viewHolder.contentTextViewRight.setVisibility(View.GONE);
            viewHolder.message_sound_type_flag_rigth.setVisibility(View.GONE);
            viewHolder.contentImg.setVisibility(View.GONE);
            viewHolder.collectContent.setVisibility(View.VISIBLE);
            viewHolder.collectContent.setText("北岭学院校内消息");
            if (item.get("content") != null) {
                viewHolder.collectContent.setText(TextUtil
                        .getSmallHtmlCharSequence(
                                mContext.getResources(),
                                formatText(item.get("content").toString())));
            }

            intent.putExtra("url", (String) item.get("url")); // url
            intent.putExtra("senderId", (String) item.get("senderId")); // senderId
        } else if ((String) item.get("mediaType") != null
                && "audio".equals((String) item.get("mediaType"))) {
            // 声音
            viewHolder.contentTextViewRight.setVisibility(View.VISIBLE);
            viewHolder.message_sound_type_flag_rigth.setVisibility(View.VISIBLE);
            viewHolder.contentTextViewRight.setText(" " + item.get("length")
                    + "秒");
            intent.putExtra("length", "" + item.get("length"));
            viewHolder.collectContent.setVisibility(View.GONE);
            viewHolder.contentImg.setVisibility(View.GONE);
        } else {
            viewHolder.contentTextViewRight.setVisibility(View.GONE);
            viewHolder.message_sound_type_flag_rigth.setVisibility(View.GONE);
            // Items that are neither links nor audio are shown as text when there is no url, and
            // as a picture loaded from the url otherwise.
            if (item.get("url") == null) {
                // 文字
                viewHolder.contentImg.setVisibility(View.GONE);
                viewHolder.collectContent.setVisibility(View.VISIBLE);
                try {
                    viewHolder.collectContent.setText("北岭学院校内消息");
                    if (item.get("content") != null) {
                        viewHolder.collectContent.setText(TextUtil
                                .getSmallHtmlCharSequence(
                                        mContext.getResources(),
                                        formatText(item.get("content")
                                                .toString())));
                    }

                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else {
                // 图片
                viewHolder.contentImg.setVisibility(View.VISIBLE);
                viewHolder.collectContent.setVisibility(View.GONE);
                imageFetcher.loadImage(mContext, (String) item.get("url"),
                        viewHolder.contentImg);
                intent.putExtra("url", (String) item.get("url")); // url
            }
        }

        // Extras common to every type. The cast requires these values to be Strings or null.
        intent.putExtra("favoId", (String) item.get("id")); // id
        intent.putExtra("mediaType", (String) item.get("mediaType")); // 消息类型
        intent.putExtra("content", (String) item.get("content"));

        // Link items open WebActivity with the same intent. Every other type opens the detail
        // screen.
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                if (item.get("mediaType") != null
                        && ((String) item.get("mediaType")).equals("url")) {
                    intent.setClass(mContext, WebActivity.class);
                    mContext.startActivity(intent);
                } else {
                    mContext.startActivity(intent);

                }
            }
        });

        // Records the position for the popup buttons, shows the popup and dims the background. For
        // url items, both share buttons and their splits are hidden, which leaves only delete.
        // Returning true consumes the press, so no click follows it.
        view.setOnLongClickListener(new View.OnLongClickListener() {

            @Override
            public boolean onLongClick(View v) {
                ChosenPosition = position;
                // With Gravity.CENTER and zero offsets, the popup is centred in the window. The
                // anchor view only supplies the window token.
                pw.showAtLocation(viewHolder.headImg, Gravity.CENTER, 0, 0);
                activity.backgroundAlpha(0.7f);
                if (item.get("mediaType") != null
                        && ((String) item.get("mediaType")).equals("url")) {
                    share.setVisibility(View.GONE);
                    share_group.setVisibility(View.GONE);
                    split2.setVisibility(View.GONE);
                    split3.setVisibility(View.GONE);
                } else {
                    share.setVisibility(View.VISIBLE);
                    share_group.setVisibility(View.VISIBLE);
                    split2.setVisibility(View.VISIBLE);
                    split3.setVisibility(View.VISIBLE);
                }

                return true;
            }

        });
        return view;
    }

    class ViewHolder {
        public ImageView headImg;
        public ImageView contentImg;
        public TextView collectName;
        public TextView collectTime;
        public TextView collectContent;
        public TextView contentTextViewRight;
        public ImageView message_sound_type_flag_rigth;
    }

    /**
     * 根据传递进来的字符串来转换相应的表情
     */
    private String formatText(String string) {
        // Replaces each "${...}" token whose full text, braces included, is a key in
        // Constant.getEmoji() with an <img src='value'/> tag, and leaves unknown tokens as they
        // are. For example, "hi ${a}", with "${a}" mapped to v, becomes "hi <img src='v'/>".
        // replace swaps every occurrence of a matched key at once.
        int startIndex = 0;
        int endIndex = 0;
        String result = string;
        // Searches the unmodified input while editing result, so the indexes stay valid even
        // though each replacement makes result longer. A "${" with no closing brace ends the scan.
        while ((startIndex = string.indexOf("${", startIndex)) != -1) {
            endIndex = string.indexOf("}", startIndex);
            if (endIndex == -1) {
                break;
            }
            String key = string.substring(startIndex, endIndex + 1);
            String expressionVlue = (String) Constant.getEmoji().get(key);
            if (null != expressionVlue) {
                result = result.replace(key,
                        "<" + "img" + " src='" + expressionVlue + "'" + "/>");
            }
            // Continues the search from the closing brace of the token just handled.
            startIndex = endIndex;
        }
        return result;
    }
}
