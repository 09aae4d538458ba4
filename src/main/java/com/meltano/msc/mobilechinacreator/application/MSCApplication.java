/*
 * Sets up process-wide state when the app starts, in an order that matters. onCreate stores this
 * object as the static instance, installs the crash handler as the default uncaught-exception
 * handler, configures the image loader, fills the static disk paths, pushes server and client
 * settings into the data engine, then starts crash reporting and registers the sharing SDK.
 * initDiskCacheDir reads getInstance(), so setInstance must run first. initBugly reads
 * DE.getAppVersion(), so it must run after initDE.
 */
package com.meltano.msc.mobilechinacreator.application;

import android.app.Application;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Environment;
import android.util.Log;

import com.meltano.msc.mobilechinacreator.dataengine.CloudEngine;
import com.meltano.msc.mobilechinacreator.dataengine.DE;
import com.meltano.msc.mobilechinacreator.dataengine.FONT;
import com.meltano.msc.mobilechinacreator.dataengine.SKIN;
import com.meltano.msc.mobilechinacreator.uitls.ShareSdk;
import com.meltano.msc.mobilechinacreator.uitls.StrUtils;
import com.meltano.msc.mobilechinacreator.uitls.UUID.UUIDFactory;
import com.nostra13.universalimageloader.cache.disc.naming.Md5FileNameGenerator;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.QueueProcessingType;
import com.tencent.bugly.crashreport.CrashReport;

import java.io.File;

public class MSCApplication extends Application{


    /**
     * Null until onCreate calls setInstance; static callers such as initDiskCacheDir depend on
     * that having happened.
     */
    private static MSCApplication instance;
    /**
     * These path fields stay empty strings until initDiskCacheDir runs, and each ends with a
     * separator, so callers append file names directly.
     */
    public static String DISK_CSU_ROOT_PATH     = "";

    public static String DISK_PATH_VERSION   = "";
    public static String DISK_PATH_MESSAGE  = "";
    /**设备信息保存地址*/
    public static String DEVICEID_SD_PATH       = "";
    public static String DISK_PATH_SKIN     = "";
    public static String DISK_PATH_FONT     = "";
    

	/** app ID **/
	private String app_id;
    /** 当前跳转页面名字 */
    public String currentAcivity = "";
    /** sessionId 目前用来标示当前正在和谁聊天 */
    public String currentSessionId = "";
	
	/**
	 * Copies fixed connection settings into the static DE, SKIN, FONT and CloudEngine holders. The
	 * request URLs repeat the host and port given to the separate setters, so a server change must
	 * be made in every one of these calls.
	 */
	public void initDE()
	{

		SKIN.setApplicationContext(this);
		FONT.setApplicationContext(this);
		DE.setApplicationContext(this);
        DE.setServerName("app.campus.example");
        DE.setServerPort("80");
        DE.setMsgServerName("203.0.113.15");
        DE.setMsgServerPort("80");
        DE.setServerProjectName("mqtt");
        DE.setMessageBroadcastName("MessageFromDataenginezhongnanim");
			
		CloudEngine.setClientKey("1");
		CloudEngine.setClientName("mobile_SC");
		CloudEngine.setFileHostNAME("fe");
		CloudEngine.setHostIp("app.campus.example");
		CloudEngine.setHostPort("80");
		CloudEngine.setRequestHostURL("http://app.campus.example:80");
		CloudEngine.setRequestURL("http://app.campus.example:80/fe/FileServlet");
		DE.setServerUri("execute.jsp");
		DE.setEncryption("true");
		// The UUID is built from this context and stored in DE, so this call needs the application
		// to be created.
		DE.setUUID(UUIDFactory.generateUUIDbyJava(this));
		// Stores the package versionName, or null if the lookup failed; initBugly later reads this
		// value back.
		DE.setAppVersion(getVersionCode(this));
	
	}
	@Override
	public void onCreate()
	{
		super.onCreate();
		Log.d("", "FLAGLIFE---MSCApplication ----onCreate---");

        // Must come before initDiskCacheDir, which reaches the cache directory through
        // getInstance().
        setInstance(this);

        currentAcivity = "";

        CrashHandler crashHandler = CrashHandler.getInstance();
        crashHandler.init(getApplicationContext());
        Thread.setDefaultUncaughtExceptionHandler(crashHandler);

        //初始化ImageLoader
        initImageLoader(getApplicationContext());
        
        initDiskCacheDir();
        
        initDE();

        //初始化 Bugly
        initBugly();


        //初始化 ShareSDK
        ShareSdk.getInstance(this).regToTX("YOUR_QQ_APP_ID");
        ShareSdk.getInstance(this).regToWx("YOUR_WEIXIN_APP_ID");

	}



	/** ImageLoader 初始化 */
	public void initImageLoader(Context context) {
		// Thread priority NORM_PRIORITY - 2 gives 5 - 2 = 3. The disk cache holds 50 * 1024 * 1024
		// = 52,428,800 bytes with MD5-hashed file names, and LIFO order means the newest request
		// is loaded first.
		ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(
				context).threadPriority(Thread.NORM_PRIORITY - 2)
				.denyCacheImageMultipleSizesInMemory()
				.diskCacheFileNameGenerator(new Md5FileNameGenerator())
				.diskCacheSize(50 * 1024 * 1024)
				.tasksProcessingOrder(QueueProcessingType.LIFO).build();
		ImageLoader.getInstance().init(config);
	}

	private void initBugly() {
	    Context context = getApplicationContext();
	    CrashReport.UserStrategy strategy = new CrashReport.UserStrategy(context);
	    strategy.setAppVersion(DE.getAppVersion());
	    strategy.setAppPackageName(getPackageName());
	    // The delay is in milliseconds, so 20000 is 20 seconds.
	    strategy.setAppReportDelay(20000);   //20s
		CrashReport.initCrashReport(context, "YOUR_BUGLY_APP_ID", true, strategy);
	}
	
	public static void setInstance(MSCApplication iinstance) {
		instance = iinstance;
	}

	public static MSCApplication getInstance() {
		return instance;
	}
	
    /** 检查磁盘状态，设置缓存目录路径**/
    public static void initDiskCacheDir()
    {
    	
        // Prefers external storage when it is mounted. The app cache directory is used only if no
        // external path was found.
        String exClearPath = null;
        if (Environment.MEDIA_MOUNTED.equals(Environment
                .getExternalStorageState()))
        {
            File ex = Environment.getExternalStorageDirectory();
            if (ex != null)
            {
                exClearPath = ex.getPath();
            }
            
            Log.d("", "FLAG--ex-!!!!-" + exClearPath + File.separator + "MOBILE_CSU/");
        }
        if (exClearPath == null)
        {
            File in = getInstance().getCacheDir();
            if (in != null && in.exists())
            {
                exClearPath = in.getPath();
            }
            Log.d("",
                    "FLAG--in-!!!!-" + exClearPath + File.separator + "MOBILE_CSU/");
        }
        
        
        
        
        // For example, an external path of /storage/emulated/0 gives a root of
        // /storage/emulated/0/MOBILE_CSU/ and a VERSION folder of
        // /storage/emulated/0/MOBILE_CSU/VERSION/.
        DISK_CSU_ROOT_PATH = exClearPath + File.separator + "MOBILE_CSU/";
        DISK_PATH_VERSION = DISK_CSU_ROOT_PATH + "VERSION/";
        DISK_PATH_MESSAGE= DISK_CSU_ROOT_PATH + "MESSAGE/";

        DEVICEID_SD_PATH = DISK_CSU_ROOT_PATH +  "DEVICE/";
        DISK_PATH_SKIN = DISK_CSU_ROOT_PATH + "SKIN/";
        DISK_PATH_FONT = DISK_CSU_ROOT_PATH + "FONT/";    
        
    }
	
	/**
	 * Reads this application's own package info, not the passed context, and returns its
	 * versionName. Any exception is caught, and the result is then null.
	 */
	public String getVersionCode(Context context) {

		String verCodeVALUE = null;
		try {
			verCodeVALUE = getPackageManager().getPackageInfo(getPackageName(),
					0).versionName;
		} catch (Exception e) {
			e.printStackTrace();
	}
		return verCodeVALUE;

	}
	
	public String getVersionCode() {

		String verCodeVALUE = null;
		try {
			verCodeVALUE = getPackageManager().getPackageInfo(getPackageName(),
					0).versionName;
		} catch (Exception e) {
			e.printStackTrace();
		}

		return verCodeVALUE;

	}
	
	/**
	 * The meta-data value is cached in app_id, but a blank value is read again on each call. If
	 * the lookup or the meta-data bundle fails, the exception is caught and the current app_id is
	 * returned.
	 */
	public String getAppID()
	{
		if (!StrUtils.isBlank(app_id))
			return app_id;
		try{
			ApplicationInfo appInfo = getPackageManager().getApplicationInfo(
					getPackageName(), PackageManager.GET_META_DATA);
			app_id = appInfo.metaData.getString("core.cc.base.appid");

	} catch (Exception e) {
			e.printStackTrace();
	}
		return app_id;

	}

	

}
