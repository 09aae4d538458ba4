/*
 * A base fragment that hooks two abstract methods into an AsyncTaskUtil when it is created:
 * onCreateTaskLoadData produces data, which is also kept in dataObj, and onEndTaskAddView receives
 * the result. It also offers a progress dialog built on first use, a cached BitmapUtils, and a
 * dropdown list popup that dims the activity window while it is open. The popupWindow field is
 * shared by the popup code: non-null means a popup is open, and each way of dismissing it sets the
 * field back to null.
 */
package com.meltano.msc.mobilechinacreator.ui.base;

import android.content.Context;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.PopupWindow;

import androidx.fragment.app.Fragment;

import com.meltano.msc.mobilechinacreator.R;
import com.meltano.msc.mobilechinacreator.ui.adapter.PopWindowPlusAdapter;
import com.meltano.msc.mobilechinacreator.ui.extend.CustomProgressDialog;
import com.meltano.msc.mobilechinacreator.uitls.bitmap.BitmapUtils;
import com.meltano.msc.mobilechinacreator.uitls.other.AsyncTaskUtil;

public abstract class BaseMSCFragment extends Fragment {
	
	protected LayoutInflater inflater;
	/**
	 * These four fields are read only once, in onCreate, when the AsyncTaskUtil is built, so a
	 * subclass must set them before super.onCreate for them to take effect.
	 */
	protected boolean isShowDialg = false;
	protected boolean isCanCancel = true;
	protected String dialogText = "正在处理,请稍候...";
	protected Object dataObj;
	protected Object paraData = null;
	protected View convertView = null;
	protected CustomProgressDialog myProgressDialog;
	protected BitmapUtils bitmapUtils;
	private  PopupWindow popupWindow;
	
	protected abstract Object onCreateTaskLoadData(Object... params);
	protected abstract Object onEndTaskAddView(Object dataObj);
	public abstract boolean onBackPressed();
	
	
	/**
	 * Builds the dialog on first use with a fixed loading message and reuses it afterwards, so the
	 * text never changes once the dialog exists. A dialog that is already visible is not shown a
	 * second time.
	 */
	protected void showProgress(){
		if(myProgressDialog==null){
			myProgressDialog = CustomProgressDialog.createDialog(getActivity());
			myProgressDialog.setMessage("正在加载数据");
			myProgressDialog.setCancelable(true);
			myProgressDialog.setCanceledOnTouchOutside(false);
		}
		if(!myProgressDialog.isShowing()){
			myProgressDialog.show();
		}
	}
	
	/**
	 * The tips text applies only when this call creates the dialog: showProgress("A"), then
	 * closeProgress(), then showProgress("B") still shows "A".
	 */
	protected void showProgress(String tips){
		if(myProgressDialog==null){
			myProgressDialog = CustomProgressDialog.createDialog(getActivity());
			myProgressDialog.setMessage(tips);
			myProgressDialog.setCancelable(true);
			myProgressDialog.setCanceledOnTouchOutside(false);
		}
		if(!myProgressDialog.isShowing()){
			myProgressDialog.show();
		}
	}
	
	protected void closeProgress(){
		// Any exception from dismiss is printed and swallowed, so callers can close the dialog at
		// any point; a null or hidden dialog is left alone.
		try{
			if(myProgressDialog!=null&&myProgressDialog.isShowing()){			
				myProgressDialog.dismiss();
			}
		}catch(Exception e){
			e.printStackTrace();
		}
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// A fragment re-created from saved state is a new instance, so it loads its data again too.
		inflater = LayoutInflater.from(getActivity());
		getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
		// The fields passed here are read at this moment. backDataProcess stores the loader's
		// result in dataObj and returns it, and backResult hands the value it is given to
		// onEndTaskAddView.
		new AsyncTaskUtil(getActivity(),dialogText,isShowDialg,isCanCancel,paraData) {
			
			@Override
			protected Object backResult(Object dataObj) {
				return onEndTaskAddView(dataObj);
			}
			
			@Override
			protected Object backDataProcess(Object... params) {
				BaseMSCFragment.this.dataObj = onCreateTaskLoadData(params);
				return BaseMSCFragment.this.dataObj;
			}
		};
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// Without an override, the fragment's content is a blank View created from the activity.
		return new View(getActivity());
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

	}
	
	@Override
	public void onStart() {
		super.onStart();
	}
	
	/**
	 * Caches the first instance, so the context passed on later calls is ignored once bitmapUtils
	 * is set.
	 */
	public BitmapUtils getImageFetcherInstance(Context mContext) {
		if (bitmapUtils == null) {
			bitmapUtils = BitmapUtils.getInstance(mContext);
		}
		return bitmapUtils;
	}
	
	/**
	 * Works as a toggle: if a popup is open, this call only dismisses it, and a second call closes
	 * the menu instead of opening another one. The dismiss listener clears the field, so the call
	 * after that builds a fresh popup.
	 */
	protected void getPopupWindow(String[] list,int[] image,View relativeView,PopupWindowListener listener){
		if(popupWindow!=null){
			popupWindow.dismiss();
			return;
		}else{
			 createPopWindow(list,image,relativeView,listener);
		}
	}
	
	protected void getPopupWindow(String[] list,View relativeView,PopupWindowListener listener){
		getPopupWindow(list, null, relativeView,listener);
	}
	
	//popupWindow 单击监听回调
	public interface PopupWindowListener{
		public void onClick(int position,String item);
	}
	
	@SuppressWarnings("deprecation")
	private void createPopWindow(String[] list,int[] image,View relativeView,final PopupWindowListener popupWindowListener) {
		View popunwindwow = getActivity().getLayoutInflater().inflate(R.layout.activity_listview_setting, null, false);
        PopWindowPlusAdapter mAdapter = new PopWindowPlusAdapter(getActivity(),list,image);
        ListView mListView = (ListView) popunwindwow.findViewById(R.id.listview);
        mListView.setAdapter(mAdapter);
        DisplayMetrics dm = new DisplayMetrics();
        getActivity().getWindowManager().getDefaultDisplay().getMetrics(dm);
        if(image == null)
        {
            // A text-only menu takes 35% of the screen width, so a 1080 px screen gives
            // (int)(1080*0.35) = 378 px; with icons the factor is 0.45, giving 486 px.
            popupWindow = new PopupWindow(popunwindwow,(int) (dm.widthPixels*0.35),ViewGroup.LayoutParams.WRAP_CONTENT);
        }else{
            popupWindow = new PopupWindow(popunwindwow,(int) (dm.widthPixels*0.45), ViewGroup.LayoutParams.WRAP_CONTENT);
        }
        popupWindow.setFocusable(true);
        // 设置动画效果
        popupWindow.setAnimationStyle(R.style.popup_animation);
        // The x offset is the screen width minus 20, for example 1060 px on a 1080 px screen, and
        // the y offset is 1 px.
        popupWindow.showAsDropDown(relativeView, dm.widthPixels - 20, 1);
        // Dims the whole activity window while the popup is open; poponDismissListener sets it
        // back to 1f.
        backgroundAlpha(0.7f);//0.0-1.0
        // 为popupWindow添加消失事件，让它消失后将背景还原
        popupWindow.setOnDismissListener(new poponDismissListener());
        
        // Any touch on the popup's root view closes it; returning false leaves the event
        // unconsumed.
        popunwindwow.setOnTouchListener(new View.OnTouchListener(){

			@Override
			public boolean onTouch(View v, MotionEvent event) {
                if (popupWindow != null && popupWindow.isShowing()) {
                    popupWindow.dismiss();
                    popupWindow = null;
                }
				return false;
			}
        });
        // The back key closes the popup while the list has focus, and returning false leaves the
        // key event unconsumed.
        mListView.setOnKeyListener(new View.OnKeyListener(){

			@Override
			public boolean onKey(View v, int keyCode, KeyEvent event) {
				if (keyCode == KeyEvent.KEYCODE_BACK && popupWindow != null && popupWindow.isShowing()) {
                    popupWindow.dismiss();
                    popupWindow = null;
                }
				return false;
			}
        });
        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener(){

			@Override
			public void onItemClick(AdapterView<?> parent, View view,int position, long id) {
				// The cast requires the adapter to return String items.
				popupWindowListener.onClick(position, (String)parent.getItemAtPosition(position));
				popupWindow.dismiss();
				popupWindow = null;
			}
        });
	}

	/**
	 * Runs after every dismissal, whatever path caused it, undoing the 0.7 dimming and clearing
	 * popupWindow so that getPopupWindow builds a new popup next time.
	 */
	class poponDismissListener implements PopupWindow.OnDismissListener {

		@Override
		public void onDismiss() {
			backgroundAlpha(1f);
			popupWindow = null;
		}

	}


	/**
	 * 设置窗口内容的透明度
	 * @param bgAlpha
	 */
	public void backgroundAlpha(float bgAlpha) {
		// Writes the alpha into the activity window's attributes and reapplies them; 1f is fully
		// opaque.
		WindowManager.LayoutParams lp = getActivity().getWindow().getAttributes();
		lp.alpha = bgAlpha;
		getActivity().getWindow().setAttributes(lp);
	}
}
