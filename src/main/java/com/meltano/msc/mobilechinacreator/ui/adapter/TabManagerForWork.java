package com.meltano.msc.mobilechinacreator.ui.adapter;

import android.widget.TabHost;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

/**
 * 在Fragment内用TabHost切换子Fragment（子Fragment由父Fragment的ChildFragmentManager管理）
 */
public class TabManagerForWork extends TabManager {
	private final Fragment mParent;

	public TabManagerForWork(Fragment parent, TabHost tabHost, int containerId) {
		super(parent.getActivity(), tabHost, containerId);
		mParent = parent;
	}

	@Override
	protected FragmentManager fragmentManager() {
		return mParent.getChildFragmentManager();
	}
}
