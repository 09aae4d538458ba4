/*
 * Backs a search result list that mixes contacts, public accounts and messages in one ListView.
 * getItemViewType maps each item to one of eight row kinds from its class and its isSplit,
 * moreDetail, isNews and isNormal flags, and getView hands the row to a matching builder that
 * inflates or reuses a view and fills it. The search text in special, set through setString, is
 * used to count matching messages and to color matched text. Public-account rows can change home
 * or subscription state: the click updates the item, calls the server, and the callback posts to
 * handler, which saves the item, updates the button and sends refresh broadcasts.
 */
package com.meltano.msc.mobilechinacreator.ui.adapter;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Handler;
import android.os.Message;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.meltano.msc.mobilechinacreator.R;
import com.meltano.msc.mobilechinacreator.dataengine.CloudEngine;
import com.meltano.msc.mobilechinacreator.dataengine.DE;
import com.meltano.msc.mobilechinacreator.dataengine.ServerCallback;
import com.meltano.msc.mobilechinacreator.dataengine.ServerEngine;
import com.meltano.msc.mobilechinacreator.ui.activity.main.MainActivity;
import com.meltano.msc.mobilechinacreator.ui.activity.search.SearchMessageDetailActivity;
import com.meltano.msc.mobilechinacreator.ui.activity.webview.WebActivity;
import com.meltano.msc.mobilechinacreator.ui.adapter.holder.ContactsHolder;
import com.meltano.msc.mobilechinacreator.ui.base.BaseMSCActivity;
import com.meltano.msc.mobilechinacreator.ui.views.IconsView;
import com.meltano.msc.mobilechinacreator.uitls.DateUtil;
import com.meltano.msc.mobilechinacreator.uitls.StringUtil;
import com.meltano.msc.mobilechinacreator.uitls.ToastManager;
import com.meltano.msc.mobilechinacreator.uitls.bitmap.BitmapUtils;
import com.meltano.msc.mobilechinacreator.uitls.ormLite.Contact;
import com.meltano.msc.mobilechinacreator.uitls.ormLite.MessageDao;
import com.meltano.msc.mobilechinacreator.uitls.ormLite.MessageSession;
import com.meltano.msc.mobilechinacreator.uitls.ormLite.MessageSessionDao;
import com.meltano.msc.mobilechinacreator.uitls.ormLite.PublicAccount;
import com.meltano.msc.mobilechinacreator.uitls.ormLite.PublicAccountDao;
import com.google.gson.internal.StringMap;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.display.RoundedBitmapDisplayer;

import java.io.Serializable;
import java.sql.SQLException;
import java.text.SimpleDateFormat;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class SearchAdapter extends BaseAdapter {

	/**
	 * Items of mixed classes in display order; every adapter method reads this list directly by
	 * position, so getItemId is simply the position.
	 */
	private List<Object> data;
	private BitmapUtils bitmapUtils;
	private Context context;
	/**
	 * Set through setString before rows are drawn, since message rows count matches of it and news
	 * rows test and color text with it.
	 */
	public String special;
	/**
	 * Placeholders, memory and disk caching, and RGB_565 decoding, which takes two bytes a pixel
	 * rather than the four of ARGB_8888; RoundedBitmapDisplayer(30) rounds corners with a 30-pixel
	 * radius.
	 */
	private DisplayImageOptions options = new DisplayImageOptions.Builder()
			.showImageOnLoading(R.drawable.empty_photo)
			// 设置图片加载/解码过程中的图片资源
			.showImageForEmptyUri(R.drawable.empty_photo)
			// 设置图片Uri为空或是错误的时候显示的图片
			.imageScaleType(ImageScaleType.IN_SAMPLE_INT)
			.showImageOnFail(R.drawable.empty_photo_load_err)
			// 设置图片加载/解码过程中错误时候显示的图片
			.cacheInMemory(true)
			// 设置下载的图片是否缓存在内存中
			.cacheOnDisk(true)
			// 设置下载的图片是否缓存在SD卡中
			.bitmapConfig(Bitmap.Config.RGB_565).considerExifParams(true)
			// 是否考虑JPEG图像EXIF参数（旋转，翻转）
			.displayer(new RoundedBitmapDisplayer(30))// 是否设置为圆角，弧度为多少
			.build();

	public SearchAdapter(Context context, List<Object> data,
			BitmapUtils bitmapUtils) {
		this.context = context;
		this.data = data;
		this.bitmapUtils = bitmapUtils;
	}

	public void setString(String str) {
		this.special = str;
	}

	/**
	 * Codes the server callbacks put on handler messages; handleMessage switches on them, so each
	 * must stay distinct.
	 */
	private static final int SYNC_HOME_APP_SUC = 1001;
	private static final int SYNC_HOME_APP_FAILED = 1002;
	private static final int SYNC_APP_SUBSCRIBE_STATUS_SUC = 1003;
	private static final int SYNC_APP_SUBSCRIBE_STATUS_FAILED = 1004;

	@Override
	public int getCount() {
		return data.size();
	}

	@Override
	public Object getItem(int position) {
		return data.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	/**
	 * Codes: 0 divider, 1 organization contact, 2 other contact, 3 public account, 4 news message,
	 * 5 "more" row, 6 search-prompt message, 7 message-session match. Flags are checked in a fixed
	 * order, so isSplit wins over every other flag, and for a Message isNews wins over isNormal,
	 * which wins over moreDetail.
	 */
	@Override
	public int getItemViewType(int position) {
		Object obj = data.get(position);
		if (obj instanceof Contact) {
			// 1. 分割线
			// 2. 企业
			// 3. 联系人
			// 4. 更多
			Contact con = (Contact) obj;
			if (con.isSplit) {
				return 0;
			} else if (con.moreDetail) {
				return 5;
			} else {
				// Only a TYPE of exactly "O" counts as an organization; any other value, null
				// included, gives a person row.
				if ("O".equals(con.TYPE))
					return 1;
				else
					return 2;
			}
		} else if (obj instanceof PublicAccount) {
			// 1. 分割线
			// 2. 应用
			// 3. 更多
			PublicAccount con = (PublicAccount) obj;
			if (con.isSplit) {
				return 0;
			} else if (con.moreDetail) {
				return 5;
			} else {
				return 3;
			}
		} else if (obj instanceof com.meltano.msc.mobilechinacreator.uitls.ormLite.Message) {
			com.meltano.msc.mobilechinacreator.uitls.ormLite.Message con = (com.meltano.msc.mobilechinacreator.uitls.ormLite.Message) obj;
			// 1. 分割线
			// 2. 搜一搜
			// 3. 普通消息
			// 4. 更多
			// 5. 新闻
			if (con.isSplit) {
				return 0;
			} else if (con.isNews) {
				return 6;
			} else if (con.isNormal) {
				return 7;
			} else if (con.moreDetail) {
				return 5;
			} else {
				return 4;
			}
		}
		// Any other class falls to BaseAdapter's default of 0, so it is drawn as a disabled
		// divider.
		return super.getItemViewType(position);
	}

	@Override
	public boolean isEnabled(int position) {
		// Dividers return false so the list neither highlights nor clicks them.
		int viewType = getItemViewType(position);
		if (viewType == 0) {
			return false;
		} else {
			return true;
		}
	}

	@Override
	public int getViewTypeCount() {
		// Must exceed the largest code getItemViewType returns, 7, because ListView keeps recycled
		// views per type index.
		return 8;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View temp = convertView;
		Object obj = data.get(position);
		// ListView only hands back a convertView recycled from the same type, which is why each
		// builder can cast the reused tag to its own holder class.
		int type = getItemViewType(position);
		if (type == 0) {
			temp = getSplitView(temp, obj);
		} else if (type == 1) {
			temp = getOrgView(temp, (Contact) obj);
		} else if (type == 2) {
			temp = getUserView(temp, (Contact) obj);
		} else if (type == 3) {
			temp = getPublicAccountView(temp, (PublicAccount) obj);
		} else if (type == 5) {
			temp = getMoreView(temp, obj);
		} else if (type == 4) {
			temp = getNewsView(temp, (com.meltano.msc.mobilechinacreator.uitls.ormLite.Message) obj);
		} else if (type == 6) {
			temp = getNewSplit(temp, (com.meltano.msc.mobilechinacreator.uitls.ormLite.Message) obj);
		} else if (type == 7) {
			temp = getMessageView(temp, (com.meltano.msc.mobilechinacreator.uitls.ormLite.Message) obj);
		} else {
			temp = null;
		}
		return temp;
	}

	// 消息内容显示
	private View getMessageView(View temp, final com.meltano.msc.mobilechinacreator.uitls.ormLite.Message message) {
		// Row for one message session that has matches: the session is looked up by the message's
		// session id, and every message in that session containing special is fetched so the row
		// shows their count; 3 hits read "3条相关记录".
		View v = null;
		ViewHolder holder = null;
		if (temp == null) {
			holder = new ViewHolder();
			v = View.inflate(context, R.layout.item_search_msgtab_listview,
					null);
			holder.ivHeadImg = (ImageView) v.findViewById(R.id.homeImg);
			holder.tvName = (TextView) v.findViewById(R.id.msgtab_title_view);
			holder.app_info = (TextView) v
					.findViewById(R.id.msgtab_content_view);
			v.setTag(holder);
		} else {
			v = temp;
			holder = (ViewHolder) v.getTag();
		}
		// On SQLException the view is returned without new text or click listener, so a recycled
		// row keeps what it showed before.
		try {
			final  MessageSession session2 = MessageSessionDao
					.queryMsgSessionById(message.mesSesion_sess_id);
			final List list = MessageDao.queryMessageByStringAndSession(
					special, message.mesSesion_sess_id);
			// A session of type "cmd" gets a fixed icon, with a separate one when the sender is
			// "outerSystem"; other sessions load their sessionPic.
			if ("cmd".equals(session2.sessionType)) {
				if (message.senderId != null
						&& message.senderId.equals("outerSystem")) {
					holder.ivHeadImg.setImageResource(R.drawable.outersystemicon);
				} else {
					holder.ivHeadImg.setImageResource(R.drawable.new_system_message);
				}
			} else {
				bitmapUtils.loadImage(context, StringUtil
								.Object2String(session2.sessionPic),
						holder.ivHeadImg);
			}
			
			holder.tvName.setText(session2.title);
			holder.app_info.setText(list.size() + "条相关记录");
			
			// The listener captures this row's list, so the detail screen receives the same
			// matches the count was taken from, along with the search text.
			v.setOnClickListener(new android.view.View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					Intent intent = new Intent(context,
							SearchMessageDetailActivity.class);
					intent.putExtra("data", (Serializable)list);
					intent.putExtra("str", special);
					// A null session title falls back to a fixed system-message title.
					intent.putExtra("title",
							session2.title == null ? "中南e行系统消息"
									: session2.title);
					context.startActivity(intent);
				}
			});
		} catch (SQLException e) {
			e.printStackTrace();
		}
	
		return v;
	}

	// 新闻内容显示
	private View getNewsView(View temp, final com.meltano.msc.mobilechinacreator.uitls.ormLite.Message message) {
		// Turns the update time into the "yyyy-MM-dd HH:mm:ss" string that
		// DateUtil.getChinaDateStringByDateString is given for the date under the text.
		SimpleDateFormat simpleFormatter = new SimpleDateFormat(
				"yyyy-MM-dd HH:mm:ss");
		MessageSession session = null;
		// If the lookup fails session stays null and session2 carries that null on.
		try {
			session = MessageSessionDao.queryMsgSessionById(message.mesSesion_sess_id);
		} catch (SQLException e) {
			e.printStackTrace();
		}
		final MessageSession session2=session;
		View v = null;
		ViewHolder holder = null;
		if (temp == null) {
			v = View.inflate(context, R.layout.layout_search_news, null);
			holder = new ViewHolder();
			holder.ivHeadImg = (ImageView) v.findViewById(R.id.homeNewsImg);
			holder.tvName = (TextView) v.findViewById(R.id.homeNewsTitle);
			holder.app_info = (TextView) v.findViewById(R.id.homeNewsDetail);
			holder.ivOfficial = (ImageView) v.findViewById(R.id.homeUrlImg);
			v.setTag(holder);
		} else {
			v = temp;
			holder = (ViewHolder) v.getTag();
		}
		// Two layouts share one row: a "news" message shows its first article with a large picture
		// in ivHeadImg, any other message shows its "url" map with the session picture in
		// ivOfficial; the unused image is hidden because rows are recycled.
		if (message.mediaType.equals("news")) {
			holder.ivHeadImg.setVisibility(View.VISIBLE);
			holder.ivOfficial.setVisibility(View.GONE);
			// Only element 0 of Articles is read, so a multi-article message is shown by its first
			// article.
			StringMap list = (StringMap) message.getValue("news");
			StringMap artices_obj = (StringMap) (((List) list.get("Articles")))
					.get(0);
			// PicUrl holds the article's Title and Title its Description; the first goes into the
			// title line, the second into the detail line with session title and date.
			String PicUrl = StringUtil.Object2String(artices_obj.get("Title"));
			String Title = StringUtil.Object2String(artices_obj
					.get("Description"));
			// Text containing special is colored by setColor; otherwise it is set plain, with the
			// same session-and-date suffix that setColor adds when given a session and message.
			if (PicUrl.contains(special)) {
				setColor(PicUrl, holder.tvName, null, null, simpleFormatter);
			} else {
				holder.tvName.setText(PicUrl);
			}
			if (Title.contains(special)) {
				setColor(Title, holder.app_info, session2, message, simpleFormatter);
			} else {
				holder.app_info.setText(Title + "\n" + session2.title
						+ "   "
						+ DateUtil
								.getChinaDateStringByDateString(simpleFormatter
										.format(message.getUpdateTime())));
			}

			String url = StringUtil.Object2String(artices_obj.get("PicUrl"));
			// Relative paths are prefixed with the file host, so "/img/a.jpg" becomes
			// getfileHostURL() + "/img/a.jpg", while anything starting with "http", https
			// included, is kept as is.
			if (!url.startsWith("http")) {
				url = CloudEngine.getfileHostURL() + url;

			}
			holder.ivHeadImg.setScaleType(ImageView.ScaleType.CENTER_CROP);
			bitmapUtils.loadImage(context, StringUtil.Object2String(url),
					holder.ivHeadImg);

			// The article link is left in the urls field and copied into rowUrl below.
			urls = StringUtil.Object2String(artices_obj.get("Url"));

		} else {
			holder.ivHeadImg.setVisibility(View.GONE);
			holder.ivOfficial.setVisibility(View.VISIBLE);
			// Without a "url" value the texts and urls are left untouched.
			if (message.getValue("url") != null) {
				Map obj = (Map) message.getValue("url");
				String name = StringUtil.Object2String(((Map) (obj))
						.get("title"));
				String content = StringUtil.Object2String(((Map) (obj))
						.get("author"));
				if (name.contains(special)) {
					setColor(name, holder.tvName, null, null, simpleFormatter);
				} else {
					holder.tvName.setText(name);
				}
				if (content.contains(special)) {
					setColor(content, holder.app_info, session2, message, simpleFormatter);
				} else {
					holder.app_info.setText(content + "\n" + session2.title
							+ "   "
							+ DateUtil
									.getChinaDateStringByDateString(simpleFormatter
											.format(message.getUpdateTime())));
				}
				bitmapUtils.loadImage(context, session2.sessionPic,
						holder.ivOfficial);
				String url = StringUtil.Object2String(((Map) (obj)).get("url"));
				if (!url.startsWith("http")) {
					url = CloudEngine.getfileHostURL() + url;

				}
				urls = url;

			}
		}

		// Copies the shared urls field into a final local so this row's listener keeps the link as
		// of this call, not later writes by other rows.
		final String rowUrl = urls;
		// Opens the link in WebActivity, passing senderId both as publicId and senderId, plus the
		// message ID.
		v.setOnClickListener(new android.view.View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent msgIntent = new Intent(context,
						WebActivity.class);
				msgIntent.putExtra("url", rowUrl);
				msgIntent.putExtra("publicId", message.senderId); // 公众号ID
				msgIntent.putExtra("senderId", message.senderId);
				msgIntent.putExtra("messageID", message.ID);
				context.startActivity(msgIntent);
			}
		});

		return v;
	}

	// 搜一搜
	private View getNewSplit(View temp, com.meltano.msc.mobilechinacreator.uitls.ormLite.Message message) {
		// Search-prompt row offering a further search for message.text; it reuses the message-list
		// layout without a holder and looks its views up on every call.
		View v = null;
		if (temp == null) {
			v = View.inflate(context, R.layout.item_search_msgtab_listview,
					null);
		} else {
			v = temp;
		}
		ImageView iv = (ImageView) v.findViewById(R.id.homeImg);
		TextView title = (TextView) v.findViewById(R.id.msgtab_title_view);
		TextView content = (TextView) v.findViewById(R.id.msgtab_content_view);
		iv.setBackgroundResource(R.drawable.message_search);
		SpannableString sp = new SpannableString("搜一搜 " + message.text);
		// The span starts at index 3, just after the three-character prefix, so the space and
		// query are blue; text "abc" gives a 7-character string colored over [3, 7).
		sp.setSpan(
				new ForegroundColorSpan(context.getResources().getColor(
						R.color.common_title_blue)), 3, sp.length(),
				Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		title.setText(sp);
		content.setText("公众号聊天、文章等");
		return v;
	}

	/**
	 * Group header row; the title is NAME of whichever of the three classes the item is, and is
	 * left unchanged for any other class.
	 */
	@SuppressLint("InflateParams")
	@SuppressWarnings("deprecation")
	private View getSplitView(View temp, Object obj) {
		View v = null;
		if (temp == null) {
			v = View.inflate(context, R.layout.layout_group_title, null);
		} else {
			v = temp;
		}
		TextView title = (TextView) v.findViewById(R.id.treetext);
		if (obj instanceof Contact) {
			title.setText(((Contact) obj).NAME);
		}
		if (obj instanceof PublicAccount) {
			title.setText(((PublicAccount) obj).NAME);
		}
		if (obj instanceof com.meltano.msc.mobilechinacreator.uitls.ormLite.Message) {
			title.setText(((com.meltano.msc.mobilechinacreator.uitls.ormLite.Message) obj).NAME);
		}
		return v;
	}

	/**
	 * Organization row: a non-empty headImages is drawn by IconsView in place of the single head
	 * image, otherwise HEAD_IMG is loaded; both visibilities are set each time because a recycled
	 * row may have shown the other form.
	 */
	@SuppressLint("InflateParams")
	@SuppressWarnings("deprecation")
	private View getOrgView(View temp, Contact obj) {
		View v = null;
		ViewHolder holder = null;
		if (temp == null) {
			v = View.inflate(context, R.layout.item_add_member_search_group,
					null);
			holder = new ViewHolder();
			holder.ivHeadImg = (ImageView) v.findViewById(R.id.iv_head_img);
			holder.tvName = (TextView) v.findViewById(R.id.tv_group_name);
			holder.iconsView = (IconsView) v.findViewById(R.id.view_icons);
			v.setTag(holder);
		} else {
			v = temp;
			holder = (ViewHolder) v.getTag();
		}

		Contact org = obj;
		holder.tvName.setText(org.NAME);
		if (org.headImages != null && org.headImages.length() > 0) {
			holder.ivHeadImg.setVisibility(View.GONE);
			holder.iconsView.setVisibility(View.VISIBLE);
			holder.iconsView.setImageIcons(org.headImages);
		} else {
			holder.ivHeadImg.setVisibility(View.VISIBLE);
			bitmapUtils.loadImage(context, org.HEAD_IMG, holder.ivHeadImg);
			holder.iconsView.setVisibility(View.GONE);
		}
		return v;
	}

	// 显示通讯录
	@SuppressLint("InflateParams")
	private View getUserView(View temp, Contact obj) {
		// Person row bound through ContactsHolder; a holder is built only when the view has no
		// tag, and the tag is set after binding so the next reuse finds it.
		View v = null;
		ContactsHolder holder = null;
		if (temp == null) {
			v = View.inflate(context, R.layout.item_fragment_contact_list, null);
		} else {
			v = temp;
		}
		Object tagObj = v.getTag();
		if (tagObj == null) {
			holder = new ContactsHolder(v, bitmapUtils, context, 0);
		} else {
			holder = (ContactsHolder) tagObj;
		}

		Contact contact = obj;
		holder.setValue(contact);
		v.setTag(holder);
		return v;
	}

	/**
	 * Public-account row whose controls depend on state: subscribeStatus "1" shows the home
	 * toggle, anything else shows the add button.
	 */
	@SuppressLint("InflateParams")
	private View getPublicAccountView(View temp, final PublicAccount obj) {
		View v = null;
		ViewHolder holder = null;
		if (temp == null) {
			v = View.inflate(context, R.layout.ltem_list_noapp, null);
			holder = new ViewHolder();
			holder.ivHeadImg = (ImageView) v.findViewById(R.id.app_pic);
			holder.tvName = (TextView) v.findViewById(R.id.app_text);
			holder.app_info = (TextView) v.findViewById(R.id.app_info_text);
			holder.app_debug = (TextView) v.findViewById(R.id.app_debug_mode);
			holder.ivOfficial = (ImageView) v.findViewById(R.id.iv_officail);
			holder.addition_app = (Button) v.findViewById(R.id.addition_app);
			holder.app_ishome = (Button) v.findViewById(R.id.ishome_app);
			holder.lin_addition_app = (View) v
					.findViewById(R.id.lin_addition_app);
			holder.lin_ishome_app = (View) v.findViewById(R.id.lin_ishome_app);
			v.setTag(holder);
		} else {
			v = temp;
			holder = (ViewHolder) v.getTag();
		}

		// Looked up again as finals so the click listeners below can capture them.
		final Button publicStatu = (Button) v.findViewById(R.id.addition_app);
		final Button btnHome = (Button) v.findViewById(R.id.ishome_app);
		final View linAdditionApp = (View) v.findViewById(R.id.lin_addition_app);
		final View linIshomeApp = (View) v.findViewById(R.id.lin_ishome_app);
		View obtainStyledAttributes = v
				.findViewById(R.id.lin_addition_app);
		obtainStyledAttributes.setVisibility(View.GONE);
		// Subscribed: the toggle reads "取消首页" (remove from home) when isHome is "1", else "加入首页"
		// (add to home), with matching background and text color.
		if (obj.getSubscribeStatus().equals("1")) {
			holder.app_ishome.setText("1".equals(obj.getIsHome()) ? "取消首页"
					: "加入首页");
			if ("1".equals(obj.getIsHome())) {
				holder.app_ishome
						.setBackgroundResource(R.drawable.select_ishome_cancel);
				holder.app_ishome.setTextColor(Color.WHITE);
			} else {
				holder.app_ishome
						.setBackgroundResource(R.drawable.select_ishome_btn);
				holder.app_ishome.setTextColor(context.getResources().getColor(
						R.color.common_title_blue));
			}
			holder.app_ishome.setVisibility(View.VISIBLE);
			holder.addition_app.setVisibility(View.GONE);
			holder.lin_addition_app.setVisibility(View.GONE);
			holder.lin_ishome_app.setVisibility(View.VISIBLE);
		} else {
			holder.addition_app
					.setText(("1".equals(obj.getSubscribeStatus()) ? "已  添  加"
							: "添       加"));
			if ("1".equals(obj.getSubscribeStatus())) {
				holder.addition_app.setTextColor(Color.WHITE);
				holder.addition_app
						.setBackgroundResource(R.drawable.select_issubscribestatus_btn);
			} else {
				holder.addition_app
						.setBackgroundResource(R.drawable.select_ishome_btn);
				holder.addition_app.setTextColor(context.getResources().getColor(
						R.color.common_title_blue));
			}
			holder.addition_app.setVisibility(View.VISIBLE);
			holder.app_ishome.setVisibility(View.GONE);
			holder.lin_addition_app.setVisibility(View.VISIBLE);
			holder.lin_ishome_app.setVisibility(View.GONE);
		}

		// The item is changed before the server call, and updateAppHomeStatus reverts isHome if
		// the call fails. Removing sets sort 0; adding takes one past the highest stored sort, so
		// a max of 4 gives 5 and places the app last.
		linIshomeApp.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if ("1".equals(obj.isHome)) {
					obj.setIsHome("0");
					obj.setUserSort(0);
					SearchAdapter.this.updateAppHomeStatus(obj, btnHome,
							"0", 0);
				} else {
					int userSort = PublicAccountDao.getMaxSort() + 1;
					obj.setIsHome("1");
					obj.setUserSort(userSort);
					SearchAdapter.this.updateAppHomeStatus(obj, btnHome,
							"1", userSort);
				}
			}
		});

		// A subscribed item ignores the click; otherwise the status is set to "1" first, so
		// SubscribeApp sends "1", and the callback resets it to "0" on failure.
		linAdditionApp.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (("1".equals(obj.getSubscribeStatus()))) {
					return;
				}
				obj.setSubscribeStatus("1");
				SubscribeApp(obj, publicStatu, "subscribe");
			}
		});
		bitmapUtils.loadImage(context,
				StringUtil.Object2String(obj.headImg), holder.ivHeadImg);
		holder.tvName.setText(obj.appName);
		holder.app_info.setText(obj.funcDesc);
		// debugMode and isOfficial values of "1" show the debug label and the official badge.
		holder.app_debug.setVisibility("1"
				.equals(obj.getValue("debugMode")) ? View.VISIBLE
				: View.GONE);
		holder.ivOfficial.setVisibility("1"
				.equals(obj.getValue("isOfficial")) ? View.VISIBLE
				: View.GONE);
		return v;
	}

	// 更多
	private View getMoreView(View temp, Object obj) {
		// "More" row whose label is the item's NAME; only tvName of the holder is used for this
		// layout.
		View v = null;
		ViewHolder holder = null;
		if (temp == null) {
			v = View.inflate(context, R.layout.item_more_detail, null);
			holder = new ViewHolder();
			holder.tvName = (TextView) v.findViewById(R.id.more_name);
			v.setTag(holder);
		} else {
			v = temp;
			holder = (ViewHolder) v.getTag();
		}
		if (obj instanceof Contact) {
			holder.tvName.setText(((Contact) obj).NAME);
		} else if (obj instanceof PublicAccount) {
			holder.tvName.setText(((PublicAccount) obj).NAME);
		} else if (obj instanceof com.meltano.msc.mobilechinacreator.uitls.ormLite.Message) {
			holder.tvName.setText(((com.meltano.msc.mobilechinacreator.uitls.ormLite.Message) obj).NAME);
		}

		return v;
	}

	/**
	 * One holder class for several layouts; each builder fills only the fields its layout has and
	 * leaves the rest null, so a holder must only be read by the builder of the row type that made
	 * it.
	 */
	private class ViewHolder {
		public ImageView ivHeadImg;
		public IconsView iconsView;
		public TextView tvName;
		public TextView app_info;
		public Button addition_app;
		public Button app_ishome;
		public View lin_addition_app;
		public View lin_ishome_app;
		public TextView app_debug;
		public ImageView ivOfficial;
	}

	// 设置个人首页应用开关
	private void updateAppHomeStatus(final PublicAccount obj,
			final Button swStatus, final String isHome, final int order) {
		// Sends the new isHome and sort for one app to updateSingleAppHomeStatus. The cast
		// requires the context to be a BaseMSCActivity; the progress shown here is closed first
		// thing in the callback whatever the result.
		Map<String, Object> maps = new HashMap<String, Object>();
		maps.put("user_id", DE.getUserId());
		maps.put("appId", obj.getAppId());
		maps.put("isHome", isHome);
		maps.put("sort", order);
		((BaseMSCActivity) context).showProgress();
		ServerEngine.serverCall("updateSingleAppHomeStatus", maps,
				new ServerCallback() {
					@Override
					public boolean serverCallback(String action,
							Map<String, Object> response, boolean result,
							int errCode, String message,
							Map<String, Object> userInfo) {
						((BaseMSCActivity) context).closeProgress();
						// On success the app and its button go to handler in a map, which saves
						// the app and redraws the button.
						if (result) {
							Message msg = new Message();
							msg.what = SYNC_HOME_APP_SUC;
							Map<String, Object> map = new HashMap<String, Object>();
							map.put("app", obj);
							map.put("button", swStatus);
							msg.obj = map;
							handler.sendMessage(msg);
						} else {
							Message msg = new Message();
							// The text is picked before reverting: isHome "1" means adding was
							// tried, so the add-failure text is shown; then isHome is flipped back
							// to its value before the click.
							msg.obj = "1".equals(obj.getIsHome()) ? "加入首页失败"
									: "取消首页失败";
							obj.setIsHome((("1".equals(obj.getIsHome())) ? "0"
									: "1"));
							msg.what = SYNC_HOME_APP_FAILED;
							handler.sendMessage(msg);
						}
						return true;
					}
				}, false);
	}

	// 订阅应用
	private void SubscribeApp(final PublicAccount obj,
			final Button swStatus, String status) {
		// Calls the server action named by status, which the only caller passes as "subscribe".
		// The status sent is the item's current value, which the caller has just set to "1".
		Map<String, Object> maps = new HashMap<String, Object>();
		String publicId = obj.appId;
		maps.put("userId", DE.getUserId());
		maps.put("publicId", publicId);
		maps.put("status", obj.getSubscribeStatus());
		((BaseMSCActivity) context).showProgress();
		ServerEngine.serverCall(status, maps, new ServerCallback() {
			@Override
			public boolean serverCallback(String action,
					Map<String, Object> response, boolean result, int errCode,
					String message, Map<String, Object> userInfo) {
				((BaseMSCActivity) context).closeProgress();
				// On success MainActivity is started, then handler saves the app and sends the
				// refresh broadcasts.
				if (result) {
					Intent intent = new Intent();
					intent.setClass(context, MainActivity.class);
					intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					context.startActivity(intent);
					Map<String, Object> map = new HashMap<String, Object>();
					map.put("app", obj);
					map.put("button", swStatus);
					Message msg = new Message();
					msg.what = SYNC_APP_SUBSCRIBE_STATUS_SUC;
					msg.obj = map;
					handler.sendMessage(msg);
				} else {
					obj.setSubscribeStatus("0");
					handler.sendEmptyMessage(SYNC_APP_SUBSCRIBE_STATUS_FAILED);
				}
				return true;
			}
		}, false);
	}

	/**
	 * Built with the Callback-only constructor, which binds to the Looper of the thread
	 * constructing the adapter, so server results are handled on that thread, where the views
	 * live. The field initializer runs during construction, so that thread needs a Looper.
	 */
	@SuppressWarnings("unchecked")
	private Handler handler = new Handler(new Handler.Callback() {
		@Override
		public boolean handleMessage(Message msg) {
			switch (msg.what) {
			case SYNC_HOME_APP_SUC:
				// Saves the new home state to the local database, then mirrors it on the button
				// and broadcasts HOME_APP_REFRESH_BROADCAST; a failed save is only printed and the
				// button still changes.
				Map<String, Object> userInfo = (Map<String, Object>) msg.obj;
				PublicAccount app = (PublicAccount) userInfo.get("app");
				Button button = (Button) userInfo.get("button");
				try {
					PublicAccountDao.updatePublicAccount(app);
				} catch (SQLException e) {
					e.printStackTrace();
				}
				if ("1".equals(app.getIsHome())) {
					button.setText("取消首页");
					button.setBackgroundResource(R.drawable.select_ishome_cancel);
					button.setTextColor(Color.WHITE);
				} else {
					button.setText("加入首页");
					button.setBackgroundResource(R.drawable.select_ishome_btn);
					button.setTextColor(context.getResources().getColor(
							R.color.common_title_blue));
				}
				context.sendBroadcast(new Intent(
						"HOME_APP_REFRESH_BROADCAST"));
				break;
			case SYNC_HOME_APP_FAILED:
				ToastManager.getInstance(context).showToast(msg.obj);
				break;
			case SYNC_APP_SUBSCRIBE_STATUS_SUC:
				// Subscription success saves the app and sends both the app and the home refresh
				// broadcasts.
				ToastManager.getInstance(context).showToast("应用添加成功");
				Map<String, Object> userInfo1 = (Map<String, Object>) msg.obj;
				PublicAccount app1 = (PublicAccount) userInfo1.get("app");
				Button button1 = (Button) userInfo1.get("button");
				try {
					PublicAccountDao.updatePublicAccount(app1);
				} catch (SQLException e) {
					e.printStackTrace();
				}
				context.sendBroadcast(new Intent(
						"APP_REFRESH_BROADCAST"));
				context.sendBroadcast(new Intent(
						"HOME_APP_REFRESH_BROADCAST"));
				break;
			case SYNC_APP_SUBSCRIBE_STATUS_FAILED:
				ToastManager.getInstance(context).showToast("应用添加失败");
				break;
			}
			return true;
		}
	});

	/**
	 * Link of the row last built by getNewsView; starts empty.
	 */
	public String urls = "";

	/**
	 * Colors one character of name: the first match of special, or index 0 when there is none;
	 * name "hello" and special "ll" give index 2 and a span [2, 3) over the first "l". With both
	 * session and message it appends a line of session title, three spaces and date; with either
	 * null it sets the name alone.
	 */
	public void setColor(String name, TextView textView, MessageSession session,
			com.meltano.msc.mobilechinacreator.uitls.ormLite.Message message, SimpleDateFormat sim) {
		SpannableString sp = new SpannableString(name);
		sp.setSpan(
				new ForegroundColorSpan(context.getResources().getColor(
						R.color.common_title_blue)), name.indexOf(special) == -1 ? 0
						: name.indexOf(special),
				(name.indexOf(special) == -1 ? 0 : name.indexOf(special)) + 1,
				Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		if (message == null || session == null) {
			textView.setText(sp);
		} else {
			textView.setText(TextUtils.concat(sp, "\n" + session.title + "   "
					+ DateUtil.getChinaDateStringByDateString(sim.format(message.getUpdateTime()))));
		}

	}
}
