/*
 * Maps one chat session row in the ORMLite "messagesession" table, keyed by sess_id and holding
 * the title, latest text, picture, badge count, peer or group id and reminder flag. The two public
 * constructors differ only in the badge: the shorter one starts it at 1 and the longer takes it
 * from the caller. Both set stickTime to an empty string and store the optional extra map as JSON
 * in the inherited otherInfo field, or an empty string when it is null.
 */
package com.meltano.msc.mobilechinacreator.uitls.ormLite;

import com.google.gson.Gson;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.util.Date;
import java.util.Map;

/**
 * 消息会话表
 */

@DatabaseTable(tableName = "messagesession")
public class MessageSession extends DBRecord {

	/** 消息会话标示 */
	@DatabaseField(id = true)
	public String sess_id;

	/** 会议、讨论组的头像 */
	@DatabaseField
	public String sessionPic;

	/** 最新消息 */
	@DatabaseField
	public String text;

	/** 会话标题 */
	@DatabaseField
	public String title;

	/** 显示在表上的记录数 */
	@DatabaseField
	public int badgeNumber;

	/**
	 * 聊天类型 p2p 点对点 p2g点对群 （也就是讨论组）
	 */
	@DatabaseField
	public String sessionType;

	/** 对点的Id或者讨论组的Id */
	@DatabaseField
	public String oppositeId;
	/** 不能为空，默认是提醒的 */
	@DatabaseField(defaultValue = "1")
	public String isremind;

	/** 置顶的时间戳 */
	@DatabaseField
	public String stickTime;

	/**
	 * ORMLite creates instances through this no-argument constructor when reading rows.
	 */
	MessageSession() {

	}

	public MessageSession(String sess_id, String sessionType,
			String oppositeId, String title, String text, String sessionPic,
			String Isremind, Date updateTime, Map<String, Object> others) {
		super();
		this.sess_id = sess_id;
		this.sessionPic = sessionPic;
		this.text = text;
		this.title = title;
		// A new session starts with a badge of 1; the longer constructor takes an explicit count
		// instead.
		this.badgeNumber = 1;
		this.sessionType = sessionType;
		this.oppositeId = oppositeId;
		this.update_time = updateTime;
		this.isremind = Isremind;
		this.stickTime="";
		if (others != null) {
			Gson gson = new Gson();
			this.otherInfo = gson.toJson(others);
		} else {
			this.otherInfo = "";
		}

	}

	public MessageSession(String sess_id, String sessionType,
			String oppositeId, String title, String text, String sessionPic,
			String Isremind, Date updateTime, Map<String, Object> others,
			int badgeNumber) {
		super();
		this.sess_id = sess_id;
		this.sessionPic = sessionPic;
		this.text = text;
		this.title = title;
		this.badgeNumber = badgeNumber;
		this.sessionType = sessionType;
		this.oppositeId = oppositeId;
		this.update_time = updateTime;
		this.isremind = Isremind;
		this.stickTime="";

		if (others != null) {
			Gson gson = new Gson();
			this.otherInfo = gson.toJson(others);
		} else {
			this.otherInfo = "";
		}

	}

}
