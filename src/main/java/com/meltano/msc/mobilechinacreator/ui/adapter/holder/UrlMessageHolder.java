/*
 * Shows a shared link message as a row with title, publish date and author, and opens the link in
 * WebActivity when tapped. setValue reads the message's "url" map, resolves the link into myUrl
 * and keeps the map, which the click listener later reads for the title extra.
 */
package com.meltano.msc.mobilechinacreator.ui.adapter.holder;

import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import com.meltano.msc.mobilechinacreator.R;
import com.meltano.msc.mobilechinacreator.dataengine.CloudEngine;
import com.meltano.msc.mobilechinacreator.ui.activity.webview.WebActivity;
import com.meltano.msc.mobilechinacreator.ui.listener.OnClickAvoidForceListener;
import com.meltano.msc.mobilechinacreator.uitls.DateUtil;
import com.meltano.msc.mobilechinacreator.uitls.StringUtil;
import com.meltano.msc.mobilechinacreator.uitls.ormLite.Message;

import java.util.Map;

public class UrlMessageHolder extends BaseHolder{

	private TextView titleView;
	private TextView titleDate;
	private TextView authorView;
	private String myUrl;
	private Context mContext;
	private Message message;
	private String publicId;
	private Map<String,Object> map;
	
	private OnClickAvoidForceListener onclickListener = new OnClickAvoidForceListener() {
		
		@Override
		public void onClickAvoidForce(View arg0) {
			Intent intent = new Intent(mContext,WebActivity.class);
			intent.putExtra("url", myUrl);
			intent.putExtra("publicId", publicId);
			intent.putExtra("senderId", publicId);
			// map is the one stored by the last setValue call that had link data, so a click
			// before any such call has no map to read.
			intent.putExtra("title", StringUtil.Object2String(map.get("title")));
			intent.putExtra("Description",myUrl);
			mContext.startActivity(intent);
		}
	};
	
	public UrlMessageHolder(View item, Context context,String publicID) {
		mContext = context;
		titleView = (TextView) item.findViewById(R.id.public_url_titletext);
		titleDate = (TextView)item.findViewById(R.id.public_url_publish_date);
		authorView = (TextView) item.findViewById(R.id.public_url_author);
		publicId = publicID;
		item.setOnClickListener(onclickListener);
	}
	
	@SuppressWarnings("unchecked")
	public void setValue(Message message) {
		// A message without a "url" value leaves the row showing whatever it held before.
		if(message.getValue("url")!=null){
			Map<String,Object> newsMap =  (Map<String,Object>)message.getValue("url");
			map = newsMap;
			titleView.setText(StringUtil.Object2String(newsMap.get("title")));
			String path = StringUtil.Object2String(map.get("url"));
			// Absolute links, including "https" ones, are kept as they are; a path like
			// "/doc/1.html" is appended to the file host URL.
			if(path.startsWith("http")){
				myUrl = path;
			}else {
				myUrl = CloudEngine.getfileHostURL()+path;
			}
			// publishTime arrives as a date string, and DateUtil converts it for display.
			titleDate.setText(DateUtil.getChinaDateStringByDateString(StringUtil.Object2String(map.get("publishTime"))));
			authorView.setText(StringUtil.Object2String(map.get("author")));
			
			this.message = message;
		}
	}
}
