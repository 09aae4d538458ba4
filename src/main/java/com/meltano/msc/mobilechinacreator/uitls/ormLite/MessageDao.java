/*
 * Static query and update helpers for the message table, each fetching the DAO from the helper
 * inherited from DBArray. Messages are grouped by the indexed mesSesion_sess_id column and ordered
 * by update_time: newest first for paging and latest lookups, oldest first for searches. Fetching
 * unread ids also writes, because those rows are marked read. The chart search filters URL and
 * news rows in memory using each message's stored JSON and returns a flat list with unsaved
 * separator messages between groups.
 */
package com.meltano.msc.mobilechinacreator.uitls.ormLite;

import com.meltano.msc.mobilechinacreator.uitls.StringUtil;
import com.google.gson.internal.StringMap;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.DeleteBuilder;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.Where;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

public class MessageDao extends DBArray {

	/**
	 * 通过sessionId查找dbfile中对应的消息数量
	 * 
	 * @param mesSessionId
	 * @return int 查询到的消息数量
	 */
	public static int queryMsgCountBySeesion(String mesSessionId) {
		int count = 0;
		try {
			Dao<Message, String> messageDao = getHelper().getMessageDataDao();
			QueryBuilder<Message, String> qbMessage = messageDao.queryBuilder();
			Where<Message, String> wherd = qbMessage.where();
			wherd.eq("mesSesion_sess_id", mesSessionId);
			// Loads every matching row just to count it; on SQLException the count falls back to
			// 0.
			List<Message> messagesList = wherd.query();
			count = messagesList.size();
		} catch (SQLException e) {
			e.printStackTrace();
			count = 0;
		}
		return count;
	}

	/**
	 * 查询语句 向指定的表中插入指定的值
	 */
	public static void insertMessage(Message message) throws SQLException {
		Dao<Message, String> messageDao = getHelper().getMessageDataDao();
		// createOrUpdate keys on ID, so a message with an existing ID overwrites that row.
		messageDao.createOrUpdate(message);
	}

	/**
	 * 通过ID去找到数据库中有没有存在这条数据 同时满足
	 * 
	 * @param msgId
	 * @param msgSessionId
	 * @return 存在返回该Message 否则null
	 * @throws SQLException
	 */
	public static Message queryMsgByID(String msgId, String msgSessionId) throws SQLException {
		Dao<Message, String> messageDao = getHelper().getMessageDataDao();
		QueryBuilder<Message, String> qbMessage = messageDao.queryBuilder();
		List<Message> messagesList = null;
		// A null session id drops the session filter and matches on ID alone; with several hits
		// only the first is returned.
		if (msgSessionId != null) {
			messagesList = qbMessage.where().eq("ID", msgId).and().eq("mesSesion_sess_id",
					msgSessionId).query();
		} else {
			messagesList = qbMessage.where().eq("ID", msgId).query();
		}
		if (messagesList != null && messagesList.size() > 0) {
			return messagesList.get(0);
		} else {
			return null;
		}
	}

	/**
	 * 获取指定会话中的消息
	 * 
	 * @param mesSesion_sess_id
	 *            (会话id)
	 * @return List<Message>
	 * @throws SQLException
	 */
	public static List<Message> queryMessageBySessionId(String mesSesion_sess_id) throws SQLException {
		Dao<Message, String> messageDao = getHelper().getMessageDataDao();
		QueryBuilder<Message, String> qbMessage = messageDao.queryBuilder();
		List<Message> messagesList = qbMessage.where().eq("mesSesion_sess_id", mesSesion_sess_id).query();

		return messagesList;
	}

	/**
	 * 获取指定会话中的消息 按照时间逆序
	 * 
	 * @param mesSesion_sess_id
	 *            (会话id)
	 * @param offset
	 *            从第几条开始
	 * @param limit
	 *            选取多少个
	 * @return List<Message>
	 * @throws SQLException
	 */
	public static List<Message> queryMessageBySessionId(String mesSesion_sess_id, int offset, int limit) throws SQLException {
		Dao<Message, String> messageDao = getHelper().getMessageDataDao();
		QueryBuilder<Message, String> qbMessage = messageDao.queryBuilder();
		// Sorts by update_time descending before applying offset and limit, so offset 20 and limit
		// 10 return the 21st to 30th newest messages of the session.
		List<Message> messagesList = qbMessage.limit((long) limit).offset((long) offset).orderBy("update_time",
				false).where().eq("mesSesion_sess_id", mesSesion_sess_id).query();

		return messagesList;
	}

	/**
	 * 获取其他包含“消息”的信息 新闻/链接
	 * 
	 * @param value
	 *            (搜索的内容)
	 * @return List<Message>
	 * @throws SQLException
	 */
	@SuppressWarnings({ "unchecked", "rawtypes" })
	public static List<Message> queryMessageByChart(String value) throws SQLException {
		Dao<Message, String> messageDao = getHelper().getMessageDataDao();
		QueryBuilder<Message, String> qbMessage = messageDao.queryBuilder();

		// Rows come back oldest first, and that order is kept inside each group below.
		List<Message> messages = qbMessage.orderBy("update_time", true).where().eq("mediaType",
				Message.MEDIATYPE_URL).or().eq("mediaType", Message.MEDIATYPE_NEWS).query();
		// Returns null only when there are no URL or news rows at all; if rows exist but none
		// match, the result is an empty list.
		if (messages.size() == 0) {
			return null;
		} else {
			List<Message> mNews = new ArrayList<Message>();
			List<Message> mUrl = new ArrayList<Message>();
			for (Message m : messages) {
				if (m.mediaType.equals(Message.MEDIATYPE_NEWS)) {
					// News rows keep their content under the media type name, and the first entry
					// of its Articles list supplies the title and description that are searched.
					Map<String, Object> map = (StringMap) m.getValue(m.mediaType);

					Object articlesObject = map.get("Articles");
					List articles = (List) (articlesObject);
					StringMap article = (StringMap) articles.get(0);
					String title = StringUtil.Object2String(article.get("Title"));
					String description = StringUtil.Object2String(article.get("Description"));
					// Matching is a case-sensitive substring test; a match clears isNormal so the
					// list can render the row as a search hit.
					if (title.contains(value) || description.contains(value)) {
						m.isNormal = false;
						mNews.add(m);
					}
				} else {
					// URL rows with no stored value under their media type are skipped; otherwise
					// their title or author is tested.
					if (m.getValue(m.mediaType) != null) {
						Map<String, Object> map = (Map<String, Object>) m.getValue(m.mediaType);
						String title = StringUtil.Object2String(map.get("title"));
						String author = StringUtil.Object2String(map.get("author"));
						if (title.contains(value) || author.contains(value)) {
							m.isNormal = false;
							mUrl.add(m);
						}
					} 
					
				}
			}
			// The query result list is reused for the output: each non-empty group gets a
			// separator message with isSplit set and NAME as its heading, news before links. For
			// example, one matching news row and no URL hits give [news separator, that row].
			messages.clear();

			Message mNewsSpit = new Message();
			mNewsSpit.isSplit = true;
			mNewsSpit.NAME = "新闻";
			if (mNews.size() > 0) {
				messages.add(mNewsSpit);
			}
			messages.addAll(mNews);

			Message mUrlSplit = new Message();
			mUrlSplit.isSplit = true;
			mUrlSplit.NAME = "链接";
			if (mUrl.size() > 0) {
				messages.add(mUrlSplit);
			}
			messages.addAll(mUrl);
			return messages;
		}

	}

	/**
	 * 获取其他包含“消息”的信息 （排除“新闻”，“链接”）
	 * 
	 * @param value
	 *            (搜索的内容)
	 * @return List<Message>
	 * @throws SQLException
	 */
	public static List<Message> queryMessageByString(String value) throws SQLException {
		Dao<Message, String> messageDao = getHelper().getMessageDataDao();
		QueryBuilder<Message, String> qbMessage = messageDao.queryBuilder();
		// Selects only the session id column with DISTINCT, so each returned Message has just
		// mesSesion_sess_id filled, one per session whose text contains the value, with URL and
		// news rows excluded. The value goes into a LIKE pattern, so % or _ inside it act as
		// wildcards.
		List<Message> messages = qbMessage.selectColumns("mesSesion_sess_id").distinct().orderBy(
				"update_time", true).where().like("text", "%" + value + "%").and().ne("mediaType",
				Message.MEDIATYPE_URL).and().ne("mediaType", Message.MEDIATYPE_NEWS).query();
		return messages;
	}

	/**
	 * 获取指定会话中的消息 按照时间逆序
	 * 
	 * @param data
	 *            (起始时间)
	 * @param mesSesion_sess_id
	 *            (会话id)
	 * @return List<Message>
	 * @throws SQLException
	 */
	public static List<Message> queryMessageByDateAndSessionId(Date data, String mesSesion_sess_id) throws SQLException {
		Dao<Message, String> messageDao = getHelper().getMessageDataDao();
		QueryBuilder<Message, String> qbMessage = messageDao.queryBuilder();
		// Returns rows whose update_time is at or after the given date, newest first.
		List<Message> messagesList = qbMessage.orderBy("update_time", false).where().eq(
				"mesSesion_sess_id", mesSesion_sess_id).and().ge("update_time", data).query();
		return messagesList;
	}

	/**
	 * 获取该会话中对应的消息 按照time顺序排列
	 * 
	 * @param value
	 *            (搜索的内容)
	 * @param mesSesion_sess_id
	 *            (sessionid)
	 * @return List<Message>
	 * @throws SQLException
	 */
	public static List<Message> queryMessageByStringAndSession(String value, String mesSesion_sess_id) throws SQLException {
		Dao<Message, String> messageDao = getHelper().getMessageDataDao();
		QueryBuilder<Message, String> qbMessage = messageDao.queryBuilder();

		// Uses the same LIKE text match as queryMessageByString but within one session, returning
		// full rows oldest first.
		List<Message> messages = qbMessage.orderBy("update_time", true).where().like("text", "%" + value + "%").and().eq(
				"mesSesion_sess_id", mesSesion_sess_id).query();
		return messages;
	}

	/**
	 * 获取指定会话中的消息的最早时间
	 * 
	 * @param String
	 *            mesSesion_sess_id
	 * @return Date
	 * @throws SQLException
	 */
	public static Date queryMessageUpdateTimeBySessionId(String mesSesion_sess_id) throws SQLException {
		Dao<Message, String> messageDao = getHelper().getMessageDataDao();
		QueryBuilder<Message, String> qbMessage = messageDao.queryBuilder();

		// Ascending order with limit 1 picks the earliest message; an empty session gives null.
		List<Message> messages = qbMessage.limit((long) 1).offset((long) 0).orderBy("update_time", true).where().eq(
				"mesSesion_sess_id", mesSesion_sess_id).query();
		if (messages.size() == 0) {
			return null;
		} else {
			return messages.get(0).update_time;
		}
	}

	/**
	 * 获取指定会话中的最新消息
	 * 
	 * @param String
	 *            mesSesion_sess_id
	 * @return Message
	 * @throws SQLException
	 */
	public static Message queryMessageBySessionIdUpdateTime(String mesSesion_sess_id) throws SQLException {
		Dao<Message, String> messageDao = getHelper().getMessageDataDao();
		QueryBuilder<Message, String> qbMessage = messageDao.queryBuilder();

		// Descending order with limit 1 picks the newest message in the session, or null if it has
		// none.
		List<Message> messages = qbMessage.limit((long) 1).offset((long) 0).orderBy("update_time", false).where().eq(
				"mesSesion_sess_id", mesSesion_sess_id).query();
		if (messages.size() == 0) {
			return null;
		} else {
			return messages.get(0);
		}
	}

	/**
	 * 获取所有Message的最新时间
	 * 
	 * @return Date
	 * @throws SQLException
	 */
	public static Date queryMessageUpdateTime() throws SQLException {
		Dao<Message, String> messageDao = getHelper().getMessageDataDao();

		QueryBuilder<Message, String> qbMessage = messageDao.queryBuilder();
		// No where clause, so this is the newest update_time across every session; an empty table
		// gives null.
		List<Message> messages = qbMessage.limit((long) 1).offset((long) 0).orderBy("update_time", false).query();
		if (messages.size() == 0) {
			return null;
		} else {

			return messages.get(0).update_time;
		}
	}

	/**
	 * 获取指定会话中的未读消息 同时将未读消息转变为已读 返回未读消息的ID
	 * 
	 * @param String
	 *            mesSesion_sess_id
	 * @param String
	 *            state
	 * @return List<String>
	 * @throws SQLException
	 */
	public static List<String> queryMessageByState(String mesSesion_sess_id, String state) throws SQLException {
		List<String> IDs = new ArrayList<String>();
		Dao<Message, String> messageDao = getHelper().getMessageDataDao();
		QueryBuilder<Message, String> qbMessage = messageDao.queryBuilder();
		// ne("state","true") treats any non-null value other than "true" as unread, including the
		// "false" default and the empty string the constructors set; rows whose state is NULL fail
		// the SQL comparison and are left out. Each hit is marked "true" and saved one at a time,
		// so an exception partway leaves earlier rows already marked.
		List<Message> messages = qbMessage.orderBy("update_time", false).where().eq(
				"mesSesion_sess_id", mesSesion_sess_id).and().ne("state", "true").query();
		for (Message m : messages) {
			IDs.add(m.ID);
			m.state = "true";
			messageDao.createOrUpdate(m);
		}
		return IDs;
	}

	/**
	 * Unlike queryMessageByState, only the exact value "false" counts as unread here; the list
	 * holds the message's ID when it was flipped to read and saved, and is otherwise empty.
	 */
	public static List<String> queryMessageByOnlyState(Message m) throws SQLException {
		List<String> IDs = new ArrayList<String>();
		Dao<Message, String> messageDao = getHelper().getMessageDataDao();
		if (m.state.equals("false")) {
			IDs.add(m.ID);
			m.state = "true";
			messageDao.createOrUpdate(m);
		}
		return IDs;
	}

	/**
	 * 通过消息id查找
	 * 
	 * @param mesId
	 * @return 存在返回该Message 否则null
	 */
	public static Message queryMsgByID(String mesId) {
		Dao<Message, String> messageDao;
		try {
			messageDao = getHelper().getMessageDataDao();
			// queryForId yields null when no row has this ID; SQL errors are printed and also give
			// null.
			Message m = messageDao.queryForId(mesId);
			return m;
		} catch (SQLException e) {
			e.printStackTrace();
			return null;
		}

	}

	/**
	 * 删除指定对象 根据消息的Id
	 * 
	 * @param ID
	 *            消息id
	 */
	public static void deleteMessageById(String ID) throws SQLException {
		Dao<Message, String> messageDao = getHelper().getMessageDataDao();
		messageDao.deleteById(ID);
	}

	/**
	 * 通过sessionid来删除数据库中的消息
	 * 
	 * @param String
	 *            mesSesion_sess_id
	 * @throws SQLException
	 */
	public static void deleteMessageBySessId(String mesSesion_sess_id) throws SQLException {
		Dao<Message, String> messageDao = getHelper().getMessageDataDao();
		DeleteBuilder<Message, String> deleteBuilderMessage = messageDao.deleteBuilder();
		deleteBuilderMessage.where().eq("mesSesion_sess_id", mesSesion_sess_id);
		deleteBuilderMessage.delete();
	}

	/**
	 * 修改数据库中Message的otherInfo字段
	 * 
	 * @param m
	 *            当前Message
	 * @param key
	 * @param value
	 * @param update_Time
	 *            更新的时间
	 * @throws SQLException
	 */
	public static void updataMessageAddOtherInfo(Message m, String key, String value, Date update_Time) throws SQLException {
		// putValue changes the in-memory otherInfo of m, and createOrUpdate then writes the whole
		// record, so any other unsaved edits on m are persisted too. A null time keeps the
		// existing update_time.
		Dao<Message, String> messageDao = getHelper().getMessageDataDao();
		m.putValue(key, value);
		if (update_Time != null) {
			m.update_time = update_Time;
		}
		messageDao.createOrUpdate(m);
	}

	/**
	 * 更新数据库中Message的otherInfo字段， 写入一批键值对
	 * 
	 * @param m
	 * @param other
	 * @param Update_Time
	 * @throws SQLException
	 */
	public static void updataMessageAddOtherInfo(Message m, Map<String, Object> other, Date Update_Time) throws SQLException {
		Dao<Message, String> messageDao = getHelper().getMessageDataDao();
		// Batch form of the method above; the same null-time rule applies.
		m.putValues(other);
		if (Update_Time != null) {
			m.update_time = Update_Time;
		}
		messageDao.createOrUpdate(m);
	}

	/**
	 * 全部删除
	 * 
	 * @throws SQLException
	 */
	public static void deleteMessageAll() throws SQLException {
		Dao<Message, String> messageDao = getHelper().getMessageDataDao();
		// A delete builder with no where clause removes every message row.
		DeleteBuilder<Message, String> deleteBuilderMessage = messageDao.deleteBuilder();
		deleteBuilderMessage.delete();
	}

	/**
	 * 清除消息记录
	 * 
	 * @param clearTime
	 *            早于该日期(yyyy-MM-dd)的消息被删除
	 */
	public static void deleteMessageByTime(String clearTime) throws SQLException {
		Dao<Message, String> messageDao = getHelper().getMessageDataDao();
		// SQLite's strftime reduces update_time to its day as yyyy-MM-dd, and comparing those
		// zero-padded strings with < follows calendar order; messages on the clearTime day itself
		// are kept because the test is strict.
		String deleteSQL = "delete from message  where strftime('%Y-%m-%d',update_time)<?";
		messageDao.executeRaw(deleteSQL, clearTime);
	}

	/**
	 * 清除该会话中的消息记录
	 * 
	 * @param clearTime
	 *            早于该日期(yyyy-MM-dd)的消息被删除
	 */
	public static void deleteMessageByTime(String clearTime, String sessId) throws SQLException {
		Dao<Message, String> messageDao = getHelper().getMessageDataDao();
		// Same day-level cutoff as above, limited to one session.
		String deleteSQL = "delete from message  where strftime('%Y-%m-%d',update_time)<? and mesSesion_sess_id= ?";
		messageDao.executeRaw(deleteSQL, clearTime, sessId);
	}

}
