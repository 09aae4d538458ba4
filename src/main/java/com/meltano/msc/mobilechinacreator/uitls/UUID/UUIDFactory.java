/*
 * Returns one UUID string per device. It looks first in the PREFS_DEVICE_ID global var, then in a
 * deviceid file under the SD path, and otherwise creates a random UUID and writes it to that file.
 * An id read from the file or newly created is stored back in the global var. The class lock stops
 * two first calls from creating different ids.
 */
package com.meltano.msc.mobilechinacreator.uitls.UUID;

import android.content.Context;

import com.meltano.msc.mobilechinacreator.application.MSCApplication;
import com.meltano.msc.mobilechinacreator.dataengine.DE;
import com.meltano.msc.mobilechinacreator.uitls.FileUtil;
import com.meltano.msc.mobilechinacreator.uitls.StringUtil;
import com.meltano.msc.mobilechinacreator.uitls.ToastManager;

public class UUIDFactory {

	public static String generateUUIDbyJava(Context context) {
		java.util.UUID deviceId = null;
	
		synchronized (UUIDFactory.class) {
			String deviceIdStr = DE.getGlobalVar("PREFS_DEVICE_ID");
			if (StringUtil.isBlank(deviceIdStr)) {
					
				// The SD-card warning is only a toast; the file is still read afterwards.
				if(!FileUtil.checkSdcard()){
					//如果SD卡也读不到
					ToastManager.getInstance(context).showToast("SD卡不能正常使用，可能引起错误，请先确定SD卡有效性！");
				}
				

				deviceIdStr = FileUtil.readFileData(MSCApplication.DEVICEID_SD_PATH
						+ "deviceid");
				if (StringUtil.isBlank(deviceIdStr)) {
					deviceId = java.util.UUID.randomUUID();
					FileUtil.writeFileData(MSCApplication.DEVICEID_SD_PATH,
							"deviceid", deviceId.toString());
				}
				else{
					deviceId = java.util.UUID.fromString(deviceIdStr);
				}
				
				DE.setGlobalVar("PREFS_DEVICE_ID", deviceId.toString());
			} else {
				deviceId = java.util.UUID.fromString(deviceIdStr);
			}
		}

		return deviceId.toString();
	}

}
