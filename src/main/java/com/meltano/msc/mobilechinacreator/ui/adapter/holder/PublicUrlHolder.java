/*
 * Renders an incoming link message from an outside system as a left-side chat row. setValue takes
 * the link data from the message's parsed "url" value, or else from its JSON text, and takes the
 * system's name and icon from the JSON "detail" value. It writes the link title plus a fixed note,
 * loads the icon through the shared image fetcher, and shows the timestamp only on the first row
 * or when the gap to the previous message is large enough.
 */
package com.meltano.msc.mobilechinacreator.ui.adapter.holder;

import android.content.Context;
import android.content.Intent;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.meltano.msc.mobilechinacreator.R;
import com.meltano.msc.mobilechinacreator.ui.activity.webview.WebActivity;
import com.meltano.msc.mobilechinacreator.ui.listener.OnClickAvoidForceListener;
import com.meltano.msc.mobilechinacreator.uitls.DateUtil;
import com.meltano.msc.mobilechinacreator.uitls.TextViewUtil;
import com.meltano.msc.mobilechinacreator.uitls.bitmap.BitmapUtils;
import com.meltano.msc.mobilechinacreator.uitls.ormLite.Message;
import com.google.gson.Gson;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Map;

public class PublicUrlHolder extends BaseHolder{

	/**
	 * Opens WebActivity with the stored link and passes the public account id as both publicId and
	 * senderId.
	 */
	private OnClickAvoidForceListener onclickListener = new OnClickAvoidForceListener() {

		@Override
		public void onClickAvoidForce(View arg0) {
			Intent intent = new Intent(mContext,WebActivity.class);
			intent.putExtra("url", myUrl);
			intent.putExtra("publicId", publicId);
			intent.putExtra("senderId", publicId);
			mContext.startActivity(intent);
		}
	};

	protected LinearLayout leftLayout;

	protected TextView dateTextViewLeft;
	protected TextView contentTextViewLeft;

	protected ImageView iconImageViewLeft;
	private Context mContext;
	private TextView text_left_name;

	public PublicUrlHolder(View item, Context context,String publicID, BitmapUtils fetcher) {
		mContext = context;
		imageFetcher = fetcher;

		leftLayout = (LinearLayout) item.findViewById(R.id.rlayout_left);

		dateTextViewLeft = (TextView) item.findViewById(R.id.message_date_left);
		contentTextViewLeft = (TextView) item.findViewById(R.id.message_content_left);
		iconImageViewLeft = (ImageView) item.findViewById(R.id.img_icon_left);
		text_left_name = (TextView) item.findViewById(R.id.text_left_name);

		publicId = publicID;
	}
	private Message message;
	private String myUrl;
	private String publicId;

	/**
	 * preMessage is the row above, or null; position is this row's index in the list, and row 0
	 * always shows its date.
	 */
	public void setValue(Message preMessage,Message message,int position) {
		this.message = message;
			Map<String,Object> map;
		if(message.getValue("url")!=null){
			 map= (Map<String, Object>) message.getValue("url");
		}else {
			 // This fallback runs when there is no parsed "url" value, so the raw message text
			 // must then be a JSON object, which Gson turns into a map.
			 map = new Gson().fromJson(message.text, Map.class);
		}
		String detailStr = (String) message.getValue("detail");
		Map<String,Object> detailMap = new Gson().fromJson(detailStr, Map.class);

		String myString = map.get("title")+" \n(此消息含有链接,建议在网页操作)";

		// Only the appended note is coloured: the span runs from the first "(" to the end, so the
		// title before it keeps the view's default colour.
		TextViewUtil.setColorfulText(contentTextViewLeft,myString,mContext.getResources().getColor(R.color.common_content),myString.indexOf("("),myString.length());

		text_left_name.setVisibility(View.VISIBLE);
		imageFetcher.loadImage(mContext, (String) detailMap.get("systemIcon"), iconImageViewLeft);
		text_left_name.setText((String) detailMap.get("systemName"));
		Log.d("OuterSystem","OuterSystem-->detailMap"+detailMap);
		SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		/**
		 *是否在同一个时间段
		 */
		int time = 0;
		// Without a previous message, time stays 0, so the date is hidden on any row after the
		// first. Both dates are formatted to strings because DateUtil.getDiff takes strings.
		if(preMessage!=null){
			Date preDate = preMessage.getUpdateTime();
			Date curDate = message.getUpdateTime();
			String preDateString = simpleDateFormat.format(preDate);
			String curDateString = simpleDateFormat.format(curDate);
			time = (int) DateUtil.getDiff(preDateString, curDateString);
		}
		// For example, position 0 always shows the date; at position 5 a gap of 12 hides it and a
		// gap of 45 shows it.
		if(time<30 && position>0){
			dateTextViewLeft.setVisibility(View.GONE);
		}else {
			dateTextViewLeft.setVisibility(View.VISIBLE);
		}
		dateTextViewLeft.setText(message.getUpdateTime()==null?"":simpleDateFormat.format(message.getUpdateTime()));
	}

}
