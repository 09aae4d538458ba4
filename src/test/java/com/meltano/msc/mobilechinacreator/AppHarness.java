package com.meltano.msc.mobilechinacreator;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.meltano.msc.mobilechinacreator.dataengine.CloudEngine;
import com.meltano.msc.mobilechinacreator.dataengine.DE;
import com.meltano.msc.mobilechinacreator.im.MqttUtil;

import org.eclipse.paho.android.service.MqttAndroidClient;
import org.eclipse.paho.android.service.MqttService;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

/**
 * What the tests and the start command share: the server stand-in (stubs/backend) started once in
 * its own process, the app pointed at it through its own settings, and helpers that follow the
 * screens the app opens and read what they show.
 */
public final class AppHarness {

	public static int httpPort;
	public static int mqttPort;
	private static Process backend;
	private static ServiceController<MqttService> mqttService;

	private AppHarness() {
	}

	/** Starts the stand-in once for this JVM. */
	public static synchronized void startBackend() throws Exception {
		if (backend != null) {
			return;
		}
		httpPort = freePort();
		mqttPort = freePort();
		File data = new File("target/backend-data");
		data.mkdirs();
		ProcessBuilder pb = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(), "-cp",
				System.getProperty("java.class.path"), "backend.Backend", String.valueOf(httpPort),
				String.valueOf(mqttPort), "stubs/backend/seed.json", data.getPath());
		pb.redirectError(new File("target/backend.log"));
		backend = pb.start();
		Runtime.getRuntime().addShutdownHook(new Thread(backend::destroy));
		BufferedReader out = new BufferedReader(new InputStreamReader(backend.getInputStream()));
		String line;
		while ((line = out.readLine()) != null && !line.contains("BACKEND READY")) {
		}
		if (line == null) {
			throw new IllegalStateException("the stand-in did not start: see target/backend.log");
		}
	}

	/**
	 * Before each test: forgets what the app's singletons kept from the application of the test
	 * before (its database helpers, preferences and toast context), then points the app at the
	 * stand-in.
	 */
	public static void setUp() throws Exception {
		clear("com.meltano.msc.mobilechinacreator.dataengine.DE", "userID", "");
		clear("com.meltano.msc.mobilechinacreator.dataengine.SpUtils", "sp", null);
		clear("com.meltano.msc.mobilechinacreator.dataengine.SpUtils", "spUtils", null);
		clear("com.meltano.msc.mobilechinacreator.uitls.ormLite.DatabaseHelper", "databaseHelper", null);
		clear("com.meltano.msc.mobilechinacreator.uitls.ormLite.MyDataBaseHelper", "helper", null);
		clear("com.meltano.msc.mobilechinacreator.uitls.ToastManager", "instance", null);
		clear("com.meltano.msc.mobilechinacreator.uitls.notice.NotificationUtils", "lastShowTime", null);
		// The Paho client of the test before is a singleton: it lets go of its service, which closes.
		java.lang.reflect.Field mqtt = MqttUtil.class.getDeclaredField("mqttUtil");
		java.lang.reflect.Field client = MqttUtil.class.getDeclaredField("mqttAndroidClient");
		mqtt.setAccessible(true);
		client.setAccessible(true);
		if (mqtt.get(null) != null && client.get(mqtt.get(null)) != null) {
			((MqttAndroidClient) client.get(mqtt.get(null))).unregisterResources();
		}
		mqtt.set(null, null);
		if (mqttService != null) {
			mqttService.destroy();
		}
		// Robolectric binds no service by itself: Paho's MqttAndroidClient gets the real MqttService.
		Application app = RuntimeEnvironment.getApplication();
		mqttService = Robolectric.buildService(MqttService.class).create();
		shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, MqttService.class),
				mqttService.get().onBind(new Intent()));
		startBackend();
		pointAtBackend();
	}

	private static void clear(String cls, String field, Object value) throws Exception {
		java.lang.reflect.Field f = Class.forName(cls).getDeclaredField(field);
		f.setAccessible(true);
		f.set(null, value);
	}

	/** Points the app's server and file-host settings at the stand-in on this machine. */
	public static void pointAtBackend() {
		DE.setServerName("127.0.0.1");
		DE.setServerPort(String.valueOf(httpPort));
		CloudEngine.setHostIp("127.0.0.1");
		CloudEngine.setHostPort(String.valueOf(httpPort));
		CloudEngine.setRequestURL("http://127.0.0.1:" + httpPort + "/fe/FileServlet");
	}

	private static int freePort() throws Exception {
		try (ServerSocket s = new ServerSocket(0)) {
			return s.getLocalPort();
		}
	}

	/**
	 * Runs the main looper, 100 ms of the app's clock at a time, until the condition holds, letting
	 * background replies arrive.
	 */
	public static void waitFor(BooleanSupplier condition) {
		long end = System.currentTimeMillis() + 15000;
		while (true) {
			shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(100));
			if (condition.getAsBoolean()) {
				return;
			}
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("timed out waiting");
			}
			try {
				Thread.sleep(30);
			} catch (InterruptedException e) {
				throw new RuntimeException(e);
			}
		}
	}

	/** The activity that the given one started last, created and resumed; null if none. */
	@SuppressWarnings("unchecked")
	public static <T extends Activity> T follow(Activity from) {
		Intent next = shadowOf(from).getNextStartedActivity();
		if (next == null) {
			return null;
		}
		try {
			Class<T> cls = (Class<T>) Class.forName(next.getComponent().getClassName());
			return Robolectric.buildActivity(cls, next).setup().get();
		} catch (ClassNotFoundException e) {
			throw new AssertionError(e);
		}
	}

	/** The texts of the visible text views under a view, in order. */
	public static List<String> texts(View root) {
		List<String> out = new ArrayList<>();
		collect(root, out);
		return out;
	}

	public static List<String> texts(Activity a) {
		return texts(a.getWindow().getDecorView());
	}

	private static void collect(View v, List<String> out) {
		if (v.getVisibility() != View.VISIBLE) {
			return;
		}
		if (v instanceof TextView && ((TextView) v).getText().length() > 0) {
			out.add(((TextView) v).getText().toString());
		}
		if (v instanceof ViewGroup) {
			ViewGroup g = (ViewGroup) v;
			for (int i = 0; i < g.getChildCount(); i++) {
				collect(g.getChildAt(i), out);
			}
		}
	}

	/** The last intent that started the given service (Robolectric only records it). */
	public static Intent startedService(Class<?> cls) {
		Intent start = null;
		for (Intent i : shadowOf(org.robolectric.RuntimeEnvironment.getApplication()).getAllStartedServices()) {
			if (cls.getName().equals(i.getComponent().getClassName())) {
				start = i;
			}
		}
		return start;
	}

	public static Dialog latestDialog() {
		return ShadowDialog.getLatestDialog();
	}

	/** Draws the activity's window at 480x800 into a PNG. */
	public static void shot(Activity a, File png) throws Exception {
		View v = a.getWindow().getDecorView();
		v.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
		v.layout(0, 0, 480, 800);
		Bitmap b = Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888);
		v.draw(new Canvas(b));
		png.getParentFile().mkdirs();
		try (FileOutputStream o = new FileOutputStream(png)) {
			b.compress(Bitmap.CompressFormat.PNG, 100, o);
		}
	}
}
