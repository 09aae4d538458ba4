/*
 * Lists downloadable font themes from the server and lets the user download a font or apply one
 * already on the device. initView sends a "queryThemes" request for font themes; its callback
 * appends the themes to list and posts to handle, which attaches FontAdapter only on success. Each
 * row's FontViewHolder checks for a local .ttf file: without it the row starts FontService with
 * the download URL, and with it the row stores the file path and theme id in FONT and recreates
 * the activity. The rows and the progress receiver share flag, downloadingFontId and
 * currentProgressBar to track one download at a time. The receivers live from onCreateView to
 * onDestroyView, and the service is stopped in onDestroy.
 */
package com.meltano.msc.mobilechinacreator.ui.fragment;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.meltano.msc.mobilechinacreator.R;
import com.meltano.msc.mobilechinacreator.dataengine.CloudEngine;
import com.meltano.msc.mobilechinacreator.dataengine.FONT;
import com.meltano.msc.mobilechinacreator.dataengine.ServerCallback;
import com.meltano.msc.mobilechinacreator.dataengine.ServerEngine;
import com.meltano.msc.mobilechinacreator.service.FontService;
import com.meltano.msc.mobilechinacreator.ui.base.BaseMSCFragment;
import com.meltano.msc.mobilechinacreator.ui.extend.RoundProgressBarWidthNumber;
import com.meltano.msc.mobilechinacreator.uitls.ToastManager;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class FontSettingFragment extends BaseMSCFragment{
    private ListView fontListView;
    private List<Map<String,Object>> list;
    private FontAdapter adapter;
    private TextView tvClearFont;
    /**
     * Holds whichever holder getView bound most recently; each row keeps its own holder in its
     * view tag.
     */
    private FontViewHolder viewHolder;
    private SkinDownloadProgressBroadcastReceiver receiver;
    private SkinRefreshBroadcastReceiver refreshReceiver;
    /**
     * Theme id of the font whose download was last started; rebinding uses it to find the row that
     * should show the progress bar after rows are recycled.
     */
    private String downloadingFontId;
    private final int QUERY_OK = 10001;
    private final int QUERY_FAIL = 10002;
    /**
     * True while a download counts as running. Starting a download and any progress broadcast
     * other than 95 set it, and a broadcast of exactly 95 clears it. While it is true, tapping
     * another font's download control only shows a toast.
     */
    private boolean flag;
    /**
     * The progress bar of the row currently showing the theme being downloaded. Progress broadcasts update only
     * this bar, not the row that sent them.
     */
    private RoundProgressBarWidthNumber currentProgressBar;
    @Override
    protected Object onCreateTaskLoadData(Object... parame) {
        return null;
    }
    @Override
    protected Object onEndTaskAddView(Object result) {
        if (getView() == null) {
        }
        return null;
    }
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        convertView = inflater.inflate(R.layout.fragment_font_setting, null);
        // A "CHNAGE_SKIN_STATUS_BROADCASE" broadcast rebinds every row, so file existence and the
        // selected mark are checked again.
        IntentFilter filter = new IntentFilter("CHNAGE_SKIN_STATUS_BROADCASE");
        refreshReceiver = new SkinRefreshBroadcastReceiver();
        this.getActivity().registerReceiver(refreshReceiver, filter);
        IntentFilter pfilter = new IntentFilter("SKIN_DOWNLOAD_PROGRESS_BROADCAST");
        receiver = new SkinDownloadProgressBroadcastReceiver();
        this.getActivity().registerReceiver(receiver, pfilter);
        initView();
        return convertView;
    }
    private void initView() {
        list = new ArrayList<Map<String,Object>>();
        adapter = new FontAdapter();
        fontListView = (ListView) convertView.findViewById(R.id.font_listview);
        tvClearFont = (TextView) convertView.findViewById(R.id.tv_clear_font);

        Map<String,Object> params = new HashMap<String,Object>();
        params.put("themeType","font");
        ServerEngine.serverCall("queryThemes", params, new ServerCallback(){

            @Override
            public boolean serverCallback(String methodName, Map<String,Object> result,
                    boolean exResult, int exCode, String exDescribe, Map<String,Object> params) {
                // A null result or a failed call only shows a toast, so the list stays without an
                // adapter.
                if (result==null||!exResult) {
                    handle.sendEmptyMessage(QUERY_FAIL);
                }else {
                    Message msg = Message.obtain();
                    msg.what = QUERY_OK;
                    // The themes are added to list before the message is posted, so the adapter
                    // sees the full list once handle attaches it.
                    List<Map<String,Object>> temp = (List<Map<String,Object>>)result.get("themes");
                    list.addAll(temp);
                    handle.sendMessage(msg);
                }
                return false;
            }
        });
        tvClearFont.setOnClickListener(new View.OnClickListener(){

            @Override
            public void onClick(View v) {
                // With no font selected there is nothing to clear, so the tap does nothing.
                if (null==FONT.getGlobalVar("FONT_STRING_ID")) {
                    return;
                }
                // Clears the stored font settings, tells other components that the skin changed,
                // and recreates the activity so its views are rebuilt.
                FONT.clearData();
                getActivity().sendBroadcast(new Intent("SKIN_CHANGED_BROADCAST"));
                getActivity().recreate();
            }
        });
      
    }
    /**
     * Created with the looper of the thread that constructs the fragment. It moves the query
     * result from the server callback to UI updates.
     */
    Handler handle = new Handler(){

        public void handleMessage(android.os.Message msg) {
            switch (msg.what) {
                case QUERY_OK:
                    // The adapter is attached only here, so the list stays empty until a query
                    // succeeds.
                    fontListView.setAdapter(adapter);
                    break;
                case QUERY_FAIL:
                    if (getActivity()!=null) {
                        ToastManager.getInstance(getActivity()).showToast("查询失败");
                    }
                    break;

                default:
                    break;
            }
        }
    };

    /**
     * Reads the fragment's list directly, and an item's id is its position.
     */
    public class FontAdapter extends BaseAdapter{

        @Override
        public int getCount() {
            return list==null?0:list.size();
        }

        @Override
        public Object getItem(int position) {
            return list.get(position);

        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // A recycled row view reuses the holder stored in its tag, and setFontItem resets
            // every view it changes.
            Map<String,Object> item = list.get(position);
            if (convertView==null) {
                convertView=LayoutInflater.from(getActivity()).inflate(R.layout.item_font_listview, null);
                viewHolder = new FontViewHolder(convertView);
                convertView.setTag(viewHolder);
            }else {
                viewHolder = (FontViewHolder) convertView.getTag();
            }
            viewHolder.setFontItem(item);
            return convertView;
        }

    }
    public class FontViewHolder{
        private ImageView iv_font;
        private ImageView iv_selected;
        private LinearLayout layout_download;
        private FrameLayout layout_font;
        private LinearLayout layout_progressBar;
        private RoundProgressBarWidthNumber progressBar;
        public FontViewHolder(View view) {
            iv_font=(ImageView) view.findViewById(R.id.iv_font_name);
            iv_selected=(ImageView) view.findViewById(R.id.iv_font_selected);
            layout_download=(LinearLayout) view.findViewById(R.id.layout_font_download);
            layout_font = (FrameLayout)view.findViewById(R.id.layout_font_setting);
            layout_progressBar = (LinearLayout) view.findViewById(R.id.layout_progressBar);
            progressBar = (RoundProgressBarWidthNumber) view.findViewById(R.id.progressBar_font);
        }

        public void setFontItem(final Map<String,Object> item){
            final String completeDownloadPath;
            // Rows are recycled, so the progress layout and the selected mark are hidden first and
            // shown again only when this item needs them.
            layout_progressBar.setVisibility(View.GONE);
            final String fontId = (String) item.get("themeId");
            final String sampleImg = (String) item.get("sampleImg");
            String downloadPath = (String) item.get("downloadPath");
            // The font's local path comes from the package name and theme id. For example, themeId
            // "12" gives /data/data/<package>/font/12.ttf.
            final File file = new File("/data/data/"+getActivity().getPackageName()+"/font/"+fontId+".ttf");
            // The full download URL is the cloud file host followed by the item's downloadPath.
            completeDownloadPath = CloudEngine.getfileHostURL()+downloadPath;
            getImageFetcherInstance(getActivity()).loadImage(getActivity(),sampleImg,iv_font);
            iv_selected.setVisibility(View.GONE);
            if (fontId.equals(FONT.getGlobalVar("FONT_STRING_ID"))) {
                layout_download.setVisibility(View.GONE);
                iv_selected.setVisibility(View.VISIBLE);
            }
            // A missing file shows the download control even when the theme id matches the
            // selected font.
            if (!file.exists()) {
                layout_download.setVisibility(View.VISIBLE);
                layout_font.setOnClickListener(new View.OnClickListener(){

                    @Override
                    public void onClick(View v) {
                        // The download control is hidden once this row starts its download, so
                        // further taps on the row are ignored.
                        if (layout_download.getVisibility()==View.VISIBLE) {
                            if (flag){
                                ToastManager.getInstance(getActivity()).showToast("不要急，当前下载尚未完成。");
                            }else{
                                layout_download.setVisibility(View.GONE);
                                Intent intent = new Intent(getActivity(),FontService.class);
                                intent.putExtra("url", completeDownloadPath);
                                Log.d("tag",completeDownloadPath);
                                getActivity().startService(intent);
                                layout_progressBar.setVisibility(View.VISIBLE);
                                // Records this row's bar and theme id, so progress broadcasts and
                                // later rebinds find this row.
                                currentProgressBar = progressBar;
                                downloadingFontId = fontId;
                                flag = true;
                            }
                        }
                    }
                });
            }else{
                layout_download.setVisibility(View.GONE);
                layout_font.setOnClickListener(new View.OnClickListener(){
                    @Override
                    public void onClick(View v) {
                        // Tapping the font that is already selected does nothing.
                        if (fontId.equals(FONT.getGlobalVar("FONT_STRING_ID")))
                            return;
                        layout_download.setVisibility(View.GONE);
                        iv_selected.setVisibility(View.VISIBLE);
                        try {
                            // FONT_ID receives the .ttf path and FONT_STRING_ID receives the theme
                            // id. Any exception from these steps shows a failure toast.
                            FONT.setGlobalVar("FONT_ID",file.getAbsolutePath());
                            FONT.setGlobalVar("FONT_STRING_ID",fontId);
                            getActivity().recreate();
                            getActivity().sendBroadcast(new Intent("SKIN_CHANGED_BROADCAST"));
                        } catch (Exception e) {
                            e.printStackTrace();
                            ToastManager.getInstance(getActivity()).showToast("字体应用失败！",0);
                        }
                    }
                });
            }
            // If a recycled row now shows the font being downloaded and its file is still missing,
            // the row shows progress and currentProgressBar moves to its bar. Otherwise, if this
            // bar was the tracked one, tracking is dropped so progress does not appear on a row
            // showing another font.
            if (flag && !file.exists() && fontId.equals(downloadingFontId)) {
                layout_download.setVisibility(View.GONE);
                layout_progressBar.setVisibility(View.VISIBLE);
                currentProgressBar = progressBar;
            } else if (currentProgressBar == progressBar) {
                currentProgressBar = null;
            }
        }
    }
    /**
     * Reads "percent", which defaults to 0, and draws it on the tracked bar. For example, 40 sets
     * the bar to 40 and keeps flag true, while 95 clears flag so a new download can start.
     */
    class SkinDownloadProgressBroadcastReceiver extends BroadcastReceiver  {

        @Override
        public void onReceive(Context context, Intent intent) {

            final int progress = intent.getIntExtra("percent",
                    0);
            if (currentProgressBar!=null) {
                currentProgressBar.setProgress(progress);
            }
            if (progress==95){
                flag = false;
            }else{
                flag = true;
            }
        }
    }
    /**
     * Rebinds all visible rows through the adapter.
     */
    class SkinRefreshBroadcastReceiver extends BroadcastReceiver{
        @Override
        public void onReceive(Context context, Intent intent) {
            adapter.notifyDataSetChanged();
        }
    }
    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Unregisters both receivers registered in onCreateView, so each registration is paired
        // with the view's lifetime.
        getActivity().unregisterReceiver(refreshReceiver);
        getActivity().unregisterReceiver(receiver);
    }
    @Override
    public void onDestroy() {
        super.onDestroy();
        // Stops FontService when the fragment is destroyed, even if a download is still running.
        Intent intent = new Intent(getActivity(),FontService.class);
        getActivity().stopService(intent);
    }
    @Override
    public boolean onBackPressed() {
        return false;
    }
}
