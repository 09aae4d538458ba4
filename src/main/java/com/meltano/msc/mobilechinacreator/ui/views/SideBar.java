/*
 * Draws a vertical strip of 27 index letters, '#' then A to Z, and turns touches on it into jumps
 * in a ListView. setListView supplies the list, whose adapter must implement SectionIndexer, and
 * the set of letters that have entries; only those are drawn black and react to touch, the rest
 * stay gray. Touching an available letter highlights it green, shows it in the dialog TextView and
 * scrolls the list to its section; the highlight clears on release.
 */
package com.meltano.msc.mobilechinacreator.ui.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.SectionIndexer;
import android.widget.TextView;

import com.meltano.msc.mobilechinacreator.uitls.ToastManager;

import java.util.HashSet;

public class SideBar extends View {
	private HashSet<String> apaList;
	private TextView mDialogTextView;
	private ListView list;
	private Handler handler = new Handler();
	private OverlayThread overlayThread = new OverlayThread();
	private SectionIndexer sectionIndexter = null;
	private char[] indexLetters = { '#', 'A', 'B', 'C', 'D', 'E', 'F', 'G', 'H', 'I', 'J', 'K', 'L', 'M', 'N', 'O', 'P',
			'Q', 'R', 'S', 'T', 'U', 'V', 'W', 'X', 'Y', 'Z' };
	int choose = -1;// 选中
	private Paint paint = new Paint();
	private final int textsize;


	public SideBar(Context context) {
		super(context);
		textsize = (int) (10 * context.getResources().getDisplayMetrics().density + 1);
	}


	public SideBar(Context context, AttributeSet attrs) {
		super(context, attrs);

		textsize = (int) (10 * context.getResources().getDisplayMetrics().density + 1);
	}

	public SideBar(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);

		textsize = (int) (10 * context.getResources().getDisplayMetrics().density + 1);

	}
	public void setListView(ListView _list, HashSet<String> _apaList) {
		apaList = _apaList;
		sectionIndexter = (SectionIndexer) _list.getAdapter();
		list = _list;
	}
	public void setTextView(TextView mDialogText) {
		this.mDialogTextView = mDialogText;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		int height = getHeight();
		int width = getWidth();
		// Integer row height, e.g. a 540 px view gives 20 px per letter; each baseline sits at the
		// bottom of its row, so 'A' (i = 1) is drawn at y = 40.
		int singleHeight = height / indexLetters.length;// 获取每一个字母的高度
		for (int i = 0; i < indexLetters.length; i++) {			
			if(apaList != null && apaList.contains(String.valueOf(indexLetters[i]))){				
				paint.setColor(Color.BLACK);//字母颜色
				if (i == choose) {
					paint.setColor(Color.GREEN);//点击选中颜色
				}
			}else{
				paint.setColor(Color.GRAY);//字母颜色
			}
			paint.setTypeface(Typeface.DEFAULT_BOLD);
			paint.setAntiAlias(true);//去除锯齿
			paint.setTextSize(textsize);
			float xPos = width / 2 - paint.measureText(String.valueOf(indexLetters[i])) / 2;
			float yPos = singleHeight * i + singleHeight;
			canvas.drawText(String.valueOf(indexLetters[i]), xPos, yPos, paint);
			// Reset clears color, typeface and size, so each pass has to set them again.
			paint.reset();// 重置画笔

		}
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent event) {
		final int action = event.getAction();
		final float y = event.getY();// 点击y坐标
		final int oldChoose = choose;
		// Maps the touch height to a row, e.g. y = 110 on a 540 px view gives 110 / 540 * 27 =
		// 5.5, truncated to 5, the letter 'E'; values outside 0..26 are rejected below.
		final int c = (int) (y / getHeight() * indexLetters.length);// 点击y坐标所占总高度的比例*indexLetters数组的长度就等于点击的字母下标
		switch (action) {
		case MotionEvent.ACTION_DOWN:
		case MotionEvent.ACTION_MOVE:
			if (oldChoose != c && c >= 0 && c < indexLetters.length) {
				if(apaList == null ){
					ToastManager.getInstance(getContext()).showToast("未找到对应联系人",0);
					// Returning false on a down event means the view gets no further events of
					// that gesture.
					return false;
				}
				if(apaList != null && apaList.contains(String.valueOf(indexLetters[c]))){
				    mDialogTextView.setText(String.valueOf(indexLetters[c]));
					mDialogTextView.setVisibility(View.VISIBLE);
					handler.removeCallbacks(overlayThread);
					// Removing the pending hide first restarts the 500 ms delay, so the popup
					// stays up while the finger keeps changing letters.
					handler.postDelayed(overlayThread, 500);// 0.5秒后隐藏
				}
				if(apaList !=null && apaList.contains(String.valueOf(indexLetters[c]))){
					choose = c;
					invalidateData();				
				}

			}
			
			break;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			choose = -1;
			invalidate();
			break;
		}
		return true;
	}
	/**
	 * 当触摸后回去相对应的位置
	 */
	private void invalidateData() {
		if (sectionIndexter == null) {
			sectionIndexter = (SectionIndexer) list.getAdapter();
		}
		invalidate();
		// The letter's character code, such as 65 for 'A' or 35 for '#', is passed as the section,
		// so the adapter's getPositionForSection must accept character codes; a result of -1
		// leaves the list where it is.
		int index = indexLetters[choose];// 取出选中的字母
		int position = sectionIndexter.getPositionForSection(index);
		if (position == -1) {
			return;
		}
		list.setSelection(position);// 有即把列表定位到这个字母
	}

	/**
	 * 隐藏提示字母
	 * 
	 */
	private class OverlayThread implements Runnable {
		@Override
		public void run() {
			mDialogTextView.setVisibility(View.GONE);
		}

	}

}
