/*
 * Shows a group's selected tag options as tags in a SatelliteView and toasts a tag's name when it
 * is touched. The options arrive in the launching intent, and onCreate builds the tags list from
 * the selected ones before the view is set up. A later result with code 10003 replaces the
 * options, rebuilds the same tags list in place and redraws the view.
 */
package com.meltano.msc.mobilechinacreator.ui.activity.contact;

import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;

import com.meltano.msc.mobilechinacreator.R;
import com.meltano.msc.mobilechinacreator.entity.Option;
import com.meltano.msc.mobilechinacreator.entity.Tag;
import com.meltano.msc.mobilechinacreator.ui.base.BaseMSCActivity;
import com.meltano.msc.mobilechinacreator.ui.views.SatelliteView;
import com.meltano.msc.mobilechinacreator.uitls.StatusBarUtil;
import com.meltano.msc.mobilechinacreator.uitls.ToastManager;
import com.meltano.msc.mobilechinacreator.uitls.WindowTitleUtil;

import java.util.ArrayList;
import java.util.List;

/**
 * @description:群标签
 */
public class GroupTagsActivity extends BaseMSCActivity {
	private SatelliteView svTags;
	/**
	 * Shared by initData and fromOptions. The view is given this same list object, so fromOptions
	 * clears and refills it rather than creating a new list.
	 */
	private ArrayList<Tag> tags = new ArrayList<Tag>();
	private ArrayList<Option> options = new ArrayList<Option>();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_group_tags);

		initData();
		initView();
		StatusBarUtil.setStatuBar(this);
	}

	private void initData() {
		// Replaces the empty initial list with the caller's tagOptions extra, which the loop below
		// needs to be present. Only options marked selected become tags.
		options = (ArrayList<Option>) getIntent().getSerializableExtra("tagOptions");
		for (Option option : options) {
			if (option.isSelected()) {
				tags.add(new Tag(option.getOptionName(), option.getOptionValue()));
			}
		}
	}

	public void initView() {
		((TextView) findViewById(R.id.common_title_view)).setText("群标签");
		findViewById(R.id.common_top_left_layout).setVisibility(View.VISIBLE);
		WindowTitleUtil.getLeftBackLayout(this).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				returnPrevious();
			}
		});
		svTags = (SatelliteView) findViewById(R.id.sv_tags);
		svTags.setTags(tags);
		svTags.setSatelliteTouchListener(new SatelliteView.SatelliteTouchListener() {
			@Override
			public void onTouched(Tag tag) {
				ToastManager.getInstance(GroupTagsActivity.this).showToast(tag.getName());
			}
		});
	}

	private void returnPrevious() {
		finish();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Only result code 10003 is handled; any other code leaves the tags unchanged.
		// postInvalidate then asks the view to redraw with the rebuilt list.
		if (resultCode == 10003) {
			ArrayList<Option> resultOptions = (ArrayList<Option>) data.getExtras().get("options");
			options.clear();
			options.addAll(resultOptions);
			svTags.setTags(fromOptions());
			svTags.postInvalidate();
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// The back key is consumed here so that it goes through returnPrevious; every other key
		// falls through to the default handling.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			returnPrevious();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	/**
	 * 根据选中的选项重建标签列表
	 */
	private List<Tag> fromOptions() {
		tags.clear();
		for (Option option : options) {
			if (option.isSelected()) {
				tags.add(new Tag(option.getOptionName(), option.getOptionValue()));
			}
		}
		return tags;
	}
}
