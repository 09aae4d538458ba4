/*
 * Keeps one process-wide MQTT client that receives push commands and hands them to
 * LocalMsgHandleService. Construction asks the server for the broker address through
 * ServerEngine.serverCall("getMqtt"), but only when DE.getUserId() is non-empty; the reply sets
 * HOST and runs initMqtt, which builds the client, the options and the last-will message, then
 * connects. A successful connect subscribes to the client's own id and two system topics, and each
 * arriving payload is decoded by ServerEngine.decodeCmd and forwarded as a service intent. Failed
 * connects are retried on the main looper every ten seconds, lost connections are reconnected at
 * once, and disconnect() drops the shared instance so that retries stop.
 */
package com.meltano.msc.mobilechinacreator.im;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.Log;

import com.meltano.msc.mobilechinacreator.broadcast.MqttServiceHelp;
import com.meltano.msc.mobilechinacreator.dataengine.DE;
import com.meltano.msc.mobilechinacreator.dataengine.ServerCallback;
import com.meltano.msc.mobilechinacreator.dataengine.ServerEngine;
import com.meltano.msc.mobilechinacreator.service.LocalMsgHandleService;
import com.meltano.msc.mobilechinacreator.uitls.StringUtil;
import com.meltano.msc.mobilechinacreator.uitls.UUID.UUID;

import java.util.HashMap;
import java.util.Map;

import org.eclipse.paho.android.service.MqttAndroidClient;
import org.eclipse.paho.client.mqttv3.IMqttActionListener;
import org.eclipse.paho.client.mqttv3.IMqttDeliveryToken;
import org.eclipse.paho.client.mqttv3.IMqttToken;
import org.eclipse.paho.client.mqttv3.MqttCallback;
import org.eclipse.paho.client.mqttv3.MqttConnectOptions;
import org.eclipse.paho.client.mqttv3.MqttException;
import org.eclipse.paho.client.mqttv3.MqttMessage;

@SuppressWarnings({"unused", "Duplicates"})
public class MqttUtil {
    // Shared instance: set by getInstance, cleared by disconnect, and compared in the retry
    // runnable to tell whether this object is still the live one.
    private static MqttUtil mqttUtil;
    /**
     * MQTT的左右服务主题
     */
    public static String PUBLISH_TOPIC = "theme/city_id/country_id/company_id/sn";
    // Topic used by response(); PUBLISH_TOPIC is used both by publish() and as the last-will topic
    // set in initMqtt.
    public static String RESPONSE_TOPIC = "theme/city_id/country_id/company_id/sn";
    /**
     * MQTT是否建立连接
     */
    private boolean isConnectSuccess = false;
    /**
     * MQTT是否连接丢失
     */
    private boolean isConnectionLost = true;
    /**
     * CLIENT_ID
     */
    private String CLIENT_ID = "";
    // CLIENT_ID followed by DE.getUserID(); it serves as the MQTT client id and as the first topic
    // subscribed in onSuccess, so messages addressed to that id arrive there.
    private String NEW_CLIENT_ID = "";
    /**
     * MQTT服务器地址
     */
    public String HOST;
    public String USERNAME = "admin";
    public String PASSWORD = "public";
    /**
     * 服务质量
     */
    private final int QUALITY_OF_SERVICE = 0;
    private final int HAND_RECONNECT = 1;  //手动重连
    // Delay of 10 000 ms between a failed connect and the next attempt scheduled in onFailure.
    private final int RECONNECT_TIME_CONFIG = 10 * 1000;  //重连间隔(毫秒)
    private static final String TAG = "<-----MqttUtil-----> ";
    private Context context;
    private MqttConnectOptions mMqttConnectOptions;
    private MqttAndroidClient mqttAndroidClient;

    // Without a user id no query is made, HOST stays null and no client is built; publish then
    // only logs, while response and doClientConnection need the client to exist.
    private MqttUtil(Context applicationContext) {
        context = applicationContext;
        if (!TextUtils.isEmpty(DE.getUserId()))
            queryMqttUrl();
    }

    // Only the context from the first call is kept; later calls return the existing instance,
    // whatever context they pass.
    public static MqttUtil getInstance(Context context) {
        Log.i(TAG, "--- MqttUtil Init--- ");
        if (mqttUtil == null) {
            mqttUtil = new MqttUtil(context);
        }
        return mqttUtil;
    }

    /**
     * 初始化Mqtt
     */
    private void initMqtt() {
        CLIENT_ID = UUID.MsgClientId(MqttServiceHelp.getLoingInfo("user_id", context));

        NEW_CLIENT_ID = CLIENT_ID + DE.getUserID();

        mqttAndroidClient = new MqttAndroidClient(
                context, HOST,
                NEW_CLIENT_ID
        );
        mqttAndroidClient.setCallback(mqttCallback);
        mMqttConnectOptions = new MqttConnectOptions();
        // Clean sessions keep no subscriptions on the broker between connections, which is why
        // onSuccess subscribes again after every connect; the timeout and keep-alive values are in
        // seconds.
        mMqttConnectOptions.setCleanSession(true);
        mMqttConnectOptions.setConnectionTimeout(10);
        mMqttConnectOptions.setKeepAliveInterval(20);

        // The will payload is JSON carrying CLIENT_ID, e.g. {"terminal_uid":"abc"} for an id of
        // abc, and the broker publishes it on PUBLISH_TOPIC if this client drops without
        // disconnecting.
        String message = "{\"terminal_uid\":\"" + CLIENT_ID + "\"}";
        String topic = PUBLISH_TOPIC;
        Integer qos = 0;
        Boolean retained = false;
        boolean doConnect = true;
        if ((!message.equals("")) || (!topic.equals(""))) {
            // 最后的遗嘱
            // MQTT本身就是为信号不稳定的网络设计的，所以难免会遇到客户端意外断开的情况。
            // 那其他客户端怎么会知道模拟客户端已经断开了呢？遗嘱机制就是为了解决这个问题的。
            // 连接处于非正常 断开的情况下，服务器会自动将这个遗嘱消息推送给其他客户端。
            try {
                mMqttConnectOptions.setWill(topic, message.getBytes(), qos.intValue(), retained.booleanValue());
            } catch (Exception e) {
                Log.i(TAG, "setWill Exception Occured:" + e.getMessage(), e);
                // The failure listener gets a null token here, so its retry branch is skipped and
                // no connect follows a will error.
                iMqttActionListener.onFailure(null, e);
                doConnect = false;
            }
        }
        if (doConnect) {
            Log.d(TAG, "mMqttConnectOptions.setWill Success");
            doClientConnection();
        }
    }

    /**
     * 查询MQtt服务器地址
     */
    private void queryMqttUrl() {
        Map<String, Object> param = new HashMap<String, Object>();
        ServerEngine.serverCall("getMqtt", param, new ServerCallback() {
            @Override
            public boolean serverCallback(String api, Map<String, Object> map, boolean share, int errt, String errm, Map<String, Object> params) {
                // Only a shared result with a non-null map sets HOST; otherwise the error is
                // logged and the client is never created, since this query is not repeated here.
                if (share && map != null) {
                    Log.w(TAG, "-------queryMqttUrl----data=" + map);
                    HOST = StringUtil.Object2String(map.get("mqttUrl"));
                    initMqtt();
                } else {
                    Log.w(TAG, "-------queryMqttUrl err=" + errm);
                }
                return false;
            }
        });
    }

    /**
     * MQTT监听并且接受消息
     */
    private MqttCallback mqttCallback = new MqttCallback() {

        @Override
        public void messageArrived(String topic, MqttMessage message) throws Exception {
            String str1 = "收到消息： " + new String(message.getPayload()) + "\tToString:" + message.toString();
            Log.i(TAG, str1);
            // The payload is decoded as UTF-8 for handling, while the log line above uses the
            // platform default charset.
            String str = new String(message.getPayload(), "UTF-8");
            heritNewMessageCome(str);
        }

        @Override
        public void deliveryComplete(IMqttDeliveryToken token) {
            Log.i(TAG, "deliveryComplete");
        }

        @Override
        public void connectionLost(Throwable cause) {
            Log.i(TAG, "连接断开");
            // Reconnects at once after a loss; onFailure keeps trying while that fails.
            doClientConnection();
        }
    };
    /**
     * MQTT建立连接的监听
     */
    private IMqttActionListener iMqttActionListener = new IMqttActionListener() {
        @Override
        public void onSuccess(IMqttToken iMqttToken) {
            Log.i(TAG, "连接成功 ");
            isConnectSuccess = true;
            String type = MqttServiceHelp.getLoingInfo("type", context);
            // Any login type other than "T" is treated as "S", so the system topic is csu_system_T
            // or csu_system_S, alongside the shared csu_system_A.
            if (!type.equals("T")) {
                type = "S";
            }
            String[] topic = {NEW_CLIENT_ID, "csu_system_" + type, "csu_system_A"};
            // Subscriptions request QoS 2 (exactly once), while this class publishes at QoS 0.
            int[] qos = {2, 2, 2};
            try {
                mqttAndroidClient.subscribe(topic, qos);
            } catch (Exception e) {
                // 异常处理
            }
            Log.i(TAG, "CLIENT_ID --- >" + NEW_CLIENT_ID);
        }

        @Override
        public void onFailure(IMqttToken iMqttToken, Throwable throwable) {
            if (throwable != null) {
                throwable.printStackTrace();
                Log.i(TAG, "onFailure" + " 连接失败:" + throwable.getMessage());
            }
            isConnectSuccess = false;
            // A failed connect is tried again every RECONNECT_TIME_CONFIG until one succeeds, or
            // until disconnect() lets go of this instance.
            if (iMqttToken != null) {
                // The retry runs on the main thread's looper after the delay; the mqttUtil == this
                // check inside lets disconnect() stop retries without keeping a reference to the
                // runnable.
                new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if (mqttUtil == MqttUtil.this) {
                            doClientConnection();
                        }
                    }
                }, RECONNECT_TIME_CONFIG);
            }
        }
    };

    /**
     * 未连接时发起连接
     */
    private void doClientConnection() {
        // Requires mqttAndroidClient to have been built by initMqtt; connecting is skipped when
        // already connected, so calls from connectionLost and from retries do not stack connects.
        boolean isConnect = mqttAndroidClient.isConnected();
        Log.d(TAG, "是否链接成功：" + isConnect);
        if (!mqttAndroidClient.isConnected()) {
            try {
                // 在连接成功之后订阅
                mqttAndroidClient.connect(mMqttConnectOptions, null, iMqttActionListener);
            } catch (Exception e) {
            }
        }
    }

    /**
     * 发布消息
     */
    public void publish(String msg) {
        Log.d(TAG, "publish: === >>" + msg);
        String topic = PUBLISH_TOPIC;
        String message = msg;
        Integer qos = 0;
        Boolean retained = false;
        try {
            if (mqttAndroidClient != null) {
                // QoS 0 and not retained: the message is delivered at most once and not kept for
                // later subscribers, and getBytes uses the platform default charset.
                mqttAndroidClient.publish(topic, message.getBytes(), qos.intValue(), retained.booleanValue());
            } else {
                Log.d(TAG, "mqttAndroidClient is Null");
            }
        } catch (MqttException e) {
        }
    }

    /**
     * 订阅的是subscribe消息，所以服务器返回消息或者响应应该发送到subscribe的网址上。
     */
    public void response(String msg) {
        String topic = RESPONSE_TOPIC;
        String message = msg;
        Integer qos = 0;
        Boolean retained = false;
        try {
            // Unlike publish there is no null check, so this expects initMqtt to have already
            // built the client.
            mqttAndroidClient.publish(topic, message.getBytes(), qos.intValue(), retained.booleanValue());
        } catch (MqttException e) {
        }
    }

    /**
     * 接受来自MQTT的消息
     */
    protected void heritNewMessageCome(String message) {
        Log.i(TAG, "---^_^---and--heritNewMessageCome----" + message);
        try {
            // The receive time is stored before decoding; if storing it throws, the message is
            // dropped.
            MqttServiceHelp.setLastLockTime(System.currentTimeMillis(), context);
        } catch (Exception ee) {
            ee.printStackTrace();
            return;
        }
        // A null result from decodeCmd forwards nothing.
        Map<String, Object> m = ServerEngine.decodeCmd(message);

        if (m != null) {
            // sendcommandToLocalService
            Intent intentM = new Intent(context, LocalMsgHandleService.class);
            intentM.putExtra("WHAT", "PUSH");
            // Copied into a HashMap so that the extra is Serializable, which putExtra requires for
            // a map value.
            intentM.putExtra("data", new HashMap<>(m));
            context.startService(intentM);
            Log.e(TAG, "FLAGLIFE------!!!--MQTTClient--sendToLocalService-----<<<<<<<<<<<<<<<");
        }


    }


    /**
     * 获取手机IMIE状态
     *
     * @param context
     * @return
     */
    private String getIMIEStatus(Context context) {
        String deviceId = "";
        // Returns the empty string when getDeviceId throws, for example with a SecurityException
        // when the phone-state permission is missing.
        TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        try {
            deviceId = tm.getDeviceId();
        } catch (Exception e) {

        }
        return deviceId;
    }

    /**
     * 获取Android ID
     *
     * @param context
     * @return
     */
    private String getAndroidId(Context context) {
        String android_id = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        return android_id;
    }

    /**
     * 关闭MQTT的时候，需要进行资源的回收
     */
    public void disconnect() {
        // Cleared first so that any pending retry runnable sees a different instance and stops,
        // and the next getInstance builds a new object that queries the address again when a user
        // id is present.
        mqttUtil = null;
        if (mqttAndroidClient != null)
            try {
                mqttAndroidClient.disconnect();
            } catch (MqttException e) {
                e.printStackTrace();
            }
    }
}
