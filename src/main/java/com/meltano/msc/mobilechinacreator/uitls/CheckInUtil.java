/*
 * Builds and sends a check-in command. encodeCmd gathers stored login values and device build
 * fields into a "head" map and a "data" map and serializes both with Gson. It then passes the JSON
 * through DES.encryptDES with the key from StoreJNI.stringFromJNI2(). serverCallSync puts that
 * string and the application's version code into the request parameters and posts them to
 * ServerEngine.serverCallUrl(). On a successful response with a body, it stores the current time
 * under SUCCESS_CHECK_IN_TIME through DE.setGlobalVar. The lock is on the class and ends when
 * serverCall returns, and the method always returns null.
 */
package com.meltano.msc.mobilechinacreator.uitls;

import android.content.Context;
import android.os.Build;

import com.meltano.msc.mobilechinacreator.application.MSCApplication;
import com.meltano.msc.mobilechinacreator.broadcast.MqttServiceHelp;
import com.meltano.msc.mobilechinacreator.dataengine.DE;
import com.meltano.msc.mobilechinacreator.dataengine.DES;
import com.meltano.msc.mobilechinacreator.dataengine.ServerCallback;
import com.meltano.msc.mobilechinacreator.dataengine.ServerEngine;
import com.meltano.msc.mobilechinacreator.uitls.UUID.UUID;
import com.meltano.msc.pwdjni.StoreJNI;
import com.google.gson.Gson;

import java.util.HashMap;
import java.util.Map;

public class CheckInUtil {

    public static synchronized Map<String, Object> serverCallSync(Context context,String commandId) {
        Map<String, Object> paras = new HashMap<>();
        String param = CheckInUtil.encodeCmd(context,commandId);
        // This version comes from MSCApplication, while the head's app_version comes from the
        // stored login info, so the two can differ.
        String appVersion = MSCApplication.getInstance().getVersionCode(MSCApplication.getInstance());
        paras.put("string", param);
        paras.put("app_version", appVersion);
        ServerEngine.serverCall(ServerEngine.serverCallUrl(), paras, new ServerCallback() {
            @Override
            public boolean serverCallback(String url, Map<String, Object> feedbackJo, boolean success, int status, String msg, Map<String, Object> params) {
                // A failed call, or one with no body, leaves the last check-in time unchanged.
                if (success && feedbackJo != null) {
                    Map resultHead = (Map) feedbackJo.get("data");
                    DE.setGlobalVar("SUCCESS_CHECK_IN_TIME", DateUtil.getCurrentDateTime());
                }
                return false;
            }
        });
        return null;
    }

    public static String encodeCmd(Context context,String commandId) {
        Map<String, Object> params = new HashMap<String, Object>();
        Map<String, Object> heads = new HashMap<String, Object>();
        Map<String, Object> datas = new HashMap<String, Object>();
        heads.put("command_id", commandId);
        // request_tick is always sent as an empty string.
        heads.put("request_tick", "");
        heads.put("terminal_id", MqttServiceHelp.getLoingInfo("terminal_id", context));
        heads.put("terminal_name", MqttServiceHelp.getLoingInfo("terminal_name", context));
        heads.put("app_id", "YOUR_APP_ID");
        heads.put("app_version", MqttServiceHelp.getLoingInfo("app_version", context));
        heads.put("user_id", MqttServiceHelp.getLoingInfo("user_id", context));
        heads.put("user_password", MqttServiceHelp.getLoingInfo("user_password", context));
        heads.put("uuid", MqttServiceHelp.getLoingInfo("uuid", context));
        heads.put("osName", Build.MODEL);
        heads.put("osVersion", Build.VERSION.RELEASE);

        datas.put("msgClientId", UUID.MsgClientId(MqttServiceHelp.getLoingInfo("user_id", context)));
        datas.put("userId", MqttServiceHelp.getLoingInfo("user_id", context));

        // The stored password is decrypted with the first JNI key and placed in the data map. The
        // whole payload is then encrypted with the second key.
        String pwd = MqttServiceHelp.getLoingInfo("user_password", context);

        // Concatenating with "" turns a null decrypt result into the text "null".
        datas.put("USER_PASSWORD", DES.decryptDES(pwd, StoreJNI.stringFromJNI()) + "");

        datas.put("AddressBookVersion", MqttServiceHelp.getLoingInfo("AddressBookVersion", context));
        datas.put("appVersion", MqttServiceHelp.getLoingInfo("appVersion", context));

        params.put("head", heads);
        params.put("data", datas);

        Gson mGSon = new Gson();
        String jsResult = mGSon.toJson(params);
        String encode = DES.encryptDES(jsResult, StoreJNI.stringFromJNI2());
        return encode;
    }

}
