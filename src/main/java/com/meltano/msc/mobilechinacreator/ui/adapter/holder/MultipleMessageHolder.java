/*
 * Binds a multi-article news message: the first entry of news.Articles fills a large picture and
 * title, and the whole article list feeds a MessageMultiNewsListAdapter in a FullHeightListView.
 * Tapping the large picture or a list row opens WebActivity with that article's Url, or with a
 * fixed fallback address when there is none. setValue must run before the large picture is tapped,
 * because its listener reads the ID of the stored message.
 */
package com.meltano.msc.mobilechinacreator.ui.adapter.holder;

import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.TextView;

import com.meltano.msc.mobilechinacreator.R;
import com.meltano.msc.mobilechinacreator.dataengine.CloudEngine;
import com.meltano.msc.mobilechinacreator.ui.activity.webview.WebActivity;
import com.meltano.msc.mobilechinacreator.ui.adapter.MessageMultiNewsListAdapter;
import com.meltano.msc.mobilechinacreator.ui.listener.OnItemClickAvoidForceListener;
import com.meltano.msc.mobilechinacreator.ui.views.listview.FullHeightListView;
import com.meltano.msc.mobilechinacreator.uitls.StringUtil;
import com.meltano.msc.mobilechinacreator.uitls.bitmap.BitmapUtils;
import com.meltano.msc.mobilechinacreator.uitls.ormLite.Message;

import java.util.List;
import java.util.Map;

/** 
 * 多条聊天布局适配类
 */
public class MultipleMessageHolder extends BaseHolder {
	private FullHeightListView listView;
	private ImageView bigImageview;
	private TextView bigTextview;
	private MessageMultiNewsListAdapter adapter;
	private String publicId;
	private Message message;
	private Context mContext;
	/**
	 * view must contain the list view, large picture and title views; publicId is passed on to
	 * every page opened from this holder.
	 */
	public MultipleMessageHolder(Context context,ViewGroup view,BitmapUtils imageFetcher,String publicId){
		mContext = context;
		this.imageFetcher = imageFetcher;
		 listView = (FullHeightListView)view.findViewById(R.id.public_multiple_listview);
		 bigImageview = (ImageView)view.findViewById(R.id.public_multiple_imageview);
		 bigTextview = (TextView)view.findViewById(R.id.public_multiple_titletext);
		this.publicId = publicId;

	}
	
	/**
	 * Returns without touching the views when news is absent, so a recycled row keeps its earlier
	 * content. Articles must be non-empty, because get(0) is read without a check.
	 */
	public void setValue(final Message message){
		if(message.getValue("news")==null)return ;
		Map newsMap = (Map)message.getValue("news");
		List<Map<String, Object>> list = (List<Map<String, Object>>) newsMap.get("Articles");
		Map<String, Object> bigmap = list.get(0);
		String pic = StringUtil.Object2String(bigmap.get("PicUrl"));
		// A picture path not starting with "http" gets the file host URL prefixed.
		if(!pic.startsWith("http"))pic = CloudEngine.getfileHostURL()+pic;
		bigTextview.setText(StringUtil.Object2String(bigmap.get("Title")));
		imageFetcher.loadImage(context, pic, bigImageview);
		adapter = new MessageMultiNewsListAdapter(mContext, list, imageFetcher);
		listView.setAdapter(adapter);
		// The article Url is stored as the view tag, where onclickListener reads it.
		bigImageview.setTag(bigmap.get("Url"));
		bigImageview.setOnClickListener(onclickListener);
		listView.setOnItemClickListener(onItemClickListener);
		this.message = message;
	}
	
	/**
	 * The list adapter holds the full article list, first entry included. A null item opens
	 * nothing.
	 */
	private OnItemClickAvoidForceListener onItemClickListener = new OnItemClickAvoidForceListener() {
		
		@Override
		public void onItemClickAvoidForce(AdapterView<?> parent, View view, int position,
				long id) {
			Object obj = parent.getAdapter().getItem(position);
			String url = "http://www.university.example";
			if(obj!=null){
				Map<String, Object> map = (Map<String, Object>) obj;
				url = map.get("Url")==null?url:map.get("Url").toString();
				  Intent intent = new Intent(mContext,WebActivity.class);
	   		 	  intent.putExtra("url", url);
	   		 	  intent.putExtra("publicId", publicId);
	   		 	  // publicId is sent both as publicId and as senderId.
	   		 	  intent.putExtra("senderId", publicId);
	   		      mContext.startActivity(intent);
			}
		}
	};
	/**
	 * Unlike a list row, the large picture also passes the ID of the message stored by setValue.
	 */
	private View.OnClickListener onclickListener = new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
			String url = "http://www.university.example";
			url = v.getTag()==null?url:v.getTag().toString();
			Intent intent = new Intent(mContext,WebActivity.class);
   		 	intent.putExtra("url", url);
   		 	intent.putExtra("publicId", publicId);
   		 	intent.putExtra("senderId", publicId);
   		 	intent.putExtra("messageID", message.ID);
   		 	mContext.startActivity(intent);
		}
	};
}
