/*
 * Shows the stored message sessions as a swipe-to-dismiss list on the main screen, reloading them
 * from the local session table on each resume and after a swipe deletion, then asking the hosting
 * MainActivity, when it is one, to recompute its message badge. On resume it also sends a checkIn
 * server call with the address book version, stored password, latest contact update time, app
 * version and client id, and passes the reply to the data engine when it carries updates. A long
 * press opens a centered popup that sets or clears a session's stickTime and saves it. The list
 * field is shared by the loader, refresh, long press and stick handlers, and ChosenPosition
 * carries the pressed row from the popup's opening to its buttons.
 */
package com.meltano.msc.mobilechinacreator.ui.fragment;

import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.meltano.msc.mobilechinacreator.R;
import com.meltano.msc.mobilechinacreator.application.MSCApplication;
import com.meltano.msc.mobilechinacreator.broadcast.MqttServiceHelp;
import com.meltano.msc.mobilechinacreator.dataengine.DE;
import com.meltano.msc.mobilechinacreator.dataengine.ServerCallback;
import com.meltano.msc.mobilechinacreator.dataengine.ServerEngine;
import com.meltano.msc.mobilechinacreator.ui.activity.friend.FriendVerifyListActivity;
import com.meltano.msc.mobilechinacreator.ui.activity.main.MainActivity;
import com.meltano.msc.mobilechinacreator.ui.activity.message.MessageDetailViewActivity;
import com.meltano.msc.mobilechinacreator.ui.activity.search.SearchAllInfoActivity;
import com.meltano.msc.mobilechinacreator.ui.adapter.ListViewAdapter;
import com.meltano.msc.mobilechinacreator.ui.base.BaseMSCFragment;
import com.meltano.msc.mobilechinacreator.ui.listener.OnItemClickAvoidForceListener;
import com.meltano.msc.mobilechinacreator.ui.views.listview.SwipeDismissListView;
import com.meltano.msc.mobilechinacreator.uitls.CheckInUtil;
import com.meltano.msc.mobilechinacreator.uitls.ormLite.Contact;
import com.meltano.msc.mobilechinacreator.uitls.ormLite.ContactDao;
import com.meltano.msc.mobilechinacreator.uitls.ormLite.DatabaseHelper;
import com.meltano.msc.mobilechinacreator.uitls.ormLite.MessageSession;
import com.meltano.msc.mobilechinacreator.uitls.ormLite.MessageSessionDao;

import java.sql.SQLException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

/**
 * 描述:主界面消息块显示界面
 */

public class MessageFragment extends BaseMSCFragment {
    public static boolean refreshNow = false;
    private SwipeDismissListView loadLstView;
    private ListViewAdapter adapter;
    private View no_news;
    /**
     * Sessions bound to the adapter; each load reassigns this field with a new list from the DAO
     * rather than editing it in place.
     */
    private List<MessageSession> list = new ArrayList<>();
    private PopupWindow popupWindow;
    private LinearLayout stick;
    private LinearLayout cancelStick;
    /**
     * -1 until a long press stores the pressed row index; the stick and cancel handlers index list
     * with it, so they rely on list holding the same rows as when the popup opened.
     */
    private int ChosenPosition = -1;
    private List<MessageSession> tempList;
    //顶部搜索栏
    private EditText seacherEdit;

    @Override
    protected Object onCreateTaskLoadData(Object... params) {
        // The loaded rows travel through the list field, not the return value; on SQLException an
        // empty list is put in place so later size() and adapter calls always see a non-null list.
        try {
            list = MessageSessionDao.getAllMessageSession();
            Log.e("MessageFragment", "OnCreate_msgList.size()=" + list.size());
        } catch (SQLException e) {
            list = new ArrayList<>();
            e.printStackTrace();
        }
        return null;
    }

    @Override
    protected Object onEndTaskAddView(Object o) {
        if (getView() == null) {
            return null;
        } else {

        }
        return null;
    }

    @Override
    public boolean onBackPressed() {
        // Returning false leaves back-press handling to the caller.
        return false;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // convertView is the inherited root field, and initViews finds every child through it, so
        // it must be assigned before that call.
        convertView = inflater.inflate(R.layout.fragment_main_message, container, false);
        initViews();
        return convertView;
    }

    /**
     * 初始化
     */
    private void initViews() {
        convertView.findViewById(R.id.common_top_left_layout).setVisibility(View.GONE);
        seacherEdit = convertView.findViewById(R.id.comm_search_edit);
        // Tapping the search field opens the search screen instead of taking input here.
        seacherEdit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent();
                intent.setClass(getActivity(), SearchAllInfoActivity.class);
                startActivity(intent);
            }
        });
        TextView title = convertView.findViewById(R.id.common_title_view);
        title.setText("信息");
        no_news = convertView.findViewById(R.id.no_news);
        loadLstView = convertView.findViewById(R.id.load_listView_message);
        adapter = new ListViewAdapter(getActivity(), getImageFetcherInstance(getActivity()));
        loadLstView.setOnItemClickListener(onItemClickAvoidForceListener);
        // no_news is shown by the list whenever the adapter reports no rows.
        loadLstView.setEmptyView(no_news);
        // Binds whatever list holds now, which may be empty before the load task has run; onResume
        // reloads it afterwards.
        adapter.setDataList(list);
        loadLstView.setAdapter(adapter);
        loadLstView.setOnDismissCallback(new SwipeDismissListView.OnDismissCallback() {
            @Override
            public void onDismiss(int index) {
                try {
                    // The index is resolved against adapter.getList(), the rows actually shown, so
                    // the deleted session is the swiped one; refreshList then rereads the table
                    // and updates the badge. Any failure is only printed.
                    MessageSessionDao.deleteOnlyMessageSession(((MessageSession) adapter.getList().get(index)).sess_id);
                    refreshList();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
        // Popup setup must come after loadLstView is found, because it attaches the long-press
        // listener to that list.
        initStickPw();
    }

    @Override
    public void onResume() {
        super.onResume();
        Log.d("MessageFragment", "onResume");
        // Each resume both polls the server and rereads the local sessions.
        recepitMsg();
        this.refreshList();
    }

    public void refreshList() {
        // 获取消息中的展示信息
        try {
            // On SQLException list keeps its previous value, so the adapter is re-bound to the old
            // rows.
            list = MessageSessionDao.getAllMessageSession();
            Log.e("MessageFragment", "refreshList_msgList.size()=" + list.size());
        } catch (SQLException e) {
            e.printStackTrace();
        }
        // The adapter is null until onCreateView has run, so a refresh before that only updates
        // list.
        if (list != null && adapter != null) {
            adapter.setDataList(list);
            adapter.notifyDataSetChanged();
        }
        if (getActivity() != null && getActivity() instanceof MainActivity) {
            ((MainActivity) Objects.requireNonNull(getActivity())).computeMessageBadgeNum();
        }
    }

    private OnItemClickAvoidForceListener onItemClickAvoidForceListener = new OnItemClickAvoidForceListener() {
        @Override
        public void onItemClickAvoidForce(AdapterView<?> arg0, View arg1, int i, long arg3) {
            // Like the swipe handler, the row index is looked up in the adapter's own list.
            final MessageSession bean = (MessageSession) adapter.getList().get(i);
            // Three command session ids open the verification list screen with request code 1000;
            // any other id sends HOME_APP_MESSAGE_BROADCAST and opens the message detail screen
            // with messtype 4.
            if ("cmd_friendValidate".equals(bean.sess_id)
                    || "cmd_applyToJoinGrp".equals(bean.sess_id)
                    || "cmd_sendJoinGrpRequest".equals(bean.sess_id)) {
                Intent intent = new Intent();
                intent.setClass(getActivity(), FriendVerifyListActivity.class);
                intent.putExtra("sessionId", bean.sess_id);
                startActivityForResult(intent, 1000);
            } else {
                getActivity().sendBroadcast(new Intent("HOME_APP_MESSAGE_BROADCAST"));
                Intent intent = new Intent();
                intent.putExtra("messtype", "4");
                intent.putExtra("sessionId", bean.sess_id);
                intent.setClass(getActivity(), MessageDetailViewActivity.class);
                startActivity(intent);
            }
        }
    };

    // 请求轮训接口
    public void recepitMsg() {
        Map<String, Object> body = new HashMap<>();
        CheckInUtil.encodeCmd(getActivity(), "checkIn");
        String appVerId = MSCApplication.getInstance().getVersionCode(MSCApplication.getInstance());
        // The contact returned here supplies updateTime; with no contact an empty string is sent
        // instead.
        Contact address = ContactDao.queryContactsByTime();
        // 轮询带上版本号和 app版本号
        body.put("AddressBookVersion", MqttServiceHelp.getLoingInfo("AddressBookVersion", getActivity()));

        body.put("USER_PASSWORD", DE.getUserPassword());
        if (address != null) {
            // Formats to a 14-digit year-to-second string with no separators.
            SimpleDateFormat formatter = new SimpleDateFormat("yyyyMMddHHmmss");
            String dateString = formatter.format(address.getUpdateTime());// 更新时间格式
            body.put("updateTime", dateString);
        } else {
            body.put("updateTime", "");// 更新时间格式
        }
        body.put("app_version", appVerId);
        // The client id is the user id with a cus_ prefix, e.g. user id 42 gives cus_42.
        body.put("msgClientId", "cus_" + DE.getUserId());
        ServerEngine.serverCall("checkIn", body, new ServerCallback() {
            @Override
            public boolean serverCallback(String cmd, Map<String, Object> returnParam, boolean isEffective, int errFlg, String errTxt, Map<String, Object> backPutParam) {
                // Only effective replies with a body are used; msg is the message list and txl the
                // address book part holding version and updates.
                if (isEffective && returnParam != null) {
                    @SuppressWarnings("unchecked")
                    List<Map<String, Object>> msg = (List<Map<String, Object>>) returnParam.get("msg");
                    @SuppressWarnings("unchecked")
                    Map<String, Object> txl = (Map<String, Object>) returnParam.get("txl");
                    @SuppressWarnings("unchecked")
                    List<Map<String, Object>> txlupdates = txl != null ? (List<Map<String, Object>>) txl.get("updates") : null;
                    // 获取服务端的通讯录版本号
                    if (txl != null && txl.get("version") != null && getActivity() != null) {
                        MqttServiceHelp.setAdbookVersion((String) txl.get("version"), Objects.requireNonNull(getActivity()));
                    }
                    // The whole reply goes to the data engine only when there is at least one
                    // address book update or one message; otherwise nothing is processed and the
                    // last lock time stays as it was.
                    if ((txlupdates != null && txlupdates.size() > 0) || (msg != null && msg.size() > 0)) {
                        Log.d("CheckinData", "getDataEngineLocalMsgHandleService--");
                        //更新发送消息定时器的时间
                        try {
                            DE.getDataEngine().dealAndJudgeCheckinData(returnParam);
                        } catch (SQLException e) {
                            e.printStackTrace();
                        }
                        if (getActivity() != null) {
                            // Records the current time as the last lock time only after processing
                            // and only while attached.
                            MqttServiceHelp.setLastLockTime(System.currentTimeMillis(), Objects.requireNonNull(getActivity()));
                        }
                    }
                }
                return false;
            }
        });
    }

    private void initStickPw() {
        View view = LayoutInflater.from(getActivity()).inflate(R.layout.popupwindow_message_long_press, null);
        stick = view.findViewById(R.id.layout_stick);
        cancelStick = view.findViewById(R.id.layout_cancel_stick);
        DisplayMetrics dm = new DisplayMetrics();
        getActivity().getWindowManager().getDefaultDisplay().getMetrics(dm);
        // Width is 80% of the screen width in pixels, e.g. 1080 px gives 864 px; height wraps the
        // content.
        popupWindow = new PopupWindow((int) (0.8 * dm.widthPixels), LinearLayout.LayoutParams.WRAP_CONTENT);
        popupWindow.setContentView(view);
        // Focusable and outside-touchable with a background drawable, so a touch outside the popup
        // dismisses it.
        popupWindow.setFocusable(true);
        popupWindow.setOutsideTouchable(true);
        popupWindow.setBackgroundDrawable(new BitmapDrawable());
        if (popupWindow.isShowing()) {
            popupWindow.dismiss();
        }
        // Every dismissal, including a touch outside, resets the background alpha to 1 after the
        // long press dimmed it to 0.7.
        popupWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {
                backgroundAlpha(1f);
            }
        });
        stick.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Writes the chosen session's stickTime and re-binds list; row order is not
                // changed here, so the row stays where it was until the next reload.
                popupWindow.dismiss();
                backgroundAlpha(1f);
                setMessageStick();
                adapter.setDataList(list);
                adapter.notifyDataSetChanged();
            }
        });
        cancelStick.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Same flow as stick, but clears stickTime for the chosen session.
                popupWindow.dismiss();
                backgroundAlpha(1f);
                cancelMessageStick();
                adapter.setDataList(list);
                adapter.notifyDataSetChanged();
            }
        });
        loadLstView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                // A non-empty stickTime marks a stuck session, so only the cancel option shows; an
                // empty one shows only the stick option.
                if (!list.get(position).stickTime.equals("")) {
                    stick.setVisibility(View.GONE);
                    cancelStick.setVisibility(View.VISIBLE);
                } else {
                    stick.setVisibility(View.VISIBLE);
                    cancelStick.setVisibility(View.GONE);
                }
                popupWindow.showAtLocation(view, Gravity.CENTER, 0, 0);
                backgroundAlpha(0.7f);
                // Saves the row for the popup buttons; returning true consumes the press so the
                // normal item click does not also fire.
                ChosenPosition = position;
                return true;
            }
        });
    }

    private void sortMessageList(List<MessageSession> list) {
        tempList = new ArrayList<>();//临时的List
        tempList.add(list.get(ChosenPosition));//把需要置顶的这一项首先存入数组
        list.remove(ChosenPosition);//首先从原数组中删除这一项
        for (int i = 0; i < list.size(); i++) {
            tempList.add(list.get(i));//把剩下的所有项逐个存入临时数组中
        }
        list.clear();//清空原数组
        for (int i = 0; i < tempList.size(); i++) {//存入tempList中的元素
            list.add(tempList.get(i));
        }
    }

    private void setMessageStick() {
        MessageSession msgS = list.get(ChosenPosition);
        // The stick time is the current time as yyyyMMddHHmmss, a fixed-width string that also
        // sorts in time order as text.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddHHmmss");
        String stickTime = sdf.format(new Date());
        msgS.stickTime = stickTime;
        try {
            // createOrUpdate writes the change to the session table; an SQLException is only
            // printed and the in-memory stickTime stays set.
            DatabaseHelper.getHelper().getMessageSessionDataDao().createOrUpdate(msgS);
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    private void cancelMessageStick() {
        MessageSession msgS = list.get(ChosenPosition);
        // The empty string is the unstuck marker that the long-press check tests for.
        msgS.stickTime = "";
        try {
            DatabaseHelper.getHelper().getMessageSessionDataDao().createOrUpdate(msgS);
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

}
