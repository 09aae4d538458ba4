/*
 * Acts as a static facade for app-wide state: the application Context, user and session values,
 * and storage paths. It forwards server and message-server settings to ServerEngine and
 * MqttServiceHelp. Persistent values go through getGlobalVar and setGlobalVar, which write both a
 * "global" SharedPreferences file and a content provider, and read the provider only when the
 * preference value is blank. Per-user folders come from the app data directory and the current
 * user id, and message sending and server callbacks go to a lazily created DataEngine.
 * setApplicationContext must run before any method that touches preferences, the provider, package
 * info or paths.
 */
package com.meltano.msc.mobilechinacreator.dataengine;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.util.Log;

import com.meltano.msc.mobilechinacreator.broadcast.MessageService;
import com.meltano.msc.mobilechinacreator.broadcast.MqttServiceHelp;
import com.meltano.msc.mobilechinacreator.uitls.StringUtil;
import com.meltano.msc.mobilechinacreator.uitls.ormLite.Contact;
import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 全局数据与配置的访问入口
 */
public class DE {

    /**
     * fromJson and toJson share this instance; both catch every exception it throws and return
     * null instead.
     */
    protected static Gson gson = new Gson();
    private static DataEngine dataEngine;
    /**
     * Cached copy of the user id; getUserId compares it with the stored value on every call.
     */
    private static String userID = "";

    public static void setMessageBroadcastName(String messageBroadcastName) {
        DE.messageBroadcastName = messageBroadcastName;
    }

    private static String messageBroadcastName = "";

    public static String getMessageBroadcastName() {
        return messageBroadcastName;
    }

    private static String appVersion = "";

    public static String getAppVersion() {
        return appVersion;
    }

    public static void setAppVersion(String appVersion) {
        DE.appVersion = appVersion;
    }

    private static Context context;
    private static String uuid = "";

    public static void setUUID(String uuid) {
        DE.uuid = uuid;
    }

    public static String getUUID() {
        return uuid;
    }

    public static String getServerName() {
        return ServerEngine.getServerName();
    }

    public static void setServerName(String serverName) {
        ServerEngine.setServerName(serverName);
    }

    public static String getServerPort() {
        return ServerEngine.getServerPort();
    }

    public static void setServerPort(String serverPort) {
        ServerEngine.setServerPort(serverPort);
    }

    public static String getServerProjectName() {
        return ServerEngine.getServerProjectName();
    }

    public static void setServerProjectName(String serverProjectName) {
        ServerEngine.setServerProjectName(serverProjectName);
    }

    public static String getServerUri() {
        return ServerEngine.getServerUri();
    }

    public static void setServerUri(String serverUri) {
        ServerEngine.setServerUri(serverUri);
    }

    /**
     * 配置参数-加密方式
     *
     * @param encryption 加密方式
     */
    public static void setEncryption(String encryption) {
        ServerEngine.setEncryption(encryption);
    }

    /**
     * 配置参数-加密方式
     *
     * @return 加密方式
     */
    public static String getEncryption() {
        return ServerEngine.getEncryption();
    }

    public static String getMsgServerName() {
        return MqttServiceHelp.getMsgServerName();
    }

    public static void setMsgServerName(String msgServerName) {
        MqttServiceHelp.setMsgServerName(msgServerName);
    }

    public static String getMsgServerPort() {
        return MqttServiceHelp.getMsgServerPort();
    }

    public static void setMsgServerPort(String msgServerPort) {
        MqttServiceHelp.setMsgServerPort(msgServerPort);
    }

    /**
     * 解析json，失败时返回null
     *
     * @param jsonString  json字符串
     * @param objectClass 目标类型
     * @return 解析结果
     */
    public static Object fromJson(String jsonString, Class<?> objectClass) {
        Object object = null;
        try {
            object = gson.fromJson(jsonString, objectClass);
        } catch (Exception ex) {
        }
        return object;
    }

    public static String toJson(Object object) {
        String jsonString = null;
        try {
            jsonString = gson.toJson(object);
        } catch (Exception ex) {
        }

        return jsonString;
    }

    /**
     * Parses the value as a double and drops the fraction. 12.7 gives "12" and -3.9 gives "-3".
     * "abc" fails to parse and comes back unchanged, and null gives an empty string. Values beyond
     * the int range saturate, so 1e12 gives "2147483647".
     */
    public static String getStringFromNumber(Object number) {
        if (number != null) {
            double dbNumber = 0;
            try {
                dbNumber = Double.parseDouble(number.toString());
            } catch (NumberFormatException ex) {
                return number.toString();
            }
            int intNumber = (int) dbNumber;
            return "" + intNumber;
        } else {
            return "";
        }
    }

    public static int getSDKVersionNumber() {
        int sdkVersion;
        try {
            // Build.VERSION.SDK holds the API level as a String; if it does not parse, 0 is
            // returned.
            sdkVersion = Integer.valueOf(Build.VERSION.SDK);
            Log.i("", "FLAG---sdkVersion" + sdkVersion);
        } catch (NumberFormatException e) {
            sdkVersion = 0;
        }
        return sdkVersion;
    }

    public static String getOrgId() {
        return getGlobalVar("orgId");
    }

    public static void setOrgId(String orgId) {
        setGlobalVar("orgId", orgId);
    }

    public static String getUserId() {
        //如果userID为空的话，会从存储中重新读取userId
        if (StringUtil.isBlank(userID)) {
            userID = getUserIdFromFileAlways();
            return userID;
        }
        // A cached id that differs from the stored one yields an empty string rather than either
        // value. The cache is not updated here, so later calls keep returning "" while the two
        // differ.
        if (userID.equals(getUserIdFromFileAlways())) {
            return userID;
        } else {
            return "";
        }
    }

    public static String getUserRealId() {
        return getGlobalVar("USER_REALID");
    }

    /**
     * Returns the cached field as it is, without the stored-value check that getUserId makes.
     */
    public static String getUserID() {
        return userID;
    }

    private static String getUserIdFromFileAlways() {
        return getGlobalVar("userId");
    }

    public static void setUserId(String userId) {
        Log.d("", "FLAG setUserId=" + userId);
        userID = userId;
        // The id goes both to the global store and to the separate msf_service preferences; commit
        // writes synchronously.
        setGlobalVar("userId", userID);
        SharedPreferences preferences = getApplicationContext().getSharedPreferences("msf_service", Context.MODE_MULTI_PROCESS);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putString("userId", userID);
        editor.commit();
        // A blank id sets the MQTT state to ABANDON and stops MessageService; any other id resets
        // the state to an empty string.
        if (StringUtil.isBlank(userId)) {
            setMqttSettingState("ABANDON");
            getApplicationContext().stopService(new Intent(getApplicationContext(), MessageService.class));
        } else {
            setMqttSettingState("");
        }
    }

    public static String getUserPassword() {
        return getGlobalVar("userPassword");
    }

    public static void setUserPassword(String userPassword) {
        setGlobalVar("userPassword", userPassword);
    }

    public static void setMqttSettingState(String state) {
        setGlobalVar("MQTTSTATE", state);
    }

    public static String getMqttSettingState() {
        // A missing entry reads as an empty string, so callers get "" in place of null.
        if (getGlobalVar("MQTTSTATE") == null)
            return "";
        else
            return getGlobalVar("MQTTSTATE");
    }

    public static boolean isLogin() {


        return false;
    }


    public static String getTerminalName() {

        return "Android";
    }

    public static Map<String, Object> serverCall(String commandName, Map<String, Object> sendMapData, ServerCallback serverCallback) {

        return ServerEngine.serverCall(commandName, sendMapData, serverCallback);
    }

    public static Context getApplicationContext() {
        return context;
    }

    public static void setApplicationContext(Context applicationContext1) {
        context = applicationContext1;
    }

    /**
     * Checks the global SharedPreferences first. Only when that value is null or blank does it
     * query the content provider for a row whose key equals varName and read its value column. If
     * there is no row or no column, the preference value is kept, so the result can still be null
     * or blank.
     */
    public static String getGlobalVar(String varName) {

        SharedPreferences preferences = getApplicationContext().getSharedPreferences("global", Context.MODE_MULTI_PROCESS);
        String value = preferences.getString(varName, null);
        if (StringUtil.isBlank(value)) {
            Uri uri = Uri.parse("content://com.meltano.msc.mobilechinacreator.myprovider/user");
            ContentResolver contentResolver = getApplicationContext().getContentResolver();
            Cursor cursor = contentResolver.query(uri, new String[]{"value"}, "key = ?", new String[]{varName}, null);
            if (cursor != null && cursor.moveToFirst()) {
                if (cursor.getColumnIndex("value") != -1) {
                    value = cursor.getString(cursor.getColumnIndex("value"));
                }
            }
            if (cursor != null) {
                cursor.close();
            }
        }
        return value;
    }

    /**
     * Commits the value to SharedPreferences first, then inserts it into the content provider as a
     * single column named after varName, on every call.
     */
    public static void setGlobalVar(String varName, String varValue) {

        SharedPreferences preferences = getApplicationContext().getSharedPreferences("global", Context.MODE_MULTI_PROCESS);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putString(varName, varValue);
        editor.commit();
        Uri uri = Uri.parse("content://com.meltano.msc.mobilechinacreator.myprovider/user");
        ContentResolver contentResolver = getApplicationContext().getContentResolver();
        ContentValues values = new ContentValues();
        values.put(varName, varValue);
        contentResolver.insert(uri, values);
    }

    /**
     * Created on first use, then reused by sendMediaMessage and serverCallback.
     */
    public static DataEngine getDataEngine() {

        if (dataEngine == null) {
            dataEngine = new DataEngine();
        }
        return dataEngine;
    }

    /**
     * Returns the app's private data directory, or null if the package lookup throws.
     */
    public static String getAppPath() {
        PackageManager manager = getApplicationContext().getPackageManager();
        String name = getApplicationContext().getPackageName();
        String appPath = null;
        try {
            PackageInfo info = manager.getPackageInfo(name, 0);
            appPath = info.applicationInfo.dataDir;
        } catch (Exception e) {
        }
        return appPath;
    }

    /**
     * Picks a per-user folder when a user id is set, else the shared msc_sys folder. With data dir
     * /data/data/app and user id u1 the result is /data/data/app/u1/, and getDataPath then gives
     * /data/data/app/u1/DATA/. Because it relies on getUserId, the paths change whenever the user
     * changes.
     */
    public static String getMainPath() {

        String path = DE.getAppPath();

        if (!StringUtil.isBlank(getUserId())) {
            path = path + "/" + getUserId() + "/";
        } else {
            path = path + "/" + "msc_sys/";
        }

        return path;
    }

    public static String getDataPath() {
        return DE.getMainPath() + "DATA/";
    }

    public static String getCachePath() {
        return DE.getMainPath() + "CACHE/";
    }

    public static String getMediaPath() {
        return DE.getMainPath() + "MEDIA/";
    }

    /**
     * Creates the main folder before its DATA, CACHE and MEDIA subfolders. Call it after setUserId
     * so the folders belong to the current user.
     */
    public static void initUserDir() {
        StorageEngine.createPath(getMainPath());
        StorageEngine.createPath(getDataPath());
        StorageEngine.createPath(getCachePath());
        StorageEngine.createPath(getMediaPath());
    }

    /**
     * The same list instance is returned every time, so callers share it and change it directly.
     */
    private static List<Contact> addedMembers = new ArrayList<Contact>();

    public static List<Contact> getAddedMembers() {
        return addedMembers;
    }


    /**
     * 发送媒体消息
     *
     * @param requestMap     请求参数
     * @param serverCallback 回调
     */
    public static void sendMediaMessage(HashMap<String, Object> requestMap, ServerCallback serverCallback) {
        DE.getDataEngine().sendMessage(requestMap, serverCallback);
    }


    /**
     * 解析接收的消息
     *
     * @param commandName    命令
     * @param receiveMapData 返回数据
     * @param resultStatus   结果标识
     * @param code           结果状态号
     * @param desc           结果描述
     * @param sendMapData    请求参数
     * @return 是否处理成功
     */
    public static boolean serverCallback(String commandName, Map<String, Object> receiveMapData, boolean resultStatus, int code, String desc, Map<String, Object> sendMapData) {

        return DE.getDataEngine().serverCallback(commandName, receiveMapData, resultStatus, code, desc, sendMapData);
    }

    /**
     * addMemberType, addMemberGroupId and lastAppId live only in memory, unlike the global
     * variables, so they are lost when the process ends.
     */
    private static String addMemberType;

    public static String getAddMemberType() {
        return addMemberType;
    }

    public static void setAddMemberType(String type) {
        addMemberType = type;
    }

    private static String addMemberGroupId;

    public static String getAddMemberGroupId() {
        return addMemberGroupId;
    }

    public static void setAddMemberGroupId(String orgId) {
        addMemberGroupId = orgId;
    }

    private static String lastAppId;

    public static String getLastAppId() {
        return lastAppId;
    }

    public static void setLastAppId(String lastAppId) {
        DE.lastAppId = lastAppId;
    }
}
