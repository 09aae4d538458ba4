/*
 * Shows the shared empty-share layout with the text 暂无图片 in its message view.
 */
package com.meltano.msc.mobilechinacreator.ui.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.meltano.msc.mobilechinacreator.R;

/**
 * 群共享 -> 图片（暂无内容）
 */
public class PictureFragment extends Fragment {

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Inflating with a null parent means the root's layout_ attributes are not applied. The
		// container supplies the layout parameters.
		View view = inflater.inflate(R.layout.fragment_share_empty, null);
		((TextView) view.findViewById(R.id.tv_share_empty)).setText("暂无图片");
		return view;
	}
}
