/*
 * Binds one chat message into a reused row view that holds both a right-hand bubble for the user's
 * own messages and a left-hand bubble for other senders, and shows only one of them. The
 * constructor looks up every child view once and prepares a long-press popup. setValue decides
 * whether the timestamp is shown, then hands off to setIsMineSendView or setOtherSendView, which
 * choose an audio, picture or text layout by media type. Picture bubbles are sized through
 * ImageLayout, and text goes through generIcon to turn emoji tokens into image spans. Rows are
 * recycled, so each bind resets the visibility and layout params an earlier bind may have changed.
 */
package com.meltano.msc.mobilechinacreator.ui.adapter.holder;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.ImageSpan;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.meltano.msc.mobilechinacreator.R;
import com.meltano.msc.mobilechinacreator.constant.Constant;
import com.meltano.msc.mobilechinacreator.dataengine.CloudEngine;
import com.meltano.msc.mobilechinacreator.dataengine.DE;
import com.meltano.msc.mobilechinacreator.ui.activity.picbigger.ImageShowerActivity;
import com.meltano.msc.mobilechinacreator.uitls.DateUtil;
import com.meltano.msc.mobilechinacreator.uitls.DensityUtil;
import com.meltano.msc.mobilechinacreator.uitls.StringUtil;
import com.meltano.msc.mobilechinacreator.uitls.bitmap.BitmapUtils;
import com.meltano.msc.mobilechinacreator.uitls.ormLite.Message;
import com.meltano.msc.mobilechinacreator.uitls.ormLite.MessageSession;
import com.google.gson.Gson;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.display.RoundedBitmapDisplayer;

import java.sql.SQLException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * context and imageFetcher are inherited fields; the constructor assigns them and every bind
 * method below relies on them.
 */
public class MessageViewHolder extends BaseHolder {

	protected RelativeLayout rightLayout;
	protected TextView dateTextViewRight;
	protected TextView contentTextViewRight;
	protected ImageView iconImageViewRight;
	private TextView text_left_name;
	private View progressBar;
	private View  message_data_layout;
	protected LinearLayout leftLayout;
	protected TextView dateTextViewLeft;
	protected TextView contentTextViewLeft;
	protected ImageView iconImageViewLeft;
	/**
	 * sendStateFlag marks a failed own message; the two sound-type flags mark audio bubbles on
	 * each side.
	 */
	private View layout_mess_left,sendStateFlag,message_sound_type_flag_left,message_sound_type_flag_rigth;
	private MessageSession msgSession;
	private DisplayImageOptions options;
	private LinearLayout text_copy;
	private PopupWindow popupWindow;
	/**
	 * rt must be the inflated row layout that contains both the left and right views; msgSession
	 * supplies the left avatar and the group contact map used for group chats.
	 */
	public MessageViewHolder(View rt,Context context,BitmapUtils imageFetcher,final MessageSession msgSession){
		this.context = context;
		this.imageFetcher  = imageFetcher;
		this.msgSession = msgSession;
		rightLayout = (RelativeLayout) rt.findViewById(R.id.rlayout_right);
		dateTextViewRight = (TextView) rt.findViewById(R.id.message_date_right);
		contentTextViewRight = (TextView) rt.findViewById(R.id.message_content_right);
		iconImageViewRight = (ImageView) rt.findViewById(R.id.img_icon_right);
		text_left_name = (TextView) rt.findViewById(R.id.text_left_name);
		progressBar = rt.findViewById(R.id.message_imageview_right_porgressbar);
		//消息主体气泡视图
		message_data_layout = rt.findViewById(R.id.message_data_layout);

		leftLayout = (LinearLayout) rt.findViewById(R.id.rlayout_left);
		dateTextViewLeft = (TextView) rt.findViewById(R.id.message_date_left);
		contentTextViewLeft = (TextView) rt.findViewById(R.id.message_content_left);
		iconImageViewLeft = (ImageView) rt.findViewById(R.id.img_icon_left);
		layout_mess_left =rt.findViewById(R.id.layout_mess_left);

		sendStateFlag = rt.findViewById(R.id.img_icon_right_send_flag);
		//声音类型角标
		message_sound_type_flag_rigth = rt.findViewById(R.id.img_icon_right_send_flag_type);
		message_sound_type_flag_left = rt.findViewById(R.id.img_icon_left_send_flag_type);

		// The second imageScaleType call replaces the first on the builder, so EXACTLY_STRETCHED
		// is the scale type that applies.
		options = new DisplayImageOptions.Builder()
		.showImageOnLoading(R.drawable.empty_photo) // 设置图片下载期间显示的图片
		.showImageForEmptyUri(R.drawable.empty_photo) // 设置图片Uri为空或是错误的时候显示的图片
		.imageScaleType(ImageScaleType.EXACTLY) // 图片缩放模式

		.showImageOnFail(R.drawable.empty_photo_load_err)
		.imageScaleType(ImageScaleType.EXACTLY_STRETCHED)
		.cacheInMemory(true)// 内存缓存
		.cacheOnDisk(true) // 磁盘缓存
		.bitmapConfig(Bitmap.Config.RGB_565)
		.considerExifParams(true)
		.displayer(new RoundedBitmapDisplayer(30))
		.build();
		//初始化popupWindow
		View view = LayoutInflater.from(context).inflate(R.layout.popupwindow_long_press, null);
		text_copy = (LinearLayout) view.findViewById(R.id.press_copy);
		// One popup is built per holder and shared by the long-click listener on both sides'
		// picture views.
		popupWindow= new PopupWindow(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		// 加载布局界面
		popupWindow.setContentView(view);
		// Focusable plus outside-touchable with a background drawable lets a tap outside the popup
		// dismiss it.
		popupWindow.setFocusable(true);
		popupWindow.setOutsideTouchable(true);
		popupWindow.setBackgroundDrawable(new BitmapDrawable());
		if (popupWindow.isShowing()) {
			popupWindow.dismiss();
		}
	}
	/**
	 * lastMessage is the previous row's message, or null for the first row; postion is the row
	 * index. The date is hidden when the DateUtil.getDiff result is below 30 and the row is not
	 * the first, so a getDiff result of 12 at postion 3 hides it, while postion 0 always shows it.
	 */
	public void setValue(Message lastMessage,final Message message,boolean isMine,int postion){
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		// Stays 0 when there is no previous message, so hiding then depends only on postion.
		int minutes = 0;
		if(lastMessage != null){
			Date date1 = lastMessage.getUpdateTime();  
			Date date2 = message.getUpdateTime();  
			String str1 = sdf.format(date1); 
			String str2 = sdf.format(date2);
			// Both times go through the same second-precision string form before DateUtil.getDiff
			// compares them.
			minutes = (int) DateUtil.getDiff(str1,str2);
			//30分钟隐藏显示时间
		}
		
		// Resets the shared views to a known state before the own or other branch hides whichever
		// side it does not use.
		dateTextViewLeft.setVisibility(View.VISIBLE);
		dateTextViewRight.setVisibility(View.VISIBLE);
		leftLayout.setVisibility(View.VISIBLE);
		rightLayout.setVisibility(View.VISIBLE);
		// Hidden by default; only setIsMineSendView can show it again, and only for a failed send.
		sendStateFlag.setVisibility(View.INVISIBLE);
		message_sound_type_flag_left.setVisibility(View.GONE);
		if(isMine){
			if(minutes<30&&postion>0) dateTextViewRight.setVisibility(View.GONE);
			
			dateTextViewRight.setText(message.getUpdateTime()!=null?sdf.format(message.getUpdateTime()):"");
			setIsMineSendView(message);
		}else{
			if(minutes<30&&postion>0) dateTextViewLeft.setVisibility(View.GONE);
			dateTextViewLeft.setText(message.getUpdateTime()!=null?sdf.format(message.getUpdateTime()):"");
			setOtherSendView(message);
		}
	}
	/**
	 * Shows the right bubble and hides the left one, then resets the picture and text/audio
	 * sub-layouts before choosing a layout from the trimmed media type.
	 */
	private void setIsMineSendView(final Message message){
		rightLayout.setVisibility(View.VISIBLE);
		leftLayout.setVisibility(View.GONE);
		contentTextViewRight.setVisibility(View.VISIBLE);
		message_data_layout.setBackgroundResource(R.drawable.buddle_right);
		rightLayout.findViewById(R.id.message_image_right_layout).setVisibility(View.GONE);
		rightLayout.findViewById(R.id.message_text_audio_right_layout).setVisibility(View.VISIBLE);

		String contentStr = null;
		// Audio width grows 4 dp per unit of length from 90 dp with no upper limit; a length of
		// "5" gives 110 dp. Integer.valueOf needs length to be a whole-number string here.
		if(message.getMediaType()!=null&&"audio".equals(message.getMediaType().trim())){
			message_sound_type_flag_rigth.setVisibility(View.VISIBLE);

			// Shows the length followed by a closing double-quote mark.
			contentTextViewRight.setText(" "+message.length+"”");
			RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) message_data_layout.getLayoutParams();
			lp.height = RelativeLayout.LayoutParams.WRAP_CONTENT;
			lp.width = DensityUtil.dip2px(context, 90+Integer.valueOf(message.length)*4);
			message_data_layout.setLayoutParams(lp);
		}else if(message.getMediaType()!=null&&"picture".equals(message.getMediaType().trim())){//图片特殊情况
			// An empty ColorDrawable replaces the bubble background, so the picture is shown
			// without a bubble.
			message_data_layout.setBackground(new ColorDrawable());
			RelativeLayout.LayoutParams lpPic = (RelativeLayout.LayoutParams) message_data_layout.getLayoutParams();
			lpPic.height = RelativeLayout.LayoutParams.WRAP_CONTENT;
			lpPic.width = RelativeLayout.LayoutParams.WRAP_CONTENT;
			message_data_layout.setLayoutParams(lpPic);
			contentTextViewRight.setVisibility(View.GONE);
			message_sound_type_flag_rigth.setVisibility(View.GONE);
			rightLayout.findViewById(R.id.message_image_right_layout).setVisibility(View.VISIBLE);
			rightLayout.findViewById(R.id.message_text_audio_right_layout).setVisibility(View.GONE);

			// The shadow view is sized together with the picture by ImageLayout.
			ImageView iv = (ImageView) rightLayout.findViewById(R.id.message_imageview_right);
			ImageView shodow = (ImageView) rightLayout.findViewById(R.id.message_imageview_shadow_right);
			ImageLayout(message, iv, shodow);
			iv.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					Intent intent =new Intent(context,ImageShowerActivity.class); 
		    		// The full-size viewer gets the uri value when present, otherwise the file
		    		// host URL plus url, which is the same choice the thumbnail load makes below.
		    		intent.putExtra("image", message.getValue("uri")!=null?message.getValue("uri").toString():CloudEngine.getfileHostURL()+message.getValue("url"));
			        context.startActivity(intent);
				}
			});
			iv.setOnLongClickListener(onLongClickListener);
			if(message.getValue("uri")!=null){
				imageFetcher.loadImage(context, message.getValue("uri").toString(), iv);
			}else{
				imageFetcher.loadImage(context,  CloudEngine.getfileHostURL()+message.getValue("url"), iv);
			}
		}else{
			// Wrap content clears any fixed width that an earlier audio bind left on this recycled
			// view.
			RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) message_data_layout.getLayoutParams();
			lp.height = RelativeLayout.LayoutParams.WRAP_CONTENT;
			lp.width = RelativeLayout.LayoutParams.WRAP_CONTENT;
			message_data_layout.setLayoutParams(lp);
			contentStr = message.getMediaContent()==null?"":message.getMediaContent();
			contentTextViewRight.setText(generIcon(contentStr));
			message_sound_type_flag_rigth.setVisibility(View.GONE);
		}
		// The user's own avatar comes from the global headImg value; a path not starting with
		// "http" gets the file host URL prefixed.
		String img = DE.getGlobalVar("headImg");
		if(img!=null){
			if(!img.startsWith("http"))	
				img = CloudEngine.getfileHostURL() + img;
			imageFetcher.loadImage(context, img, iconImageViewRight);
			
		}
		else {
			iconImageViewRight.setImageResource(R.drawable.default_face);
		}

		// An isSucceed value of "false" shows the failure flag and "wait" shows the progress bar;
		// any other value, including null, hides both.
		sendStateFlag.setVisibility(message.getValue("isSucceed")!=null&&"false".equals(message.getValue("isSucceed"))?View.VISIBLE:View.INVISIBLE);
	
		progressBar.setVisibility("wait".equals(message.getValue("isSucceed"))?View.VISIBLE:View.GONE);
	}
	/**
	 * Sizes the picture and its shadow to one of four fixed dp boxes, based on the pixel size in
	 * the detail JSON. If width exceeds height the box is 144x106, or 122x53 when height is under
	 * 65; otherwise, squares included, it is 81x141, or 40x120 when width is under 55. For
	 * example, 800x600 gives 144x106, 300x50 gives 122x53, and 40x300 gives 40x120.
	 */
	private void ImageLayout(Message message,ImageView iv,ImageView shodow){
		try {
			RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) shodow.getLayoutParams();
			RelativeLayout.LayoutParams lp1 = (RelativeLayout.LayoutParams) iv.getLayoutParams();
			if(message.getValue("detail")!=null){
				// detail must be a JSON string with imgWidth and imgHeight; if either is missing,
				// getString throws JSONException and neither view's params are applied.
				JSONObject json = new JSONObject((String)message.getValue("detail"));
				String width = json.getString("imgWidth");
				String height = json.getString("imgHeight");
				
				// Cuts decimal strings at the dot, so "640.0" becomes "640" before it is parsed.
				if(StringUtil.isDouble(width)){
					width= width.substring(0, width.indexOf("."));
				}
				if(StringUtil.isDouble(height)){
					height= height.substring(0, height.indexOf("."));
				}
				// A value that is not numeric after trimming throws NumberFormatException, which
				// the JSONException catch does not handle.
				int widthPx = Integer.valueOf(width);
				int heightPx= Integer.valueOf(height);
				if(widthPx>heightPx){
					lp1.width = DensityUtil.dip2px(context, 144);
					lp1.height = DensityUtil.dip2px(context, 106);
					lp.width = DensityUtil.dip2px(context, 144);
					lp.height = DensityUtil.dip2px(context, 106);
					if(heightPx<65){
						lp1.width = DensityUtil.dip2px(context, 122);
						lp1.height = DensityUtil.dip2px(context, 53);
						lp.width = DensityUtil.dip2px(context, 122);
						lp.height = DensityUtil.dip2px(context, 53);
					
					}
				}else{
					lp1.width = DensityUtil.dip2px(context, 81);
					lp1.height = DensityUtil.dip2px(context, 141);
					lp.width = DensityUtil.dip2px(context, 81);
					lp.height = DensityUtil.dip2px(context, 141);
					if(widthPx<55){
						lp1.width = DensityUtil.dip2px(context, 40);
						lp1.height = DensityUtil.dip2px(context, 120);
						lp.width = DensityUtil.dip2px(context, 40);
						lp.height = DensityUtil.dip2px(context, 120);
						
					}
				
				}
				
				
				
			}else{//默认横图

				lp1.width = DensityUtil.dip2px(context, 144);
				lp1.height = DensityUtil.dip2px(context, 106);
				lp.width = DensityUtil.dip2px(context, 144);
				lp.height = DensityUtil.dip2px(context, 106);
			}
			// The same params objects were changed in place; setting them back triggers a new
			// layout with the new sizes.
			iv.setLayoutParams(lp1);
			shodow.setLayoutParams(lp);
		} catch (JSONException e) {
			e.printStackTrace();
		}

	}
	/**
	 * Shows the left bubble and hides the right one. Media type is compared exactly, without
	 * trimming. The chat-type block at the end runs after the media branch, so its avatar choice
	 * overrides one set inside the branch.
	 */
	private void setOtherSendView(final Message message){
		rightLayout.setVisibility(View.GONE);
		leftLayout.setVisibility(View.VISIBLE);
		contentTextViewLeft.setVisibility(View.VISIBLE);
		leftLayout.findViewById(R.id.message_image_left_layout).setVisibility(View.GONE);
		leftLayout.findViewById(R.id.message_text_voice_layout).setVisibility(View.VISIBLE);
		text_left_name.setVisibility(View.GONE);
		String contentStr = null;
		if("audio".equals(message.getMediaType())){
			// A length with a dot uses its integer part and caps the width at 172 dp.
			if(message.length.contains(".")){
				LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) layout_mess_left.getLayoutParams();
				// Example: "12.6" uses 12 and gives 90 + 48 = 138 dp. A length of 20 gives 170 dp,
				// and 21 or more gives 172 dp.
				int maxlength = Integer.valueOf(message.length.substring(0, message.length.indexOf(".")));
				lp.height = DensityUtil.dip2px(context, 40);
				int  leng = 90+maxlength*4>172?172:90+maxlength*4;
				lp.width = DensityUtil.dip2px(context, leng);
				layout_mess_left.setLayoutParams(lp);
				contentTextViewLeft.setText(" "+message.length.substring(0, message.length.indexOf("."))+"”");
			}else{
				LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) layout_mess_left.getLayoutParams();
				lp.height = DensityUtil.dip2px(context, 40);
				lp.width = DensityUtil.dip2px(context, 90);
				layout_mess_left.setLayoutParams(lp);
				contentTextViewLeft.setText(" "+message.length+"”");
			}
			layout_mess_left.setBackgroundResource(R.drawable.buddle_left);
			message_sound_type_flag_left.setVisibility(View.VISIBLE);
			// The session picture is the avatar here; the p2p or p2g block below may replace it.
			imageFetcher.loadImage(context, msgSession.sessionPic, iconImageViewLeft);

		}else if("picture".equals(message.getMediaType())){
		
			LinearLayout.LayoutParams lp5 = (LinearLayout.LayoutParams) layout_mess_left.getLayoutParams();

			lp5.height = LinearLayout.LayoutParams.WRAP_CONTENT;
			lp5.width = LinearLayout.LayoutParams.WRAP_CONTENT;
		
			layout_mess_left.setLayoutParams(lp5);
			layout_mess_left.setBackground(new ColorDrawable());
			contentTextViewLeft.setVisibility(View.GONE);
			message_sound_type_flag_left.setVisibility(View.GONE);
			leftLayout.findViewById(R.id.message_image_left_layout).setVisibility(View.VISIBLE);
			leftLayout.findViewById(R.id.message_text_voice_layout).setVisibility(View.GONE);

			ImageView iv = (ImageView) leftLayout.findViewById(R.id.message_imageview_left);
			ImageView shodow = (ImageView) leftLayout.findViewById(R.id.message_imageview_shadow);
			ImageLayout(message,iv,shodow);
			// The thumbnail loads from url, while the full-size viewer below gets mediaContent;
			// both are prefixed with the file host URL.
			imageFetcher.loadImage(context, CloudEngine.getfileHostURL()+message.getValue("url"), iv);
			iv.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					Intent intent =new Intent(context,ImageShowerActivity.class); 
		    		intent.putExtra("image", CloudEngine.getfileHostURL()+message.getMediaContent());
					context.startActivity(intent);
				}
			});
			iv.setOnLongClickListener(onLongClickListener);
		} else if("text".equals(message.getMediaType())){
			contentTextViewLeft.setVisibility(View.VISIBLE);
			LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) layout_mess_left.getLayoutParams();
			lp.height = LinearLayout.LayoutParams.WRAP_CONTENT;
			lp.width = LinearLayout.LayoutParams.WRAP_CONTENT;
			layout_mess_left.setLayoutParams(lp);
			layout_mess_left.setBackgroundResource(R.drawable.buddle_left);
			// Command messages are shown as plain text with no emoji parsing.
			if("cmd".equals(message.messageType)){//为"命令消息"
				if("outerSystem".equals(message.senderId)){//为"外部系统消息"
					contentStr = message.getMediaContent()==null?"":message.getMediaContent();
					contentTextViewLeft.setText(contentStr);
					text_left_name.setVisibility(View.VISIBLE);
					Gson gson = new Gson();
					// For outside-system messages, detail must be a JSON object; its systemIcon
					// and systemName become the avatar and the name label.
					Map sysinfo = gson.fromJson((String) message.getValue("detail"), Map.class);
					imageFetcher.loadImage(context, (String) sysinfo.get("systemIcon"), iconImageViewLeft);
					text_left_name.setText((String) sysinfo.get("systemName"));
				}else{//为"系统消息"
					iconImageViewLeft.setImageResource(R.drawable.new_system_message);
					contentStr = message.getMediaContent()==null?"":message.getMediaContent();
					contentTextViewLeft.setText(contentStr);
				}
			}else{
				contentStr = message.getMediaContent()==null?"":message.getMediaContent();
				contentTextViewLeft.setText(generIcon(contentStr));
			}
		}
		// This runs for every media type. Single chats hide the name and use the session picture,
		// and group chats look the sender up in the session's contacts.
		if("p2p".equals(message.messageType)){//单聊

			text_left_name.setVisibility(View.GONE);
			imageFetcher.loadImage(context, msgSession.sessionPic, iconImageViewLeft);
		}else if("p2g".equals(message.messageType)){//群聊
			try {
				// Reloads the session row from the database so grupContacts includes recent
				// members; on SQLException the old values are used.
				msgSession.refresh();
			} catch (SQLException e) {
				e.printStackTrace();
			}
			text_left_name.setVisibility(View.VISIBLE);
			Object senderName = "";
			Object senderpic = "";
			// When there is no contact map or no entry for this sender, the name stays empty and
			// the default avatar is shown.
			if(msgSession.getValue("grupContacts")==null ||  ((Map)msgSession.getValue("grupContacts")).get(message.senderId)==null){
				
			}else{
				Map contans = (Map)msgSession.getValue("grupContacts");
				Map person = (Map) contans.get(message.senderId);
				senderName = person.get("senderName");
				senderpic = person.get("senderHeadImg");
			}
			text_left_name.setText(StringUtil.Object2String(senderName));
			if(StringUtil.isObjectBlank(senderpic))
				iconImageViewLeft.setImageResource(R.drawable.default_avatar);
			else
				imageFetcher.loadImage(context, StringUtil.Object2String(senderpic), iconImageViewLeft);
		}
	}
	
	/**
	 * 处理要长按的控件
	 */
	private View.OnLongClickListener onLongClickListener = new View.OnLongClickListener() {// 长按
		// Hides the copy entry before showing the menu. Returning true consumes the long press,
		// so lifting the finger does not run the click listener.
		@Override
		public boolean onLongClick(View v) {
			text_copy.setVisibility(View.GONE);
			popupWindow.showAtLocation(v, Gravity.CENTER, 0, 0);// 显示菜单
			return true;
		}
	};
	/**
	 * 表情解析
	 * @param tvContent 待显示的文本内容
	 * @return
	 */
	private SpannableString generIcon(String tvContent) {
		// Every returned string carries one extra trailing space.
		String oldStr = tvContent + " ";
		SpannableString spannableString = new SpannableString(oldStr);
		int currentIndex = 0;
		// Each "${" is paired with the next "}", and the whole token, delimiters included, is
		// looked up in Constant.getEmoji(). A match becomes a drawable span over exactly those
		// characters; for "hi ${x}", a known key "${x}" covers characters 3 to 6.
		while ((currentIndex = oldStr.indexOf("${", currentIndex)) != -1) {
			
			int ptCurrentIndex = oldStr.indexOf("}", currentIndex);
			// An unclosed "${" ends the scan, and the remaining text stays plain.
			if (ptCurrentIndex == -1)
				break;
			String ptStr = oldStr.substring(currentIndex, ptCurrentIndex + 1);
			
			String iconName = ptStr;
			if (Constant.getEmoji().containsKey(iconName)) {
				iconName = (String) Constant.getEmoji().get(iconName);
				// Every emoji map value must name an existing drawable, because getIdentifier
				// returns 0 otherwise and getDrawable then throws.
				int iconId = context.getResources().getIdentifier(
						context.getPackageName()+":drawable/" + iconName, null, null);
				Drawable d = context.getResources().getDrawable(iconId);
				// Drawn at 70% of the drawable's natural size, so it sits close to the text
				// height.
				d.setBounds(0, 0, (int) (d.getIntrinsicWidth() * 0.7),
						(int) (d.getIntrinsicHeight() * 0.7));
				ImageSpan span = new ImageSpan(d, ImageSpan.ALIGN_BASELINE);
				spannableString.setSpan(span, currentIndex, ptCurrentIndex + 1,
						Spanned.SPAN_EXCLUSIVE_INCLUSIVE);
			}
			// The scan advances one character rather than past the "}", so "${a${b}" tries
			// "${a${b}" first and then "${b}".
			currentIndex++;
		}
		return spannableString;
	}
}
