/* Stand-in for the Baidu location SDK, which is not served: the device's location comes from a setting (see LocationClient). */
package com.baidu.location;

public interface BDLocationListener {

	void onReceiveLocation(BDLocation location);
}
