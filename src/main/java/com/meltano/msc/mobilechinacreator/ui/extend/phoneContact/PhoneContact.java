/*
 * Holds one row of the phone contact list as plain fields with getters and setters and no checks.
 * Every String field starts as null and splite starts as false until a setter changes it.
 */
package com.meltano.msc.mobilechinacreator.ui.extend.phoneContact;

/**
 * 手机联系人：one phone number of a contact of the device, or (splite) a letter header row.
 */
public class PhoneContact {
	private String contactId;
	private String contactName;
	private String phoneNumber;
	private String contactPinyin;
	private String headImage;//头像背景色 "#RRGGBB"
	private boolean splite;

	public String getContactId() { return contactId; }
	public void setContactId(String contactId) { this.contactId = contactId; }
	public String getContactName() { return contactName; }
	public void setContactName(String contactName) { this.contactName = contactName; }
	public String getPhoneNumber() { return phoneNumber; }
	public void setPhoneNumber(String phoneNumber) { this.phoneNumber = phoneNumber; }
	public String getContactPinyin() { return contactPinyin; }
	public void setContactPinyin(String contactPinyin) { this.contactPinyin = contactPinyin; }
	public String getHeadImage() { return headImage; }
	public void setHeadImage(String headImage) { this.headImage = headImage; }
	public boolean isSplite() { return splite; }
	public void setSplite(boolean splite) { this.splite = splite; }
}
