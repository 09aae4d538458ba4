/*
 * Renders a conversation of Message rows in seven layouts, chosen from each message's mediaType,
 * senderId and news payload. getItemViewType maps a message to one of the type constants. getView
 * then inflates that layout once, caches a holder in the view's tag and binds the message. It
 * passes the previous message to the text, outer-URL and notice holders. publicId, msgSession and
 * imageFetcher reach holders only when they are created, and sign rows route their button through
 * the listener set by setOnAddButtonClickListner.
 */
package com.meltano.msc.mobilechinacreator.ui.adapter;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ImageSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.meltano.msc.mobilechinacreator.R;
import com.meltano.msc.mobilechinacreator.constant.Constant;
import com.meltano.msc.mobilechinacreator.dataengine.DE;
import com.meltano.msc.mobilechinacreator.dataengine.ServerCallback;
import com.meltano.msc.mobilechinacreator.dataengine.ServerEngine;
import com.meltano.msc.mobilechinacreator.ui.adapter.holder.BaseHolder;
import com.meltano.msc.mobilechinacreator.ui.adapter.holder.GroupNotificationHolder;
import com.meltano.msc.mobilechinacreator.ui.adapter.holder.MessageViewHolder;
import com.meltano.msc.mobilechinacreator.ui.adapter.holder.MultipleMessageHolder;
import com.meltano.msc.mobilechinacreator.ui.adapter.holder.PublicUrlHolder;
import com.meltano.msc.mobilechinacreator.ui.adapter.holder.SignMessageHolder;
import com.meltano.msc.mobilechinacreator.ui.adapter.holder.SingleMessageHolder;
import com.meltano.msc.mobilechinacreator.ui.adapter.holder.UrlMessageHolder;
import com.meltano.msc.mobilechinacreator.ui.base.BaseMSCActivity;
import com.meltano.msc.mobilechinacreator.uitls.DateUtil;
import com.meltano.msc.mobilechinacreator.uitls.StringUtil;
import com.meltano.msc.mobilechinacreator.uitls.bitmap.BitmapUtils;
import com.meltano.msc.mobilechinacreator.uitls.ormLite.Message;
import com.meltano.msc.mobilechinacreator.uitls.ormLite.MessageDao;
import com.meltano.msc.mobilechinacreator.uitls.ormLite.MessageSession;
import com.google.gson.internal.StringMap;

import java.sql.SQLException;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class MessageViewAdapter extends BaseAdapter {
	/**
	 * View type ids run from 1 to 7, so getViewTypeCount returns 8; ListView requires every type
	 * to be below the count.
	 */
	private static final int MESSAGE_TYPE_TEXT = 1;
	private static final int MESSAGE_SINGLE_PICTURE = 2;
	private static final int MESSAGE_MULITY_PICTURE = 3;
	private static final int MESSAGE_TYPE_URL = 4;
	private static final int MESSAGE_TYPE_SIGN = 5;
	/**
	 * 推送外联地址类型
	 */
	private static final int OUTER_SYSTEM_TYPE_URL = 6;
	/**
	 * 群发送消息类型
	 * */
	private static final int GROUP_SEND_NOTIFICATION = 7;
	private LayoutInflater inflater = null;
	private List<Message> list = null;
	private Context context;
	private BitmapUtils imageFetcher;
	/**
	 * Passed to the news, URL and outer-URL holders only at creation. A recycled holder keeps the
	 * value it was built with, so set this before the list is first drawn.
	 */
	private String publicId;
	/**
	 * Given to text-message holders when they are created, with the same timing rule as publicId.
	 */
	private MessageSession msgSession;
	private BaseMSCActivity con;
	/**
	 * 添加按钮单击事件
	 */
	public interface OnAddButtonClickListner {
		void onAddButtonClick(String insCode, String sign_msg_id);
	}

	/**
	 * Must be set before a sign row's button is tapped, because the click handler calls it without
	 * a null check.
	 */
	private OnAddButtonClickListner onAddButtonClickListner;

	public void setOnAddButtonClickListner(
			OnAddButtonClickListner onAddButtonClickListner) {
		this.onAddButtonClickListner = onAddButtonClickListner;
	}

	public void setMessageSession(MessageSession msgSession) {
		this.msgSession = msgSession;
	}

	public void setPublicId(String publicId) {
		this.publicId = publicId;
	}

	public String getPublicId() {
		return publicId;
	}

	public MessageViewAdapter(Context context, BitmapUtils imageFetcher) {
		this.imageFetcher = imageFetcher;
		this.context = context;
		inflater = LayoutInflater.from(context);
	}

	public MessageViewAdapter(Context context, BitmapUtils imageFetcher,
			BaseMSCActivity con) {
		this.imageFetcher = imageFetcher;
		this.context = context;
		inflater = LayoutInflater.from(context);
		this.con = con;
	}

	public void setDataList(List<Message> messageList) {
		this.list = messageList;
	}

	public List<Message> getList() {
		return list;
	}

	@Override
	public int getCount() {
		return null == list ? 0 : list.size();
	}

	@Override
	public Object getItem(int position) {
		return position;
	}

	/**
	 * A null or empty list yields the current time. Otherwise the result comes from
	 * DateUtil.getNextSecondDate, called with the final list entry's update_time and 1.
	 */
	public Date getLastItemTime() {
		if (list == null || list.size() == 0) {
			return new Date();
		}

		return DateUtil.getNextSecondDate(list.get(list.size() - 1).update_time,
				1);
	}

	@Override
	public int getViewTypeCount() {
		return 8;
	}

	@Override
	public int getItemViewType(int position) {
		Message msg = list.get(position);

		// A news message with a null "news" value is not caught here and falls through to the text
		// type. Otherwise, an Articles list with two or more entries picks the multi-picture
		// layout. One entry, none, or a missing Articles list picks the single-picture layout.
		if ("news".equals(msg.mediaType)) {
			if (msg.getValue("news") != null) {
				List articles = (List) ((StringMap) msg.getValue("news"))
						.get("Articles");
				if (articles != null && articles.size() > 1) {
					return MESSAGE_MULITY_PICTURE;
				}
				return MESSAGE_SINGLE_PICTURE;
			}
		} else if ("url".equals(msg.mediaType)) {
			// URL messages whose senderId is "outerSystem" get their own layout; other URL
			// messages use the plain URL layout.
			if ("outerSystem".equals(msg.senderId)) {
				return OUTER_SYSTEM_TYPE_URL;
			}
			return MESSAGE_TYPE_URL;
		} else if ("sign".equals(msg.mediaType)) {
			return MESSAGE_TYPE_SIGN;
		} else if ("notice".equals(msg.mediaType)) {
			return GROUP_SEND_NOTIFICATION;
		}
		// Any other mediaType, including null, is drawn as text.
		return MESSAGE_TYPE_TEXT;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		Message msg = list.get(position);
		// The previous message, or null for the first row, is passed to the text, outer-URL and
		// notice holders.
		Message lastMsg = null;
		if (position > 0)
			lastMsg = list.get(position - 1);
		int type = getItemViewType(position);
		switch (type) {
		case MESSAGE_TYPE_TEXT:
			MessageViewHolder textHolder = null;
			// ListView recycles rows only within one view type, so a non-null convertView in each
			// case already carries a holder of that case's class, and the tag cast holds.
			if (convertView == null) {
				convertView = inflater.inflate(R.layout.item_p2p_message_list,
						null);
				textHolder = new MessageViewHolder(convertView, context,
						imageFetcher, msgSession);
				convertView.setTag(textHolder);
			} else {
				textHolder = (MessageViewHolder) convertView.getTag();
			}
			textHolder.setValue(lastMsg, msg, msg.isMine(), position);
			break;
		case MESSAGE_SINGLE_PICTURE:
			SingleMessageHolder singleHolder = null;
			if (convertView == null) {
				convertView = inflater.inflate(
						R.layout.item_message_public_news_single, null);
				singleHolder = new SingleMessageHolder(convertView, context,
						imageFetcher, publicId);
				convertView.setTag(singleHolder);
			} else {
				singleHolder = (SingleMessageHolder) convertView.getTag();
			}
			singleHolder.setValue(msg);
			break;
		case MESSAGE_MULITY_PICTURE:
			MultipleMessageHolder mutlipleHolder = null;
			if (convertView == null) {
				convertView = inflater.inflate(
						R.layout.item_message_public_news_multiple, null);
				mutlipleHolder = new MultipleMessageHolder(context,
						(ViewGroup) convertView, imageFetcher, publicId);
				convertView.setTag(mutlipleHolder);
			} else {
				mutlipleHolder = (MultipleMessageHolder) convertView.getTag();
			}
			mutlipleHolder.setValue(msg);
			break;
		case MESSAGE_TYPE_URL:
			UrlMessageHolder urlHolder = null;
			if (convertView == null) {
				convertView = inflater.inflate(R.layout.item_message_public_url,
						null);
				urlHolder = new UrlMessageHolder(convertView, context, publicId);
				convertView.setTag(urlHolder);
			} else {
				urlHolder = (UrlMessageHolder) convertView.getTag();
			}
			urlHolder.setValue(msg);
			break;

		// 签收消息
		case MESSAGE_TYPE_SIGN:
			SignMessageHolder signHolder = null;
			if (convertView == null) {
				convertView = inflater.inflate(R.layout.item_message_sign, null);
				signHolder = new SignMessageHolder((ViewGroup) convertView,
						context);
				convertView.setTag(signHolder);
			} else {
				signHolder = (SignMessageHolder) convertView.getTag();
			}

			// A signState of "1" shows the signed state, with a disabled background and no
			// listener. Any other value, including null, shows the clickable sign button.
			if ("1".equals(msg.getValue("signState"))) {
				signHolder.singBtn
						.setBackgroundResource(R.drawable.btn_unclickable_bg);
				signHolder.singBtn.setText("已签收");
				signHolder.singBtn.setOnClickListener(null); // a reused row keeps the unsigned row's listener
			} else {
				signHolder.singBtn
						.setBackgroundResource(R.drawable.exit_btn_fan_selector);
				signHolder.singBtn.setText("点击签收");
				// The handler passes the message's insCode as a string and the message ID. It is
				// set on every bind, so a recycled row acts for the message it now shows.
				signHolder.singBtn.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						onAddButtonClickListner.onAddButtonClick(
								StringUtil.Object2String(msg.getValue("insCode")),
								msg.ID);
					}
				});
			}
			// The title goes through generIcon so that emoji tokens render as images.
			signHolder.titleView.setText(generIcon(msg.text));
			signHolder.timeView.setText(DateUtil.getFormatDateTime(
					msg.getUpdateTime(), "yyyy-MM-dd HH:mm"));
			break;

		// 外联地址
		case OUTER_SYSTEM_TYPE_URL:
			PublicUrlHolder ctHolder = null;
			if (convertView == null) {
				convertView = inflater.inflate(R.layout.item_url_message, null);
				ctHolder = new PublicUrlHolder(convertView, context, publicId,
						imageFetcher);
				convertView.setTag(ctHolder);
			} else {
				ctHolder = (PublicUrlHolder) convertView.getTag();
			}
			ctHolder.setValue(lastMsg, msg, position);

			break;
		// 群通知
		case GROUP_SEND_NOTIFICATION:
			GroupNotificationHolder groupNotificationHodler = null;
			if (convertView == null) {
				convertView = inflater.inflate(R.layout.item_message_notice,
						null);
				groupNotificationHodler = new GroupNotificationHolder(
						(ViewGroup) convertView, context, imageFetcher);
				convertView.setTag(groupNotificationHodler);
			} else {
				groupNotificationHodler = (GroupNotificationHolder) convertView
						.getTag();
			}
			groupNotificationHodler.setValue(lastMsg, msg, position);

		default:
			break;
		}
		return convertView;
	}

	/**
	 * Builds a span string from text plus one trailing space. For each "${" with a closing "}"
	 * after it, the whole token is looked up in Constant.getEmoji(). On a match, the mapped
	 * drawable name is resolved among this package's drawables and an ImageSpan covers the token.
	 * Example: in "hi ${smile}", i is 3 and end is 10, so "${smile}" at indices 3 to 11 (end
	 * exclusive) is replaced if the map holds it.
	 */
	private SpannableString generIcon(String text) {

		SpannableString sbr = new SpannableString(text + " ");
		for (int i = text.indexOf("${"); i != -1; i = text
				.indexOf("${", i + 1)) {
			// 查询结束标记的位置
			int end = text.indexOf("}", i);
			// With no closing brace the scan stops, so any later "${" tokens stay plain text.
			if (end == -1)
				break;
			// 获取标记内部的表情名称
			String faceName = text.substring(i, end + 1);
			if (Constant.getEmoji().containsKey(faceName)) {
				// 获取表情所对应的图片
				int faceImgId = context
						.getResources()
						.getIdentifier(
								context.getPackageName() + ":drawable/"
										+ Constant.getEmoji().get(faceName),
								null, null);
				// 将R.java中的int常量字段值转换为drawable
				Drawable draw = context.getResources().getDrawable(faceImgId);
				// The emoji is drawn at 70% of its intrinsic size, truncated; a 48x48 drawable
				// becomes 33x33.
				draw.setBounds(0, 0, (int) (draw.getIntrinsicWidth() * 0.7),
						(int) (draw.getIntrinsicHeight() * 0.7));
				// 获取ImageSpan实例
				ImageSpan span = new ImageSpan(draw, ImageSpan.ALIGN_BASELINE);
				// 设置文本的表情标签
				sbr.setSpan(span, i, end + 1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

			}
		}
		return sbr;
	}

	/**
	 * 已读消息
	 */
	private void readMessage(Message msg) {
		List<String> query;
		try {
			// Asks MessageDao for message ids tied to msg. With none it returns; otherwise it
			// sends them as "MSGS", with the current user_id, to the "readMessages" server call.
			query = MessageDao.queryMessageByOnlyState(msg);
			if (query.size() == 0)
				return;
			Map<String, Object> params = new HashMap<String, Object>();
			params.put("MSGS", query);
			params.put("user_id", DE.getUserId());
			ServerEngine.serverCall("readMessages", params,
					new ServerCallback() {

						@Override
						public boolean serverCallback(String serviceName,
								Map<String, Object> data,
								boolean success, int errorCode,
								String errorString, Map<String, Object> params) {

							// The reply is ignored; the callback only returns false.
							return false;
						}

					});
		} catch (SQLException e) {
			// On a database error the trace is printed and nothing is sent.
			e.printStackTrace();
		}

	}

	@Override
	public long getItemId(int position) {
		return position;
	}
}
