/*
 * Shows the user's saved favourite messages in a list, fetched from the server ten rows per page.
 * queryMoreCollect sends the page request, and its callback posts the result to handler. handler
 * appends the page to collectlist, rebinds the adapter and ends the footer-refresh animation.
 * Pulling up at the footer asks for the next page. A "REFRESH_MY_COLLECT" broadcast restarts from
 * page one, and when it carries the "delete" extra, the del flag makes the next result replace the
 * list instead of extending it. A failed query shows a toast and steps pageNo back, so the same
 * page is requested again.
 */
package com.meltano.msc.mobilechinacreator.ui.activity.personal;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.meltano.msc.mobilechinacreator.R;
import com.meltano.msc.mobilechinacreator.dataengine.ServerCallback;
import com.meltano.msc.mobilechinacreator.dataengine.ServerEngine;
import com.meltano.msc.mobilechinacreator.ui.adapter.MyColletctAdapter;
import com.meltano.msc.mobilechinacreator.ui.base.BaseMSCActivity;
import com.meltano.msc.mobilechinacreator.ui.views.pulllistview.PullToRefreshView;
import com.meltano.msc.mobilechinacreator.uitls.StatusBarUtil;
import com.meltano.msc.mobilechinacreator.uitls.ToastManager;
import com.meltano.msc.mobilechinacreator.uitls.WindowTitleUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class PersonalCollectActivity extends BaseMSCActivity {
    /**
     * Accumulated rows shown by the adapter; each SEARCH_OK appends to it unless del clears it
     * first.
     */
    private List<Map<String, Object>> collectlist;
    /**
     * Rows of the most recent page only.
     */
    private List<Map<String, Object>> querycollectlist;
    private static List<Map<String, Object>> oldlist;
    /**
     * 从服务查询成功
     */
    private final int SEARCH_OK = 1000;
    /**
     * 从服务查询失败
     */
    private final int SEARCH_ERR = 1001;
    private ListView lv_my_collect;
    private MyColletctAdapter adapter;
    public PullToRefreshView pv_my_collect;
    /**
     * Page number of the last request, starting at 1; getNum keeps it from dropping below 1.
     */
    private int pageNo = 1;
    // 左侧返回View
    private View commonLeftReturnView;
    /**
     * When true, the next successful page replaces collectlist instead of extending it. A delete
     * broadcast sets it; a footer pull or a broadcast without that extra clears it.
     */
    private boolean del=false;//存储删除标志   
     private boolean delafterpush=false;//下拉装载备份删除标志   
     private boolean push=false;//下拉标志
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_mycollect);
        // initData creates the adapter used by handler and registers the receiver that onDestroy
        // unregisters.
        initData();// 数据处理
        initView();
        StatusBarUtil.setStatuBar(this);
    }
    
    
    // 收到刷新广播后更新本页
    BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
        	  //收藏删除成功
            if(intent.getStringExtra("delete")!=null &&intent.getStringExtra("delete").equals("yes")){
                del=true;//非正常状态
                if(push)
                     delafterpush=true;
            }
            else
                del=false;
            
            // An "ok" webToCollect extra empties the list at once, so the page-one reload below
            // rebuilds it from the start.
            if (intent.getStringExtra("webToCollect") != null
                    && intent.getStringExtra("webToCollect").equals("ok")) {
                collectlist.clear();
            }
            //更新列表
            pageNo = 1;// pageNo 1
            queryMoreCollect(true);
        }
    };

    @Override
    protected void onDestroy() {
        super.onDestroy();
        unregisterReceiver(receiver);
    }

    // 初始化-注册view
    private void initView() {
    	TextView textView = (TextView) findViewById(R.id.common_title_view);
		textView.setText("我的收藏");
        //左侧返回View
        commonLeftReturnView = WindowTitleUtil.getLeftBackLayout(this);
        commonLeftReturnView.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				PersonalCollectActivity.this.finish();
			}
		});
        pv_my_collect = (PullToRefreshView) findViewById(R.id.pv_my_collect);
        lv_my_collect = (ListView) findViewById(R.id.lv_my_collect);
        // Only pull-up loading is enabled, so a reload from page one happens only through the
        // broadcast.
        pv_my_collect.setEnablePullTorefresh(false);//不需要下拉刷新
        pv_my_collect.setEnablePullLoadMoreDataStatus(true);
        
        pv_my_collect.setOnFooterRefreshListener(new PullToRefreshView.OnFooterRefreshListener() {

            @Override
            public void onFooterRefresh(PullToRefreshView view) {
                // Each footer pull advances pageNo before the request and clears del, so its page
                // is appended.
                queryMoreCollect(false);
                push=true;
                del=false;
            }
        });
    }
    private void queryMoreCollect(boolean firstLoad){
        // Example: at pageNo 2, a footer pull requests page 3, and a failure later returns it to 2
        // through getNum.
        if(!firstLoad){
            pageNo++;//下一页
        }
        
        Map<String, Object> params = new HashMap<String, Object>();
        params.put("pageNo", String.valueOf(pageNo));
        // Page size is fixed at ten rows; the server returns them under "favoMessages".
        params.put("pageSize", "10");
        ServerEngine.serverCall("queryFavoMessages", params,
                new ServerCallback() {

                    @Override
                    public boolean serverCallback(String requestId,
                            Map<String, Object> data, boolean res,
                            int code, String desc,
                            Map<String, Object> params) {
                        android.os.Message msg = android.os.Message
                                .obtain();
                        // On failure msg.obj stays null, and only the SEARCH_OK case reads it.
                        msg.what = res ? SEARCH_OK : SEARCH_ERR;
                        if (res) {// 服务端是否返回结果
                            msg.obj = data.get("favoMessages");
                        }
                        handler.sendMessage(msg);// 通知adapter更新
                        return true;
                    }
                });
    }
    Handler handler = new Handler() {
        @Override
        public void handleMessage(android.os.Message msg) {
            switch (msg.what) {
            case SEARCH_OK:
                querycollectlist = (List<Map<String, Object>>) msg.obj;//后台查询结果
                // An empty page still runs the rest of this case, so the footer animation ends;
                // with del set, the list is left empty.
                if(querycollectlist.size()==0){//没有更多数据
                    ToastManager.getInstance(PersonalCollectActivity.this).showToast("已无更多数据");
                }
                   
                if(del==true)//删除刷新
                     collectlist.clear();
                collectlist.addAll(querycollectlist);
                adapter.setList(collectlist);
                delafterpush=false;//备份状态
                // The adapter is attached to the ListView on the first successful result only.
                if (lv_my_collect.getAdapter() == null)
                    lv_my_collect.setAdapter(adapter);
                adapter.notifyDataSetChanged();
                pv_my_collect.onFooterRefreshComplete();
                break;
            case SEARCH_ERR:
                ToastManager.getInstance(PersonalCollectActivity.this)
                        .showToast("获取群组失败，请稍后再试");
                // Undoes the increment made for the failed page, so the next pull asks for that
                // page again.
                getNum();
                pv_my_collect.onFooterRefreshComplete();
                break;
            }

        }
    };

    /**
     * Example: pageNo 1 drops to 0 and is raised back to 1, while pageNo 3 becomes 2.
     */
    private int getNum(){
        pageNo--;//还原页号
        if(pageNo <=0)
            pageNo =1;
        return pageNo;
    }
    // 初始化数据
    private void initData() {
        queryMoreCollect(true);
        adapter = new MyColletctAdapter(this,getImageFetcherInstance(this),this);
        // 注册刷新广播
        IntentFilter intentFilter = new IntentFilter("REFRESH_MY_COLLECT");
        // The receiver stays registered until onDestroy, so broadcasts reload the list only while
        // this activity exists.
        registerReceiver(receiver, intentFilter);
        collectlist = new ArrayList<Map<String, Object>>();
        oldlist = new ArrayList<Map<String, Object>>();
        
    }
}
