/*
 * Keeps an MQTT connection to a push broker alive for the logged-in user inside an Android
 * Service. A repeating wake-up alarm broadcasts to AlarmReceive, and onStartCommand acts on a
 * "WHAT" extra (NET, HEART, START, BOOT). It holds or releases a partial wake lock and calls
 * connectMqttNow whenever the connection is not up. connectMqttNow replaces a dead MQTTConnection,
 * asks LocalMsgHandleService to check in, and connects and subscribes on a background thread. Each
 * arriving message is decoded and forwarded to LocalMsgHandleService as a PUSH intent.
 */
package com.meltano.msc.mobilechinacreator.broadcast;

import android.app.ActivityManager;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.IBinder;
import android.os.PowerManager;
import android.os.RemoteException;
import android.util.Log;

import com.meltano.msc.mobilechinacreator.IRemoteService;
import com.meltano.msc.mobilechinacreator.ITaskCallback;
import com.meltano.msc.mobilechinacreator.application.MSCApplication;
import com.meltano.msc.mobilechinacreator.dataengine.DE;
import com.meltano.msc.mobilechinacreator.dataengine.DES;
import com.meltano.msc.mobilechinacreator.dataengine.ServerCallback;
import com.meltano.msc.mobilechinacreator.dataengine.ServerEngine;
import com.meltano.msc.mobilechinacreator.service.LocalMsgHandleService;
import com.meltano.msc.mobilechinacreator.uitls.DateUtil;
import com.meltano.msc.mobilechinacreator.uitls.NetworkUtil;
import com.meltano.msc.mobilechinacreator.uitls.UUID.UUID;
import com.meltano.msc.pwdjni.StoreJNI;
import com.google.gson.Gson;
import com.ibm.mqtt.IMqttClient;
import com.ibm.mqtt.MqttClient;
import com.ibm.mqtt.MqttException;
import com.ibm.mqtt.MqttPersistenceException;
import com.ibm.mqtt.MqttSimpleCallback;

import java.util.HashMap;
import java.util.Map;

/**
 * mqtt的service
 ***************
 qos
 mqtt服务QOS级别:0 为至多一次传送，1为至少一次,2为确保只有一次
 */
public class MessageService extends Service {

	/**
	 * Static, so one connection is shared by every instance in the process and by the binder
	 * calls; onDestroy nulls it, and the connect thread compares against it to learn it was let
	 * go.
	 */
	private static MQTTConnection mqttConnection;
	//闹钟通注册接收者广播 防止回收
	protected  PendingIntent tickPendIntent;
	public static final String TAG = "RemoteMessageService";
	public static final String SETTING_STATE_NEED = "NEEED";
	public static final String SETTING_STATE_ABANDON = "ABANDON";
	/**
	 * Recomputed on every NET or HEART command: true when the stored last lock time is more than
	 * lockTime in the past.
	 */
	private boolean needReleaseLock = false;
	private long lockTime = 60 * 1000; //释放锁的间隔时间：60s
	private PowerManager.WakeLock wakelock = null;
	/**
	 * Overwritten from the global variable "mqttUrl" each time connectMqttNow makes a new
	 * connection; getMQTTConnection reads this field when it creates its client.
	 */
	private String  mqttUrl = "tcp://203.0.113.15:80";

	/**
	 * registerCallback and unregisterCallback accept the callback but keep nothing.
	 */
	private final IRemoteService.Stub mBinder = new IRemoteService.Stub() {

		@Override
		public void registerCallback(ITaskCallback cb)
				throws RemoteException {
		}

		@Override
		public void unregisterCallback(ITaskCallback cb)
				throws RemoteException {
		}

		@Override
		public void setUserInfo(Map map) throws RemoteException {
			// Stores the login info; connectMqttNow refuses to connect while no service user id is
			// stored.
			MqttServiceHelp.setLoingInfo(map, MessageService.this);
		}

        @Override
        public boolean isMqttAlive() throws RemoteException {
            if (mqttConnection == null)
                return false;
            else
                return mqttConnection.isMqttConctect();
        }

        @Override
        public void connectMqttRightNow() throws RemoteException {
		if (mqttConnection == null || !mqttConnection.isMqttConctect()) {
			connectMqttNow();
		}
        }


    };



    @Override
	public void onCreate() {
		Log.i(TAG,"FLAG---MQ(Service)服务  onCreate.........");
		super.onCreate();
		// Request code 0 with FLAG_UPDATE_CURRENT gives the same PendingIntent on every creation,
		// so a repeated onCreate replaces the alarm instead of adding another.
		setAlarmBroadcast();
		//初始化锁对象
		PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
		// A partial wake lock keeps the CPU running with the screen off; it is created once here
		// and only acquired or released in onStartCommand.
		wakelock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK,
				MessageService.class.getName());

		//判断服务是否存活
		if (mqttConnection ==null|| !mqttConnection.isMqttConctect()) {
			Log.w(TAG,"FLAG---MQ(Service)  ---onCreate.....reconnect....");
			connectMqttNow();
		}
	}
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		Log.i(TAG,"FLAG---MQ(Service)服务  onStartCommand..《1》......."+MqttServiceHelp.getServiceUserId(MessageService.this)+"   intent="+intent+"  startId="+startId);
		// A sticky service restarted by the system gets a null intent; returning START_STICKY
		// keeps it eligible for further restarts.
		if (intent == null||!NetworkUtil.hasNetwork(this)) {
			Log.e(TAG,"FLAG---MQ(Service)服务  onStartCommand.....not net or abandon....");
			return START_STICKY;
		}
		String string = intent.getStringExtra("WHAT");
		if ("NET".equals(string)) {
			long nowtime = MqttServiceHelp.getLastLockTime(this);
			// Example: a lock stamped 90 s ago gives 90000 > 60000, so the lock is released;
			// Math.abs also treats a clock moved backwards as elapsed time.
			if (Math.abs(System.currentTimeMillis() - nowtime) > lockTime) {
				needReleaseLock = true;
			}else {
				needReleaseLock = false;
			}

			if (needReleaseLock) {
				releaseWakeLock();
			}

			if (mqttConnection !=null&& mqttConnection.isMqttConctect()) {
				Log.w(TAG, "FLAG-- -MQ(Service)  ---onStartCommand..NET...mqtt alive....");
			}else {
				Log.w(TAG,"FLAG---MQ(Service)  ---onStartCommand..NET...reconnect....");
				connectMqttNow();
			}
		}else if ("HEART".equals(string)) {
			// The HEART branch acquires the lock only when it is free and the last stamp is under
			// 60 s old, then restamps; otherwise it releases. A stamp 30 s old with the lock free
			// gives acquire, while the same stamp with the lock held gives release.
			long now = System.currentTimeMillis();

			long nowtime = MqttServiceHelp.getLastLockTime(this);
			if (Math.abs(System.currentTimeMillis()-nowtime) > lockTime) {
				needReleaseLock = true;
			}else {
				needReleaseLock = false;
			}
			if (wakelock !=null&&!wakelock.isHeld() && !needReleaseLock) {
				Log.e(TAG,"FLAG---MQ(Service)  onStartCommand.....wake lock!....");
				MqttServiceHelp.setLastLockTime(now, MessageService.this);
				wakelock.acquire();
			}else {
				releaseWakeLock();
			}
			if (mqttConnection !=null&& mqttConnection.isMqttConctect()) {
				Log.w(TAG, "FLAG---MQ(Service)  ---onStartCommand..HEART...mqtt alive....");
			}else {
				Log.w(TAG,"FLAG---MQ(Service)  ---onStartCommand..HEART...reconnect....");
				connectMqttNow();
			}
		}else if ("START".equals(string)||"BOOT".equals(string)) {
			// START and BOOT stamp the time first, so a HEART within the next 60 s counts as
			// recent.
			MqttServiceHelp.setLastLockTime(System.currentTimeMillis(), MessageService.this);
			if (wakelock !=null&&!wakelock.isHeld()) {
				Log.e(TAG,"FLAG---MQ(Service)  onStartCommand..START...wake lock!....");
				wakelock.acquire();
			}

			// Called even when connected, because connectMqttNow returns early itself in that
			// case.
			connectMqttNow();
		}
		return START_STICKY;
	}

	@Override
	public void onDestroy() {
		Log.w(TAG,"FLAG----------MQ(Service) onDestroy-----------");
		super.onDestroy();
		releaseWakeLock();
		cancelTickAlarm();
		// With the login info cleared, later connectMqttNow calls return early and connectionLost
		// logs a logout instead of waiting for a reconnect.
		MqttServiceHelp.clearLoingInfo(this);
		if (mqttConnection != null) {
			mqttConnection.disConnectMqtt();
			// Nulling the static field is the signal a still-running connect thread checks in
			// order to close its own connection.
			mqttConnection = null;
		}
	}


    //设置AlarmBroadcast闹钟广播
    private void setAlarmBroadcast(){
        Log.d(TAG,"开启闹钟服务！");
        AlarmManager alarmManager=(AlarmManager)getSystemService(ALARM_SERVICE);
        Intent intent=new Intent(this,AlarmReceive.class);
        intent.setAction("CSU_HEART_PACKAGE");
        tickPendIntent=PendingIntent.getBroadcast(this, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        //每5分钟发送一次心跳广播
		alarmManager.setRepeating(AlarmManager.RTC_WAKEUP, System.currentTimeMillis(), 60*5*1000, tickPendIntent);
    }
    //取消AlarmBroadcast闹钟广播服务
    protected void cancelTickAlarm(){
        Log.d(TAG,"闹钟服务已结束！");
        AlarmManager alarmManager=(AlarmManager)getSystemService(ALARM_SERVICE);
        alarmManager.cancel(tickPendIntent);
    }

	protected void releaseWakeLock() {
		if (wakelock !=null&&wakelock.isHeld()) {
			Log.e(TAG,"FLAG---MQ(Service)  onStartCommand.....set realease....");
			wakelock.release();
		}
	}

	/**
	 * Sends the encoded command and the app version through ServerEngine.serverCall; the only
	 * effect is in the callback, which on success with a non-null response stores the current
	 * date-time under SUCCESS_CHECK_IN_TIME. The method itself returns null.
	 */
	public synchronized Map<String, Object> serverCallSync(String url){
		Map<String, Object> forms = new HashMap<String, Object>();
		String str = encodeCmd(url);
		String version = MSCApplication.getInstance().getVersionCode(MSCApplication.getInstance());
		forms.put("string", str);
		forms.put("app_version", version);
		ServerEngine.serverCall(ServerEngine.serverCallUrl(),forms,  new ServerCallback() {
			@Override
			public boolean serverCallback(String url, Map<String, Object> response,
										  boolean isok, final int errcode, final String errmsg, Map<String, Object> forms) {
				if(isok){
					if (response==null){
						return false;
					}
					Map data = (Map) response.get("data");
					DE.setGlobalVar("SUCCESS_CHECK_IN_TIME", DateUtil.getCurrentDateTime());
				}
				return false;
			}
		});
		return null;
	}


	/**
	 * Builds a head map and a data map from the stored login info, serialises both with Gson as
	 * {head, data}, then returns the JSON passed through DES.encryptDES with a key from StoreJNI.
	 */
	private String encodeCmd(String cmd){
		Map send = new HashMap();
		Map head = new HashMap();
		Map data = new HashMap();
		head.put("command_id", cmd);
		head.put("request_tick","");
		head.put("terminal_id", MqttServiceHelp.getLoingInfo("terminal_id",this));
		head.put("terminal_name", MqttServiceHelp.getLoingInfo("terminal_name",this));
		head.put("app_id", "YOUR_APP_ID");//标识应用
		head.put("app_version", MqttServiceHelp.getLoingInfo("app_version",this));
		head.put("user_id", MqttServiceHelp.getLoingInfo("user_id",this));
		head.put("user_password", MqttServiceHelp.getLoingInfo("user_password",this));
		head.put("uuid", MqttServiceHelp.getLoingInfo("uuid",this));
		head.put("osName", android.os.Build.MODEL);
		head.put("osVersion", android.os.Build.VERSION.RELEASE);
        // Derived from user_id exactly as the MQTT client id is in getMQTTConnection, so both
        // carry the same id.
        data.put("msgClientId", UUID.MsgClientId(MqttServiceHelp.getLoingInfo("user_id",this)));
		data.put("userId", MqttServiceHelp.getLoingInfo("user_id",this));
		// Prefixing "" turns a null result into the text "null" rather than a null entry.
		data.put("USER_PASSWORD", "" + DES.decryptDES(MqttServiceHelp.getLoingInfo("user_password",this), StoreJNI.stringFromJNI()));
		data.put("AddressBookVersion", MqttServiceHelp.getLoingInfo("AddressBookVersion",this));
		data.put("appVersion", MqttServiceHelp.getLoingInfo("appVersion",this));
		send.put("head",head);
		send.put("data", data);
		String json = new Gson().toJson(send);
		String enStr= DES.encryptDES(json, com.meltano.msc.pwdjni.StoreJNI.stringFromJNI2());
		return enStr;
	}

	/**
	 * 连接MQTT服务器
	 */
    public void  connectMqttNow(){

		Log.d("tag","mqtt服务!!");
		if (MqttServiceHelp.getServiceUserId(this)==null) { //如果注销了就不该再启动服务了
			Log.e(TAG,"FLAG---MQ(Service)  connectMqttNow....loingUserInfo=null....");
			return ;
		}
		// A connection still being made counts as alive, so it is not checked in a second time.
		if(mqttConnection != null && (mqttConnection.isMqttConctect() || mqttConnection.connecting)){
			Log.d(TAG,"MQTT存在且网络正常，不进行checkIn");
			return;
		}
		// The old connection is no longer connected and not connecting here, so it is torn down
		// before being replaced.
		if(mqttConnection != null){
			Log.d(TAG,"MQTT存在但网络不正常，断掉重连！");
			mqttConnection.disConnectMqtt();
			mqttConnection = null;
		}
		mqttUrl = DE.getGlobalVar("mqttUrl");
		Log.e(TAG,mqttUrl);
		mqttConnection = new MQTTConnection();
		Log.i(TAG, "FLAG---MQ 正在尝试连接到进行checkin>>>>>>>>>>>>>");
		try {
			// The CHECKIN request is sent before the connect attempt and whatever its outcome; a
			// failure to start the service is only printed.
			Intent intent = new Intent(this, LocalMsgHandleService.class);
			intent.putExtra("WHAT", "CHECKIN");
			startService(intent);
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			// A new MQTTConnection has no client yet, so isMqttConctect returns false and the else
			// branch always runs here.
			if(mqttConnection.isMqttConctect()){
				Log.e(TAG,"FLAG---MQ 上次连接未断开，无需连接....");
			} else {
				// The socket connect and subscribe block, so they run off the main thread.
				final MQTTConnection connection = mqttConnection;
				// Set before the thread starts, so a second call during the connect sees
				// connecting and returns.
				connection.connecting = true;
				new Thread(new Runnable() {
					@Override
					public void run() {
						try {
							connection.getMQTTConnection();
						} catch (Exception e) { // also the login info that onDestroy cleared meanwhile
							e.printStackTrace();
							Log.e("", "mqtt连接失败<<<<<<<");
						} finally {
							// Cleared in finally, so a failed attempt leaves the next call free to
							// retry.
							connection.connecting = false;
						}
						// A connection that onDestroy let go of meanwhile is closed.
						if (mqttConnection != connection) {
							connection.disConnectMqtt();
						}
						Log.i(TAG, "FLAG---MQ 链接成功-----<<<<<<<<<<<<<<");
					}
				}).start();
			}
		}
	}

	@Override
	public IBinder onBind(Intent intent) {
		Log.i(TAG,"FLAG---MQ(Service)服务  onBind............");
		return mBinder;
	}

	@Override
	public void onRebind(Intent intent) {
		Log.i(TAG,"FLAG---MQ(Service)服务  onRebind............");
		super.onRebind(intent);
	}

	@Override
	public boolean onUnbind(Intent intent) {
		Log.i(TAG,"FLAG---MQ(Service)服务  onUnbind............");
		return super.onUnbind(intent);
	}

	/**
	 * Compares the given class name against every running service reported by ActivityManager.
	 */
	private boolean isServiceRunning(Class  service) {
		ActivityManager am = (ActivityManager) getSystemService(ACTIVITY_SERVICE);

		for (ActivityManager.RunningServiceInfo rsi : am.getRunningServices(Integer.MAX_VALUE)) {
			if (service.getName().equals(rsi.service.getClassName()))
				return true;
		}
		return false;
	}

	private synchronized void callback(Map<String, Object> data){
	}

	/**
	 * Implemented in the native library loaded by the static block at the end of this class.
	 */
	private native void startDaemon(String cmd, int parentId);


	/**
	 * Wraps one IMqttClient and receives its callbacks; connectionLost and disConnectMqtt drop the
	 * client, so isMqttConctect then reports false.
	 */
	class MQTTConnection implements MqttSimpleCallback {
		private IMqttClient mqttClient = null;
		/**
		 * Keep-alive interval in seconds, passed to connect.
		 */
		private short MQTT_KEEP_ALIVE = 30;// 保持心跳的时间 单位秒
		/**
		 * Written by the connect thread and read by connectMqttNow on another thread, hence
		 * volatile.
		 */
		volatile boolean connecting;

        public MQTTConnection() {
			Log.i(TAG, "FLAG---MQTTConnection 构造函数初始化ing.........");
        }

		/**
		 * 判断是否连接中
		 * @return
		 */
		public  boolean isMqttConctect(){
			if (mqttClient ==null) {
				return false;
			}
			return mqttClient.isConnected();
		}

		/**
		 * 取消链接
		 */
		public  void disConnectMqtt(){
			// Disconnects, then terminates, then drops the client; only MqttPersistenceException
			// is caught here.
			try {
				if(mqttClient != null){
					mqttClient.disconnect();
					mqttClient.terminate();
					mqttClient = null;
				}
			} catch (MqttPersistenceException e) {
				e.printStackTrace();
			}
		}

		/**
		 * 得到Mqtt连接对象
		 * @return
		 */
        public int getMQTTConnection() throws MqttException {
        	// Creates the client lazily with no persistence, connects with a clean session under a
        	// client id built from user_id, then subscribes. Any type other than "T" becomes "S",
        	// so a user of type "T" gets topics {clientID, csu_system_T, csu_system_A}, all at QoS
        	// 2. A null type throws out of the method to the connect thread's catch.
        	if(mqttClient == null){
				mqttClient = MqttClient.createMqttClient(MessageService.this.mqttUrl,null);
			}
            String clientID=UUID.MsgClientId(MqttServiceHelp.getLoingInfo("user_id", MessageService.this));
            String type = MqttServiceHelp.getLoingInfo("type", MessageService.this);
        	try {
				if(!type.equals("T")){
					type = "S";
				}
				mqttClient.connect(clientID, true, MQTT_KEEP_ALIVE);
				mqttClient.registerSimpleHandler(this);
			} catch (IllegalArgumentException e) {
				// An IllegalArgumentException from connect is only printed, and the subscribe
				// below still runs.
				e.printStackTrace();
			}
            //订阅主题:本人、按类型的系统主题、全体系统主题
            String topic1="csu_system_"+type;
            String topic2="csu_system_A";

            int[] qosLevels={2,2,2};   //QOS级别
            String[] topics={clientID,topic1,topic2};

            return (mqttClient.subscribe(topics, qosLevels));

        }

		@Override
		public void connectionLost() throws Exception {
			// The client is discarded without a reconnect here; the next NET or HEART command
			// finds no live connection and calls connectMqttNow.
			mqttClient.disconnect();
			mqttClient.terminate();
			mqttClient = null;
			if (MqttServiceHelp.getServiceUserId(MessageService.this)==null) {
				Log.i(TAG,"FLAG---MQ 与MQTT服务器连接丢失connectionLost，用户退出或者注销 不再去连接........");
			}else {
				Log.e(TAG,"FLAG---MQ 与MQTT服务器连接丢失connectionLost，等待广播触发去重新连接....");
			}

		}

		@Override
		public void publishArrived(String topic, byte[] payload, int qos,
				boolean retained) throws RemoteException {
			Log.e(TAG,"FLAGLIFE------!!!--MQTTClient publishArrived----->>>>>>>>>>>---");

			String message=null;
			try {
				 message= new String(payload, "UTF-8");
				// Each message restamps the last lock time, so a HEART within the next 60 s
				// acquires the wake lock instead of releasing it.
				MqttServiceHelp.setLastLockTime(System.currentTimeMillis(), MessageService.this);
			} catch (Exception e) {
				e.printStackTrace();
				return ;
			}
			// Messages that decodeCmd cannot turn into a map are dropped.
			Map<String, Object> forms = ServerEngine.decodeCmd(message);
			//解析成功后交给本地服务处理
			if(forms != null){
				Intent intent = new Intent(MessageService.this,LocalMsgHandleService.class);
				intent.putExtra("WHAT", "PUSH");
				// Copying into a HashMap makes the value Serializable, so this putExtra overload
				// accepts it.
				intent.putExtra("data",new HashMap(forms));
				startService(intent);
				Log.e(TAG,"FLAGLIFE------!!!--MQTTClient--sendToLocalService-----<<<<<<<<<<<<<<<");
			}

		}


    }
	static
	{
		// Loaded when the class is initialised, before any instance can call startDaemon.
		System.loadLibrary("MessageService");
	}
}
