/*
 * Lets the user pick contacts from the organization tree and either create a new group or add
 * members to an existing one; a "groupid" argument selects add-member mode, and without it the
 * fragment creates a group. onCreateTaskLoadData fills orgContactList with the children of the
 * user's organization, and onEndTaskAddView then reads the arguments, inflates the layout, wires
 * the search box and confirm button and builds the letter index overlay. Search text and server
 * results travel as Messages through mHandler. A successful create or add triggers an address-book
 * refresh, and only the result of that refresh closes the progress, shows a toast and finishes the
 * activity. The floating index TextView lives in the WindowManager, so initIndexBar removes any
 * earlier one before adding a new one, and onDestroyView removes it.
 */
package com.meltano.msc.mobilechinacreator.ui.activity.contact;

import android.content.Context;
import android.graphics.PixelFormat;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.meltano.msc.mobilechinacreator.R;
import com.meltano.msc.mobilechinacreator.dataengine.DE;
import com.meltano.msc.mobilechinacreator.dataengine.ServerCallback;
import com.meltano.msc.mobilechinacreator.dataengine.ServerEngine;
import com.meltano.msc.mobilechinacreator.ui.adapter.ContactsAdapter;
import com.meltano.msc.mobilechinacreator.ui.fragment.BaseContactFragment;
import com.meltano.msc.mobilechinacreator.ui.listener.OnClickAvoidForceListener;
import com.meltano.msc.mobilechinacreator.ui.views.SideBar;
import com.meltano.msc.mobilechinacreator.uitls.StringUtil;
import com.meltano.msc.mobilechinacreator.uitls.ToastManager;
import com.meltano.msc.mobilechinacreator.uitls.ormLite.Contact;
import com.meltano.msc.mobilechinacreator.uitls.ormLite.ContactDao;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

public class OperateContactsFragment extends BaseContactFragment
{

    /**
     * Shared by loading, tree navigation and search: loading and item clicks clear and refill this
     * same list, while a search replaces it with a new list from the query.
     */
    private List<Contact> orgContactList;// 当前处于根节点的人员列表

    private TextView topTextView;// 列表上部的标题栏
    protected ContactsAdapter contractAdapter;
    private ListView listview;


    // 通讯录时字母索引列表
    protected SideBar indexBar;
    private WindowManager mWindowManager;
    private TextView mDialogText;

    /**
     * Scope for navigation and search: after loading it is the user's own organization,
     * responseItemClicked moves it, and searcherContactByName queries only below its ID.
     */
    private Contact currentSelectOrg = null;// 当前选中树上面的组织
    private EditText editableInfoBar;
    private Button topOrgBtnC;
    private Button topOrgBtnT;
    /**
     * Null means create mode. Both the confirm button and the success toast in mHandler branch on
     * this value.
     */
    private Contact passedOrg = null;//a）	传入机构ID时，为添加群成员；b）	不传机构ID时，为创建群组；
    /**
     * Members the target group already has, from ContactDao.queryChildCount. It is added to the
     * selection size for the 99-person cap.
     */
    private int passedOrgChildCount = 0;


    @Override
    protected Object onCreateTaskLoadData(Object... param)
    {
        // orgs stays null if either query throws; the exception is only printed.
        List<Contact> orgs = null;
        try
        {
            orgs = ContactDao.getLeftNodeContact(DE.getOrgId());
            this.currentSelectOrg = ContactDao.getContactById(DE.getOrgId());
        } catch (SQLException e)
        {
            e.printStackTrace();
        }
        // The existing list object is cleared and refilled rather than replaced, so anything
        // already holding it sees the new contents.
        if (this.orgContactList == null)
        {
            this.orgContactList = new ArrayList<Contact>();
        } else
        {
            this.orgContactList.clear();
        }
        /*
         * 放入左树节点列表
         */
        for (Contact item : orgs)
        {
            this.orgContactList.add(item);
        }


        // No value is handed on; all results are kept in fields.
        return null;
    }

    @Override
    protected Object onEndTaskAddView(Object res_return_of_load)
    {
        // Without a root view there is no container to swap the inflated layout into.
        if (getView() == null)
        {
            return null;
        }

        // The mere presence of arguments switches the title here and the mode held in passedOrg.
        Bundle bunde = this.getArguments();

        if (null != bunde)
        {
            String gruop_id = bunde.getString("groupid");

            try
            {
                this.passedOrg = ContactDao.getContactById(gruop_id);
                // The child count depends on passedOrg being found by the lookup on the line
                // above.
                passedOrgChildCount = ContactDao.queryChildCount(passedOrg.ID);
            } catch (SQLException e)
            {
                e.printStackTrace();
            }
        }




        // The layout is inflated without a parent and replaces every child of the fragment's root
        // view.
        this.convertView = inflater.inflate(R.layout.fragment_main_contact, null);
        ViewGroup pager = (ViewGroup) getView();
        pager.removeAllViews();
        pager.addView(convertView);

        topTextView = (TextView) convertView.findViewById(R.id.common_title_view);
        topTextView.setText(bunde == null ? "创建群组" : "添加群成员");

        editableInfoBar = (EditText) convertView.findViewById(R.id.comm_search_edit);
        // Each edit posts a WHAT_SEARCHER_ACTION message, so the search runs from mHandler and not
        // inside the watcher callback.
        editableInfoBar.addTextChangedListener(textWatcher);
        convertView.findViewById(R.id.tv_common_right_function_btn).setOnClickListener(onClickListener);

        initIndexBar();
        return null;
    }

    /**
     * Binds the sidebar to the list using the adapter's current letter set, so it must run again
     * whenever the adapter data changes. It also creates a floating letter popup as a window-level
     * view. FLAG_NOT_TOUCHABLE and FLAG_NOT_FOCUSABLE let touches and keys pass through to the
     * fragment.
     */
    protected  void initIndexBar()
    {
        mWindowManager = (WindowManager) getActivity().getSystemService(Context.WINDOW_SERVICE);
        indexBar = (SideBar) convertView.findViewById(R.id.sideBar);
        indexBar.setVisibility(View.VISIBLE);
        indexBar.setListView(listview, contractAdapter.getIncludeAlaphSet());

        // Every search and click calls this method, so the previous popup is removed first;
        // otherwise a new window view would pile up each time.
        if (mDialogText != null)
        {
            mWindowManager.removeView(mDialogText);
        }
        mDialogText = (TextView) LayoutInflater.from(getActivity()).inflate(
                R.layout.fragment_main_contact_index_view, null);
        mDialogText.setVisibility(View.INVISIBLE);

        WindowManager.LayoutParams lp = new WindowManager.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.TYPE_APPLICATION,
                WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE | WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
                PixelFormat.TRANSLUCENT);
        mWindowManager.addView(mDialogText, lp);
        indexBar.setTextView(mDialogText);
        indexBar.invalidate();
    }

    /**
     * This method used to toggle the Organization view
     *
     * @param contact ；点击的节点
     */
    public void responseItemClicked(Contact contact)
    {
        // A null contact keeps the current organization, so the call only reloads its children.
        if (contact != null)
        {
            this.currentSelectOrg = contact;
        }
        topTextView.setText(currentSelectOrg.NAME);

        List<Contact> subOrg = null;
        if (orgContactList == null)
        {
            orgContactList = new ArrayList<Contact>();
        }
        orgContactList.clear();

        try
        {
            subOrg = ContactDao.getLeftNodeContact(this.currentSelectOrg.ID);
        } catch (SQLException e)
        {
            e.printStackTrace();
            return;
        }
        // An organization with no children hides the list and shows the empty hint instead.
        if (subOrg.size() > 0)
        {
            listview.setVisibility(View.VISIBLE);
            convertView.findViewById(R.id.hint_no_user_textview).setVisibility(View.GONE);
            for (Contact item : subOrg)
            {
                orgContactList.add(item);
            }
        } else
        {
            listview.setVisibility(View.GONE);
            convertView.findViewById(R.id.hint_no_user_textview).setVisibility(View.VISIBLE);
        }

        // The adapter gets the refilled list, and the index bar is rebuilt because the set of
        // initial letters may have changed.
        contractAdapter.setDataList(orgContactList);
        contractAdapter.notifyDataSetChanged();
        initIndexBar();


    }

    /**
     * Message codes for mHandler. In the three error codes, msg.obj carries the text to show.
     */
    private static final int WHAT_CREATOR_GROUP_ERR = 1;// 创建群组失败
    private static final int WHAT_CREATOR_GROUP_OK = 2;// 创建群组成功
    private static final int WHAT_SEARCHER_ACTION = 3;// 发起搜索
    private static final int WHAT_REFRESH_CONTACT_DB_OK = 4;// 同步通讯录完成
    private static final int WHAT_REFRESH_CONTACT_DB_ERR = 5;// 同步通讯录失败
    private static final int WHAT_ADD_GROUP_OK = 6;// 添加群成员完成
    private static final int WHAT_ADD_GROUP_ERR = 7;// 添加群成员失败

    /**
     * Runs every UI reaction to search input and server replies. Returning false lets the
     * Handler's own handleMessage run after this callback.
     */
    private android.os.Handler mHandler = new android.os.Handler(new Handler.Callback() {

        @Override
        public boolean handleMessage(Message msg)
        {
            switch (msg.what)
            {
                // The three error codes fall through to one shared branch that closes the progress
                // and toasts msg.obj.
                case WHAT_CREATOR_GROUP_ERR:// 创建群组失败

                case WHAT_REFRESH_CONTACT_DB_ERR:// 刷新人员数据失败

                case WHAT_ADD_GROUP_ERR:// 添加群成员失败
                    closeProgress();
                    ToastManager.getInstance(getActivity()).showToast(
                            StringUtil.Object2String(msg.obj));
                    break;
                // Both success codes fall through to an address-book sync, so the local database
                // reflects the change before the screen closes.
                case WHAT_CREATOR_GROUP_OK:// 群组创建成功

                case WHAT_ADD_GROUP_OK:// 添加群成员成功
                    Map<String, Object> params = new HashMap<String, Object>();
                    // The sync version is stored per user, under the user's real ID followed by
                    // "AddressBookVersion". A missing version is sent as "0", for a full refresh.
                    String lastTaskTime = DE.getGlobalVar(DE.getUserRealId()
                            + "AddressBookVersion");
                    params.put("AddressBookVersion", lastTaskTime == null ? "0" : lastTaskTime);
                    ServerEngine.serverCall("refreshAdBook", params, new ServerCallback() {

                        @Override
                        public boolean serverCallback(String method, Map<String, Object> resp,
                                                      boolean isSuccess, int rspType, String hint, Map<String, Object> params)
                        {
                            // The refresh result becomes REFRESH_OK only when the local update
                            // succeeds and the server reported success. A thrown exception, such
                            // as a missing or non-map "txl", yields REFRESH_ERR.
                            Message msg = Message.obtain();
                            try
                            {
                                // 将返回的通讯录数据更新到本地数据库
                                DE.getDataEngine().updateLocalDBContacts(
                                        (Map) resp.get("txl"), true, null, null);
                                msg.what = isSuccess ? WHAT_REFRESH_CONTACT_DB_OK
                                        : WHAT_REFRESH_CONTACT_DB_ERR;
                            } catch (Exception e)
                            {
                                msg.what = WHAT_REFRESH_CONTACT_DB_ERR;
                            }

                            mHandler.sendMessage(msg);
                            return true;
                        }
                    }, false);
                    break;
                case WHAT_REFRESH_CONTACT_DB_OK:// 通讯录数据刷新成功
                    closeProgress();
                    // Only after the refresh succeeds does the fragment toast the outcome that
                    // matches its mode and close the activity.
                    if (null == passedOrg)
                    {
                        ToastManager.getInstance(getActivity()).showToast("创建群组成功！");
                    } else
                    {
                        ToastManager.getInstance(getActivity()).showToast("添加群成员成功！");
                    }
                    getActivity().finish();
                    break;
                // msg.obj is the full current text of the search box.
                case WHAT_SEARCHER_ACTION:// 搜索联系人
                    try
                    {
                        searcherContactByName(msg.obj.toString());
                    } catch (SQLException e)
                    {
                        e.printStackTrace();
                    }
                    break;
            }
            return false;
        }
    });


    /**
     * 触摸按钮事件
     */
    private OnClickAvoidForceListener onClickListener = new OnClickAvoidForceListener() {

        @Override
        public void onClickAvoidForce(View v)
        {
            switch (v.getId())
            {
                // The left (back) layout has no action in this listener.
                case R.id.common_top_left_layout:// 返回位置点击时
                    break;
                case R.id.tv_common_right_function_btn: // 确定按钮
                    if (null == passedOrg)// 创建群组
                    {
                        createGruoup();
                    } else
                    {
                        HashSet<Contact> contacts = contractAdapter.getChoosedContact();
                        // Confirming with nothing selected in add mode ends the screen without
                        // calling the server.
                        if (contacts.size() == 0)
                        {
                            ToastManager.getInstance(getActivity()).showToast("未选择任何人,操作取消");
                            getActivity().finish();
                        } else if ((contacts.size() + passedOrgChildCount) > 99)
                        {
                            // The cap counts current members plus the new selection. For example,
                            // 95 existing plus 5 chosen is 100, which is over 99 and rejected,
                            // while 95 plus 4 is allowed.
                            ToastManager.getInstance(getActivity()).showToast("群组人员数不能超过100人！");
                        } else
                        {
                            addGroupMember();
                        }
                    }
                    break;
                default:
                    break;
            }


        }
    };

    /**
     * 添加群成员
     */
    private void addGroupMember()
    {
        // Contact IDs are collected into a set to drop duplicates. Each ID is then followed by a
        // comma, giving for example "a,b," with a trailing comma, in the set's iteration order.
        HashSet<Contact> contacts = contractAdapter.getChoosedContact();
        HashSet<String> userIds = new HashSet<String>();
        for (Contact contact : contacts)
        {
            userIds.add(contact.ID);
        }
        StringBuffer sbUserId = new StringBuffer();
        for (String str : userIds)
        {
            sbUserId.append(str);
            sbUserId.append(",");
        }
        Map<String, Object> params = new HashMap<String, Object>();
        params.put("groupId", passedOrg.ID);
        // The StringBuffer itself is put into the map, unlike createGruoup, which stores its
        // String.
        params.put("userIds", sbUserId);

        // The progress dialog is closed both in this callback and again in mHandler's error
        // branch.
        showProgress();
        ServerEngine.serverCall("addGrpMember", params, new ServerCallback() {

            @Override
            public boolean serverCallback(String method, Map<String, Object> resp, boolean isSuccess,
                                          int rspType, String hint, Map<String, Object> params)
            {

                closeProgress();
                Message msg = Message.obtain();
                // The server hint is passed as msg.obj, and the error branch shows it as the toast
                // text.
                msg.what = isSuccess ? WHAT_ADD_GROUP_OK : WHAT_ADD_GROUP_ERR;
                msg.obj = hint;
                mHandler.sendMessage(msg);

                return true;
            }
        }, false);


    }

    /**
     * 文本输入改变事件
     */
    private TextWatcher textWatcher = new TextWatcher() {

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count)
        {
            // 文字发生改变时，重新执行查询操作
            Message msg = new Message();
            // Posting a message defers the search until the handler processes it.
            msg.what = WHAT_SEARCHER_ACTION;
            msg.obj = s.toString();
            mHandler.sendMessage(msg);

        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after)
        {

        }

        @Override
        public void afterTextChanged(Editable s)
        {

        }
    };

    /**
     * 根据姓名查询联系人
     * 
     * @param name
     * @throws SQLException 
     */
    private void searcherContactByName(String name) throws SQLException
    {
        // Blank input searches with an empty name so the current organization's full contents come
        // back. Either branch clears the old list and then replaces it with the query result.
        if (StringUtil.isBlank(name))
        {
            if (null != orgContactList)
            {
                orgContactList.clear();
            }
            orgContactList = ContactDao.searcherNodeContact(currentSelectOrg.ID, "");
        } else
        {
            if (null != orgContactList)
            {
                orgContactList.clear();
            }
            orgContactList = ContactDao.searcherNodeContact(currentSelectOrg.ID, name);
        }

        contractAdapter.setDataList(orgContactList);
        contractAdapter.notifyDataSetChanged();
        initIndexBar();
    }

    /**
     * 创建群组
     */
    private void createGruoup()
    {
        // The selection must be between 2 and 99 people; for example 1 is rejected and 100 is
        // rejected. The creator is appended afterwards, so 99 chosen make a group of 100.
        HashSet<Contact> contacts = contractAdapter.getChoosedContact();

        if (contacts.size() < 2)
        {
            ToastManager.getInstance(getActivity()).showToast("群组人员数必须在两人以上！");
            return;
        }
        if (contacts.size() > 99)
        {
            ToastManager.getInstance(getActivity()).showToast("群组人员数不能超过100人！");
            return;
        }
        HashSet<String> userIds = new HashSet<String>();
        for (Contact contact : contacts)
        {
            userIds.add(contact.ID);
        }
        StringBuffer sbUserId = new StringBuffer();
        for (String str : userIds)
        {
            sbUserId.append(str);
            sbUserId.append(",");
        }
        // The creator's ID goes last with no trailing comma, for example "a,b,me".
        sbUserId.append(DE.getUserId());
        Map<String, Object> params = new HashMap<String, Object>();
        params.put("userIds", sbUserId.toString());

        showProgress();
        ServerEngine.serverCall("createGrp", params, new ServerCallback() {

            @Override
            public boolean serverCallback(String method, Map<String, Object> resp, boolean isSuccess,
                                          int rspType, String hint, Map<String, Object> params)
            {

                Message msg = Message.obtain();
                msg.what = isSuccess ? WHAT_CREATOR_GROUP_OK : WHAT_CREATOR_GROUP_ERR;
                // The toast text is fixed here, and the server hint is not used.
                msg.obj = isSuccess ? "创建成功！" : "创建失败！";
                mHandler.sendMessage(msg);
                return true;
            }
        }, false);

    }

    @Override
    public boolean onBackPressed()
    {
        return false;
    }

    @Override
    public void onDestroyView()
    {
        // The popup is a window-level view, so it must be taken out of the WindowManager when the
        // view goes away. Setting it to null stops a later initIndexBar from removing it a second
        // time.
        if (mDialogText != null && mWindowManager != null)
        {
            mWindowManager.removeView(mDialogText);
            mDialogText = null;
        }
        super.onDestroyView();
    }


}
