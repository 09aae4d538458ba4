/*
 * Lists the students of one grade, lets profession and class narrow that list, and opens chats or
 * discussion groups from it. initData picks the highest grade by string order and loads its
 * students through ContactDao.searchStudent, with profession and class left empty. The title,
 * profession and class labels each start ContactSelectActivity with request 1001. onActivityResult
 * tells the answers apart by result code (0 grade, 1 profession, 2 class), updates the matching
 * label and filter, clears narrower filters and reloads the adapter. Tapping a student opens a p2p
 * chat, and the right title button offers a group of all listed students or search.
 */
package com.meltano.msc.mobilechinacreator.ui.activity.contact;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.meltano.msc.mobilechinacreator.R;
import com.meltano.msc.mobilechinacreator.dataengine.DE;
import com.meltano.msc.mobilechinacreator.ui.activity.message.MessageDetailViewActivity;
import com.meltano.msc.mobilechinacreator.ui.adapter.StudentAdapter;
import com.meltano.msc.mobilechinacreator.ui.base.BaseMSCActivity;
import com.meltano.msc.mobilechinacreator.uitls.StatusBarUtil;
import com.meltano.msc.mobilechinacreator.uitls.StringUtil;
import com.meltano.msc.mobilechinacreator.uitls.ToastManager;
import com.meltano.msc.mobilechinacreator.uitls.WindowTitleUtil;
import com.meltano.msc.mobilechinacreator.uitls.bitmap.BitmapUtils;
import com.meltano.msc.mobilechinacreator.uitls.ormLite.Contact;
import com.meltano.msc.mobilechinacreator.uitls.ormLite.ContactDao;

import java.sql.SQLException;
import java.util.List;

/**
 * 学生异步列表信息
 */
public class ContactStudentActivity extends BaseMSCActivity{

    private ListView listView;
    private StudentAdapter adapter;
    private TextView profession;
    private TextView clickClass;
    private TextView expand_text;
    /**
     * Breadcrumb text "我的学生>" plus the grade plus "级", shown above the list.
     */
    private String expand_show;
    /**
     * The profession, class and grade filters passed to searchStudent. An empty profession or
     * class is the value the first, grade-wide load uses.
     */
    private String profName = "";
    private String className = "";
    private String gradeName = "";
    private TextView title;
    private View discussRtn;
    private List<String> gradesName;
    /**
     * Students currently shown. The list is replaced on each filter change and is also the member
     * list when a discussion group is created.
     */
    private List<Contact> dataList;
    private String selectOrgID;



    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_contact_student);
        initData();
        initView();
        StatusBarUtil.setStatuBar(this);
    }
    private void initData(){
        selectOrgID = getIntent().getStringExtra("selectOrgID");
//        默认显示最大年级的学生数据
        try {
            gradesName = ContactDao.getListByKey("NJ");
            // The grade filter is the string-largest entry of the "NJ" list (see getMax), passed
            // through StringUtil.remove before use as filter and title.
            gradeName = StringUtil.remove(getMax(gradesName));
            dataList = ContactDao.searchStudent("InstruStudent",profName,className,gradeName);
        } catch (SQLException e) {
            e.printStackTrace();
        }
        // Built after the query, so it holds the chosen grade. If the grade lookup threw,
        // gradeName keeps its empty start value.
        expand_show = "我的学生"+">"+gradeName+"级";

    }
    private void initView(){
        // Final so the popup listener below can anchor its menu to the title bar.
        final View  windowTitle = findViewById(R.id.windowtitle);
        /*标题*/
        View leftBackLayout = WindowTitleUtil.getLeftBackLayout(this);
        leftBackLayout.setVisibility(View.VISIBLE);
        leftBackLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });


        // Tapping the search field starts ContactSearchActivity, the same screen the popup's
        // second item opens.
        final EditText mSearch = (EditText) findViewById(R.id.comm_search_edit);
        mSearch.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent();
                intent.setClass(ContactStudentActivity.this,ContactSearchActivity.class);
                startActivity(intent);
            }
        });



        // The adapter takes the list loaded in initData, which is why onCreate runs initData
        // first.
        adapter = new StudentAdapter(getApplicationContext(), BitmapUtils.getInstance(getApplicationContext()));
        adapter.setDataList(dataList);
        profession = (TextView) findViewById(R.id.click_contact_profession);
        clickClass = (TextView) findViewById(R.id.click_contact_class);
        expand_text = (TextView) findViewById(R.id.expand_text);
        title = (TextView) findViewById(R.id.common_title_view);
        listView = (ListView)findViewById(R.id.student_listView);
        discussRtn = WindowTitleUtil.getRightLayout(this,0);
        listView.setAdapter(adapter);
        title.setText(gradeName+"级");
        expand_text.setText(expand_show);
        title.setOnClickListener(onClickListener);
        profession.setOnClickListener(onClickListener);
        clickClass.setOnClickListener(onClickListener);
        listView.setOnItemClickListener(onItemClickListener);
        discussRtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                //这里是弹出框
                getPopupWindow(new String[]{"快速创建讨论组", "搜索用户"}, new int[]{R.drawable.createchat, R.drawable.search_app}, windowTitle, new PopupWindowListener() {
                    @Override
                    public void onClick(int position, String itemInfo) {
                        switch (position) {
                            case 0:
                                // An empty list cannot form a group, and more than 200 members are
                                // refused with the count in the message; for example, 250 students
                                // gives a toast ending in 250.
                                if (dataList.size() == 0) {
                                    showToast("当前没有成员，不能创建讨论组！");
                                    return;
                                }
                                if (dataList.size() > 200) {
                                   // 创建时，需要进行处理，当添加成员个数超过200时，
                                    // 弹出提示框“讨论组人数不能超过200，无法创建！当前成员数为_。”
                                    showToast("讨论组人数不能超过200，无法创建！当前成员数为"+dataList.size()+"。");
                                    return;
                                }
                                final Intent intent = new Intent();
                                // Every listed student is appended to the shared DE member list,
                                // and the mode is set to "createChat", before
                                // AddMemberContactActivity is started.
                                DE.getAddedMembers().addAll(dataList);
                                DE.setAddMemberType("createChat");
                                intent.setClass(getApplicationContext(), AddMemberContactActivity.class);
                                startActivity(intent);
                                break;
                            case 1:
                                Intent intent1 = new Intent();
                                intent1.setClass(ContactStudentActivity.this,ContactSearchActivity.class);
                                startActivity(intent1);
                                break;
                        }
                    }
                });
            }
        });
    }

    /**
     * Grades are compared as strings, so "9" outranks "10". With several entries the result is
     * never below the starting value "0". A one-entry list returns that entry, and an empty list
     * returns an empty string.
     */
    private String getMax(List<String> gradesName){
        String max = "0";
       if (gradesName.size()>1) {
           for (String grade : gradesName)
               if (grade.compareTo(max) > 0) {
                   max = grade;
               }
           return max;
       }else {
           return gradesName.isEmpty() ? "" : gradesName.get(0);
       }

    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A result whose Intent has no extras has no bundle and changes nothing. That includes the
        // code-4 answer when the picker is left without a choice.
        Bundle bundle = data != null ? data.getExtras() : null;
        if (requestCode == 1001 && bundle!=null) {
            if (resultCode == 1) {
                profName = bundle.getString("selectName");
                // The picker's "全部" entry means no profession filter, so it becomes an empty
                // string and the label falls back to "专业".
                if ("全部".equals(profName))
                    profName = "";
                profession.setText(profName.length() == 0 ? "专业" : profName);

                // Classes depend on the profession, so a new profession resets the class filter
                // and label before the reload.
                className = "";
                clickClass.setText("班级");

                dataList = ContactDao.searchStudent("InstruStudent",profName,className,gradeName);
                adapter.setDataList(dataList);
                adapter.notifyDataSetChanged();
            }
            if(resultCode == 2){
                className = bundle.getString("selectName");
                if ("全部".equals(className))
                    className = "";
                clickClass.setText(className.length()==0?"班级":className);

                dataList = ContactDao.searchStudent("InstruStudent",profName,className,gradeName);
                adapter.setDataList(dataList);
                adapter.notifyDataSetChanged();
            }
            // A grade change resets both profession and class, since those lists are built per
            // grade. The stored gradeName is the picked name as returned; only the title and
            // breadcrumb text go through StringUtil.remove.
            if(resultCode == 0) {
                gradeName = bundle.getString("selectName");
                expand_show = "我的学生"+">"+gradeName+"级";
                title.setText(StringUtil.remove(gradeName) + "级");
                expand_text.setText(StringUtil.remove(expand_show));

                className = "";
                clickClass.setText("班级");
                profName = "";
                profession.setText("专业");
                dataList = ContactDao.searchStudent("InstruStudent",profName,className,gradeName);
                adapter.setDataList(dataList);
                adapter.notifyDataSetChanged();
            }
        }
    }


    private AdapterView.OnItemClickListener onItemClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
//            点击通讯录中的某个对象，跳转到与其之间的p2p聊天界面中。
            Contact contact = (Contact) adapter.getItem(position);
            Intent intent = new Intent();
            intent.putExtra("sessionType","p2p");
            intent.putExtra("messtype","2");
            intent.putExtra("record_DB_ID",contact.PK_ID);
            intent.putExtra("recordID",contact.ID);
            intent.setClass(ContactStudentActivity.this, MessageDetailViewActivity.class);
            startActivity(intent);


        }
    };
    private View.OnClickListener onClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            switch (v.getId()){
                // The current grade goes in as selectName so the picker opens with it checked.
                case R.id.common_title_view:
                    Intent intent = new Intent();
                    intent.setClass(getApplicationContext(), ContactSelectActivity.class);
                    intent.putExtra("key", "0");
                    intent.putExtra("selectName", gradeName);
                    startActivityForResult(intent, 1001);//跳转第二个页面
                    break;
                case R.id.click_contact_profession:
                    Intent intent_pro = new Intent();
                    intent_pro.setClass(getApplicationContext(), ContactSelectActivity.class);
                    intent_pro.putExtra("key", "1");
                    intent_pro.putExtra("gradeName", gradeName);//以gradeName为条件查询professionName
                    intent_pro.putExtra("selectName", profName);
                    startActivityForResult(intent_pro, 1001);//跳转第二个页面
                    break;
                case R.id.click_contact_class:
                    // Classes are looked up by grade and profession, so the class picker opens
                    // only once a profession is set; otherwise a toast asks for one first.
                    if (StringUtil.isNotEmpty(profName)) {
                        Intent intent_cla = new Intent();
                        intent_cla.setClass(getApplicationContext(), ContactSelectActivity.class);
                        intent_cla.putExtra("key", "2");
                        intent_cla.putExtra("selectName", className);
                        intent_cla.putExtra("gradeName", gradeName);
                        intent_cla.putExtra("profName", profName);
                        startActivityForResult(intent_cla, 1001);//跳转第二个页面
                    }
                    else
                        ToastManager.getInstance(getApplicationContext()).showToast("请先选择专业");
                    break;

            }
        }
    };

}
