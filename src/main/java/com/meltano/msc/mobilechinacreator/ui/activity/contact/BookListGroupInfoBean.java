/*
 * Plain holder of one address-book group's fields, each a String with its own getter and setter,
 * so counts and times arrive as text.
 */
package com.meltano.msc.mobilechinacreator.ui.activity.contact;

/**
 * One group of a grouped private address book, as queryAdBookGroup lists it; every field is a
 * String and may be empty.
 */
public class BookListGroupInfoBean {
	private String cAdbookId;
	/**
	 * count is text, so parse it before any arithmetic and allow for an empty value.
	 */
	private String count;
	private String creatrTime;
	private String groupId;
	private String name;
	private String sn;
	private String status;
	private String hasGroup;

	public String getcAdbookId() { return cAdbookId; }
	public void setcAdbookId(String cAdbookId) { this.cAdbookId = cAdbookId; }
	public String getCount() { return count; }
	public void setCount(String count) { this.count = count; }
	public String getCreatrTime() { return creatrTime; }
	public void setCreatrTime(String creatrTime) { this.creatrTime = creatrTime; }
	public String getGroupId() { return groupId; }
	public void setGroupId(String groupId) { this.groupId = groupId; }
	public String getName() { return name; }
	public void setName(String name) { this.name = name; }
	public String getSn() { return sn; }
	public void setSn(String sn) { this.sn = sn; }
	public String getStatus() { return status; }
	public void setStatus(String status) { this.status = status; }
	public String getHasGroup() { return hasGroup; }
	public void setHasGroup(String hasGroup) { this.hasGroup = hasGroup; }
}
