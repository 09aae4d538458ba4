/*
 * Shows toasts with a custom item_toast_text layout through a single shared instance. That
 * instance keeps the context from its first creation and reuses one Toast, replacing its view and
 * text on each call. Calls made off the main looper return without showing anything.
 */
package com.meltano.msc.mobilechinacreator.uitls;

import android.content.Context;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.meltano.msc.mobilechinacreator.R;

public class ToastManager {

	private Context context;
	private Toast toast;
	
	
	public static ToastManager instance;
	
	
	/**
	 * Only the first context passed is kept, and later arguments are ignored.
	 */
	public static ToastManager getInstance(Context context){
		if(instance == null){
			instance = new ToastManager(context);
		}
		return instance;
	}
	
	
	private ToastManager(Context cxt){
		this.context = cxt;
	}
	
	/**
	 * 显示提示信息
	 * 
	 * @param msg  提示信息
	 */
	public void showToast(String msg,int d) {
		
		LayoutInflater inflater = LayoutInflater.from(context);
		View v = inflater.inflate(R.layout.item_toast_text, null);
		TextView text = (TextView) v.findViewById(R.id.toast_txt);
		
		// The layout is inflated before this check, but nothing is shown from a non-main thread.
		if (Looper.myLooper() != Looper.getMainLooper()){ 
		    return; 
		} else {
			if(toast == null){
				toast = new Toast(context); 
				text.setText(msg); 
				toast.setDuration(d);
				toast.setView(v);	
			}else{
				text.setText(msg);
				toast.setDuration(d);
				toast.setView(v);
			}
			toast.show(); 
		}
		
	}
	/**
	 * No duration is set here, so a new Toast keeps its default duration and a reused one keeps
	 * the duration from the previous call.
	 */
	public void showToast(String msg) {
		LayoutInflater inflater = LayoutInflater.from(context);
		View v = inflater.inflate(R.layout.item_toast_text, null);
		TextView text = (TextView) v.findViewById(R.id.toast_txt);
		
		if (Looper.myLooper() != Looper.getMainLooper()){ 
		    return; 
		} else {
			if(toast == null){
				toast = new Toast(context); 
				text.setText(msg);
				toast.setView(v);
			}else{
				text.setText(msg);
				toast.setView(v);
			}
			toast.show(); 
		}
	}
	/**
	 * 显示提示信息
	 * 
	 * @param msg  提示信息
	 */
	public void showToast(Object msg) {
		
		LayoutInflater inflater = LayoutInflater.from(context);
		View v = inflater.inflate(R.layout.item_toast_text, null);
		TextView text = (TextView) v.findViewById(R.id.toast_txt);
		
		if (Looper.myLooper() != Looper.getMainLooper()){ 
		    return; 
		} else {
			if(toast == null){
				toast = new Toast(context); 
				text.setText(StringUtil.Object2String(msg)); 
				toast.setDuration(Toast.LENGTH_SHORT);
				toast.setView(v);	
			}else{
				text.setText(StringUtil.Object2String(msg));
				toast.setDuration(Toast.LENGTH_SHORT);
				toast.setView(v);
			}
			toast.show(); 
		}
		
	}
	
	
	
	
	
}
