package com.meltano.msc.mobilechinacreator.entity;

/** One record of an MQTT push: the message id and its content. */
public class MQTTRecord {

	private String id;
	private MQTTContent content;

	public String getId() {
		return id;
	}

	public MQTTContent getContent() {
		return content;
	}
}
