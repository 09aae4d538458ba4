package com.meltano.msc.mobilechinacreator.ui.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

/**
 * A RecyclerView holder for one row inflated from a layout.
 */
public class BaseViewHolder extends RecyclerView.ViewHolder {
	private final View mConvertView;

	public BaseViewHolder(View itemView) {
		super(itemView);
		mConvertView = itemView;
	}

	public static BaseViewHolder createViewHolder(Context context, ViewGroup parent, int layoutId) {
		return new BaseViewHolder(LayoutInflater.from(context).inflate(layoutId, parent, false));
	}

	public View getConvertView() {
		return mConvertView;
	}
}
