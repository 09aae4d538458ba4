/*
 * Lists skin themes three to a row and lets the user download or apply one. onCreate registers two
 * receivers, and initView asks the server for themes. They are appended after a built-in default
 * entry, and the handler attaches MyAdapter once the query succeeds. Tapping a theme whose
 * skin.inf is not on disk starts SkinService with its URL, and download-progress broadcasts drive
 * the tapped cell's bar. Tapping a downloaded theme copies its skin.inf properties into SKIN,
 * recreates the activity and broadcasts SKIN_CHANGED_BROADCAST. The fields flag and
 * currentProgressBar are shared between the click handlers and the progress receiver, so only one
 * download runs at a time.
 */
package com.meltano.msc.mobilechinacreator.ui.fragment;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.meltano.msc.mobilechinacreator.R;
import com.meltano.msc.mobilechinacreator.dataengine.CloudEngine;
import com.meltano.msc.mobilechinacreator.dataengine.SKIN;
import com.meltano.msc.mobilechinacreator.dataengine.ServerCallback;
import com.meltano.msc.mobilechinacreator.dataengine.ServerEngine;
import com.meltano.msc.mobilechinacreator.service.SkinService;
import com.meltano.msc.mobilechinacreator.ui.base.BaseMSCActivity;
import com.meltano.msc.mobilechinacreator.ui.base.BaseMSCFragment;
import com.meltano.msc.mobilechinacreator.ui.extend.RoundProgressBarWidthNumber;
import com.meltano.msc.mobilechinacreator.uitls.ToastManager;

import java.io.File;
import java.io.FileInputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

public class SkinSettingFragment extends BaseMSCFragment {
	private ListView photolist;
	/**
	 * Message codes the server callback posts to handle, so the result is acted on through the
	 * handler rather than inside the callback itself.
	 */
	public static final int QUERY_OK = 1000;
	public static final int QUERY_FAIL = 1001;
	private MyAdapter adapter;
	/**
	 * Flat list of theme maps. Index 0 is always the default entry, which has only themeId
	 * "100000" and no sampleImg, and server themes follow it in server order.
	 */
	private List<Map<String, Object>> list;
	private SkinRefreshBroadcastReceiver skinrefreshReceiver;
	/**
	 * True while a download is treated as running, which blocks another download tap. The click
	 * handler sets it, and the progress receiver rewrites it on every broadcast.
	 */
	private boolean flag;
	/**
	 * Reassigned on every getView call, so these refer to the checkmarks of the row bound most
	 * recently.
	 */
	private ImageView iv_selected1;
	private ImageView iv_selected2;
	private ImageView iv_selected3;
	private SkinDownloadProgressBroadcastReceiver receiver;
	/**
	 * Bar of the cell whose download was started last; the progress receiver writes percentages
	 * into it.
	 */
	private RoundProgressBarWidthNumber currentProgressBar = null;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Receivers are registered here and unregistered in onDestroy; the action strings must
		// match the senders exactly as spelled.
		IntentFilter intentFilter = new IntentFilter("CHNAGE_SKIN_STATUS_BROADCASE");
		skinrefreshReceiver = new SkinRefreshBroadcastReceiver();
		getActivity().registerReceiver(skinrefreshReceiver, intentFilter);
		
		IntentFilter downloadFilter = new IntentFilter("SKIN_DOWNLOAD_PROGRESS_BROADCAST");
		receiver = new SkinDownloadProgressBroadcastReceiver();
		getActivity().registerReceiver(receiver, downloadFilter);
		super.onCreate(savedInstanceState);
	}

	@Override
	protected Object onEndTaskAddView(Object obj) {
		if (getView() == null) {
		}
		return null;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// convertView must be assigned before initView, which looks up the list view inside it.
		convertView = inflater.inflate(R.layout.fragment_skin_setting, null);
		initView();
		return convertView;
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Matches the registrations in onCreate. The service is stopped too, so a download does
		// not keep running for a fragment that is gone.
		getActivity().unregisterReceiver(receiver);
		getActivity().unregisterReceiver(skinrefreshReceiver);
		Intent intent = new Intent(getActivity(), SkinService.class);
		getActivity().stopService(intent);
	}

	private void initView() {
		adapter = new MyAdapter();
		// The default entry is added before the query, so it always occupies the first cell of row
		// 0.
		list = new ArrayList<Map<String, Object>>();
		Map<String, Object> defItem = new HashMap<String, Object>();
		defItem.put("themeId", "100000");
		list.add(defItem);
		photolist = (ListView) convertView.findViewById(R.id.photo_list);
		Map<String, Object> param = new HashMap<String, Object>();
		param.put("themeType", "skin");
		ServerEngine.serverCall("queryThemes", param, new ServerCallback() {
			@Override
			public boolean serverCallback(String serviceName, Map<String, Object> serviceResult, boolean isSuccess,
					int resultStatus, String errorReson, Map<String, Object> executeParam) {
				// On failure only the toast is shown and the adapter is never attached, so the
				// list stays empty.
				if (serviceResult != null && isSuccess) {
					Message msg = Message.obtain();
					msg.what = QUERY_OK;
					List<Map<String, Object>> result = (List<Map<String, Object>>) serviceResult.get("themes");
					// The list is filled on the callback's thread, but the adapter only reads it
					// after QUERY_OK is handled.
					list.addAll(result);
					handle.sendMessage(msg);
				} else {
					handle.sendEmptyMessage(QUERY_FAIL);
				}
				return false;
			}
		});
	}

	class MyAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			// Number of rows is the item count divided by three, rounded up. For example, 7 items
			// give 7/3 = 2 plus 1 for the remainder, which is 3 rows.
			return list.size() % 3 == 0 ? (list.size() / 3) : (list.size() / 3) + 1;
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
			if (convertView == null) {
				convertView = View.inflate(getActivity(), R.layout.item_photo_listview, null);
			}
			ImageView skin_img1 = (ImageView) convertView.findViewById(R.id.skin_img1);
			ImageView skin_img2 = (ImageView) convertView.findViewById(R.id.skin_img2);
			ImageView skin_img3 = (ImageView) convertView.findViewById(R.id.skin_img3);
			final TextView skin_tv1 = (TextView) convertView.findViewById(R.id.skin_tv1);
			final TextView skin_tv2 = (TextView) convertView.findViewById(R.id.skin_tv2);
			final TextView skin_tv3 = (TextView) convertView.findViewById(R.id.skin_tv3);
			final TextView defaultSkinTv = (TextView) convertView.findViewById(R.id.default_skin_tv);
			LinearLayout skinLayout1 = (LinearLayout) convertView.findViewById(R.id.skin_layout1);
			LinearLayout skinLayout2 = (LinearLayout) convertView.findViewById(R.id.skin_layout2);
			LinearLayout skinLayout3 = (LinearLayout) convertView.findViewById(R.id.skin_layout3);
			final RoundProgressBarWidthNumber progressBar1 = (RoundProgressBarWidthNumber) convertView.findViewById(R.id.progressBar1);
			final RoundProgressBarWidthNumber progressBar2 = (RoundProgressBarWidthNumber) convertView.findViewById(R.id.progressBar2);
			final RoundProgressBarWidthNumber progressBar3 = (RoundProgressBarWidthNumber) convertView.findViewById(R.id.progressBar3);
			final View progressBarLayout1 = convertView.findViewById(R.id.progressBarLayout1);
			final View progressBarLayout2 = convertView.findViewById(R.id.progressBarLayout2);
			final View progressBarLayout3 = convertView.findViewById(R.id.progressBarLayout3);
			
			// Rows are recycled, so every cell is first hidden and its progress bar removed. A
			// cell becomes visible again only when an item fills it below.
			skin_img1.setVisibility(View.VISIBLE);
			skin_img2.setVisibility(View.VISIBLE);
			skin_img3.setVisibility(View.VISIBLE);
			skinLayout1.setVisibility(View.INVISIBLE);
			skinLayout2.setVisibility(View.INVISIBLE);
			skinLayout3.setVisibility(View.INVISIBLE);
			progressBarLayout1.setVisibility(View.GONE);
			progressBarLayout2.setVisibility(View.GONE);
			progressBarLayout3.setVisibility(View.GONE);
			// The checkmark fields are pointed at this row before initSelectedImage hides them.
			iv_selected1 = (ImageView) convertView.findViewById(R.id.iv_be_selected1);
			iv_selected2 = (ImageView) convertView.findViewById(R.id.iv_be_selected2);
			iv_selected3 = (ImageView) convertView.findViewById(R.id.iv_be_selected3);
			initSelectedImage();

			// Row n covers list indices 3n to 3n+2. With 7 items, row 2 gives 6 to 9, clamped to
			// 7, so only the first cell is filled.
			int startIndex = position * 3;
			int endIndex = (position + 1) * 3;
			if (endIndex > list.size()) {
				endIndex = list.size();
			}
			for (int i = startIndex; i < endIndex; i++) {
				String sampleImg = (String) list.get(i).get("sampleImg");
				String downloadPath = (String) list.get(i).get("downloadPath");
				final String themeId = (String) list.get(i).get("themeId");
				// A theme counts as downloaded when this skin.inf exists under the app's data
				// directory in skin/<themeId>/.
				final File file = new File("/data/data/" + getActivity().getPackageName() + "/skin/" + themeId + "/skin.inf");
				// Server themes go to cell i % 3. The default entry, which has no sampleImg, is
				// drawn in the first cell.
				if (sampleImg != null) {
					switch (i % 3) {
					case 0:						
						setThemeItem(themeId, sampleImg, downloadPath, file, skinLayout1, skin_img1, skin_tv1, progressBarLayout1, progressBar1, iv_selected1);
						break;
					case 1:
						setThemeItem(themeId, sampleImg, downloadPath, file, skinLayout2, skin_img2, skin_tv2, progressBarLayout2, progressBar2, iv_selected2);
						break;
					case 2:
						setThemeItem(themeId, sampleImg, downloadPath, file, skinLayout3, skin_img3, skin_tv3, progressBarLayout3, progressBar3, iv_selected3);
						break;
					}
				} else {
					defaultSkinTv.setText("默认");	
					// With no SKIN_ID stored, the default skin is the active one, so its checkmark
					// is shown.
					if(SKIN.getGlobalVar("SKIN_ID")==null){//未曾设置默认皮肤的存在null值
						iv_selected1.setVisibility(View.VISIBLE);						
					}
					skin_img1.setBackgroundColor(getResources().getColor(R.color.common_title_blue));
					skinLayout1.setVisibility(View.VISIBLE);
					skin_img1.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							// Clearing SKIN returns to the built-in colours; the broadcast and
							// recreate then make screens pick this up.
							SKIN.clearData();
							getActivity().sendBroadcast(new Intent("SKIN_CHANGED_BROADCAST"));
							getActivity().recreate();
							initSelectedImage();
							iv_selected1.setVisibility(View.VISIBLE);
						}
					});
				}
			}
			return convertView;
		}
		
		private void initSelectedImage() {
			iv_selected1.setVisibility(View.GONE);
			iv_selected2.setVisibility(View.GONE);
			iv_selected3.setVisibility(View.GONE);
		}
		
		/**
		 * Fills one cell. It marks the cell if it is the stored theme, loads the sample image, and
		 * sets a download or an apply click handler depending on whether skin.inf exists.
		 */
		private void setThemeItem(final String themeId, String sampleImg, final String downloadPath, final File file, LinearLayout skinLayout,
				ImageView skin_img1, final TextView skin_tv, final View progressBarLayout, final RoundProgressBarWidthNumber progressBar,
				final ImageView iv_selected) {
			skinLayout.setVisibility(View.VISIBLE);
			if(themeId.equals(SKIN.getGlobalVar("SKIN_ID"))){
				iv_selected.setVisibility(View.VISIBLE);
			}
			getImageFetcherInstance(getActivity()).loadImage(getActivity(), sampleImg, skin_img1);
			// Full download URL is the cloud file host followed by the server's relative
			// downloadPath.
			final String completeDownloadPath = CloudEngine.getfileHostURL() + downloadPath;
			if (!file.exists()) {
				skin_tv.setText("下载");
				skin_img1.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// The label doubles as state: once it reads "下载中.." further taps on this
						// cell do nothing.
						if ("下载".equals(skin_tv.getText().toString())) {
							// Guards against a second download while flag is still set from
							// another cell.
							if(flag){
								ToastManager.getInstance(getActivity()).showToast("不要急，当前下载尚未完成。");
								return;
							}
							Intent intent = new Intent(getActivity(), SkinService.class);
							intent.putExtra("url", completeDownloadPath);
							getActivity().startService(intent);
							progressBarLayout.setVisibility(View.VISIBLE);
							// The progress receiver updates this bar from now on, replacing any
							// earlier cell's bar.
							currentProgressBar  = progressBar;
							skin_tv.setText("下载中..");
							// The label and flag are set only after the service is started, and
							// the progress bar is shown immediately.
							flag = true;
						}
					}
				});
			} else {
				skin_tv.setText("应用");
				skin_img1.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// Checkmarks are moved before the file is read, so they change even if
						// loading fails below.
						Properties properties = new Properties();
						initSelectedImage();
						iv_selected.setVisibility(View.VISIBLE);						
						try {
							FileInputStream in = new FileInputStream(file);
							// The inner finally closes the stream even when load throws.
							try {
								properties.load(in);
							} finally {
								in.close();
							}
							// Each key is copied as read. A key absent from skin.inf stores null,
							// because getProperty returns null for it.
							SKIN.setGlobalVar("SKIN_ID", themeId);//保存当前设置的主题id
							SKIN.setGlobalVar("COLOR_COMMON_CONTENT", properties.getProperty("COLOR_COMMON_CONTENT"));
							SKIN.setGlobalVar("COLOR_COMMON_TITLE", properties.getProperty("COLOR_COMMON_TITLE"));
							SKIN.setGlobalVar("COLOR_COMMON_TITLE_BLUE", properties.getProperty("COLOR_COMMON_TITLE_BLUE"));
							SKIN.setGlobalVar("COLOR_COMMON_WHITE", properties.getProperty("COLOR_COMMON_WHITE"));
							SKIN.setGlobalVar("COLOR_MAIN_TAB_NORMAL", properties.getProperty("COLOR_MAIN_TAB_NORMAL"));
							SKIN.setGlobalVar("COLOR_MAIN_TAB_SELECTED", properties.getProperty("COLOR_MAIN_TAB_SELECTED"));
							SKIN.setGlobalVar("WALL_PAPER_NAME", properties.getProperty("WALL_PAPER_NAME"));
							SKIN.setGlobalVar("BLUR_WALL_PAPER_NAME", properties.getProperty("BLUR_WALL_PAPER_NAME"));
							SKIN.setGlobalVar("COLOR_MASK_BG", properties.getProperty("COLOR_MASK_BG"));
							SKIN.setGlobalVar("COLOR_SPLIT", properties.getProperty("COLOR_SPLIT"));
							SKIN.setGlobalVar("CHAT_BACKGROUND", properties.getProperty("CHAT_BACKGROUND"));
							
							((BaseMSCActivity)getActivity()).reCreateActivity();
							getActivity().sendBroadcast(new Intent("SKIN_CHANGED_BROADCAST"));
						} catch (Exception e) {
							e.printStackTrace();
							ToastManager.getInstance(getActivity()).showToast("皮肤应用失败！", Toast.LENGTH_SHORT);
						}
					}
				});
			}
		}
	}
	
	class SkinDownloadProgressBroadcastReceiver extends BroadcastReceiver{

		@Override
		public void onReceive(Context context, Intent intent) {
			// Percent defaults to 0 when the extra is missing.
			int intExtra = intent.getIntExtra("percent", 0);
			if(currentProgressBar!=null)currentProgressBar.setProgress(intExtra);
			// flag becomes false only when the reported percent is exactly 95; every other value
			// sets it to true.
			if(intExtra==95){
				flag=false;
			}else{
				flag=true;
			}
				
		}
		
	}
	
	class SkinRefreshBroadcastReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			// Rebinding every row re-evaluates checkmarks against SKIN_ID and download state
			// against the skin.inf files.
			adapter.notifyDataSetChanged();
		}
	}

	@Override
	protected Object onCreateTaskLoadData(final Object... objParams) {
		return null;
	}

	@Override
	public boolean onBackPressed() {
		return false;
	}
	
	Handler handle = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case QUERY_OK:
				// Attaching the adapter is what first makes rows appear.
				photolist.setAdapter(adapter);
				break;
			case QUERY_FAIL:
				// The fragment may be detached by the time the reply arrives, so the toast is
				// shown only while an activity exists.
				if (getActivity() != null)
					ToastManager.getInstance(getActivity()).showToast("查询失败");
				break;
			default:
				break;
			}
		};

	};
}
