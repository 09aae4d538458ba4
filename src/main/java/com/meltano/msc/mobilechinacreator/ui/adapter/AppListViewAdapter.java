/*
 * Binds PublicAccount items into app list rows and lets the user toggle an app's home-page flag or
 * subscribe to it from its row. getView fills a recycled row through a ViewHolder and shows either
 * the home toggle, for items with isMyItem set, or the add button. It then attaches click
 * listeners that change the model first and call the server through updateAppHomeStatus or
 * SubscribeApp. Each server callback posts a Message to the shared handler, which saves the change
 * through PublicAccountDao, restyles the button, shows toasts and sends refresh broadcasts. On a
 * failed call the changed model field is set back before the handler reports the error.
 */
package com.meltano.msc.mobilechinacreator.ui.adapter;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.meltano.msc.mobilechinacreator.R;
import com.meltano.msc.mobilechinacreator.dataengine.DE;
import com.meltano.msc.mobilechinacreator.dataengine.ServerCallback;
import com.meltano.msc.mobilechinacreator.dataengine.ServerEngine;
import com.meltano.msc.mobilechinacreator.ui.activity.main.MainActivity;
import com.meltano.msc.mobilechinacreator.ui.base.BaseMSCActivity;
import com.meltano.msc.mobilechinacreator.ui.extend.ConfirmDialog;
import com.meltano.msc.mobilechinacreator.uitls.StringUtil;
import com.meltano.msc.mobilechinacreator.uitls.ToastManager;
import com.meltano.msc.mobilechinacreator.uitls.bitmap.BitmapUtils;
import com.meltano.msc.mobilechinacreator.uitls.ormLite.PublicAccount;
import com.meltano.msc.mobilechinacreator.uitls.ormLite.PublicAccountDao;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.display.RoundedBitmapDisplayer;

import java.sql.SQLException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * @Description 应用列表Item适配器
 * */
public class AppListViewAdapter extends BaseAdapter
{
	/**
	 * Backing data for the rows. It may be null, and getCount then reports 0. It is replaced
	 * through setDataList without a refresh, so callers must notify the adapter themselves.
	 */
	private List<PublicAccount> list = null;
	private LayoutInflater mInflater;
	private PublicAccount publicAccount = null;
	private BitmapUtils imageFetcher;
	/**
	 * Kept as BaseMSCActivity rather than a plain Context because the server calls open and close
	 * its progress indicator.
	 */
	private BaseMSCActivity context;
	private ConfirmDialog confirmDialog;
	/**
	 * Message codes for the handler switch: success and failure for the home toggle, then for
	 * subscribing. Each code must stay distinct.
	 */
	private static final int SYNC_HOME_APP_SUC = 1001;
	private static final int SYNC_HOME_APP_FAILED = 1002;
	private static final int SYNC_APP_SUBSCRIBE_STATUS_SUC = 1003;
	private static final int SYNC_APP_SUBSCRIBE_STATUS_FAILED = 1004;
	/**
	 * Image options with placeholders for the loading, empty-URI and failed cases, memory and disk
	 * caching, RGB_565 bitmaps and corners rounded with radius 30.
	 */
	private DisplayImageOptions options = new DisplayImageOptions.Builder()//
	.showImageOnLoading(R.drawable.empty_photo)// 正在加载图片
			.showImageForEmptyUri(R.drawable.empty_photo)// 不存在图片
			.imageScaleType(ImageScaleType.IN_SAMPLE_INT)
			.showImageOnFail(R.drawable.empty_photo_load_err)// 加载失败
			.cacheInMemory(true)// 是否在内存中缓存
			.cacheOnDisk(true)// 是否在硬盘中缓存
			.bitmapConfig(Bitmap.Config.RGB_565)//
			.considerExifParams(true)
			.displayer(new RoundedBitmapDisplayer(30))// 可设置圆角图片
			.build();
	/**
	 * Caches the row's child views so a recycled row skips repeated lookups. It is stored as the
	 * row's tag at the end of getView.
	 */
	public class ViewHolder // 优化listview
	{
		private ImageView app_pic;
		private TextView app_name;
		private TextView app_info;
		private Button addition_app;
		private Button app_ishome;
		private TextView app_debug;
		private View lin_addition_app;
		private View lin_ishome_app;
		private ImageView ivOfficial;

		/**
		 * Looks up every child view of one inflated row once.
		 */
		public ViewHolder(View view)
		{
			app_name = (TextView) view.findViewById(R.id.app_text);
			app_pic = (ImageView) view.findViewById(R.id.app_pic);
			app_info = (TextView) view.findViewById(R.id.app_info_text);
			ivOfficial = (ImageView) view.findViewById(R.id.iv_officail);
			app_debug = (TextView) view.findViewById(R.id.app_debug_mode);
			addition_app = (Button) view.findViewById(R.id.addition_app);
			app_ishome = (Button) view.findViewById(R.id.ishome_app);
			lin_addition_app = view.findViewById(R.id.lin_addition_app);
			lin_ishome_app = view.findViewById(R.id.lin_ishome_app);
		}
	}

	public AppListViewAdapter(List<PublicAccount> list, BaseMSCActivity context, BitmapUtils imageFetcher)
	{
		this.list = list;
		this.mInflater = LayoutInflater.from(context);
		this.imageFetcher = imageFetcher;
		this.context = context;
	}

	public void setDatalist(List<PublicAccount> datalist)
	{
		this.list = datalist;
	}

	public int getCount()
	{
		return list == null ? 0 : list.size();
	}

	public Object getItem(int position)
	{
		return list.get(position);
	}

	public long getItemId(int position)
	{
		return position;
	}

	/**
	 * Binds one row. The listeners are rebuilt on every bind, so a recycled row always acts on the
	 * item now at this position and not on the one it showed before.
	 */
	public View getView(final int position, View view, ViewGroup viewGroup)
	{
		final PublicAccount app = list.get(position);
		// A null view means there is no recycled row, so a new one is inflated. A recycled row
		// already carries its ViewHolder as its tag.
		if(view == null)
		{
			view = mInflater.inflate(R.layout.ltem_list_noapp, null);
		}
		ViewHolder holder;
		Object tag = view.getTag();
		if(tag == null)
			holder = new ViewHolder(view);
		else
			holder = (ViewHolder) tag;
		// The buttons and containers are found directly on the view so the listeners below can
		// capture them and restyle them after the server answers.
		final Button publicStatu = (Button) view.findViewById(R.id.addition_app);
		final Button btnHome = (Button) view.findViewById(R.id.ishome_app);
		View linAdditionApp = view.findViewById(R.id.lin_addition_app);
		View linIshomeApp = view.findViewById(R.id.lin_ishome_app);

		/* 加载缩略图 */
		imageFetcher.loadImage(context, StringUtil.Object2String(list.get(position).headImg), holder.app_pic);

		holder.app_name.setText(list.get(position).appName);
		holder.app_info.setText(list.get(position).funcDesc);

		// 调试模式标识
		holder.app_debug.setVisibility("1".equals(list.get(position).getValue("debugMode")) ? View.VISIBLE : View.GONE);
		// 是否是官方应用标识
		holder.ivOfficial.setVisibility("1".equals(list.get(position).getValue("isOfficial")) ? View.VISIBLE : View.GONE);
		// 我的页面不显示“添加”按钮
		if(app.isMyItem)
		{
			// "1" means the app is on the home page, so the button offers to remove it. Any other
			// value, including null, offers to add it.
			holder.app_ishome.setText("1".equals(list.get(position).getIsHome()) ? "取消首页" : "加入首页");
			if("1".equals(list.get(position).getIsHome()))
			{
				holder.app_ishome.setBackgroundResource(R.drawable.select_ishome_cancel);
				holder.app_ishome.setTextColor(Color.WHITE);
			} else
			{
				holder.app_ishome.setBackgroundResource(R.drawable.select_ishome_btn);
				holder.app_ishome.setTextColor(context.getResources().getColor(R.color.common_title_blue));
			}
			holder.app_ishome.setVisibility(View.VISIBLE);
			holder.addition_app.setVisibility(View.GONE);
			holder.lin_addition_app.setVisibility(View.GONE);
			holder.lin_ishome_app.setVisibility(View.VISIBLE);
		} else
		{
			// A subscribe status of "1" shows the filled "已添加" style. Anything else shows the
			// outlined add button in the title colour.
			holder.addition_app.setText("1".equals(list.get(position).getSubscribeStatus()) ? "已添加" : "添    加");
			if("1".equals(list.get(position).getSubscribeStatus()))
			{
				holder.addition_app.setTextColor(Color.WHITE);
				holder.addition_app.setBackgroundResource(R.drawable.select_issubscribestatus_btn);
			} else
			{
				holder.addition_app.setBackgroundResource(R.drawable.select_ishome_btn);
				holder.addition_app.setTextColor(context.getResources().getColor(R.color.common_title_blue));
			}
			holder.addition_app.setVisibility(View.VISIBLE);
			holder.app_ishome.setVisibility(View.GONE);
			holder.lin_addition_app.setVisibility(View.VISIBLE);
			holder.lin_ishome_app.setVisibility(View.GONE);
		}

		final PublicAccount homeApp = list.get(position);
		// 设置是否为首页应用
		linIshomeApp.setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View v)
			{
				// Updates the model before the server answers. If the call fails, the callback
				// flips isHome back.
				if("1".equals(homeApp.isHome))
				{
					homeApp.setIsHome("0");
					homeApp.setUserSort(0);
					updateAppHomeStatus(homeApp, btnHome, "0", 0);
				} else
				{
					// A new home app gets one more than the largest stored sort value: if the
					// largest is 4, the app is sent with sort 5. Removing an app resets its sort
					// to 0.
					int sort = PublicAccountDao.getMaxSort() + 1;
					homeApp.setIsHome("1");
					homeApp.setUserSort(sort);
					updateAppHomeStatus(homeApp, btnHome, "1", sort);
				}

			}
		});

		// 添加应用
		final PublicAccount scribeApp = list.get(position);
		linAdditionApp.setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View v)
			{
				// An app that is already subscribed ignores the tap, so repeated taps send no
				// further requests.
				if("1".equals(scribeApp.getSubscribeStatus()))
				{
					return;
				} else
				{
					// The status is set to "1" before the call because SubscribeApp sends
					// app.getSubscribeStatus() as the new status.
					scribeApp.setSubscribeStatus("1");
					SubscribeApp(scribeApp, publicStatu, "subscribe");
				}
			}
		});
		// The tag is set after binding, so the first bind of a new row also stores its holder for
		// reuse.
		view.setTag(holder);
		return view;
	}

	/**
	 * 更新一个应用的首页标识为指定的值 并把状态更新到后台
	 * 
	 * @param app
	 *            应用Model
	 * @param button
	 *            首页按钮
	 * @param isHome
	 *            新的首页标识
	 * @param sort
	 *            排序值
	 */
	private void updateAppHomeStatus(final PublicAccount app, final Button button, String isHome, int sort)
	{
		// Sends user_id, appId, isHome and sort to the "updateSingleAppHomeStatus" method. The
		// progress indicator stays open until the callback closes it.
		Map<String, Object> param = new HashMap<String, Object>();
		param.put("user_id", DE.getUserId());
		param.put("appId", app.getAppId());
		param.put("isHome", isHome);
		param.put("sort", sort);
		context.showProgress();
		ServerEngine.serverCall("updateSingleAppHomeStatus", param, new ServerCallback()
		{
			public boolean serverCallback(String method, Map<String, Object> response, boolean isSuc, int resultCode,
					String resultMessage, Map<String, Object> params)
			{
				context.closeProgress();
				if(isSuc)
				{
					// Passes the app and its captured button together in one map, because the
					// handler needs both to save and restyle.
					Message msg = new Message();
					msg.what = SYNC_HOME_APP_SUC;
					Map<String, Object> data = new HashMap<String, Object>();
					data.put("app", app);
					data.put("button", button);
					msg.obj = data;
					handler.sendMessage(msg);
				} else
				{
					Message msg = new Message();
					// The message is chosen from the value set optimistically, before it is
					// reverted. For example, a failed add still holds "1", so it reports "加入首页失败"
					// and then sets isHome back to "0".
					msg.obj = "1".equals(app.getIsHome()) ? "加入首页失败" : "取消首页失败";
					app.setIsHome("1".equals(app.getIsHome()) ? "0" : "1");
					msg.what = SYNC_HOME_APP_FAILED;
					handler.sendMessage(msg);
				}
				return true;
			}
		}, false);
	}

	/**
	 * Built without an explicit Looper, so it runs messages on the thread that created the
	 * adapter. Server callbacks reach the UI and the database only through this handler.
	 */
	private Handler handler = new Handler(new Handler.Callback()
	{
		public boolean handleMessage(Message msg)
		{
			switch(msg.what)
			{
				case SYNC_HOME_APP_SUC:
					Map<String, Object> data = (Map<String, Object>) msg.obj;
					PublicAccount app = (PublicAccount) data.get("app");
					Button button = (Button) data.get("button");
					try
					{
						// A failed database write is only printed. The button is still restyled
						// and the broadcast is still sent.
						PublicAccountDao.updatePublicAccount(app);
					} catch(SQLException e)
					{
						e.printStackTrace();
					}
					if("1".equals(app.getIsHome()))
					{
						button.setText("取消首页");
						button.setBackgroundResource(R.drawable.select_ishome_cancel);
						button.setTextColor(Color.WHITE);
					} else
					{
						button.setText("加入首页");
						button.setBackgroundResource(R.drawable.select_ishome_btn);
						button.setTextColor(context.getResources().getColor(R.color.common_title_blue));
					}
					// Tells other screens that the set of home apps has changed.
					context.sendBroadcast(new Intent("HOME_APP_REFRESH_BROADCAST"));
					break;
				case SYNC_HOME_APP_FAILED:
					ToastManager.getInstance(context).showToast(msg.obj);
					break;
				case SYNC_APP_SUBSCRIBE_STATUS_SUC:
					ToastManager.getInstance(context).showToast("应用添加成功");
					// The button is read from the message but not restyled here. The row shows
					// "已添加" once it is bound again.
					Map<String, Object> data1 = (Map<String, Object>) msg.obj;
					PublicAccount app1 = (PublicAccount) data1.get("app");
					Button button1 = (Button) data1.get("button");
					try
					{
						PublicAccountDao.updatePublicAccount(app1);
					} catch(SQLException e)
					{
						e.printStackTrace();
					}
					// A new subscription changes both the app list and the home page, so both
					// refresh broadcasts are sent.
					context.sendBroadcast(new Intent("APP_REFRESH_BROADCAST"));
					context.sendBroadcast(new Intent("HOME_APP_REFRESH_BROADCAST"));
					break;
				case SYNC_APP_SUBSCRIBE_STATUS_FAILED:
					ToastManager.getInstance(context).showToast("应用添加失败");
					break;
			}
			return true;
		}
	});

	/**
	 * 应用状态改变
	 */
	private void SubscribeApp(final PublicAccount app, final Button button, String str)
	{
		Map<String, Object> param = new HashMap<String, Object>();
		// Sends userId, publicId (the app's appId) and the current subscribe status. The server
		// method name is taken from str, for example "subscribe".
		String publicId = app.appId;
		param.put("userId", DE.getUserId());
		param.put("publicId", publicId);
		param.put("status", app.getSubscribeStatus());
		context.showProgress();
		ServerEngine.serverCall(str, param, new ServerCallback()
		{
			@Override
			public boolean serverCallback(String method, Map<String, Object> response, boolean isSuc, int resultCode,
					String resultMessage, Map<String, Object> params)
			{
				context.closeProgress();
				if(isSuc)
				{
					// On success, MainActivity is started with FLAG_ACTIVITY_NEW_TASK before the
					// success message is posted to the handler.
					Intent intent = new Intent();
					intent.setClass(context, MainActivity.class);
					intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					context.startActivity(intent);
					Map<String, Object> data = new HashMap<String, Object>();
					data.put("app", app);
					data.put("button", button);
					Message msg = new Message();
					msg.what = SYNC_APP_SUBSCRIBE_STATUS_SUC;
					msg.obj = data;
					handler.sendMessage(msg);
				} else
				{
					// Sets the optimistic "1" back to "0" so the row offers the add button again.
					app.setSubscribeStatus("0");
					handler.sendEmptyMessage(SYNC_APP_SUBSCRIBE_STATUS_FAILED);
				}
				return true;
			}
		}, false);

	}

}
