/*
 * Shows a news message as a single-article card and opens it in WebActivity when the row is
 * tapped. The constructor finds the views and attaches the click listener. setValue reads the
 * first article of the message's "news" value, fills the title, picture, date and description, and
 * stores the article, its link and the message for the listener. A click therefore depends on
 * setValue having run with news data.
 */
package com.meltano.msc.mobilechinacreator.ui.adapter.holder;

import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.meltano.msc.mobilechinacreator.R;
import com.meltano.msc.mobilechinacreator.dataengine.CloudEngine;
import com.meltano.msc.mobilechinacreator.ui.activity.webview.WebActivity;
import com.meltano.msc.mobilechinacreator.ui.listener.OnClickAvoidForceListener;
import com.meltano.msc.mobilechinacreator.uitls.DateUtil;
import com.meltano.msc.mobilechinacreator.uitls.StringUtil;
import com.meltano.msc.mobilechinacreator.uitls.bitmap.BitmapUtils;
import com.meltano.msc.mobilechinacreator.uitls.ormLite.Message;
import com.google.gson.internal.StringMap;

import java.util.List;

public class SingleMessageHolder extends BaseHolder{

	private TextView titleView;
	private TextView titleDate;
	private ImageView contentImage;
	private TextView contentView;
	private String url;
	private StringMap<Object> firstNews = null;
	private Context mContext;
	private Message message;
	private OnClickAvoidForceListener onclickListener = new OnClickAvoidForceListener() {
		
		@Override
		public void onClickAvoidForce(View arg0) {
			Intent intent = new Intent(mContext,WebActivity.class);
			intent.putExtra("url", url);
			intent.putExtra("publicId", publicId);
			intent.putExtra("senderId", publicId);
			intent.putExtra("messageID", message.ID);
			// The picture and description extras are added only when the article has a PicUrl, and
			// the raw PicUrl is passed without the host prefix that setValue adds for loading.
			if(firstNews.get("PicUrl")!=null){
				intent.putExtra("PicUrl", firstNews.get("PicUrl").toString());
				intent.putExtra("Description",StringUtil.remove(StringUtil.Object2String(firstNews.get("Description"))));
			}
			mContext.startActivity(intent);
		}
	};
	private String publicId;
	
	public SingleMessageHolder(View item, Context context,BitmapUtils fetcher,String publicID) {
		mContext = context;
		imageFetcher = fetcher;
		titleView = (TextView) item.findViewById(R.id.public_single_titletext);
		titleDate = (TextView)item.findViewById(R.id.public_single_date);
		contentImage = (ImageView) item.findViewById(R.id.public_single_titleimage);
		contentView = (TextView) item.findViewById(R.id.public_single_content);
		publicId = publicID;
		item.setOnClickListener(onclickListener);
	}
	
	@SuppressWarnings("unchecked")
	public void setValue(Message message) {
		// A message without a "news" value leaves every view and stored field as it was.
		if(message.getValue("news")!=null){
			@SuppressWarnings({ "rawtypes" })
			StringMap newsMap =  (StringMap)message.getValue("news");
			List<StringMap<Object>> articlesList = (List<StringMap<Object>>)newsMap.get("Articles");
			// Only the first article is shown, so the Articles list must hold at least one entry.
			firstNews = articlesList.get(0);
			titleView.setText(StringUtil.Object2String(firstNews.get("Title")));
			String path = StringUtil.Object2String(firstNews.get("PicUrl"));
			// A relative picture path gets the file host as a prefix, so "/img/a.png" becomes the
			// host URL followed by "/img/a.png". A path starting with "https" is kept as it is.
			if(!path.startsWith("http")){
				path = CloudEngine.getfileHostURL()+path;
			}
			imageFetcher.loadImage(mContext, path, contentImage);
			titleDate.setText(DateUtil.getFormatDateTime(message.getUpdateTime(), "yyyy-MM-dd HH:mm"));
			contentView.setText(StringUtil.Object2String(firstNews.get("Description")));
			url = StringUtil.Object2String(firstNews.get("Url"));
			this.message = message;
		}
	}
}
