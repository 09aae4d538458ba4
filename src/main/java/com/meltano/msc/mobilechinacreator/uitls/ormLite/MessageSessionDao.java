/*
 * Reads and writes chat sessions through the helper's ORMLite DAOs. updataDBwithSQLiteStatement
 * files each incoming or outgoing message into its session. It saves the message and derives the
 * session id from the message type. On first use it creates the session with a title and picture
 * taken from contacts, public accounts or the message itself. It then records group senders,
 * refreshes the summary text and time, and raises the unread count. The delete methods remove
 * messages through MessageDao along with the sessions.
 */
package com.meltano.msc.mobilechinacreator.uitls.ormLite;

import com.meltano.msc.mobilechinacreator.application.MSCApplication;
import com.meltano.msc.mobilechinacreator.uitls.StringUtil;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.SelectArg;

import java.sql.SQLException;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 消息会话表的操作
 * 会话id: p2p_对方id, p2g_群id, cmd_业务id(好友验证/入群申请/入群邀请), cmd_outerSystem, cmd_system
 */
public class MessageSessionDao extends DBArray {

	/**
	 * 按会话id查找
	 */
	public static MessageSession queryMsgSessionById(String sessId) throws SQLException {
		return getHelper().getMessageSessionDataDao().queryForId(sessId);
	}

	/**
	 * 保存会话
	 */
	public static void updateMessageSession(MessageSession session) throws SQLException {
		getHelper().getMessageSessionDataDao().createOrUpdate(session);
	}

	/**
	 * 所有会话 按时间逆序
	 */
	public static List<MessageSession> getAllMessageSession() throws SQLException {
		// Sorted by the update_time column, newest first.
		return getHelper().getMessageSessionDataDao().queryBuilder().orderBy("update_time", false).query();
	}

	/**
	 * 新建会话并保存
	 */
	public static MessageSession insertMessageSeesion2DB(String sessId, String sessType, String oppositeId, String title, String text,
			String sessionPic, String isremind, Date updateTime, Map<String, Object> others) throws SQLException {
		Dao<MessageSession, String> dao = getHelper().getMessageSessionDataDao();
		// A new session starts with an unread count of 0; createOrUpdate replaces any row that has
		// the same id.
		MessageSession session = new MessageSession(sessId, sessType, oppositeId, title, text, sessionPic, isremind, updateTime, others, 0);
		session.setDao(dao);
		dao.createOrUpdate(session);
		return session;
	}

	/**
	 * 保存一条收到/发出的消息 {id, content}，并新建或更新它的会话(标题、内容、时间、未读数)
	 */
	@SuppressWarnings("unchecked")
	public static Message updataDBwithSQLiteStatement(Map<String, Object> envelope) throws SQLException {
		Map<String, Object> content = (Map<String, Object>) envelope.get("content");
		Dao<Message, String> messageDao = getHelper().getMessageDataDao();
		Message message = new Message(content, envelope.get("id"), null);
		Message old = messageDao.queryForId(message.ID);
		boolean mine = message.isMine();
		if (old != null) {
			// A message already stored keeps its stored state, so saving it again does not make it
			// unread.
			message.state = old.state;
		} else if (!mine && StringUtil.isBlank(message.state)) {
			// A new message from someone else with no state starts as "false", which the badge
			// check below counts as unread.
			message.state = "false";
		}

		// 会话id、类型、对方id
		String sessType = message.messageType;
		String oppositeId;
		String businessId = StringUtil.Object2String(content.get("businessId"));
		// Group messages are keyed by the content's groupId, falling back to the receiver id.
		if ("p2g".equals(message.messageType)) {
			oppositeId = StringUtil.isObjectBlank(content.get("groupId")) ? message.receiverId : StringUtil.Object2String(content.get("groupId"));
		} else if ("outerSystem".equals(message.messageType) || "outerSystem".equals(message.senderId)) {
			sessType = "cmd";
			oppositeId = "outerSystem";
		} else if ("cmd".equals(message.messageType) || "friendValidate".equals(message.messageType)) {
			if ("friendValidate".equals(message.messageType) && StringUtil.isBlank(businessId)) {
				businessId = "friendValidate";
			}
			// A cmd message with businessId applyToJoinGrp goes to session cmd_applyToJoinGrp; any
			// other cmd businessId goes to cmd_system.
			if ("friendValidate".equals(businessId) || "applyToJoinGrp".equals(businessId) || "sendJoinGrpRequest".equals(businessId)) {
				sessType = "friendValidate";
				oppositeId = businessId;
			} else {
				sessType = "cmd";
				oppositeId = "system";
			}
		} else {
			sessType = "p2p";
			// One-to-one sessions are keyed by the other party: the receiver for one's own
			// messages, the sender otherwise.
			oppositeId = mine ? message.receiverId : message.senderId;
		}
		// Only p2p and p2g keep their own prefix; friendValidate and cmd sessions both get cmd_,
		// as in cmd_outerSystem.
		String sessId = ("p2p".equals(sessType) ? "p2p" : "p2g".equals(sessType) ? "p2g" : "cmd") + "_" + oppositeId;
		message.mesSesion_sess_id = sessId;
		message.setDao(messageDao);
		messageDao.createOrUpdate(message);

		Dao<MessageSession, String> sessionDao = getHelper().getMessageSessionDataDao();
		MessageSession session = sessionDao.queryForId(sessId);
		if (session == null) {
			String title = null;
			String pic = null;
			Map<String, Object> others = new HashMap<String, Object>();
			if ("p2p".equals(sessType) || "p2g".equals(sessType)) {
				Contact contact = ContactDao.getContactById(oppositeId);
				// A public account is looked up only when no contact matches.
				PublicAccount pa = contact == null ? PublicAccountDao.getPublicAccountById(oppositeId) : null;
				if (contact != null) {
					title = contact.NAME;
					pic = contact.HEAD_IMG;
				} else if (pa != null) {
					title = pa.appName;
					pic = pa.headImg;
				} else if ("p2g".equals(sessType)) {
					title = oppositeId;
				} else {
					title = mine ? oppositeId : StringUtil.Object2String(content.get("senderName"));
					pic = mine ? "" : StringUtil.Object2String(content.get("senderHeadImg"));
					if (StringUtil.isBlank(title)) {
						title = oppositeId;
					}
					// A session with a sender found in neither contacts nor public accounts is
					// flagged as a stranger in others.
					others.put("stranger", "1");
				}
			} else if ("friendValidate".equals(sessType)) {
				title = "friendValidate".equals(businessId) ? "好友验证" : "applyToJoinGrp".equals(businessId) ? "入群申请" : "入群邀请";
			} else if ("outerSystem".equals(oppositeId)) {
				title = "外部系统消息";
			}
			// New sessions start with reminders on ("1"), empty text and no unread messages; a
			// cmd_system session gets no title here.
			session = new MessageSession(sessId, sessType, oppositeId, title, "", pic, "1", message.update_time, others, 0);
		}
		session.setDao(sessionDao);

		// 群聊记录发送人的名字和头像
		if ("p2g".equals(sessType) && !StringUtil.isBlank(message.senderId)) {
			Map<String, Object> grupContacts = (Map<String, Object>) session.getValue("grupContacts");
			if (grupContacts == null) {
				grupContacts = new HashMap<String, Object>();
			}
			Map<String, Object> person = new HashMap<String, Object>();
			Contact sender = ContactDao.getContactById(message.senderId);
			person.put("senderName", sender != null ? sender.NAME : StringUtil.Object2String(content.get("senderName")));
			person.put("senderHeadImg", sender != null ? sender.HEAD_IMG : StringUtil.Object2String(content.get("senderHeadImg")));
			// One entry per sender id, overwritten by each message, so it holds the latest name
			// and picture.
			grupContacts.put(message.senderId, person);
			session.putValue("grupContacts", grupContacts);
		}

		// 最新的消息作为会话的摘要
		if (session.update_time == null || message.update_time == null || !message.update_time.before(session.update_time)) {
			session.update_time = message.update_time;
			if ("audio".equals(message.mediaType)) {
				session.text = "{语音}";
			} else if ("picture".equals(message.mediaType)) {
				session.text = "{图片}";
			} else if ("notice".equals(message.mediaType)) {
				session.text = "{通知消息}";
			} else if ("text".equals(message.mediaType) || "sign".equals(message.mediaType) || StringUtil.isBlank(message.mediaType)) {
				session.text = message.text;
			} else {
				session.text = "{多媒体消息}";
			}
		}

		// 未读数：别人发来的新消息，且该会话不在当前聊天界面
		boolean opened = "MessageDetailViewActivity".equals(MSCApplication.getInstance().currentAcivity)
				&& sessId.equals(MSCApplication.getInstance().currentSessionId);
		// Counted once per message id: a message already stored, one already read, or one arriving
		// while its own chat screen is open adds nothing.
		if (old == null && "false".equals(message.state) && !opened) {
			session.badgeNumber++;
		}
		sessionDao.createOrUpdate(session);
		return message;
	}

	/**
	 * 删除会话以及会话中的消息
	 */
	public static void deleteMessageSession(String sessId) throws SQLException {
		// The session's messages are deleted first, then the session row.
		MessageDao.deleteMessageBySessId(sessId);
		getHelper().getMessageSessionDataDao().deleteById(sessId);
	}

	/**
	 * 只删除会话(列表中滑动删除)
	 */
	public static void deleteOnlyMessageSession(String sessId) throws SQLException {
		// The session's messages stay stored.
		getHelper().getMessageSessionDataDao().deleteById(sessId);
	}

	/**
	 * 清空所有会话和消息
	 */
	public static void deleteMessageSessionAll() throws SQLException {
		MessageDao.deleteMessageAll();
		getHelper().getMessageSessionDataDao().deleteBuilder().delete();
	}

	/**
	 * 公众号刷新后，同步公众号会话的标题和头像
	 */
	public static void updatePublicSession() throws SQLException {
		Dao<MessageSession, String> dao = getHelper().getMessageSessionDataDao();
		// Public-account sessions are those whose id contains PUB; only those with a matching
		// account are changed.
		List<MessageSession> sessions = dao.queryBuilder().where().like("sess_id", new SelectArg("%PUB%")).query();
		for (MessageSession session : sessions) {
			PublicAccount pa = PublicAccountDao.getPublicAccountById(session.oppositeId);
			if (pa != null) {
				session.title = pa.appName;
				session.sessionPic = pa.headImg;
				dao.update(session);
			}
		}
	}

}
