/* Stand-in for the Baidu location SDK, which is not served: the device's location comes from a setting (see LocationClient). */
package com.baidu.location;

/**
 * How a LocationClient locates. Only the scan span changes what the stand-in does: from 1000 ms
 * up, a fix is reported again after each span; below that, once.
 */
public class LocationClientOption {

	boolean openGps;
	boolean needAddress;
	String addrType;
	String coorType;
	int scanSpan;

	public void setOpenGps(boolean openGps) {
		this.openGps = openGps;
	}

	public void setIsNeedAddress(boolean needAddress) {
		this.needAddress = needAddress;
	}

	public void setAddrType(String addrType) {
		this.addrType = addrType;
	}

	public void setCoorType(String coorType) {
		this.coorType = coorType;
	}

	public void setScanSpan(int scanSpan) {
		this.scanSpan = scanSpan;
	}
}
