package com.meltano.msc.mobilechinacreator.entity;

/** The content of a pushed record, as far as the push handling reads it. */
public class MQTTContent {

	private String messageType;
	private String groupId;

	public String getMessageType() {
		return messageType;
	}

	public String getGroupId() {
		return groupId;
	}
}
