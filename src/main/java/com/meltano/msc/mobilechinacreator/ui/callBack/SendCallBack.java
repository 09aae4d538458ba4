/*
 * Acts on the server's reply to a forward request, using the message map given at construction,
 * which holds an "id" and a "content" map whose "receiverId" lists the receivers. A failed call or
 * a result other than "true" only shows a toast and returns false. On success, each receiver gets
 * its own copy of the content, wrapped with a per-receiver id and written through
 * MessageSessionDao. Then two broadcasts go out through the activity.
 */
package com.meltano.msc.mobilechinacreator.ui.callBack;

import android.app.Activity;
import android.content.Intent;

import com.meltano.msc.mobilechinacreator.dataengine.DE;
import com.meltano.msc.mobilechinacreator.dataengine.ServerCallback;
import com.meltano.msc.mobilechinacreator.uitls.ToastManager;
import com.meltano.msc.mobilechinacreator.uitls.ormLite.MessageSessionDao;

import java.util.HashMap;
import java.util.Map;

/**
 * 转发消息的发送回执：成功后为每个接收者保存一条已发送的消息（更新其会话），
 * 通知消息列表刷新，并广播 FINISH_ACTIVITY 关闭选择联系人/群组的页面。
 */
public class SendCallBack implements ServerCallback {
	private HashMap<String, Object> msg;
	private Activity activity;

	public SendCallBack(HashMap<String, Object> msg, Activity activity) {
		this.msg = msg;
		this.activity = activity;
	}

	@SuppressWarnings("unchecked")
	@Override
	public boolean serverCallback(String callName, Map<String, Object> data, boolean success, int code, String desc, Map<String, Object> params) {
		// A null data map or a missing "result" falls back to "false", so it counts as a failure.
		String result = data != null && data.get("result") != null ? data.get("result").toString() : "false";
		if (!success || !"true".equals(result)) {
			ToastManager.getInstance(activity).showToast("转发失败，请检查网络！");
			return false;
		}
		Map<String, Object> content = (Map<String, Object>) msg.get("content");
		// receiverId holds comma-separated ids: "a,b" saves two messages, one for "a" and one for
		// "b".
		for (String receiverId : content.get("receiverId").toString().split(",")) {
			// A copy per receiver, so setting receiverId on one copy leaves the shared content map
			// and the other copies unchanged.
			Map<String, Object> sent = new HashMap<String, Object>(content);
			sent.put("isSucceed", "true");
			sent.put("sendTime", data.get("sendTime"));
			sent.put("receiverId", receiverId);
			if ("p2g".equals(sent.get("messageType"))) {
				sent.put("groupId", receiverId);
			}
			HashMap<String, Object> envelope = new HashMap<String, Object>();
			// Ids like "m1_a" and "m1_b" keep the copies of one forward apart.
			envelope.put("id", msg.get("id") + "_" + receiverId);
			envelope.put("content", sent);
			try {
				// A failed save is only printed, and the loop goes on with the next receiver.
				MessageSessionDao.updataDBwithSQLiteStatement(envelope);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		ToastManager.getInstance(activity).showToast("转发成功！");
		Intent intent = new Intent(DE.getMessageBroadcastName());
		intent.putExtra("sessionId", "-1");
		activity.sendBroadcast(intent);
		activity.sendBroadcast(new Intent("FINISH_ACTIVITY"));
		return true;
	}
}
