/*
 * Lists the phone's own contacts, each with a phone number, and lets the user filter them and tap
 * one to open a call dialog. onCreate asks for READ_CONTACTS. Only when it is granted does
 * QueryMobileNum read the contacts provider off the main thread. Its onPostExecute then fills
 * list, builds contactAdapter and the list view, and calls initIndexBar, which needs both of them.
 * The search watcher and onDestroy check for null because that loading may never happen, or may
 * not have happened yet. The title-bar menu offers a backup task and an import entry.
 */
package com.meltano.msc.mobilechinacreator.ui.activity.contact;

import android.Manifest;
import android.content.Context;
import android.database.Cursor;
import android.graphics.PixelFormat;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.meltano.msc.mobilechinacreator.R;
import com.meltano.msc.mobilechinacreator.ui.adapter.PhoneContactAdapter;
import com.meltano.msc.mobilechinacreator.ui.base.BaseMSCActivity;
import com.meltano.msc.mobilechinacreator.ui.extend.CallDialog;
import com.meltano.msc.mobilechinacreator.ui.extend.phoneContact.PhoneContact;
import com.meltano.msc.mobilechinacreator.ui.extend.phoneContact.QueryPhoneContact;
import com.meltano.msc.mobilechinacreator.ui.views.SideBar;
import com.meltano.msc.mobilechinacreator.uitls.CN2PinyinUtil;
import com.meltano.msc.mobilechinacreator.uitls.StatusBarUtil;
import com.meltano.msc.mobilechinacreator.uitls.ToastManager;
import com.meltano.msc.mobilechinacreator.uitls.WindowTitleUtil;
import com.yanzhenjie.permission.Action;
import com.yanzhenjie.permission.AndPermission;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class PhoneContactListActivity extends BaseMSCActivity {
    /**
     * Stays null until QueryMobileNum delivers its result. The search watcher treats null as "not
     * loaded yet" and does no filtering.
     */
    private List<PhoneContact> list = null;
    private ListView listView;
    private RelativeLayout windowtitle;
    private WindowManager mWindowManager;
    protected SideBar indexBar;
    private TextView mDialogText;
    protected PhoneContactAdapter contactAdapter;
    private TextView searchEdit;
    //头像设置
    private String[] colors = {"#F6B944", "#42B56A", "#44AFF7", "#F36454", "#5DCCDD", "#BC713A"};

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_phone_contact_list);
        StatusBarUtil.setStatuBar(this);
        showProgress();
        // The permission result comes back through callbacks, so the view setup below runs before
        // the contacts exist. The progress indicator shown above is closed either by onPostExecute
        // or by the denied branch here.
        AndPermission.with(this)
                .runtime()
                .permission(Manifest.permission.READ_CONTACTS)
                .onGranted(new Action<List<String>>() {
                    @Override
                    public void onAction(List<String> permissions) {
                        try {
                            // The AsyncTask is created and executed inside the grant callback.
                            // Nothing touches the contacts provider until READ_CONTACTS is held.
                            new QueryMobileNum().execute();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }).onDenied(new Action<List<String>>() {
            @Override
            public void onAction(List<String> permissions) {
                closeProgress();
                ToastManager.getInstance(PhoneContactListActivity.this).showToast("请授权读取通讯录权限后使用");
            }
        }).start();
        View leftBack = WindowTitleUtil.getLeftBackLayout(this);
        findViewById(R.id.common_top_left_layout).setVisibility(View.VISIBLE);
        ((TextView) findViewById(R.id.common_title_view)).setText("手机联系人");
        leftBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        searchEdit = (TextView) findViewById(R.id.comm_search_edit);
        searchEdit.setHint("输入联系人姓名或号码搜索");
        searchEdit.setFocusable(true);
        searchEdit.setFocusableInTouchMode(true);
        // Focus is requested at once so the search field is ready for typing.
        searchEdit.requestFocusFromTouch();
        searchEdit.addTextChangedListener(watcher);
        windowtitle = (RelativeLayout) findViewById(R.id.windowtitle);
        View view = findViewById(R.id.lin_common_right_function);
        view.setVisibility(View.VISIBLE);
        findViewById(R.id.iv_add).setVisibility(View.VISIBLE);
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Opens the menu defined in getPopupWindow, anchored under the title bar.
                getPopupWindow();
            }
        });


    }

    /**
     * 初始化右侧索引条
     */
    protected void initIndexBar() {
        // This must run only after onPostExecute has set listView and contactAdapter, because the
        // side bar is handed both below.
        mWindowManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        indexBar = (SideBar) findViewById(R.id.sideBar);
        indexBar.setVisibility(View.VISIBLE);
        indexBar.setListView(listView, contactAdapter.getIncludeAlaphSet());
        // The index letter view is a floating overlay attached straight to the window manager. It
        // is not part of the layout. It starts invisible, and SideBar receives it through
        // setTextView.
        mDialogText = (TextView) LayoutInflater.from(this).inflate(R.layout.fragment_main_contact_index_view, null);
        mDialogText.setVisibility(View.INVISIBLE);
        // The NOT_FOCUSABLE and NOT_TOUCHABLE flags let touches and key events pass through the
        // overlay to the list beneath.
        WindowManager.LayoutParams lp = new WindowManager.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT,
                WindowManager.LayoutParams.TYPE_APPLICATION,
                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
                        | WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE,
                PixelFormat.TRANSLUCENT
        );
        mWindowManager.addView(mDialogText, lp);
        indexBar.setTextView(mDialogText);
        indexBar.invalidate();
    }

    @Override
    protected void onDestroy() {
        // The overlay exists only if initIndexBar ran, which needs a granted permission and at
        // least one contact. Otherwise both fields are null and there is nothing to remove.
        if (mWindowManager != null && mDialogText != null) {
            mWindowManager.removeView(mDialogText);
        }
        super.onDestroy();
    }

    private TextWatcher watcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count,
                                      int after) {
//搜索框文字变化前
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before,
                                  int count) {
//搜索框文字变化中
            // 联系人尚未加载完成时不做过滤
            if (list == null || contactAdapter == null) {
                return;
            }
            // The query is read from the field itself rather than from s, and it is trimmed. An
            // input of spaces only therefore restores the full list.
            String replaceString = searchEdit.getText().toString().trim();
            replaceIllegalChar(replaceString);
            if (replaceString.equals("") && replaceString.length() == 0) {
                contactAdapter.setDataList(list);
                listView.setAdapter(contactAdapter);
                contactAdapter.notifyDataSetChanged();
            } else {
                // Both the query and each contact name are compared as pinyin, so a Chinese query
                // can match contacts by name. A contact matches when the pinyin of the query is
                // contained in the contact's pinyin or in its phone number. Contacts are added in
                // the order of list.
                List<PhoneContact> list3 = new ArrayList<PhoneContact>();
                for (PhoneContact linkman : list) {
                    if (linkman.getContactPinyin().contains(CN2PinyinUtil.getPinYin(replaceString)) || linkman.getPhoneNumber().contains(CN2PinyinUtil.getPinYin(replaceString))) {
                        // Guards against adding the same PhoneContact object twice to the filtered
                        // result.
                        if (!list3.contains(linkman)) {
                            list3.add(linkman);
                        }
                    }
                }
                // The adapter is only swapped when at least one contact matched.
                if (list3.size() != 0) {
                    contactAdapter.setDataList(list3);
                    listView.setAdapter(contactAdapter);
                    contactAdapter.notifyDataSetChanged();
                }
            }

        }

        @Override
        public void afterTextChanged(Editable s) {
//搜索框文字变化后

        }
    };

    public void replaceIllegalChar(String SearhedInfo) {
        if (!(SearhedInfo.equals("") && SearhedInfo.length() == 0)) {
            StringBuilder SearhedInfoBuilder = new StringBuilder(SearhedInfo);
            // Each step checks exactly one character against the three patterns.
            for (int i = 0; i < SearhedInfoBuilder.length(); i++) {
                String temp = SearhedInfoBuilder.substring(i, i + 1);
                Pattern pattern = Pattern.compile("[\u4e00-\u9fa5]");
                Matcher matchitAll = pattern.matcher(temp);
                Pattern pattern2 = Pattern.compile("[0-9]*");
                Matcher matchitAll2 = pattern2.matcher(temp);
                Pattern pattern3 = Pattern.compile("[a-zA-Z]*");
                Matcher matchitAll3 = pattern3.matcher(temp);
                if (!matchitAll.matches() && !matchitAll2.matches() && !matchitAll3.matches()) {
                    SearhedInfoBuilder.deleteCharAt(i);
                    // After deleteCharAt the next character shifts into index i, so i steps back
                    // to check it. For example, "a-1" deletes '-' at index 1, rechecks index 1,
                    // keeps '1' and ends as "a1".
                    i--;
                }
            }
            String output = SearhedInfoBuilder.toString();
        }
    }



    private void getPopupWindow() {
        String[] popupMenuItems = new String[]{"备份联系人", "导入联系人"};
        getPopupWindow(popupMenuItems, null, windowtitle, new PopupWindowListener() {
            @Override
            public void onClick(int position, String itemText) {
                // Position 0 starts a QueryPhoneContact task with this activity. Position 1 only
                // shows a toast.
                if (position == 0) {
                    Log.e("---position---","备份联系人");
                    try {
                        QueryPhoneContact queryPhoneContact = new QueryPhoneContact(PhoneContactListActivity.this);
                        queryPhoneContact.execute();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                } else if (position == 1) {
                    Log.e("---position---","导入联系人");
                    ToastManager.getInstance(PhoneContactListActivity.this).showToast("Import", 0);
                }
            }
        });
    }

    /**
     * 查询获取手机本地联系人
     */
    class QueryMobileNum extends AsyncTask<Void, Void, List<PhoneContact>> {
        @Override
        protected List<PhoneContact> doInBackground(Void... voids) {
            List<PhoneContact> contactList = new ArrayList<>();
            // Queries the phone-number table, which holds one row per number. A contact with two
            // numbers therefore produces two PhoneContact entries with the same contactId.
            Cursor cursor = getApplicationContext().getContentResolver().query(
                    Phone.CONTENT_URI, null, null, null, null);
            while (cursor.moveToNext()) {
                //取得联系人id
                String displayName;
                String contactId = cursor.getString(cursor.getColumnIndex(Phone.CONTACT_ID));
                //取得联系人姓名
                displayName = cursor.getString(cursor.getColumnIndex(Phone.DISPLAY_NAME));
                replaceIllegalChar(displayName);
                // Pinyin is worked out once here so that filtering can compare against it without
                // converting each name again.
                String contactPinYin = CN2PinyinUtil.getPinYin(displayName);

                //判断有无号码
                if (cursor.getInt(cursor.getColumnIndex(Phone.HAS_PHONE_NUMBER)) > 0) {
                    String phoneNumber = cursor.getString(cursor.getColumnIndex(Phone.NUMBER));
                    PhoneContact contactInfo = new PhoneContact();
                    contactInfo.setContactId(contactId);
                    contactInfo.setContactName(displayName);
                    contactInfo.setPhoneNumber(phoneNumber);
                    contactInfo.setContactPinyin(contactPinYin);
                    // nextInt(6) yields 0 to 5, which matches the six entries of colors. Each row
                    // gets its own random avatar colour, so colours can differ between loads.
                    contactInfo.setHeadImage(colors[new Random().nextInt(6)]);
                    contactList.add(contactInfo);
                }

            }
            //关闭cursor
            cursor.close();
            return contactList;
        }

        @Override
        protected void onPostExecute(List<PhoneContact> phoneContacts) {
            //给list赋值
            list = phoneContacts;
            //判断手机是否有通话录
            if (list.size() != 0) {
                // 设置listview数据
                listView = (ListView) findViewById(R.id.listview_contacts_grouppeoplename);
                contactAdapter = new PhoneContactAdapter(PhoneContactListActivity.this);
                contactAdapter.setDataList(list);
                //把数据适配到listview上
                listView.setAdapter(contactAdapter);
                listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> parent, View view, int position,
                                            long id) {
                        // Name and number are read from the tapped row's TextViews. Only the
                        // avatar colour comes from the adapter item.
                        TextView text_phoneContact_name = (TextView) view.findViewById(R.id.text_phone_contact_linkman_name);
                        TextView text_phoneContact_phone = (TextView) view.findViewById(R.id.text_phone_contact_number);
                        PhoneContact phoneContact = (PhoneContact) contactAdapter.getItem(position);
                        String colorHead = phoneContact.getHeadImage();
                        try {
                            CallDialog callDialog = new CallDialog(PhoneContactListActivity.this, text_phoneContact_name.getText().toString(), text_phoneContact_phone.getText().toString(), colorHead);
                            callDialog.show();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                });
                //右侧边索引条
                initIndexBar();
            } else {
                //手机无通讯录
                findViewById(R.id.hint_no_phone_contact_textview).setVisibility(View.VISIBLE);
            }
            // Reached on both the empty and non-empty paths, so the progress indicator opened in
            // onCreate is always closed after loading.
            closeProgress();
        }
    }

}
