/*
 * Lets the user pick a work status from a list of dictionary rows and sends the choice to the
 * server when the screen stops. initview fills the header from DE global variables, loads the rows
 * through DictDataAccountDao, and ticks the row whose index is stored under "workinfo". Tapping a
 * row moves the single tick and copies the row's text into workinfo. onStop reads the ticked index
 * through getwrokstate, writes the text and index back to DE, broadcasts the change and calls
 * updateUserInfo, restoring the old values if the call fails. The back button runs this save path
 * itself and sets saved, so the later lifecycle onStop returns at once.
 */
package com.meltano.msc.mobilechinacreator.ui.activity.setting;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.meltano.msc.mobilechinacreator.R;
import com.meltano.msc.mobilechinacreator.dataengine.CloudEngine;
import com.meltano.msc.mobilechinacreator.dataengine.DE;
import com.meltano.msc.mobilechinacreator.dataengine.ServerCallback;
import com.meltano.msc.mobilechinacreator.dataengine.ServerEngine;
import com.meltano.msc.mobilechinacreator.ui.base.BaseMSCActivity;
import com.meltano.msc.mobilechinacreator.ui.listener.OnClickAvoidForceListener;
import com.meltano.msc.mobilechinacreator.uitls.StatusBarUtil;
import com.meltano.msc.mobilechinacreator.uitls.StringUtil;
import com.meltano.msc.mobilechinacreator.uitls.WindowTitleUtil;
import com.meltano.msc.mobilechinacreator.uitls.ormLite.DictDataAccount;
import com.meltano.msc.mobilechinacreator.uitls.ormLite.DictDataAccountDao;

import java.sql.SQLException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 *个人信息
 */
public class PersonalWorkState extends BaseMSCActivity {
    // 顶部导航,标题设置
    private TextView topTitleTextView;
    // 顶部导航,左侧返回按钮
    private View returnButton;

    /**
     * Shows the chosen status text. onStop sends this text as workStatus, rather than reading it
     * back from the list.
     */
    private TextView workinfo;
    private TextView nameTextView;
    private ImageView linkmanImg;
    private LayoutInflater inflater;
    private ListView lv;

    private MyAdapter adapter;

    /**
     * Rows from the dictionary query. Each row's checked flag is the selection state, and after
     * initview or a tap at most one row has it set.
     */
    private List<DictDataAccount> list;
    /**
     * Stored index of the chosen row as a decimal string, or empty when DE holds no "workinfo".
     */
    private String info;
    // Set by the back tap, which has already sent the state; the lifecycle's onStop then skips it.
    private boolean saved;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Kept in a field so MyAdapter.getView can inflate rows with it.
        inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        setContentView(R.layout.activity_personal_workstate);
        initview();
        StatusBarUtil.setStatuBar(this);
    }

    @Override
    protected void onStop() {
        super.onStop();
        if (saved) {
            return;
        }
        // The change is announced before the server answers. A failed call sends the same
        // broadcast again after rolling DE back.
        sendBroadcast(new Intent("CHNAGE_HOME_WORK_STATUS_BROADCASE"));
        Map<String, Object> params = new HashMap<>();
        // The old values are captured before DE is overwritten, so the callback can restore them
        // if the server rejects the update.
        final String oldState = DE.getGlobalVar("workstate") == null ? "" : DE.getGlobalVar("workstate").toString();
        final String oldInfo = DE.getGlobalVar("workinfo") == null ? "" : DE.getGlobalVar("workinfo").toString();
        final int state = getwrokstate();
        DE.setGlobalVar("workstate", workinfo.getText().toString());
        // The index is stored as text, and -1 (nothing ticked) becomes "", which matches the empty
        // check in initview. For example, with the third row ticked this stores "2".
        DE.setGlobalVar("workinfo", state < 0 ? "" : state + "");
        params.put("workStatus", workinfo.getText().toString());
        ServerEngine.serverCall("updateUserInfo", params,new ServerCallback() {
            @Override
            public boolean serverCallback(String action, Map<String, Object> params, boolean isSuccess, int code, String msg, Map<String, Object> extra) {
                // On failure DE gets the captured values back, and the second broadcast lets
                // listeners redraw with them.
                if (!isSuccess) {
                    DE.setGlobalVar("workstate", oldState);
                    DE.setGlobalVar("workinfo", oldInfo);
                    sendBroadcast(new Intent("CHNAGE_HOME_WORK_STATUS_BROADCASE"));
                }
                if (isSuccess) {
                    if (params.get("result") != null) {
                        if (params.get("result").toString().equals("true")) {
                        }
                    }
                }
                return true;
            }
        });
    }

    private void initview() {
        findViewById(R.id.common_top_left_layout).setVisibility(View.VISIBLE);
        returnButton = WindowTitleUtil.getLeftBackLayout(this);
        linkmanImg = (ImageView) findViewById(R.id.img_workstate_information);
        nameTextView = (TextView) findViewById(R.id.workstate_personal_name);
        workinfo = (TextView) findViewById(R.id.workstate_personal_info);
        // The label starts from the stored text, so it shows the last status even before any row
        // is tapped.
        String workstatus = DE.getGlobalVar("workstate") == null ? "" : DE.getGlobalVar("workstate").toString();
        workinfo.setText(workstatus);
        lv = (ListView) findViewById(R.id.personal_workstate);
        topTitleTextView = (TextView) findViewById(R.id.common_title_view);
        topTitleTextView.setText("我的工作状态");
        returnButton.setVisibility(View.VISIBLE);
        returnButton.setOnClickListener(onClickAvoidForceListener);
        // "T" maps to the staff label and any other value to the student label; the label is empty
        // when "type" is unset. For example, userName "abc" with type "T" shows "abc(教职工)".
        String type = DE.getGlobalVar("type") == null ? "" : (DE.getGlobalVar("type").toString().equals("T") ? "教职工" : "学生");
        nameTextView.setText(DE.getGlobalVar("userName") == null ? "" : DE.getGlobalVar("userName").toString() + "(" + type + ")");

        String header = StringUtil.Object2String(DE.getGlobalVar("headImg"));

        // Relative image paths get the file host prepended: a header of "/img/a.png" becomes the
        // host URL followed by "/img/a.png". Values already starting with "http" are used
        // unchanged.
        if (!header.startsWith("http"))
            header = CloudEngine.getfileHostURL() + header;

        Log.d("PersonalWorkState", header);
        getImageFetcherInstance(PersonalWorkState.this).loadImage(PersonalWorkState.this, header, linkmanImg);
        try {
            list = DictDataAccountDao.queryDictDataAccount("7");
        } catch (SQLException e) {
            e.printStackTrace();
        }

        info = DE.getGlobalVar("workinfo") == null ? "" : DE.getGlobalVar("workinfo").toString();

        // Every flag is cleared first, and only the row whose position equals the parsed stored
        // index is ticked. For example, info "1" ticks the second row. An empty info leaves all
        // rows unticked.
        for (int i = 0; i < list.size(); i++) {
            list.get(i).setIschecked(false);

            if (info.trim().length() != 0) {
                if (i == Integer.valueOf(info)) {
                    list.get(Integer.valueOf(info)).setIschecked(true);
                }
            }
        }
        //设置适配器并绑定数据到listView
        adapter = new MyAdapter(list);
        lv.setAdapter(adapter);
        lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The label comes from the tapped row's own view, so workinfo shows exactly what
                // the adapter rendered for that position.
                TextView tv = (TextView) view.findViewById(R.id.personal_tv_workstate);
                for (int i = 0; i < list.size(); i++) {
                    list.get(i).setIschecked(false);
                }
                list.get(position).setIschecked(true);
                workinfo.setText(tv.getText().toString());
                // This redraws all rows so the old row loses its highlight and the new one gains
                // it.
                adapter.notifyDataSetChanged();
            }

        });
    }

    /**
     * Returns the position of the first ticked row, or -1 when none is ticked. onStop turns this
     * into the stored index string.
     */
    private int getwrokstate() {
        for (int i = 0; i < list.size(); i++) {
            if (list.get(i).getIschecked()) {
                return i;
            }
        }
        return -1;
    }

    private OnClickAvoidForceListener onClickAvoidForceListener = new OnClickAvoidForceListener() {
        @Override
        public void onClickAvoidForce(View v) {
            int vId = v.getId();

            if (vId == R.id.common_top_left_layout) {
                // The save runs first and saved is set afterwards. When finish triggers the real
                // onStop, the flag makes it return instead of posting a second update.
                PersonalWorkState.this.onStop();
                saved = true;
                PersonalWorkState.this.finish();
            }
        }
    };

    /**
     * Adapter over the shared row list. It reads each row's checked flag on every bind, so callers
     * change flags and then call notifyDataSetChanged.
     */
    class MyAdapter extends BaseAdapter {
        List<DictDataAccount> listdict;

        public MyAdapter(List<DictDataAccount> listdict) {
            this.listdict = listdict;
        }

        @Override
        public int getCount() {
            return listdict.size();
        }

        @Override
        public Object getItem(int position) {
            return listdict.get(position);
        }

        @Override
        public long getItemId(int position) {
            // The position doubles as the row id; no stable ids come from the data.
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            //优化ListView 用到ViewHolder
            if (convertView == null) {
                // Rows are inflated without a parent, and recycled views are reused as they are.
                convertView = inflater.inflate(R.layout.item_activity_personal_workstate, null);
            }
            ViewHolder holder = null;
            // A holder is attached once per new view, so later binds skip the findViewById
            // lookups.
            if (convertView.getTag() == null) {
                holder = new ViewHolder();
                holder.tv = (TextView) convertView.findViewById(R.id.personal_tv_workstate);
                holder.img = (ImageView) convertView.findViewById(R.id.personal_img_workstate);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }
            holder.tv.setText(listdict.get(position).getDictdataName());
            // Only a non-null flag changes the background and icon. A checked row gets the tinted
            // background and a visible tick, and an unchecked row gets the pale background with
            // the tick hidden but still taking its space.
            if (listdict.get(position).getIschecked() != null) {
                if (listdict.get(position).getIschecked()) {
                    convertView.setBackgroundColor(Color.parseColor("#202988D3"));
                    holder.img.setVisibility(View.VISIBLE);
                } else {
                    convertView.setBackgroundColor(Color.parseColor("#20FFFFFF"));
                    holder.img.setVisibility(View.INVISIBLE);
                }
            }

            return convertView;
        }
        /**
         * Caches a row's label and tick icon, and is stored as the row view's tag.
         */
        class ViewHolder {
            TextView tv;
            ImageView img;
        }
    }
}
