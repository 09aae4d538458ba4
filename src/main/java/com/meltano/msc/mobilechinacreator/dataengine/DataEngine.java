/*
 * Processes server data for the chat client. Contact-book updates, the login reply, periodic
 * check-in payloads and MQTT message batches are written to local ORMLite tables and then
 * announced to the UI through broadcasts. Incoming messages are stored through MessageSessionDao
 * and then passed to dealRecvMessage, which reacts to command messages by business id and finally
 * broadcasts to the session screen. Processed message IDs are collected and acknowledged in one
 * receiptMessages call. Schedule alarms wake the screen, post a notification and open the reminder
 * screen, all of which use the context from setContext. User ids and version stamps are shared
 * through DE global variables.
 */
package com.meltano.msc.mobilechinacreator.dataengine;

import android.app.KeyguardManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.PowerManager;
import android.util.Log;

import com.meltano.msc.mobilechinacreator.R;
import com.meltano.msc.mobilechinacreator.application.MSCApplication;
import com.meltano.msc.mobilechinacreator.entity.MQTTContent;
import com.meltano.msc.mobilechinacreator.entity.MQTTRecord;
import com.meltano.msc.mobilechinacreator.ui.activity.task.ScheduleRemindActivity;
import com.meltano.msc.mobilechinacreator.uitls.DateUtil;
import com.meltano.msc.mobilechinacreator.uitls.GsonUtil;
import com.meltano.msc.mobilechinacreator.uitls.StringUtil;
import com.meltano.msc.mobilechinacreator.uitls.ormLite.ContactDao;
import com.meltano.msc.mobilechinacreator.uitls.ormLite.DatabaseHelper;
import com.meltano.msc.mobilechinacreator.uitls.ormLite.DictDataAccountDao;
import com.meltano.msc.mobilechinacreator.uitls.ormLite.KeyBookDao;
import com.meltano.msc.mobilechinacreator.uitls.ormLite.Message;
import com.meltano.msc.mobilechinacreator.uitls.ormLite.MessageDao;
import com.meltano.msc.mobilechinacreator.uitls.ormLite.MessageSession;
import com.meltano.msc.mobilechinacreator.uitls.ormLite.MessageSessionDao;
import com.meltano.msc.mobilechinacreator.uitls.ormLite.PublicAccountDao;
import com.meltano.msc.pwdjni.StoreJNI;
import com.google.gson.Gson;
import com.j256.ormlite.dao.Dao;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class DataEngine implements ServerCallback {
	//是否离线消息
	private static boolean isOfflineMess = false;
	// Disabled to show a schedule alarm on a locked screen; ScheduleRemindActivity enables it again when it closes.
	public static KeyguardManager.KeyguardLock scheduleKeyguardLock;
	/**
	 * Supplies the system services, the notification and the reminder activity start. It is only
	 * assigned in setContext, so that call must come before a schedule alarm arrives.
	 */
	private Context context;

	public DataEngine() {
	}

	/**
	 * Applies a contact update with the change broadcast on and with no session or business id.
	 */
	public void updateLocalDBContacts(Map<String, Object> objectMap) {
		updateLocalDBContacts(objectMap,true,null,null);
	}

	public void updateLocalDBContacts(Map<String, Object> objectMap,String sessionID,String businessID) {
		updateLocalDBContacts(objectMap,true,sessionID,businessID);
	}

	/**
	 * Saves the address-book version under a per-user key (real id + "AddressBookVersion") before
	 * writing the rows, so the version is stored even when the write fails. getContactFromService
	 * sends this stored value back to the server. A missing "updates" list makes the whole call a
	 * no-op, version included. The broadcast goes out only when isTongzhi is true and the list is
	 * non-empty.
	 */
	public void updateLocalDBContacts(Map<String, Object> objectMap,boolean isTongzhi,String sessionID,String businessID) {
		String version = (String) objectMap.get("version");
		List<Map<String, Object>> list = (List<Map<String, Object>>) objectMap.get("updates");
		if (list == null) {
			return;
		}
		DE.setGlobalVar(DE.getUserRealId() + "AddressBookVersion", version);
		try {
			ContactDao.updataDBwithSQLiteStatement(list, false);
		} catch (SQLException e) {
			e.printStackTrace();
		}
		if (isTongzhi && list.size() > 0) {
			Intent intent = new Intent("ContactChangeMessage");
			//判断是否是群聊那边点击的修改群聊名称(若是要用sessionID，这是由于群聊变动更新数据库和推送的滞后性，故用到sessionID通知群聊界面数据库已经更新)
			if (sessionID!= null){
				intent.putExtra("sessionID", sessionID);
			}
			if (businessID != null){
				intent.putExtra("businessId",businessID);
			}
			DE.getApplicationContext().sendBroadcast(intent);
		}
	}

	/**
	 * Runs the same steps as updateLocalDBContacts. The login reply calls it with isTongzhi false,
	 * so no contact-change broadcast is sent while logging in.
	 */
	public void loginUpdateLocalDBContacts(Map<String, Object> objectMap,boolean isTongzhi,String sessionID,String businessID) {
		String version = (String) objectMap.get("version");
		List<Map<String, Object>> list = (List<Map<String, Object>>) objectMap.get("updates");
		if (list == null) {
			return;
		}
		DE.setGlobalVar(DE.getUserRealId() + "AddressBookVersion", version);
		try {
			ContactDao.updataDBwithSQLiteStatement(list, false);
		} catch (SQLException e) {
			e.printStackTrace();
		}
		if (isTongzhi && list.size() > 0) {
			Intent intent = new Intent("ContactChangeMessage");
			//判断是否是群聊那边点击的修改群聊名称(若是要用sessionID，这是由于群聊变动更新数据库和推送的滞后性，故用到sessionID通知群聊界面数据库已经更新)
			if (sessionID!= null){
				intent.putExtra("sessionID", sessionID);
			}if (businessID != null){
				intent.putExtra("businessId",businessID);
			}
			DE.getApplicationContext().sendBroadcast(intent);
		}
	}


	@Override
	public boolean serverCallback(String action, Map<String, Object> callBackObjMap, boolean isSucc, int code, String desc, Map<String, Object> userdata) {
		if (action.equals("loginCheck")) {
			// Only a successful reply whose "userinfo" is a map logs the user in. The real id is
			// taken from the request's userdata USER_NAME rather than from the reply, so userdata
			// is read here.
			if (isSucc && callBackObjMap != null && callBackObjMap.get("userinfo") instanceof Map) {
				//允许登陆
				Map<String, Object> map = (Map<String, Object>) callBackObjMap.get("userinfo");
				DE.setUserId((String) map.get("userId"));
				DE.setUserPassword(DE.getStringFromNumber(map.get("pwd")));
				DE.setOrgId(DE.getStringFromNumber(map.get("refId")));
				DE.setGlobalVar("USER_REALID", StringUtil.Object2String(userdata.get("USER_NAME")));
				Map txl = (Map) callBackObjMap.get("txl");
				if (txl != null){
					Log.d("" ,"FLAG  updateLocalDBContacts txl="+userdata);
					loginUpdateLocalDBContacts(txl,false,null,null);
				}

				// Apps, dictionary, public sessions and both refresh times share one try block, so
				// a failure in any DAO call leaves both refresh times unchanged.
				try {
					List<Map<String, Object>> applist = (List<Map<String, Object>>) callBackObjMap.get("apps");
					List<Map<String, Object>> dtlst = (List<Map<String, Object>>) callBackObjMap.get("dict");
					PublicAccountDao.updataDBwithSQLiteStatement(applist);
					DictDataAccountDao.updataDBwithSQLiteStatement(dtlst);
					MessageSessionDao.updatePublicSession();
					DE.setGlobalVar("LAST_REFRESH_PUBLIC_TIME", DateUtil.getCurrentDateTime());
					//登陆成功更新联系人时间
					DE.setGlobalVar("LAST_REFRESH_CONTACT_TIME", DateUtil.getCurrentDateTime());
				}catch (Exception e){
					e.printStackTrace();
				}
			}
		} else if (action.equals("queryKewordsList")){
			if (isSucc) {
				try {
					// 生成保存至词库的加密数据
					Gson gson = new Gson();
					// The keyword list is serialized to JSON and DES-encrypted with the key from
					// StoreJNI, then stored with its version. The per-user keyBookVersion stamp is
					// written only if that succeeds, so after a failure the check at the end of
					// dealAndJudgeCheckinData requests the list again. This key is built from
					// getUserId, while the address-book key uses getUserRealId.
					KeyBookDao.updateKeyBooks(callBackObjMap.get("keywordMaxVersion").toString(), DES.encryptDES(gson.toJson(callBackObjMap.get("list")), StoreJNI.stringFromJNI2()));
					DE.setGlobalVar(DE.getUserId() + "keyBookVersion", callBackObjMap.get("keywordMaxVersion").toString());
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
		// Returns true for every action and outcome.
		return true;
	}

	public void sendMessage(HashMap<String, Object> paramMap, ServerCallback scb) {
		// Nothing happens without a logged-in user id. The server call is issued before the local
		// insert; if either one throws, message stays null and no broadcast is sent.
		if (DE.getUserId() == null) {
			return;
		}
		//更新消息体 和session 再通知
		Message message = null;
		try {
			ServerEngine.serverCall("sendMessage", (Map<String, Object>) paramMap.get("content"), scb);
			message = MessageSessionDao.updataDBwithSQLiteStatement(paramMap);
		} catch (Exception e) {
			e.printStackTrace();
		}
		if (message == null) {
			return;
		}

		// Announces the stored message on its own session id. Unlike sendMessageToUI, this
		// broadcast carries no isremind extra.
		Intent intent = new Intent(DE.getMessageBroadcastName());
		intent.putExtra("messageId", message.ID);
		intent.putExtra("messageType", message.messageType);
		intent.putExtra("messageText", message.text);
		intent.putExtra("senderId", message.senderId);
		intent.putExtra("receiverId", message.receiverId);
		intent.putExtra("sessionId", message.mesSesion_sess_id);
		DE.getApplicationContext().sendBroadcast(intent);
	}




	//定时刷新运用管理以及联系人数据类
	public void dealAndJudgeCheckinData(Map<String, Object> objectMap) throws SQLException {

		// Handles one check-in payload in a fixed order: the login-invalid check, the campus flag,
		// contacts, offline messages, and finally a new queryKewordsList request. That request is
		// sent when the stored keyBookVersion is blank or differs from the payload's
		// keywordMaxVersion.
		if (objectMap == null) {
			return;
		}

		// String.valueOf lets both a Boolean true and the string "true" match. An invalid login
		// broadcasts code "1" and returns, so none of the remaining data is processed.
		if("true".equals(String.valueOf(objectMap.get("isLoginInvalid")))){
			Intent intent = new Intent("OTHER_CHANGE_BROADCAST");
			intent.putExtra("code", "1");
			intent.putExtra("desc", "登录状态已经失效，请重新登录！");
			DE.getApplicationContext().sendBroadcast(intent);
			return;
		}

		String isall = (String) objectMap.get("isAll");
		if (!StringUtil.isBlank(isall)){
			Intent broadcast = new Intent("CAMPUS_ADDRESS_BROADCAST");
			broadcast.putExtra("isall",isall);
			DE.getApplicationContext().sendBroadcast(broadcast);
		}

		//处理通讯录数据
		Map txl = (Map) objectMap.get("txl");
		if (txl != null){
			Log.d("" ,"FLAG  dealAndJudgeCheckinData  txl="+txl.get("version"));
			updateLocalDBContacts(txl,true,null,null);
		}

		//处理离线消息
		List<Map<String, Object>> msgs = (List<Map<String, Object>>) objectMap.get("msg");
		if (msgs != null) {
			// Only the IDs of messages that were stored successfully are acknowledged; a failed
			// insert is left unacknowledged.
			List<String> msgIds = new ArrayList<String>();
			int len = msgs.size();
			for (int i = 0; i < len; i++) {
				Map<String, Object> msgMap = msgs.get(i);
				Message message = null;
				try {
					message = MessageSessionDao.updataDBwithSQLiteStatement(msgMap);
				} catch (SQLException e) {
					e.printStackTrace();
				}
				if (message != null) {
					dealRecvMessage(message);
					//接收回执
					isOfflineMess = true;
					msgIds.add(message.ID);
					Log.d("tag", "" + message.getValue("businessId"));
					//登录销毁
					if ("login_destory".equals(message.getValue("businessId"))) {
						// This acknowledges the IDs gathered so far and stops. Later messages in
						// the batch are neither stored nor acknowledged, isOfflineMess stays true
						// and the keyword check is skipped.
						recepitMsg(msgIds);
						return;
					}


					if ("scheduleAlarm".equals(message.getValue("businessId"))) {
						// When the screen is off, the keyguard is disabled through the shared
						// static lock, which is created once and then reused. A wake lock with
						// ACQUIRE_CAUSES_WAKEUP is acquired and released at once, only to turn the
						// screen on.
						PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
						if (!pm.isScreenOn()) {
							KeyguardManager km = (KeyguardManager) context.getSystemService(Context.KEYGUARD_SERVICE);
							if (scheduleKeyguardLock == null) {
								scheduleKeyguardLock = km.newKeyguardLock("unLock");
							}
							//解锁
							scheduleKeyguardLock.disableKeyguard();
							//获取唤醒锁
							PowerManager.WakeLock wl = pm.newWakeLock(PowerManager.SCREEN_DIM_WAKE_LOCK | PowerManager.ACQUIRE_CAUSES_WAKEUP, "bright");
							wl.acquire();  //点亮屏幕
							wl.release();  //任务结束后释放
						}
						//通知栏提醒
						sendNotification(message);
						Intent intent = new Intent();
						intent.setAction("android.intent.schedule.remind");
						// FLAG_ACTIVITY_NEW_TASK is what Android requires to start an activity
						// from a context that is not an activity. The action string has to match
						// the reminder screen's intent filter.
						intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
						intent.putExtra("detail", (String) message.getValue("detail"));
						context.startActivity(intent);
					}
				}
			}
			// Acknowledges the whole batch in one request after the loop.
			recepitMsg(msgIds);
			isOfflineMess = false;
		}

		//数据处理完成后，判断是否需要刷新词库
		//进行校验 本地数据是否和 服务器数据 匹配 如果不匹配
		if (StringUtil.isBlank(
				DE.getGlobalVar(DE.getUserId()+"keyBookVersion")) || !DE.getGlobalVar(DE.getUserId()+"keyBookVersion").equals(objectMap.get("keywordMaxVersion"))) {
			//再次发送词库请求
			ServerEngine.serverCall("queryKewordsList", new HashMap<String,Object>(), null);
		}
	}

	//公有方法
	public void dealAfterReceiveMqtt(Map<String, Object> checkData) {
		// Expects checkData.data.RECORDS to be a list of record maps. Each record is read as an
		// MQTTRecord for its id and content, while the raw map goes to the DAO.
		Map<String, Object> listMap = (Map<String, Object>) checkData.get("data");
		List<Map<String, Object>> list = (List<Map<String, Object>>) listMap.get("RECORDS");
		List<String> msgIds = new ArrayList<String>();
		for (int i = 0; i < list.size(); i++) {
			Map<String, Object> msgMap = list.get(i);
			// Each id is queued for the receipt before any filtering, so group messages skipped
			// below and records that fail to store are still acknowledged.
			MQTTRecord mqttRecord = GsonUtil.fromMap(msgMap, MQTTRecord.class);
			//MQTT回执
			msgIds.add(mqttRecord.getId());
			//处理无用群聊
			if (isStrangeGroupMsg(mqttRecord.getContent()))
				continue;


			Map<String, Object> tempMap = (Map<String, Object>) msgMap.get("content");
			//判断是不是pc端消息
			Message message = null;
			try {
				String messageType = (String) tempMap.get("messageType");
				// A pc_message only reports the ids read on the PC, so message stays null and no
				// reminder or UI broadcast follows. A record without messageType throws here and
				// is skipped.
				if (messageType.equals("pc_message")){
					List<String> pcMessIds = (List<String>) tempMap.get("pcMessIds");
					dealReadInPC(pcMessIds); //更新状态为已读
				}else{
					//消息处理
					message = MessageSessionDao.updataDBwithSQLiteStatement(msgMap);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			if (message != null) {
				//处理提醒
				isOfflineMess = false;
				dealRecvMessage(message);
				Log.d("tag", "" + message.getValue("businessId"));
				//登录销毁
				if ("login_destory".equals(message.getValue("businessId"))) {
					recepitMsg(msgIds);
					return;
				}

				if ("scheduleAlarm".equals(message.getValue("businessId"))) {
					PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
					if (!pm.isScreenOn()) {
						KeyguardManager km = (KeyguardManager) context.getSystemService(Context.KEYGUARD_SERVICE);
						if (scheduleKeyguardLock == null) {
							scheduleKeyguardLock = km.newKeyguardLock("unLock");
						}
						//解锁
						scheduleKeyguardLock.disableKeyguard();
						//获取唤醒锁
						PowerManager.WakeLock wl = pm.newWakeLock(PowerManager.SCREEN_DIM_WAKE_LOCK | PowerManager.ACQUIRE_CAUSES_WAKEUP, "bright");
						wl.acquire();  //点亮屏幕
						wl.release();  //任务结束后释放
					}
					//通知栏提醒
					sendNotification(message);
					Intent intent = new Intent();
					intent.setAction("android.intent.schedule.remind");
					intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					intent.putExtra("detail", (String) message.getValue("detail"));
					context.startActivity(intent);
				}
			}
		}

		recepitMsg(msgIds);
	}


	/**
	 * Returns true only for a p2g message whose group id has no local contact row. On a database
	 * error it returns false, so the message is processed.
	 */
	private boolean isStrangeGroupMsg(MQTTContent content) {
		boolean checkPass = false;
		if ("p2g".equals(content.getMessageType())) {
			try {
				checkPass = ContactDao.getContactById(content.getGroupId()) == null;
			} catch (SQLException e) {
				e.printStackTrace();
			}
		}
		return checkPass;
	}

	/**
	 * Dispatches command messages by businessId, then broadcasts each message that reaches the end
	 * on its own session id. The new_version branch (when it broadcasts), login_destory and
	 * login_out instead send one broadcast under a tag in place of a session id and return early.
	 */
	public void dealRecvMessage(Message message) {
		// For a null type, or for the user's own group message, an error is logged. The method
		// returns only when the media type is not notice and the message was not sent by the user,
		// so the user's own group messages still continue.
		if (message == null || message.getMessageType() == null || (message.isSendMine() && message.getMessageType().equals("p2g"))) {
			Log.e("", "FLAG  DE--recvMessage--message date  err!---");
			if (!message.getMediaType().equals("notice")) {
				if (!message.isSendMine()) {
					return;
				}
			}

		}
		String businessId = "";
		if (message.getMessageType().equals("cmd")) {
			businessId = (String) message.getValue("businessId");
			if ("new_version".equals(businessId)) {
				//取消用户已经查看的版本记录
				String version = StringUtil.Object2String(message.getValue("detail"));
				String appVersionCode = MSCApplication.getInstance().getVersionCode(MSCApplication.getInstance());
				// new_version is broadcast when the user has not viewed this version (look_version
				// blank or different). Otherwise it is broadcast only when the detail, read as a
				// number, is above the installed version code, for example detail "12" against
				// code "11". If neither holds, the message falls through to the normal session
				// broadcast.
				if (StringUtil.isBlank(DE.getGlobalVar("look_version")) || !version.equals(DE.getGlobalVar("look_version"))) {
					sendMessageToUI(message, "new_version");
					return;
				} else if (!StringUtil.isBlank(version) && Double.valueOf(version) > Double.valueOf(appVersionCode)) {
					//已有版本小于服务器版本
					sendMessageToUI(message, "new_version");
					return;
				}
			} else if ("login_destory".equals(businessId) || "login_out".equals(businessId)) {
				sendMessageToUI(message, businessId.toString());
				return;
			} else if ("addGrpMember".equals(businessId)
					||"exitGrp".equals(businessId)
					||"createGrp".equals(businessId)
					||"virtualGrpUpdateNotify".equals(businessId)
					||"becomeFriend".equals(businessId)) {
				//刷新通讯录
				getContactFromService(null,null);
			} else if ("updateGrpName".equals(businessId)) {
				String sessionID = null;
				try {
					if (message.getValue("detail")!=null) {
						String detail = message.getValue("detail").toString();
						String[] detailTemp = detail.split(",");
						// The detail is comma-separated. Field 1, with field 0 replaced by the
						// current user id, gives the session; the new name runs from field 2 to
						// the end, so it may contain commas. For example, "u1,u1_g9,Team,A" seen
						// by user u2 gives session "p2g_u2_g9" and name "Team,A".
						sessionID = "p2g_"+detailTemp[1].replace(detailTemp[0], DE.getUserId());
						String changeGRPName = detail.substring(detail.indexOf(detailTemp[2]), detail.length());
						//更新群聊名称
						MessageSession messageSesion = MessageSessionDao.queryMsgSessionById(sessionID);
						messageSesion.title = changeGRPName;//更新群聊名称
						MessageSessionDao.updateMessageSession(messageSesion);//更新session
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
				// The refresh carries the session and business ids so that the contact-change
				// broadcast can name the renamed group. If parsing failed, sessionID is null.
				getContactFromService(sessionID,businessId);
			} else if("notifyAppRefresh".equals(businessId)) {
				//刷新运用管理中的接口
				String sessionID =null;
				if (message.getValue("detail")!=null) {
					// The detail is appended to "p2p_" to form the session id; that session is
					// deleted before the app list is fetched again.
					sessionID = "p2p_"+message.getValue("detail").toString();
					try {
						//删除公众号聊天信息
						MessageSessionDao.deleteMessageSession(sessionID);
					} catch (SQLException e) {
						e.printStackTrace();
					}
				}
				Map<String, Object> params = new HashMap<String, Object>();
				params.put("user_id", DE.getUserId());
				// The reply replaces the public-account and dictionary tables and refreshes the
				// public sessions. The refresh times and both broadcasts are still sent if those
				// DAO writes fail, because the inner try only logs.
				ServerEngine.serverCall("queryApps", params, new ServerCallback() {
					@Override
					public boolean serverCallback(String tag, Map<String, Object> objectMap, boolean isSucc, int code, String desc, Map<String, Object> userData) {
						if (isSucc) {
							try {
								List<Map<String, Object>> msgs = (List<Map<String, Object>>) objectMap.get("apps");
								List<Map<String, Object>> dtlst = (List<Map<String, Object>>) objectMap.get("dict");
								try{
									PublicAccountDao.updataDBwithSQLiteStatement(msgs);
									DictDataAccountDao.updataDBwithSQLiteStatement(dtlst);
									MessageSessionDao.updatePublicSession();
								}catch (Exception e){
									e.printStackTrace();
								}
								DE.setGlobalVar("LAST_REFRESH_CONTACT_TIME", DateUtil.getCurrentDateTime());
								DE.setGlobalVar("LAST_REFRESH_PUBLIC_TIME", DateUtil.getCurrentDateTime());
								///发送刷新数据的广播
								Intent broadcast = new Intent("APP_REFRESH_BROADCAST");
								DE.getApplicationContext().sendBroadcast(broadcast);
								///运用中心处理广播
								Intent homebroadcast = new Intent("HOME_APP_REFRESH_BROADCAST");
								DE.getApplicationContext().sendBroadcast(homebroadcast);
							} catch (Exception e) {
								e.printStackTrace();
							}
						}
						return true;
					}
				},false);
			} else if ("endFriendship".equals(businessId)) {
				String sessionID =null;
				try {
					if (message.getValue("detail")!=null) {
						// Deletes the p2p session with the former friend. The contact refresh runs
						// even if the deletion fails.
						sessionID = "p2p_"+message.getValue("detail").toString();
						//删除聊天信息
						MessageSessionDao.deleteMessageSession(sessionID);
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
				//刷新通讯录
				getContactFromService(sessionID,businessId);
			}else if ("dropGrp".equals(businessId)) {
				String sessionID =null;
				try {
					if (message.getValue("detail")!=null) {
						String detail = message.getValue("detail").toString();
						String[] detailTemp = detail.split(",");
						// Uses the same session id rule as updateGrpName; the dropped group's
						// session is removed before the contact refresh.
						sessionID = "p2g_"+detailTemp[1].replace(detailTemp[0], DE.getUserId());
						//删除聊天信息
						MessageSessionDao.deleteMessageSession(sessionID);
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
				getContactFromService(sessionID,businessId);
			}
		}

		// Every message not returned above, commands included, is broadcast on its session id.
		sendMessageToUI(message, message.mesSesion_sess_id);
	}


	//从服务器刷新通讯录数据
	public void getContactFromService(final String sessionID,final String businessID) {


		Map<String, Object> txl = new HashMap<String, Object>();
		// Sends the version saved by the last contact update under the real-id key. On success,
		// the reply's txl goes through updateLocalDBContacts with the broadcast on, carrying
		// sessionID and businessID. A failed call changes nothing.
		txl.put("AddressBookVersion", StringUtil.Object2String(DE.getGlobalVar(DE.getUserRealId() + "AddressBookVersion")));
		//发送刷新通讯录的请求
		ServerEngine.serverCall("refreshAdBook", txl, new ServerCallback() {
			@Override
			public boolean serverCallback(String tag, Map<String, Object> objectMap, boolean isSucc, int code, String desc, Map<String, Object> userData) {
				if (isSucc) {
					try {
						Map txl = (Map) objectMap.get("txl");// map
						updateLocalDBContacts(txl,true,sessionID,businessID);
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
				return true;
			}
		},false);
	}


	/**
	 * Callers also pass tags such as "new_version", "login_out" or "re_calculate_num" in place of
	 * a session id, so receivers can tell these events apart. String concatenation turns a missing
	 * isremind into the text "null".
	 */
	public void sendMessageToUI(Message message, String sessionId) {
		Intent intent = new Intent(DE.getMessageBroadcastName());
		intent.putExtra("messageId", message.ID);
		intent.putExtra("messageType", message.messageType);
		intent.putExtra("messageText", message.text);
		intent.putExtra("senderId", message.senderId);
		intent.putExtra("receiverId", message.receiverId);
		intent.putExtra("isremind", message.getValue("isremind") + "");
		intent.putExtra("sessionId", sessionId);
		DE.getApplicationContext().sendBroadcast(intent);
	}


	//消息回执
	public void recepitMsg(List<String> mesList) {
		// A null or empty list sends nothing; otherwise all ids go in one receiptMessages call
		// under MSGS.
		if (mesList != null && mesList.size() > 0) {
			Map<String, Object> receivedMap = new HashMap<String, Object>();
			receivedMap.put("MSGS", mesList);
			ServerEngine.serverCall("receiptMessages", receivedMap, null);
		}
	}

	//查询单条消息状态
	public void queryMsgStatus(final Message msg) {
		Map<String, Object> params = new HashMap<String, Object>();
		// The id goes under MSGS as a one-element array.
		final String[] in = new String[1];
		in[0] = msg.ID;
		params.put("MSGS", in);

		// The state is set to "false" before the query and becomes "true" only if the reply lists
		// this id as read. Whenever the result is success, the message is then saved with
		// createOrUpdate, in either state.
		msg.state = "false";
		ServerEngine.serverCall("queryMsgStatus", params, new ServerCallback() {
			@Override
			public boolean serverCallback(String action, Map<String, Object> callBackObjMap, boolean isSucc, int code, String desc, Map<String, Object> userdata) {
				if (callBackObjMap.get("result") != null && ((String) callBackObjMap.get("result")).equals("success")) {
					List<String> ids = (List<String>) callBackObjMap.get("readMsgs");
					MessageSession messageSession = null;
					Log.d("ids", ids.toString());
					Dao<Message, String> messageDataDao = null;
					try {
						messageDataDao = DatabaseHelper.getHelper().getMessageDataDao();
						if (isSucc) {
							for (String strId : ids) {
								if (msg.ID.equals(strId)) {
									msg.state = "true";
									//读完未读消息，需要对消息进行消减
									messageSession = MessageSessionDao.queryMsgSessionById(msg.mesSesion_sess_id);
									if (messageSession != null) {
										if (messageSession.badgeNumber > 0) {
											// Decrements the unread badge and caps it at 99: 150
											// becomes 99 and 5 becomes 4. A badge of 0 is left
											// alone.
											messageSession.badgeNumber = messageSession.badgeNumber - 1 > 99 ? 99 : messageSession.badgeNumber - 1;
											MessageSessionDao.updateMessageSession(messageSession);
											sendMessageToUI(msg, "re_calculate_num");
										}
									}
								}
							}
						}
						messageDataDao.createOrUpdate(msg);
					} catch (SQLException e) {
						e.printStackTrace();
					}
				} else {
					Log.e("queryMsgStatus", "error");
				}
				return false;
			}
		});
	}

	//PC端已读消息处理，消减未读数
	public void dealReadInPC(List<String> pcMessIds) {
		// For each id read on the PC, only a locally stored message still in state "false" lowers
		// its session badge by one, with the same 99 cap, and triggers a re_calculate_num
		// broadcast. A null list is ignored.
		if (pcMessIds != null) {
			for (String strId : pcMessIds) {
				Message message = MessageDao.queryMsgByID(strId);
				if (message != null && message.state.equals("false")) {
					try {
						MessageSession messageSession = MessageSessionDao.queryMsgSessionById(message.mesSesion_sess_id);
						if (messageSession != null && messageSession.badgeNumber > 0) {
							messageSession.badgeNumber = messageSession.badgeNumber - 1 > 99 ? 99 : messageSession.badgeNumber - 1;
							MessageSessionDao.updateMessageSession(messageSession);
							sendMessageToUI(message, "re_calculate_num");
						}
					} catch (SQLException e) {
						e.printStackTrace();
					}
				}
			}
		}
	}


	//通知栏通知
	public void sendNotification(Message message) {



		// Posts the schedule reminder with sound, vibration and auto-cancel. Tapping it opens
		// ScheduleRemindActivity with the message detail.
		NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		Notification notify = new Notification(R.drawable.ic_launcher, "日程通知", System.currentTimeMillis());
		//设置声音和震动提示
		notify.defaults |= Notification.DEFAULT_SOUND;
		notify.defaults |= Notification.DEFAULT_VIBRATE;
		notify.flags = android.app.Notification.FLAG_AUTO_CANCEL;
		Intent intent = new Intent(context, ScheduleRemindActivity.class);
		intent.putExtra("detail",(String) message.getValue("detail"));
		PendingIntent pendingIntent = PendingIntent.getActivity(context, 100, intent, PendingIntent.FLAG_ONE_SHOT);
		notify.contentIntent = pendingIntent;
		// The fixed notification id 200 means each new alarm replaces the previous notification.
		// FLAG_ONE_SHOT lets its pending intent be sent only once.
		notificationManager.notify(200, notify);
	}



	/**
	 * Must be called before any path that uses context, which means the schedule-alarm branches
	 * and sendNotification.
	 */
	public void setContext(Context context) {
		this.context = context;
	}

	/**
	 * A process-wide static holder for one map: setData replaces it, and getData returns the
	 * latest map, or null before any set.
	 */
	static class checkindata{
		private static Map<String,Object> mObjectList ;

		public static boolean hasData(){
			return  mObjectList == null ;
		}
		public static void setData(Map<String,Object> objectList){
			mObjectList = objectList;
		}
		public static Map<String,Object> getData(){
			return mObjectList;
		}
	}

}
