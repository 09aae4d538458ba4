/*
 * Base for contact fragments: it sets up a non-cancellable contact-loading dialog before the base
 * onCreate runs.
 */
package com.meltano.msc.mobilechinacreator.ui.fragment;

import android.os.Bundle;

import com.meltano.msc.mobilechinacreator.ui.base.BaseMSCFragment;

public abstract class BaseContactFragment extends BaseMSCFragment {
	protected static int contactMode;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		isShowDialg = true;
		isCanCancel = false;
		dialogText = "正在加载联系人，请稍候...";
		super.onCreate(savedInstanceState);

	}

}
