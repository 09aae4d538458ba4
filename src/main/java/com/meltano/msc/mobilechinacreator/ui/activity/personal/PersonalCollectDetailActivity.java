/*
 * Shows one saved favourite message from the launching intent's extras and lets the user delete it
 * or forward it. onCreate runs initData, which binds the views and keeps the intent, and then
 * initView, which uses the "length", "url" and "content" extras to pick voice, picture or text
 * display. The top-right button opens a three-entry popup. Delete asks for confirmation and calls
 * the "delFavoMessage" server action; the callback only posts DEL_SUCCESS or DEL_FAIL to handle,
 * which shows a toast and, on success, broadcasts and finishes. The two forward entries build a
 * Message from the extras and start the contact or group picker.
 */
package com.meltano.msc.mobilechinacreator.ui.activity.personal;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.meltano.msc.mobilechinacreator.R;
import com.meltano.msc.mobilechinacreator.constant.Constant;
import com.meltano.msc.mobilechinacreator.dataengine.DE;
import com.meltano.msc.mobilechinacreator.dataengine.ServerCallback;
import com.meltano.msc.mobilechinacreator.dataengine.ServerEngine;
import com.meltano.msc.mobilechinacreator.ui.activity.contact.AddMemberContactActivity;
import com.meltano.msc.mobilechinacreator.ui.activity.contact.GroupListActivity;
import com.meltano.msc.mobilechinacreator.ui.base.BaseMSCActivity;
import com.meltano.msc.mobilechinacreator.ui.extend.ConfirmDialog;
import com.meltano.msc.mobilechinacreator.ui.fragment.MessageFragment;
import com.meltano.msc.mobilechinacreator.ui.listener.OnClickOKListener;
import com.meltano.msc.mobilechinacreator.uitls.StatusBarUtil;
import com.meltano.msc.mobilechinacreator.uitls.StringUtil;
import com.meltano.msc.mobilechinacreator.uitls.TextUtil;
import com.meltano.msc.mobilechinacreator.uitls.WindowTitleUtil;
import com.meltano.msc.mobilechinacreator.uitls.voice.VoicePlay;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

/**
 * 收藏详情
 */
public class PersonalCollectDetailActivity extends BaseMSCActivity {
	private ImageView img_pesonal_headimg, img_my_collection;
	private ImageView img_icon_left_send_flag_type;
	private TextView personal_name, tv_my_collection, time_my_collection, message_content_left;

	private Intent intent;
	private VoicePlay voicePlay;

	private RelativeLayout windowtitle;
	private View commonLeftReturnView;

	/**
	 * What codes the delete callback posts to handle; the two values only need to differ from each
	 * other within that handler.
	 */
	private final int DEL_SUCCESS = 200000;
	private final int DEL_FAIL = 200001;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_personal_colletcdetail);
		// initData must run before initView, because initView reads the intent and view fields
		// that initData assigns and would hit nulls otherwise.
		initData();
		initView();
		StatusBarUtil.setStatuBar(this);
	}

	private void initView() {

		windowtitle = ((RelativeLayout) findViewById(R.id.windowtitle));

		TextView topTitleTextView = (TextView) this.findViewById(R.id.common_title_view);// 标题
		topTitleTextView.setText("收藏详情");
		View commonRightLayoutView = WindowTitleUtil.getRightLayout(this, R.drawable.more);
		commonLeftReturnView = WindowTitleUtil.getLeftBackLayout(this);
		commonLeftReturnView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				PersonalCollectDetailActivity.this.finish();
			}
		});
		// 判断是不是语音
		if (intent.getStringExtra("length") != null) {
			// A non-null "length" extra selects voice mode: the length text becomes the visible
			// label, and both the icon and the label play the clip.
			img_icon_left_send_flag_type.setVisibility(View.VISIBLE);
			message_content_left.setVisibility(View.VISIBLE);
			message_content_left.setText(intent.getStringExtra("length"));
			img_icon_left_send_flag_type.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Each tap builds a fresh Message whose only field is the "content" extra as
					// text; playVoice resolves a playable source from that.
					com.meltano.msc.mobilechinacreator.uitls.ormLite.Message msg = new com.meltano.msc.mobilechinacreator.uitls.ormLite.Message();
					msg.text = intent.getStringExtra("content");
					Log.d("tag", intent.getStringExtra("content"));
					playVoice(msg);
				}
			});
			// 点击文字播放语音
			message_content_left.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					com.meltano.msc.mobilechinacreator.uitls.ormLite.Message msg = new com.meltano.msc.mobilechinacreator.uitls.ormLite.Message();
					msg.text = intent.getStringExtra("content");
					playVoice(msg);
				}
			});
		} else {
			// Without "length", a non-null "url" selects picture mode and anything else falls to
			// text mode.
			img_icon_left_send_flag_type.setVisibility(View.GONE);
			message_content_left.setVisibility(View.GONE);
			// 判断是不是图片
			if (intent.getStringExtra("url") != null) {
				tv_my_collection.setVisibility(View.GONE);
				img_my_collection.setVisibility(View.VISIBLE);
				getImageFetcherInstance(this).loadImage(this, intent.getStringExtra("url"), img_my_collection);

			} else {
				// 文本型
				tv_my_collection.setVisibility(View.VISIBLE);
				img_my_collection.setVisibility(View.GONE);
				// Text mode requires a non-null "content" extra; formatText turns emoji tokens
				// into img tags, and the result goes through TextUtil.getSmallHtmlCharSequence as
				// HTML.
				tv_my_collection.setText(TextUtil.getSmallHtmlCharSequence(this.getResources(), formatText(intent.getStringExtra("content").toString())));
			}

		}
		personal_name.setText(intent.getStringExtra("senderName"));
		time_my_collection.setText(intent.getStringExtra("time"));
		getImageFetcherInstance(this).loadImage(this, intent.getStringExtra("headImg"), img_pesonal_headimg);

		// 弹出窗口
		commonRightLayoutView.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				// Popup positions 0, 1 and 2 match the switch cases below, so reordering the
				// labels means reordering the cases too.
				getPopupWindow(new String[] { "删除收藏", "转发给个人", "转发给群组" }, null, windowtitle, new PopupWindowListener() {
					@Override
					public void onClick(int position, String item) {
						switch (position) {
						case 0:
							new ConfirmDialog(PersonalCollectDetailActivity.this, PersonalCollectDetailActivity.this.getResources().getString(R.string.hint), "您确定要删除此收藏吗?", new OnClickOKListener() {

								@Override
								public void doOK() {

									String favoId = intent.getStringExtra("favoId");
									Map<String, Object> params = new HashMap<String, Object>();
									params.put("favoId", favoId);
									// The callback touches no views; it only posts a code to
									// handle, which does the toast, broadcast and finish.
									ServerEngine.serverCall("delFavoMessage", params, new ServerCallback() {

										@Override
										public boolean serverCallback(String action, Map<String, Object> data, boolean isOK, int statusCode, String message1,
												Map<String, Object> params) {
											// Success needs both a non-null data map and isOK; if
											// either is missing, the user sees the failure toast.
											if (data != null && isOK) {
												handle.sendEmptyMessage(DEL_SUCCESS);

											} else {
												handle.sendEmptyMessage(DEL_FAIL);
											}
											return false;
										}
									});
								}

								@Override
								public void doCancel() {
								}
							}).show();

							break;
						case 1:
							com.meltano.msc.mobilechinacreator.uitls.ormLite.Message msg1 = new com.meltano.msc.mobilechinacreator.uitls.ormLite.Message();
							String mediaType1 = intent.getStringExtra("mediaType");
							msg1.text = intent.getStringExtra("content");
							msg1.length = intent.getStringExtra("length");
							msg1.messageType = "p2p";// 个人转发
							msg1.mediaType = mediaType1;
							// Requires the "mediaType" extra to be present. Only picture and audio
							// messages carry the "url" extra along, and text messages forward
							// content alone.
							if (mediaType1.equals("picture") || mediaType1.equals("audio")) {
								msg1.putValue("url", intent.getStringExtra("url"));
							}
							// Stored as a global in DE before the picker starts; both forward
							// paths set the same value.
							DE.setAddMemberType("messageTransfer");
							Intent reTurn1 = new Intent();
							reTurn1.setClass(PersonalCollectDetailActivity.this, AddMemberContactActivity.class);
							Bundle bundle1 = new Bundle();
							bundle1.putSerializable("message", msg1);
							reTurn1.putExtras(bundle1);
							startActivity(reTurn1);
							// Static flag set after the picker is started; the same flag is set
							// for group forwarding.
							MessageFragment.refreshNow = true;
							break;
						case 2:
							com.meltano.msc.mobilechinacreator.uitls.ormLite.Message msg = new com.meltano.msc.mobilechinacreator.uitls.ormLite.Message();
							String mediaType = intent.getStringExtra("mediaType");
							msg.text = intent.getStringExtra("content");
							msg.length = intent.getStringExtra("length");
							// "p2g" here versus "p2p" in the personal case is what separates a
							// group forward from a personal one.
							msg.messageType = "p2g";// 群组的时候作为转发的标记
							msg.mediaType = mediaType;
							if (mediaType.equals("picture") || mediaType.equals("audio")) {
								msg.putValue("url", intent.getStringExtra("url"));
							}
							DE.setAddMemberType("messageTransfer");
							Intent reTurn = new Intent();
							reTurn.setClass(PersonalCollectDetailActivity.this, GroupListActivity.class);
							Bundle bundle = new Bundle();
							bundle.putSerializable("message", msg);
							reTurn.putExtras(bundle);
							startActivity(reTurn);
							MessageFragment.refreshNow = true;
							break;
						default:
							break;
						}
					}
				});
			}
		});
	}

	/**
	 * Created with the no-argument constructor at field initialisation, so it runs on the thread
	 * that builds the activity. It turns the delete codes into UI work.
	 */
	Handler handle = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case DEL_SUCCESS:
				showToast("删除收藏成功");
				// 发广播给收藏列表，更新列表
				Intent mBroadcastIntent = new Intent("REFRESH_MY_COLLECT");
				// Listeners for "REFRESH_MY_COLLECT" get "delete" = "yes" so they can tell this
				// refresh came from a removal.
				mBroadcastIntent.putExtra("delete", "yes");
				sendBroadcast(mBroadcastIntent);// 发送广播
				finish();
				break;
			case DEL_FAIL:
				showToast("删除收藏失败");

				break;
			default:
				break;
			}
		}
	};

	private void initData() {
		img_pesonal_headimg = (ImageView) findViewById(R.id.img_pesonal_information);
		img_my_collection = (ImageView) findViewById(R.id.img_my_collection);
		img_icon_left_send_flag_type = (ImageView) findViewById(R.id.img_icon_left_send_flag_type);

		personal_name = (TextView) findViewById(R.id.personal_name);
		tv_my_collection = (TextView) findViewById(R.id.tv_my_collection);
		time_my_collection = (TextView) findViewById(R.id.time_my_collection);
		message_content_left = (TextView) findViewById(R.id.message_content_left);
		voicePlay = new VoicePlay();
		intent = getIntent();

	}

	/**
	 * 播放语音
	 * 
	 * @param msg
	 */
	protected void playVoice(com.meltano.msc.mobilechinacreator.uitls.ormLite.Message msg) {

		// Tries three sources in order: the media file that Message.getMediaFile derives from
		// msg.text, then the message's "file" value as a path, and only then hands the whole
		// message to VoicePlay.
		File file1 = com.meltano.msc.mobilechinacreator.uitls.ormLite.Message.getMediaFile(msg.text);

		if (file1 != null && file1.exists()) {

			voicePlay.startPlay(file1.getAbsolutePath());
		} else {
			// Concatenating with "" turns a missing value into the text "null". That text is not
			// blank, so it reaches the File existence check instead of being skipped.
			String url = msg.getValue("file") + "";
			File file = null;
			if (!StringUtil.isBlank(url)) {
				file = new File(url);
			}
			if (file != null && file.exists()) {
				voicePlay.startPlay(url);
			} else {
				voicePlay.startPlay(msg);
			}

		}

	}

	/**
	 * Replaces each ${...} token that Constant.getEmoji() knows with an img tag, e.g. "hi
	 * ${smile}" with "${smile}" mapped to path p becomes "hi <img src='p'/>". Unknown tokens stay
	 * as typed. Indexes come from the unmodified text while replacements go into newText, so the
	 * scan positions stay valid.
	 */
	private String formatText(String text) {
		String newText = text;
		int num = 0;
		while (true) {
			int start = text.indexOf("${", num);
			if (start == -1) {
				break;
			}

			// A "${" with no closing "}" ends the scan and the rest of the text stays as typed.
			int end = text.indexOf("}", start);
			if (end == -1) {
				break;
			}

			// The key includes the markers and braces, e.g. "${smile}", so the emoji map must be
			// keyed the same way.
			String emojiStr = text.substring(start, end + 1);
			String imgPath = (String) Constant.getEmoji().get(emojiStr);
			if (imgPath != null) {
				// replace swaps every occurrence of this token at once. A later duplicate then
				// finds nothing left to replace and leaves newText unchanged.
				newText = newText.replace(emojiStr, "<img src='" + imgPath + "'/>");
			}

			// Searching resumes at the "}", which cannot start a "${", so each pass moves forward
			// and the loop ends.
			num = end;
		}
		return newText;
	}

}
