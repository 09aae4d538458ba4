/*
 * Handles work intents one at a time on the IntentService worker thread. An intent whose WHAT
 * extra is "PUSH" hands its serialized data map to DE.getDataEngine(). Any other intent, including
 * one with no WHAT extra, makes a blocking checkIn call to the server. A successful checkIn
 * response may update the stored address book version. When the response carries messages or
 * address book updates, the handler also records the sync time and passes the whole response to
 * dealAndJudgeCheckinData. The inner Asynctask repeats the checkIn handling through AsyncTask.
 * encodeCmd builds a head/data request map, turns it into JSON with Gson and passes it to
 * DES.encryptDES.
 */
package com.meltano.msc.mobilechinacreator.service;

import android.app.IntentService;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Build;
import android.os.IBinder;
import android.util.Log;

import com.meltano.msc.mobilechinacreator.broadcast.MqttServiceHelp;
import com.meltano.msc.mobilechinacreator.dataengine.DE;
import com.meltano.msc.mobilechinacreator.dataengine.DES;
import com.meltano.msc.mobilechinacreator.uitls.CheckInUtil;
import com.meltano.msc.mobilechinacreator.uitls.StringUtil;
import com.meltano.msc.mobilechinacreator.uitls.UUID.UUID;
import com.meltano.msc.mobilechinacreator.uitls.ormLite.Contact;
import com.meltano.msc.mobilechinacreator.uitls.ormLite.ContactDao;
import com.meltano.msc.pwdjni.StoreJNI;
import com.google.gson.Gson;

import java.text.SimpleDateFormat;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class LocalMsgHandleService extends IntentService {
    private static final String TAG = "LocalMsgHandleService";
    private Asynctask asy;


    /**
     * IntentService needs a name for its worker thread. The system creates the service through
     * this no-argument constructor.
     */
    public LocalMsgHandleService(){
        super("LocalMsgHandleService");
        Log.i(TAG, "=>LocalMsgHandleService");

    }

    @Override
    public void onCreate() {
        Log.w(TAG, "FLAG---####------LocalMsgHandleService onCreate-----------");
        super.onCreate();
    }

    @Override
    public void onDestroy() {

        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent arg0) {
        return null;
    }

    @Override
    public void onRebind(Intent intent) {
        super.onRebind(intent);

    }

    @Override
    public boolean onUnbind(Intent intent) {

        return super.onUnbind(intent);
    }

    @SuppressWarnings("unchecked")
    @Override
    protected void onHandleIntent(Intent intent) {
        // The context is set on every intent, before either branch calls into the engine.
        DE.getDataEngine().setContext(LocalMsgHandleService.this);
        if(intent!=null) {
            // Any value other than "PUSH", null included, falls through to the checkIn branch.
            String typeString = intent.getStringExtra("WHAT");

            if ("PUSH".equals(typeString)) {
                // A missing extra returns null and ends handling. An extra of another type throws
                // ClassCastException here, and this branch has no catch.
                HashMap<String, Object> data = (HashMap<String, Object>) intent
                        .getSerializableExtra("data");
                if (data == null) {
                    return;
                }
                DE.getDataEngine().dealAfterReceiveMqtt(data);//处理推送消息
            }else  {
                try {
                    Log.d("CheckinData", "LocalMsgHandleService--");
                    // A blocking network call, allowed because onHandleIntent runs on a worker
                    // thread. serverCallSync is synchronized, so calls made through it on this
                    // instance run one after another.
                    Map<String,Object> data = serverCallSync("checkIn");
                    // result is compared as text, so a Boolean true and the string "true" both
                    // pass. Any other value, or a missing result, counts as failure.
                    String success = "false";
                    if (data != null && data.get("result") != null) {
                        success = data.get("result").toString();
                    }
                    Log.e("data", "data==null:"+(data==null)+"   success="+success);
                    if (data != null && "true".equals(success)) {
                        List<Object> msgList = (List<Object>) data.get("msg");
                        Map<String, Object> adbookMap = (Map<String, Object>) data.get("txl");
                        // The raw List cast assumes "updates" holds a list of maps. A non-list
                        // value throws ClassCastException, which the outer catch prints.
                        List<Map<String,Object>> updateArr = adbookMap != null ? (List) adbookMap.get("updates") : null;
                        // The version is saved whenever it is present, even when there are no
                        // updates or messages to process.
                        if(adbookMap!=null&&adbookMap.get("version")!=null){
                            // 更新通讯录版本号
                            String newVersion = (String) adbookMap.get("version");
                            MqttServiceHelp.setAdbookVersion(newVersion, this);
                        }
                        // Only a non-empty update list or message list triggers processing. For
                        // example, updates [] with msg null skips it.
                        if((updateArr!=null&&updateArr.size()>0)||(msgList!=null&&msgList.size()>0)){

                            Log.d("CheckinData", "getDataEngineLocalMsgHandleService--");
                            //处理checkin信息 通讯录信息
                            MqttServiceHelp.setLastLockTime(System.currentTimeMillis(),this);//更新上次同步时间
                            DE.getDataEngine().dealAndJudgeCheckinData(data);
                            try {
                                // Holds the worker thread for 2 seconds after processing. Intents
                                // are handled one at a time, so the next queued intent also waits
                                // that long.
                                Thread.sleep(2000);
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }

                        }
                        Log.i(TAG,"FLAG---MQ checkin 检测通过，进行MQ链接....");


                    }
                }catch (Exception e){
                    e.printStackTrace();
                }

            }
            Log.d(TAG, "FLAG --####---LocalMsgHandleService"+typeString);

        }

    }

    /**
     * Same checkIn handling as onHandleIntent, with a different order: here the engine processes
     * the data first, so an exception there leaves the sync time unchanged.
     */
    class Asynctask extends AsyncTask<Void,Void,String>{

        @Override
        protected String doInBackground(Void... params) {
            // This call sits outside the try block, so an exception from it escapes doInBackground
            // instead of being logged.
            Map<String,Object> data = serverCallSync("checkIn");
            try {
                Log.d("CheckinData", "LocalMsgHandleService--");
                String success = "false";
                if (data != null && data.get("result") != null) {
                    success = data.get("result").toString();
                }

                Log.e("data", "data==null:"+(data==null)+"   success="+success);
                if (data != null && "true".equals(success)) {
                    List<Object> msgList = (List<Object>) data.get("msg");
                    Map<String, Object> adbookMap = (Map<String, Object>) data.get("txl");
                    List<Map<String,Object>> updateArr = adbookMap != null ? (List) adbookMap.get("updates") : null;
                    if(adbookMap!=null&&adbookMap.get("version")!=null){
                        //更新通讯录版本号
                        String newVersion = (String) adbookMap.get("version");
                        MqttServiceHelp.setAdbookVersion(newVersion, LocalMsgHandleService.this);
                    }
                    if((updateArr!=null&&updateArr.size()>0)||(msgList!=null&&msgList.size()>0)){

                        Log.d("CheckinData", "getDataEngineLocalMsgHandleService--");
                        //处理checkin信息 通讯录信息
                        DE.getDataEngine().dealAndJudgeCheckinData(data);
                        MqttServiceHelp.setLastLockTime(System.currentTimeMillis(),LocalMsgHandleService.this);//更新上次同步时间
                    }
                    Log.i(TAG,"FLAG---MQ checkin 检测通过，进行MQ链接....");


                }
            }catch (Exception e){
                e.printStackTrace();
                Log.i(TAG,"Exception"+e.toString());
            }
            // The returned empty string carries no result; onPostExecute only calls super.
            return "";
        }

        @Override
        protected void onPostExecute(String s) {
            super.onPostExecute(s);
        }
    }

    /**
     * 同步调用地址
     *
     * @param command RC地址
     * @return(Map<String,Object>)返回结果
     */
    public synchronized Map<String, Object> serverCallSync(String command) {
        // Delegates to CheckInUtil with this service as the context. The lock is the service
        // instance, so concurrent callers of this method wait for each other.
        return CheckInUtil.serverCallSync(this, command);
    }


    /**
     * 构建并加密请求命令
     *
     * @param command RC地址
     * @return (String)返回结果字符串
     */

    @SuppressWarnings("deprecation")
    private String encodeCmd(String command) {
        // "head" identifies the terminal, app and user, and "data" carries the sync parameters.
        // Most values come from MqttServiceHelp.getLoingInfo.
        Map<String, Object> send_map = new HashMap<String, Object>();
        Map<String, Object> head_map = new HashMap<String, Object>();
        Map<String, Object> data_map = new HashMap<String, Object>();

        // May be null, in which case no updateTime is added.
        Contact c = ContactDao.queryContactsByTime();


        head_map.put("command_id", command);
        // request_tick is always an empty string.
        head_map.put("request_tick", "");
        head_map.put("terminal_id",
                MqttServiceHelp.getLoingInfo("terminal_id",this));
        head_map.put("terminal_name",
                MqttServiceHelp.getLoingInfo("terminal_name",this));
        head_map.put("app_id", "YOUR_APP_ID");
        head_map.put("app_version",
                MqttServiceHelp.getLoingInfo("appVersion",this));
        head_map.put("user_id",
                MqttServiceHelp.getLoingInfo("user_id",this));
        head_map.put("user_password",
                MqttServiceHelp.getLoingInfo("user_password",this));
        head_map.put("uuid",
                MqttServiceHelp.getLoingInfo("uuid",this));
        head_map.put("osName", Build.MODEL);
        head_map.put("osVersion", android.os.Build.VERSION.RELEASE);

        data_map.put(
                "msgClientId",
                UUID.MsgClientId(MqttServiceHelp.getLoingInfo("user_id",this)));
        data_map.put(
                "userId",
                MqttServiceHelp.getLoingInfo("user_id",this));
        // The stored password goes through DES.decryptDES, with the key from
        // StoreJNI.stringFromJNI(), before it is added.
        data_map.put(
                "USER_PASSWORD",
                ""
                        + DES.decryptDES(
                        MqttServiceHelp.getLoingInfo("user_password",this),
                        StoreJNI.stringFromJNI()));
        data_map.put(
                "AddressBookVersion",
                MqttServiceHelp.getLoingInfo("AddressBookVersion",this));
        data_map.put("appVersion",
                MqttServiceHelp.getLoingInfo("appVersion",this));


        // yyyyMMddHHmmss gives 14 digits with no separators, in the device's default time zone.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddHHmmss");
        Log.e("Contact", (c==null)+"");
        // updateTime is sent only when a contact exists and its update_time is not blank according
        // to StringUtil.isObjectBlank.
        if (c !=null&&!StringUtil.isObjectBlank(c.update_time)) {
            Log.e("Contact",c.update_time.toString());

            String t = sdf.format(c.update_time);
            data_map.put("updateTime", t);
        }

        send_map.put("head", head_map);
        send_map.put("data", data_map);

        Gson gson = new Gson();
        // 将Map对象转换成json类型数据
        String send_json = gson.toJson(send_map);

        // 将json对象加密
        String jni_params = DES.encryptDES(send_json,
                StoreJNI.stringFromJNI2());

        // The JSON is encrypted with the key from StoreJNI.stringFromJNI2(), a different call from
        // the one used above for the password.
        return jni_params;
    }
}
