/*
 * Builds a TabHost of five tabs whose content views are blank placeholders. The real screens are
 * fragments that showTab creates on first use, keeps in tabFragments, and shows or hides in
 * R.id.main_content. Four receivers registered in onCreate and removed in onDestroy pass
 * broadcasts to whichever fragments exist. onCreate also starts the MQTT client and, when a push
 * server URL is stored, MessageService.
 */
package com.meltano.msc.mobilechinacreator.ui.activity.main;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.StateListDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TabHost;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.meltano.msc.mobilechinacreator.R;
import com.meltano.msc.mobilechinacreator.dataengine.SKIN;
import com.meltano.msc.mobilechinacreator.broadcast.MessageService;
import com.meltano.msc.mobilechinacreator.dataengine.DE;
import com.meltano.msc.mobilechinacreator.im.MqttUtil;
import com.meltano.msc.mobilechinacreator.ui.fragment.MessageFragment;
import com.meltano.msc.mobilechinacreator.ui.base.BaseMSCActivity;
import com.meltano.msc.mobilechinacreator.ui.fragment.ContactsFragment;
import com.meltano.msc.mobilechinacreator.ui.fragment.HomePageFragment;
import com.meltano.msc.mobilechinacreator.ui.fragment.WorkFragment;
import com.meltano.msc.mobilechinacreator.ui.fragment.SettingFragment;
import com.meltano.msc.mobilechinacreator.uitls.StatusBarUtil;
import com.meltano.msc.mobilechinacreator.uitls.StringUtil;
import com.meltano.msc.mobilechinacreator.uitls.ormLite.MessageSession;
import com.meltano.msc.mobilechinacreator.uitls.ormLite.MessageSessionDao;

import java.sql.SQLException;

/** The logged-in user's main screen: the five tabs 首页, 信息, 通讯录, 应用 and 我. */
public class MainActivity extends BaseMSCActivity {

	/**
	 * TAB_NAMES, TAB_ICONS, SKIN_TAB_ICONS and tabFragments are indexed alike, so a new tab needs
	 * an entry in each and a case in createTab.
	 */
	private static final String[] TAB_NAMES = { "首页", "信息", "通讯录", "应用", "我" };
	private static final int[] TAB_ICONS = { R.drawable.tab_home_selector, R.drawable.tab_mess_selector,
			R.drawable.tab_txl_selector, R.drawable.tab_bangong_selector, R.drawable.tab_set_selector };

	/** A skin's tab icons: <name>1.png normal, <name>2.png selected, in the skin's folder. */
	private static final String[] SKIN_TAB_ICONS = { "home_bg", "icon_mess", "icon_txl", "icon_bg", "icon_set" };

	private TabHost tabHost;
	/** A new skin or font rebuilds the screen; a new picture reloads the 我 tab. */
	private final BroadcastReceiver skinReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			if ("SKIN_CHANGED_BROADCAST".equals(intent.getAction())) {
				// recreate runs onCreate again, which rereads SKIN_ID for the tab icons.
				recreate();
			} else if (tabFragments[4] != null) {
				((SettingFragment) tabFragments[4]).refresh();
			}
		}
	};
	/**
	 * Index i holds tab i's fragment, null until that tab is first shown; the receivers check for
	 * null, so a broadcast never creates a fragment.
	 */
	private final Fragment[] tabFragments = new Fragment[TAB_NAMES.length];

	/** 应用变化：刷新首页宫格和应用市场列表；工作状态变化：刷新首页的工作状态 */
	private final BroadcastReceiver appReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// The work-state action returns early, so it refreshes only the home tab's state, not
			// the lists.
			if ("CHNAGE_HOME_WORK_STATUS_BROADCASE".equals(intent.getAction())) {
				if (tabFragments[0] != null) ((HomePageFragment) tabFragments[0]).refreshWorkState();
				return;
			}
			// Both app actions refresh the home grid and the app tab's list, skipping any tab not
			// yet opened.
			if (tabFragments[0] != null) ((HomePageFragment) tabFragments[0]).refreshList();
			if (tabFragments[3] != null) ((WorkFragment) tabFragments[3]).refreshList();
		}
	};

	/** 新消息：刷新信息列表和角标；被挤下线(login_out/login_destory)时回到启动页。 */
	private final BroadcastReceiver messageReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String sessionId = intent.getStringExtra("sessionId");
			if ("login_out".equals(sessionId) || "login_destory".equals(sessionId)) {
				restartApp();
			} else if (tabFragments[1] != null) {
				((MessageFragment) tabFragments[1]).refreshList();
			} else {
				// Without a message tab, the badge is recounted here; with one, this receiver
				// refreshes only the list and does not recount the badge.
				computeMessageBadgeNum();
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// The tabs are built anew, so a re-created screen (a new skin or font) restores no old fragments.
		super.onCreate(null);
		setContentView(R.layout.activity_main);
		StatusBarUtil.setStatuBar(this);
		setSwipeBackEnable(false);
		tabHost = (TabHost) findViewById(R.id.main_tabhost);
		// setup must come before addTab, because a TabHost found with findViewById has no tab
		// widget wired until then.
		tabHost.setup();
		tabHost.getTabWidget().setDividerDrawable(null);
		for (int i = 0; i < TAB_NAMES.length; i++) {
			View view = LayoutInflater.from(this).inflate(R.layout.item_tabhost_main_tab, null);
			((TextView) view.findViewById(R.id.detail_tab_tv)).setText(TAB_NAMES[i]);
			// SKIN_ID is read for each tab: null means the built-in selector drawables, otherwise
			// the skin's PNG files.
			String skinId = SKIN.getGlobalVar("SKIN_ID");
			if (skinId == null) {
				((ImageView) view.findViewById(R.id.img_icon)).setBackgroundResource(TAB_ICONS[i]);
			} else {
				// For example, skin "s1" and tab 1 give .../skin/s1/icon_mess, read as
				// icon_mess2.png when selected and icon_mess1.png otherwise.
				String dir = "/data/data/" + getPackageName() + "/skin/" + skinId + "/" + SKIN_TAB_ICONS[i];
				StateListDrawable icon = new StateListDrawable();
				icon.addState(new int[] { android.R.attr.state_selected }, new BitmapDrawable(getResources(), BitmapFactory.decodeFile(dir + "2.png")));
				// The empty state set matches any state, so it must be added after the selected
				// one, or it would always win.
				icon.addState(new int[] {}, new BitmapDrawable(getResources(), BitmapFactory.decodeFile(dir + "1.png")));
				((ImageView) view.findViewById(R.id.img_icon)).setBackgroundDrawable(icon);
			}
			// The tag is the index as text, which onTabChanged parses back; the content factory
			// returns a blank view because the visible screen is the fragment.
			tabHost.addTab(tabHost.newTabSpec(String.valueOf(i)).setIndicator(view).setContent(new TabHost.TabContentFactory() {
				@Override
				public View createTabContent(String tag) {
					return new View(MainActivity.this);
				}
			}));
		}
		tabHost.setOnTabChangedListener(new TabHost.OnTabChangeListener() {
			@Override
			public void onTabChanged(String tabId) {
				showTab(Integer.parseInt(tabId));
			}
		});
		// The listener reports only changes, and tab 0 is already current, so it is shown
		// directly.
		showTab(0);
		registerReceiver(contactChangeReceiver, new IntentFilter("ContactChangeMessage"));
		IntentFilter appFilter = new IntentFilter("HOME_APP_REFRESH_BROADCAST");
		appFilter.addAction("APP_REFRESH_BROADCAST");
		appFilter.addAction("CHNAGE_HOME_WORK_STATUS_BROADCASE");
		registerReceiver(appReceiver, appFilter);
		IntentFilter filter = new IntentFilter("SKIN_CHANGED_BROADCAST");
		filter.addAction("android.refreshtoheadimg.home");
		registerReceiver(skinReceiver, filter);
		// The badge is counted once here; after that, the message receiver recounts it only while
		// the 信息 tab has no fragment.
		computeMessageBadgeNum();
		registerReceiver(messageReceiver, new IntentFilter(DE.getMessageBroadcastName()));
		// 登录用户的实时消息：Paho 客户端自己查询推送服务器地址；MessageService 用启动页查到的地址
		MqttUtil.getInstance(getApplicationContext());
		if (!StringUtil.isBlank(DE.getGlobalVar("mqttUrl"))) {
			startService(new Intent(this, MessageService.class).putExtra("WHAT", "START"));
		}
	}

	/** The 通讯录 tab reloads when the address book changes. */
	private final BroadcastReceiver contactChangeReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// instanceof is false for null, so nothing happens until the 通讯录 tab has been shown.
			if (tabFragments[2] instanceof ContactsFragment) {
				((ContactsFragment) tabFragments[2]).getData();
			}
		}
	};

	@Override
	protected void onDestroy() {
		// Each receiver registered in onCreate is removed here; unregistering one that was never
		// registered throws IllegalArgumentException.
		unregisterReceiver(contactChangeReceiver);
		unregisterReceiver(appReceiver);
		unregisterReceiver(skinReceiver);
		unregisterReceiver(messageReceiver);
		super.onDestroy();
	}

	/** Shows the number of unread messages of all conversations on the 信息 tab. */
	public void computeMessageBadgeNum() {
		int count = 0;
		try {
			// Sums badgeNumber over every stored session; for example, 3 and 120 give 123, shown
			// as "99+".
			for (MessageSession session : MessageSessionDao.getAllMessageSession()) {
				count += session.badgeNumber;
			}
		} catch (SQLException e) {
			e.printStackTrace();
		}
		// Child 1 of the tab widget is the 信息 tab's indicator, matching TAB_NAMES.
		TextView badge = (TextView) tabHost.getTabWidget().getChildAt(1).findViewById(R.id.tab_badge);
		badge.setText(count > 99 ? "99+" : String.valueOf(count));
		badge.setVisibility(count > 0 ? View.VISIBLE : View.GONE);
	}

	/** The fragment of a tab; a tab whose screen is not in the app yet shows nothing. */
	private Fragment createTab(int index) {
		switch (index) {
		case 0: return new HomePageFragment();
		case 1: return new MessageFragment();
		case 2: return new ContactsFragment();
		case 3: return new WorkFragment();
		case 4: return new SettingFragment();
		default:
			return null;
		}
	}

	private void showTab(int index) {
		// A fragment is added once, on first show, and only hidden or shown after that, so its
		// state survives tab switches.
		if (tabFragments[index] == null) {
			tabFragments[index] = createTab(index);
			// createTab returns null only for an index outside 0..4; the shown fragment then stays
			// as it is.
			if (tabFragments[index] == null) {
				return;
			}
			// commitNow adds the fragment at once, so the show/hide transaction below finds it
			// attached.
			getSupportFragmentManager().beginTransaction().add(R.id.main_content, tabFragments[index]).commitNow();
		}
		androidx.fragment.app.FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
		// Every created fragment other than the chosen one is hidden, so exactly one tab's screen
		// is visible.
		for (Fragment f : tabFragments) {
			if (f != null) {
				if (f == tabFragments[index]) {
					ft.show(f);
				} else {
					ft.hide(f);
				}
			}
		}
		ft.commitNow();
	}
}
