/*
 * Holds five String values, each with a plain getter and setter; nothing is parsed, checked or
 * defaulted, so an unset value stays null.
 */
package com.meltano.msc.mobilechinacreator.ui.activity.contact;

public class OtherInfoBean {
	private String hasGroup;
	private String cAdbookId;
	private String adbookType;
	private String status;
	private String isOfficial;

	public String getHasGroup() {
		return hasGroup;
	}

	public void setHasGroup(String hasGroup) {
		this.hasGroup = hasGroup;
	}

	public String getcAdbookId() {
		return cAdbookId;
	}

	public void setcAdbookId(String cAdbookId) {
		this.cAdbookId = cAdbookId;
	}

	public String getAdbookType() {
		return adbookType;
	}

	public void setAdbookType(String adbookType) {
		this.adbookType = adbookType;
	}

	public String getStatus() {
		return status;
	}

	public void setStatus(String status) {
		this.status = status;
	}

	public String getIsOfficial() {
		return isOfficial;
	}

	public void setIsOfficial(String isOfficial) {
		this.isOfficial = isOfficial;
	}

}
