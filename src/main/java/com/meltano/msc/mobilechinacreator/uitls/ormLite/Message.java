/*
 * Maps one chat message to the ORMLite "message" table and builds it either from explicit
 * arguments or from a server-style map, whose unrecognised keys are serialised to JSON in the
 * inherited otherInfo field. Fields without @DatabaseField carry display flags for search results
 * and are not stored. Static helpers turn a media URL into a local file path by hashing it with
 * MD5 under the media directory that DE reports, so a given URL maps to one file name.
 */
package com.meltano.msc.mobilechinacreator.uitls.ormLite;

import com.meltano.msc.mobilechinacreator.dataengine.DE;
import com.meltano.msc.mobilechinacreator.dataengine.StorageEngine;
import com.meltano.msc.mobilechinacreator.uitls.DateUtil;
import com.meltano.msc.mobilechinacreator.uitls.StringUtil;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.io.File;
import java.io.Serializable;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

/**
 * 消息表
 * message数据结构
 */
@DatabaseTable(tableName = "message")
public class Message extends DBRecord implements Serializable {

	/**
	 * 消息类型
	 */
	public static final String MESSAGE_TYPE_CMD = "cmd";// 命令
	public static final String MESSAGE_TYPE_P2P = "p2p";// 个人到个人//Peer to
														// Peer
	public static final String MESSAGE_TYPE_P2G = "p2g";// 个人到群组//Peer to Group
	/** 主动发送通知消息 */
	public static final String MESSAGE_TYPE_GROUP_SEND_NOTIFICATION = "notice";

	public static final String MESSAGE_TYPE_OUTER_SYSTEM = "outerSystem";//外部数据
	/** 好友验证消息 */
	public static final String MESSAGE_TYPE_FRIEND = "friendValidate";

	/**
	 * 消息媒体类型 audio(音频)、picture（图片）、video（视频）、news（图文新闻）、url（网页链接）、
	 * sign(签到)、faceimage(人脸检测到的图片) text(文本)
	 */
	public static final String MEDIATYPE_AUDIO = "audio";
	public static final String MEDIATYPE_PICTURE = "picture";
	public static final String MEDIATYPE_VIDEO = "video";
	public static final String MEDIATYPE_NEWS = "news";
	public static final String MEDIATYPE_URL = "url";
	public static final String MEDIATYPE_SIGN = "sign";
	public static final String MEDIATYPE_FACEIMAGE = "faceimage";
	public static final String MEDIATYPE_TEXT = "text";

	/**
	 * Not annotated, so not persisted; MessageDao sets it to a section heading on separator rows.
	 */
	public String NAME; // 名字

	/** 消息标示 */
	@DatabaseField(id = true)
	public String ID;

	@DatabaseField
	public String receiverId;

	@DatabaseField
	public String sequences;

	@DatabaseField
	public String user_id;

	@DatabaseField
	public String ut_id;

	/**
	 * 消息正文摘要(为了查询方便，也加到数据库字段中) 消息的主要内容，如有附加信息，可转换为字符串存在此字段中。如果是语音消息，该字段存储
	 * 语音文件在网上的存放路径。
	 */
	@DatabaseField
	public String text;

	/** 发送者Id */
	@DatabaseField
	public String senderId;

	/**
	 * 消息类型 message类型(p2p(点对点)、p2g(点对群)、noticce(群发通知)、cmd、outerSystem(外部数据)
	 */
	@DatabaseField
	public String messageType;

	/**
	 * 消息媒体类型 audio(音频)、picture（图片）、video（视频）、news（图文新闻）、url（网页链接）、 text(文本)
	 */
	@DatabaseField
	public String mediaType;

	/** 是否已读 */
	@DatabaseField(defaultValue = "false")
	public String state;

	/** 声音的长度 */
	@DatabaseField
	public String length;

	/** 所属的会话id 数据库关系 */
	@DatabaseField(index = true)
	public String mesSesion_sess_id;

	/**
	 * Transient display flags: MessageDao.queryMessageByChart marks separators with isSplit and
	 * marks search hits by clearing isNormal.
	 */
	public boolean isSplit = false;
	public boolean isNews = false;
	public boolean isNormal = true; // 判断是否是正常的聊天记录还是搜索的时候的特殊消息
	public boolean moreDetail = false;

	public Message() {

	}

	public void setMessageSession(String sessionId) {
		this.mesSesion_sess_id = sessionId;
	}

	/**
	 * The generated ID joins sender, receiver and type with underscores and then appends a random
	 * double, because multiplication binds before concatenation: for sender a, receiver b, type
	 * p2p and a random value of 0.5 the ID is a_b_p2p1.0737418235E9. state and length start empty,
	 * and others, when given, become JSON.
	 */
	public Message(String senderId, String receiverId, String messageType, String mediaType, String content,
			Map<String, Object> others, Date sendTime) {
		super();
		this.ID = senderId + "_" + receiverId + "_" + messageType
				+ (double) Math.random() * Integer.MAX_VALUE;
		this.receiverId = receiverId;
		this.sequences = "";
		this.user_id = "";

		this.ut_id = "";
		this.text = content;
		this.messageType = messageType;
		this.senderId = senderId;
		this.mediaType = mediaType;

		this.update_time = sendTime;

		this.state = "";
		this.length = "";
		if (others != null) {
			this.otherInfo = gson.toJson(others);
		} else {
			this.otherInfo = "";
		}

	}

	@SuppressWarnings("unchecked")
	public Message(Map<String, Object> map, Object Id, Object sendTime) {
		super();
		// Copies the map first so that removing consumed keys below leaves the caller's map
		// untouched.
		Map<String, Object> other = new HashMap<String, Object>(map);

		this.ID = StringUtil.Object2String(Id);
		this.receiverId = StringUtil.Object2String(other.get("receiverId"));
		this.sequences = StringUtil.Object2String(other.get("sequences"));
		this.user_id = StringUtil.Object2String(other.get("user_id"));

		this.ut_id = StringUtil.Object2String(other.get("UT_ID"));
		this.text = StringUtil.Object2String(other.get("text"));

		this.senderId = StringUtil.Object2String(other.get("senderId"));
		this.messageType = StringUtil.Object2String(other.get("messageType"));
		this.mediaType = StringUtil.Object2String(other.get("mediaType"));

		// A null sendTime argument falls back to the map's sendTime key, then to update_time,
		// before DateUtil converts it.
		if (sendTime == null) {
			if (other.get("sendTime") == null) {
				sendTime = other.get("update_time");
			} else {
				sendTime = other.get("sendTime");
			}
		}
		this.update_time = DateUtil.getServceiTime(sendTime);

		this.state = StringUtil.Object2String(other.get("state"));

		this.length = StringUtil.Object2String(other.get("length"));

		// For p2p messages a non-blank receiverUserId replaces the receiverId read above.
		if (other.get("messageType").equals(MESSAGE_TYPE_P2P) && !StringUtil.isObjectBlank(other.get("receiverUserId"))) {
			this.receiverId = StringUtil.Object2String(other.get("receiverUserId"));
		}
		// 移除其他额带的东西
		other.remove("receiverId");
		other.remove("sequences");
		other.remove("user_id");
		other.remove("ut_id");
		other.remove("UT_ID");
		other.remove("text");
		other.remove("senderId");
		other.remove("messageType");
		other.remove("mediaType");
		other.remove("update_time");
		other.remove("state");
		other.remove("length");

		// Keys not removed above, such as sendTime and receiverUserId, stay in the JSON written to
		// otherInfo.
		this.otherInfo = gson.toJson(other);

	}

	public String getMessageType() {
		return messageType;
	}

	public String getMediaType() {
		return mediaType;
	}

	@Override
	public String toString() {
		return "Message [ID=" + this.ID + ", receiverId=" + this.receiverId + ", sequences=" + this.sequences
				+ ", user_id=" + this.user_id + ", senderId=" + this.senderId + ", messageType=" + this.messageType
				+ ", mediaType=" + this.mediaType + ", state=" + this.state + ", length=" + this.length
				+ ", mesSesion_sess_id=" + this.mesSesion_sess_id + ", ut_id=" + this.ut_id + ", text=" + this.text
				+ "]";
	}

	/**
	 * True when the sender id equals the receiver id; a null senderId throws.
	 */
	public boolean isSendMine() {
		return senderId.equals(receiverId);
	}

	/**
	 * Compares senderId with the logged-in user id that DE reports.
	 */
	public boolean isMine() {
		String us = DE.getUserId();
		return senderId.equals(us);
	}

	public String getMediaContent() {
		return text;
	}

	/**
	 * Writes data to the path derived from the URL by getMediaFileName and returns StorageEngine's
	 * result.
	 */
	public static boolean saveMediaFile(String url, byte[] data) {
		return StorageEngine.writeFile(getMediaFileName(url), data);
	}

	/**
	 * Hashes the URL's bytes in the platform default charset with MD5 and renders the digest as an
	 * unsigned hex number, so leading zero digits are dropped and the name can be shorter than 32
	 * characters. Returns null for a null URL or when hashing throws.
	 */
	public static String getMediaFileName(String url) {
		if (url == null) {
			return null;
		}
		String name = null;
		try {
			MessageDigest digest = MessageDigest.getInstance("MD5");
			digest.update(url.getBytes());
			name = new BigInteger(1, digest.digest()).toString(16);
			if (name == null) {
				return null;
			}
			return DE.getMediaPath() + name;

		} catch (Exception e) {

		}
		return null;
	}

	/**
	 * Wraps the hashed path in a File without checking that it exists.
	 */
	public static File getMediaFile(String url) {
		String name = getMediaFileName(url);
		return new File(name);

	}
}
