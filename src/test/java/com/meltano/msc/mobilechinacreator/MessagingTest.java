/*
 * Exercises message delivery between the app and the test server. Helpers post commands to the
 * server's execute endpoint as any user, so messages can be sent to the logged-in user before or
 * after login. Each test then checks the message tab, the chat screen, notifications and the local
 * message tables. Robolectric only records started services, so runServices runs them by hand. The
 * handler and push service controllers live in fields for the length of one test, and the push
 * service is destroyed after each test. Live-delivery tests first wait for the push connection
 * with awaitBroker.
 */
package com.meltano.msc.mobilechinacreator;

import static com.meltano.msc.mobilechinacreator.AppHarness.follow;
import static com.meltano.msc.mobilechinacreator.GroupTest.rows;
import static com.meltano.msc.mobilechinacreator.AppHarness.texts;
import static com.meltano.msc.mobilechinacreator.AppHarness.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Application;
import android.app.KeyguardManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TabHost;
import android.widget.TextView;

import com.google.gson.Gson;
import com.meltano.msc.mobilechinacreator.broadcast.MessageService;
import com.meltano.msc.mobilechinacreator.dataengine.DE;
import com.meltano.msc.mobilechinacreator.dataengine.DES;
import com.meltano.msc.mobilechinacreator.dataengine.ServerEngine;
import com.meltano.msc.mobilechinacreator.im.MqttUtil;
import com.meltano.msc.mobilechinacreator.service.LocalMsgHandleService;
import com.meltano.msc.mobilechinacreator.ui.activity.login.AdvertisementActivity;
import com.meltano.msc.mobilechinacreator.ui.activity.login.SplashActivity;
import com.meltano.msc.mobilechinacreator.ui.activity.login.TouristActivity;
import com.meltano.msc.mobilechinacreator.ui.activity.main.MainActivity;
import com.meltano.msc.mobilechinacreator.ui.activity.message.MessageDetailViewActivity;
import com.meltano.msc.mobilechinacreator.ui.activity.task.AlertMessageActivity;
import com.meltano.msc.mobilechinacreator.uitls.ormLite.ContactDao;
import com.meltano.msc.mobilechinacreator.uitls.ormLite.Message;
import com.meltano.msc.mobilechinacreator.uitls.ormLite.MessageDao;
import com.meltano.msc.mobilechinacreator.uitls.ormLite.MessageSessionDao;
import com.meltano.msc.pwdjni.StoreJNI;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Method;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** The 信息 tab, offline and live delivery, chats with text and history, against the stand-in. */
@RunWith(RobolectricTestRunner.class)
public class MessagingTest {

	/**
	 * Created on the first handler intent and reused afterwards, so every intent goes to one
	 * service instance.
	 */
	private ServiceController<LocalMsgHandleService> handler;
	private ServiceController<MessageService> messageService;
	/**
	 * Grows by one with each start command sent to the push service, as Android numbers them.
	 */
	private int startId;

	@Before
	public void setUp() throws Exception {
		AppHarness.setUp();
		List<String> left = new ArrayList<>();
		// A checkIn returns the messages still queued for the user; receipting all their ids
		// empties the queue.
		for (Map<String, Object> m : waiting("10001", "111111")) {
			left.add((String) m.get("id"));
		}
		as("10001", "receiptMessages", "MSGS", left); // what the tests before left undelivered
	}

	@After
	public void stopServices() {
		// Only a push service that the test actually started is destroyed; otherwise the field is
		// still null.
		if (messageService != null) {
			messageService.destroy();
		}
	}

	/** Calls the stand-in over the app's protocol as the given user; returns the reply's data. */
	@SuppressWarnings("unchecked")
	static Map<String, Object> as(String user, String cmd, Object... keyValues) throws Exception {
		Map<String, Object> data = new HashMap<>();
		// Arguments come as key, value pairs; an odd count throws on the missing last value.
		for (int i = 0; i < keyValues.length; i += 2) {
			data.put((String) keyValues[i], keyValues[i + 1]);
		}
		Map<String, Object> head = new HashMap<>();
		head.put("command_id", cmd);
		head.put("user_id", user);
		// The same uuid is sent for a given user on every call.
		head.put("uuid", "test-" + user);
		Map<String, Object> envelope = new HashMap<>();
		envelope.put("head", head);
		envelope.put("data", data);
		HttpURLConnection c = (HttpURLConnection) new URL("http://127.0.0.1:" + AppHarness.httpPort + "/mqtt/execute.jsp").openConnection();
		c.setDoOutput(true);
		// The JSON envelope is DES-encrypted with the second native key and URL-encoded into the
		// form field string. The reply is decoded by the app's own ServerEngine, and only its data
		// part is returned.
		c.getOutputStream().write(("string=" + URLEncoder.encode(DES.encryptDES(new Gson().toJson(envelope),
				StoreJNI.stringFromJNI2()), "UTF-8")).getBytes("UTF-8"));
		return (Map<String, Object>) ServerEngine.decodeCmd(new String(c.getInputStream().readAllBytes(), "UTF-8")).get("data");
	}

	static void text(String from, String to, String text) throws Exception {
		// Sends a one-to-one text message through the server, exactly as a client of the sender
		// would.
		as(from, "sendMessage", "messageType", "p2p", "mediaType", "text", "senderId", from, "receiverId", to, "text", text);
	}

	/** The messages the stand-in keeps for a user who has not fetched them yet. */
	@SuppressWarnings("unchecked")
	static List<Map<String, Object>> waiting(String user, String password) throws Exception {
		// The queued messages come back under msg in the checkIn reply; the cast assumes a list of
		// maps.
		return (List<Map<String, Object>>) as(user, "checkIn", "USER_PASSWORD", password).get("msg");
	}

	/**
	 * Runs the services the app started, as Android would (Robolectric only records them); the
	 * message handler's work runs here, one intent after the other.
	 */
	boolean runServices() throws Exception {
		Intent i;
		// Drains every recorded service start in order, including starts recorded while earlier
		// intents are handled. Intents for other services are consumed and ignored.
		while ((i = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
			String name = i.getComponent().getClassName();
			if (name.equals(LocalMsgHandleService.class.getName())) {
				handler = handler == null ? Robolectric.buildService(LocalMsgHandleService.class, i).create() : handler;
				// onHandleIntent is protected, so it is called by reflection. It runs on the test
				// thread, so each intent is fully handled before the next one is taken.
				Method work = LocalMsgHandleService.class.getDeclaredMethod("onHandleIntent", Intent.class);
				work.setAccessible(true);
				work.invoke(handler.get(), i);
			} else if (name.equals(MessageService.class.getName())) {
				messageService = messageService == null ? Robolectric.buildService(MessageService.class, i).create() : messageService;
				messageService.withIntent(i).startCommand(0, ++startId);
			}
		}
		// Always true, so it can lead an && chain inside until and run the services on every poll.
		return true;
	}

	interface Check {
		boolean holds() throws Exception;
	}

	/** waitFor for conditions that call the stand-in or the database. */
	static void until(Check check) {
		waitFor(() -> {
			try {
				return check.holds();
			} catch (Exception e) {
				// Checked exceptions from the condition are wrapped so they fail the wait instead
				// of being lost.
				throw new RuntimeException(e);
			}
		});
	}

	/** Waits until the app's Paho client is connected and has subscribed its topics. */
	static void awaitBroker() throws Exception {
		// The client's private connection flag is polled by reflection on the MqttUtil singleton.
		java.lang.reflect.Field connected = MqttUtil.class.getDeclaredField("isConnectSuccess");
		connected.setAccessible(true);
		until(() -> connected.getBoolean(MqttUtil.getInstance(null)));
		pause(1000); // the subscription follows the connection
	}

	/** The app started again by a logged-in user: the splash, the advertisement skipped, the main screen. */
	static MainActivity restart() {
		SplashActivity splash = LoginTest.coldStart();
		waitFor(() -> shadowOf(splash).peekNextStartedActivity() != null);
		AdvertisementActivity ad = follow(splash);
		ad.findViewById(R.id.tv_jump).performClick();
		return follow(ad);
	}

	/** Another app's screen comes to the front. */
	static void toBackground() {
		ActivityManager.RunningTaskInfo other = new ActivityManager.RunningTaskInfo();
		// Another app's activity becomes the only running task's top. The tests that call this
		// then expect incoming messages to go to a notification.
		other.topActivity = new ComponentName("other.app", "other.app.Main");
		shadowOf((ActivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.ACTIVITY_SERVICE))
				.setTasks(List.of(other));
	}

	/** Lets real time pass while the app runs. */
	static void pause(long millis) {
		// Real time passes here, not looper time, so network replies and broker traffic can land.
		long end = System.currentTimeMillis() + millis;
		waitFor(() -> System.currentTimeMillis() > end);
	}

	/** Opens the 信息 tab and waits until it lists the given number of conversations. */
	static ListView messageTab(MainActivity main, int count) {
		((TabHost) main.findViewById(R.id.main_tabhost)).setCurrentTab(1);
		ListView list = (ListView) main.findViewById(R.id.load_listView_message);
		// An exact count is awaited, so a count of 0 waits for an empty tab.
		waitFor(() -> list.getAdapter().getCount() == count);
		return list;
	}

	static List<String> row(ListView list, int i) {
		return texts(list.getAdapter().getView(i, null, list));
	}

	static String tabBadge(MainActivity main) {
		// The badge lives on the second tab's indicator view.
		return ((TextView) ((TabHost) main.findViewById(R.id.main_tabhost)).getTabWidget().getChildAt(1)
				.findViewById(R.id.tab_badge)).getText().toString();
	}

	/** Logs 10001 in and opens its only conversation. */
	static MessageDetailViewActivity openChat() {
		MainActivity main = LoginTest.logIn();
		ListView list = messageTab(main, 1);
		// The first visible child is passed as the clicked view as well as position 0.
		list.performItemClick(list.getChildAt(0), 0, 0);
		return follow(main);
	}

	/** The texts of the chat's rows, in order (a bubble's text ends with a space). */
	static List<String> chatTexts(MessageDetailViewActivity chat) {
		List<String> out = new ArrayList<>();
		// Each row's texts are trimmed, which strips the space a bubble's text ends with.
		rows((ListView) chat.findViewById(R.id.load_listView)).forEach(t -> out.add(t.trim()));
		return out;
	}

	static MotionEvent event(int action, float x, float y) {
		// Down time and event time are both now, and the meta state is 0.
		return MotionEvent.obtain(SystemClock.uptimeMillis(), SystemClock.uptimeMillis(), action, x, y, 0);
	}

	/** Scrolls the chat to its top and drags a finger down (ignored while a refresh runs). */
	static boolean pullDown(android.view.View pull) {
		((ListView) ((android.view.ViewGroup) pull).getChildAt(0)).setSelection(0);
		((android.view.ViewGroup) pull).onInterceptTouchEvent(event(MotionEvent.ACTION_DOWN, 10, 0));
		((android.view.ViewGroup) pull).onInterceptTouchEvent(event(MotionEvent.ACTION_MOVE, 10, 200));
		// Always true, so the pull can be repeated inside a waitFor condition until the toast
		// appears.
		return true;
	}

	@Test
	public void theMessageTabListsConversationsPinsOneAndSwipesOneAway() throws Exception {
		text("20001", "10001", "老师，作业已提交");
		// The second message goes a second later, so it is newer and its conversation is listed
		// first.
		Thread.sleep(1000);
		text("10002", "10001", "下午开会");
		ListView list = messageTab(LoginTest.logIn(), 2);
		List<String> first = row(list, 0);
		assertEquals(4, first.size());
		// Each row gives four texts: the badge, the name, a third text that is not compared, and
		// the last message.
		assertEquals(List.of("1", "李华", "下午开会"), List.of(first.get(0), first.get(1), first.get(3)));
		assertEquals(List.of("1", "王小明", "老师，作业已提交"), List.of(row(list, 1).get(0), row(list, 1).get(1), row(list, 1).get(3)));

		// A long press on row 1 opens the popup, whose stick entry pins that conversation to the
		// top and stores a stick time.
		list.getOnItemLongClickListener().onItemLongClick(list, list.getChildAt(1), 1, 1);
		shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView().findViewById(R.id.layout_stick).performClick();
		waitFor(() -> row(list, 0).contains("王小明"));
		assertTrue(MessageSessionDao.queryMsgSessionById("p2p_20001").stickTime.length() > 0);

		// A touch that starts 5 pixels below the second row's top and lifts near the right edge is
		// a swipe across that row. The swipe removes the conversation from the list and its
		// session from the database.
		float y = list.getChildAt(1).getTop() + 5;
		list.onTouchEvent(event(MotionEvent.ACTION_DOWN, 2, y));
		list.onTouchEvent(event(MotionEvent.ACTION_UP, list.getWidth() - 2, y));
		waitFor(() -> list.getAdapter().getCount() == 1);
		assertTrue(row(list, 0).contains("王小明"));
		assertEquals(null, MessageSessionDao.queryMsgSessionById("p2p_10002"));
	}

	@Test
	public void aMessageSentWhileTheAppWasClosedArrivesAtLoginAndIsReceipted() throws Exception {
		text("10002", "10001", "明天见");
		MainActivity main = LoginTest.logIn();
		ListView list = messageTab(main, 1);
		assertTrue(row(list, 0).containsAll(List.of("1", "李华", "明天见")));
		assertEquals("1", tabBadge(main));
		// The server is polled until the app's receipt leaves nothing waiting for the user.
		until(() -> waiting("10001", "111111").isEmpty());
	}

	@Test
	public void aLiveConnectionIsKeptAndNotCheckedInAgainWhenTheServiceIsStartedAgain() throws Exception {
		LoginTest.logIn();
		restart();
		// runServices returns true, so the first poll ends this wait after the services have run
		// once.
		until(this::runServices);
		Application app = RuntimeEnvironment.getApplication();
		// A second START to the connected service must not record another service start, such as
		// the handler's check-in.
		messageService.withIntent(new Intent(app, MessageService.class).putExtra("WHAT", "START")).startCommand(0, ++startId);
		assertNull(shadowOf(app).getNextStartedService()); // no second check-in
	}

	@Test
	public void aPushServerThatDoesNotAnswerLeavesTheMainThreadFree() throws Exception {
		LoginTest.logIn();
		restart();
		// The socket accepts connections but never answers. The timer closes it after five
		// seconds, so a connect made on the test thread would block about that long.
		try (java.net.ServerSocket silent = new java.net.ServerSocket(0)) {
			DE.setGlobalVar("mqttUrl", "tcp://127.0.0.1:" + silent.getLocalPort());
			new java.util.Timer(true).schedule(new java.util.TimerTask() {
				@Override
				public void run() { // a connect on the main thread would wait until then
					try {
						silent.close();
					} catch (java.io.IOException e) {
					}
				}
			}, 5000);
			long start = System.currentTimeMillis();
			runServices(); // the service connects while it is created and started
			// Staying under five seconds shows the connect did not block the thread that created
			// and started the service.
			assertTrue(System.currentTimeMillis() - start < 5000);
		}
	}

	@Test
	public void aLiveMessageIsListedNotifiedInTheBackgroundAndAlertedOnTheLockScreen() throws Exception {
		MainActivity main = LoginTest.logIn();
		ListView list = messageTab(main, 0);
		awaitBroker();
		Application app = RuntimeEnvironment.getApplication();
		toBackground();
		text("10002", "10001", "在吗？");
		// Each poll runs the recorded services and then checks the list, so push delivery and the
		// handler's work both finish within the wait.
		until(() -> runServices() && list.getAdapter().getCount() == 1);
		assertTrue(row(list, 0).containsAll(List.of("1", "李华", "在吗？")));
		NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		waitFor(() -> shadowOf(nm).getAllNotifications().size() == 1);
		Notification n = shadowOf(nm).getAllNotifications().get(0);
		assertEquals("李华", shadowOf(n).getContentTitle());
		assertEquals("在吗？", shadowOf(n).getContentText());

		// Restricted input mode makes the keyguard report a locked screen, and the next message is
		// then expected to open the alert screen.
		shadowOf((KeyguardManager) app.getSystemService(Context.KEYGUARD_SERVICE)).setinRestrictedInputMode(true);
		text("10002", "10001", "看到请回复");
		List<Intent> alerts = new ArrayList<>();
		// Every started activity is consumed while polling; only alert-screen intents are kept.
		until(() -> {
			runServices();
			Intent next = shadowOf(app).getNextStartedActivity();
			if (next != null && next.getComponent().getClassName().equals(AlertMessageActivity.class.getName())) {
				alerts.add(next);
			}
			return !alerts.isEmpty();
		});
		// The alert screen is built from the recorded intent, since Robolectric only records it.
		AlertMessageActivity alert = Robolectric.buildActivity(AlertMessageActivity.class, alerts.get(0)).setup().get();
		assertTrue(texts(alert).toString(), texts(alert).contains("李华"));
	}

	@Test
	public void aLiveMessageIsNotifiedWhenOnlyTheAppsOwnTaskIsListedAndItRunsInTheBackground() throws Exception {
		MainActivity main = LoginTest.logIn();
		ListView list = messageTab(main, 0);
		awaitBroker();
		Application app = RuntimeEnvironment.getApplication();
		ActivityManager am = (ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE);
		// The only task listed is the app's own main screen. The process entry for this pid with
		// cached importance is what the test uses to put the app in the background, and a
		// notification is expected even so.
		ActivityManager.RunningTaskInfo own = new ActivityManager.RunningTaskInfo();
		own.topActivity = new ComponentName(app, MainActivity.class);
		shadowOf(am).setTasks(List.of(own));
		ActivityManager.RunningAppProcessInfo process = new ActivityManager.RunningAppProcessInfo();
		process.pid = android.os.Process.myPid();
		process.importance = ActivityManager.RunningAppProcessInfo.IMPORTANCE_CACHED;
		shadowOf(am).setProcesses(List.of(process));
		text("10002", "10001", "在吗？");
		until(() -> runServices() && list.getAdapter().getCount() == 1);
		NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		waitFor(() -> shadowOf(nm).getAllNotifications().size() == 1);
		assertEquals("在吗？", shadowOf(shadowOf(nm).getAllNotifications().get(0)).getContentText());
	}

	@Test
	public void openingAConversationShowsItsMessagesInOrderClearsTheBadgeAndReportsThemRead() throws Exception {
		text("30001", "10001", "张老师您好");
		// The one-second gap gives the two messages distinct send times, so their order in the
		// chat is checked.
		Thread.sleep(1000);
		text("30001", "10001", "我是数学学院的钱伟");
		MessageDetailViewActivity chat = openChat();
		// The sender's contact is fetched from the server after the chat opens, and the title is
		// checked only once it is stored.
		until(() -> ContactDao.getContactById("30001") != null);
		assertEquals("钱伟", ((TextView) chat.findViewById(R.id.common_title_view)).getText().toString());
		waitFor(() -> chatTexts(chat).contains("我是数学学院的钱伟"));
		List<String> shown = chatTexts(chat);
		assertTrue(shown.toString(), shown.indexOf("张老师您好") < shown.indexOf("我是数学学院的钱伟"));
		assertEquals(0, MessageSessionDao.queryMsgSessionById("p2p_30001").badgeNumber);
		List<String> ids = new ArrayList<>();
		for (Message m : MessageDao.queryMessageBySessionId("p2p_30001")) {
			ids.add(m.ID);
		}
		// The sender asks the server which of the two messages were read; the wait ends once both
		// ids are reported in readMsgs.
		until(() -> ((List<?>) as("30001", "queryMsgStatus", "MSGS", ids).get("readMsgs")).size() == 2);
	}

	@Test
	public void aChatWithASenderTheServerDoesNotKnowClosesWithTheCodesToast() throws Exception {
		text("40001", "10001", "你好");
		MessageDetailViewActivity chat = openChat();
		waitFor(chat::isFinishing);
		assertEquals("未获取到该陌生人/公众号信息！", LoginTest.toastText());
		// The session is kept and marked as a stranger with the value 1.
		assertEquals("1", MessageSessionDao.queryMsgSessionById("p2p_40001").getValue("stranger"));
	}

	@Test
	public void aLiveMessageForTheOpenChatIsShownThereWithoutBadgeOrNotification() throws Exception {
		text("10002", "10001", "开会了");
		MessageDetailViewActivity chat = openChat();
		awaitBroker();
		toBackground();
		text("10002", "10001", "在三楼会议室");
		// The open chat shows the new message, yet the session's badge stays 0 and no notification
		// is posted.
		until(() -> runServices() && chatTexts(chat).contains("在三楼会议室"));
		assertEquals(0, MessageSessionDao.queryMsgSessionById("p2p_10002").badgeNumber);
		NotificationManager nm = (NotificationManager) chat.getSystemService(Context.NOTIFICATION_SERVICE);
		assertTrue(shadowOf(nm).getAllNotifications().isEmpty());
	}

	@Test
	public void sendingTextShowsItPendingThenSentAndRefusesSensitiveAndEmptyText() throws Exception {
		text("10002", "10001", "有空聊聊吗");
		MessageDetailViewActivity chat = openChat();
		// The user's key-book version must reach 1 before the sensitive-text check below can
		// refuse the first text.
		waitFor(() -> "1".equals(DE.getGlobalVar("10001keyBookVersion")));
		EditText input = (EditText) chat.findViewById(R.id.message_content);
		input.setText("这是敏感词吗");
		chat.findViewById(R.id.message_send).performClick();
		// The expected toast includes a trailing space, and the refused text is never stored.
		assertEquals("'敏感词'为敏感词，请更改后再发送！ ", LoginTest.toastText());
		assertTrue(MessageDao.queryMessageByStringAndSession("这是敏感词吗", "p2p_10002").isEmpty());

		pause(2100); // the screen refuses a send within 2 s of the last
		input.setText("我们下午三点见");
		chat.findViewById(R.id.message_send).performClick();
		// The sent message is stored at once with isSucceed set to wait, then changes to true
		// after the server takes it.
		Message mine = MessageDao.queryMessageByStringAndSession("我们下午三点见", "p2p_10002").get(0);
		assertEquals("wait", mine.getValue("isSucceed"));
		until(() -> "true".equals(MessageDao.queryMsgByID(mine.ID, "p2p_10002").getValue("isSucceed")));
		Map<String, Object> received = null;
		// Keeps the last queued message for the recipient with this text. Its sendTime must equal
		// the one stored locally.
		for (Map<String, Object> m : waiting("10002", "222222")) {
			received = "我们下午三点见".equals(((Map<?, ?>) m.get("content")).get("text")) ? m : received;
		}
		assertNotNull(received);
		assertEquals(((Map<?, ?>) received.get("content")).get("sendTime"),
				MessageDao.queryMsgByID(mine.ID, "p2p_10002").getValue("sendTime"));
		waitFor(() -> chatTexts(chat).contains("我们下午三点见"));

		pause(2100); // the screen refuses a send within 2 s of the last
		input.setText("");
		// The count includes the history fetched on opening, so an unchanged count shows the empty
		// send stored nothing.
		int stored = MessageDao.queryMessageBySessionId("p2p_10002").size(); // with the history that opening fetched
		chat.findViewById(R.id.message_send).performClick();
		assertEquals("不能发送空消息!", LoginTest.toastText());
		assertEquals(stored, MessageDao.queryMessageBySessionId("p2p_10002").size());
	}

	@Test
	public void openingAChatFetchesOlderMessagesAndPullingDownSaysWhenThereAreNoMore() throws Exception {
		text("10002", "10001", "上周的会议纪要");
		List<String> ids = new ArrayList<>();
		// The first message is receipted as 10001, leaving the queue. The app can then only get it
		// from the history fetch when the chat opens.
		for (Map<String, Object> m : waiting("10001", "111111")) {
			ids.add((String) m.get("id"));
		}
		as("10001", "receiptMessages", "MSGS", ids); // read on another device
		Thread.sleep(1000);
		text("10002", "10001", "这周的安排");
		MessageDetailViewActivity chat = openChat();
		waitFor(() -> chatTexts(chat).contains("这周的安排") && chatTexts(chat).contains("上周的会议纪要"));
		android.view.View pull = chat.findViewById(R.id.message_center_pull_push_layout);
		int toasts = ShadowToast.shownToastCount();
		// pullDown is repeated on each poll because a drag is ignored while a refresh runs; the
		// wait ends on the first new toast.
		waitFor(() -> pullDown(pull) && ShadowToast.shownToastCount() > toasts);
		assertEquals("已经没有更多历史消息了！", LoginTest.toastText());
	}

	@Test
	public void pushedCommandsRenameAGroupAndLogTheUserOut() throws Exception {
		// A group message to usergrp2 puts that discussion in 10001's message tab.
		as("10002", "sendMessage", "messageType", "p2g", "mediaType", "text", "senderId", "10002", "groupId", "usergrp2",
				"receiverId", "usergrp2", "text", "本周教研活动");
		messageTab(LoginTest.logIn(), 1);
		MainActivity main = restart();
		until(this::runServices); // MessageService connects through com.ibm.mqtt
		ListView list = messageTab(main, 1);
		assertTrue(rows(list).contains("教学讨论组"));

		// The rename reaches the app as a pushed command, and running the services applies it to
		// the listed name.
		as("10002", "updateGrpName", "groupId", "usergrp2", "groupName", "教学研讨组");
		until(() -> runServices() && rows(list).contains("教学研讨组"));

		// A second loginCheck for 10001 pushes a forced logout. The main screen finishes, the user
		// id is cleared, and the splash shows the logout dialog.
		as("10001", "loginCheck", "USER_NAME", "10001", "USER_PASSWORD", "111111");
		until(() -> runServices() && main.isFinishing());
		assertEquals("", DE.getUserId());
		SplashActivity again = follow(main);
		assertTrue(texts(AppHarness.latestDialog().getWindow().getDecorView()).contains("您的账号在其他地方登录，您已经被强制注销！"));
		// Drains the splash's recorded starts so they do not mix with those of the cold start
		// below.
		while (shadowOf(again).getNextStartedActivity() != null) {
			// the restarts the push asked for
		}
		// With the user logged out, a cold start lands on the guest screen.
		SplashActivity next = LoginTest.coldStart();
		waitFor(() -> shadowOf(next).peekNextStartedActivity() != null);
		assertTrue(follow(next) instanceof TouristActivity);
	}
}
