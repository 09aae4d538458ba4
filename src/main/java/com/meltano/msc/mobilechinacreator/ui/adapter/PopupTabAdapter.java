/*
 * Adds tabs to a TabHost whose content for every tab is an empty, zero-size View, while recording
 * each tab's tag and argument Bundle in a map. clear() removes all tabs from the host and sets the
 * factory, the map and the context to null. addTab must therefore not be called after clear.
 */
package com.meltano.msc.mobilechinacreator.ui.adapter;

import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.TabHost;

import java.util.HashMap;

public class PopupTabAdapter {
	private Context mActivity;
	private TabHost mTabHost;
	private DummyTabFactory factory;
	class TabInfo{
		@SuppressWarnings("unused")
		public String tag;
		@SuppressWarnings("unused")
		public Bundle args;
		TabInfo(String tag,Bundle args){
			this.tag = tag;
			this.args = args;
		}
	}
	class DummyTabFactory implements TabHost.TabContentFactory {
		private Context mContext;
		public DummyTabFactory(Context context){
			this.mContext = context;
		}
		@Override
		public View createTabContent(String tag) {
			// A placeholder view; the zero minimum size lets it take no space.
			View v = new View(mContext);
			v.setMinimumWidth(0);
			v.setMinimumHeight(0);
			return  v;
		}
		
	}
	/**
	 * Keyed by tab tag; adding a tab with a tag already present replaces its entry.
	 */
	private HashMap<String,TabInfo> mTabs = new HashMap<String, TabInfo>();
	
	public PopupTabAdapter(Context context,TabHost tabHost){
		this.mActivity = context;
		this.mTabHost = tabHost;
		factory = new DummyTabFactory(mActivity);
	}
	public void addTab(TabHost.TabSpec tabspec,Bundle arg){
		// TabHost.addTab requires content to be set on the spec, so this must run before the call
		// below.
		tabspec.setContent(factory);
		String tag = tabspec.getTag();
		TabInfo tabinfo = new TabInfo(tag,arg);
		mTabs.put(tag, tabinfo);
		mTabHost.addTab(tabspec);
	}
	public void clear(){
		factory = null;
		if(mTabHost != null){
			mTabHost.clearAllTabs();
		}
		mTabs = null;
		if(mActivity  != null){
			mActivity = null;
		}
	}
}
