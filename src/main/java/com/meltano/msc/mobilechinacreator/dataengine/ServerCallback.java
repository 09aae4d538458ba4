/*
 * Receives one server call's outcome: name, data, success flag, code, message and parameters.
 */
package com.meltano.msc.mobilechinacreator.dataengine;

import java.util.Map;

public interface ServerCallback {
	public boolean serverCallback(String callName, Map<String, Object> data,
			boolean success, int code, String desc, Map<String, Object> params);
}
