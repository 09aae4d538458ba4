/*
 * Lists messages found by a search. Each row shows its session's title and icon, the message text
 * with one character coloured, and a formatted time. getView queries MessageSessionDao by the
 * message's session id for every row it binds, so each scroll step can hit the database. setString
 * should be called before rows are drawn, because setColor searches each message text for that
 * string.
 */
package com.meltano.msc.mobilechinacreator.ui.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.meltano.msc.mobilechinacreator.R;
import com.meltano.msc.mobilechinacreator.ui.views.IconsView;
import com.meltano.msc.mobilechinacreator.uitls.DateUtil;
import com.meltano.msc.mobilechinacreator.uitls.StringUtil;
import com.meltano.msc.mobilechinacreator.uitls.bitmap.BitmapUtils;
import com.meltano.msc.mobilechinacreator.uitls.ormLite.Message;
import com.meltano.msc.mobilechinacreator.uitls.ormLite.MessageSession;
import com.meltano.msc.mobilechinacreator.uitls.ormLite.MessageSessionDao;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.display.RoundedBitmapDisplayer;

import java.sql.SQLException;
import java.text.SimpleDateFormat;
import java.util.List;

/**
 * 搜索消息列表
 */
public class SearchMessageAdapter extends BaseAdapter{
	private Context context;
	/**
	 * The search text set through setString; setColor looks for it in each message.
	 */
	public String special;
	private List<Message> data;
	private BitmapUtils bitmapUtils;
	/**
	 * Dates are first formatted with this pattern, and the string is then passed to DateUtil for
	 * display.
	 */
	private SimpleDateFormat sdf;
	private DisplayImageOptions options = new DisplayImageOptions.Builder()
	.showImageOnLoading(R.drawable.empty_photo) // 设置图片下载期间显示的图片
	.showImageForEmptyUri(R.drawable.empty_photo) // 设置图片Uri为空或是错误的时候显示的图片
	.imageScaleType(ImageScaleType.IN_SAMPLE_INT)
	.showImageOnFail(R.drawable.empty_photo_load_err) // 设置图片加载或解码过程中发生错误显示的图片
	.cacheInMemory(true) // 设置下载的图片是否缓存在内存中
	.cacheOnDisk(true) // 设置下载的图片是否缓存在SD卡中
	.bitmapConfig(Bitmap.Config.RGB_565)
	.considerExifParams(true) // 是否考虑JPEG图像EXIF参数（旋转，翻转）
	.displayer(new RoundedBitmapDisplayer(30)).build(); // 圆角显示
 

	public SearchMessageAdapter(Context context, List<Message> data,BitmapUtils bitmapUtils) {
		this.context = context;
		this.data = data;
		this.bitmapUtils 	= bitmapUtils;
		sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
	}

	@Override
	public int getCount() {
		// data must be non-null; it comes only from the constructor.
		return data.size();
	}
	public void setString(String  special) {
		this.special=special;
	}

	@Override
	public Object getItem(int position) {
		return data.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		Message data1 = this.data.get(position);
		ViewHolder holder;
		MessageSession sessionById = null;
		if (convertView==null) {
			holder = new ViewHolder();
			convertView = View.inflate(context, R.layout.item_search_msgtab_listview, null);
			holder.ivHeadImg = (ImageView)convertView.findViewById(R.id.homeImg);
			holder.tvName = (TextView)convertView.findViewById(R.id.msgtab_title_view);
			holder.app_info = (TextView)convertView.findViewById(R.id.msgtab_content_view);
			holder.time = (TextView)convertView.findViewById(R.id.msgtab_data_view);
			holder.iconsView = (IconsView)convertView.findViewById(R.id.view_icons);
			convertView.setTag(holder);
		}else {
			holder = (ViewHolder)convertView.getTag();
		}
		try {
			// On SQLException the stack trace is printed and sessionById stays null.
			sessionById = MessageSessionDao.queryMsgSessionById(data1.mesSesion_sess_id);
		} catch (SQLException e) {
			e.printStackTrace();
		} 
		// A session with no title shows a fixed fallback text.
		holder.tvName.setText(sessionById.title==null?"示例应用系统消息":sessionById.title);
		// "cmd" sessions use built-in icons: senders with id "outerSystem" get their own icon and
		// all others get the system message icon. senderId is null-checked before the comparison.
		if("cmd".equals(sessionById.sessionType)){ //非群组：CMD命令消息
			if(data1.senderId!=null&&data1.senderId.equals("outerSystem")){
				holder.ivHeadImg.setImageResource(R.drawable.outersystemicon);
			}else {
				holder.ivHeadImg.setImageResource(R.drawable.new_system_message);
			}
		}else {
			// Any other session type loads its sessionPic, converted to a string by
			// StringUtil.Object2String.
			bitmapUtils.loadImage(context, StringUtil.Object2String(sessionById.sessionPic), holder.ivHeadImg);
		}
		setColor(data1.text, holder.app_info);
		// A null update time shows an empty string; otherwise the Date is formatted with sdf and
		// converted by DateUtil.
		holder.time.setText(data1.getUpdateTime()==null?"":DateUtil.getChinaDateStringByDateString(sdf.format(data1.getUpdateTime())));
		return convertView;
	}
	public void setColor(String content,TextView tv) {

		SpannableString spannableString = new SpannableString(content);
		ForegroundColorSpan span = new ForegroundColorSpan(context.getResources().getColor(R.color.common_title_blue));
		// Only one character is coloured, at the first match. With content "hello" and special
		// "ll", index 2 colours the first "l". When there is no match the first character is
		// coloured instead: special "x" colours "h".
		int indexOf7 = content.indexOf(special);
		if (indexOf7==-1) {
			indexOf7 = 0;
		}else {
			indexOf7 = content.indexOf(special);
		}
		// For empty content the index is 0, which fails this test, so no span is set.
		if (indexOf7 < content.length()) {
			// Exclusive-exclusive means text inserted at either edge of the span is not coloured.
			spannableString.setSpan(span, indexOf7, indexOf7+1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		}
		tv.setText(spannableString);
	}
	private class ViewHolder {
		public ImageView ivHeadImg;
		public TextView tvName;
		public TextView app_info;
		public IconsView iconsView;
		public TextView time;
		
	}
}
