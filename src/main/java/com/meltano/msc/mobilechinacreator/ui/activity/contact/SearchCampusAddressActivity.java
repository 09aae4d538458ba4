/*
 * Searches the locally stored contacts as the user types and opens a contact's detail screen when
 * a row is tapped. Each text change starts a new `Asynctask`, which queries
 * `ContactDao.getSearchCampusList` with the typed text and hands the rows to the adapter on the
 * main thread. The back button returns result code 4 to the caller before closing.
 */
package com.meltano.msc.mobilechinacreator.ui.activity.contact;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.meltano.msc.mobilechinacreator.R;
import com.meltano.msc.mobilechinacreator.ui.adapter.CompusAdapter;
import com.meltano.msc.mobilechinacreator.ui.base.BaseMSCActivity;
import com.meltano.msc.mobilechinacreator.uitls.StatusBarUtil;
import com.meltano.msc.mobilechinacreator.uitls.WindowTitleUtil;
import com.meltano.msc.mobilechinacreator.uitls.bitmap.BitmapUtils;
import com.meltano.msc.mobilechinacreator.uitls.ormLite.Contact;
import com.meltano.msc.mobilechinacreator.uitls.ormLite.ContactDao;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

public class SearchCampusAddressActivity extends BaseMSCActivity {
    private ListView listView;
    private LayoutInflater inflater;
    private CompusAdapter adapter;
    private EditText searchEdit;
    private TextView title;
    private String key;
    private Asynctask asy;
    /**
     * Starts empty, so the list shows nothing before the first keystroke, and each search result
     * replaces it.
     */
    private List<Contact> dataList = new ArrayList<Contact>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_contact_search_address);
        initView();
        StatusBarUtil.setStatuBar(this);
    }

    private void initView() {
        searchEdit = (EditText) findViewById(R.id.comm_search_edit);
        searchEdit.setFocusable(false);
        searchEdit.setFocusableInTouchMode(true);
        key = getIntent().getStringExtra("key");
        searchEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before,
                                      int count) {
                // A new task is started on every change, including deletions, so clearing the
                // field also runs a search, with an empty string.
                asy = new Asynctask();
                asy.execute(s.toString());
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count,
                                          int after) {

            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });
        View backView = WindowTitleUtil.getLeftBackLayout(this);
        backView.setVisibility(View.VISIBLE);
        backView.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Intent intent = new Intent();
                // The caller receives result code 4 with an empty intent when the user leaves
                // through the title-bar back button.
                setResult(4, intent);
                finish();
            }
        });
        title = (TextView) findViewById(R.id.common_title_view);
        adapter = new CompusAdapter(getApplicationContext(),
                BitmapUtils.getInstance(getApplicationContext()));
        adapter.setDataList(dataList);
        inflater = LayoutInflater.from(getApplicationContext());
        listView = (ListView) findViewById(R.id.student_detail_list);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(listener);

        title.setText("单位通讯录搜索");
    }


    /**
     * Runs the database query off the main thread in `doInBackground`. `onPostExecute` then hands
     * the rows to the adapter on the main thread.
     */
    class Asynctask extends AsyncTask<String, Void, List<Contact>> {

        @Override
        protected List<Contact> doInBackground(String... params) {
            // The fixed arguments "0" and "" go to the DAO unchanged with every query.
            try {
                dataList = ContactDao.getSearchCampusList(
                        params[0], "0", "");
            } catch (SQLException e) {
                // On a database error the field is not reassigned, so the previous results are
                // returned and stay on screen.
                e.printStackTrace();
            }
            return dataList;
        }

        @Override
        protected void onPostExecute(List<Contact> result) {
            super.onPostExecute(result);
            adapter.setDataList(result);
            adapter.notifyDataSetChanged();
        }
    }

    private AdapterView.OnItemClickListener listener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            // The row is read through the `AdapterView`, which returns the adapter's item at that
            // position.
            Contact user = (Contact) parent.getItemAtPosition(position);
            Intent intent1 = new Intent();
            // The detail screen receives both the local key (`id`) and the contact's `ID`, which
            // is sent twice, as `realUserId` and as `relid`.
            intent1.putExtra("id", user.PK_ID);
            intent1.putExtra("realUserId", user.ID);
            intent1.putExtra("headimg", user.HEAD_IMG);
            intent1.putExtra("orgId", user.REF_ID);
            intent1.putExtra("relid", user.ID);
            intent1.putExtra("name", user.NAME);
            intent1.setClass(SearchCampusAddressActivity.this, CampusInfoActivity.class);
            intent1.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(intent1);
        }
    };
}
